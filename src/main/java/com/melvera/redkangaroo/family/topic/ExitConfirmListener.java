/*
 * Positive button of the exit dialog: confirming finishes the hosting activity that was passed in
 * when the dialog was built.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class ExitConfirmListener implements DialogInterface.OnClickListener {

    final ExitDialogFragment dialog;
    final FragmentActivity activity;

    ExitConfirmListener(ExitDialogFragment dialog, FragmentActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The dialog reference is kept but unused; only the activity matters here.
        activity.finish();
    }
}
