/*
 * Application subclass that exposes itself through a static instance set in onCreate, so
 * getInstance returns null until onCreate has run. Start-up runs in a fixed order: the crash
 * handler, then the image loader with an unlimited disk cache, then the stored image mode, then
 * the statistics launch. The image mode must follow the loader init because applyImageMode
 * reconfigures that same loader. The current user is loaded lazily and shared app-wide:
 * getCurrentUser reads the database at most once, and setCurrentUser overrides that lookup.
 */
package com.melvera.redkangaroo.family;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.family.crash.CrashHandler;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.NetUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zs.appstatistics.StatisticsObj;

import java.io.File;

/**
 * The application: holds the logged-in user and does the start-up work (crash handler, image
 * loader, statistics launch).
 */
public class RedKangaroo extends Application {

	private static RedKangaroo instance;

	private UserInfo3 currentUser;
	/**
	 * Set once the default user has been looked up or a user has been set explicitly. After that,
	 * a null currentUser means nobody is logged in rather than not yet loaded.
	 */
	private boolean userRestored = false;
	private boolean testMode = false;
	private StatisticsObj statistics;

	public static RedKangaroo getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CrashHandler.getInstance().install(this);
		// The settings screen measures and clears this same cache folder.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(this, ".redkangaroo/cache")))
				.build());
		// Mode 0 is used when no preference is stored.
		applyImageMode(PreferenceManager.getDefaultSharedPreferences(this).getInt("key_image_mode", 0));
		statistics = new StatisticsObj(this);
		statistics.OnAppLaunching("http://app.kidsbooks.example/");
	}

	/**
	 * Takes the image mode at start and when the settings change it. "No pictures" (2), and "Pictures
	 * on Wi-Fi only" (1) off Wi-Fi, keep the loader to the pictures it has cached.
	 */
	public void applyImageMode(int mode) {
		RuntimeSettings.imageMode = mode;
		// Example: mode 2 always denies downloads; mode 1 denies them on mobile data and allows
		// them on Wi-Fi; mode 0 never denies them. The Wi-Fi state is sampled once per call.
		ImageLoader.getInstance().denyNetworkDownloads(mode == 2 || mode == 1 && !NetUtils.isWifiConnected(this));
	}

	/**
	 * Makes the numbered folders and the current user's folder again after the splash deleted the
	 * previous user's ones.
	 */
	public void initDataDir() {
		UserInfo3 user = getCurrentUser();
		// The user folder is made only when a user with an id is known. The numbered folders 3, 4,
		// 5 and 8 are made regardless.
		if (user != null && user.userId != null) {
			AppUtils.makeDirectory(new File(AppUtils.getBaseDir(this), user.userId));
		}
		for (int type : new int[] { 3, 4, 5, 8 }) {
			AppUtils.makeDirectory(AppUtils.getDirectory(this, type));
		}
	}

	/**
	 * Null when nobody is logged in. The first call after start reads the saved default user from
	 * the user table, as the splash screen does.
	 */
	public UserInfo3 getCurrentUser() {
		if (currentUser == null && !userRestored) {
			// The flag is set before the query, so an absent id, an empty cursor or a non-active
			// row is not looked up again on later calls.
			userRestored = true;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String userId = prefs.getString("key_default_user_id", null);
			if (userId != null) {
				Cursor c = getContentResolver().query(FamilyContract.User.CONTENT_URI,
						FamilyContract.User.PROJECTION, "u_user_id =?", new String[] { userId }, null);
				if (c != null) {
					if (c.moveToNext()) {
						UserInfo3 ui = UserInfo3.fromCursor(c);
						// Only a row with state 1 becomes the current user; any other state leaves
						// it null.
						if (ui.state == 1) {
							currentUser = ui;
						}
					}
					c.close();
				}
			}
		}
		return currentUser;
	}

	public void setCurrentUser(UserInfo3 user) {
		// Marks the lookup as done, so passing null logs out without a later getCurrentUser
		// reloading the saved default user.
		userRestored = true;
		currentUser = user;
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to 0 when the package info cannot be found.
			return 0;
		}
	}

	public String readChannelFromManifest() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Null when the manifest has no meta-data block, has no UMENG_CHANNEL entry, or the
			// package lookup fails.
			return info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public StatisticsObj getStatistics() {
		return statistics;
	}
}
