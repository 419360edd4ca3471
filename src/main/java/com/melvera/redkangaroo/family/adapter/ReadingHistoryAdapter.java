package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.BookInfo;
import com.melvera.redkangaroo.family.model.ReadingHistory;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

/**
 * Grid adapter for the reading history: each record shows its book as BookListAdapter does.
 */
public class ReadingHistoryAdapter extends BaseAdapter {

    private final ArrayList<ReadingHistory> histories;
    private final Context context;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final String freeLabel;
    private final String priceFormat;

    public ReadingHistoryAdapter(Context context, ArrayList<ReadingHistory> histories) {
        this.context = context;
        this.histories = histories;
        Resources res = context.getResources();
        freeLabel = res.getString(R.string.free);
        priceFormat = res.getString(R.string.rmb);
    }

    @Override
    public int getCount() {
        return histories.size();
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
        HistoryHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.book_item, null);
            holder = new HistoryHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
            holder.title = (TextView) convertView.findViewById(R.id.book_title);
            holder.publishDate = (TextView) convertView.findViewById(R.id.publish_date);
            holder.author = (TextView) convertView.findViewById(R.id.book_author);
            holder.price = (TextView) convertView.findViewById(R.id.book_price);
            convertView.setTag(holder);
        } else {
            holder = (HistoryHolder) convertView.getTag();
        }

        BookInfo book = histories.get(position).book;
        imageLoader.displayImage(book.cover, holder.cover);
        holder.title.setText(book.name);
        holder.publishDate.setText(DateFormatter.formatDate(book.publishTime));
        holder.author.setText(book.author);
        if (book.price > 0) {
            holder.price.setText(String.format(priceFormat, book.price));
        } else {
            holder.price.setText(freeLabel);
        }
        return convertView;
    }

    private static final class HistoryHolder {
        ImageView cover;
        TextView title;
        TextView publishDate;
        TextView author;
        TextView price;
    }
}
