/*
 * Static helpers that get the device id and pass it, along with the app id and key, to the
 * ServiceClient singleton for either a direct or a callback-based fetch.
 */
package com.melvera.redkangaroo.family.sdk;

import android.content.Context;

import com.service.core.api.ResultCallback;
import com.service.core.api.ServiceClient;
import com.service.core.device.DeviceInfo;

public class SdkHelper {

	public static String getDeviceId(Context context) {
		return DeviceInfo.getDeviceId(context);
	}
	
	public static String fetch(String appId, String secretKey, Context context) {
		// Returns whatever the client's synchronous fetch returns.
		return ServiceClient.getInstance(context).fetch(appId, secretKey, getDeviceId(context));
	}
	
	public static void fetchAsync(String appId, String secretKey, Context context, ResultCallback longTaskCallback) {
		ServiceClient.getInstance(context).fetchAsync(appId, secretKey, getDeviceId(context), longTaskCallback);
	}
	
}
