/*
 * Turns content change notifications into message 112 on the given handler. Passing the handler to
 * ContentObserver as well makes the callbacks run on that handler's thread, and both onChange
 * overloads post the same message.
 */
package com.melvera.redkangaroo.family.monitor;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class ContentChangeObserver extends ContentObserver {

    private Handler handler;

    public ContentChangeObserver(Handler handler) {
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
