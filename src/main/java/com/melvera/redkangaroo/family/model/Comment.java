/*
 * Parses a comment on an image from a server JSON object, with the author's details optional.
 * Every scalar key is required, and a missing or mistyped one logs the error and makes the method
 * return null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    public String id;
    public String imageId;
    public int utype;
    public String uid;
    public String comment;
    public long replyTime;
    public GiftCard user;

    public static final Comment fromJson(final JSONObject json) {
        Comment comment = null;
        try {
            comment = new Comment();
            comment.id = json.getString("id");
            comment.imageId = json.getString("imageId");
            comment.utype = json.getInt("utype");
            comment.uid = json.getString("uid");
            comment.comment = json.getString("comment");
            comment.replyTime = json.getLong("replyTime");
            // The "user" object is optional. When it is present, GiftCard.fromJson parses it and
            // its result is stored as returned.
            if (json.has("user")) {
                comment.user = GiftCard.fromJson(json.getJSONObject("user"));
            }
        } catch (JSONException e) {
            Log.e("rk", "can not parser child: "+e.getMessage());
            comment = null;
        }
        return comment;
    }

    @Override
    public String toString() {
        // Returns the image id, not the comment text.
        return imageId;
    }
}
