/*
 * Represents a photo with its metadata and an optional author, parsed from server JSON. fromJson
 * and fromJsonCopy read the same required keys and build the same result. A missing or mistyped
 * key logs the error and yields null. The comments list starts empty and neither parser fills it.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
    public String id;
    public String gid;
    public String uid;
    public String path;
    public String description;
    public long createTime;
    public int commentState;
    public int commentNum;
    public GiftCard user;
    /**
     * Final, so the list instance is fixed while its contents can still change.
     */
    public final ArrayList<Comment> comments = new ArrayList<Comment>();

    public static final Photo fromJson(final JSONObject json) {
        Photo photo = null;
        try {
            photo = new Photo();
            photo.id = json.getString("id");
            photo.gid = json.getString("gid");
            photo.path = json.getString("path");
            photo.description = json.getString("description");
            photo.uid = json.getString("uid");
            photo.createTime = json.getLong("createTime");
            photo.commentState = json.getInt("commentState");
            photo.commentNum = json.getInt("commentNum");
            // The nested "user" object is optional and is parsed by GiftCard.fromJson.
            if (json.has("user")) {
                photo.user = GiftCard.fromJson(json.getJSONObject("user"));
            }
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: "+e.getMessage());
            photo = null;
        }
        return photo;
    }

    /**
     * Reads exactly the same keys as fromJson and builds an equal Photo.
     */
    public static final Photo fromJsonCopy(final JSONObject json) {
        Photo photo = null;
        try {
            photo = new Photo();
            photo.id = json.getString("id");
            photo.gid = json.getString("gid");
            photo.path = json.getString("path");
            photo.description = json.getString("description");
            photo.uid = json.getString("uid");
            photo.createTime = json.getLong("createTime");
            photo.commentState = json.getInt("commentState");
            photo.commentNum = json.getInt("commentNum");
            if (json.has("user")) {
                photo.user = GiftCard.fromJson(json.getJSONObject("user"));
            }
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: "+e.getMessage());
            photo = null;
        }
        return photo;
    }

    @Override
    public String toString() {
        return "mid= " + id + "mDescription =  " + description + "image =  " + path;
    }
}
