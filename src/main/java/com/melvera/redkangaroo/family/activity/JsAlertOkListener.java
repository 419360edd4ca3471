/*
 * OK button of the JavaScript alert dialog: confirming the JsResult releases the page's alert()
 * call, which waits until the result is confirmed or cancelled.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertOkListener implements DialogInterface.OnClickListener {

    private final LatestWebChromeClient owner;
    private final JsResult result;

    JsAlertOkListener(LatestWebChromeClient owner, JsResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
