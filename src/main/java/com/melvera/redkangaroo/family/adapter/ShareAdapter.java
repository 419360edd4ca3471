/*
 * Binds each Share to an inflated share_item cell and caches its five child views in a ShareHolder
 * kept as the view's tag. Title, content and author are copied as given, and the time goes through
 * DateFormatter.formatTime. The cover is either loaded from its URL or replaced by a bundled
 * default icon. Every field is set on each call, so a recycled cell carries nothing over from the
 * share it showed before.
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
import com.melvera.redkangaroo.family.model.Share;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.util.ArrayList;

/**
 * Grid of class shares (albums, notices, e-books, e-coursewares): cover, title, content, author
 * and time.
 */
public class ShareAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Share> shares;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ShareAdapter(Context context, ArrayList<Share> shares) {
        this.context = context;
        this.shares = shares;
    }

    @Override
    public int getCount() {
        return shares.size();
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
        ShareHolder holder;
        if (convertView != null) {
            // Every cell given back was inflated and tagged below, so the cast to ShareHolder
            // holds.
            holder = (ShareHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.share_item, null);
            holder = new ShareHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.time = (TextView) convertView.findViewById(R.id.create_time);
            convertView.setTag(holder);
        }
        Share share = shares.get(position);
        holder.title.setText(share.title);
        holder.content.setText(share.content);
        holder.author.setText(share.author);
        holder.time.setText(DateFormatter.formatTime(share.time));
        // A cover is loaded only when AppUtils.isNotEmpty accepts it and it is not the literal
        // text "null". A Share whose cover is "null" gets the default icon, just like one with no
        // cover.
        if (AppUtils.isNotEmpty(share.cover) && !share.cover.equals("null")) {
            imageLoader.displayImage(share.cover, holder.cover);
        } else {
            // Setting the default also replaces any picture left in a recycled cell.
            holder.cover.setImageResource(R.drawable.default_icon);
        }
        return convertView;
    }

    private static final class ShareHolder {
        ImageView cover;
        TextView title;
        TextView content;
        TextView author;
        TextView time;
    }

}
