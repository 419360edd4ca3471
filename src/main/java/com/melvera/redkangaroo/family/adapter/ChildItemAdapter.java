/*
 * Shows children as rows with a name and an avatar, inflated from child_item and recycled through
 * a holder in the view tag. The row count and the child for every position come straight from the
 * classes list.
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

public class ChildItemAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ChildInfo> classes;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ChildItemAdapter(Context context, ArrayList<ChildInfo> classes) {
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
        ChildItemHolder holder;

        // A recycled row already carries its holder in the tag; only a new row inflates the layout
        // and caches its two child views.
        if (convertView != null) {
            holder = (ChildItemHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.child_item, null);
            holder = new ChildItemHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.class_icon);
            holder.name = (TextView) convertView.findViewById(R.id.class_name);
            convertView.setTag(holder);
        }

        ChildInfo c = classes.get(position);
        holder.name.setText(c.name);
        // Skips the load when headPortrait is null or the literal text "null". Such a row keeps
        // the icon the recycled view last showed, while its name is always updated.
        if (c.headPortrait != null && !c.headPortrait.equals("null")) {
            imageLoader.displayImage(c.headPortrait, holder.icon);
        }
        return convertView;
    }

    private static final class ChildItemHolder {
        ImageView icon;
        TextView name;
    }

}
