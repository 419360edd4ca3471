/*
 * Stand-in for Tencent's QQAuth (com.tencent.connect.auth) of the QQ Open SDK, which no registry
 * serves: the QQ session of an app id, shared by every QQAuth and Tencent made for that id.
 */
package com.tencent.connect.auth;

import android.content.Context;

import java.util.HashMap;

public class QQAuth {

	private static final HashMap<String, QQAuth> SESSIONS = new HashMap<String, QQAuth>();

	private final QQToken token = new QQToken();

	public static synchronized QQAuth createInstance(String appId, Context context) {
		QQAuth auth = SESSIONS.get(appId);
		if (auth == null) {
			auth = new QQAuth();
			SESSIONS.put(appId, auth);
		}
		return auth;
	}

	public QQToken getQQToken() {
		return token;
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void logout(Context context) {
		token.setAccessToken(null, null);
		token.setOpenId(null);
	}
}
