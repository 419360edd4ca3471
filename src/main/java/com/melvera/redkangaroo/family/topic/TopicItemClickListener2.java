package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.model.Post;

class TopicItemClickListener2 implements AdapterView.OnItemClickListener {
	final TopicListFragment owner;
	 
	TopicItemClickListener2(TopicListFragment owner) {
		this.owner=owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("rk", "info position");
		// The pull-to-refresh list adds a header row, so list position 1 maps to topics index 0.
		final Post item = (Post) this.owner.topics.get(position - 1);
		
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setClass(this.owner.getActivity(), TopicDetailActivity.class);

		i.putExtra("key_topic_id", item.id);
		i.putExtra("key_topic_name", item.name);
		i.putExtra("key_topic_content", item.content);
		i.putExtra("key_topic_iscollect", item.isCollected);
		i.putExtra("key_topic_comment_num", item.commentNum);
		// A topic without a user passes no author name or portrait.
		i.putExtra("key_topic_author_name", item.user != null ? item.user.name : null);
		i.putExtra("key_topic_author_portrait", item.user != null ? item.user.portrait : null);
		i.putExtra("key_topic_create_time", item.createTime);
		i.putExtra("key_topic_user_id", item.uid);
		i.putExtra("key_topic_user_type", item.utype);
		i.putStringArrayListExtra("key_preview_images", item.images);
		
		this.owner.startActivity(i);
	}
}
