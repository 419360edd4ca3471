/*
 * Gives a grid square thumbnails from a list of image URLs. Each cell is an ImageView sized from
 * the grid_image_size dimension and centre-cropped, and the shared ImageLoader loads the URL at
 * that position into it. Cells are reused, and the URL is set on every call, so a recycled cell
 * switches picture.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;

import java.util.ArrayList;

/**
 * Thumbnail grid of a topic's images; cell i shows url i, so a click position indexes the same
 * list. A null list shows no cells.
 */
public class ThemeActionHelper extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> imageUrls;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ThemeActionHelper(Context context, ArrayList<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        return imageUrls == null ? 0 : imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView thumb = (ImageView) convertView;
        if (thumb == null) {
            // getDimension returns pixels as a float, and the cast drops the fraction, so 96.5
            // becomes 96.
            int size = (int) context.getResources().getDimension(R.dimen.grid_image_size);
            thumb = new ImageView(context);
            thumb.setLayoutParams(new AbsListView.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // This is reached only when getCount was positive, so a null list is never indexed here.
        imageLoader.displayImage(imageUrls.get(position), thumb);
        return thumb;
    }
}
