/*
 * Parses a comment on a review from JSON. It requires id, reviewId, uid, content and replyTime,
 * and treats username as optional.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewComment {
	public String id;
	public String reviewId;
	public String uid;
	public String username;
	public long replyTime;
	public String content;
	
	public static final ReviewComment fromJson(JSONObject json) {
		ReviewComment review = null;
		try {
			review = new ReviewComment();
			review.id = json.getString("id");
			review.reviewId = json.getString("reviewId");
			review.uid = json.getString("uid");
			// optString gives an empty string when username is absent, so the parse does not fail.
			review.username = json.optString("username");
			review.content = json.getString("content");
			review.replyTime = json.getLong("replyTime");
			
		} catch (JSONException e) {
			Log.e("rk", "can not parse review comment: " + e.getMessage());
			review = null;
		}
		
		return review;
	}
}
