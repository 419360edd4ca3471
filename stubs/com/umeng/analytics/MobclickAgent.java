/*
 * Stand-in for Umeng's analytics (com.umeng.analytics.MobclickAgent), which no registry serves: there
 * is no analytics service here, so pages and events are not reported anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
