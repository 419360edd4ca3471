/*
 * Represents a teacher notice, read either from a server JSON response or from a local database
 * row.
 */
package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice {
	
	public int localId;
	public String title;
	public long createTime;
	public String content;
	public String remoteId;
	public String teacherId;
	public long syncTime;
	public boolean read = false;
	
	/**
	 * 从服务器的返回信息中读取通知
	 * @param json
	 * @return
	 */
	public static final Notice fromJson(JSONObject json) {
		// All six keys are required; any missing or wrongly typed value returns null with nothing
		// logged, and read stays false.
		Notice item = new Notice();
		try {
			item.title = json.getString("title");
			item.createTime = json.getLong("createTime");
			item.content = json.getString("content");
			item.remoteId = json.getString("id");
			item.teacherId = json.getString("teacherId");
			item.syncTime = json.getLong("syncTime");
		} catch (JSONException e) {
			item = null;
		}
		return item;
	}
	
	/**
	 * 从Cursor中读取Notice
	 * @param cursor
	 * @return
	 */
	public static Notice fromCursor(Cursor cursor) {
		Notice item = new Notice();
		// Reads by position from columns 0 to 5 and 7; read is not loaded and stays false.
		item.localId = cursor.getInt(0);
		item.title = cursor.getString(1);
		item.content = cursor.getString(2);
		item.remoteId = cursor.getString(3);
		item.syncTime = cursor.getLong(4);
		item.createTime = cursor.getLong(5);
		item.teacherId = cursor.getString(7);
		return item;
	}
}
