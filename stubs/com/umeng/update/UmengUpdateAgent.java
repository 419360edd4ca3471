/*
 * Stand-in for Umeng's UmengUpdateAgent (com.umeng.update), which no registry serves: every update
 * check answers "no update" (status 1), on the main thread, to the listener set.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener listener;

	public static void setDefault() {
		listener = null;
	}

	/** With no update there is never a popup to show or hide. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/**
	 * Same as forceUpdate here; Umeng's update() by default checks only on Wi-Fi.
	 */
	public static void update(Context context) {
		forceUpdate(context);
	}

	public static void forceUpdate(Context context) {
		final UmengUpdateListener current = listener;
		if (current != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					current.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			});
		}
	}

	/** The checks never find an update, so there is none to offer. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
