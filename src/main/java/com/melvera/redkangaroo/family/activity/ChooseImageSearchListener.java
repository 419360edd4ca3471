/*
 * Starts a network image search in ChooseImageActivity when the keyboard's search action fires,
 * hiding the keyboard first. A blank keyword only shows the search hint.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;

class ChooseImageSearchListener implements TextView.OnEditorActionListener {
	final ChooseImageActivity activity;

	ChooseImageSearchListener(ChooseImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String keyword = activity.networkKeywordEditor.getText().toString().trim();
			// The text is trimmed before this check, so input made only of spaces counts as empty
			// and shows the hint toast instead of searching.
			if (keyword == null || keyword.length() == 0) {
				Toast.makeText(activity, R.string.search_hint, Toast.LENGTH_SHORT).show();
			}
			else {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				activity.searchNetwork(keyword);
			}
			// Every search action returns true, even a blank one, so the event counts as consumed.
			// Any other action returns false and falls through to default handling.
			handled = true;
		}
		return handled;
	}
}
