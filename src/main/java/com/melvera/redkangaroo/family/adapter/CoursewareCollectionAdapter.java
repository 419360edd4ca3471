/*
 * Shows Courseware entries in rows of the courseware_collection_item layout, with the cover, name,
 * teacher name and badge. Binding works the same way as in the library list: a ViewHolder is made
 * when a row is inflated, kept as the row's tag and fetched again for recycled rows. The backing
 * list is shared with the caller through getItems().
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

public class CoursewareCollectionAdapter extends BaseAdapter{
	
	private final Context context;
	/**
	 * The caller's list itself, not a copy; adding or removing entries and then calling
	 * notifyDataSetChanged changes the row count reported by getCount.
	 */
	private final ArrayList<Courseware> items;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	
	public CoursewareCollectionAdapter(Context context, ArrayList<Courseware> items){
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
		// Always null; row data is reached by position through getItems() instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Each view lookup happens only here, once per inflated row; recycled rows skip straight
		// to binding.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.courseware_collection_item, null);
			holder.cover = (android.widget.ImageView)convertView.findViewById(R.id.cover);
			holder.competitiveBadge = (android.widget.ImageView)convertView.findViewById(R.id.competitive);
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.authorView = (TextView)convertView.findViewById(R.id.author);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		Courseware courseware = items.get(position);
		// Null entries are skipped, so a recycled row keeps the contents of its previous item.
		if(courseware != null){
			imageLoader.displayImage(courseware.cover, holder.cover);
			holder.titleView.setText(courseware.name);
			holder.authorView.setText(courseware.teacherName);
			// A competitive value of 1 shows the badge. Any other value, such as 0, hides it with
			// INVISIBLE, which keeps the row layout stable.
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
