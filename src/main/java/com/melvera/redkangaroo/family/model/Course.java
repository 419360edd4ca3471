/*
 * Builds a course record from a JSON object, either with its nested pages parsed into
 * CoursewarePage entries or with only the header fields. Both factories log the parser message and
 * return null, not a partial object, when a required key is missing or has the wrong type.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Course {

    public String id;
    public String title;
    public String cover;
    public String orientation;
    public String buyUrl;
    public final ArrayList<CoursewarePage> pages = new ArrayList<CoursewarePage>();

    /**
     * id, title, cover and buy_url are required, while orientation becomes an empty string when
     * absent. A missing or JSON-null pages key leaves the list empty. CoursewarePage.fromJson
     * returns null for a page it cannot parse, and that null is still added, so readers of pages
     * must allow null items.
     */
    public static final Course fromJsonWithPages(JSONObject json) {
        Course camera = new Course();

        try {
            camera.id = json.getString("id");
            camera.title = json.getString("title");
            camera.cover = json.getString("cover");
            camera.orientation = json.optString("orientation");
            camera.buyUrl = json.getString("buy_url");

            if (!json.isNull("pages")) {
                JSONArray pages = json.getJSONArray("pages");
                int pageCount = pages.length();
                for (int i = 0; i < pageCount; i++) {
                    CoursewarePage page = CoursewarePage.fromJson(pages.getJSONObject(i));
                    camera.pages.add(page);
                }
            }
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: " + e.getMessage());
            camera = null;
        }
        return camera;
    }
    
    /**
     * Reads the same fields but never reads pages, so the list stays empty.
     */
    public static final Course fromJson(JSONObject json) {
        Course camera = new Course();

        try {
            camera.id = json.getString("id");
            camera.title = json.getString("title");
            camera.cover = json.getString("cover");
            camera.orientation = json.optString("orientation");
            camera.buyUrl = json.getString("buy_url");
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: " + e.getMessage());
            camera = null;
        }
        return camera;
    }
    
    public String toString() {
        return "mid= " + id + "name =  " + title + "image =  " + cover;
    }

}
