/*
 * Stand-in for ShareSDK's WeChat platform (cn.sharesdk.wechat.friends.Wechat), which no registry
 * serves. The WeChat user of this device is the one the caller or a test puts in `identity`; with
 * none, a sign-in is cancelled. A signed-in user stays signed in for every Wechat instance.
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

public class Wechat extends Platform {

	/** Stand-in only: the WeChat user who signs in; null (the default): the user cancels. */
	public static PlatformDb identity;

	private static PlatformDb db = new PlatformDb(null, null, null, null);

	public Wechat(Context context) {
		super(context);
	}

	@Override
	public PlatformDb getDb() {
		return db;
	}

	@Override
	protected PlatformDb signIn() {
		if (identity != null) {
			db = identity;
		}
		return identity;
	}
}
