/*
 * Forwards every text change to ChooseImageActivity.updateRepositoryClearButton, which makes the
 * visibility decision. The text passed in is ignored, and the other two callbacks are empty.
 */
package com.melvera.redkangaroo.family.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the clear button of the repository keyword only while there is a keyword.
 */
class RepositoryKeywordWatcher implements TextWatcher {
	final ChooseImageActivity activity;

	RepositoryKeywordWatcher(ChooseImageActivity activity) {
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
		activity.updateRepositoryClearButton();
	}
}
