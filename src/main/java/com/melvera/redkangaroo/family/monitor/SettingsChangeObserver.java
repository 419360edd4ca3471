/*
 * Forwards every settings content change to the handler as message 112. The handler is also given
 * to ContentObserver, so both onChange overloads run on its thread and post the same message.
 */
package com.melvera.redkangaroo.family.monitor;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class SettingsChangeObserver extends ContentObserver {

    private Handler handler;

    public SettingsChangeObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @SuppressLint("NewApi")
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        handler.sendEmptyMessage(112);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.sendEmptyMessage(112);
    }

}
