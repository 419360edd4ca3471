/*
 * Turns an array of category names into tab_indicator views, colouring the entry at
 * selectedPosition with tab_selected and the rest with tab_normal. Colour is set only in getView,
 * so a change to selectedPosition shows after the adapter is notified.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;

/**
 * Category tab strip of a class page; the entry at selectedPosition is highlighted.
 */
public class CategoryAdapter extends BaseAdapter {

    private final Context context;
    private final String[] names;
    /**
     * Index into names. A value outside 0 to length minus 1 highlights no entry.
     */
    public int selectedPosition = 0;

    public CategoryAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null, so names are reached by position only.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.tab_indicator, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_tab);
        name.setText(names[position]);
        name.setTextColor(context.getResources().getColor(
                position == selectedPosition ? R.color.tab_selected : R.color.tab_normal));
        return convertView;
    }

}
