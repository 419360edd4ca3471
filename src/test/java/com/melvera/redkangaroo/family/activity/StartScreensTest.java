/*
 * Robolectric tests of start-up, the main screen, parental control and logout, run against a
 * CommunityTestSupport server set up by start() in a temporary folder. The splash works in the
 * background, so next() waits for the next started activity. Several tests rely on the preferences
 * that the splash writes ("key_app_inited", "key_home", "key_activity", "key_introduce"). After
 * each test, stop() shuts the server down and nulls the database singletons, so the next test
 * opens them again.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvera.redkangaroo.family.CommunityTestSupport;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.db.RedKangarooDbHelper;
import com.melvera.redkangaroo.family.topic.FeaturedFragment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start-up, the main screen, parental control and logout, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
	/**
	 * Single quotes are accepted by org.json's parser. The server's start data holds one user, the
	 * home data with a promotion, the activity and one theme. Zero times and empty covers mark the
	 * promotion as not current.
	 */
	private static final String DATA = "{'users':[{'id':'u1','name':'Anna'}],"
			+ "'home2':{'keywords':[],'promotion':{'id':'b1','type':2,'title':'Book of the week','reason':'Loved',"
			+ "'cover':'','start_time':0,'expire':0}},"
			+ "'android_activ':{'activity_status':0,'id':'a1','activity_app_image':'','result_app_image':'',"
			+ "'activity_url':'','result_url':'','activity_videos':[]},"
			+ "'themes':[{'id':'t1','type':2,'name':'Sleep','utype':1,'uid':'u1','uname':'Anna','content':'How',"
			+ "'desc':'','createTime':1000,'commentNum':0,'readNum':0,'images':''}]}";

	/**
	 * A new folder for each test, used as the server's root, so no files carry over.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Set only by start(). Every test calls start() first, since stop() uses this field.
	 */
	private CommunityTestSupport server;

	private void start(String data, String userId) throws Exception {
		server = new CommunityTestSupport(dir.getRoot(), data, userId);
	}

	@After
	public void stop() throws Exception {
		server.stop();
		// The app's singletons outlive a test here (one process runs them all): the next test starts without them.
		for (Class<?> type : new Class<?>[] { RedKangarooDbHelper.class, DownloadDao.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** The next activity the app started (waiting for it: the splash works in the background). */
	private Intent next() throws Exception {
		final Intent[] next = new Intent[1];
		// The assignment inside the lambda keeps the intent that ended the wait. Without it the
		// intent would be consumed by the poll and then lost.
		CommunityTestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void assertStarted(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void firstStartSeedsThePlacesFetchesTheStartDataThenTheIntroOpensMain() throws Exception {
		start(DATA, null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = next();
		assertStarted(IntroduceActivity.class, next);
		// The splash marks the app as set up, and it stores the start data's "home2" under
		// "key_home" and "android_activ" under "key_activity".
		assertTrue(prefs.getBoolean("key_app_inited", false));
		assertEquals("Book of the week", new JSONObject(prefs.getString("key_home", null))
				.getJSONObject("promotion").getString("title"));
		assertEquals("a1", new JSONObject(prefs.getString("key_activity", null)).getString("id"));
		// The first start also fills the province table through the content provider.
		Cursor places = app.getContentResolver().query(FamilyContract.Province.CONTENT_URI, null, null, null, null);
		assertTrue(places.getCount() > 0);
		places.close();

		Activity intro = Robolectric.buildActivity(IntroduceActivity.class, next).setup().get();
		intro.findViewById(R.id.action_launch).performClick();
		// The intro stores the app's version code, so a later start with the same code skips it
		// and goes straight to main.
		assertEquals(RedKangaroo.getInstance().getVersionCode(), prefs.getInt("key_introduce", -1));
		assertStarted(MainActivity.class, shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void theStoredUserIsMadeCurrentOnlyWhileTheServerAcceptsTheToken() throws Exception {
		start(DATA, "u1");
		// Storing the current version code makes the splash skip the intro.
		prefs.edit().putInt("key_introduce", RedKangaroo.getInstance().getVersionCode()).commit();
		ContentValues row = new ContentValues();
		row.put("u_user_id", "u1");
		// The token the server currently accepts, so the stored user is restored.
		row.put("u_token", server.token);
		app.getContentResolver().insert(FamilyContract.User.CONTENT_URI, row);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertStarted(MainActivity.class, next());
		assertEquals("u1", RedKangaroo.getInstance().getCurrentUser().userId);

		RedKangaroo.getInstance().setCurrentUser(null);
		// After the row gets a token the server refuses, the next start leaves no current user and
		// removes the stored token preference.
		row.put("u_token", "stale");
		app.getContentResolver().update(FamilyContract.User.CONTENT_URI, row, "u_user_id=?", new String[] { "u1" });
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertStarted(MainActivity.class, next());
		assertNull(RedKangaroo.getInstance().getCurrentUser());
		assertNull(prefs.getString("key_user_token", null));
	}

	@Test
	public void withoutStartDataAFirstStartStopsAtTheDialogALaterOneGoesOn() throws Exception {
		// With empty start data and a first start, the splash shows the "uninited" dialog and
		// starts nothing.
		start("{}", null);
		FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		CommunityTestSupport.waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("uninited") != null);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Once a first start is recorded, missing start data only raises the fetch_data_failed
		// toast, and the app goes on to the intro.
		prefs.edit().putBoolean("key_app_inited", true).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertStarted(IntroduceActivity.class, next());
		assertEquals(app.getString(R.string.fetch_data_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backOnTheSplashAsksBeforeLeaving() throws Exception {
		start(DATA, null);
		FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The exit dialog fragment is added through a commit that runs on the main looper, so the
		// looper is idled before the lookup.
		ShadowLooper.idleMainLooper();
		DialogFragment exit = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("exit");
		((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainHostsTheTabsTheMenuAndMarksNewTopics() throws Exception {
		start(DATA, null);
		// The stored "t0" differs from the only theme's id "t1", so the community tab icon should
		// switch to its "new" image.
		prefs.edit().putString("key_the_first_bbs_id", "t0").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		// Main has six tabs, each looked up by its title string.
		for (int title : new int[] { R.string.home, R.string.courseware_resource, R.string.mom_community, R.string.e_reading,
				R.string.en_books, R.string.communication }) {
			assertNotNull(shadowOf(tabs).getSpecByTag(main.getString(title)));
		}
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) instanceof FeaturedFragment);
		// The icon changes after the themes load in the background, so the wait polls its
		// background drawable.
		CommunityTestSupport.waitFor(() -> main.bbsIcon.getBackground() != null
				&& shadowOf(main.bbsIcon.getBackground()).getCreatedFromResId() == R.drawable.tab_bbs_new_selector);

		// The menu ids and the screens they open are paired by index. Login is offered because
		// start() gave no current user.
		int[] menu = { R.id.menu_settings, R.id.menu_control, R.id.menu_about, R.id.menu_login };
		Class<?>[] screens = { SettingsActivity.class, ControlSettingActivity.class, AboutActivity.class, EntryActivity.class };
		for (int i = 0; i < menu.length; i++) {
			main.findViewById(menu[i]).performClick();
			assertStarted(screens[i], shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void thePromotionsOfTheStartDataAndOfTheServerPopUp() throws Exception {
		// The server data also gets a promotions list, inserted just before "themes".
		start(DATA.replace("'themes'", "'promotions':[{'id':'p1','reason':'http://portal.example/p.html','cover':''}],'themes'"), null);
		prefs.edit().putString("key_home", "{'promotion':{'id':'b1','type':2,'title':'Book of the week','reason':'Loved',"
				+ "'cover':'','start_time':" + (System.currentTimeMillis() - 1000) + ",'expire':60000}}").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the server's promotions pop up from the resources tab
		CommunityTestSupport.tap(main, R.string.courseware_resource);
		// Two activities start and their order is not fixed, so they are keyed by class name.
		Map<String, Intent> started = new HashMap<String, Intent>();
		for (int i = 0; i < 2; i++) {
			Intent next = next();
			started.put(next.getComponent().getClassName(), next);
		}
		Activity promotion = Robolectric.buildActivity(PromotionActivity.class,
				started.get(PromotionActivity.class.getName())).setup().get();
		assertEquals("Book of the week", ((TextView) promotion.findViewById(R.id.title)).getText().toString());
		assertEquals("Loved", ((TextView) promotion.findViewById(R.id.reason)).getText().toString());
		Activity dialog = Robolectric.buildActivity(PromotionDialogActivity.class,
				started.get(PromotionDialogActivity.class.getName())).setup().get();
		dialog.findViewById(R.id.promotion_image).performClick();
		// Tapping the dialog's image opens the promotion's "reason" URL.
		assertEquals("http://portal.example/p.html", shadowOf(dialog).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void theLockTimeSetIsTheOneTheMainScreenLocksAfter() throws Exception {
		start(DATA, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ControlSettingActivity setting = Robolectric.buildActivity(ControlSettingActivity.class).setup().get();
		// The control setting starts at 30 minutes.
		assertEquals(String.format(app.getString(R.string.setting_time_detail), 30),
				((TextView) setting.findViewById(R.id.setting_time)).getText().toString());
		((SeekBar) setting.findViewById(R.id.seekbar)).setProgress(100);
		setting.findViewById(R.id.action_ok).performClick();
		assertEquals(120 * 60000L, prefs.getLong("key_lock_time", 0));

		// The shadow task list reports MainActivity on top, which the timer checks before it
		// locks.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Running the timer task directly avoids waiting out real time. Idling the looper then
		// delivers what it posted.
		main.timerTask.run();
		ShadowLooper.idleMainLooper();
		// taskTime takes the stored lock time, and the control screen says 120 minutes.
		assertEquals(Long.valueOf(120 * 60000L), main.taskTime);
		Intent lock = shadowOf(main).getNextStartedActivity();
		assertStarted(ControlActivity.class, lock);
		Activity control = Robolectric.buildActivity(ControlActivity.class, lock).setup().get();
		assertEquals(String.format(app.getString(R.string.parents_control_content), 120),
				((TextView) control.findViewById(R.id.control_content)).getText().toString());
	}

	@Test
	public void logoutForgetsTheUserAndTheMenuOffersLoginAgain() throws Exception {
		start(DATA, "u1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View login = main.findViewById(R.id.menu_login);
		// With user u1 current, the login entry is hidden.
		assertEquals(View.GONE, login.getVisibility());
		main.findViewById(R.id.menu_logout).performClick();
		// The request intent is kept so that the logout result can be delivered back to main
		// below.
		Intent request = shadowOf(main).getNextStartedActivity();
		Activity logout = Robolectric.buildActivity(LogoutActivity.class, request).setup().get();
		logout.findViewById(R.id.action_logout).performClick();
		assertNull(prefs.getString("key_user_token", null));
		assertNull(prefs.getString("key_default_user_id", null));
		assertNull(RedKangaroo.getInstance().getCurrentUser());
		assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
		// Delivering the OK result to main brings the login entry back.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, login.getVisibility());
	}
}
