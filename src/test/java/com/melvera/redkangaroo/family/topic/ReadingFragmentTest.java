/*
 * Seeds the test server with one user, one book category and two books, one of them collected by
 * the user, and clears the app's local book and history tables before each test. Setup opens the
 * main screen, switches to the reading tab and waits for the new-books grid to fill. The tests
 * then switch sub-tabs with radio buttons and check the rows and the intents that taps start.
 */
package com.melvera.redkangaroo.family.topic;

import static com.melvera.redkangaroo.family.MediaFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.BookCategoryDetailActivity;
import com.melvera.redkangaroo.family.activity.BookDetailActivity;
import com.melvera.redkangaroo.family.activity.MainActivity;
import com.melvera.redkangaroo.family.activity.ReaderActivity;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.net.ReadingHistoryTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The reading tab: new and classic books, the library of categories, favourites, reading history. */
@RunWith(RobolectricTestRunner.class)
public class ReadingFragmentTest {
	/**
	 * b1 is newer (createtime 2 against 1) and has more likes (9 against 4); one test reorders the
	 * classic list by raising b2's likes.
	 */
	private static final String DATA = "{'users':[{'id':'u1','name':'mum'}],"
			+ "'bookcategories':[{'id':'c1','name':'Animals','cover':'','desc':'pets'}],"
			+ "'books':[" + book("b1", "The Cat", 2, 9) + "," + book("b2", "The Dog", 1, 4) + "],"
			+ "'bookcollects':[{'userid':'u1','bid':'b2'}]}";

	private final MediaFixture fixture = new MediaFixture();
	private FragmentActivity activity;
	private View tab;

	/**
	 * Only id, name, createtime and like vary; every book sits in category c1, named Animals.
	 */
	private static String book(String id, String name, long createTime, int likes) {
		return "{'id':'" + id + "','name':'" + name + "','author':'Ann','bookcid':'c1','category':'Animals','cover':'',"
				+ "'abstraction':'','onsaletime':1,'issn':'978','age':'3-6','year':2015,'month':1,'downloadurl':'','dislike':0,"
				+ "'publish':'Kite','publishtime':1420070400000,'price':0,'createtime':" + createTime + ",'like':" + likes + "}";
	}

	@Before
	public void start() throws Exception {
		fixture.start(DATA);
		// the app's database stays open from one test to the next: start from no local books
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.delete(FamilyContract.Book.CONTENT_URI, null, null);
		resolver.delete(FamilyContract.ReadingHistory.CONTENT_URI, null, null);
		// the main screen's reading tab
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(activity.getString(R.string.e_reading));
		// FragmentTabHost commits the tab switch as a pending transaction, so the main looper is
		// run before the fragment is looked up by its tag.
		ShadowLooper.idleMainLooper();
		tab = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.e_reading)).getView();
		// the new books come once the service is connected; the other tabs load when chosen
		GridView newGrid = tab.findViewById(R.id.new_grid);
		await(() -> newGrid.getAdapter().getCount() == 2);
	}

	@After
	public void stop() {
		fixture.stop();
	}

	/**
	 * Builds a fresh row view through the adapter, so the title can be read even for a row the
	 * grid hasn't laid out.
	 */
	private String title(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.book_title)).getText().toString();
	}

	/**
	 * Uses the position as the item id too; returns the next started intent, or null if the tap
	 * started nothing.
	 */
	private Intent tap(GridView grid, int position) {
		grid.performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void newAndClassicBooksOpenTheirDetails() throws Exception {
		GridView newGrid = tab.findViewById(R.id.new_grid);
		assertEquals("The Cat", title(newGrid, 0));
		Intent detail = tap(newGrid, 1);
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("b2", detail.getStringExtra("key_book_id"));
		// loading the new books again replaces them rather than adding to them
		fixture.server.store().find("books", "id", "b1").put("name", "The Cats");
		tab.findViewById(R.id.action_refresh_new).performClick();
		// The reload must pick up the server-side rename of b1 before the count is checked.
		await(() -> "The Cats".equals(title(newGrid, 0)));
		assertEquals(2, newGrid.getAdapter().getCount());

		// Raising The Dog's likes from 4 to 20 puts it above The Cat's 9, so it must lead the
		// classic list, which loads after this change.
		fixture.server.store().find("books", "id", "b2").put("like", 20);
		tab.findViewById(R.id.rb_classic).performClick();
		GridView classic = tab.findViewById(R.id.classic_grid);
		await(() -> classic.getAdapter().getCount() == 2);
		assertEquals("The Dog", title(classic, 0));
	}

	@Test
	public void theLibraryOpensACategory() throws Exception {
		tab.findViewById(R.id.rb_library).performClick();
		GridView categories = tab.findViewById(R.id.book_category);
		await(() -> categories.getAdapter().getCount() == 1);
		Intent category = tap(categories, 0);
		assertEquals(BookCategoryDetailActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("c1", category.getStringExtra("key_book_category_id"));
		assertEquals("Animals", category.getStringExtra("key_book_category_name"));
	}

	@Test
	public void favouritesAreTheUsersCollectedBooks() throws Exception {
		// the app's database stays open from test to test: no book cached as a favourite before
		activity.getContentResolver().delete(FamilyContract.Book.CONTENT_URI, null, null);
		tab.findViewById(R.id.rb_favorite).performClick();
		// The favourites grid sits inside a PullToRefreshGridView; position 0 here is the first
		// book, u1's collected b2.
		GridView favorites = ((PullToRefreshGridView) tab.findViewById(R.id.ptr_favorite)).getRefreshableView();
		await(() -> favorites.getAdapter().getCount() == 1);
		assertEquals("The Dog", title(favorites, 0));
		assertEquals("b2", tap(favorites, 0).getStringExtra("key_book_id"));

		// a favourite added on a book's page reloads the tab
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
				new Intent().putExtra("key_book_id", "b1")).setup().get();
		// Waits until the detail page for b1 shows its title before the favourite button is
		// pressed.
		await(() -> "The Cat".equals(((TextView) detail.findViewById(R.id.book_title)).getText().toString()));
		detail.findViewById(R.id.action_favorite).performClick();
		// The favourites tab is still open and must reload by itself to two books, b2 and the
		// newly added b1.
		await(() -> favorites.getAdapter().getCount() == 2);
	}

	@Test
	public void historyReopensABookAtItsPage() throws Exception {
		// A local book row for b1, with its bk_ columns filled, is put in place because setup
		// emptied the book table before this test.
		ContentValues book = new ContentValues();
		book.put("bk_book_id", "b1");
		book.put("bk_name", "The Cat");
		book.put("bk_author", "Ann");
		book.put("bk_issn", "978-1");
		activity.getContentResolver().insert(FamilyContract.Book.CONTENT_URI, book);
		// Calling run() runs the task on the test thread, so b1 is recorded as read up to page 5
		// before the tab is opened.
		new ReadingHistoryTask(activity, "b1", 5).run();

		tab.findViewById(R.id.rb_reading_history).performClick();
		GridView history = tab.findViewById(R.id.reading_history);
		await(() -> history.getAdapter().getCount() == 1);
		assertEquals("The Cat", title(history, 0));
		Intent reader = tap(history, 0);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("b1", reader.getStringExtra("key_id"));
		// getIntExtra falls back to 1 here, so a missing start page would fail as 1 rather than
		// match 5.
		assertEquals(5, reader.getIntExtra("key_start_page", 1));
	}
}
