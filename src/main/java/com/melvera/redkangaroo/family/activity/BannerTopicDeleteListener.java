/*
 * Opens DeleteActivity for the topic shown in BannerTopicDetailActivity, passing type 10 and the
 * activity's topicId, and expects a result back.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class BannerTopicDeleteListener implements View.OnClickListener {
	final BannerTopicDetailActivity activity;

	BannerTopicDeleteListener(BannerTopicDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Log.d("rk", "delete");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("key_type", 10);
		intent.putExtra("key_server_id", activity.topicId);
		intent.setClass(activity, DeleteActivity.class);
		// With request code 0, the outcome of DeleteActivity comes back to this activity's
		// onActivityResult.
		activity.startActivityForResult(intent, 0);
	}
}
