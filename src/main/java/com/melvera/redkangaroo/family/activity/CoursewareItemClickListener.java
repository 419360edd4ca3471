/*
 * Launches CoursewarePlayerActivity for the tapped courseware in CoursewareCategoryDetailActivity,
 * passing its local path and server id as extras.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.Courseware;

class CoursewareItemClickListener implements AdapterView.OnItemClickListener {

    private final CoursewareCategoryDetailActivity activity;

    CoursewareItemClickListener(CoursewareCategoryDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes activity.coursewares directly, so the adapter must show that same list
        // in the same order.
        Courseware courseware = activity.coursewares.get(position);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        // The extra key is key_uuid but the value is the courseware's localPath; receivers read it
        // under that key.
        intent.putExtra("key_uuid", courseware.localPath);
        intent.putExtra("key_server_id", courseware.serverId);
        intent.setClass(activity, CoursewarePlayerActivity.class);
        activity.startActivity(intent);
    }
}
