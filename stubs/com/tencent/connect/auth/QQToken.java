/*
 * Stand-in for Tencent's QQToken (com.tencent.connect.auth) of the QQ Open SDK, which no registry
 * serves: the session of a QQ sign-in (access token, its expiry, the user's open id).
 */
package com.tencent.connect.auth;

public class QQToken {

	private String accessToken;
	private String openId;
	private long expireTime;

	/** expiresIn: the token's lifetime in seconds. */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		expireTime = accessToken == null ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && openId != null && System.currentTimeMillis() < expireTime;
	}
}
