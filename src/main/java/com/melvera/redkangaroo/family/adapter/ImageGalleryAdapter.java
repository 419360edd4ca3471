/*
 * Supplies square, centre-cropped ImageView cells for a Gallery, each banner_icon_height on a
 * side. Entries starting with http load unchanged; anything else is treated as a file path and
 * wrapped with the loader's file scheme before display.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melvera.redkangaroo.family.R;

import java.util.ArrayList;

/**
 * Gallery of a courseware page's images: http URLs, or absolute paths of the unpacked package.
 */
public class ImageGalleryAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> images;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ImageGalleryAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is cast straight to ImageView, because this adapter only ever creates
        // ImageViews.
        ImageView thumb = (ImageView) convertView;
        if (thumb == null) {
            thumb = new ImageView(context);
            int size = (int) context.getResources().getDimension(R.dimen.banner_icon_height);
            thumb.setLayoutParams(new Gallery.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        String image = images.get(position);
        imageLoader.displayImage(image.startsWith("http") ? image : ImageDownloader.Scheme.FILE.wrap(image), thumb);
        return thumb;
    }
}
