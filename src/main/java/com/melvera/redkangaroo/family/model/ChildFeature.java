/*
 * Parses a child-facing feature item. For types 1 and 3, detail is rewritten from a relative path
 * into a file-server URL in which only the file name is encoded by AppUtils.encodeFileName.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildFeature {
    public int type;
    public String id;
    public String image;
    public String title;
    public String detail;
    public String orientation;


    /**
     * title is optional and becomes an empty string; type, id, image, detail and orientation are
     * required, and any failure returns null.
     */
    public static final ChildFeature fromJson(JSONObject json) {
    	ChildFeature item = new ChildFeature();

        try {
            item.type = json.getInt("type");
            item.id = json.getString("id");
            item.image = json.getString("image");
            item.title = json.optString("title");
            item.detail = json.getString("detail");
            item.orientation = json.getString("orientation");
            // Example: detail "video/a b.mp4" splits at the last '/' into dir "video/" and
            // filename "a b.mp4", so detail becomes the base string, then "video/", then the
            // encoded name. Other types keep detail as received.
            if (item.type == 3 || item.type == 1) {
                // Only the file name part of the path gets encoded.
                String filename = null;
                String dir = null;
                if (item.detail != null) {
                    int pos = item.detail.lastIndexOf("/");
                    if (pos == -1) {
                        filename = item.detail;
                        dir = "/";
                    } else {
                        filename = item.detail.substring(pos + 1);
                        dir = item.detail.substring(0, pos + 1);
                    }
                }
                // When detail has no '/', the file is taken from the root directory.
                item.detail = "http://files.example" + dir
                        + AppUtils.encodeFileName(filename);

            }
            // The values are joined without separators, so the log line is only useful for rough
            // tracing.
            Log.d("rk", "ChildFeature "+item.title+item.detail+item.type+item.id);
        } catch (JSONException e) {
            Log.e("rk", "can not parse courseware category: " + e.getMessage());
            return null;
        }

        return item;
    }
}
