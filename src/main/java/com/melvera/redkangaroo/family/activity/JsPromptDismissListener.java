/*
 * Handles the prompt dialog being dismissed without a button, for example by the back key, and
 * cancels the JsPromptResult so the page's prompt() still gets an answer.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptDismissListener implements DialogInterface.OnCancelListener {

    private final LatestWebChromeClient owner;
    private final JsPromptResult result;

    JsPromptDismissListener(LatestWebChromeClient owner, JsPromptResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
