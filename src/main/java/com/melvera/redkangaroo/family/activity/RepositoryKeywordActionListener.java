/*
 * Handles only IME_ACTION_SEARCH and returns false for other actions, so the system handles those
 * itself. The keyword is trimmed first, so spaces alone count as blank. A real keyword goes to
 * hideRepositoryInput, and the search action is consumed in both cases.
 */
package com.melvera.redkangaroo.family.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;

/**
 * The keyboard's search action on the repository keyword: a blank keyword shows a hint.
 */
class RepositoryKeywordActionListener implements TextView.OnEditorActionListener {
	final ChooseImageActivity activity;

	RepositoryKeywordActionListener(ChooseImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId != EditorInfo.IME_ACTION_SEARCH) {
			return false;
		}
		String keyword = activity.repositoryKeywordEditor.getText().toString().trim();
		if (keyword.length() == 0) {
			Toast.makeText(activity, R.string.search_hint, Toast.LENGTH_SHORT).show();
		} else {
			activity.hideRepositoryInput(keyword);
		}
		return true;
	}
}
