/*
 * Opens TopicImagePreviewActivity on the banner topic's image list, starting at the image the user
 * tapped.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class BannerTopicImageClickListener implements AdapterView.OnItemClickListener {
	final BannerTopicDetailActivity activity;

	BannerTopicImageClickListener(BannerTopicDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(activity, TopicImagePreviewActivity.class);
		// The tapped position becomes the start index into imageUrls, so the grid must list those
		// URLs in the same order. Tapping the third image sends key_index 2.
		intent.putExtra("key_index", position);
		intent.putStringArrayListExtra("key_preview_images", activity.imageUrls);
		activity.startActivity(intent);

	}
}
