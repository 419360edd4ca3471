/*
 * Parses a courseware item. For types 1 and 3, detail becomes a file-server URL in which only the
 * file name part is encoded; other types keep detail as received.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CoursewareItem2 {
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
    public static final CoursewareItem2 fromJson(JSONObject json) {
        CoursewareItem2 item = new CoursewareItem2();

        try {
            item.type = json.getInt("type");
            item.id = json.getString("id");
            item.image = json.getString("image");
            item.title = json.optString("title");
            item.detail = json.getString("detail");
            item.orientation = json.getString("orientation");
            // Example: detail "books/c d.pdf" gives dir "books/" and filename "c d.pdf", so detail
            // becomes the base string, then "books/", then the encoded name.
            if (item.type == 3 || item.type == 1) {
                // Only the file name part of the path gets encoded.
                String filename = null;
                String dir = null;
                if (item.detail != null) {
                    int pos = item.detail.lastIndexOf("/");
                    if (pos == -1) {
                        filename = item.detail;
                    } else {
                        filename = item.detail.substring(pos + 1);
                        dir = item.detail.substring(0, pos + 1);
                    }
                }
                item.detail = "http://files.example" + dir
                        + AppUtils.encodeFileName(filename);

            }
        } catch (JSONException e) {
            Log.e("rk", "can not parse courseware category: " + e.getMessage());
            return null;
        }

        return item;
    }
}
