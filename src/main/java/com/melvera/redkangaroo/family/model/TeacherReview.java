/*
 * Parses a teacher's review of a child from JSON. Every field is a required key, and a missing or
 * mistyped one logs the error and returns null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherReview {
	public String id;
	public String classId;
	public String childId;
	public String teacherId;
	public String content;
	public long reviewTime;
	
	public static final TeacherReview fromJson(JSONObject json) {
		TeacherReview review = null;
		try {
			review = new TeacherReview();
			review.id = json.getString("id");
			review.classId = json.getString("classId");
			review.teacherId = json.getString("teacherId");
			review.childId = json.getString("childId");
			review.content = json.getString("content");
			// Read with getLong, so the value must be a number or a numeric string.
			review.reviewTime = json.getLong("reviewTime");
			
		} catch (JSONException e) {
			Log.e("rk", "can not parse review: " + e.getMessage());
			review = null;
		}
		
		return review;
	}
}
