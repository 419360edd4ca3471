/*
 * Keeps the fragment whose overlay it serves. A click starts LoginDialogActivity from that
 * fragment. The fragment must be attached, since getActivity supplies the intent's context.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.view.View;

import com.melvera.redkangaroo.family.activity.LoginDialogActivity;

/**
 * The login button of a fragment's "not logged in" overlay: opens the login dialog.
 */
class LoginClickListener implements View.OnClickListener {

	final BaseTopicFragment fragment;

	LoginClickListener(BaseTopicFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setClass makes the intent explicit, so the action and category do not choose the target.
		intent.setClass(fragment.getActivity(), LoginDialogActivity.class);
		fragment.startActivity(intent);
	}
}
