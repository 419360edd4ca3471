/*
 * Lists organizations as rows of a name and a cover image, using the class_list_item layout and a
 * holder cached in the view tag. The image comes from the cover URL when that is usable, and
 * otherwise from the QR code URL.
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
import com.melvera.redkangaroo.family.model.Organization;

import java.util.ArrayList;

public class ClassCoverAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Organization> classes;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ClassCoverAdapter(Context context, ArrayList<Organization> classes) {
        this.context = context;
        this.classes = classes;
    }

    @Override
    public int getCount() {
        return classes.size();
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
        ClassCoverHolder holder;
        // Recycled rows reuse the holder; new rows inflate the layout once and cache both
        // children.
        if (convertView != null) {
            holder = (ClassCoverHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.class_list_item, null);
            holder = new ClassCoverHolder();
            holder.name = (TextView) convertView.findViewById(R.id.class_name);
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            convertView.setTag(holder);
        }
        Organization c = classes.get(position);
        holder.name.setText(c.name);
        // A URL counts as usable unless it is null or the literal text "null". With cover "null"
        // and a real qrCode, the QR code is shown. When both are unusable, nothing is loaded and
        // the recycled image stays.
        if (c.cover != null && !c.cover.equals("null")) {
            imageLoader.displayImage(c.cover, holder.cover);
        } else if (c.qrCode != null && !c.qrCode.equals("null")) {
            imageLoader.displayImage(c.qrCode, holder.cover);
        }
        return convertView;
    }

    private static final class ClassCoverHolder {
        TextView name;
        ImageView cover;
    }

}
