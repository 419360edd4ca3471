/*
 * OK button of the JavaScript confirm dialog: confirming the JsResult makes the page's confirm()
 * call return true and lets the script continue.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener implements DialogInterface.OnClickListener {

    private final LatestWebChromeClient owner;
    private final JsResult result;

    JsConfirmOkListener(LatestWebChromeClient owner, JsResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
