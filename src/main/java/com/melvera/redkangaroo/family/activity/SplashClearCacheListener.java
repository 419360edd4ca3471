/*
 * Button handler for SplashActivity's UninitedDialog: clears the app cache through AppUtils and
 * then finishes the hosting activity, so the cache is cleared before the screen closes.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.melvera.redkangaroo.family.util.AppUtils;

class SplashClearCacheListener implements DialogInterface.OnClickListener {

    private final SplashActivity.UninitedDialog owner;
    private final FragmentActivity activity;

    SplashClearCacheListener(SplashActivity.UninitedDialog owner, FragmentActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.clearCache(activity);
        activity.finish();
    }
}
