/*
 * Shows a caller-owned list of ReviewComment objects in comment_item rows, in list order, with the
 * reply time formatted by DateFormatter.formatTime. Rows are recycled through a CommentHolder kept
 * in the view tag. The list is held by reference, so changes need notifyDataSetChanged.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.ReviewComment;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

/**
 * Answers to a teacher review: content, reply time and user name.
 */
public class CommentAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ReviewComment> comments;

    public CommentAdapter(Context context, ArrayList<ReviewComment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null, so callers read the list by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder;
        // New rows cache their three text views in the tag, and recycled rows read them back.
        // Every convertView given here must therefore come from this adapter.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.comment_item, null);
            holder = new CommentHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            convertView.setTag(holder);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }
        ReviewComment comment = comments.get(position);
        holder.content.setText(comment.content);
        holder.date.setText(DateFormatter.formatTime(comment.replyTime));
        holder.userName.setText(comment.username);
        return convertView;
    }

    /**
     * Views found once per inflated row.
     */
    private static final class CommentHolder {
        TextView date;
        TextView content;
        TextView userName;
    }
}
