/*
 * Checks on a background thread whether the current time falls inside the window given by a
 * promotion JSON string. If it does, it sends message 126 to the handler. An empty string, a
 * missing promotion object or bad JSON sends nothing; a parse error is only logged.
 */
package com.melvera.redkangaroo.family.net;

import android.os.Handler;
import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCheckTask extends Thread {
	private final Handler handler;
	private final String promotionJson;
	public PromotionCheckTask(Handler handler, String promotionJson) {
		this.handler = handler;
		this.promotionJson = promotionJson;
	}
	@Override
	public void run() {
		super.run();
		if(promotionJson != null && promotionJson.length() > 0){
			long nowTime = AppUtils.currentTime();
			try {
				JSONObject m = new JSONObject(promotionJson);
				if(m.has("promotion")){
					JSONObject p = m.getJSONObject("promotion");
					long startTime = p.getLong("start_time");
					long expireTime = p.getLong("expire");
					// Both ends are inclusive and expire counts from start_time. For example,
					// start 1000 with expire 500 matches every time from 1000 to 1500.
					if(nowTime >= startTime && nowTime <= startTime + expireTime){
						handler.sendEmptyMessage(126);
					}
				}
			} catch (JSONException e) {
				Log.e("rk", "can not get hot keywords: " +e.getMessage());
			}
		}
	}
}
