/*
 * Opens PreviewActivity for just the current picture. activity.data is wrapped as a one-item list,
 * so the start index 0 is its only valid value, and the folder extra is the fixed "-".
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

class PicPreviewClickListener implements View.OnClickListener {

    private final PicDetailActivity activity;

    PicPreviewClickListener(PicDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ArrayList<String> datas = new ArrayList<String>();
        datas.add(activity.data);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setClass(activity, PreviewActivity.class);
        intent.putStringArrayListExtra("key_preview_images",
                datas);
        intent.putExtra("key_index", 0);
        intent.putExtra("key_folder", "-");
        activity.startActivity(intent);
    }
}
