/*
 * Abstract base for dialog fragments that always writes one fixed string entry into the
 * saved-state bundle before calling the superclass, so that bundle is never empty.
 */
package com.melvera.redkangaroo.family.topic;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
			"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

}
