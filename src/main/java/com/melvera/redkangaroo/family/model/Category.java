/*
 * Holds one courseware category read from a server JSON object like the sample below, and shows
 * its name when turned into text.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

	/*{
		"id":1,
		"name":"修养",
		"desc":"课程的修养,怎么把课程上好1",
		"cover":"www.baidu.com",
		"pid":2
		}*/

	public String id;
	public String name;
	public String desc;
	public String cover;
	public String parentId;
	
	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * 解析课件分类
	 * @param json
	 * @return
	 */
	public static final Category fromJson(JSONObject json) {
		Category category = new Category();
		try {
			// id and name are required, so a missing key makes the method return null; desc, cover
			// and pid are optional and become an empty string when absent.
			category.id = json.getString("id");
			category.name = json.getString("name");
			category.desc = json.optString("desc");
			category.cover = json.optString("cover");
			category.parentId = json.optString("pid");
		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware category: " + e.getMessage());
			category = null;
		}
		return category;
	}
}
