/*
 * Parses one courseware page from JSON into its type, thumbnail, audio address and ordered
 * TextSegment list, returning null on any JSONException.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursewarePage {

    public String thumbnail;
    public int type;
    public final ArrayList<TextSegment> content = new ArrayList<TextSegment>();
    public String audio;

    public static final CoursewarePage fromJson(JSONObject json) {
        CoursewarePage page = new CoursewarePage();

        try {
            page.type = json.getInt("type");
            page.thumbnail = json.getString("thumbnail");
            // The audio value is appended to a fixed base URL, so a missing key still yields the
            // bare base URL and never null.
            page.audio = "http://media.example" + json.optString("audio");
            if (!json.isNull("content")) {
                JSONArray pages = json.getJSONArray("content");
                int pageCount = pages.length();
                for (int i = 0; i < pageCount; i++) {
                    // TextSegment.fromJson returns null for a segment it cannot parse, and that
                    // null is still added to content.
                    TextSegment segment = TextSegment.fromJson(pages.getJSONObject(i));
                    page.content.add(segment);
                }
            }

        } catch (JSONException e) {
            Log.e("rk", "can not parse courseware category: " + e.getMessage());
            page = null;
        }
        return page;
    }

}
