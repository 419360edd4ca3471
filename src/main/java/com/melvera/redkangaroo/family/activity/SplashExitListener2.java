/*
 * Closes the host activity when the exit button is pressed. Unlike SplashConfirmListener, it
 * clears nothing first.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

/**
 * 退出按钮监听
 */
class SplashExitListener2 implements DialogInterface.OnClickListener {
	final SplashActivity.UninitFailedDialog splashHost;
	final FragmentActivity activity;

	SplashExitListener2(SplashActivity.UninitFailedDialog host, FragmentActivity activity) {
		splashHost = host;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
