/*
 * Cancel button of the JavaScript prompt dialog: cancelling the JsPromptResult makes the page's
 * prompt() call return null, as if the user had dismissed it.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptCancelListener implements DialogInterface.OnClickListener {

    private final LatestWebChromeClient owner;
    private final JsPromptResult result;

    JsPromptCancelListener(LatestWebChromeClient owner, JsPromptResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
