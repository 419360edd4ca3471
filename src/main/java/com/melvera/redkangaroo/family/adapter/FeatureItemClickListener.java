/*
 * Opens the content behind a tapped cell in a feature grid, choosing the target screen from the
 * ChildFeature's type. Each instance holds the FeatureListAdapter, whose Context starts the
 * activity, and the category whose features list also backs the tapped grid, so the click position
 * indexes that list directly. Types 0 to 5 each launch one activity, passing the child's title and
 * its id or detail as extras. A type outside that range matches no case and nothing happens.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.BannerStoryPreviewActivity;
import com.melvera.redkangaroo.family.activity.BannerTopicDetailActivity;
import com.melvera.redkangaroo.family.activity.EbookDetailActivity;
import com.melvera.redkangaroo.family.activity.VideoPlayer;
import com.melvera.redkangaroo.family.activity.WebViewActivity;
import com.melvera.redkangaroo.family.model.ChildFeature;
import com.melvera.redkangaroo.family.model.CoursewareCategory2;

class FeatureItemClickListener implements AdapterView.OnItemClickListener {
    final FeatureListAdapter owner;
    final CoursewareCategory2 feature;

    FeatureItemClickListener(FeatureListAdapter owner, CoursewareCategory2 feature) {
        this.owner = owner;
        this.feature = feature;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position lines up with this list because FeatureListAdapter builds the grid's
        // ChildFeatureAdapter from this same feature.features.
        ChildFeature child = feature.features.get(position);
        switch (child.type) {
            case 0:
                // Type 0 opens the web view with detail as the URL, along with the title and
                // orientation.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(owner.context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", child.title);
                bundle.putString("url", child.detail);
                bundle.putString("orientation", child.orientation);
                intent.putExtras(bundle);
                owner.context.startActivity(intent);
                break;

            case 1:
                // Type 1 passes detail both as the "uri" extra and as the intent data, with the
                // MIME type set to video/mp4.
                Intent lt = new Intent(Intent.ACTION_VIEW);
                lt.setClass(owner.context, VideoPlayer.class);
                Bundle bd = new Bundle();
                bd.putString("uri", child.detail);
                bd.putString("id", child.id);
                bd.putString("name", child.title);
                lt.putExtras(bd);
                // detail must not be null here, since Uri.parse throws NullPointerException on a
                // null string.
                lt.setDataAndType(Uri.parse(child.detail), "video/mp4");
                owner.context.startActivity(lt);
                break;

            case 2:
                // Type 2 opens the eBook detail screen, identified by the child's id and carrying
                // its title and orientation.
                Intent ibookdetail = new Intent(Intent.ACTION_VIEW);
                ibookdetail.setClass(owner.context, EbookDetailActivity.class);
                Bundle bookdetail = new Bundle();
                bookdetail.putString("id", child.id);
                bookdetail.putString("name", child.title);
                bookdetail.putString("orientation", child.orientation);
                ibookdetail.putExtras(bookdetail);
                owner.context.startActivity(ibookdetail);
                break;

            case 3:
                // Types 3 and 4 put extras directly on the intent under key_ names rather than
                // building a Bundle. Both approaches fill the same extras map on the intent.
                Intent audioIntent = new Intent(Intent.ACTION_VIEW);
                audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                audioIntent.setClass(owner.context, BannerStoryPreviewActivity.class);
                audioIntent.putExtra("key_title", child.title);
                audioIntent.putExtra("key_audio_id", child.id);
                owner.context.startActivity(audioIntent);
                break;

            case 4:
                // Type 4 opens a topic detail screen, identified by the child's id.
                Intent topicIntent = new Intent(Intent.ACTION_VIEW);
                topicIntent.addCategory(Intent.CATEGORY_DEFAULT);
                topicIntent.setClass(owner.context, BannerTopicDetailActivity.class);
                topicIntent.putExtra("key_topic_id", child.id);
                topicIntent.putExtra("key_topic_name", child.title);
                owner.context.startActivity(topicIntent);
                break;

            case 5:
                // Type 5 builds the same WebViewActivity intent as type 0, with identical extras.
                Intent wintent = new Intent(Intent.ACTION_VIEW);
                wintent.setClass(owner.context, WebViewActivity.class);
                Bundle bundle_out = new Bundle();
                bundle_out.putString("name", child.title);
                bundle_out.putString("url", child.detail);
                bundle_out.putString("orientation", child.orientation);
                wintent.putExtras(bundle_out);
                owner.context.startActivity(wintent);
                break;
        }
    }
}
