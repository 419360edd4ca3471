/*
 * Holds one entry submitted to an activity and builds it from a server JSON object. Both static
 * parsers read the same keys, except that parse also reads "image". Each turns every entry of the
 * "images" array into a display URL and a matching full-size URL ending in ".full.jpg", prepending
 * the fixed media host when the entry does not start with "http". A missing or mistyped key makes
 * the parser log the error and return null, so callers must check the result.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityItem {
    public String id;
    public String activityId;
    public String userId;
    public String userName;
    public String childName;
    public String childAge;
    public String team;
    public String school;
    public String image;
    /**
     * Kept index-aligned with fullImages: entry i of each list comes from entry i of the JSON
     * "images" array.
     */
    public final ArrayList<String> images = new ArrayList<String>();
    public final ArrayList<String> fullImages = new ArrayList<String>();
    public String description;
    public int voted;
    public int votedNum;

    /**
     * Every key read here is required, because getString and getInt throw on a missing key. The
     * throw lands in the catch and yields null even when earlier fields were already set.
     */
    public static final ActivityItem parse(JSONObject json) {
        ActivityItem activityItem = null;
        try {
            activityItem = new ActivityItem();
            activityItem.id = json.getString("id");
            activityItem.activityId = json.getString("activityId");
            activityItem.userName = json.getString("username");
            activityItem.childName = json.getString("childname");
            activityItem.childAge = json.getString("childage");
            activityItem.team = json.getString("team");
            activityItem.school = json.getString("school");
            activityItem.image = json.getString("image");
            JSONArray images = json.getJSONArray("images");
            int count = images.length();
            for (int i=0; i<count; ++i) {
                // An entry starting with "http" is used unchanged, so "https" values pass through
                // too. Any other entry, such as "/a/b.jpg", gets the media host prefix, and its
                // full version ends in "/a/b.jpg.full.jpg".
                if (images.getString(i).startsWith("http")) {
                    activityItem.images.add(images.getString(i));
                    activityItem.fullImages.add(images.getString(i) + ".full.jpg");
                } else {
                    activityItem.images.add("http://media.example"+images.getString(i));
                    activityItem.fullImages.add("http://media.example"+images.getString(i) + ".full.jpg");
                }
            }
            activityItem.description = json.getString("description");
            activityItem.voted = json.getInt("voted");
            activityItem.votedNum = json.getInt("votedNum");
        } catch (JSONException e) {
            Log.e("rk", "can not parse Activi: "+e.getMessage());
            // Drops the partly filled object so the caller never receives half-parsed data.
            activityItem = null;
        }
        return activityItem;
    }

    /**
     * Works like parse but never reads the "image" key, so image stays null and its absence does
     * not fail the parse.
     */
    public static final ActivityItem parseLite(JSONObject json) {
        ActivityItem activityItem = null;
        try {
            activityItem = new ActivityItem();
            activityItem.id = json.getString("id");
            activityItem.activityId = json.getString("activityId");
            activityItem.userName = json.getString("username");
            activityItem.childName = json.getString("childname");
            activityItem.childAge = json.getString("childage");
            activityItem.team = json.getString("team");
            activityItem.school = json.getString("school");
            JSONArray images = json.getJSONArray("images");
            int count = images.length();
            for (int i=0; i<count; ++i) {
                if (images.getString(i).startsWith("http")) {
                    activityItem.images.add(images.getString(i));
                    activityItem.fullImages.add(images.getString(i) + ".full.jpg");
                } else {
                    activityItem.images.add("http://media.example"+images.getString(i));
                    activityItem.fullImages.add("http://media.example"+images.getString(i) + ".full.jpg");
                }
            }
            activityItem.description = json.getString("description");
            activityItem.voted = json.getInt("voted");
            activityItem.votedNum = json.getInt("votedNum");
        } catch (JSONException e) {
            Log.e("rk", "can not parse Activi: "+e.getMessage());
            activityItem = null;
        }
        return activityItem;
    }
}
