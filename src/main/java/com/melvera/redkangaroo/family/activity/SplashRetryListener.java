/*
 * Requests a retry by sending empty message 100 to the failed-fetch dialog's handler.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.DialogInterface;

/**
 * 获取失败对话框中的重试监听
 */
class SplashRetryListener implements DialogInterface.OnClickListener {
	final SplashActivity.FetchFailedDialog splashTask;

	SplashRetryListener(SplashActivity.FetchFailedDialog failedDialog) {
		splashTask = failedDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// If that handler is null, the tap does nothing.
		if (splashTask.handler != null) {
			splashTask.handler.sendEmptyMessage(100);
		}
	}
}
