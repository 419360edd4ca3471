/*
 * Starts DeleteActivity for the topic shown in TopicDetailActivity, with type 10 and the topic's
 * server id, and expects a result back.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class TopicDeleteClickListener implements View.OnClickListener {
	final TopicDetailActivity activity;

	TopicDeleteClickListener(TopicDetailActivity activity) {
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
		// Request code 0 sends the outcome back to this activity's onActivityResult.
		activity.startActivityForResult(intent, 0);

	}
}
