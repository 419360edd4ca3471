/*
 * Renders books as rows with a cover, title, formatted publish date, author and price. The free
 * label and the price format string are read from resources once in the constructor and reused for
 * every row. Rows are recycled through a holder stored in the view tag.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.BookInfo;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

public class BookListAdapter extends BaseAdapter {

    private final ArrayList<BookInfo> books;
    private final Context context;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shown instead of a number whenever a book's price is zero or negative.
     */
    private final String freeLabel;
    /**
     * Applied to the price with String.format, so it must contain a specifier that matches the
     * price field's type.
     */
    private final String priceFormat;

    public BookListAdapter(Context context, ArrayList<BookInfo> books) {
        this.context = context;
        this.books = books;
        Resources res = context.getResources();
        freeLabel = res.getString(R.string.free);
        priceFormat = res.getString(R.string.rmb);
    }

    @Override
    public int getCount() {
        return books.size();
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
        BookItemHolder holder;
        // Inflated once per row view; the five child lookups are cached in the holder so that
        // later binds skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.book_item, null);
            holder = new BookItemHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
            holder.title = (TextView) convertView.findViewById(R.id.book_title);
            holder.publishDate = (TextView) convertView.findViewById(R.id.publish_date);
            holder.author = (TextView) convertView.findViewById(R.id.book_author);
            holder.price = (TextView) convertView.findViewById(R.id.book_price);
            convertView.setTag(holder);
        } else {
            holder = (BookItemHolder) convertView.getTag();
        }

        BookInfo item = books.get(position);
        // A null entry leaves the recycled row's previous contents in place.
        if (item != null) {
            imageLoader.displayImage(item.cover, holder.cover);
            Log.d("rk", "book adapter book.mName=" + item.name);
            holder.title.setText(item.name);
            holder.publishDate.setText(DateFormatter.formatDate(item.publishTime));
            holder.author.setText(item.author);
            // Only a strictly positive price is formatted; a price of 0 shows freeLabel, and so
            // does any negative value.
            if (item.price > 0) {
                holder.price.setText(String.format(priceFormat, item.price));
            } else {
                holder.price.setText(freeLabel);
            }
        }
        return convertView;
    }

    private static final class BookItemHolder {
        ImageView cover;
        TextView title;
        TextView publishDate;
        TextView author;
        TextView price;
    }

}
