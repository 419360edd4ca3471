/*
 * Forwards every text change to ChooseImageActivity.updateNetworkClearButton, which makes the
 * visibility decision. The changed text is not used, and the before and after callbacks do
 * nothing.
 */
package com.melvera.redkangaroo.family.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the clear button of the network keyword only while there is a keyword.
 */
class NetworkKeywordWatcher implements TextWatcher {
	final ChooseImageActivity activity;

	NetworkKeywordWatcher(ChooseImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		activity.updateNetworkClearButton();
	}
}
