/*
 * Builds one courseware entry from JSON, choosing which keys to read by the given type. Videos
 * yield one playable URL and a thumbnail, stories yield page image URLs plus audio URLs, and
 * ebooks yield a title, a cover and an optional orientation. Video paths and story audio paths are
 * split at the last slash, and only the file name goes through AppUtils.encodeFileName before the
 * fixed media host is prepended. A JSONException in any branch is logged and returns null, and
 * fields the chosen branch does not read keep their defaults.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursewareItem {
	/**
	 * Selects which JSON layout fromJson expects.
	 */
	public static enum CoursewareType {
		Video, Story, Ebook
	}

	public String id;
	public String name;
	public String url; // video resource
	public ArrayList<String> images = new ArrayList<String>(); // story resource
	public ArrayList<String> audio = new ArrayList<String>();
	public String cover;
	public String orientation;
	public long length;
	public CoursewareType type;

	public static final CoursewareItem fromJson(JSONObject json,
			CoursewareType type) {
		CoursewareItem item = null;
		item = new CoursewareItem();
		item.type = type;
		try {
			switch (type) {
			case Video:
				item.id = json.getString("id");
				item.name = json.getString("name");
				String url = json.getString("path");
				String base = null;
				String file = null;
				if (url != null) {
					// Split example: "dir/a b.mp4" gives base "dir/" and file "a b.mp4". Only the
					// file part is encoded, so slashes in the directory are kept.
					int pos = url.lastIndexOf("/");
					if (pos == -1) {
						file = url;
					} else {
						file = url.substring(pos + 1);
						base = url.substring(0, pos + 1);
					}
				}
				item.url = "http://media.example" + base
						+ AppUtils.encodeFileName(file);
				item.cover = json.getString("thumb");
				break;

			case Story:
				item.id = json.getString("id");
				// Stories and ebooks take the display name from "title", whereas videos use
				// "name".
				item.name = json.getString("title");
				JSONArray images = json.getJSONArray("image");
				int count = images.length();
				for (int i = 0; i < count; ++i) {
					item.images.add("http://media.example"
							+ images.getString(i));
				}
				// The first page image doubles as the cover; with an empty image array the cover
				// stays null.
				if (item.images.size() > 0) {
					item.cover = item.images.get(0);
				}

				// The "audio" array is required even though the images were already read, so its
				// absence makes the whole item null.
				JSONArray audios = json.getJSONArray("audio");
				int index = audios.length();
				for (int i = 0; i < index; ++i) {
					Log.d("rk", "json.getString audio="+audios.getString(i));
					String audio = audios.getString(i);
					String base2 = null;
					String file2 = null;
					if (audio != null) {
						// Applies the same last-slash split as the video path to each audio entry.
						int pos = audio.lastIndexOf("/");
						if (pos == -1) {
							file2 = audio;
						} else {
							file2 = audio.substring(pos + 1);
							base2 = audio.substring(0, pos + 1);
						}
					}
					String x= "http://media.example"
							+ base2 + AppUtils.encodeFileName(file2);
					item.audio.add(x);
				}
				break;

			case Ebook:
				item.id = json.getString("id");
				item.name = json.getString("title");
				// The orientation is optional and becomes an empty string when missing.
				item.orientation = json.optString("orientation");
				item.cover = json.getString("cover");
				break;
			}
		} catch (JSONException e) {
			Log.d("rk", "JSONException="+e);
			item = null;
		}
		return item;
	}
}
