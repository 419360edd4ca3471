/*
 * Negative button of the exit dialog; it does nothing, so cancelling just closes the dialog and
 * the app keeps running.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {

    final ExitDialogFragment owner;

    ExitCancelListener(ExitDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
