/*
 * Represents a post read from server JSON, with an optional nested author and a list of image
 * paths. Every scalar key is required: "desc" is stored in description and "iscollected" in
 * isCollected. A missing or mistyped key logs the error and returns null. The images arrive as one
 * comma-separated string rather than a JSON array.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    public String id;
    public int type;
    public String name;
    public int utype;
    public String uid;
    public String uname;
    public String content;
    public String description;
    public int isCollected;
    public long createTime;
    public UserInfo2 user;
    public int commentNum;
    public int readNum;
    public final ArrayList<String> images = new ArrayList<String>();

    public static final Post fromJson(JSONObject json) {
        Post post = null;
        try {
            post = new Post();
            post.id = json.getString("id");
            post.type = json.getInt("type");
            post.name = json.getString("name");
            post.utype = json.getInt("utype");
            post.uid = json.getString("uid");
            post.uname = json.getString("uname");
            post.content = json.getString("content");
            post.description = json.getString("desc");
            post.createTime = json.getLong("createTime");
            post.commentNum = json.getInt("commentNum");
            post.readNum = json.getInt("readNum");
            post.isCollected = json.getInt("iscollected");
            // The author is optional and parsed by UserInfo2.fromJson. If that returns null, the
            // post still parses, with user left null.
            if (json.has("user")) {
                post.user = UserInfo2.fromJson(json.getJSONObject("user"));
            }
            String imgstring = json.getString("images");
            // Skips an empty string and the literal text "null". Otherwise "a.jpg,,b.jpg" yields
            // two entries, because StringTokenizer drops empty tokens.
            if (imgstring != null && !imgstring.equals("") && !imgstring.equals("null")) {
                StringTokenizer st = new StringTokenizer(imgstring, ",");
                while (st.hasMoreTokens()) {
                    post.images.add(st.nextToken());
                }
            }
        } catch (JSONException e) {
            Log.e("rk", "can not parser child: "+e.getMessage());
            post = null;
        }
        return post;
    }

    @Override
    public String toString() {
        return name;
    }
}
