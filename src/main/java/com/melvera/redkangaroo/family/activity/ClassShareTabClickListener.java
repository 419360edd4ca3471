/*
 * Handles a tap on a share category tab in ClassShareActivity. It records the tab as shareType,
 * highlights it, resets paging and the share list, then reloads.
 */
package com.melvera.redkangaroo.family.activity;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ClassShareTabClickListener implements
		android.widget.AdapterView.OnItemClickListener {
	
	final ClassShareActivity activity;

	ClassShareTabClickListener(ClassShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.shareType = position;
		activity.categoryAdapter.selectedPosition = position;
		activity.categoryAdapter.notifyDataSetChanged();

		// Paging restarts from the first page, and the cleared list is shown empty before new
		// results arrive.
		activity.page = 1;
		activity.lastPageReached = false;
		activity.shares.clear();

		if (activity.shareAdapter != null) {
			activity.shareAdapter.notifyDataSetChanged();
		}

		// Tab 0 reloads through loadShares, and every other tab goes through loadNextPage.
		if(position!=0){
			activity.loadNextPage();
		}
		
		if(position == 0){
			Log.d("rk","shuxingtongnian");
			//刷新一下
			activity.loadShares();
			if (activity.shareAdapter != null){
				activity.shareAdapter.notifyDataSetChanged();
			}
		}
	}
}
