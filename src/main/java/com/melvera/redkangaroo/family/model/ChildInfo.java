/*
 * Parses a child profile from JSON. All six keys are required, so a missing or mistyped key makes
 * fromJson log and return null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildInfo {
    public int born;
    public int gender;
    public String headPortrait;
    public String id;
    public String name;
    public String parentId;

    public static final ChildInfo fromJson(JSONObject json) {
        ChildInfo child = new ChildInfo();

        try {
            child.id = json.getString("id");
            child.parentId = json.getString("parentId");
            child.name = json.getString("name");
            child.headPortrait = json.getString("headPortrait");
            child.gender = json.getInt("gender");
            child.born = json.getInt("born");
        } catch (JSONException e) {
            Log.e("rk", "can not parser child: " + e.getMessage());
            return null;
        }

        return child;
    }

    /**
     * Anything that shows this object as text shows the child's name, which is null if it was
     * never set.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
