/*
 * Drives DownloadManager against the fixture's server. Each download test starts the same APK
 * download with a given MD5, then waits with await until no download is active and the expected
 * install intent or toast has appeared. The success path checks the installer intent, the saved
 * file size, the stored download row and the notification title. The failure paths check that the
 * file and row are gone. The last test checks refusals that happen before any transfer: no
 * network, mobile data with Wi-Fi-only chosen in the settings screen, and the Wi-Fi-only
 * preference.
 */
package com.melvera.redkangaroo.family.download;

import static com.melvera.redkangaroo.family.CoursewaresFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.melvera.redkangaroo.family.CoursewaresFixture;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.SettingsActivity;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.FileMd5;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading a recommended app as AppsActivity asks for it: fetched, checked against its MD5 and handed to
 * the installer, with MessageService's notifications; the refusals and a corrupt file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final CoursewaresFixture fixture = new CoursewaresFixture();
	/**
	 * Where the download is expected to land: the folder AppUtils.getDirectory gives for 8, the
	 * same 8 passed as the fourth argument of startDownload, under the file name also passed to
	 * it.
	 */
	private final File apk = new File(AppUtils.getDirectory(app, 8), "game.apk");

	@Before
	public void start() throws Exception {
		fixture.start();
	}

	@After
	public void stop() {
		fixture.stop();
	}

	/**
	 * Starts the download every test shares, varying only the MD5; 20000 is the size the success
	 * test later checks against the saved file, and the result is false when the manager refuses
	 * to start.
	 */
	private boolean download(String md5) {
		return DownloadManager.getInstance(app).startDownload("http://server.example:8080/files/game.png", 1, "Game", 8,
				"game.apk", CoursewaresFixture.APK_URL, 20000, md5);
	}

	private String notificationTitle() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the title of the first posted notification; get(0) throws if none was posted, so
		// callers wait before calling it.
		return shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString();
	}

	@Test
	public void downloadsChecksAndInstallsAnApp() throws Exception {
		String md5 = FileMd5.fileMd5(new File(fixture.files, "apps/game.apk"));
		assertTrue(download(md5));
		// Waits both for the active download to end and for a started activity, so the assertions
		// below do not run while the background work is still going.
		await(() -> !DownloadManager.getInstance(app).hasActiveDownloads() && shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(20000, apk.length());
		Cursor row = app.getContentResolver().query(FamilyContract.Download.CONTENT_URI, null, "dl_url=?",
				new String[] { CoursewaresFixture.APK_URL }, null);
		assertTrue(row.moveToFirst());
		// The row written for this URL must remain, with status 3, once the download has finished.
		assertEquals(3, row.getInt(row.getColumnIndex("dl_status")));
		assertEquals(app.getString(R.string.download_completed), notificationTitle());
	}

	@Test
	public void dropsAFileThatFailsItsMd5() throws Exception {
		// A fixed digest is given in place of the file's computed one, so the check after the
		// transfer fails.
		assertTrue(download("00000000000000000000000000000000"));
		await(() -> !DownloadManager.getInstance(app).hasActiveDownloads() && ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.download_failed, "Game"), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.download_failure), notificationTitle());
		assertFalse(apk.exists());
		Cursor row = app.getContentResolver().query(FamilyContract.Download.CONTENT_URI, null, null, null, null);
		// No download row is left for the dropped file.
		assertEquals(0, row.getCount());
	}

	@Test
	public void dropsAnArchiveThatCannotBeUnpacked() throws Exception {
		String md5 = FileMd5.fileMd5(new File(fixture.files, "apps/game.apk"));
		// Same call as download(md5) with the correct digest, except the second argument is 4
		// instead of 1; the test expects this download to fail and leave no row.
		assertTrue(DownloadManager.getInstance(app).startDownload("http://server.example:8080/files/game.png", 4, "Game", 8,
				"game.apk", CoursewaresFixture.APK_URL, 20000, md5));
		await(() -> !DownloadManager.getInstance(app).hasActiveDownloads() && ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.download_failed, "Game"), ShadowToast.getTextOfLatestToast());
		Cursor row = app.getContentResolver().query(FamilyContract.Download.CONTENT_URI, null, null, null, null);
		assertEquals(0, row.getCount());
	}

	@Test
	public void refusesWithoutANetworkAndWaitsForWifiWhenAsked() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the manager refuses at once, so no await is needed here.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(download("x"));
		assertEquals(app.getString(R.string.download_failed_network), ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The download mode is set through the settings screen's spinner; index 1 is expected to
		// refuse on the mobile network set above.
		Spinner downloadMode = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.download_mode);
		downloadMode.setSelection(1);
		assertFalse(download("x"));
		assertEquals(app.getString(R.string.network_wlan_only_message), ShadowToast.getTextOfLatestToast());

		downloadMode.setSelection(0);
		// Cleared because the next refusal shows the same message, so a stale toast would
		// otherwise pass the assertion.
		ShadowToast.reset();
		// With the spinner back at 0, the stored preference alone must still cause the Wi-Fi-only
		// refusal.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_use_wifi_only", true).commit();
		assertFalse(download("x"));
		assertEquals(app.getString(R.string.network_wlan_only_message), ShadowToast.getTextOfLatestToast());
	}
}
