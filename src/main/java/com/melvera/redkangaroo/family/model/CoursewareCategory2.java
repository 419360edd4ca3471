/*
 * Turns one category object from JSON into a type, title, detail and ordered ChildFeature list,
 * returning null after a log line if a required value cannot be read.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursewareCategory2 {

    public int type;
    public String detail;
    public String title;
    public final ArrayList<ChildFeature> features = new ArrayList<ChildFeature>();

    /**
     * type must be an integer and detail must be present, while title is optional and becomes an
     * empty string. An absent or null feature key is skipped; otherwise a JSONException from any
     * element, such as one that is not an object, discards the whole category.
     */
    public static final CoursewareCategory2 fromJson(JSONObject json) {
        CoursewareCategory2 category = new CoursewareCategory2();

        try {
            category.type = json.getInt("type");
            category.title = json.optString("title");
            category.detail = json.getString("detail");
            Log.d("rk", "feature " + category.title + category.detail
                    + category.type);
            if (!json.isNull("feature")) {
                JSONArray features = json.getJSONArray("feature");
                int relCameraCount = features.length();
                for (int j = 0; j < relCameraCount; j++) {
                    ChildFeature feat = ChildFeature.fromJson(features
                            .getJSONObject(j));
                    category.features.add(feat);
                }
            }

        } catch (JSONException e) {
            Log.e("rk", "can not parse courseware category: " + e.getMessage());
            category = null;
        }
        return category;
    }

}
