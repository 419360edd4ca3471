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

    @Override // java.lang.Object
    public String toString() {
        return this.name;
    }

    /**
     * Maps a row by column position, so the query's column order must match exactly: rowId at 0,
     * token at 1, and so on up to point at 31. It reads 32 columns in total.
     */
    public static final UserInfo3 fromCursor(Cursor cursor) {
        UserInfo3 user = new UserInfo3();
        // The counter goes up by one for each read, so inserting a field here shifts every column
        // after it.
        int n = 0 + 1;
        user.rowId = cursor.getInt(0);
        int n2 = n + 1;
        user.token = cursor.getString(n);
        int n3 = n2 + 1;
        user.state = cursor.getInt(n2);
        int n4 = n3 + 1;
        user.userId = cursor.getString(n3);
        int n5 = n4 + 1;
        user.sessionKey = cursor.getString(n4);
        int n6 = n5 + 1;
        user.name = cursor.getString(n5);
        int n7 = n6 + 1;
        user.nickname = cursor.getString(n6);
        int n8 = n7 + 1;
        user.headPortrait = cursor.getString(n7);
        int n9 = n8 + 1;
        user.gender = cursor.getInt(n8);
        int n10 = n9 + 1;
        user.born = cursor.getInt(n9);
        int n11 = n10 + 1;
        user.mailAddress = cursor.getString(n10);
        int n12 = n11 + 1;
        user.province = cursor.getString(n11);
        int n13 = n12 + 1;
        user.city = cursor.getString(n12);
        int n14 = n13 + 1;
        user.district = cursor.getString(n13);
        int n15 = n14 + 1;
        user.level = cursor.getInt(n14);
        int n16 = n15 + 1;
        user.schoolName = cursor.getString(n15);
        int n17 = n16 + 1;
        user.schoolCode = cursor.getString(n16);
        int n18 = n17 + 1;
        // These time columns are read with getLong, so stored millisecond values keep their full
        // range.
        user.createTime = cursor.getLong(n17);
        int n19 = n18 + 1;
        user.updateTime = cursor.getLong(n18);
        int n20 = n19 + 1;
        user.grade = cursor.getString(n19);
        int n21 = n20 + 1;
        user.className = cursor.getString(n20);
        int n22 = n21 + 1;
        user.parentName = cursor.getString(n21);
        int n23 = n22 + 1;
        user.parentPhone = cursor.getString(n22);
        int n24 = n23 + 1;
        user.lastLoginTime = cursor.getLong(n23);
        int n25 = n24 + 1;
        user.lastSyncTime = cursor.getLong(n24);
        int n26 = n25 + 1;
        user.remark = cursor.getString(n25);
        int n27 = n26 + 1;
        user.bindPhone = cursor.getString(n26);
        int n28 = n27 + 1;
        user.bindEmail = cursor.getString(n27);
        int n29 = n28 + 1;
        user.expireTime = cursor.getInt(n28);
        int n30 = n29 + 1;
        user.modifyTime = cursor.getInt(n29);
        int n31 = n30 + 1;
        user.extraInfo = cursor.getString(n30);
        // The last read uses n31 directly, with no further increment; point must be the 32nd
        // column.
        user.point = cursor.getString(n31);
        return user;
    }

    /**
     * Needs top-level "token" and "zstoken". The "user" object is optional, and when it is absent
     * only the tokens and state are set. Any missing required key makes the method return null
     * instead of a partial object.
     */
    public static final UserInfo3 fromLoginJson(JSONObject json) {
        UserInfo3 user = new UserInfo3();
        try {
            user.token = json.getString("token");
            user.zsToken = json.getString("zstoken");
            // Marks the parsed login as state 1 whatever the response says.
            user.state = 1;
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
     * Every listed key is required, and a single missing key gives null. zsToken and point are not
     * read here.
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
     * Reads only id and name. Every other field keeps its default value.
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
