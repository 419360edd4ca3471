/*
 * Parses a resource entry from JSON. fromJson and fromSimpleJson read the same four required keys
 * (id, name, description, createTime) and both return null on failure. Neither fills image or
 * items, so image stays "" and items stays empty.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceItem {
    public long createTime;
    public String description;
    public String id;
    public String name;
    public String image = "";
    /**
     * Final and created per instance; nothing in this class adds to it.
     */
    public final ArrayList<Photo> items = new ArrayList<>();

    public static final ResourceItem fromJson(JSONObject json) {
        ResourceItem category = new ResourceItem();
        try {
            category.id = json.getString("id");
            category.name = json.getString("name");
            category.description = json.getString("description");
            category.createTime = json.getLong("createTime");
            return category;
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads exactly the same keys as fromJson and gives the same result for the same input.
     */
    public static final ResourceItem fromSimpleJson(JSONObject json) {
        ResourceItem category = new ResourceItem();
        try {
            category.id = json.getString("id");
            category.name = json.getString("name");
            category.description = json.getString("description");
            category.createTime = json.getLong("createTime");
            return category;
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        // Labels are joined with no separators; id "7", name "x" and the default image "" give
        // "mid= 7name =  ximage =  ".
        return "mid= " + this.id + "name =  " + this.name + "image =  " + this.image;
    }
}
