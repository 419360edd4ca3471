/*
 * Opens the detail screen for a tapped row, copying that topic's fields from the fragment's topics
 * list into Intent extras, including its author, creator ids and preview image list.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.model.Post;

class ItemClickListener implements AdapterView.OnItemClickListener {

	final AllTopicsFragment owner;

	ItemClickListener(final AllTopicsFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		Log.d("rk", "all position");
		// The refreshable ListView puts a header row before the first topic, so the tapped
		// position is one more than the index in topics.
		final Post theme = owner.topics.get(position - 1);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(owner.getActivity(), TopicDetailActivity.class);
		intent.putExtra("key_topic_id", theme.id);
		intent.putExtra("key_topic_name", theme.name);
		intent.putExtra("key_topic_content", theme.content);
		intent.putExtra("key_topic_iscollect", theme.isCollected);
		intent.putExtra("key_topic_comment_num", theme.commentNum);
		// Author name and portrait come from user.name and user.portrait, the same fields the list
		// row uses; a topic without a user passes none.
		intent.putExtra("key_topic_author_name", theme.user != null ? theme.user.name : null);
		intent.putExtra("key_topic_author_portrait", theme.user != null ? theme.user.portrait : null);
		intent.putExtra("key_topic_create_time", theme.createTime);
		intent.putExtra("key_topic_user_id", theme.uid);
		intent.putExtra("key_topic_user_type", theme.utype);
		// The preview images are passed as a string list under their own key.
		intent.putStringArrayListExtra("key_preview_images", theme.images);
		owner.startActivity(intent);
	}
}
