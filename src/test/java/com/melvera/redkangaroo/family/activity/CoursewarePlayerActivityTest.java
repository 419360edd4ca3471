/*
 * Tests the courseware player against the fixture's server, the app's content provider and the
 * files under AppUtils.getDirectory(app, 3). open builds the player from a server id and uuid and
 * keeps it in activity, so stop() can finish it before the fixture shuts down. Some tests first
 * fake a half-done download with pausedDownload, or block the package response with a server hook,
 * then open the player and await pages, status or finishing. Results are read back through the
 * helpers pages, text and row, and through the download and courseware tables.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.CoursewaresFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melvera.redkangaroo.family.CoursewaresFixture;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.ContentPlayerLayout;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Opening a courseware: its package is fetched, checked and unpacked, and its pages shown; like,
 * favourite, comments and details from the player's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursewarePlayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final CoursewaresFixture fixture = new CoursewaresFixture();
	/**
	 * Set by open; stop() finishes it, so tests that never open a player leave it null.
	 */
	private CoursewarePlayerActivity activity;

	@Before
	public void start() throws Exception {
		fixture.start();
	}

	@After
	public void stop() {
		if (activity != null) {
			activity.finish();
		}
		fixture.stop();
	}

	/**
	 * Either extra may be null; the last test passes both as null to check that the player closes.
	 */
	private CoursewarePlayerActivity open(String serverId, String uuid) {
		Intent intent = new Intent(app, CoursewarePlayerActivity.class).putExtra("key_server_id", serverId)
				.putExtra("key_uuid", uuid);
		activity = Robolectric.buildActivity(CoursewarePlayerActivity.class, intent).setup().get();
		return activity;
	}

	/**
	 * The pager's page count is used as the sign that the courseware has been unpacked and shown.
	 */
	private int pages() {
		return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Fails the test unless some row matches, and returns the cursor already on the first row,
	 * unclosed.
	 */
	private Cursor row(Uri uri, String where, String arg) {
		Cursor c = app.getContentResolver().query(uri, null, where, new String[] { arg }, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void downloadsUnpacksAndShowsTheCoursewareOfAServerId() throws Exception {
		// Only the server id is given, so the player has to fetch, check and unpack the package
		// itself.
		open("s1", null);
		await(() -> pages() == 2);
		assertEquals("Counting", text(R.id.title));
		assertEquals("1/2", text(R.id.page_indicator));
		assertEquals(View.GONE, activity.findViewById(R.id.download_view).getVisibility());
		// loading it again replaces the pages rather than adding to them
		((TextView) activity.findViewById(R.id.title)).setText("");
		activity.findViewById(R.id.action_refresh).performClick();
		await(() -> "Counting".equals(text(R.id.title)));
		assertEquals(2, pages());
		// The package is unpacked under a folder named after the courseware's uuid.
		assertTrue(new File(AppUtils.getDirectory(app, 3), "c0ffee01/pages").isFile());
		Cursor download = row(FamilyContract.Download.CONTENT_URI, "dl_url=?", CoursewaresFixture.SLIDE_URL);
		// 3 is the status a finished download leaves; pausedDownload writes 2 for a paused one.
		assertEquals(3, download.getInt(download.getColumnIndex("dl_status")));
		Cursor courseware = row(FamilyContract.Courseware.CONTENT_URI, "c_server_id=?", "s1");
		assertEquals("c0ffee01", courseware.getString(courseware.getColumnIndex("c_uuid")));
		// The row keeps the fixture's like count of 3; the like test below raises it to 4.
		assertEquals(3, courseware.getInt(courseware.getColumnIndex("c_good")));
		// MessageService told of the finished download
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.download_completed),
				shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
	}

	/**
	 * A paused download of s1: the row at half the package, the file holding that half (or garbage), and
	 * the checked courseware row; returns the whole package.
	 */
	private byte[] pausedDownload(boolean corrupt) throws Exception {
		// Installs the courseware and then removes its unpacked folder, so the player must finish
		// the package before it can show pages.
		fixture.installCourseware();
		File dir = AppUtils.getDirectory(app, 3);
		AppUtils.deleteDir(new File(dir, "c0ffee01"));
		// The md5 is read straight from the server's slide JSON, so the stored rows expect exactly
		// the package the server sends.
		String md5 = new JSONObject(new String(read("http://server.example:8080/api/slide/get.json?id=s1"), "UTF-8"))
				.getJSONObject("slide").getString("md5");
		byte[] zip = read(CoursewaresFixture.SLIDE_URL);
		// Writes the first half of either the real package or a zero-filled array of the same
		// size; the zero bytes make the finished file fail its check. For example, a package of
		// 1000 bytes leaves a 500-byte file.
		write(new File(dir, "c0ffee01.zip"), corrupt ? new byte[zip.length] : zip, zip.length / 2);
		ContentValues values = new ContentValues();
		values.put("dl_task_name", "Counting");
		values.put("dl_task_type", 3);
		values.put("dl_file_name", "c0ffee01.zip");
		values.put("dl_file_type", 4);
		values.put("dl_file_size", zip.length);
		values.put("dl_url", CoursewaresFixture.SLIDE_URL);
		values.put("dl_md5", md5);
		values.put("dl_status", 2);
		// The offset equals the bytes already written, so a resume continues exactly where the
		// file ends.
		values.put("dl_offset", zip.length / 2);
		// A start time of 1 marks this row; the resume test checks that it survives.
		values.put("dl_start_time", 1L);
		app.getContentResolver().insert(FamilyContract.Download.CONTENT_URI, values);
		ContentValues courseware = new ContentValues();
		courseware.put("c_size", zip.length);
		courseware.put("c_md5", md5);
		app.getContentResolver().update(FamilyContract.Courseware.CONTENT_URI, courseware, "c_server_id=?", new String[] { "s1" });
		// Called only after the download and courseware rows have been written.
		DownloadDao.init(app);
		return zip;
	}

	@Test
	public void resumesAPausedDownloadFromItsOffset() throws Exception {
		byte[] zip = pausedDownload(false);
		open("s1", null);
		await(() -> pages() == 2);
		// A file byte-for-byte equal to the whole package shows that the second half was appended
		// at the offset instead of the file being fetched again.
		assertTrue(Arrays.equals(zip, Files.readAllBytes(new File(AppUtils.getDirectory(app, 3), "c0ffee01.zip").toPath())));
		// the same row went on (a fresh start would have replaced it)
		Cursor download = row(FamilyContract.Download.CONTENT_URI, "dl_url=?", CoursewaresFixture.SLIDE_URL);
		assertEquals(1L, download.getLong(download.getColumnIndex("dl_start_time")));
	}

	@Test
	public void aPackageThatFailsItsCheckIsDroppedAndClosesThePlayer() throws Exception {
		pausedDownload(true);
		open("s1", null);
		// A failed check closes the player by itself, so the test waits for finishing.
		await(activity::isFinishing);
		// Both the bad package file and its download row are removed.
		assertFalse(new File(AppUtils.getDirectory(app, 3), "c0ffee01.zip").exists());
		assertEquals(0, app.getContentResolver().query(FamilyContract.Download.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void deletesAPausedDownloadAndCloses() throws Exception {
		pausedDownload(false);
		// the server holds the rest of the package back, so Delete is pressed while the download runs
		CountDownLatch held = new CountDownLatch(1);
		// The handler blocks each package request for up to 10 seconds or until the latch is
		// released, keeping the download running while Delete is pressed.
		fixture.server.on("/files/slides/c0ffee01.zip", request -> held.await(10, TimeUnit.SECONDS));
		open("s1", null);
		// Waiting for the downloading status makes sure Delete lands while the transfer is in
		// progress.
		await(() -> app.getString(R.string.downloading).equals(text(R.id.status)));
		activity.findViewById(R.id.action_delete).performClick();
		// Released only after the click, so the download goes on after Delete and its later writes
		// are what the checks below cover.
		held.countDown();
		// The player finishes as soon as Delete is handled, without waiting for the download.
		assertTrue(activity.isFinishing());
		// the running download had opened its file before: nothing it does after Delete makes a file or a row
		assertFalse(new File(AppUtils.getDirectory(app, 3), "c0ffee01.zip").exists());
		assertEquals(0, app.getContentResolver().query(FamilyContract.Download.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void checksAnOldCoursewareAgainAndKeepsAnUnchangedPackage() throws Exception {
		fixture.installCourseware();
		ContentValues old = new ContentValues();
		// A check time of 1 makes the courseware look old enough to be checked again, while its
		// md5 stays equal to the server's.
		old.put("c_check_time", 1L);
		old.put("c_md5", new JSONObject(new String(read("http://server.example:8080/api/slide/get.json?id=s1"), "UTF-8"))
				.getJSONObject("slide").getString("md5"));
		app.getContentResolver().update(FamilyContract.Courseware.CONTENT_URI, old, "c_server_id=?", new String[] { "s1" });
		// The server's like count changes to 7 so that the details screen shows whether the check
		// refreshed the row.
		fixture.server.store().find("slides", "id", "s1").put("like", 7);
		open("s1", null);
		await(() -> pages() == 2);
		Cursor checked = row(FamilyContract.Courseware.CONTENT_URI, "c_server_id=?", "s1");
		// The check stored a newer time.
		assertTrue(checked.getLong(checked.getColumnIndex("c_check_time")) > 1L);
		activity.findViewById(R.id.action_detail).performClick();
		CoursewareDetailActivity details = Robolectric.buildActivity(CoursewareDetailActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		await(() -> "7".equals(((TextView) details.findViewById(R.id.like_num)).getText().toString()));
		// No download row was made: with an unchanged md5 the installed package is kept.
		assertEquals(0, app.getContentResolver().query(FamilyContract.Download.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void anUnknownCoursewareShowsTheEmptyView() throws Exception {
		// s9 is not on the fixture's server, so the player has nothing to show.
		open("s9", null);
		await(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
	}

	/**
	 * Reads a URL straight from the fixture's server, outside the app, so the test knows what the
	 * app should receive.
	 */
	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Writes only the first length bytes of data; mode "rw" creates the file when it is missing.
	 */
	private static File write(File file, byte[] data, int length) throws Exception {
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.write(data, 0, length);
		}
		return file;
	}

	@Test
	public void likesAndFavouritesTheShownCourseware() throws Exception {
		fixture.installCourseware();
		open("s1", "c0ffee01");
		await(() -> pages() == 2);

		activity.findViewById(R.id.action_like).performClick();
		await(() -> app.getString(R.string.like_add).equals(ShadowToast.getTextOfLatestToast()));
		// After a successful like the button stays off.
		assertFalse(activity.findViewById(R.id.action_like).isEnabled());
		Cursor liked = row(FamilyContract.Courseware.CONTENT_URI, "c_server_id=?", "s1");
		// The stored like count rises from 3 to 4.
		assertEquals(4, liked.getInt(liked.getColumnIndex("c_good")));

		activity.findViewById(R.id.action_favorite).performClick();
		await(() -> app.getString(R.string.favorite_courseware_added).equals(ShadowToast.getTextOfLatestToast()));
		Cursor collected = row(FamilyContract.Courseware.CONTENT_URI, "c_server_id=?", "s1");
		// Favouriting marks the row as collected.
		assertEquals(1, collected.getInt(collected.getColumnIndex("c_collected")));
	}

	@Test
	public void aSecondLikeFailsAndLeavesTheButtonOn() throws Exception {
		// A stored like of s1 (type "1") by user u1 makes the server refuse the next one.
		fixture.server.store().add("ilikes", new JSONObject().put("userid", "u1").put("type", "1").put("materialid", "s1"));
		fixture.installCourseware();
		open("s1", "c0ffee01");
		await(() -> pages() == 2);
		activity.findViewById(R.id.action_like).performClick();
		await(() -> app.getString(R.string.action_failed).equals(ShadowToast.getTextOfLatestToast()));
		// After a failed like the button stays on, so the user can try again.
		assertTrue(activity.findViewById(R.id.action_like).isEnabled());
	}

	@Test
	public void opensCommentsAndDetailsOfTheCourseware() throws Exception {
		fixture.installCourseware();
		open("s1", "c0ffee01");
		await(() -> pages() == 2);
		activity.findViewById(R.id.action_comment).performClick();
		Intent comments = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		// Comments are opened with type 3 and the courseware's server id.
		assertEquals(3, comments.getIntExtra("key_type", 0));
		assertEquals("s1", comments.getStringExtra("key_id"));
		activity.findViewById(R.id.action_detail).performClick();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(CoursewareDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("c0ffee01", details.getStringExtra("key_uuid"));
		// the content page's pictures open in the preview
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		// Idling the main looper lets the pager create the view for the selected page before its
		// children are searched.
		ShadowLooper.idleMainLooper();
		ContentPlayerLayout page = null;
		// The pager can hold views for several pages; the last ContentPlayerLayout found among its
		// children is the one checked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof ContentPlayerLayout) {
				page = (ContentPlayerLayout) pager.getChildAt(i);
			}
		}
		assertEquals("One", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
		// Clicking the page's first picture opens the preview with paths into the unpacked folder.
		page.mImageGallery.performItemClick(null, 0, 0);
		Intent preview = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getStringArrayListExtra("key_preview_images").get(0).endsWith("c0ffee01/p1apple.png"));
	}

	@Test
	public void aCoursewarePromotionOpensThePlayerWithItsId() {
		// A type 1 promotion carries a courseware server id, which the promotion screen hands on
		// to the player.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_home",
				"{\"promotion\":{\"cover\":\"\",\"type\":1,\"title\":\"Counting\",\"reason\":\"New\",\"id\":\"s1\"}}").commit();
		PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class).setup().get();
		promotion.findViewById(R.id.action_detail).performClick();
		Intent player = shadowOf(promotion).getNextStartedActivity();
		assertEquals(CoursewarePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("s1", player.getStringExtra("key_server_id"));
	}

	@Test
	public void closesWithoutAnIdAndAsksAGuestToLogIn() throws Exception {
		// With neither id the player shows a toast and closes at once.
		open(null, null);
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.courseware_not_found), ShadowToast.getTextOfLatestToast());

		fixture.installCourseware();
		// Without a stored user token the user counts as a guest, so favouriting asks for a login
		// instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("key_user_token").commit();
		open("s1", "c0ffee01");
		await(() -> pages() == 2);
		activity.findViewById(R.id.action_favorite).performClick();
		assertEquals(LoginDialogActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
