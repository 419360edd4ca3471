package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import com.melvera.redkangaroo.family.network.NetworkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * What the account tests share: the stand-in server on a data file, MessageService bound as Android
 * binds it when a screen asks, and waiting on the main looper for the replies.
 */
public abstract class AccountTestBase {

	/** alice holds a member account; wendy signed in with WeChat and bound hers. */
	static final String USERS = "\"users\":["
			+ "{\"id\":\"u1\",\"name\":\"alice\",\"password\":\"secret1\",\"nickname\":\"Alice\",\"headPortrait\":null,"
			+ "\"gender\":0,\"born\":2010,\"mailaddress\":\"alice@example.org\",\"province\":null,\"city\":null,"
			+ "\"district\":null,\"point\":\"5\",\"zstoken\":\"zs-u1\"},"
			+ "{\"id\":\"u2\",\"name\":\"wendy\",\"password\":\"secret2\",\"nickname\":\"Wendy\",\"headPortrait\":null,"
			+ "\"gender\":0,\"born\":2011,\"mailaddress\":\"wendy@example.org\",\"province\":null,\"city\":null,"
			+ "\"district\":null,\"point\":\"0\",\"zstoken\":\"zs-u2\",\"openId\":\"WeChat_w2\"}]";

	final Application app = RuntimeEnvironment.getApplication();
	StubServer server;
	File filesDir;

	/** The data file's entries besides the users. */
	String data() {
		return "";
	}

	@Before
	public void startServer() throws Exception {
		File file = File.createTempFile("account", ".json");
		Files.write(file.toPath(), ("{" + USERS + data() + "}").getBytes(StandardCharsets.UTF_8));
		filesDir = Files.createTempDirectory("files").toFile();
		server = StubServer.start(file, filesDir);
		System.setProperty("robolectric.bindRealServices", "true");
		// A spinner tells its listener of a selection on layout, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void stopServer() {
		NetworkManager.getInstance(app).cleanup();
		System.clearProperty("robolectric.bindRealServices");
		System.clearProperty("robolectric.useRealSpinnerSelection");
		server.stop();
	}

	/** Runs posted work until done holds (replies come back from the network threads). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int waited = 0; waited < 10000; waited += 20) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("no answer in time", done.getAsBoolean());
	}

	/** Waits until the latest toast is the given text. */
	static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	<T extends Activity> T start(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Whether a stored password ("salt:hash") is the salted PBKDF2 hash of the password, not its text. */
	static boolean isHashOf(String stored, String password) throws Exception {
		String[] parts = stored.split(":");
		if (parts.length != 2) {
			return false;
		}
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
				new PBEKeySpec(password.toCharArray(), Base64.decode(parts[0], Base64.NO_WRAP), 10000, 256)).getEncoded();
		return Base64.encodeToString(hash, Base64.NO_WRAP).equals(parts[1]);
	}

	String text(int id) {
		return app.getString(id);
	}

	/** Logs in on the member login screen, as the user does. */
	LoginActivity logIn(String name, String password) throws InterruptedException {
		LoginActivity login = start(LoginActivity.class);
		type(login, com.melvera.redkangaroo.family.R.id.username_email, name);
		type(login, com.melvera.redkangaroo.family.R.id.password, password);
		login.findViewById(com.melvera.redkangaroo.family.R.id.login).performClick();
		return login;
	}
}
