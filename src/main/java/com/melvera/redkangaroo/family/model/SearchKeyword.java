/*
 * Represents a search keyword built directly, from a database row or from JSON. Only the cursor
 * path fills id and time. The JSON path reads just type and keyword, and it returns null on a
 * parse error.
 */
package com.melvera.redkangaroo.family.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchKeyword {
    public int id;
    public int type;
    public String keyword;
    public long time;

    public SearchKeyword() {}

    /**
     * Leaves id and time at 0.
     */
    public SearchKeyword(final int type, final String keyword) {
        this.type = type;
        this.keyword = keyword;
    }

    /**
     * Positions 0 to 3 must hold id, type, keyword and time, in that order.
     */
    public static final SearchKeyword fromCursor(final Cursor cursor) {
        final SearchKeyword kw = new SearchKeyword();
        kw.id = cursor.getInt(0);
        kw.type = cursor.getInt(1);
        kw.keyword = cursor.getString(2);
        kw.time = cursor.getLong(3);
        return kw;
    }

    public static final SearchKeyword fromJson(final JSONObject json) {
        SearchKeyword kw = null;
        try {
            kw = new SearchKeyword();
            kw.type = json.getInt("type");
            kw.keyword = json.getString("keyword");
        } catch (JSONException e) {
            Log.e("rk", "can not parser keyword: "+e.getMessage());
            kw = null;
        }
        return kw;
    }
}
