/*
 * Builds the User-Agent header AppUtils.http sends, reading the app's version code, the Android
 * release string and the device model fresh on each call.
 */
package com.melvera.redkangaroo.family.util;

import android.os.Build;

import com.melvera.redkangaroo.family.RedKangaroo;

public final class UserAgentUtils {

	private UserAgentUtils() {
	}

	/**
	 * e.g. "RedKangaroo/1 (Linux; Android 15; Pixel)".
	 */
	public static String getUserAgent() {
		return "RedKangaroo/" + RedKangaroo.getInstance().getVersionCode() + " (Linux; Android "
				+ Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
