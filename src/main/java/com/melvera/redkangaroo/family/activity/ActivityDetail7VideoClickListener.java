/*
 * Opens VideoPlayer for the video tapped in an ActivityDetailActivity7 list. It passes that
 * video's id, name and URL as the string-keyed extras "id", "name" and "uri".
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.VideoItem;

class ActivityDetail7VideoClickListener implements AdapterView.OnItemClickListener {
	final ActivityDetailActivity7 activity;

	ActivityDetail7VideoClickListener(ActivityDetailActivity7 activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The tapped position is used directly as an index into activityInfo.videos, with no
		// header offset, so that list must match the adapter's rows one to one.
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
