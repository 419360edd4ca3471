/*
 * Test fixture for the media tests. start writes the given JSON, with single quotes turned to
 * double, into a new temporary directory, starts a StubServer on it, enables real service binding
 * and stores the token issued for u1; stop reverses those steps. The static helpers write a
 * picture into the served files and poll the main looper until a condition holds or a grid is
 * fully laid out.
 */
package com.melvera.redkangaroo.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.melvera.redkangaroo.family.network.NetworkManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * For the media tests (videos, stories, H5 games, search): the stand-in server on a data file, the
 * message service bound as Android binds it, and user u1's token stored as the app stores it.
 */
public final class MediaFixture {
	/**
	 * Story s2 gets an empty audio list, and the second H5 game has only a title and an image.
	 */
	public static final String DATA = "{'users':[{'id':'u1','name':'mum'}],"
			+ "'videocategories':[{'id':'v1','name':'Videos','cover':'','desc':''},"
			+ "{'id':'v2','pid':'v1','name':'Cartoons','cover':'','desc':''},{'id':'v3','pid':'v1','name':'Songs','cover':'','desc':''}],"
			+ "'videos':[{'id':'m1','cid':'v2','name':'Bears','path':'/videos/bears.mp4','thumb':'/videos/bears.png','createtime':2},"
			+ "{'id':'m2','cid':'v3','name':'ABC Song','path':'/videos/abc.mp4','thumb':'/videos/abc.png','createtime':1}],"
			+ "'stories':[" + story("s1", "Three Bears", "'/stories/bears.mp3'") + "," + story("s2", "Silent Night", "") + "],"
			+ "'h5games':[{'title':'Puzzle','detail':'http://server.example:8080/files/puzzle.html','image':'','orientation':'landscape'},"
			+ "{'title':'Broken','image':''}]}";

	public StubServer server;

	/**
	 * audio is pasted into the array as it is, so it must be a quoted string or empty:
	 * "'/stories/bears.mp3'" gives one track, and "" gives none.
	 */
	private static String story(String id, String title, String audio) {
		return "{'id':'" + id + "','title':'" + title + "','author':'Ann','column':'tales',"
				+ "'image':['/stories/" + id + "_1.png','/stories/" + id + "_2.png'],'audio':[" + audio + "],'video':[]}";
	}

	public MediaFixture start() throws Exception {
		return start(DATA);
	}

	/** The same on another data file's text (' for "). */
	public MediaFixture start(String json) throws Exception {
		// Each start uses a new temporary directory, so runs share no files; stop does not delete
		// it.
		File dir = Files.createTempDirectory("media").toFile();
		File data = new File(dir, "data.json");
		Files.write(data.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		server = StubServer.start(data, dir);
		System.setProperty("robolectric.bindRealServices", "true");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_user_token", server.store().issueToken("u1")).commit();
		return this;
	}

	public void stop() {
		NetworkManager.getInstance(RuntimeEnvironment.getApplication()).cleanup();
		System.clearProperty("robolectric.bindRealServices");
		server.stop();
	}

	/** Writes a 300x300 picture as c.png into the server's files, served at /files/c.png. */
	public static void writePicture(StubServer server) throws IOException {
		// The picture is all black, since a new TYPE_INT_RGB image starts with zeroed pixels.
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", new File(server.filesDir(), "c.png"));
	}

	/** Waits until all four cells of the grid are laid out with their pictures, and checks it is two cell-rows high. */
	public static void awaitTwoWholeRows(GridView grid) throws InterruptedException {
		// Both conditions are needed: four cells laid out, and the fourth cell's picture loaded.
		await(() -> grid.getChildCount() == 4 && ((ImageView) grid.getChildAt(3).findViewById(R.id.cover)).getDrawable() != null);
		// This holds only if the grid adds no padding or spacing: cells 150 high must give a grid
		// 300 high.
		assertEquals(2 * grid.getChildAt(0).getHeight(), grid.getHeight());
	}

	/** Runs the main looper until done holds (replies come from the server's threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Runs at most 400 rounds of 25 ms, about 10 seconds, before the final check fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}
}
