/*
 * Test fixture for the courseware and download tests, used in the order start, the test, then
 * stop. start resets DownloadManager's static instance by reflection, fills a temporary directory
 * with the data file, one unpacked package and an APK, and starts a StubServer on it. It then
 * stores a token for u1, makes u1 RedKangaroo's current user with its folders, and empties the
 * Courseware and Download tables. installCourseware puts in place what a finished download leaves,
 * and await polls the main looper until a condition holds.
 */
package com.melvera.redkangaroo.family;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.download.DownloadManager;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.network.NetworkManager;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * For the courseware and download tests: the stand-in server on a data file with category 1 (sub-categories
 * 11 and 12), slides s1 (package c0ffee01, two pages) and s2, and an APK; the message service bound as
 * Android binds it; the numbered folders made as at start; user u1 logged in with a token the server issued.
 */
public final class CoursewaresFixture {
	/**
	 * SLIDE_URL equals the storepath that slide builds for s1, so a downloaded row and the
	 * server's slide list agree.
	 */
	public static final String SLIDE_URL = "http://server.example:8080/files/slides/c0ffee01.zip";
	public static final String APK_URL = "http://server.example:8080/files/apps/game.apk";
	/**
	 * This is a package's pages file, with two pages; each image it names is written beside it by
	 * writePackage.
	 */
	public static final String PAGES = "{'title':'Counting','tag':'math','categories':[{'id':'11','name':'Numbers'}],'author':'Ms Li',"
			+ "'pages':[{'uuid':'p0','template':0,'title':'Counting','tag':'math','categories':[{'id':'11','name':'Numbers'}],"
			+ "'author':'Ms Li','image':['p0cover.png']},"
			+ "{'uuid':'p1','template':1,'title':'One','content':'<p>One apple</p>','image':['p1apple.png'],'audio':'','video':''}]}";
	static final String DATA = "{'users':[{'id':'u1','name':'mum'}],"
			+ "'slidecategories':[{'id':'1','name':'Math'},{'id':'11','name':'Numbers','pid':'1'},{'id':'12','name':'Shapes','pid':'1'}],"
			+ "'slides':[" + slide("s1", "Counting", "11", "Numbers", "c0ffee01") + "," + slide("s2", "Circles", "12", "Shapes", "c1rc1e")
			+ "]}";

	/**
	 * Both are set by start; files is the temporary directory the server serves from.
	 */
	public StubServer server;
	public File files;

	/**
	 * Builds one slide's JSON with single quotes; the cover and storepath are derived from uuid,
	 * so c0ffee01 gives the same zip path as SLIDE_URL.
	 */
	private static String slide(String id, String name, String scid, String sname, String uuid) {
		return "{'id':'" + id + "','name':'" + name + "','tag':'math','type':0,'share':1,'teacherId':'t1','teacherName':'Ms Li',"
				+ "'cover':'http://server.example:8080/files/slides/" + uuid + "/p0cover.png','abstraction':'About " + name + "',"
				+ "'createTime':1420070400000,'syncTime':1420070400000,'competitive':0,'like':3,'dislike':0,"
				+ "'storepath':'http://server.example:8080/files/slides/" + uuid + ".zip',"
				+ "'categories':[{'topCategory':{'id':'1','name':'Math'},'secondCategories':[{'id':'" + scid + "','name':'" + sname + "'}]}]}";
	}

	public CoursewaresFixture start() throws Exception {
		// the download manager is one for the whole run: not one an earlier test's service made
		Field manager = DownloadManager.class.getDeclaredField("instance");
		manager.setAccessible(true);
		// The field is static, so the object passed to set is null as well as the value.
		manager.set(null, null);
		files = Files.createTempDirectory("coursewares").toFile();
		File data = new File(files, "data.json");
		Files.write(data.toPath(), DATA.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		writePackage(new File(files, "slides/c0ffee01"));
		new File(files, "apps").mkdirs();
		Files.write(new File(files, "apps/game.apk").toPath(), new byte[20000]);
		server = StubServer.start(data, files);
		// This must be set before any screen binds the message service, so that binding creates
		// the real service.
		System.setProperty("robolectric.bindRealServices", "true");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_user_token", server.store().issueToken("u1")).commit();
		UserInfo3 user = new UserInfo3();
		user.userId = "u1";
		user.name = "mum";
		// The user is set before initDataDir, because the folders it makes include one named by
		// the current user's id.
		RedKangaroo.getInstance().setCurrentUser(user);
		RedKangaroo.getInstance().initDataDir();
		// the app's database helper is one for the whole run: start from empty tables
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.delete(FamilyContract.Courseware.CONTENT_URI, null, null);
		resolver.delete(FamilyContract.Download.CONTENT_URI, null, null);
		DownloadDao.init(RuntimeEnvironment.getApplication());
		return this;
	}

	public void stop() {
		// Releases the DownloadManager before the NetworkManager cleanup and before the server
		// stops, undoing start's global state.
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).release();
		NetworkManager.getInstance(RuntimeEnvironment.getApplication()).cleanup();
		System.clearProperty("robolectric.bindRealServices");
		server.stop();
	}

	/** The unpacked courseware folder: its pages and pictures. */
	static void writePackage(File dir) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, "pages").toPath(), PAGES.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "p0cover.png").toPath(), new byte[] { 1 });
		Files.write(new File(dir, "p1apple.png").toPath(), new byte[] { 2 });
	}

	/** What a finished download of s1 leaves: its row, checked now, and its unpacked folder. */
	public void installCourseware() throws Exception {
		// Writes the package into the folder AppUtils.getDirectory gives for 3, under the uuid the
		// row carries.
		writePackage(new File(AppUtils.getDirectory(RuntimeEnvironment.getApplication(), 3), "c0ffee01"));
		ContentValues values = new ContentValues();
		values.put("c_server_id", "s1");
		values.put("c_uuid", "c0ffee01");
		values.put("c_title", "Counting");
		// Categories are stored as JSON text in one column; the second category list is empty.
		values.put("c_category", "[{\"id\":\"1\",\"name\":\"Math\"}]");
		values.put("c_second_category", "[]");
		values.put("c_author", "Ms Li");
		values.put("c_sync_time", 1420070400000L);
		values.put("c_url", SLIDE_URL);
		values.put("c_good", 3);
		values.put("c_check_time", AppUtils.currentTime());
		RuntimeEnvironment.getApplication().getContentResolver().insert(FamilyContract.Courseware.CONTENT_URI, values);
	}

	/** Runs the main looper until done holds (replies and downloads come from other threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Runs at most 600 rounds with a 25 ms sleep each, about 15 seconds plus the idling time,
		// before giving up.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		// One last idle and check after the loop: a timeout fails the assertion rather than
		// returning quietly, and work posted in the final round has run.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}
}
