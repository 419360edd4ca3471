/*
 * Opens the detail screen for a tapped share in ClassShareActivity's list. The share's type code
 * picks the target activity, and that share's fields go along as intent extras: types 0 to 3 lead
 * to the album, notice, book and courseware player screens, and any other type does nothing.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.Share;
import com.melvera.redkangaroo.family.util.DateFormatter;

class ClassShareItemClickListener implements AdapterView.OnItemClickListener {

    private final ClassShareActivity activity;

    ClassShareItemClickListener(ClassShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes activity.shares directly, so the list on screen must be backed by that
        // same list in the same order.
        Share share = activity.shares.get(position);
        // The share id is stored on the activity before branching, so it is recorded even when no
        // type matches; the album branch reads it back from there.
        activity.cachedText = share.id;
        if (share.type == 0) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setClass(activity, AlbumDetailActivity.class);
            intent.putExtra("key_id", activity.cachedText);
            intent.putExtra("key_title", share.title);
            intent.putExtra("key_description", share.content);
            activity.startActivity(intent);
        } else if (share.type == 1) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setClass(activity, NoticeDetailActivity.class);
            intent.putExtra("key_notice_title", share.title);
            // The time is formatted here, so the notice screen receives display text rather than
            // the stored value.
            intent.putExtra("key_notice_time", DateFormatter.formatTime(share.time));
            intent.putExtra("key_notice_author", share.author);
            intent.putExtra("key_notice_content", share.content);
            activity.startActivity(intent);
        } else if (share.type == 2) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            // Book and courseware screens receive only an identifier (bid or sid), not the title
            // or content.
            intent.putExtra("key_book_id", share.bid);
            intent.setClass(activity, BookDetailActivity.class);
            activity.startActivity(intent);
        } else if (share.type == 3) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("key_server_id", share.sid);
            intent.setClass(activity, CoursewarePlayerActivity.class);
            activity.startActivity(intent);
        }
    }
}
