/*
 * Binds a list of Courseware entries to rows of the courseware_library_item layout, each row
 * showing a cover image, the name, the teacher name and a badge. On first inflation getView builds
 * a ViewHolder and stores it as the row's tag. When the list recycles a row, the holder is read
 * back from the tag, so the findViewById lookups run once per inflated view.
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
import com.melvera.redkangaroo.family.model.Courseware;

import java.util.ArrayList;

public class CoursewareAdapter extends BaseAdapter{
	private final Context context;
	/**
	 * Held by reference, not copied, so edits made through getItems() appear after
	 * notifyDataSetChanged is called on this adapter.
	 */
	private final ArrayList<Courseware> items;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	
	public CoursewareAdapter(Context context, ArrayList<Courseware> items){
		this.context = context;
		this.items = items;
	}
	
	public ArrayList<Courseware> getItems(){
		return items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns no element, so a click handler that needs a row's Courseware must read it by
		// position from getItems().
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means the list has no row to recycle, so a new row is inflated and
		// its holder is attached as the tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(this.context, R.layout.courseware_library_item, null);
			holder.cover = (ImageView)convertView.findViewById(R.id.cover);
			holder.competitiveBadge = (ImageView)convertView.findViewById(R.id.competitive);
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.authorView = (TextView)convertView.findViewById(R.id.author);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		Courseware courseware = items.get(position);
		// A null entry leaves the row with whatever cover and text it showed for the item it was
		// last bound to.
		if(courseware != null){
			imageLoader.displayImage(courseware.cover, holder.cover);
			holder.titleView.setText(courseware.name);
			holder.authorView.setText(courseware.teacherName);
			
			// Only the value 1 shows the badge. INVISIBLE keeps the badge's layout space, so the
			// title and author do not move between rows with and without the badge.
			if(courseware.competitive == 1){
				holder.competitiveBadge.setVisibility(View.VISIBLE);
			}
			else{
				holder.competitiveBadge.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
	
	private final static class ViewHolder{
		ImageView cover;
		ImageView competitiveBadge;
		TextView titleView;
		TextView authorView;
	}

}
