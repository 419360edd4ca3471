/*
 * Shows toasts through ToastShower on the UI thread, tears down the one shared progress dialog,
 * and fetches a bitmap over HTTP. toast and progressDialog are package-visible statics that other
 * classes in the package set and share.
 */
package com.melvera.redkangaroo.family.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DialogHelper {

	/** The one toast ToastShower shows. */
	static Toast toast;

	/**
	 * Set elsewhere in the package; dismissing clears it, so a second dismiss does nothing.
	 */
	static ProgressDialog progressDialog;

	private DialogHelper() {
	}

	public static void showMessage(Activity activity, String message) {
		// runOnUiThread runs at once when already on the UI thread and posts otherwise, so any
		// thread may call this.
		activity.runOnUiThread(new ToastShower(activity, message));
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				// Dismissed only while showing, but the reference is dropped either way.
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Downloads a picture; null when it cannot be had. Call off the UI thread.
	 */
	public static Bitmap loadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(1000 * 30);
			connection.setReadTimeout(1000 * 30);
			InputStream in = connection.getInputStream();
			// decodeStream gives null for data it cannot decode, so null covers both a bad image
			// and, through the catch, any connection or URL error.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
