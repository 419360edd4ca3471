/*
 * Reads fields of BannerTopicDetailActivity directly and writes userToken back into it. The token
 * is refreshed from preferences on every click, so a login made after the screen opened is picked
 * up. With a token, the intent carries the topic id, first-comment flag 1, and the topic's owner
 * id and type to TopicCommentSendActivity.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Opens the comment screen for the banner topic itself, or the login dialog when nobody is
 * logged in. The topic's author is known only once the topic has loaded.
 */
class BannerTopicCommentListener implements View.OnClickListener {
	final BannerTopicDetailActivity activity;

	BannerTopicCommentListener(BannerTopicDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.userToken = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("key_user_token", null);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A missing token counts as not logged in, and the login intent gets no extras.
		if (activity.userToken == null) {
			intent.setClass(activity, LoginDialogActivity.class);
		} else {
			intent.putExtra("key_topic_id", activity.topicId);
			intent.putExtra("key_topic_first_comment_flag", 1);
			intent.putExtra("key_reply_to_user_id", activity.ownerId);
			intent.putExtra("key_reply_to_user_type", activity.topicType);
			intent.setClass(activity, TopicCommentSendActivity.class);
		}
		activity.startActivity(intent);
	}
}
