/*
 * Opens TopicImagePreviewActivity on a topic's preview images, starting at the image tapped in
 * TopicDetailActivity.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class TopicImageClickListener implements AdapterView.OnItemClickListener {
	final TopicDetailActivity activity;

	TopicImageClickListener(TopicDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(activity, TopicImagePreviewActivity.class);
		// The grid position is also the index into previewImages, so the grid must list those
		// images in the same order. The first image is key_index 0.
		intent.putExtra("key_index", position);
		intent.putStringArrayListExtra("key_preview_images", activity.previewImages);
		activity.startActivity(intent);
	}
}
