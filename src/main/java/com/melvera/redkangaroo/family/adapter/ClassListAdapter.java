/*
 * Lists children as rows of a name and a head portrait, sharing the class_list_item layout with
 * the organization cover list. Each position reads straight from the classes list, and row views
 * are recycled through a holder kept in the view tag.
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
import com.melvera.redkangaroo.family.model.ChildInfo;

import java.util.ArrayList;

public class ClassListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ChildInfo> classes;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ClassListAdapter(Context context, ArrayList<ChildInfo> classes) {
        this.context = context;
        this.classes = classes;
    }

    @Override
    public int getCount() {
        return classes.size();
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
        ClassListHolder holder;
        // Only a fresh row inflates the layout and looks up the name and cover views.
        if (convertView != null) {
            holder = (ClassListHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.class_list_item, null);
            holder = new ClassListHolder();
            holder.name = (TextView) convertView.findViewById(R.id.class_name);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            convertView.setTag(holder);
        }
        ChildInfo c = classes.get(position);
        holder.name.setText(c.name);
        // Null and the literal text "null" both mean no portrait: no load starts and the recycled
        // cover stays as it was, while the name above is always set.
        if (c.headPortrait != null && !c.headPortrait.equals("null")) {
            imageLoader.displayImage(c.headPortrait, holder.cover);
        }
        return convertView;
    }

    private static final class ClassListHolder {
        TextView name;
        ImageView cover;
    }

}
