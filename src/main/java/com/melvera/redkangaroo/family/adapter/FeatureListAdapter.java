/*
 * Lists CoursewareCategory2 categories, each row showing a title above a grid of the category's
 * child features. Every bind gives the row's grid a fresh ChildFeatureAdapter and
 * FeatureItemClickListener for that category. As a result, a recycled row never keeps the previous
 * category's cells or click target.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.CoursewareCategory2;
import com.melvera.redkangaroo.family.view.NestedGridView;

import java.util.ArrayList;

public class FeatureListAdapter extends BaseAdapter {
    private final ArrayList<CoursewareCategory2> features;
    /**
     * Package-private so FeatureItemClickListener can start activities with it.
     */
    final Context context;

    public FeatureListAdapter(Context context, ArrayList<CoursewareCategory2> features) {
        this.context = context;
        this.features = features;
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaced on every getView call, so it refers only to the adapter of the row bound most
     * recently.
     */
    private ChildFeatureAdapter gridAdapter;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.feature_list_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.feature_name);
            holder.imageGrid = (NestedGridView) convertView.findViewById(R.id.image_grid);
            convertView.setTag(holder);
        }
        CoursewareCategory2 feature = features.get(position);

        holder.title.setText(feature.title);
        // A grid adapter is created only when the category has children.
        if (feature.features.size() > 0) {
            gridAdapter = new ChildFeatureAdapter(context, feature.features);
            holder.imageGrid.setAdapter(gridAdapter);
            holder.imageGrid.setOnItemClickListener(new FeatureItemClickListener(this, feature));
        } else {
            // An empty category clears both the adapter and the listener. Otherwise a recycled
            // grid would keep showing the old cells and opening the old category's items.
            holder.imageGrid.setAdapter(null);
            holder.imageGrid.setOnItemClickListener(null);
        }
        return convertView;
    }

    private final class ViewHolder {
        TextView title;
        NestedGridView imageGrid;
    }
}
