/*
 * Robolectric tests for logging in, registering, QQ and WeChat sign-in with account binding, and
 * password reset. The screens, server and helpers (start, logIn, type, await, awaitToast, text,
 * isHashOf) come from AccountTestBase. Each test checks the outcome in three places: RedKangaroo's
 * current user, the default preferences, and the user row the app writes through the
 * FamilyContract.User content provider. QQ and WeChat identities are injected through the static
 * identity fields of Tencent and Wechat. signOutOfSdks resets those fields after every test and
 * logs QQAuth out, so a social identity from one test does not reach the next.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.wechat.friends.Wechat;

import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, QQ/WeChat sign-in with binding, forgotten password (jobs A3-A6). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestBase {

	/**
	 * Clears both injected identities and logs out the QQAuth instance, because these are static
	 * and would otherwise keep a later test signed in.
	 */
	@After
	public void signOutOfSdks() {
		Tencent.identity = null;
		QQAuth.createInstance("YOUR_QQ_APP_ID", app).logout(app);
		Wechat.identity = null;
	}

	private String storedName(String userId) {
		return stored(userId, "u_name");
	}

	/**
	 * Reads one column of the local user row whose u_user_id matches; it takes the first row only,
	 * returns null when none exists and closes the cursor either way.
	 */
	private String stored(String userId, String column) {
		Cursor c = app.getContentResolver().query(FamilyContract.User.CONTENT_URI, new String[] { column },
				"u_user_id =?", new String[] { userId }, null);
		String name = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return name;
	}

	@Test
	public void memberLogsInFromTheEntryScreen() throws Exception {
		EntryActivity entry = start(EntryActivity.class);
		// The entry screen's member-login button only opens LoginActivity; the login itself is
		// then done by the logIn helper.
		entry.findViewById(R.id.login_by_zhong_shao).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

		LoginActivity login = logIn("alice@example.org", "secret1");
		await(login::isFinishing);
		assertEquals("alice", RedKangaroo.getInstance().getCurrentUser().name);
		assertEquals("u1", PreferenceManager.getDefaultSharedPreferences(app).getString("key_default_user_id", null));
		assertEquals("alice", storedName("u1"));
		assertEquals("Alice", stored("u1", "u_nick_name"));
		// The stored password is compared with isHashOf rather than with the plain text "secret1".
		assertTrue(isHashOf(stored("u1", "u_password"), "secret1"));
		// A successful login just finishes the screen and starts nothing after it.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void screenNeedingAUserLeadsThroughTheLoginDialogToTheEntryScreen() throws Exception {
		// A screen that needs a user opens LoginDialogActivity when nobody is logged in.
		AppsActivity apps = start(AppsActivity.class);
		assertEquals(LoginDialogActivity.class.getName(),
				shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
		LoginDialogActivity dialog = start(LoginDialogActivity.class);
		dialog.findViewById(R.id.action_login).performClick();
		assertEquals(EntryActivity.class.getName(),
				shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		// The dialog's login button both opens the entry screen and sets RESULT_OK for the screen
		// that asked.
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
	}

	@Test
	public void loginTellsEmptyFieldsUnknownUserAndWrongPasswordApart() throws Exception {
		LoginActivity login = logIn("", "secret1");
		// An empty user name is caught on the device, so the toast is already there with no await.
		assertEquals(text(R.string.username_email_null), ShadowToast.getTextOfLatestToast());

		type(login, R.id.username_email, "nobody");
		login.findViewById(R.id.login).performClick();
		// The unknown name and the wrong password come back from the server as two different
		// toasts; after both, the button is enabled again and no user is set.
		awaitToast(text(R.string.invalid_username_email));
		type(login, R.id.username_email, "alice");
		type(login, R.id.password, "wrong99");
		login.findViewById(R.id.login).performClick();
		awaitToast(text(R.string.invalid_password));
		assertTrue(login.findViewById(R.id.login).isEnabled());
		assertNull(RedKangaroo.getInstance().getCurrentUser());
	}

	@Test
	public void registeringLogsTheNewUserIn() throws Exception {
		// MainActivity is built first so that its nick_name view can show the new user after
		// registration.
		MainActivity main = start(MainActivity.class);
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.user_name, "bobby");
		type(register, R.id.password, "secret3");
		type(register, R.id.reenter_password, "secret3");
		type(register, R.id.email, "bob@example.org");
		register.findViewById(R.id.register).performClick();
		await(register::isFinishing);
		assertEquals("bobby", RedKangaroo.getInstance().getCurrentUser().name);
		// The new user's id is assigned by the server, so it is read from the current user before
		// querying the local row.
		assertEquals("bobby", storedName(RedKangaroo.getInstance().getCurrentUser().userId));
		assertTrue(isHashOf(stored(RedKangaroo.getInstance().getCurrentUser().userId, "u_password"), "secret3"));
		assertEquals("bobby", ((TextView) main.findViewById(R.id.nick_name)).getText().toString());
	}

	@Test
	public void registerTellsTakenNameTakenMailAndMismatchedPasswordsApart() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.user_name, "alice");
		type(register, R.id.password, "secret3");
		type(register, R.id.reenter_password, "secret4");
		type(register, R.id.email, "alice@example.org");
		register.findViewById(R.id.register).performClick();
		// Mismatched passwords are rejected locally before any request, so this toast needs no
		// await.
		assertEquals(text(R.string.password_inconsistent), ShadowToast.getTextOfLatestToast());

		type(register, R.id.reenter_password, "secret3");
		register.findViewById(R.id.register).performClick();
		// With both the name and the mail taken, the name error is reported; only after the name
		// changes does the duplicate mail show.
		awaitToast(text(R.string.duplicate_user_name));
		type(register, R.id.user_name, "alice2");
		register.findViewById(R.id.register).performClick();
		awaitToast(text(R.string.duplicate_email));
		assertTrue(register.findViewById(R.id.register).isEnabled());
		assertNull(RedKangaroo.getInstance().getCurrentUser());
	}

	@Test
	public void qqUserWithoutMemberAccountBindsOne() throws Exception {
		// A QQ identity with openid q7 and no linked member account.
		Tencent.identity = new JSONObject().put("openid", "q7").put("nickname", "Qiu").put("gender", "女");
		EntryActivity entry = start(EntryActivity.class);
		entry.findViewById(R.id.login_by_qq).performClick();
		// Waits for the entry screen to ask for binding; the current user is already set from the
		// QQ profile at that point.
		await(() -> shadowOf(entry).peekNextStartedActivityForResult() != null);
		Intent bind = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals(BindZSDialogActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals("Qiu", RedKangaroo.getInstance().getCurrentUser().nickname);

		BindZSDialogActivity dialog = start(BindZSDialogActivity.class);
		type(dialog, R.id.email, "qiu@example.org");
		type(dialog, R.id.user_name, "qiuqiu");
		type(dialog, R.id.password, "secret5");
		dialog.findViewById(R.id.action_bind).performClick();
		// The bind dialog finishes at once when tapped, and its result is handed back to the entry
		// screen by hand.
		assertTrue(dialog.isFinishing());
		shadowOf(entry).receiveResult(bind, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		await(entry::isFinishing);
		assertEquals(text(R.string.bind_zs_success), ShadowToast.getTextOfLatestToast());
		// The local user row now carries the member name chosen in the dialog.
		assertEquals("qiuqiu", storedName(RedKangaroo.getInstance().getCurrentUser().userId));
	}

	@Test
	public void boundWechatUserSignsIn() throws Exception {
		// The test expects WeChat openid w2 to resolve to the existing member u2, so sign-in ends
		// without binding.
		Wechat.identity = new PlatformDb("w2", "Wendy", null, "女");
		EntryActivity entry = start(EntryActivity.class);
		entry.findViewById(R.id.login_by_wechat).performClick();
		await(entry::isFinishing);
		assertEquals("u2", RedKangaroo.getInstance().getCurrentUser().userId);
		// An account that signed in through WeChat gets no change-password button.
		assertEquals(View.INVISIBLE, start(AccountActivity.class).findViewById(R.id.action_change_password).getVisibility());
	}

	@Test
	public void forgottenPasswordIsMailedForAKnownAddressOnly() throws Exception {
		ResetPasswordActivity reset = start(ResetPasswordActivity.class);
		type(reset, R.id.email, "carol@example.org");
		reset.findViewById(R.id.reset_password).performClick();
		// An unknown address fails with a toast and the screen stays open for another try.
		awaitToast(text(R.string.reset_failed));

		type(reset, R.id.email, "alice@example.org");
		reset.findViewById(R.id.reset_password).performClick();
		await(reset::isFinishing);
		assertEquals(text(R.string.reset_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		// Exactly one mail is queued for the known address, and the screen moves on to
		// LoginActivity.
		assertEquals(1, server.store().filter("mails", "to", "alice@example.org").size());
	}
}
