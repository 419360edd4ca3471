/*
 * Exit button of SplashActivity's UninitedDialog: finishes the hosting activity and leaves the
 * cache untouched, unlike SplashClearCacheListener, which clears it first.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class SplashExitListener implements DialogInterface.OnClickListener {

    private final SplashActivity.UninitedDialog owner;
    private final FragmentActivity activity;

    SplashExitListener(SplashActivity.UninitedDialog owner, FragmentActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
