/*
 * Switches VideoCategoryDetailActivity to the tapped category. It resets paging, empties the
 * loaded videos, moves the highlight and loads the first page again.
 */
package com.melvera.redkangaroo.family.activity;

import android.view.View;
import android.widget.AdapterView;

class VideoCategoryItemClickListener implements AdapterView.OnItemClickListener {
	final VideoCategoryDetailActivity activity;

	VideoCategoryItemClickListener(VideoCategoryDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.lastCategoryId = activity.categories.get(position).id;
		// Paging restarts at page 1, and isLastPage is cleared so loading can continue for the new
		// category.
		activity.page = 1;
		activity.isLastPage = false;
		activity.videos.clear();
		// The detail adapter may not exist yet, so it is notified only when it is set.
		if (activity.detailAdapter != null) {
			activity.detailAdapter.notifyDataSetChanged();
		}
		activity.categoryAdapter.selectedPosition = position;
		activity.categoryAdapter.notifyDataSetChanged();
		// If the tapped category's id is null, loading falls back to the activity's categoryId.
		if (activity.lastCategoryId == null) {
			activity.loadVideos(true, activity.categoryId);
		}
		else {
			activity.loadVideos(true, activity.lastCategoryId);
		}
	}
}
