/*
 * Stand-in for the "service core" SDK's DeviceInfo (com.service.core.device), which no registry
 * serves: the device's id, Android's own id of this device.
 */
package com.service.core.device;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
