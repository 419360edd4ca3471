/*
 * Binds each MediaItem to an inflated resource_item cell, loading thumb into the cell's cover
 * image and setting name as its label. The two child views are kept in a ViewHolder stored as the
 * view's tag, so a recycled cell skips findViewById. The list is held by reference and read on
 * every call.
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
import com.melvera.redkangaroo.family.model.MediaItem;

import java.util.ArrayList;

/**
 * Grid of the videos of one category: thumbnail and name, with the resource_item row layout.
 */
public class VideoDetailAdapter extends BaseAdapter {
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<MediaItem> videos;

    public VideoDetailAdapter(Context context, ArrayList<MediaItem> videos) {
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
            convertView = View.inflate(context, R.layout.resource_item, null);
            holder = new ViewHolder();
            // The layout's view with id cover receives the thumbnail.
            holder.thumb = (ImageView) convertView.findViewById(R.id.cover);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            // Every recycled cell came from the branch above, so its tag is always a ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }
        MediaItem video = videos.get(position);
        // The thumbnail URL goes to the loader unchanged and is reloaded on each call, so a
        // recycled cell switches picture.
        imageLoader.displayImage(video.thumb, holder.thumb);
        holder.name.setText(video.name);
        return convertView;
    }

    private static final class ViewHolder {
        ImageView thumb;
        TextView name;
    }
}
