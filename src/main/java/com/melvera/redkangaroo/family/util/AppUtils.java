package com.melvera.redkangaroo.family.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.melvera.redkangaroo.family.RedKangaroo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static helpers: reply checks, time and size text, the app's folders, plain HTTP, packages and
 * input checks.
 */
public final class AppUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern USER_NAME = Pattern.compile("^[A-Za-z0-9_]{4,20}$");

	private AppUtils() {
	}

	/**
	 * A reply body (or any text) is usable when it is neither null nor empty.
	 */
	public static boolean isNotEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 1023 → "1023B", 1536 → "1.50KB", 5242880 → "5.00MB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			return String.format("%.2fKB", bytes / 1024.0);
		} else if (bytes < 1024 * 1024 * 1024) {
			return String.format("%.2fMB", bytes / (1024.0 * 1024));
		}
		return String.format("%.2fGB", bytes / (1024.0 * 1024 * 1024));
	}

	/**
	 * The app folder on external storage; it holds the image cache ("cache"), one folder per user
	 * id and the numbered folders.
	 */
	public static File getBaseDir(Context context) {
		return new File(Environment.getExternalStorageDirectory(), ".redkangaroo");
	}

	/**
	 * Numbered folder: 3 courseware packages, 4 covers, 5 family images, 8 app packages.
	 */
	public static File getDirectory(Context context, int type) {
		return new File(getBaseDir(context), String.valueOf(type));
	}

	public static File getUserDir(Context context, String userId, int type) {
		return new File(new File(getBaseDir(context), userId), String.valueOf(type));
	}

	/**
	 * Scratch folder for camera and crop output before upload.
	 */
	public static File getStorageDir(Context context) {
		File dir = new File(getBaseDir(context), "temp");
		dir.mkdirs();
		return dir;
	}

	public static File getLogDir(Context context) {
		return new File(getBaseDir(context), "log");
	}

	/** The settings screen's trace flag, or test mode. */
	public static boolean isLogEnabled() {
		RedKangaroo app = RedKangaroo.getInstance();
		return app.isTestMode() || PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_trace_exception", false);
	}

	public static void initDirs(Context context) {
		makeDirectory(getBaseDir(context));
		makeDirectory(new File(getBaseDir(context), "cache"));
		makeDirectory(getStorageDir(context));
	}

	public static void makeDirectory(File dir) {
		if (!dir.isDirectory()) {
			dir.delete();
			dir.mkdirs();
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteDir(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		file.delete();
	}

	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Deletes what a failed start left: the image cache and the app's cache folder.
	 */
	public static void clearCache(Activity activity) {
		deleteDir(new File(getBaseDir(activity), "cache"));
		File[] files = activity.getCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
	}

	public static void openStorageSettings(Activity activity) {
		try {
			activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

	/**
	 * Encodes a file name for a URL path: "a b.mp3" → "a%20b.mp3".
	 */
	public static String encodeFileName(String name) {
		return encode(name).replace("+", "%20");
	}

	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Last path segment: "/x/pic.jpg" → "pic.jpg", "http://h/a/b.apk?v=1" → "b.apk".
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * A URL's path without scheme and host ("http://h/a/b.zip" → "a/b.zip"); a local path gives
	 * its file name.
	 */
	public static String getRelativePath(String path) {
		if (path == null) {
			return null;
		}
		int i = path.indexOf("://");
		if (i < 0) {
			return getFileName(path);
		}
		int s = path.indexOf('/', i + 3);
		return s < 0 ? "" : path.substring(s + 1);
	}

	/**
	 * The name a courseware package is saved under in folder 3.
	 */
	public static String getLocalPath(String url) {
		return getFileName(url);
	}

	public static String[] httpGet(String url) {
		return http(url, "GET", null);
	}

	public static String[] httpPost(String url, String body) {
		return http(url, "POST", body);
	}

	/**
	 * Returns {status, body}; "700" and null when no reply was read.
	 */
	private static String[] http(String url, String method, String body) {
		String[] r = new String[] { "700", null };
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(1000 * 30);
			connection.setReadTimeout(1000 * 30);
			connection.setRequestMethod(method);
			connection.setRequestProperty("User-Agent", UserAgentUtils.getUserAgent());
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=-----------------------------7db372eb000e2");
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			r[0] = String.valueOf(connection.getResponseCode());
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			if (in != null) {
				r[1] = new String(StreamUtils.toByteArray(in), "UTF-8");
				in.close();
			}
		} catch (IOException e) {
			r[0] = "700";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return r;
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	/**
	 * Hands an APK to the installer; false when the file is missing or nothing can install it.
	 */
	public static boolean installFile(Context context, File apk) {
		if (apk == null || !apk.isFile()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? "" : info.versionName;
	}

	public static boolean isNumeric(String s) {
		return s != null && s.matches("\\d+");
	}

	/**
	 * Four digits, not before 1900 and not in the future.
	 */
	public static boolean isValidBornYear(String s) {
		if (s == null || !s.matches("\\d{4}")) {
			return false;
		}
		int year = Integer.parseInt(s);
		return year >= 1900 && year <= java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
	}

	public static boolean isPhoneNumber(String s) {
		return s != null && PHONE.matcher(s).matches();
	}

	public static boolean isValidEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	public static boolean isValidUserName(String s) {
		return s != null && USER_NAME.matcher(s).matches();
	}

	/**
	 * What the local user table stores in place of a password: a random salt and the password's
	 * PBKDF2 hash, "salt:hash" in Base64, or null when the platform lacks PBKDF2.
	 */
	public static String hashPassword(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * Saves a scaled, upright copy (at most 300 KB) of the picture into the scratch folder.
	 *
	 * @return the copy's path, or null when the picture could not be read or written
	 */
	public static String saveImage(String srcPath, String fileName) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap bitmap = ImageUtils.compressFileToLimit(srcPath, bos);
		if (bitmap == null) {
			return null;
		}
		File out = new File(getStorageDir(RedKangaroo.getInstance()), fileName);
		try {
			FileOutputStream fos = new FileOutputStream(out);
			fos.write(bos.toByteArray());
			fos.close();
			return out.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Long press on an image button: shows its description just below it.
	 */
	public static void showLongClickMenu(Activity activity, View view) {
		CharSequence text = view.getContentDescription();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		int[] pos = new int[2];
		view.getLocationOnScreen(pos);
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, pos[0], pos[1] + view.getHeight());
		toast.show();
	}
}
