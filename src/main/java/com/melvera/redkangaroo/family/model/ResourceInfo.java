/*
 * Parses a resource entry from JSON. title, detail and image are required, and orientation falls
 * back to an empty string. Any failure logs a line and yields null, and toString prints detail,
 * title and image.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceInfo {

    public String title;
    public String image;
    public String detail;
    public String orientation;

    public static final ResourceInfo fromJson(JSONObject json) {
        ResourceInfo resourceInfo = new ResourceInfo();

        try {
            resourceInfo.title = json.getString("title");
            resourceInfo.detail = json.getString("detail");
            resourceInfo.image = json.getString("image");
            resourceInfo.orientation = json.optString("orientation");
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: " + e.getMessage());
            resourceInfo = null;
        }
        return resourceInfo;
    }
    
    public String toString() {
        return "mURL= " + detail + "name =  " + title + "image =  " + image ;
    }

}
