/*
 * Represents a reply in a discussion thread, parsed from server JSON. Every scalar key is
 * required, and a missing one logs the error and returns null. The "user" and "replyUser" objects
 * are optional, and UserInfo2.fromJson parses each of them.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
    public String id;
    public String themeId;
    public int utype;
    public String uid;
    public String replyToUid;
    public String replyToUname;
    public String uname;
    public String content;
    public long replyTime;
    public UserInfo2 user;
    public UserInfo2 replyUser;

    public static final Reply fromJson(final JSONObject json) {
        Reply reply = null;
        try {
            reply = new Reply();
            reply.id = json.getString("id");
            reply.themeId = json.getString("themeId");
            reply.utype = json.getInt("utype");
            reply.uid = json.getString("uid");
            reply.replyToUid = json.getString("replyToUid");
            reply.replyToUname = json.getString("replyToUname");
            reply.uname = json.getString("uname");
            reply.content = json.getString("content");
            reply.replyTime = json.getLong("replyTime");
            if (json.has("user")) {
                reply.user = UserInfo2.fromJson(json.getJSONObject("user"));
            }
            // replyUser stays null when the key is absent, and also when UserInfo2.fromJson fails,
            // without failing the reply.
            if (json.has("replyUser")) {
                reply.replyUser = UserInfo2.fromJson(json.getJSONObject("replyUser"));
            }
        } catch (JSONException e) {
            Log.e("rk", "can not parser child: "+e.getMessage());
            reply = null;
        }
        return reply;
    }

    @Override
    public String toString() {
        // Returns the thread id, not the reply text.
        return themeId;
    }
}
