/*
 * A broadcast receiver that, on each connectivity-change broadcast, asks ConnectivityManager for
 * the active network. It posts empty message 124 when that network is missing or not connected,
 * and sends nothing when the change leads to a connected network. The caller must register it for
 * CONNECTIVITY_ACTION; other actions are ignored, and the message runs on the handler's thread.
 */
package com.melvera.redkangaroo.family.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Sends message 124 to the given handler when connectivity is lost.
 */
public class NetworkMonitor extends BroadcastReceiver {

    private Handler handler;

    public NetworkMonitor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Null means there is no default network at all.
            if (info == null || !info.isConnected()) {
                handler.sendEmptyMessage(124);
            }
        }
    }

}
