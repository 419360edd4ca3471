/*
 * Posts empty message 122 to the handler for every ACTION_MEDIA_EJECT broadcast and ignores any
 * other action. The caller registers it, and the handler's thread does the work.
 */
package com.melvera.redkangaroo.family.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Sends message 122 to the given handler when external storage is ejected.
 */
public class StorageMonitor extends BroadcastReceiver {

    private Handler handler;

    public StorageMonitor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
            handler.sendEmptyMessage(122);
        }
    }

}
