/*
 * Binds each ReadingHistory to an inflated book_item cell. The nested BookInfo supplies cover,
 * name and author, and the history's reading time is formatted by DateFormatter.formatDate. No
 * holder is kept, so each call looks up the four child views again with findViewById. Unlike most
 * adapters here, getItem returns the entry itself.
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
import com.melvera.redkangaroo.family.model.BookInfo;
import com.melvera.redkangaroo.family.model.ReadingHistory;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

/**
 * Grid adapter for the reading history: the book read, its author and when it was last read.
 */
public class ReadingHistoryAdapter extends BaseAdapter {

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final Context context;
    private final ArrayList<ReadingHistory> histories;

    public ReadingHistoryAdapter(Context context, ArrayList<ReadingHistory> histories) {
        this.context = context;
        this.histories = histories;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry at the position; an index outside the list throws
        // IndexOutOfBoundsException.
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new cell is inflated; a recycled one is rebound in full below.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.book_item, null);
        }
        ReadingHistory history = histories.get(position);
        // Every history must carry a book, because its fields are read without a null check.
        BookInfo book = history.book;
        imageLoader.displayImage(book.cover, (ImageView) convertView.findViewById(R.id.book_cover));
        ((TextView) convertView.findViewById(R.id.book_title)).setText(book.name);
        ((TextView) convertView.findViewById(R.id.book_author)).setText(book.author);
        ((TextView) convertView.findViewById(R.id.publish_date)).setText(DateFormatter.formatDate(history.readingTime));
        return convertView;
    }
}
