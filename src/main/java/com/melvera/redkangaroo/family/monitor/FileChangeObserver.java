/*
 * Watches a path through Android's FileObserver and posts message 112 to the handler when a file
 * is created or deleted there.
 */
package com.melvera.redkangaroo.family.monitor;

import android.os.FileObserver;
import android.os.Handler;

public class FileChangeObserver extends FileObserver {

    private final Handler handler;

    public FileChangeObserver(String path, Handler handler) {
        super(path);
        this.handler = handler;
    }

    public FileChangeObserver(String path, int mask, Handler handler) {
        super(path, mask);
        this.handler = handler;
    }

    /**
     * event must equal CREATE or DELETE exactly, so any other event posts nothing. The handler
     * carries the notice off FileObserver's own event thread.
     */
    @Override
    public void onEvent(int event, String path) {
        {
            switch (event) {
                case FileObserver.CREATE:
                    handler.sendEmptyMessage(112);
                    break;

                case FileObserver.DELETE:
                    handler.sendEmptyMessage(112);
                    break;
            }
        }
    }

}
