/*
 * Builds a book record from a database row or from one of two JSON shapes. fromCursor reads every
 * field by column position. fromJson reads the full record, and fromBriefJson reads a smaller
 * subset and leaves the rest at null or 0. rowId, readCount and lastReadTime are filled only from
 * the cursor.
 */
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
     * The cursor must be positioned on a row whose projection lists these 24 columns in exactly
     * this order. A reordered projection silently puts values in the wrong fields.
     */
    public static final BookInfo fromCursor(Cursor cursor) {
        BookInfo obj = new BookInfo();
        obj.rowId = cursor.getInt(0);
        obj.id = cursor.getString(1);
        obj.name = cursor.getString(2);
        obj.author = cursor.getString(3);
        obj.bookCid = cursor.getString(4);
        obj.category = cursor.getString(5);
        obj.cover = cursor.getString(6);
        obj.abstraction = cursor.getString(7);
        obj.onSaleTime = cursor.getLong(8);
        obj.issn = cursor.getString(9);
        obj.createTime = cursor.getLong(10);
        obj.page = cursor.getInt(11);
        obj.age = cursor.getString(12);
        obj.year = cursor.getInt(13);
        obj.month = cursor.getInt(14);
        obj.downloadUrl = cursor.getString(15);
        // Stored as a double and narrowed to float, so precision beyond float is lost.
        obj.price = (float) cursor.getDouble(16);
        obj.publish = cursor.getString(17);
        obj.publishTime = cursor.getLong(18);
        obj.isCollected = cursor.getInt(19);
        obj.likeCount = cursor.getInt(20);
        obj.dislikeCount = cursor.getInt(21);
        obj.readCount = cursor.getInt(22);
        obj.lastReadTime = cursor.getLong(23);
        return obj;
    }

    /**
     * Every key except page is required, and any failure returns null. rowId, readCount and
     * lastReadTime stay 0 because this JSON carries none of them.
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
            // optInt turns a missing or non-numeric page into 0 instead of failing the parse.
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
     * Reads the smaller listing shape. id, name, author, bookcid, publish, publishtime and price
     * are required. category and cover are optional and become empty strings when absent.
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
