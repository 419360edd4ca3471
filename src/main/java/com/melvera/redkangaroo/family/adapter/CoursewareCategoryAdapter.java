/*
 * Decorates each row built by the superclass: it marks the view selected and recolours the
 * category_name text for the entry at selectedPosition. The superclass binds the row first, so its
 * view must contain category_name.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.CoursewareCategory;

import java.util.ArrayList;

/**
 * The sub-category strip above a category's items: CoursewareCategoryAdapter2's cover and name,
 * with the entry at selectedPosition marked.
 */
public class CoursewareCategoryAdapter extends CoursewareCategoryAdapter2 {
    /**
     * Set by the item click listeners before they notify; 0 is the "all" entry shown first.
     */
    public int selectedPosition = 0;

    public CoursewareCategoryAdapter(Context context, ArrayList<CoursewareCategory> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: with selectedPosition 2, row 2 is selected and coloured tab_selected, while
        // rows 0, 1 and 3 are deselected and coloured tab_normal. This also resets recycled rows.
        View view = super.getView(position, convertView, parent);
        view.setSelected(position == selectedPosition);
        ((TextView) view.findViewById(R.id.category_name)).setTextColor(view.getResources().getColor(
                position == selectedPosition ? R.color.tab_selected : R.color.tab_normal));
        return view;
    }
}
