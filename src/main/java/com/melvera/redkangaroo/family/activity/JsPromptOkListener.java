/*
 * OK button of the JavaScript prompt dialog: it reads the text typed into the dialog's input field
 * and confirms the JsPromptResult with it, so that text becomes the return value of the page's
 * prompt().
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import com.melvera.redkangaroo.family.R;

class JsPromptOkListener implements DialogInterface.OnClickListener {

    private final LatestWebChromeClient owner;
    private final View view;
    private final JsPromptResult result;

    JsPromptOkListener(LatestWebChromeClient owner, View view, JsPromptResult result) {
        this.owner = owner;
        this.view = view;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // view must be the inflated prom_dialog layout, since EditText_PROM is looked up inside
        // it.
        String value = ((EditText) view.findViewById(R.id.EditText_PROM)).getText().toString();
        result.confirm(value);
    }
}
