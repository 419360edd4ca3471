/*
 * Binds a caller-owned list of MagazineArticle objects to grid cells inflated from resource_item,
 * reusing cells through a ViewHolder stored in the view tag. Covers load through the shared
 * ImageLoader singleton. The list is held by reference, so changes made by the caller show after
 * notifyDataSetChanged.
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
import com.melvera.redkangaroo.family.model.MagazineArticle;

import java.util.ArrayList;

/**
 * Grid adapter for audio stories showing the first picture and the title.
 */
public class AudioStoryAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<MagazineArticle> stories;

    public AudioStoryAdapter(Context context, ArrayList<MagazineArticle> stories) {
        this.context = context;
        this.stories = stories;
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public Object getItem(int position) {
        return stories.get(position);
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
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MagazineArticle story = stories.get(position);
        // A story without pictures cancels any load still pending on the recycled cell and clears
        // its image, so the cell does not show the previous story's cover.
        if (story.images.size() > 0) {
            imageLoader.displayImage(story.images.get(0), holder.cover);
        } else {
            imageLoader.cancelDisplayTask(holder.cover);
            holder.cover.setImageDrawable(null);
        }
        holder.name.setText(story.title);
        return convertView;
    }

    /**
     * Caches the two child views once per inflated cell, so recycled cells skip findViewById.
     */
    private static final class ViewHolder {
        ImageView cover;
        TextView name;
    }
}
