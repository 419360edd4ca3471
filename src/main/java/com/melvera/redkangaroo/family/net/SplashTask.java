/*
 * Runs the app's start-up sequence off the main thread and reports one result code to the handler
 * from onPostExecute. doInBackground creates directories, loads the bundled SQL script into the
 * database once, and wipes the stored default user's directories. It then re-verifies that user's
 * token and fetches and caches the home and activity JSON in default SharedPreferences when
 * needed. It returns 105 or 106 when the required fetch fails, and 102 on normal completion;
 * message 109 may also be sent directly from the background thread.
 */
package com.melvera.redkangaroo.family.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.RuntimeSettings;
import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.db.RedKangarooDbHelper;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashTask extends AsyncTask<Void, Void, Integer> {
	private final SharedPreferences prefs;
	private final Context context;
	private final Handler handler;
	/**
	 * Loaded from key_app_inited at the start of doInBackground. False means home data has never
	 * been cached, so any network failure ends start-up with 105.
	 */
	private boolean appInited = false;
	
	public SplashTask(Context ctx, Handler handler) {
		context = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.handler = handler;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("rk", "SplashTask -> doInBackground start ");
		long ts = AppUtils.currentTime();
		appInited = prefs.getBoolean("key_app_inited", false);
		// Defaults to 0 when never stored, so the interval check passes as soon as nowTime exceeds
		// syncIntervalMs.
		long homeCheckTime = prefs.getLong("key_home_check_time", 0);
		
		boolean hasNetwork = NetUtils.isNetworkAvailable(context);
		Log.d("rk", "SplashTask -> doInBackground 111111111 ");
		//1 init dirs
		AppUtils.initDirs(context);
		Log.d("rk", "SplashTask -> doInBackground 22222222222 ");
		
		long nowTime = AppUtils.currentTime();
		//2 init database
		boolean dbInited = prefs.getBoolean("key_database_inited", false);
		// Each line of the raw init script runs as a separate statement inside one transaction, so
		// a statement spanning several lines fails. On any error setTransactionSuccessful is
		// skipped, endTransaction rolls everything back, and the flag stays false. The script
		// therefore runs again on the next launch.
		if(!dbInited){
			InputStream in = context.getResources().openRawResource(R.raw.init);
			InputStreamReader ir = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(ir);
			RedKangarooDbHelper dbHelper = RedKangarooDbHelper.getInstance(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			boolean skip = false;
			try {
				String sql = null;
				while((sql = br.readLine()) != null){
					db.execSQL(sql);
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e("rk", e.getMessage());
				skip = true;
			} catch (IOException e) {
				Log.e("rk", e.getMessage());
				skip = true;
			}finally{
				db.endTransaction();
				if(br != null){
					try {
						br.close();
					} catch (IOException e) {
					}
				}
				if(ir!= null){
					try {
						ir.close();
					} catch (IOException e) {
					}
				}
			}
			
			if(!skip){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("key_database_inited", true);
				editor.commit();
			}
		}
		
		Log.d("rk", "SplashTask -> doInBackground 3333333333333 ");
		
		String prev_user_id = prefs.getString("key_default_user_id", null);
		//3 delete previous account files
		if(prev_user_id != null){
			File f = AppUtils.getBaseDir(context);
			File ff = new File(f, prev_user_id);
			AppUtils.deleteDir(ff);
			
			AppUtils.deleteDir(AppUtils.getUserDir(context, prev_user_id, 3));
			AppUtils.deleteDir(AppUtils.getUserDir(context, prev_user_id, 4));
			AppUtils.deleteDir(AppUtils.getUserDir(context, prev_user_id, 5));
			AppUtils.deleteDir(AppUtils.getDirectory(context, 8));
			
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(FamilyContract.User.CONTENT_URI, 
					FamilyContract.User.PROJECTION, 
					"u_user_id =?",
					new String[]{prev_user_id}, null);
			if(cursor != null){
				UserInfo3 user = null;
				if(cursor.moveToNext()){
					user = UserInfo3.fromCursor(cursor);
				}
				cursor.close();
				if(user != null && user.token != null){
					HashMap<String, Object> requestParams = new HashMap<String, Object>();
					requestParams.put("token", user.token);
					String[] httpResponse = AppUtils.httpPost("http://server.example:8080/redroo/token/verify.json", 
							ApiRequests.buildMultipartBody(requestParams));
					// Stays 0 when the reply is not 200, the body is empty, the JSON has no code,
					// or parsing fails, so every failure is stored as 0.
					int status = 0;
					if(httpResponse[0].equals("200") && AppUtils.isNotEmpty(httpResponse[1])){
						try {
							JSONObject m = new JSONObject(httpResponse[1]);
							if(m.has("code")){
								status = m.getInt("code");
							}
						} catch (JSONException e) {
							Log.e("rk", "can not verify token: " +e.getMessage());
						}
					}
					
					ContentValues val = new ContentValues();
					val.put("u_token_valid", status);
					cr.update(FamilyContract.User.CONTENT_URI, val, 
							"u_user_id=?", 
							new String[]{prev_user_id});
				}
			}
		}
		Log.d("rk", "SplashTask -> doInBackground 444444444444444444 ");
		RedKangaroo.getInstance().initDataDir();
		if(hasNetwork){
			SharedPreferences.Editor editor = prefs.edit();
			if(appInited){
				// An already initialised install refetches only after syncIntervalMs has passed
				// since the last successful home fetch. Otherwise the cached data is kept and
				// start-up continues.
				if(nowTime - homeCheckTime > RuntimeSettings.syncIntervalMs){
					String [] response = AppUtils.httpGet("http://server.example:8080/redroofiles/home2");
					String [] actionResponse = AppUtils.httpGet("http://server.example:8080/redroofiles/android_activ");
					// The activity JSON is saved on its own commit, so it can be updated even when
					// the home fetch then fails.
					if(actionResponse[0].equals("200") && AppUtils.isNotEmpty(actionResponse[1])){
						editor.putString("key_activity", actionResponse[1]);
						editor.commit();
					}
					if(response[0].equals("200") && AppUtils.isNotEmpty(response[1])){
						editor.putString("key_home", response[1]);
						editor.putLong("key_home_check_time", nowTime);
						editor.commit();
					}
					else{
						// Returning here skips DownloadDao.init, the storage check and the minimum
						// delay.
						return 106;
					}
				}
			}
			else{
				String [] response = AppUtils.httpGet("http://server.example:8080/redroofiles/home2");
				String [] actionResponse = AppUtils.httpGet("http://server.example:8080/redroofiles/android_activ");
				if(actionResponse[0].equals("200") && AppUtils.isNotEmpty(actionResponse[1])){
					editor.putString("key_activity", actionResponse[1]);
					editor.commit();
				}
				if(response[0].equals("200") && AppUtils.isNotEmpty(response[1])){
					editor.putString("key_home", response[1]);
					editor.putLong("key_home_check_time", nowTime);
					editor.commit();
					
					// key_app_inited becomes true only after home JSON has been stored once.
					editor.putBoolean("key_app_inited", true);
					editor.commit();
				}
				else{
					return 105;
				}
			}
		}
		else{
			// Starting offline is allowed only when home data was cached on an earlier run.
			if(!appInited){
				return 105;
			}
		}
		Log.d("rk", "SplashTask -> doInBackground 5555555555555555 ");
		//5 初始化下载队列
		DownloadDao.init(context);
		Log.d("rk", "SplashTask -> doInBackground 6666666666666666666 ");
		// 20971520 bytes is 20 MiB. The 109 message goes out from the background thread, ahead of
		// the final result.
		if(AppUtils.isStorageMounted() && AppUtils.getBaseDir(context).getUsableSpace() 
				< 20971520L && handler != null){
			handler.sendEmptyMessage(109);
		}
		Log.d("rk", "SplashTask -> doInBackground 7777777777777 ");
		long tsEnd = AppUtils.currentTime();
		long duration = tsEnd - ts;
		// Pads the whole background run to at least 1500 ms. For example, a run that took 400 ms
		// sleeps 1100 ms more.
		if(duration < 1500){
			long remain = 1500 - duration;
			if(remain > 0 && remain <= 1500){
				try {
					Thread.sleep(remain);
				} catch (InterruptedException e) {
				}
			}
		}
		Log.d("rk", "SplashTask -> doInBackground 888888888888 ");
		// Cancellation is checked only here, after every step has already run.
		if(isCancelled())
			return 101;
		return 102;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(handler != null)
			handler.sendEmptyMessage(result);
	}
}
