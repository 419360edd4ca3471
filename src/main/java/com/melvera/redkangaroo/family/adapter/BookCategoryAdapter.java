/*
 * Binds book categories into rows, each inflated from book_category and showing a cover image and
 * a name. Rows are recycled through a holder kept in the view tag. Positions index straight into
 * the categories list, which also gives the row count.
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
import com.melvera.redkangaroo.family.model.BookCategoryItem;

import java.util.ArrayList;

public class BookCategoryAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<BookCategoryItem> categories;

    public BookCategoryAdapter(Context context, ArrayList<BookCategoryItem> list) {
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
        BookCategoryHolder holder;
        // Views are inflated and looked up only for a new row; recycled rows reuse the cached
        // holder, so only the binding below runs on every call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.book_category, null);
            holder = new BookCategoryHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.category_cover);
            holder.name = (TextView) convertView.findViewById(R.id.category_name);
            convertView.setTag(holder);
        } else {
            holder = (BookCategoryHolder) convertView.getTag();
        }

        BookCategoryItem item = categories.get(position);
        // A null entry skips binding, so a recycled row keeps showing its previous cover and name.
        if (item != null) {
            imageLoader.displayImage(item.cover, holder.cover);
            holder.name.setText(item.name);
        }
        return convertView;
    }

    private static final class BookCategoryHolder {
        ImageView cover;
        TextView name;
    }
}
