package com.melvera.redkangaroo.family.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/** 
 * 手机标识
 */
public class DeviceInfo {
	
	private static DeviceInfo instance = null;
	
	private TelephonyManager telephonyManager;
	
	private String subscriberId;
	
	public static enum Carrier {
	    CHINA_MOBILE, 
	    CHINA_UNICOM, 
	    CHINA_TELECOM, 
	    OTHERS};
	    
	private DeviceInfo(Context context){
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Lazily created once per process; later calls ignore their context argument.
	 */
	public static final synchronized DeviceInfo getInstance(Context context){
		if (instance==null){
			instance = new DeviceInfo(context);
		}
		return instance;
	}
	
	/** 
	 * 手机号码
	 */
	public String getPhoneNumber() {
		return telephonyManager.getLine1Number();
	}
	
	/** 
	 * SIM Country_Code
	 */
    public String getSimCountryCode(){
    	return telephonyManager.getSimCountryIso();
    }	
	
	/**
	 * SIM Serial Number
	 * ICCID
	 */
	public String getSimSerialNumber() {
		return telephonyManager.getSimSerialNumber();
	}
	
	/**
	 * 显示SIM卡的状态
	 */
	public int getSimState() {
		return telephonyManager.getSimState();
	}
	
	/**
	 * MCC+MNC
	 */
	public String getNetworkOperator() {
		return telephonyManager.getNetworkOperator();
	}
	
	/**
	 * 获得网络运营商名称
	 */
	public String getNetworkOperatorName() {
		return telephonyManager.getNetworkOperatorName();
	}
	
	public String getSimOperator(){
		return telephonyManager.getSimOperator();
	}
	
	/**
	 * 手机识别码 
	 */
	public String getDeviceId(Context context){
		// Falls back in order: standard device id, then two reflected dual-SIM lookups for slot 1,
		// then the Wi-Fi MAC without colons (Android's id in place of the placeholder MAC), then
		// "unknown". Any of these steps may still yield null from reflection casts.
		String id = null;
		try {
			id = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			// Since Android 10 only privileged apps may read the device id.
		}
		if (id==null || id.length()==0){
			// Reflection returns null when the method is absent, which keeps the next fallback
			// reachable.
			id = (String)ReflectUtils.invokeMethod(telephonyManager, "getDeviceIdGemini", new Class[]{int.class}, new Object[]{1});
		}
		if (id==null || id.length()==0){
			Object obj = ReflectUtils.invokeStaticMethod("android.provider.MultiSIMUtils", 
					"getDefault", new Class[]{Context.class}, new Object[]{context});
			if (obj!=null){
				id = (String)ReflectUtils.invokeMethod(obj, "getDeviceId", new Class[]{int.class},new Object[]{1});
			}
		}
		if (id==null || id.length()==0){
			WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiMgr.getConnectionInfo();
			String address = info.getMacAddress();
			// Since Android 6 every device answers the same placeholder MAC; Android's own id of
			// the device stands in for it.
			if ("02:00:00:00:00:00".equals(address)){
				address = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if (address==null){
				id = "unknown";
			}else{
				// Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
				id = address.replace(":", "");
			}
		}
		return id;
	}
	
	/**
	 * Falls back to the SIM serial only when getDeviceId returns null or empty.
	 */
	public String getDeviceIdOrSerial(Context context){
		String id = getDeviceId(context);
		if ((id==null || id.length()<1)) {
			id = telephonyManager.getSimSerialNumber();
		}
		return id;
	}
	
	/**
	 * Maps the IMSI prefix (MCC 460 plus MNC) to a carrier; an unreadable or null subscriber id or
	 * an unlisted prefix gives OTHERS. Also caches the id in subscriberId.
	 */
	public Carrier getCarrier()
	{
	    Carrier carrier = Carrier.OTHERS;
	    try {
	        subscriberId = telephonyManager.getSubscriberId();
	    } catch (SecurityException e) {
	        // Since Android 10 only privileged apps may read the subscriber id.
	        return carrier;
	    }
	    if (null == subscriberId) {
	        return carrier;
	    }
	    if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")
	            || subscriberId.startsWith("46007")) {
	        carrier = Carrier.CHINA_MOBILE;
	    }
	    else if (subscriberId.startsWith("46001") || subscriberId.startsWith("46006")) {
	        carrier = Carrier.CHINA_UNICOM;
	    }
	    else if (subscriberId.startsWith("46003") || subscriberId.startsWith("46005")) {
	        carrier = Carrier.CHINA_TELECOM;
	    }
	    
	    return carrier;
	}
		
	public String getSubscriberId() {
		return telephonyManager.getSubscriberId();
	}

}
