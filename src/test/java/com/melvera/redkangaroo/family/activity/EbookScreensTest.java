/*
 * Drives the e-book list and the e-book reader against a MediaFixture loaded with one two-page
 * book. It checks the extras the list hands to the reader, page-by-page audio playback, and the
 * hand-off to speech evaluation. Before each test the fixture starts with DATA and both pages'
 * audio sources are registered with the shadow media player; after each test the fixture stops.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.MediaFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** English e-books: the list, and a book's pages read aloud one after the other. */
@RunWith(RobolectricTestRunner.class)
public class EbookScreensTest {
	/**
	 * One book, e1, with two pages built by page(). Each page carries a relative audio path, and
	 * the test expects the player to receive it joined to the host used in audio().
	 */
	private static final String DATA = "{'ebooks':[{'id':'e1','title':'Hello','cover':'http://server.example:8080/files/e1.png',"
			+ "'buy_url':'http://server.example:8080/buy','orientation':'portrait','pages':[" + page(1) + "," + page(2) + "]}]}";

	private final MediaFixture fixture = new MediaFixture();

	private static String page(int n) {
		// Page n gets its own thumbnail, the audio path /e1/n.mp3 and a single text item whose
		// text is "Page n" and whose text_id is n.
		return "{'type':1,'thumbnail':'http://server.example:8080/files/p" + n + ".png','audio':'/e1/" + n + ".mp3',"
				+ "'content':[{'text_id':'" + n + "','text':'Page " + n + "','begin':0,'end':1}]}";
	}

	/** Where the app plays a page's audio from. */
	private static DataSource audio(int page) {
		return DataSource.toDataSource("http://media.example/e1/" + page + ".mp3");
	}

	@Before
	public void start() throws Exception {
		fixture.start(DATA);
		for (int page = 1; page <= 2; page++) {
			// Robolectric's shadow player has to know a data source before the app sets it. Each
			// page is given a 1000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(audio(page), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	@After
	public void stop() {
		fixture.stop();
	}

	@Test
	public void theEbookListOpensABookWithItsNameAndOrientation() throws Exception {
		AllEBookActivity activity = Robolectric.buildActivity(AllEBookActivity.class).setup().get();
		GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.ebook_grid)).getRefreshableView();
		// The list fills asynchronously, so the test waits for the single book before building and
		// clicking its row.
		await(() -> grid.getAdapter().getCount() == 1);

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EbookDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("e1", next.getStringExtra("id"));
		assertEquals("Hello", next.getStringExtra("name"));
		assertEquals("portrait", next.getStringExtra("orientation"));
	}

	@Test
	public void anEbookPlaysItsPagesInTurn() throws Exception {
		Intent intent = new Intent().putExtra("id", "e1").putExtra("name", "Hello").putExtra("orientation", "portrait");
		EbookDetailActivity activity = Robolectric.buildActivity(EbookDetailActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.preview_pager);
		// Playback is awaited only after the pager holds both pages, and the first source must be
		// page 1's audio.
		await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		await(() -> activity.mediaPlayer.isPlaying());
		assertEquals(audio(1), shadowOf(activity.mediaPlayer).getDataSource());

		// the end of page 1's audio turns to page 2, whose audio plays next
		shadowOf(activity.mediaPlayer).invokeCompletionListener();
		// Item 1 is the second page, since pager positions start at 0.
		assertEquals(1, pager.getCurrentItem());
		await(() -> audio(2).equals(shadowOf(activity.mediaPlayer).getDataSource()) && activity.mediaPlayer.isPlaying());

		// the page's text and audio go to pronunciation practice
		activity.findViewById(R.id.action_speech).performClick();
		Intent speech = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpeechEvaluationActivity.class.getName(), speech.getComponent().getClassName());
		// The expected text is the page's only text item followed by one space.
		assertEquals("Page 2 ", speech.getStringExtra("text"));
		assertEquals("http://media.example/e1/2.mp3", speech.getStringExtra("audio"));
	}
}
