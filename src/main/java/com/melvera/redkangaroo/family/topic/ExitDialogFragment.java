/*
 * Builds the exit confirmation dialog: exit finishes the current activity through
 * ExitConfirmListener, cancel does nothing through ExitCancelListener.
 */
package com.melvera.redkangaroo.family.topic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvera.redkangaroo.family.R;

public class ExitDialogFragment extends BaseDialogFragment {

    public static ExitDialogFragment newInstance() {
        ExitDialogFragment dialog = new ExitDialogFragment();
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity captured here is the one ExitConfirmListener later finishes, so the dialog
        // must be shown from the activity meant to close.
        final FragmentActivity activity = getActivity();

        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_app)
                .setTitle(R.string.exit)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, new ExitConfirmListener(this, activity))
                .setNegativeButton(R.string.cancel, new ExitCancelListener(this))
                .create();
    }
}
