/*
 * Drives the account screens end to end against the server that the base class starts, with one
 * extra gift card for user u1 in the data file. Each test logs in through the login screen, then
 * works a screen by typing into fields and clicking. It then checks up to three places: what the
 * screen shows, the u1 row in the local user table, and the record the server keeps. Robolectric
 * only records a screen started for a result, so the tests start that screen themselves with
 * start() and pass its result back with receiveResult().
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.db.RedKangarooDbHelper;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account page: view it, change the avatar, edit the profile, change the password (jobs B1-B4). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AccountTestBase {

	/**
	 * The text goes after USERS inside the outer braces of the data file, so it must begin with a
	 * comma.
	 */
	@Override
	String data() {
		// GC7 belongs to u1, has outdate 0 and a closetime later than its activatetime, so the
		// account page should list it as the user's card.
		return ",\"giftcards\":[{\"id\":\"GC7\",\"type\":1,\"password\":\"777777\",\"uid\":\"u1\",\"utype\":0,"
				+ "\"activatetime\":1700000000000,\"closetime\":4100000000000,\"outdate\":0}]";
	}

	/**
	 * The test takes the login screen finishing as the sign that the login succeeded, and waits
	 * for it before the account screen opens.
	 */
	private AccountActivity openAccount() throws Exception {
		await(logIn("alice", "secret1")::isFinishing);
		return start(AccountActivity.class);
	}

	private String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads one column of u1's row through the content provider; if the row is missing, moveToNext
	 * returns false and getString throws.
	 */
	private String stored(String column) {
		Cursor c = app.getContentResolver().query(FamilyContract.User.CONTENT_URI, new String[] { column },
				"u_user_id =?", new String[] { "u1" }, null);
		c.moveToNext();
		String value = c.getString(0);
		c.close();
		return value;
	}

	@Test
	public void accountPageShowsTheUserAndTheirCard() throws Exception {
		AccountActivity account = openAccount();
		assertEquals("Alice", shown(account, R.id.nick_name));
		assertEquals("alice@example.org", shown(account, R.id.email));
		// The card view appears only once the server's reply has been handled on the main looper,
		// so the test waits for it instead of asserting at once.
		await(() -> account.findViewById(R.id.gift_card_view).getVisibility() == View.VISIBLE);
		assertEquals("GC7", shown(account, R.id.gift_card_id));
		assertEquals("GC7", RedKangaroo.getInstance().getCurrentUser().currentMember.id);
	}

	/**
	 * The test writes the camera's output itself, a small JPEG at user_avatar.jpg in the scratch
	 * folder, because no camera app runs. Both results come back with null data, so the screen has
	 * to find the picture by that path.
	 */
	@Test
	public void photoTakenAndCroppedBecomesTheAvatar() throws Exception {
		AccountActivity account = openAccount();
		account.findViewById(R.id.user_avatar).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.action_take_photo).performClick();
		Intent camera = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		File photo = new File(AppUtils.getStorageDir(app), "user_avatar.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(account).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK, null);

		awaitToast(text(R.string.update_success));
		String avatar = RedKangaroo.getInstance().getCurrentUser().headPortrait;
		assertTrue(avatar, avatar.startsWith("http://server.example:8080/files/uploads/"));
		assertEquals(avatar, stored("u_avatar"));
		try (InputStream in = new URL(avatar).openStream()) {
			// The byte count matches the photo the test wrote, so that file reaches the server
			// unchanged.
			assertEquals(photo.length(), in.readAllBytes().length);
		}
		// One avatar change stores exactly one file on the server.
		assertEquals(1, new File(filesDir, "uploads").list().length);
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
	}

	/** The place tables come from raw/init, which the splash screen runs into the database. */
	private void loadPlaces() throws Exception {
		// Each line of raw/init is run as one statement, so a statement split across lines would
		// fail here. Without these tables the place spinners never get past one entry, and
		// choose() times out.
		SQLiteDatabase db = RedKangarooDbHelper.getInstance(app).getWritableDatabase();
		BufferedReader in = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.init)));
		for (String sql; (sql = in.readLine()) != null;) {
			db.execSQL(sql);
		}
		in.close();
	}

	private void choose(Spinner spinner, String name) throws Exception {
		// Waits for more than one entry, meaning the list has been filled from the place tables.
		await(() -> spinner.getCount() > 1);
		// There is no break, so when names repeat the last match wins.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (name.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
			}
		}
		// The selection reaches the screen's listener only through layout, and the lists below it
		// are filled from that choice. The next choose() can only run once this one has settled.
		await(() -> name.equals(spinner.getSelectedItem().toString()));
	}

	@Test
	public void editedProfileIsSavedAndShownOnTheAccountPage() throws Exception {
		loadPlaces();
		AccountActivity account = openAccount();
		account.findViewById(R.id.user_editor).performClick();
		Intent edit = shadowOf(account).getNextStartedActivityForResult().intent;
		EditUserInfoActivity editor = start(EditUserInfoActivity.class);
		choose((Spinner) editor.findViewById(R.id.spinner_province), "Beijing");
		choose((Spinner) editor.findViewById(R.id.spinner_city), "Beijing");
		choose((Spinner) editor.findViewById(R.id.spinner_district), "Chaoyang");
		type(editor, R.id.nick_name, "Ally");
		type(editor, R.id.email, "alice-at-example");
		editor.findViewById(R.id.action_save).performClick();
		// A malformed address gives a toast, and the editor stays open.
		assertEquals(text(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

		type(editor, R.id.email, "ally@example.org");
		editor.findViewById(R.id.action_save).performClick();
		await(editor::isFinishing);
		assertEquals(text(R.string.update_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Chaoyang", server.store().find("users", "id", "u1").getString("district"));
		shadowOf(account).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		assertEquals("Ally", shown(account, R.id.nick_name));
		assertEquals("ally@example.org", shown(account, R.id.email));
		assertEquals("Beijing", shown(account, R.id.province));
		// The district shows in the view with id country.
		assertEquals("Chaoyang", shown(account, R.id.country));
	}

	@Test
	public void passwordChangesOnlyWithTheRightOldOne() throws Exception {
		openAccount();
		ChangePasswordActivity change = start(ChangePasswordActivity.class);
		type(change, R.id.old_password, "guess99");
		type(change, R.id.new_password, "secret9");
		type(change, R.id.reenter_password, "secret9");
		change.findViewById(R.id.action_save).performClick();
		// The failure toast is the string resource followed by the reason the server sent back.
		awaitToast(text(R.string.change_password_failed) + "wrong password");

		// Only the old password is typed again; both new-password fields still hold secret9.
		type(change, R.id.old_password, "secret1");
		change.findViewById(R.id.action_save).performClick();
		await(change::isFinishing);
		assertEquals(text(R.string.change_password_success), ShadowToast.getTextOfLatestToast());
		// The local table keeps a salted hash, while the server's record holds the new password as
		// text.
		assertTrue(isHashOf(stored("u_password"), "secret9"));
		assertEquals("secret9", server.store().find("users", "id", "u1").getString("password"));
	}
}
