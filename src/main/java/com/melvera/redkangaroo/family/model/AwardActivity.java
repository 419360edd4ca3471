/*
 * Parses an award activity from JSON, including an optional list of videos that VideoItem.fromJson
 * builds one by one. Any failure on a required key discards the whole activity and returns null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardActivity {
    /**
     * Created once per instance and only appended to by fromJson, so it is empty rather than null
     * when the JSON has no videos.
     */
    public final ArrayList<VideoItem> videos = new ArrayList<>();
    public int status;
    public String id;
    public String activityAppImage;
    public String resultAppImage;
    public String title;
    public String resultUrl;
    public String activityUrl;

    public static final AwardActivity fromJson(JSONObject json) {
    	Log.d("rk","AwardActivity createFromJson");
        AwardActivity act = new AwardActivity();

        try {
            act.status = json.getInt("activity_status");
            act.id = json.getString("id");
            act.activityAppImage = json.getString("activity_app_image");
            act.resultAppImage = json.getString("result_app_image");
            // title uses optString, so a missing title becomes an empty string instead of failing
            // the parse; the other keys here are required.
            act.title = json.optString("title");
            act.resultUrl = json.getString("result_url");
            act.activityUrl=json.getString("activity_url");
            // The video array is optional. An entry that is not a JSON object throws and nulls the
            // whole activity, while a null from VideoItem.fromJson only drops that one video.
            if(json.has("activity_videos")){

                Log.d("rk", "AwardActivity createFromJson activity_videos");

                JSONArray child = json.getJSONArray("activity_videos");
                final int N = child.length();
                Log.d("rk","AwardActivity createFromJson activity_videos.length"+N);
                for (int i = 0; i < N; i++) {
                    JSONObject todo = child.getJSONObject(i);
                    VideoItem c = VideoItem.fromJson(todo);
                    Log.d("rk","AwardActivity createFromJson activity_videos.length"+N);
                    if (c != null)
                        act.videos.add(c);
                }
            }

        } catch (JSONException e) {
            Log.e("rk", "can not parse courseware category: " + e.getMessage());
            return null;
        }

        return act;
    }
}
