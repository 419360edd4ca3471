package com.zs.appstatistics.sqllite;

import android.content.Context;

/**
* @name:通用存储接口类
*       通过 key value 存储获取数据
*/
public class CommonDataSave {
	/**
	 * @name:存储字符串
	 * @param context
	 * @param sKey
	 * @param value
	 */
	public static void saveKeyObj(Context context,String sKey,String value){
		SharePersistentUtilss.saveSharePersistent(context, sKey, value);
	}
	
	/**
	 * @name:获取字符串
	 * @param context
	 * @param sKey
	 */
	public static String getKeyValueObj(Context context,String sKey){
		return SharePersistentUtilss.getSharePersistent(context, sKey);
	}
	
	/**
	 * @name:清除值
	 * @param context
	 * @param klear
	 */
	public static void clearKeyObj(Context context,String klear){
		SharePersistentUtilss.removeSharePersistent(context, klear);
	}
}
