/*
 * Takes the first reading-session row whose rf_is_upload is 0 and sends its fields to the handler
 * as message 117. The bundle is built by ApiRequests.ReadLogApi.ReadLogCreate.buildBundle, and the
 * request itself is made by whatever handles that message. Each run sends at most one row and does
 * not change the upload flag, so further pending rows need further runs.
 */
package com.melvera.redkangaroo.family.net;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.db.FamilyContract;

import java.util.HashMap;

public class UploadFootPrintTask extends Thread {
	private final Context context;
	private final Handler handler;
	
	public UploadFootPrintTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	@Override
	public void run() {
		super.run();
		
		Cursor cursor = context.getContentResolver().query(FamilyContract.ReadingFingerprint.CONTENT_URI, FamilyContract.ReadingFingerprint.PROJECTION,  "rf_is_upload = ?", new String[]{"0"}, null);
			Log.e("rk", "UpdateReadingFootPrintTask  run start");
	        if(cursor != null){
				// With no pending rows, the cursor is closed and no message is sent.
				if(cursor.moveToNext()){
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String token = cursor.getString(cursor.getColumnIndex("rf_token"));
					String isbn = cursor.getString(cursor.getColumnIndex("rf_isbn"));
					long startTime = cursor.getLong(cursor.getColumnIndex("rf_starttime"));
					int duration = cursor.getInt(cursor.getColumnIndex("rf_duration"));
					int startPos = cursor.getInt(cursor.getColumnIndex("rf_startpos"));
					int endPos = cursor.getInt(cursor.getColumnIndex("rf_endpos"));
					int pageCount = cursor.getInt(cursor.getColumnIndex("rf_pagecount"));
					String pageTimes = cursor.getString(cursor.getColumnIndex("rf_pagetimes"));
					
					Log.e("rk", "id:" +id);
					Log.e("rk", "starttime:" +startTime);
					
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The keys differ from the column names: rf_duration goes under "duation",
					// rf_isbn under "bid", and the row's _id under "localid".
					params.put("type", 0);
					params.put("token", token);
					params.put("bid", isbn);
					params.put("starttime", startTime);
					params.put("duation", duration);
					params.put("startpos", startPos);
					params.put("endpos", endPos);
					params.put("pagecount", pageCount);
					params.put("pagetimes", pageTimes);
					params.put("localid", id);
					
					// Without a handler the row is read but nothing is sent.
					if(handler != null){
						Message msg = Message.obtain(null, 117);
						msg.setData(ApiRequests.ReadLogApi.ReadLogCreate.buildBundle(params));
						handler.sendMessage(msg);
					}
				}
		        cursor.close();
	        }
		Log.e("rk", "UpdateReadingFootPrintTask  run end");
	}

}
