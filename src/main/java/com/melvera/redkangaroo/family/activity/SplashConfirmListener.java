/*
 * Holds both the failure dialog and the FragmentActivity it belongs to, but only the activity is
 * used when the button is pressed.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.melvera.redkangaroo.family.util.AppUtils;

/**
 * 对话框中确定按钮的监听：清理后关闭界面
 */
class SplashConfirmListener implements DialogInterface.OnClickListener {
	/**
	 * Stored at construction and not read by onClick.
	 */
	final SplashActivity.UninitFailedDialog splashHost;
	final FragmentActivity activity;

	SplashConfirmListener(SplashActivity.UninitFailedDialog host, FragmentActivity activity) {
		splashHost = host;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cache is cleared first, while the activity is still running, and only then is the
		// activity finished.
		AppUtils.clearCache(activity);
		activity.finish();
	}
}
