/*
 * Button handler for SplashActivity's FetchFailedDialog: it finishes the hosting activity, which
 * closes the splash screen.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class SplashCancelListener implements DialogInterface.OnClickListener {

    private final SplashActivity.FetchFailedDialog owner;
    private final FragmentActivity activity;

    SplashCancelListener(SplashActivity.FetchFailedDialog owner, FragmentActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
