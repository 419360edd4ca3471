/*
 * Parses a video entry from JSON. All four keys are required, and any failure logs and returns
 * null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoItem {
    public String videoId;
    public String videoImage;
    public String videoName;
    public String videoUrl;

    public static final VideoItem fromJson(JSONObject json) {
        String url;
        VideoItem video = new VideoItem();
        try {
            video.videoId = json.getString("video_id");
            video.videoName = json.getString("video_name");
            video.videoImage = json.getString("video_image");
            String url2 = json.getString("video_url");
            // Any value starting with "http", including "https", is kept as is. Other values get
            // the base string prepended, so "/v/1.mp4" becomes the base followed by "/v/1.mp4".
            if (!url2.startsWith("http")) {
                url = "http://files.example" + url2;
            } else {
                url = url2;
            }
            video.videoUrl = url;
            return video;
        } catch (JSONException e) {
            Log.e("rk", "can not parse video: " + e.getMessage());
            return null;
        }
    }
}
