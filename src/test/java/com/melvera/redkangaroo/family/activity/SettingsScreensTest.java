/*
 * Robolectric tests of the settings, crash trace, image mode and about screens, each opened by
 * building the activity directly. The tests share the application's default preferences and the
 * ImageLoader singleton. The image-mode tests call the application's onCreate again to check that
 * a stored mode is applied after a restart. pictureFailure loads one picture from a host with no
 * server and reports why the load failed.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.CommunityTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.crash.CrashHandler;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The settings with the crash traces, and the about screen, as the main screen's menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * The application and its default preferences are the same objects that the screens read and
	 * write.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void withTheTraceSettingOnACrashIsWrittenAndListed() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clicking the value toggles the trace setting, which starts off, to on.
		settings.findViewById(R.id.exception_trace_value).performClick();
		assertTrue(prefs.getBoolean("key_trace_exception", false));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Calling the handler directly records a crash without the test thread dying.
		CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		settings.findViewById(R.id.view_trace_files).performClick();
		// The intent that the settings screen started is replayed to build the trace list.
		Activity traces = Robolectric.buildActivity(TraceFileActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) traces.findViewById(R.id.trace_list);
		// The one file is the trace of the crash written above.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// Selecting the file shows its text, which contains the exception message.
		assertTrue(((TextView) traces.findViewById(R.id.trace_content)).getText().toString().contains("boom"));

		settings.findViewById(R.id.btn_clear_image_cache).performClick();
		// Clearing the cache finishes later, so the wait polls until the size label reads the
		// formatted size of 0 bytes.
		waitFor(() -> AppUtils.formatSize(0L).equals(
				((TextView) settings.findViewById(R.id.image_cache_size)).getText().toString()));
	}

	/** Why a picture of the server is not shown (no server runs here, so it never is). */
	private static FailReason.FailType pictureFailure() throws Exception {
		// A one-element array lets the anonymous listener hand back its result, since the listener
		// may only capture final locals.
		final FailReason.FailType[] failure = new FailReason.FailType[1];
		ImageLoader.getInstance().loadImage("http://files.example/p1.jpg", new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String uri, View view, FailReason reason) {
				// Only failures are recorded. NETWORK_DENIED means the loader refused to download
				// at all; any other type means it tried.
				failure[0] = reason.getType();
			}
		});
		// loadImage works in the background, so the method waits until the listener has fired.
		waitFor(() -> failure[0] != null);
		return failure[0];
	}

	@Test
	public void noPicturesKeepsTheImageLoaderOffTheNetworkNowAndAfterARestart() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((Spinner) settings.findViewById(R.id.image_mode)).setSelection(2);
		assertEquals(FailReason.FailType.NETWORK_DENIED, pictureFailure());

		// a new process: the loader starts open, the app's start reads the stored mode
		ImageLoader.getInstance().denyNetworkDownloads(false);
		// Running onCreate again makes the app read the stored mode, so the denial has to come
		// from the preference alone.
		RedKangaroo.getInstance().onCreate();
		assertEquals(FailReason.FailType.NETWORK_DENIED, pictureFailure());
	}

	@Test
	public void wifiOnlyPicturesStayOffTheNetworkOnMobileDataButNotOnWifi() throws Exception {
		// The shadow reports a connected mobile network until the test switches it to Wi-Fi.
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((Spinner) settings.findViewById(R.id.image_mode)).setSelection(1);
		assertEquals(FailReason.FailType.NETWORK_DENIED, pictureFailure());

		// a new process on Wi-Fi: the stored mode lets the loader fetch (and fail, as no server runs)
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RedKangaroo.getInstance().onCreate();
		// On Wi-Fi after the restart the loader does try to download, so the failure is of some
		// other type than NETWORK_DENIED.
		assertNotEquals(FailReason.FailType.NETWORK_DENIED, pictureFailure());
	}

	@Test
	public void aboutShowsTheVersionChecksForUpdatesAndOpensTheTerms() throws Exception {
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(AppUtils.getVersionName(app), ((TextView) about.findViewById(R.id.version_name)).getText().toString());
		about.findViewById(R.id.version_check).performClick();
		// The version check's result is posted to the main looper, so the looper is idled before
		// the status text is read.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.app_latest_version),
				((TextView) about.findViewById(R.id.version_status)).getText().toString());
		about.findViewById(R.id.service_term).performClick();
		// The terms screen is built from the intent that the about screen started.
		Activity terms = Robolectric.buildActivity(ServiceTermActivity.class, shadowOf(about).getNextStartedActivity())
				.setup().get();
		// The terms page is a bundled asset that the WebView loads.
		assertEquals("file:///android_asset/service_terms.html",
				shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
