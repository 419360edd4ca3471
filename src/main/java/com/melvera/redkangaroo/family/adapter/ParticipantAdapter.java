/*
 * Binds each ActivityItem to an inflated participant_item row through a tagged ViewHolder. The
 * vote label's format is read from resources once, in the constructor, and reused for every row.
 * The cover comes from the work's single image field, with the first entry of its image list as
 * the fallback.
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
import com.melvera.redkangaroo.family.model.ActivityItem;

import java.util.ArrayList;

/**
 * Shows the works entered in a contest: the first picture, the child's name and the votes.
 */
public class ParticipantAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<ActivityItem> works;
    private final String praiseFormat;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public ParticipantAdapter(Context context, ArrayList<ActivityItem> works) {
        this.context = context;
        this.works = works;
        praiseFormat = context.getString(R.string.activity_praise);
    }

    @Override
    public int getCount() {
        return works.size();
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.participant_item, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.voteView = (TextView) convertView.findViewById(R.id.vote_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ActivityItem work = works.get(position);
        // Takes image when it is non-null; otherwise images must be non-null, and an empty list
        // gives null. For example, image null and images ["a","b"] gives "a".
        String image = work.image != null ? work.image : (work.images.isEmpty() ? null : work.images.get(0));
        // When the URL is null or empty, no load starts and the cover is left untouched.
        if (image != null && image.length() > 0) {
            imageLoader.displayImage(image, holder.cover);
        }
        holder.nameView.setText(work.childName);
        // The activity_praise string takes votedNum as its one format argument.
        holder.voteView.setText(String.format(praiseFormat, work.votedNum));
        return convertView;
    }

    private static final class ViewHolder {
        ImageView cover;
        TextView nameView;
        TextView voteView;
    }
}
