/*
 * Attached to TopicCommentSendActivity's comment editor. On every change it re-reads the editor
 * text, so whitespace-only input such as three spaces keeps postButton disabled.
 */
package com.melvera.redkangaroo.family.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Enables the post button only while the trimmed comment text is non-empty.
 */
class CommentTextWatcher implements TextWatcher {
	final TopicCommentSendActivity activity;

	CommentTextWatcher(TopicCommentSendActivity activity) {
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
		activity.postButton.setEnabled(activity.commentEditor.getText().toString().trim().length() != 0);
	}
}
