/*
 * Lists child features as rows of a cover image and a title, inflated from child_feature_item and
 * recycled through a holder in the view tag. Positions index straight into the features list,
 * whose size is the row count.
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
import com.melvera.redkangaroo.family.model.ChildFeature;

import java.util.ArrayList;

public class ChildFeatureAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ChildFeature> features;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ChildFeatureAdapter(Context context, ArrayList<ChildFeature> features) {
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChildFeatureHolder holder;
        // Only a fresh row inflates the layout and finds its children; later binds reuse the
        // holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.child_feature_item, null);
            holder = new ChildFeatureHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ChildFeatureHolder) convertView.getTag();
        }

        ChildFeature item = features.get(position);
        // A null entry is skipped entirely, leaving the recycled row as it was.
        if (item != null) {
            // A null or empty image URL starts no load, so the cover keeps whatever the recycled
            // view last showed; the title is still set.
            if (item.image != null && !item.image.equals("")) {
                imageLoader.displayImage(item.image, holder.cover);
            }
            holder.name.setText(item.title);
        }
        return convertView;
    }

    private static final class ChildFeatureHolder {
        ImageView cover;
        TextView name;
    }
}
