/*
 * Turns a list of picture URI strings into square thumbnails for a grid. getCount follows the
 * list's size, and getView builds or reuses an ImageView and hands the URI at that position to the
 * shared ImageLoader, which fills the view. The list is held by reference, so changes the activity
 * makes to it appear once the adapter is notified.
 */
package com.melvera.redkangaroo.family.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.CreateTopicActivity;

import java.util.ArrayList;

/**
 * The pictures chosen for a new topic ("file://" URIs), one cell each; a click position indexes
 * the same list.
 */
public class ImageGridAdapter extends BaseAdapter {

    private final CreateTopicActivity activity;
    private final ArrayList<String> images;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ImageGridAdapter(CreateTopicActivity activity, ArrayList<String> images) {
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
        // A recycled cell is always an ImageView made below, so the cast holds. Size and scaling
        // are set only when a cell is first created.
        ImageView thumb = (ImageView) convertView;
        if (thumb == null) {
            int size = (int) activity.getResources().getDimension(R.dimen.grid_image_size);
            thumb = new ImageView(activity);
            thumb.setLayoutParams(new AbsListView.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageLoader.displayImage(images.get(position), thumb);
        return thumb;
    }
}
