/*
 * Binds each Resource to an inflated latest_item row. The row's three text views are kept in a
 * ViewHolder stored as the view's tag, so recycled rows skip findViewById. The activity serves as
 * the Context for inflation, and the list is shared by reference and read on every call.
 */
package com.melvera.redkangaroo.family.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.LatestListActivity;
import com.melvera.redkangaroo.family.model.Resource;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

/**
 * The latest-news list: title, description and start time of each entry.
 */
public class LatestListAdapter extends BaseAdapter {

    private final LatestListActivity activity;
    private final ArrayList<Resource> items;

    public LatestListAdapter(LatestListActivity activity, ArrayList<Resource> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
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
            // With no parent passed, the layout attributes on the row's root are not applied; the
            // list gives the row its own layout params when it adds it.
            convertView = View.inflate(activity, R.layout.latest_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.content);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
        } else {
            // Every row this adapter hands out carries a ViewHolder tag, so the cast holds for any
            // recycled row.
            holder = (ViewHolder) convertView.getTag();
        }
        Resource item = items.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // startTime goes through DateFormatter.formatTime. Every text is set on each call, so a
        // recycled row keeps nothing from its previous entry.
        holder.date.setText(DateFormatter.formatTime(item.startTime));
        return convertView;
    }

    private static final class ViewHolder {
        TextView title;
        TextView description;
        TextView date;
    }
}
