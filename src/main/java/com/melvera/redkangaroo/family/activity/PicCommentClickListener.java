/*
 * Comment button on PicDetailActivity: opens PicCommentSendActivity and passes the current image
 * id under key_id, so that screen knows which image is being commented on.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class PicCommentClickListener implements View.OnClickListener {

    private final PicDetailActivity activity;

    PicCommentClickListener(PicDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("rk", "comment");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setClass(activity, PicCommentSendActivity.class);
        intent.putExtra("key_id", activity.imageId);
        activity.startActivity(intent);
    }
}
