/*
 * Holds a user account record built from a database row or from one of three JSON shapes: a login
 * response, a full user object, or a brief id and name. fromCursor reads every stored field by
 * column position. The JSON builders fill only subsets and leave the rest null or 0. currentMember
 * is never set here, and zsToken comes only from the login response.
 */
package com.melvera.redkangaroo.family.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo3 {
    public String bindEmail;
    public String bindPhone;
    public String city;
    public String className;
    public long createTime;
    public GiftCard2 currentMember;
    public String district;
    public int gender;
    public String grade;
    public String name;
    public String nickname;
    public int rowId;
    public String schoolCode;
    public String schoolName;
    public String sessionKey;
    public int state;
    public String token;
    public String userId;
    public String zsToken;
    public String headPortrait;
    public String mailAddress;
    public int level;
    public long updateTime;
    public int born;
    public String province;
    public long lastLoginTime;
    public long lastSyncTime;
    public String remark;
    public String parentName;
    public String parentPhone;
    public String point;
    public long expireTime;
    public long modifyTime;
    public String extraInfo;

    /**
     * Returns null when name was never filled, for example after a login response with no "user"
     * object.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * The cursor must be positioned on a row whose projection has at least 32 columns in this
     * order. zsToken and currentMember are not read from the row.
     */
    public static final UserInfo3 fromCursor(Cursor cursor) {
        UserInfo3 user = new UserInfo3();
        // Each field has its own column position, so inserting a field here shifts every column
        // after it.
        user.rowId = cursor.getInt(0);
        user.token = cursor.getString(1);
        user.state = cursor.getInt(2);
        user.userId = cursor.getString(3);
        user.sessionKey = cursor.getString(4);
        user.name = cursor.getString(5);
        user.nickname = cursor.getString(6);
        user.headPortrait = cursor.getString(7);
        user.gender = cursor.getInt(8);
        user.born = cursor.getInt(9);
        user.mailAddress = cursor.getString(10);
        user.province = cursor.getString(11);
        user.city = cursor.getString(12);
        user.district = cursor.getString(13);
        user.level = cursor.getInt(14);
        user.schoolName = cursor.getString(15);
        user.schoolCode = cursor.getString(16);
        // These time columns are read with getLong, so stored millisecond values keep their full
        // range.
        user.createTime = cursor.getLong(17);
        user.updateTime = cursor.getLong(18);
        user.grade = cursor.getString(19);
        user.className = cursor.getString(20);
        user.parentName = cursor.getString(21);
        user.parentPhone = cursor.getString(22);
        user.lastLoginTime = cursor.getLong(23);
        user.lastSyncTime = cursor.getLong(24);
        user.remark = cursor.getString(25);
        user.bindPhone = cursor.getString(26);
        user.bindEmail = cursor.getString(27);
        user.expireTime = cursor.getInt(28);
        user.modifyTime = cursor.getInt(29);
        user.extraInfo = cursor.getString(30);
        // point must be the 32nd column.
        user.point = cursor.getString(31);
        return user;
    }

    /**
     * "token" and "zstoken" are required; a missing one returns null.
     */
    public static final UserInfo3 fromLoginJson(JSONObject json) {
        UserInfo3 user = new UserInfo3();
        try {
            user.token = json.getString("token");
            user.zsToken = json.getString("zstoken");
            // A login result always has state 1; any other state value can come only from a
            // database row.
            user.state = 1;
            // The nested user object is optional. Without it, identity fields such as userId and
            // name stay null. With it, every listed key is required, and a missing one nulls the
            // whole result.
            if (json.has("user")) {
                JSONObject userJson = json.getJSONObject("user");
                user.userId = userJson.getString("id");
                user.sessionKey = null;
                user.name = userJson.getString("name");
                user.nickname = userJson.getString("nickname");
                user.headPortrait = userJson.getString("headPortrait");
                user.gender = userJson.getInt("gender");
                user.born = userJson.getInt("born");
                user.mailAddress = userJson.getString("mailaddress");
                user.province = userJson.getString("province");
                user.city = userJson.getString("city");
                user.district = userJson.getString("district");
                user.point = userJson.getString("point");
            }
            return user;
        } catch (JSONException e) {
            Log.e("rk", "can not parser user: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads a bare user object with the same keys as the nested login "user" except point. token,
     * zsToken and point stay null and state stays 0.
     */
    public static final UserInfo3 fromUserJson(JSONObject json) {
        UserInfo3 user = new UserInfo3();
        try {
            user.userId = json.getString("id");
            user.sessionKey = null;
            user.name = json.getString("name");
            user.nickname = json.getString("nickname");
            user.headPortrait = json.getString("headPortrait");
            user.gender = json.getInt("gender");
            user.born = json.getInt("born");
            user.mailAddress = json.getString("mailaddress");
            user.province = json.getString("province");
            user.city = json.getString("city");
            user.district = json.getString("district");
            return user;
        } catch (JSONException e) {
            Log.e("rk", "can not parser user: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only id and name are required; every other field keeps its default.
     */
    public static final UserInfo3 fromBriefJson(JSONObject json) {
        UserInfo3 user = new UserInfo3();
        try {
            user.userId = json.getString("id");
            user.name = json.getString("name");
            return user;
        } catch (JSONException e) {
            Log.e("rk", "can not parser user: " + e.getMessage());
            return null;
        }
    }
}
