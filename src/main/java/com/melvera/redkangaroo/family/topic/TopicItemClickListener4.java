/*
 * Opens the topic detail screen when a row of the favorites list is tapped. It maps the list
 * position to an index in the fragment's topics list and passes that topic's fields to the new
 * screen as intent extras.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.model.Post;

class TopicItemClickListener4 implements AdapterView.OnItemClickListener {
    final FavoriteTopicsFragment fragment;

    TopicItemClickListener4(FavoriteTopicsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("rk", "position");
        // Position 1 maps to the first topic. Position 0 and positions past the last topic are
        // ignored, so with 3 topics only positions 1 to 3 open a screen.
        int index = position - 1;
        if (index < 0 || index >= fragment.topics.size()) {
            return;
        }
        Post topic = fragment.topics.get(index);
        // Passes the topic fields one by one as extras. The detail screen reads them by these
        // keys, so the key names must match on both sides. A topic without a user passes no author.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(fragment.getActivity(), TopicDetailActivity.class);
        intent.putExtra("key_topic_id", topic.id);
        intent.putExtra("key_topic_name", topic.name);
        intent.putExtra("key_topic_content", topic.content);
        intent.putExtra("key_topic_iscollect", topic.isCollected);
        intent.putExtra("key_topic_comment_num", topic.commentNum);
        intent.putExtra("key_topic_author_name", topic.user != null ? topic.user.name : null);
        intent.putExtra("key_topic_author_portrait", topic.user != null ? topic.user.portrait : null);
        intent.putExtra("key_topic_create_time", topic.createTime);
        intent.putExtra("key_topic_user_id", topic.uid);
        intent.putExtra("key_topic_user_type", topic.utype);
        // The topic's preview images are passed as a string list extra.
        intent.putStringArrayListExtra("key_preview_images", topic.images);

        fragment.startActivity(intent);
    }
}
