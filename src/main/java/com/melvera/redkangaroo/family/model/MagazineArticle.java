/*
 * Parses a magazine article and turns its image, audio and video path arrays into absolute URLs.
 * Each audio entry appends one URL and one name, so audioUrls.get(i) and audioNames.get(i)
 * describe the same file. The video lists are filled the same way.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineArticle {
    public String articleId;
    public String author;
    public String column;
    public String title;
    /**
     * Image paths get the base string prepended with no encoding, unlike the audio and video
     * paths.
     */
    public ArrayList<String> images = new ArrayList<>();
    public ArrayList<String> audioUrls = new ArrayList<>();
    public ArrayList<String> videoUrls = new ArrayList<>();
    public ArrayList<String> audioNames = new ArrayList<>();
    public ArrayList<String> videoNames = new ArrayList<>();
    public String magazineId;

    /**
     * id, title, author and column are required, and magazineId becomes an empty string when
     * absent. The image, audio and video arrays must all be present, though they may be empty. A
     * missing array or element makes the whole article null.
     */
    public static final MagazineArticle fromJson(JSONObject json) {
        MagazineArticle article = new MagazineArticle();
        try {
            article.articleId = json.getString("id");
            article.title = json.getString("title");
            article.author = json.getString("author");
            article.column = json.getString("column");
            article.magazineId = json.optString("magazineId");
            JSONArray images = json.getJSONArray("image");
            int size = images.length();
            for (int i = 0; i < size; i++) {
                article.images.add("http://files.example" + images.getString(i));
            }
            JSONArray audios = json.getJSONArray("audio");
            int size2 = audios.length();
            for (int i2 = 0; i2 < size2; i2++) {
                // Example: "a/song 1.mp3" splits into dir "a/" and filename "song 1.mp3". The URL
                // is the base string, then "a/", then the encoded name.
                String audio = audios.getString(i2);
                Log.d("rk", "json.getString audio=" + audio);
                // Only the file name part of the path gets encoded.
                String filename = null;
                String dir = null;
                if (audio != null) {
                    int pos = audio.lastIndexOf("/");
                    if (pos == -1) {
                        filename = audio;
                    } else {
                        filename = audio.substring(pos + 1);
                        dir = audio.substring(0, pos + 1);
                    }
                }
                String url = "http://files.example" + dir + AppUtils.encodeFileName(filename);
                article.audioUrls.add(url);
                // The display name comes from the raw, unencoded path, so it can differ from the
                // encoded name in the URL.
                article.audioNames.add(AppUtils.getFileName(audio));
            }
            JSONArray videos = json.getJSONArray("video");
            int size3 = videos.length();
            // Same split and encode as the audio loop, applied to each video path.
            for (int i3 = 0; i3 < size3; i3++) {
                String video = videos.getString(i3);
                String filename2 = null;
                String dir2 = null;
                if (video != null) {
                    int pos2 = video.lastIndexOf("/");
                    if (pos2 == -1) {
                        filename2 = video;
                    } else {
                        filename2 = video.substring(pos2 + 1);
                        dir2 = video.substring(0, pos2 + 1);
                    }
                }
                String url2 = "http://files.example" + dir2 + AppUtils.encodeFileName(filename2);
                article.videoUrls.add(url2);
                article.videoNames.add(AppUtils.getFileName(video));
            }
            return article;
        } catch (JSONException e) {
            Log.e("rk", "can not parse resource: " + e.getMessage());
            return null;
        }
    }
}
