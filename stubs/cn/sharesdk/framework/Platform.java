/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework), which no registry serves: a sign-in
 * platform. showUser signs in the identity the subclass is given (on the main thread, like a user's
 * answer), or reports that the user cancelled when it has none.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;

	private PlatformActionListener listener;

	protected Platform(Context context) {
	}

	/** The signed-in user; all null before a sign-in. */
	public abstract PlatformDb getDb();

	/** The user who signs in on this device, or null: the user cancels. */
	protected abstract PlatformDb signIn();

	public boolean isValid() {
		return getDb().getUserId() != null;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** There is no platform client here to hand the sign-in to, with or without single sign-on. */
	public void SSOSetting(boolean disabled) {
	}

	/**
	 * This stub never calls onError: a missing user is always reported as a cancel, whereas
	 * ShareSDK reports failed requests through onError.
	 */
	public void showUser(String account) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PlatformDb user = signIn();
				if (listener == null) {
					return;
				}
				if (user == null) {
					listener.onCancel(Platform.this, ACTION_USER_INFOR);
					return;
				}
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("userId", user.getUserId());
				res.put("userName", user.getUserName());
				res.put("userIcon", user.getUserIcon());
				res.put("userGender", user.getUserGender());
				listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
			}
		});
	}
}
