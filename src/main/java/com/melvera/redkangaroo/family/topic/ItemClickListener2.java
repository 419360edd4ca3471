/*
 * Opens the detail screen for a tapped topic row: it looks up the Post in the owning fragment's
 * topics list and copies its fields into an explicit intent for TopicDetailActivity, which that
 * fragment then starts.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.model.Post;

class ItemClickListener2 implements AdapterView.OnItemClickListener {
	
	final TopicListFragment3 owner;
	
	ItemClickListener2(TopicListFragment3 fragment) {
		owner = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("rk","info position");
		// The list reports positions one ahead of topics, so position 1 reads topics index 0;
		// position must be at least 1 for the lookup to succeed.
		Post post = (Post)owner.topics.get(position-1);
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(owner.getActivity(), TopicDetailActivity.class);
		intent.putExtra("key_topic_id", post.id);
		intent.putExtra("key_topic_name", post.name);
		intent.putExtra("key_topic_content", post.content);
		intent.putExtra("key_topic_iscollect", post.isCollected);
		intent.putExtra("key_topic_comment_num", post.commentNum);
		// A post without a user still opens, with null author name and portrait extras.
		intent.putExtra("key_topic_author_name",  post.user != null ? post.user.name : null);
		intent.putExtra("key_topic_author_portrait", post.user != null ? post.user.portrait : null);
		intent.putExtra("key_topic_create_time", post.createTime);
		intent.putExtra("key_topic_user_id", post.uid);
		intent.putExtra("key_topic_user_type", post.utype);
		intent.putStringArrayListExtra("key_preview_images", post.images);		
		owner.startActivity(intent);
	}
	
}
