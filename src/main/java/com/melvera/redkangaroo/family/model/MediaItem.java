/*
 * Represents a media resource built either from server JSON or from a local database row. fromJson
 * turns the path into a full URL: it splits the path at the last slash, encodes the file name with
 * AppUtils.encodeFileName and prepends the fixed media host. fromCursor takes the stored path as
 * it is. JSON errors are logged and return null.
 */
package com.melvera.redkangaroo.family.model;

import android.database.Cursor;
import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem {
    public String id;
    public String path;
    public String name;
    public String thumb;

    public static final MediaItem fromJson(final JSONObject json) {

        MediaItem mediaItem = null;
        try {
            mediaItem = new MediaItem();
            mediaItem.id = json.getString("id");
            mediaItem.name = json.getString("name");

            // Example: "v/clip 1.mp4" splits into base "v/" and file "clip 1.mp4", and only the
            // file part is encoded.
            String url = json.getString("path");
            String base = null;
            String file = null;
            if (url != null) {
                int pos = url.lastIndexOf("/");
                if (pos == -1) {
                    file = url;
                } else {
                    file = url.substring(pos + 1);
                    base = url.substring(0, pos + 1);
                }
            }
            mediaItem.path = "http://media.example"+ base
                    + AppUtils.encodeFileName(file);
            mediaItem.thumb = json.getString("thumb");
        } catch (JSONException e) {
                Log.e("rk", "can not parse resource: "+e.getMessage());
                mediaItem = null;
        }
        return mediaItem;
    }

    /**
     * Column 0 is skipped and column 2 is only logged. Columns 1, 3, 4 and 5 must hold id, name,
     * path and thumb in that order, and the stored path gets neither the host prefix nor the
     * encoding that fromJson applies.
     */
    public static final MediaItem fromCursor(final Cursor cursor) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.id = cursor.getString(1);
        Log.d("rk", "time =" +cursor.getLong(2));
        mediaItem.name = cursor.getString(3);
        mediaItem.path = cursor.getString(4);
        mediaItem.thumb = cursor.getString(5);
        return mediaItem;
    }

    @Override
    public String toString() {
        return "mid= " + id + "name =  " + name + "path =  " + path + "image =  " + thumb;
    }
}
