/*
 * Binds Course entries to resource_item rows, each showing a cover and the course title. A
 * ViewHolder kept in the row's tag lets recycled rows skip the view lookups.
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
import com.melvera.redkangaroo.family.model.Course;

import java.util.ArrayList;

public class EBookAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Course> items;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public EBookAdapter(Context context, ArrayList<Course> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns no element; callers index the list they passed in.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int pos, View arg1, ViewGroup arg2) {
        ViewHolder h = null;
        // Inflation and view lookup happen only when no recycled row is given.
        if (arg1 == null) {
            arg1 = View.inflate(context, com.melvera.redkangaroo.family.R.layout.resource_item, null);
            h = new ViewHolder();
            h.cover = (ImageView) arg1.findViewById(R.id.cover);
            h.nameView = (TextView) arg1.findViewById(R.id.name);
            arg1.setTag(h);
        } else {
            h = (ViewHolder) arg1.getTag();
        }
        Course item = items.get(pos);
        if (item != null) {
            // The cover loads only for a non-null, non-empty URL. With an empty URL the ImageView
            // keeps the image from the row it was recycled from.
            if (item.cover != null && !item.cover.equals("")) {
                imageLoader.displayImage(item.cover, h.cover);
            }
            // The title is set for every non-null item, whether or not it has a cover.
            h.nameView.setText(item.title);
        }
        return arg1;
    }

    private static final class ViewHolder {
        ImageView cover;
        TextView nameView;
    }

}
