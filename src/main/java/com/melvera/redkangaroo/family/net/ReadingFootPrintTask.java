/*
 * Inserts one reading-session row into the ReadingFingerprint provider, or deletes one by local
 * row id, on a background thread. The first constructor fills the session fields, and run() then
 * stores them with the saved user token and rf_is_upload set to 0. The second constructor sets
 * only the id and the delete flag, leaving the session fields at their defaults.
 * UploadFootPrintTask later reads the rows whose upload flag is still 0.
 */
package com.melvera.redkangaroo.family.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.family.db.FamilyContract;

public class ReadingFootPrintTask extends Thread {
	private final Context context;
	private String isbn;
	private long startTime;
	private int duration;
	private int startPos;
	private int endPos;
	private int pageCount;
	private String pageTimes;
	private int localId;
	/**
	 * Set only by the id constructor. When true, run() ignores every session field and only
	 * deletes the row whose _id matches localId.
	 */
	private boolean delete = false;
	public ReadingFootPrintTask(Context context, String isbn, long startTime, int duration, int startPos, int endPos, int pageCount, String pageTimes) {
		this.context = context;
		this.isbn = isbn;
		this.startTime = startTime; 
		this.duration = duration; 
		this.startPos = startPos;
		this.endPos = endPos;
		this.pageCount = pageCount;
		this.pageTimes = pageTimes;
	}
	// 删除
	public ReadingFootPrintTask(Context context, int id) {
		this.context = context;
		this.localId = id;
		this.delete = true;
	}
	
	@Override
	public void run() {
		super.run();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read even for deletes. If no token has been saved, the inserted row gets a null
		// rf_token.
		String token = prefs.getString("key_user_token", null);
		ContentResolver cr = context.getContentResolver();
		if(delete){
			cr.delete(FamilyContract.ReadingFingerprint.CONTENT_URI, "_id=?" , new String[]{String.valueOf(localId)});
		}
		else{
			ContentValues values = new ContentValues();
			values.put("rf_token", token);
			values.put("rf_isbn", isbn);
			values.put("rf_starttime", startTime);
			values.put("rf_duration", duration);
			values.put("rf_startpos", startPos);
			values.put("rf_endpos", endPos);
			values.put("rf_pagecount", pageCount);
			values.put("rf_pagetimes", pageTimes);
			values.put("rf_is_upload", 0);
			cr.insert(FamilyContract.ReadingFingerprint.CONTENT_URI, values);
		}
	}

}
