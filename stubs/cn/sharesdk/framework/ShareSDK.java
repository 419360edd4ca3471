/*
 * Stand-in for Mob's ShareSDK (cn.sharesdk.framework), which no registry serves. There is no share
 * service to start or stop here, and no connection to time out.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static void setConnTimeout(int timeout) {
	}

	public static void setReadTimeout(int timeout) {
	}
}
