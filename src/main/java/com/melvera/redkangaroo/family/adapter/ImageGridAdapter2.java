/*
 * Shows every Image in the list as a square thumbnail. getView reuses cells and sets both the
 * frame and the picture on every call, because a recycled cell may have shown a picture with the
 * other selection state. The list is shared with the picker, so whatever changes an Image's
 * selected field must refresh the adapter before the frames follow.
 */
package com.melvera.redkangaroo.family.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.ImagePickerActivity;
import com.melvera.redkangaroo.family.model.Image;

import java.util.ArrayList;

/**
 * Every picture of the media store, one cell each; a selected picture (selected == 1) is framed.
 */
public class ImageGridAdapter2 extends BaseAdapter {

    private final ImagePickerActivity activity;
    private final ArrayList<Image> images;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ImageGridAdapter2(ImagePickerActivity activity, ArrayList<Image> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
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
            int size = (int) activity.getResources().getDimension(R.dimen.grid_image_size);
            thumb = new ImageView(activity);
            thumb.setLayoutParams(new AbsListView.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The six-pixel padding leaves a border around the picture where the background colour
            // shows; that border is the frame.
            thumb.setPadding(6, 6, 6, 6);
        }
        Image image = images.get(position);
        // Any value of selected other than 1 clears the frame.
        thumb.setBackgroundResource(image.selected == 1 ? R.color.tab_selected : android.R.color.transparent);
        imageLoader.displayImage(image.uri.toString(), thumb);
        return thumb;
    }
}
