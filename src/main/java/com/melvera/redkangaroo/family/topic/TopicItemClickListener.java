/*
 * Opens TopicDetailActivity for a tapped topic row. The row position picks a Post from the
 * fragment's topics list, and that post's fields are copied into string-keyed Intent extras for
 * the detail screen.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.model.Post;

class TopicItemClickListener implements AdapterView.OnItemClickListener {
    final MyTopicFragment fragment;

    TopicItemClickListener(final MyTopicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        Log.d("rk", "my position");
        // Subtracts one so that list position 1 maps to topics index 0; for example, position 3
        // reads topics.get(2).
        final Post pitem = fragment.topics.get(position - 1);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setClass makes the intent explicit, so it goes to TopicDetailActivity whatever the
        // action and category are.
        intent.setClass(fragment.getActivity(), TopicDetailActivity.class);
        intent.putExtra("key_topic_id", pitem.id);
        intent.putExtra("key_topic_name", pitem.name);
        intent.putExtra("key_topic_content", pitem.content);
        intent.putExtra("key_topic_iscollect", pitem.isCollected);
        intent.putExtra("key_topic_comment_num", pitem.commentNum);
        intent.putExtra("key_topic_author_name", pitem.user.name);
        
        intent.putExtra("key_topic_author_portrait", pitem.user.portrait);
        intent.putExtra("key_topic_create_time", pitem.createTime);
        intent.putExtra("key_topic_user_id", pitem.uid);
        intent.putExtra("key_topic_user_type", pitem.utype);

        // The image list goes in as a string ArrayList under key_preview_images, next to the
        // scalar extras above.
        intent.putStringArrayListExtra("key_preview_images", pitem.images);

        fragment.startActivity(intent);
    }

}
