/*
 * Catches uncaught exceptions for the whole process once install() has run. It shows an error
 * toast on a separate thread, records the app version and the Build fields, and writes them with
 * the stack trace to a timestamped log file when logging is on. After a four-second pause the
 * process is killed below API 17; on newer versions the handler that was the default before
 * install() receives the exception. The single instance keeps the Context, the saved previous
 * handler and the collected device map between crashes.
 */
package com.melvera.redkangaroo.family.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * The JVM creates the instance when this holder class is first initialised, which happens on
	 * the first getInstance() call.
	 */
	private static final class SingletonHolder {
		static CrashHandler instance = new CrashHandler();
	}

	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Package-private so ErrorToastThread can read it. install() must run before any crash, since
	 * the toast and the package lookup both use it.
	 */
	Context context;

	/**
	 * The map is reused across calls, so a later collection overwrites keys and the map holds the
	 * latest values.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	/**
	 * Gives log names such as trace_ followed by the yyyyMMdd_HHmmss time and .log.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	private CrashHandler() {
	}

	public static final synchronized CrashHandler getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * A second call keeps the default handler of the first, so this handler never passes on to itself.
	 */
	public void install(Context context) {

		this.context = context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}


	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The old handler gets the exception right away only when handleException declines (null
		// throwable) and a handler was saved. A handled crash, or a declined one with no saved
		// handler, takes the else branch.
		if (!handleException(throwable) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			// Give the toast time to show
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}

			// Below API 17 the process is killed directly; otherwise the saved default handler,
			// if there is one, ends it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Process.killProcess(Process.myPid());
				System.exit(0);
			} else if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, throwable);
			}
		}
	}

	/**
	 * 异常信息展示处理和存储
	 *
	 * @param throwable
	 * @return 是否处理异常
	 */
	private boolean handleException(Throwable throwable) {
		if (throwable == null) {
			return false;
		}

		// The toast thread starts first so it can show while the device info is collected, the
		// file is written and the thread sleeps.
		new ErrorToastThread(this).start();

		collectDeviceInfo(context);
		saveCrashLog(context, throwable);

		return true;
	}

	/**
	 * 收集设备信息
	 *
	 * @param context
	 */
	public void collectDeviceInfo(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("rk", "an error occured when collect package info", e);
		}
		// Reads every declared Build field by reflection. A field whose value is null throws in
		// toString(); that exception is caught and logged, and the key is left out.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				Log.e("rk", "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * 保存错信息到文件中
	 *
	 * @param context
	 * @param ex
	 * @return 返回文件名称
	 */
	private String saveCrashLog(Context context, Throwable ex) {
		if (AppUtils.isLogEnabled()) {
			StringBuffer sb = new StringBuffer();
			// HashMap order is not fixed, so the key=value lines can come in any order.
			for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				sb.append(key + "=" + value + "\n");
			}

			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			// After the main trace, each cause in the getCause() chain has its own trace printed
			// as well.
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			printWriter.close();
			String result = writer.toString();
			sb.append(result);
			try {
				long timestamp = System.currentTimeMillis();
				String time = dateFormat.format(new Date(timestamp));
				String fileName = "trace_" + time + ".log";
				// The file is written only when external storage is mounted, but the name is
				// returned either way. The method returns null when logging is off or when writing
				// throws.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File dir = AppUtils.getLogDir(context);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
					fos.write(sb.toString().getBytes());
					fos.flush();
					fos.close();
				}
				return fileName;
			} catch (Exception e) {
				Log.e("rk", "an error occured while writing file...", e);
			}
		}
		return null;
	}
}
