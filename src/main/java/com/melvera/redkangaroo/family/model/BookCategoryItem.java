/*
 * Parses a book category entry from JSON. All four keys (id, name, cover, desc) are required, and
 * a missing or mistyped one makes fromJson log and return null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCategoryItem {
    public String cover;
    public String desc;
    public String id;
    public String name;

    public static final BookCategoryItem fromJson(JSONObject json) {
        BookCategoryItem item = new BookCategoryItem();
        try {
            item.id = json.getString("id");
            item.name = json.getString("name");
            item.cover = json.getString("cover");
            item.desc = json.getString("desc");
            return item;
        } catch (JSONException e) {
            Log.e("rk", "can not parse book category: " + e.getMessage());
            return null;
        }
    }
}
