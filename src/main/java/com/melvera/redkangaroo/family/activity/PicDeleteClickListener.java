/*
 * Delete button on PicDetailActivity: opens DeleteActivity for a result, with type code 13 and the
 * image id as server id. The outcome returns to PicDetailActivity's onActivityResult with request
 * code 0.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class PicDeleteClickListener implements View.OnClickListener {

    private final PicDetailActivity activity;

    PicDeleteClickListener(PicDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Log.d("rk", "delete");
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("key_type", 13);
        intent.putExtra("key_server_id", activity.imageId);
        intent.setClass(activity, DeleteActivity.class);
        activity.startActivityForResult(intent, 0);
    }
}
