/*
 * Opens TopicDetailActivity for a post tapped in the AllTopicActivity list. It copies the post's
 * id, title, body, collected flag, comment and read counts, author, creation time, user id and
 * type, and preview image URLs into key_topic_ extras and key_preview_images.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.Post;

class AllTopicItemClickListener implements AdapterView.OnItemClickListener {
	final AllTopicActivity activity;

	AllTopicItemClickListener(AllTopicActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("rk", "all position");
		// The position is shifted down by one because position 0 of this list is not a topic row.
		// Tapping position 3 reads topics.get(2), so only positions from 1 onward map to topics.
		Post post = activity.topics.get(position - 1);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(activity, TopicDetailActivity.class);
		intent.putExtra("key_topic_id", post.id);
		intent.putExtra("key_topic_name", post.name);
		intent.putExtra("key_topic_content", post.content);
		intent.putExtra("key_topic_iscollect", post.isCollected);
		intent.putExtra("key_topic_comment_num", post.commentNum);
		// The read count is sent one higher than stored, so readNum 41 arrives as 42. The Post
		// object itself keeps its old value.
		intent.putExtra("key_topic_read_num", post.readNum + 1);
		// When the post has no user, both author extras are sent as null instead of failing here.
		intent.putExtra("key_topic_author_name", post.user != null ? post.user.name : null);
		intent.putExtra("key_topic_author_portrait", post.user != null ? post.user.portrait : null);
		intent.putExtra("key_topic_create_time", post.createTime);
		intent.putExtra("key_topic_user_id", post.uid);
		intent.putExtra("key_topic_user_type", post.utype);
		intent.putStringArrayListExtra("key_preview_images", post.images);
		activity.startActivity(intent);
	}
}
