/*
 * Static wrappers that pass each save, read, clear and remove call straight to the
 * SharePersistentBase instance. The commit results are dropped, so callers cannot see whether a
 * write failed.
 */
package com.zs.appstatistics.sqllite;

import android.content.Context;

/**
* @name:使用SharedPreferences作为数据存储工具类，提供基本增删改查
*      key - value 对
*/
public class SharePersistentUtilss {

	// 保存数据
	public static void saveSharePersistent(Context context, String key,
			String value) {
		SharePersistentBase.getInstance().put(context, key, value);
	}

	public static void saveSharePersistent(Context context, String key,
			long value) {
		SharePersistentBase.getInstance().put(context, key, value);
	}

	// 获取数据
	public static String getSharePersistent(Context context, String key) {
		return SharePersistentBase.getInstance().get(context, key);
	}

	public static Long getSharePersistentLong(Context context, String key) {
		// The primitive long is boxed, so a missing key returns 0, never null.
		return SharePersistentBase.getInstance().getLong(context, key);

	}

	// 清空数据
	public static void clearSharePersistent(Context context, String key) {
		// Empties the whole preference file, as SharePersistentBase.clear does.
		SharePersistentBase.getInstance().clear(context, key);
	}

	// 删除数据
	public static void removeSharePersistent(Context context, String key) {
		SharePersistentBase.getInstance().remove(context, key);
	}
}
