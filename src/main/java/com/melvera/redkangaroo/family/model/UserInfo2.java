/*
 * Parses basic user details from JSON. Every key read is required, and a missing or mistyped one
 * logs the error and returns null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo2 {
    public String id;// UID
    public String name;// 姓名
    public String nickname;// 昵称
    public String portrait; //头像
    public int type;// 用户类型
    public int rank;
	public int isEditor;//是否为编辑
    /**
     * Stores "iseditor" in isEditor. rank is never read, so it stays 0.
     */
    public static final UserInfo2 fromJson(JSONObject json) {
        UserInfo2 user = null;
        try {
            user = new UserInfo2();
            user.id = json.getString("id");
            user.name = json.getString("name");
            user.nickname = json.getString("nickname");
            user.portrait = json.getString("portrait");
            user.type = json.getInt("type");
			user.isEditor = json.getInt("iseditor");
        } catch (JSONException e) {
            Log.e("rk", "can not parse gift card: " + e.getMessage());
            user = null;
        }
        return user;
    }
}
