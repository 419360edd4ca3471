/*
 * Displays courseware categories as rows of a cover image and a name, inflated from
 * courseware_category and recycled through a holder stored in the view tag. The categories list
 * supplies both the row count and the entry for each position.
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
import com.melvera.redkangaroo.family.model.CoursewareCategory;

import java.util.ArrayList;

public class CoursewareCategoryAdapter2 extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<CoursewareCategory> categories;

    public CoursewareCategoryAdapter2(Context context, ArrayList<CoursewareCategory> list) {
        this.context = context;
        this.categories = list;

    }

    @Override
    public int getCount() {
        return categories.size();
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
        CoursewareCategoryHolder holder;
        // Inflation and the two findViewById calls run only for a new row; recycled rows reuse the
        // cached holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.courseware_category, null);
            holder = new CoursewareCategoryHolder();
            holder.cover = (ImageView) convertView
                    .findViewById(R.id.category_cover);
            holder.name = (TextView) convertView
                    .findViewById(R.id.category_name);
            convertView.setTag(holder);
        } else {
            holder = (CoursewareCategoryHolder) convertView.getTag();
        }
        CoursewareCategory category = categories.get(position);
        // A null category skips binding, leaving the recycled row's cover and name.
        if (category != null) {
            // The two-argument displayImage uses the loader's default display options rather than
            // a per-adapter set.
            imageLoader.displayImage(category.cover, holder.cover);
            holder.name.setText(category.name);
        }

        return convertView;
    }

    private static final class CoursewareCategoryHolder {
        ImageView cover;
        TextView name;
    }
}
