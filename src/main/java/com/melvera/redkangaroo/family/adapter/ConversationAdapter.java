/*
 * Lists TeacherReview entries in the caller's list order, using the same comment_item layout as
 * CommentAdapter. It fills only the date and content views and leaves the layout's user name view
 * as inflated. Rows are recycled through a ReviewHolder tag, and the list is held by reference.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.TeacherReview;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

/**
 * Teacher reviews of a child: review time and text.
 */
public class ConversationAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<TeacherReview> reviews;

    public ConversationAdapter(Context context, ArrayList<TeacherReview> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null, so callers read reviews by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReviewHolder holder;
        // A recycled row must carry a ReviewHolder tag, which holds for views this adapter
        // inflated.
        if (convertView != null) {
            holder = (ReviewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.comment_item, null);
            holder = new ReviewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        }
        TeacherReview review = reviews.get(position);
        holder.date.setText(DateFormatter.formatTime(review.reviewTime));
        holder.content.setText(review.content);
        return convertView;
    }

    /**
     * Views found once per inflated row.
     */
    private static final class ReviewHolder {
        TextView date;
        TextView content;
    }

}
