/*
 * Relays each change on an observed URI to the handler as message 112. Passing the handler to the
 * superclass puts the callbacks on that handler's thread, and both overloads behave alike.
 */
package com.melvera.redkangaroo.family.monitor;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class UriChangeObserver extends ContentObserver {

    private Handler handler;

    public UriChangeObserver(Handler handler) {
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
