package com.melvera.redkangaroo.family.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInfo {
    public String abstraction;
    public String age;
    public String author;
    public String bookCid;
    public String category;
    public String cover;
    public long createTime;
    public String downloadUrl;
    public String id;
    public String issn;
    public long onSaleTime;
    public long publishTime;
    public long lastReadTime;
    public int rowId;
    public String name;
    public int page;
    public float price;
    public int year;
    public int month;
    public String publish;
    public int isCollected = 0;
    public int likeCount;
    public int dislikeCount;
    public int readCount;

    /**
     * Reads the row by position, from rowId at 0 through lastReadTime at 23, so the query's column
     * order must match.
     */
    public static final BookInfo fromCursor(Cursor cursor) {
        BookInfo obj = new BookInfo();
        int n = 0 + 1;
        obj.rowId = cursor.getInt(0);
        int n2 = n + 1;
        obj.id = cursor.getString(n);
        int n3 = n2 + 1;
        obj.name = cursor.getString(n2);
        int n4 = n3 + 1;
        obj.author = cursor.getString(n3);
        int n5 = n4 + 1;
        obj.bookCid = cursor.getString(n4);
        int n6 = n5 + 1;
        obj.category = cursor.getString(n5);
        int n7 = n6 + 1;
        obj.cover = cursor.getString(n6);
        int n8 = n7 + 1;
        obj.abstraction = cursor.getString(n7);
        int n9 = n8 + 1;
        obj.onSaleTime = cursor.getLong(n8);
        int n10 = n9 + 1;
        obj.issn = cursor.getString(n9);
        int n11 = n10 + 1;
        obj.createTime = cursor.getLong(n10);
        int n12 = n11 + 1;
        obj.page = cursor.getInt(n11);
        int n13 = n12 + 1;
        obj.age = cursor.getString(n12);
        int n14 = n13 + 1;
        obj.year = cursor.getInt(n13);
        int n15 = n14 + 1;
        obj.month = cursor.getInt(n14);
        int n16 = n15 + 1;
        obj.downloadUrl = cursor.getString(n15);
        int n17 = n16 + 1;
        // Stored as a double and narrowed to float.
        obj.price = (float) cursor.getDouble(n16);
        int n18 = n17 + 1;
        obj.publish = cursor.getString(n17);
        int n19 = n18 + 1;
        obj.publishTime = cursor.getLong(n18);
        int n20 = n19 + 1;
        obj.isCollected = cursor.getInt(n19);
        int n21 = n20 + 1;
        obj.likeCount = cursor.getInt(n20);
        int n22 = n21 + 1;
        obj.dislikeCount = cursor.getInt(n21);
        int n23 = n22 + 1;
        obj.readCount = cursor.getInt(n22);
        obj.lastReadTime = cursor.getLong(n23);
        return obj;
    }

    /**
     * Most keys are required, and a missing one gives null. page is optional and defaults to 0.
     * readCount and lastReadTime are not read and stay 0.
     */
    public static final BookInfo fromJson(JSONObject json) {
        BookInfo obj = new BookInfo();
        try {
            obj.id = json.getString("id");
            obj.name = json.getString("name");
            obj.author = json.getString("author");
            obj.bookCid = json.getString("bookcid");
            obj.cover = json.getString("cover");
            obj.abstraction = json.getString("abstraction");
            obj.onSaleTime = json.getLong("onsaletime");
            obj.issn = json.getString("issn");
            obj.createTime = json.getLong("createtime");
            obj.page = json.optInt("page");
            obj.age = json.getString("age");
            obj.year = json.getInt("year");
            obj.month = json.getInt("month");
            obj.downloadUrl = json.getString("downloadurl");
            obj.price = (float) json.getDouble("price");
            obj.publish = json.getString("publish");
            obj.publishTime = json.getLong("publishtime");
            obj.category = json.getString("category");
            obj.isCollected = json.getInt("iscollected");
            obj.likeCount = json.getInt("like");
            obj.dislikeCount = json.getInt("dislike");
            return obj;
        } catch (JSONException e) {
            Log.e("rk", "can not parser book: " + e.getMessage());
            return null;
        }
    }

    /**
     * The category and cover keys are optional and become "" when absent. The other keys are
     * required.
     */
    public static final BookInfo fromBriefJson(JSONObject json) {
        BookInfo obj = new BookInfo();
        try {
            obj.id = json.getString("id");
            obj.name = json.getString("name");
            obj.author = json.getString("author");
            obj.bookCid = json.getString("bookcid");
            obj.category = json.optString("category");
            obj.cover = json.optString("cover");
            obj.publish = json.getString("publish");
            obj.publishTime = json.getLong("publishtime");
            obj.price = (float) json.getDouble("price");
            return obj;
        } catch (JSONException e) {
            Log.e("rk", "can not parse book: " + e.getMessage());
            return null;
        }
    }
}
