package com.melvera.redkangaroo.family;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.network.NetworkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * For the books tests: the stand-in server on a data file, the message service bound as Android
 * binds it, and user u1 logged in with a token the server issued.
 */
public final class BooksFixture {
	public static final String DATA = "{'users':[{'id':'u1','name':'mum'}],"
			+ "'bookcategories':[{'id':'c1','name':'Animals','cover':'http://server.example:8080/files/c1.png','desc':'pets'}],"
			+ "'books':[" + book("b1", "The Cat", 2) + "," + book("b2", "The Dog", 1) + "],"
			+ "'bookcomments':[{'id':'m1','bookid':'b1','userid':'u2','username':'dad','content':'Nice','publishTime':1420070400000}],"
			+ "'ebooks':[{'id':'e1','title':'Hello','cover':'http://server.example:8080/files/e1.png','buy_url':'http://server.example:8080/buy',"
			+ "'orientation':'portrait','pages':[" + page(1) + "," + page(2) + "]}]}";

	public StubServer server;

	private static String book(String id, String name, long createTime) {
		return "{'id':'" + id + "','name':'" + name + "','author':'Ann','bookcid':'c1','category':'Animals',"
				+ "'cover':'http://server.example:8080/files/" + id + ".png','abstraction':'About " + name + "',"
				+ "'onsaletime':1,'issn':'978-" + id + "','createtime':" + createTime + ",'page':12,'age':'3-6','year':2015,"
				+ "'month':1,'downloadurl':'http://server.example:8080/files/reader.html?id=" + id + "','price':0,"
				+ "'publish':'Kite','publishtime':1420070400000,'like':3,'dislike':0}";
	}

	private static String page(int n) {
		return "{'type':1,'thumbnail':'http://server.example:8080/files/p" + n + ".png','audio':'/e1/" + n + ".mp3',"
				+ "'content':[{'text_id':'" + n + "','text':'Page " + n + "','begin':0,'end':1}]}";
	}

	public BooksFixture start() throws Exception {
		File dir = Files.createTempDirectory("books").toFile();
		File data = new File(dir, "data.json");
		Files.write(data.toPath(), DATA.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		server = StubServer.start(data, dir);
		System.setProperty("robolectric.bindRealServices", "true");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_user_token", server.store().issueToken("u1")).commit();
		UserInfo3 user = new UserInfo3();
		user.userId = "u1";
		user.name = "mum";
		RedKangaroo.getInstance().setCurrentUser(user);
		return this;
	}

	public void stop() {
		NetworkManager.getInstance(RuntimeEnvironment.getApplication()).cleanup();
		System.clearProperty("robolectric.bindRealServices");
		server.stop();
	}

	/** Runs the main looper until done holds (replies come from the server's threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}
}
