/*
 * Opens the detail screen for a tapped row of the AllTopicFragment list, copying the chosen Post's
 * fields into intent extras so the detail activity gets them without fetching the topic again.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.model.Post;

class AllTopicItemClickListener implements AdapterView.OnItemClickListener {
	final AllTopicFragment owner;
	 
	AllTopicItemClickListener(AllTopicFragment owner) {
		this.owner=owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("rk", "all position");
		// Row positions run one ahead of the topics list, so position 1 reads topics[0]; position
		// 0 would give index -1 and throw.
		final Post item = (Post) this.owner.topics.get(position - 1);
		
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setClass(this.owner.getActivity(), TopicDetailActivity.class);

		i.putExtra("key_topic_id", item.id);
		i.putExtra("key_topic_name", item.name);
		i.putExtra("key_topic_content", item.content);
		i.putExtra("key_topic_iscollect", item.isCollected);
		i.putExtra("key_topic_comment_num", item.commentNum);
		// Sends the read count plus one, so a topic read 4 times opens showing 5.
		i.putExtra("key_topic_read_num", item.readNum+1);
		// A Post with no user sends null for the author name and portrait.
		i.putExtra("key_topic_author_name", item.user != null ? item.user.name : null);
		i.putExtra("key_topic_author_portrait", item.user != null ? item.user.portrait : null);
		i.putExtra("key_topic_create_time", item.createTime);
		i.putExtra("key_topic_user_id", item.uid);
		i.putExtra("key_topic_user_type", item.utype);
		i.putStringArrayListExtra("key_preview_images", item.images);
		
		this.owner.startActivity(i);
	}
}
