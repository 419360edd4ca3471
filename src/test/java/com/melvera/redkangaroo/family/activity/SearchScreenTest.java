/*
 * Robolectric tests of the search screen against the media fixture's server. They cover searching
 * videos, opening a result and keeping the keyword in the search history provider, a story search
 * with no match, an empty keyword, and hot keywords read from the "key_home" preference. Results
 * load asynchronously, so the tests wait with await before they read counts or toasts.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.MediaFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.db.FamilyContract.SearchHistory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Searching videos and stories, with the hot keywords of the home data and the search history. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
	/**
	 * A fresh fixture per test method, started in start() and stopped in stop().
	 */
	private final MediaFixture fixture = new MediaFixture();

	@Before
	public void start() throws Exception {
		fixture.start();
	}

	@After
	public void stop() {
		fixture.stop();
	}

	/**
	 * History and hot keyword cells are plain TextViews, so the inflated view is cast directly. A
	 * null convertView forces a fresh bind.
	 */
	private static String cell(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
	}

	@Test
	public void searchShowsTheCountOpensAResultAndKeepsTheKeyword() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.keyword_editor)).setText("bear");
		activity.findViewById(R.id.action_search).performClick();
		// The total_result view is checked for null before its visibility, so the wait keeps
		// polling while that view does not yet exist.
		await(() -> activity.findViewById(R.id.total_result) != null
				&& activity.findViewById(R.id.total_result).getVisibility() == View.VISIBLE);
		// "bear" matches one video on the fixture server, hence "1 results".
		assertEquals("1 results", ((TextView) activity.findViewById(R.id.total_result)).getText().toString());

		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.ptr_search_result)).getRefreshableView();
		// Position 1, not 0, reaches the single result, which the next assertion confirms.
		list.performItemClick(null, 1, 1);
		assertEquals("http://media.example/videos/bears.mp4",
				MediaScreensTest.started(activity, VideoPlayer.class).getStringExtra("uri"));

		// The query goes through the content provider, so it reads what the screen stored there.
		Cursor rows = activity.getContentResolver().query(SearchHistory.CONTENT_URI, SearchHistory.PROJECTION, null, null, null);
		assertTrue(rows.moveToNext());
		assertEquals("bear", rows.getString(rows.getColumnIndex("sh_keyword")));
		// Type 0 is the spinner's first choice, which this test never changes.
		assertEquals(0, rows.getInt(rows.getColumnIndex("sh_type")));
		rows.close();
		GridView history = (GridView) activity.findViewById(R.id.history_grid);
		// The history grid refreshes asynchronously after the search, so the wait is needed before
		// the cell is read.
		await(() -> history.getAdapter().getCount() == 1);
		assertEquals("bear", cell(history, 0));

		activity.findViewById(R.id.clear_history).performClick();
		// Clearing empties the adapter at once, with no wait, and also deletes the provider rows.
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(0, activity.getContentResolver().query(SearchHistory.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void storySearchWithoutMatchSaysSo() throws Exception {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((android.widget.Spinner) activity.findViewById(R.id.search_content)).setSelection(1);
		((EditText) activity.findViewById(R.id.keyword_editor)).setText("dragon");
		activity.findViewById(R.id.action_search).performClick();
		// Selection 1 switches the spinner to stories; the toast appears once the empty result
		// arrives.
		await(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyKeywordAsksForOne() {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// The keyword field is left empty, so the search stops before any request is made.
		activity.findViewById(R.id.action_search).performClick();
		assertEquals("Enter a keyword", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hotKeywordsComeFromTheHomeData() throws Exception {
		// The stored home data holds two keywords of type 0 and one of type 1. It is committed
		// before the activity is built so that the screen reads it on start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_home",
				"{\"keywords\":[{\"type\":0,\"keywords\":[\"bear\",\"song\"]},{\"type\":1,\"keywords\":[\"tale\"]}]}").commit();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		GridView hot = (GridView) activity.findViewById(R.id.hotkeywords_grid);
		await(() -> hot.getAdapter().getCount() > 0);
		// Waiting for any cells and then asserting exactly 2 shows that only the type-0 keywords
		// ("bear", "song") are shown for the default spinner choice, without "tale".
		assertEquals(2, hot.getAdapter().getCount());
		assertEquals("bear", cell(hot, 0));
	}
}
