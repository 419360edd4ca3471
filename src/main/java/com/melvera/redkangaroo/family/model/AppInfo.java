/*
 * Holds one app entry read from JSON and combines it with local install and download records to
 * produce a single install state code. fromJson fills the descriptive fields only. packageInfo,
 * downloadInfo and the four flags are set elsewhere, and getInstallState and getAppLabel read
 * them.
 */
package com.melvera.redkangaroo.family.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    public String author;
    public PackageInfo packageInfo;
    public CoursewareDetail downloadInfo;
    public boolean downloaded = false;
    public boolean installed = false;
    public boolean ignored = false;
    public boolean updatable = false;
    public String desc;
    public String id;
    public String logo;
    public String md5;
    public String name;
    public String[] previews;
    public long size;
    public String url;
    public int versionCode;
    public String versionName;
    public String packageName;
    public float rating;

    /**
     * Every key is read with a throwing getter, so a missing or mistyped key sends control to the
     * catch block, which logs and returns null. The partly filled object is then discarded, so
     * callers must check for null.
     */
    public static final AppInfo fromJson(JSONObject json) {
        AppInfo app = new AppInfo();
        try {
            app.id = json.getString("id");
            app.packageName = json.getString("packageName");
            app.name = json.getString("name");
            app.versionName = json.getString("versionName");
            app.versionCode = json.getInt("versionCode");
            app.rating = (float) json.getDouble("rating");
            app.author = json.getString("author");
            app.desc = json.getString("desc");
            app.logo = json.getString("logo");
            // The pipe is escaped because split takes a regular expression; "a.png|b.png" yields
            // {"a.png", "b.png"}.
            String value = json.getString("preview");
            if (value != null) {
                app.previews = value.split("\\|");
            }
            app.url = json.getString("url");
            app.size = json.getLong("size");
            app.md5 = json.getString("md5");
            return app;
        } catch (JSONException e) {
            Log.e("rk", "can not parser app: " + e.getMessage());
            return null;
        }
    }

    /**
     * When updatable and not installed, the code comes from downloadInfo.count. When installed
     * (and not routed to the download state above), it is 6 if ignored and 5 if not. When neither
     * updatable nor installed, it is 0. Example: updatable=false, installed=true, ignored=false
     * returns 5.
     */
    public final int getInstallState() {
        if (this.updatable) {
            if (!this.installed) {
                return this.downloadInfo.count;
            }
            // Uses the download state when a download record exists and the installed version is
            // older than versionCode, or when there is no install record.
            if (this.downloadInfo != null && (this.packageInfo == null || this.packageInfo.versionCode < this.versionCode)) {
                return this.downloadInfo.count;
            }
            // Reached when there is no download record, or when the installed version is already
            // at least versionCode.
            if (this.ignored) {
                return 6;
            }
            return 5;
        } else if (!this.installed) {
            return 0;
        } else {
            if (this.ignored) {
                return 6;
            }
            return 5;
        }
    }

    /**
     * Returns null if either the manager or packageInfo is missing; otherwise the label is loaded
     * from the installed package's applicationInfo.
     */
    public String getAppLabel(PackageManager manager) {
        if (manager != null && this.packageInfo != null) {
            return this.packageInfo.applicationInfo.loadLabel(manager).toString();
        }
        return null;
    }
}
