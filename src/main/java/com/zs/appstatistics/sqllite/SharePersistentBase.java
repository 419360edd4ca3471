/*
 * Single lazily created object that reads and writes string and long values in the private
 * SharedPreferences file "Appstatistics". Every call opens the file by name from the given
 * Context. Writes commit synchronously and return whether they succeeded.
 */
package com.zs.appstatistics.sqllite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
* @name:SharedPreferences的实际储存对象,提供基本的增删改查接口
*/
public class SharePersistentBase {
	private SharePersistentBase() {
	}

	private static SharePersistentBase instance;

	private final static String FILE_NAME = "Appstatistics";

	public static SharePersistentBase getInstance() {
		// Created on first use. The object has no fields, so any instance behaves the same.
		if (instance == null) {
			instance = new SharePersistentBase();
		}
		return instance;
	}

	public boolean put(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				FILE_NAME, Activity.MODE_PRIVATE).edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public boolean put(Context context, String key, long value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				FILE_NAME, Activity.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public String get(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME,
				Activity.MODE_PRIVATE);
		// A missing key reads as "" rather than null.
		return settings.getString(key, "");
	}

	public long getLong(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME,
				Activity.MODE_PRIVATE);
		// A missing key reads as 0.
		return settings.getLong(key, 0l);
	}

	public boolean clear(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME,
				Activity.MODE_PRIVATE);
		// Removes every entry in the file, not only the given key.
		return settings.edit().clear().commit();
	}

	public boolean remove(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FILE_NAME,
				Activity.MODE_PRIVATE);
		return settings.edit().remove(key).commit();
	}
}
