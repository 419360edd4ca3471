/*
 * Shows comments as rows of author name, text and publish time, inflated from comment_item with a
 * holder cached in the view tag. getItem returns the Comment2 at the given position, so callers
 * can read the entry behind a row directly.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.Comment2;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

public class CommentAdapter2 extends BaseAdapter {

    private final Context context;
    private final ArrayList<Comment2> comments;

    public CommentAdapter2(Context context, ArrayList<Comment2> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, as ArrayList.get does.
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder holder;
        // The layout and its three child lookups are created once per row view; recycled rows
        // reuse the holder.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.comment_item, null);
            holder = new CommentHolder();
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.content = (TextView) convertView
                    .findViewById(R.id.content);
            holder.userName = (TextView) convertView
                    .findViewById(R.id.user_name);
            convertView.setTag(holder);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }
        Comment2 comment = comments.get(position);
        // Null entries skip binding and keep the recycled row's text.
        if (comment != null) {
            holder.content.setText(comment.content);
            // publishTime is turned into display text by DateFormatter.formatTime.
            holder.date.setText(DateFormatter.formatTime(comment.publishTime));
            holder.userName.setText(comment.username);
        }

        return convertView;
    }

    private static final class CommentHolder {
        TextView date;
        TextView content;
        TextView userName;
    }
}
