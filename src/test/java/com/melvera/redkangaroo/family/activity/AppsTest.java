/*
 * Tests the recommended-apps screen, from listing to download and install. The data file gets one
 * recommended app whose size and md5 are computed from APK. The same bytes are written to
 * story.apk in the server's files folder, the file the app's url names. One test runs while logged
 * in. The other starts logged out, goes through the login prompt, and hands its result back to the
 * apps screen.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recommended apps: the list, download and install (job B8). */
@RunWith(RobolectricTestRunner.class)
public class AppsTest extends AccountTestBase {

	private static final byte[] APK = "a package".getBytes();

	@Override
	String data() {
		try {
			// Signum 1 keeps the digest positive, and %032x pads it to 32 lowercase hex digits, so
			// a digest that starts with byte 0x0a keeps its leading "0a" instead of shrinking to
			// "a".
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(APK)));
			return ",\"statics\":[{\"name\":\"SoftwafeRecommendAndroid\",\"recommends\":[{\"id\":\"a1\","
					+ "\"packageName\":\"com.example.story\",\"name\":\"Story Time\",\"versionName\":\"1.0\",\"versionCode\":1,"
					+ "\"rating\":4.5,\"author\":\"Kids Co\",\"desc\":\"Stories at bedtime\",\"logo\":\"http://server.example:8080/files/c.png\",\"preview\":\"\","
					+ "\"url\":\"http://server.example:8080/files/story.apk\",\"size\":" + APK.length + ",\"md5\":\"" + md5
					+ "\"}]}]";
		} catch (Exception e) {
			// Every Java platform must offer MD5, so this only turns the checked exception into an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}

	private View row(AppsActivity apps) {
		ExpandableListView list = (ExpandableListView) apps.findViewById(R.id.apps_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// With a null convertView the adapter draws a new view for group 0 on each call, so it
		// reflects the current state; it returns null while the list is empty, which makes it
		// usable as a wait condition.
		return adapter.getGroupCount() == 0 ? null : adapter.getGroupView(0, false, null, list);
	}

	private String button(AppsActivity apps) {
		return ((TextView) row(apps).findViewById(R.id.action_button)).getText().toString();
	}

	@Test
	public void recommendedAppIsDownloadedAndInstalled() throws Exception {
		Files.write(filesDir.toPath().resolve("story.apk"), APK);
		MediaFixture.writePicture(server);
		await(logIn("alice", "secret1")::isFinishing);
		AppsActivity apps = start(AppsActivity.class);
		await(() -> row(apps) != null);
		assertEquals("Story Time", ((TextView) row(apps).findViewById(R.id.app_name)).getText().toString());
		View row = row(apps);
		// a row drawn again gets the app's icon too
		await(() -> ((ImageView) row.findViewById(R.id.app_icon)).getDrawable() != null);
		// Measured at exactly 320 pixels wide; a rating narrower than half that width shows the
		// bar keeps its own size and does not stretch across the row.
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertTrue("five stars, not a row of them", row.findViewById(R.id.app_rating).getMeasuredWidth() < 160);
		assertEquals(text(R.string.download), button(apps));

		row(apps).findViewById(R.id.action_button).performClick();
		// After the first click the button's label changes from download to install once the file
		// is saved.
		await(() -> text(R.string.install).equals(button(apps)));
		row(apps).findViewById(R.id.action_button).performClick();
		Intent install = shadowOf(apps).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is handed the saved copy, whose length must equal the bytes the server
		// served.
		assertEquals(APK.length, new java.io.File(install.getData().getPath()).length());
	}

	@Test
	public void appsAreListedOnceTheUserHasLoggedInFromThePrompt() throws Exception {
		AppsActivity apps = start(AppsActivity.class);
		// With no user logged in, the screen asks for a login through a screen started for a
		// result, so the test waits for that request.
		await(() -> shadowOf(apps).peekNextStartedActivityForResult() != null);
		Intent prompt = shadowOf(apps).getNextStartedActivityForResult().intent;
		LoginDialogActivity dialog = start(LoginDialogActivity.class);
		dialog.findViewById(R.id.action_login).performClick();
		await(logIn("alice", "secret1")::isFinishing);
		shadowOf(apps).receiveResult(prompt, shadowOf(dialog).getResultCode(), null);
		await(() -> row(apps) != null);
		assertEquals("Story Time", ((TextView) row(apps).findViewById(R.id.app_name)).getText().toString());
	}
}
