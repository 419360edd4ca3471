/*
 * Represents a recommendation with an id, a reason and a cover. Two parsers read the same three
 * required keys from server JSON, and a missing key is logged and returns null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Recommendation {
    public String id;
    /**
     * Defaults to an empty string, so an instance built directly has a non-null reason.
     */
    public String reason = "";
    public String cover;

    public static final Recommendation fromJson(JSONObject json) {
        Recommendation reco = null;
        try {
            reco = new Recommendation();
            reco.id = json.getString("id");
            reco.reason = json.getString("reason");
            reco.cover = json.getString("cover");
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: "+e.getMessage());
            reco = null;
        }
        return reco;
    }

    /**
     * Reads the same keys as fromJson and gives the same result.
     */
    public static final Recommendation fromJsonCopy(JSONObject json) {
        Recommendation reco = null;
        try {
            reco = new Recommendation();
            reco.id = json.getString("id");
            reco.reason = json.getString("reason");
            reco.cover = json.getString("cover");
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: "+e.getMessage());
            reco = null;
        }
        return reco;
    }

    @Override
    public String toString() {
        return "mid= " + id + "url =  " + reason;
    }
}
