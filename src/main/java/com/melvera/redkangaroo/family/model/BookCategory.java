/*
 * Parses a book category from JSON. All four keys (id, name, cover, desc) are required, and a
 * missing or mistyped one makes fromJson log and return null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCategory {
    public String cover;
    public String desc;
    public String id;
    public String name;

    public static final BookCategory fromJson(JSONObject json) {
        BookCategory category = new BookCategory();
        try {
            category.id = json.getString("id");
            category.name = json.getString("name");
            category.cover = json.getString("cover");
            category.desc = json.getString("desc");
            return category;
        } catch (JSONException e) {
            Log.e("rk", "can not parse book category: " + e.getMessage());
            return null;
        }
    }
}
