/*
 * Handles messages posted to MainActivity's handler. Message 1 opens ControlActivity, but only if
 * the app is in the foreground at that moment, so one arriving in the background starts nothing;
 * every message is then passed on to the base Handler.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MainHandler extends Handler {

    private final MainActivity activity;

    MainHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (activity.isAppInForeground()) {
                    Log.d("rk", "top activity");
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setClass(activity, ControlActivity.class);
                    activity.startActivity(intent);
                }
                break;
        }
        super.handleMessage(msg);
    }
}
