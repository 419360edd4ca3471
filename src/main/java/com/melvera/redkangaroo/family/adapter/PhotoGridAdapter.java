/*
 * Fills an inflated resource_item cell for each Photo, with description as the label and path
 * loaded into the cover by the shared ImageLoader. A PhotoHolder stored as the view's tag keeps
 * both child views, so recycled cells skip findViewById. The list is read by reference on each
 * call.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.Photo;

import java.util.ArrayList;

/**
 * Photos of one album: the picture and its description.
 */
public class PhotoGridAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Photo> photos;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public PhotoGridAdapter(Context context, ArrayList<Photo> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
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
        PhotoHolder holder;
        // A non-null convertView is always one this adapter inflated and tagged below, so its tag
        // is a PhotoHolder.
        if (convertView != null) {
            holder = (PhotoHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.resource_item, null);
            holder = new PhotoHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }
        Photo photo = photos.get(position);
        holder.name.setText(photo.description);
        // The path goes to the loader exactly as stored, so it must be a URI form the loader
        // accepts. The load restarts on each call, so a recycled cell switches to the new photo.
        imageLoader.displayImage(photo.path, holder.cover);
        return convertView;
    }

    private static final class PhotoHolder {
        ImageView cover;
        TextView name;
    }

}
