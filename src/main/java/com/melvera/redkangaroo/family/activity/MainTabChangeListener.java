/*
 * On tab changes in MainActivity, sets the forum tab icon's background to its selector drawable
 * when the selected tab id is the activity's momCommunityTitle; other tabs change nothing.
 */
package com.melvera.redkangaroo.family.activity;

import android.util.Log;
import android.widget.TabHost;

import com.melvera.redkangaroo.family.R;

class MainTabChangeListener implements TabHost.OnTabChangeListener {

    private final MainActivity activity;

    MainTabChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (tabId == activity.momCommunityTitle) {
            Log.d("rk", "mMomCommunity mImageBbs.setBackground");
            activity.bbsIcon.setBackground(activity.getResources().getDrawable(R.drawable.tab_bbs_selector));
        }
    }
}
