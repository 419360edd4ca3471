/*
 * Receives package broadcasts and forwards each affected package name to a handler as message 165,
 * with the name in a Bundle under key_package_name. An install or a removal yields one message,
 * while an external-storage availability change yields one message per package in its list. Other
 * actions are ignored.
 */
package com.melvera.redkangaroo.family.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PackageMonitor extends BroadcastReceiver {

    private Handler handler;

    public PackageMonitor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // For added and removed packages, the name is the scheme-specific part of the intent's
        // package: URI, which is the bare package name.
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri data = intent.getData();
            String packageName = data.getSchemeSpecificPart();
            Bundle bundle = new Bundle();
            bundle.putString("key_package_name", packageName);
            // Message.obtain with a null target leaves delivery to handler.sendMessage, which sets
            // the target itself.
            Message msg = Message.obtain(null, 165);
            msg.setData(bundle);
            handler.sendMessage(msg);

        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            Uri data = intent.getData();
            String packageName = data.getSchemeSpecificPart();
            Bundle bundle = new Bundle();
            bundle.putString("key_package_name", packageName);
            Message msg = Message.obtain(null, 165);
            msg.setData(bundle);
            handler.sendMessage(msg);

        } else if (action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                || action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
            // These broadcasts carry the names in an extra instead of the data URI. A missing list
            // sends nothing, and each name gets its own Bundle and Message so the handler sees
            // them one by one.
            String[] packageNames = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (packageNames == null) {
                return;
            }
            for (String packageName : packageNames) {
                Bundle bundle = new Bundle();
                bundle.putString("key_package_name", packageName);
                Message msg = Message.obtain(null, 165);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

}
