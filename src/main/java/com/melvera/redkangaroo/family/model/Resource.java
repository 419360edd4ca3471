/*
 * Represents a resource entry with a title, a uri, a description, a start time and a login flag,
 * parsed from server JSON. fromJson and fromJsonCopy read the same required fields, including the
 * snake_case keys "start_time" and "need_login". A missing or mistyped key logs the error and
 * returns null.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource {
    public String id;
    public String title;
    /**
     * Starts as an empty string, so an unparsed instance still has a non-null uri.
     */
    public String uri = "";
    public String description;
    public long startTime;
    public int needLogin;

    public static final Resource fromJson(final JSONObject json) {
        Resource resource = null;
        try {
            resource = new Resource();
            resource.id = json.getString("id");
            resource.title = json.getString("title");
            resource.uri = json.getString("uri");
            resource.description = json.getString("description");
            // Read as a long, so a non-numeric value fails the whole parse.
            resource.startTime = json.getLong("start_time");
            // Read with getInt, so a JSON boolean would throw and null the result.
            resource.needLogin = json.getInt("need_login");
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: "+e.getMessage());
            resource = null;
        }
        return resource;
    }

    /**
     * Reads the same keys as fromJson and gives the same result.
     */
    public static final Resource fromJsonCopy(final JSONObject json) {
        Resource resource = null;
        try {
            resource = new Resource();
            resource.id = json.getString("id");
            resource.title = json.getString("title");
            resource.uri = json.getString("uri");
            resource.description = json.getString("description");
            resource.startTime = json.getLong("start_time");
            resource.needLogin = json.getInt("need_login");
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: "+e.getMessage());
            resource = null;
        }
        return resource;
    }

    @Override
    public String toString() {
        return "mid= " + id + "title =  " + title + "url =  " + uri;
    }
}
