/*
 * Keeps a URL-keyed map of CoursewareDetail rows, read through the content resolver from the
 * download table. The first getInstance loads every row. init reloads them all, refreshTask
 * reloads one URL, and deleteTask forgets one URL in memory only. Every read and write of the map
 * is synchronized on the single instance.
 */
package com.melvera.redkangaroo.family.db;

import android.content.Context;
import android.database.Cursor;

import com.melvera.redkangaroo.family.model.CoursewareDetail;

import java.util.HashMap;

/**
 * In-memory copy of the download rows, keyed by URL; kept in step with tb_download by the download
 * code after each row change.
 */
public class DownloadDao {

	private static DownloadDao instance;

	/**
	 * Keys are the string in column 7 of the projection.
	 */
	private final HashMap<String, CoursewareDetail> tasks = new HashMap<String, CoursewareDetail>();

	private DownloadDao() {
	}

	public static synchronized DownloadDao getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDao();
			// Runs under the class lock, so two threads racing on first use still load the table
			// only once.
			instance.load(context, null);
		}
		return instance;
	}

	public static void init(Context context) {
		getInstance(context).load(context, null);
	}

	/**
	 * Reads the row of url (all rows when url is null) into the copy; a missing row is dropped.
	 */
	private synchronized void load(Context context, String url) {
		Cursor c = context.getContentResolver().query(FamilyContract.Download.CONTENT_URI,
				FamilyContract.Download.PROJECTION, url == null ? null : "dl_url=?",
				url == null ? null : new String[] { url }, null);
		// The map is cleared for the queried scope before reading, so when the cursor is null the
		// scope stays empty.
		if (url == null) {
			tasks.clear();
		} else {
			tasks.remove(url);
		}
		if (c != null) {
			while (c.moveToNext()) {
				// If two rows share a URL, the last one read wins.
				tasks.put(c.getString(7), CoursewareDetail.fromCursor(c));
			}
			c.close();
		}
	}

	public void refreshTask(Context context, String url) {
		load(context, url);
	}

	/**
	 * Touches only the map; the table row stays, and a later full load brings it back.
	 */
	public synchronized void deleteTask(String url) {
		tasks.remove(url);
	}

	public synchronized CoursewareDetail getDetail(String url) {
		return tasks.get(url);
	}
}
