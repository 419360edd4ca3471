/*
 * Holds one piece of page text with its id and begin and end integers, read from JSON where all
 * four keys are required. A parse failure returns null, and toString gives the bare text.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSegment {

    public String text;
    public String textId;
    public int begin;
    public int end;

    public static final TextSegment fromJson(JSONObject json) {
        TextSegment segment = new TextSegment();

        try {
            segment.textId = json.getString("text_id");
            segment.text = json.getString("text");
            segment.begin = json.getInt("begin");
            segment.end = json.getInt("end");

        } catch (JSONException e) {
            Log.e("rk", "can not parse courseware category: " + e.getMessage());
            segment = null;
        }
        return segment;
    }

    public String toString() {
        return text;
    }

}
