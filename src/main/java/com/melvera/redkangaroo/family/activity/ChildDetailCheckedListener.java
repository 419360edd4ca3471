/*
 * Enables the save button of ChildDetailActivity whenever any radio choice in the group changes,
 * whatever the new checked id is.
 */
package com.melvera.redkangaroo.family.activity;

import android.widget.RadioGroup;

class ChildDetailCheckedListener implements RadioGroup.OnCheckedChangeListener {
	final ChildDetailActivity activity;

	ChildDetailCheckedListener(ChildDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.enableSaveButton();
	}
}
