/*
 * Binds each VideoItem to an inflated resource_item cell, loading videoImage into the cover and
 * setting videoName as the label. A ViewHolder on the view's tag keeps both child views, so a
 * recycled cell is rebound without findViewById. The list is read by reference, so entries the
 * caller adds show once the adapter is refreshed.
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
import com.melvera.redkangaroo.family.model.VideoItem;

import java.util.ArrayList;

/**
 * Shows the videos of a contest with their picture and name, in the resource_item row layout.
 */
public class VideoGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<VideoItem> videos;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public VideoGridAdapter(Context context, ArrayList<VideoItem> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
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
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, the root's layout attributes are ignored, and the grid
            // assigns the cell's layout params when adding it.
            convertView = View.inflate(context, R.layout.resource_item, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VideoItem video = videos.get(position);
        // Both values are set on every call, so a recycled cell shows only the current video.
        imageLoader.displayImage(video.videoImage, holder.cover);
        holder.nameView.setText(video.videoName);
        return convertView;
    }

    private static final class ViewHolder {
        ImageView cover;
        TextView nameView;
    }
}
