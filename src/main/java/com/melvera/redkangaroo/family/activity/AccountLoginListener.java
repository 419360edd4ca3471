/*
 * Receives the result of a login UI flow for AccountActivity. On completion it posts the raw
 * response to the activity's handler as message 0 and starts a FigureLoaderThread with the same
 * response; errors and cancellation do nothing.
 */
package com.melvera.redkangaroo.family.activity;

import android.os.Message;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class AccountLoginListener implements IUiListener {

    final AccountActivity activity;

    AccountLoginListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(UiError error) {
    }

    @Override
    public void onComplete(Object response) {
        Message msg = new Message();
        msg.obj = response;
        msg.what = 0;
        activity.handler.sendMessage(msg);
        FigureLoaderThread thread = new FigureLoaderThread(this, response);
        thread.start();
    }

    @Override
    public void onCancel() {}
}
