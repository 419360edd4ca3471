/*
 * Renders each SearchKeyword as a centred single-line TextView whose background colour is chosen
 * from the colours array by position. The array is kept by reference, so new values written into
 * it show on the next getView, which a refresh of the adapter triggers.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.family.model.SearchKeyword;

import java.util.ArrayList;

/**
 * Keyword cells of the search screen. colors holds colour resource ids, refilled by the screen in
 * place; lists longer than colors reuse them from the start.
 */
public class KeywordAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<SearchKeyword> keywords;
    private final int[] colors;

    public KeywordAdapter(Context context, ArrayList<SearchKeyword> keywords, int[] colors) {
        this.context = context;
        this.keywords = keywords;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return keywords.size();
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
        // Cells are created here only as plain TextViews, so a recycled view can be cast back.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
        }
        view.setText(keywords.get(position).keyword);
        // Colours repeat by position: with 5 colours, cell 7 gets colors[2]. An empty array makes
        // the modulo divide by zero and throw ArithmeticException.
        view.setBackgroundResource(colors[position % colors.length]);
        return view;
    }
}
