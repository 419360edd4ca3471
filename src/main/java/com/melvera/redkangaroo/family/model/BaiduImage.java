/*
 * Maps one image search result to a plain holder. fromJson fills ten fields; the others keep their
 * defaults of null or 0.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduImage {
    public int width;
    public int height;
    public String middleUrl;
    public String objUrl;
    public String largeThumbUrl;
    public int thumbWidth;
    public String type;
    public String fileSize;
    public String fromPageTitle;
    public String sourceName;
    public String sourceUrl;
    public String sourcePath;
    public String source;
    public String previewUrl;
    public int hasLarge;
    public String objectId;
    public String cacheKey;
    public String token;
    public String queryWord;
    public String tag;
    public String thumbUrl;
    public int pageIndex;
    public int rank;
    public int flag;

    /**
     * All ten keys are required. Either a JSON error or a missing charset logs and returns null.
     */
    public static final BaiduImage fromJson(JSONObject json) {
        BaiduImage item = new BaiduImage();
        try {
        item.middleUrl=json.getString("middleURL");
        item.largeThumbUrl =json.getString("largeTnImageUrl");
        item.hasLarge=json.getInt("hasLarge");
        item.objUrl=json.getString("objURL");
        item.width=json.getInt("width");
        item.height=json.getInt("height");
        item.type=json.getString("type");
        item.fileSize=json.getString("filesize");
        // The title is encoded to GB18030 bytes and decoded with the same charset, which gives
        // back the same text for any character that charset can represent. A runtime without
        // GB18030 ends in the UnsupportedEncodingException branch.
        item.fromPageTitle=new String(json.getString("fromPageTitleEnc").getBytes("GB18030"), "GB18030");
        item.token=json.getString("token");
        } catch (JSONException e) {
            Log.e("rk", "can not parse baidu image: " + e.getMessage());
            return null;
        }catch (UnsupportedEncodingException e) {
            Log.e("rk", "can not parse baidu image: " + e.getMessage());
            return null;
        }
        return item;
    }
}
