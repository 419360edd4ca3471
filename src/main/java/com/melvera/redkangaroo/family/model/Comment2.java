/*
 * Parses one comment from a server JSON object into the author's name, the publish time and the
 * text.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论信息
 */
public class Comment2 {
	public String content;
	public String username;
	public long publishTime;

	/**
	 * 解析评论信息
	 * @param json
	 * @return
	 */
	public static final Comment2 fromJson(JSONObject json) {
		Comment2 comment = new Comment2();
		
		try {
			// All three keys are required; if any is missing, or publishTime is not a number, the
			// result is null.
			comment.username = json.getString("username");
			comment.publishTime = json.getLong("publishTime");
			comment.content = json.getString("content");
		} catch (JSONException e) {
			Log.e("rk", "can not parser Comment: " + e.getMessage());
			comment = null;
		}
		
		return comment;
	}
}
