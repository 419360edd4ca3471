/*
 * Stand-in for the "service core" SDK's ServiceClient (com.service.core.api), which no registry
 * serves. Its service can't be had, so a fetch, for any key and device, finds nothing (null).
 */
package com.service.core.api;

import android.content.Context;

public class ServiceClient {

	private static final ServiceClient INSTANCE = new ServiceClient();

	public static ServiceClient getInstance(Context context) {
		return INSTANCE;
	}

	public String fetch(String appId, String secretKey, String deviceId) {
		return null;
	}

	/** Fetches on a thread of its own and hands the result to the callback there. */
	public void fetchAsync(final String appId, final String secretKey, final String deviceId,
			final ResultCallback callback) {
		new Thread() {
			@Override
			public void run() {
				callback.onResult(fetch(appId, secretKey, deviceId));
			}
		}.start();
	}
}
