/*
 * Stand-in for Tencent's UserInfo (com.tencent.connect) of the QQ Open SDK, which no registry serves:
 * asks for the profile of the user signed in with the token; it answers with the profile of
 * Tencent.identity when that user's session is valid, else with an error. Answers come on the main
 * thread.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject user = Tencent.identity;
				if (token.isSessionValid() && user != null && token.getOpenId().equals(user.optString("openid"))) {
					listener.onComplete(user);
				} else {
					listener.onError(new UiError(-1, "not signed in", "no valid QQ session"));
				}
			}
		});
	}
}
