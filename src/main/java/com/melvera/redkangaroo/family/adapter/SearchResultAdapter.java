/*
 * Binds each CoursewareItem to an inflated resource_item row, loading cover into the row's image
 * and setting name as its label. The row's two child views are kept in a ViewHolder set as the
 * view's tag, so recycled rows reuse them without findViewById.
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
import com.melvera.redkangaroo.family.model.CoursewareItem;

import java.util.ArrayList;

/**
 * Search results (videos, stories or e-books): cover and name, with the resource_item row layout.
 */
public class SearchResultAdapter extends BaseAdapter {
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<CoursewareItem> results;

    public SearchResultAdapter(Context context, ArrayList<CoursewareItem> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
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
            // Inflated without a parent, the row's root layout attributes are not applied; the
            // list view supplies layout params when it adds the row.
            convertView = View.inflate(context, R.layout.resource_item, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CoursewareItem item = results.get(position);
        // The load and the label are both set on every call, so a recycled row shows only the
        // current result. The cover URL is passed as given.
        imageLoader.displayImage(item.cover, holder.cover);
        holder.name.setText(item.name);
        return convertView;
    }

    private static final class ViewHolder {
        ImageView cover;
        TextView name;
    }
}
