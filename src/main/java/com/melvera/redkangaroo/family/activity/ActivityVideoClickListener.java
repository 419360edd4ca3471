/*
 * Opens VideoPlayer for the video tapped in an ActivityDetailActivity list, handing over its id,
 * name and URL under the extras "id", "name" and "uri".
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.VideoItem;

class ActivityVideoClickListener implements AdapterView.OnItemClickListener {
	final ActivityDetailActivity activity;

	ActivityVideoClickListener(ActivityDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position indexes activityInfo.videos with no offset, so it assumes exactly one list
		// entry per row in the same order.
		VideoItem videoItem = activity.activityInfo.videos.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(activity, VideoPlayer.class);
		intent.putExtra("id", videoItem.videoId);
		intent.putExtra("name", videoItem.videoName);
		intent.putExtra("uri", videoItem.videoUrl);
		activity.startActivity(intent);
	}
}
