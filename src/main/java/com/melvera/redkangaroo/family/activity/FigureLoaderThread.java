/*
 * Loads a profile image named in a login response off the main thread. It then hands the image to
 * the login activity's handler in a message with what set to 1.
 */
package com.melvera.redkangaroo.family.activity;

import android.graphics.Bitmap;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import com.melvera.redkangaroo.family.util.DialogHelper;

class FigureLoaderThread extends Thread {
	final AccountLoginListener listener;
	final Object value;

	FigureLoaderThread(AccountLoginListener listener, Object value) {
		this.listener = listener;
		this.value = value;
	}

	@Override
	public void run() {
		// The value must be a JSONObject, or this cast throws ClassCastException.
		JSONObject respObj = (JSONObject) value;
		// A message is sent only when the response has a figureurl key. The bitmap itself comes
		// from figureurl_qq_2, and if that key is absent the JSONException is swallowed and the
		// message still carries null.
		if (respObj.has("figureurl")) {
			Bitmap mBitmap = null;
			try {
				mBitmap = DialogHelper.loadBitmap(respObj.getString("figureurl_qq_2"));
			}
			catch (JSONException e) {
			}
			// sendMessage delivers the bitmap on the thread that owns the handler, not on this
			// worker thread.
			Message msg = new Message();
			msg.obj = mBitmap;
			msg.what = 1;
			listener.activity.handler.sendMessage(msg);
		}
	}
}
