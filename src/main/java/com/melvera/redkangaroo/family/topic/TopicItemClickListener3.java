/*
 * Opens TopicDetailActivity for the tapped topic row, copying the Post's fields, its author's name
 * and portrait, and its image list into intent extras under fixed key names that the detail screen
 * reads.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.model.Post;

class TopicItemClickListener3 implements AdapterView.OnItemClickListener {

    final AllTopicFragment fragment;

    TopicItemClickListener3(AllTopicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
            final long rowId) {
        Log.d("rk", "info position");
        // The click position is one past the topics index, so position 1 maps to index 0; position
        // 0 would give index -1.
        Post topic = fragment.topics.get(position - 1);
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // setClass makes the intent explicit, so the VIEW action and DEFAULT category do not
        // decide which screen opens.
        localIntent.setClass(fragment.getActivity(), TopicDetailActivity.class);
        localIntent.putExtra("key_topic_id", topic.id);
        localIntent.putExtra("key_topic_name", topic.name);
        localIntent.putExtra("key_topic_content", topic.content);
        localIntent.putExtra("key_topic_iscollect", topic.isCollected);
        localIntent.putExtra("key_topic_comment_num", topic.commentNum);
        // Author name and portrait come from user.name and user.portrait, the same fields the list
        // row shows. The topic's user must not be null here.
        localIntent.putExtra("key_topic_author_name", topic.user.name);
        localIntent.putExtra("key_topic_author_portrait", topic.user.portrait);
        localIntent.putExtra("key_topic_create_time", topic.createTime);
        localIntent.putExtra("key_topic_user_id", topic.uid);
        localIntent.putExtra("key_topic_user_type", topic.utype);
        // This extra takes an ArrayList of strings, so the topic's images field must be that type.
        localIntent.putStringArrayListExtra("key_preview_images", topic.images);
        fragment.startActivity(localIntent);
    }
}
