/*
 * Stand-in for Tencent's Tencent client (com.tencent.tauth) of the QQ Open SDK, which no registry
 * serves. The QQ user of this device is the one the caller or a test puts in `identity` (its
 * "openid" and the profile fields that UserInfo answers); signing in starts that user's session and
 * answers {openid, access_token, expires_in}; with no identity the sign-in is cancelled. Answers come
 * on the main thread.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	/** Stand-in only: the QQ user who signs in; null (the default): the user cancels. */
	public static JSONObject identity;

	private final QQAuth auth;

	private Tencent(QQAuth auth) {
		this.auth = auth;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context));
	}

	/**
	 * No QQ client or web page opens here, and activity, scope and the channels go unused; the
	 * answer is built from identity.
	 */
	public int loginWithOEM(Activity activity, String scope, final IUiListener listener,
			String registerChannel, String installChannel, String businessId) {
		final JSONObject user = identity;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (user == null) {
					listener.onCancel();
					return;
				}
				try {
					JSONObject response = new JSONObject();
					response.put("openid", user.getString("openid"));
					response.put("access_token", UUID.randomUUID().toString());
					response.put("expires_in", "7776000");
					setAccessToken(response.getString("access_token"), response.getString("expires_in"));
					setOpenId(response.getString("openid"));
					listener.onComplete(response);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, "no openid", e.getMessage()));
				}
			}
		});
		return 0;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		auth.getQQToken().setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		auth.getQQToken().setOpenId(openId);
	}

	public QQToken getQQToken() {
		return auth.getQQToken();
	}
}
