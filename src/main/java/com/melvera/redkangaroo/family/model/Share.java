/*
 * Parses a shared item from JSON, with all thirteen fields read as required keys. A missing or
 * mistyped key logs the error and returns null rather than a partly filled object.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Share {
	public String id;
	public int type;
	public int utype;
	public String uid;
	public String author;
	public String cover;
	public String cid;
	public String title;
	public String content;
	public String bid;
	public String sid;
	public String reason;
	public long time;
	
	public static final Share fromJson(JSONObject json) {
		Share share = null;
		try {
			share = new Share();
			share.id = json.getString("id");
			share.type = json.getInt("type");
			share.utype = json.getInt("utype");
			share.uid = json.getString("uid");
			share.author = json.getString("author");
			share.cover = json.getString("cover");
			share.cid = json.getString("cid");
			share.title = json.getString("title");
			share.content = json.getString("content");
			share.bid = json.getString("bid");
			share.sid = json.getString("sid");
			share.reason = json.getString("reason");
			// Read with getLong, which also accepts a numeric string.
			share.time = json.getLong("time");
		} catch (JSONException e) {
			Log.e("rk", "can not parse share: " + e.getMessage());
			share = null;
		}
		return share;
	}
}
