/*
 * Renders image search results as rows of a thumbnail, file size, pixel dimensions and type label,
 * inflated from baidu_image_item and recycled through a holder in the view tag. The size and
 * dimension format strings are read from resources once in the constructor and filled in for each
 * row with String.format.
 */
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
import com.melvera.redkangaroo.family.model.BaiduImage;

import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<BaiduImage> items;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Filled with width and then height, so the resource needs two specifiers in that order that
     * match those field types.
     */
    private final String dimenFormat;
    /**
     * Filled with the single fileSize value.
     */
    private final String sizeFormat;

    public ImageListAdapter(Context context, ArrayList<BaiduImage> items) {
        this.context = context;
        this.items = items;
        Resources resource = context.getResources();
        dimenFormat = resource.getString(R.string.image_dimen);
        sizeFormat = resource.getString(R.string.image_size);
    }

    @Override
    public int getCount() {
        return items.size();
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
        ImageItemHolder holder;
        // Only a new row inflates the layout and caches its four child views; recycled rows take
        // the holder from the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.baidu_image_item, null);
            holder = new ImageItemHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.dimen = (TextView) convertView.findViewById(R.id.image_dimen);
            holder.type = (TextView) convertView.findViewById(R.id.type);
            convertView.setTag(holder);
        } else {
            holder = (ImageItemHolder) convertView.getTag();
        }

        BaiduImage item = items.get(position);
        // A null entry leaves the recycled row unchanged.
        if (item != null) {
            // Loads the large thumbnail URL with the loader's default display options.
            imageLoader.displayImage(item.largeThumbUrl, holder.thumb);
            holder.fileSize.setText(String.format(sizeFormat, item.fileSize));
            holder.dimen.setText(String.format(dimenFormat, item.width, item.height));
            holder.type.setText(item.type);
        }
        return convertView;
    }

    private static final class ImageItemHolder {
        ImageView thumb;
        TextView fileSize;
        TextView dimen;
        TextView type;
    }
}
