/*
 * Builds a courseware category from JSON, where only "id" and "name" are required keys.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CoursewareCategory {
	public String id;
	public String name;
	public String desc;
	public String cover;
	public String pid;
	
	public static final CoursewareCategory fromJson(JSONObject json) {
		CoursewareCategory category = null;
		
		try {
			category = new CoursewareCategory();
			category.id = json.getString("id");
			category.name = json.getString("name");
			// optString returns an empty string for a missing key, so desc, cover and pid are
			// never null after a successful parse.
			category.desc = json.optString("desc");
			category.cover = json.optString("cover");
			category.pid = json.optString("pid");
		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware category: " + e.getMessage());
			category = null;
		}
		
		return category;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
