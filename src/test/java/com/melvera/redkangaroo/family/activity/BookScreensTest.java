/*
 * Drives the picture book screens against MediaFixture's server, seeded with one category, two
 * books and one comment. Before each test the server starts, the local book, reading history and
 * reading fingerprint rows are deleted, and u1 is made the current user. Each test opens a screen
 * with the extras it reads and awaits a visible change while the server answers. It then checks
 * the server store, the content provider rows and the toasts. The reader tests also feed page
 * script alerts to the WebChromeClient and a load error to the WebViewClient. The last test runs a
 * stored reading through MessageService's start command.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.MediaFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.ReadingFootPrintTask;
import com.melvera.redkangaroo.family.service.MessageService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Picture books: a category's books, a book's details, its comments, the reader. */
@RunWith(RobolectricTestRunner.class)
public class BookScreensTest {
	/**
	 * The one seeded comment is on b1 by user u2, so in the comment test the posted comment is the
	 * only one with userid u1.
	 */
	private static final String DATA = "{'users':[{'id':'u1','name':'mum'}],"
			+ "'bookcategories':[{'id':'c1','name':'Animals','cover':'http://server.example:8080/files/c1.png','desc':'pets'}],"
			+ "'books':[" + book("b1", "The Cat", 2) + "," + book("b2", "The Dog", 1) + "],"
			+ "'bookcomments':[{'id':'m1','bookid':'b1','userid':'u2','username':'dad','content':'Nice','publishTime':1420070400000}]}";

	private final MediaFixture fixture = new MediaFixture();

	/**
	 * Every book is in category c1. createTime is 2 for b1 and 1 for b2, and the category test
	 * expects b1 at position 0. The reader loads downloadurl with the page number appended.
	 */
	private static String book(String id, String name, long createTime) {
		return "{'id':'" + id + "','name':'" + name + "','author':'Ann','bookcid':'c1','category':'Animals',"
				+ "'cover':'http://server.example:8080/files/" + id + ".png','abstraction':'About " + name + "',"
				+ "'onsaletime':1,'issn':'978-" + id + "','createtime':" + createTime + ",'page':12,'age':'3-6','year':2015,"
				+ "'month':1,'downloadurl':'http://server.example:8080/files/reader.html?id=" + id + "','price':0,"
				+ "'publish':'Kite','publishtime':1420070400000,'like':3,'dislike':0}";
	}

	@Before
	public void start() throws Exception {
		fixture.start(DATA);
		// the app's database stays open from one test to the next: start from no local rows
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (Uri table : new Uri[] { FamilyContract.Book.CONTENT_URI, FamilyContract.ReadingHistory.CONTENT_URI,
				FamilyContract.ReadingFingerprint.CONTENT_URI }) {
			resolver.delete(table, null, null);
		}
		UserInfo3 user = new UserInfo3();
		user.userId = "u1";
		user.name = "mum";
		// The server entries these tests filter on, such as comments and read logs, are expected
		// to carry this user id u1.
		RedKangaroo.getInstance().setCurrentUser(user);
	}

	@After
	public void stop() {
		fixture.stop();
	}

	private static <T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Counts the rows that match the selection; args may be empty when the selection is null.
	 */
	private static int count(Uri table, String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void aCategoryListsItsBooksAndATapOpensTheBook() throws Exception {
		Intent intent = new Intent().putExtra("key_book_category_id", "c1").putExtra("key_book_category_name", "Animals");
		BookCategoryDetailActivity activity = open(BookCategoryDetailActivity.class, intent).get();
		GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.ptr_detail)).getRefreshableView();
		// Waits until both books of c1 are listed before the tap; position 0 must start
		// BookDetailActivity for b1.
		await(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Animals", ((TextView) activity.findViewById(R.id.detail_title)).getText().toString());

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("b1", next.getStringExtra("key_book_id"));
	}

	@Test
	public void bookDetailsShowTheBookAndTheFavouriteIsStored() throws Exception {
		BookDetailActivity activity = open(BookDetailActivity.class, new Intent().putExtra("key_book_id", "b1")).get();
		TextView title = activity.findViewById(R.id.book_title);
		await(() -> "The Cat".equals(title.getText().toString()));
		assertEquals("Kite", ((TextView) activity.findViewById(R.id.publisher)).getText().toString());
		assertEquals("3", ((TextView) activity.findViewById(R.id.like_num)).getText().toString());

		activity.findViewById(R.id.action_favorite).performClick();
		// The store, the toast and the local bk_favorite flag are checked only once the button is
		// enabled again.
		await(() -> activity.findViewById(R.id.action_favorite).isEnabled());
		assertEquals(1, fixture.server.store().filter("bookcollects", "bid", "b1").size());
		assertEquals(activity.getString(R.string.favorite_book_added), ShadowToast.getTextOfLatestToast());
		Cursor c = activity.getContentResolver().query(FamilyContract.Book.CONTENT_URI, new String[] { "bk_favorite" },
				"bk_book_id=?", new String[] { "b1" }, null);
		assertTrue(c.moveToNext());
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void anUnknownBookShowsTheEmptyView() throws Exception {
		BookDetailActivity activity = open(BookDetailActivity.class, new Intent().putExtra("key_book_id", "nope")).get();
		await(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
	}

	@Test
	public void bookCommentsAreListedAndANewOneIsPosted() throws Exception {
		Intent intent = new Intent().putExtra("key_type", 2).putExtra("key_id", "b1");
		CommentActivity activity = open(CommentActivity.class, intent).get();
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.comment_list)).getRefreshableView();
		// The adapter also counts the pull-to-refresh header and footer views, so they are
		// subtracted to leave the comments: 1 seeded comment here, 2 after the post.
		await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

		EditText edit = activity.findViewById(R.id.comment_edit);
		// Whitespace only: the hint toast is checked at once, without waiting on the server.
		edit.setText("  ");
		activity.findViewById(R.id.action_post_comment).performClick();
		assertEquals(activity.getString(R.string.comment_content_hint), ShadowToast.getTextOfLatestToast());

		edit.setText("Lovely pictures");
		activity.findViewById(R.id.action_post_comment).performClick();
		await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		assertEquals("Lovely pictures", fixture.server.store().filter("bookcomments", "userid", "u1").get(0).optString("content"));
		assertEquals("", edit.getText().toString());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.comment_success)));
	}

	@Test
	public void theReaderLikesTheBookAndStoresThePageItIsOn() throws Exception {
		Intent intent = new Intent().putExtra("key_id", "b1").putExtra("key_start_page", 2);
		ActivityController<ReaderActivity> controller = open(ReaderActivity.class, intent);
		ReaderActivity activity = controller.get();
		WebView web = activity.findViewById(R.id.web_reader);
		await(() -> "The Cat".equals(((TextView) activity.findViewById(R.id.book_title)).getText().toString()));
		// Start page extra 2 becomes pn=2 on the book's download URL.
		assertEquals("http://server.example:8080/files/reader.html?id=b1&pn=2", shadowOf(web).getLastLoadedUrl());
		// Opening the reader records one read of b1 in the server store.
		await(() -> fixture.server.store().filter("bookreads", "bid", "b1").size() == 1);

		activity.findViewById(R.id.action_like).performClick();
		await(() -> count(FamilyContract.Book.CONTENT_URI, "bk_book_id=? AND c_good=4", "b1") == 1);
		assertFalse(activity.findViewById(R.id.action_like).isEnabled());

		// the page script reports the pages it shows
		for (String message : new String[] { "page_total:12", "goToPage:2", "goToPage:3", "goToPage:5" }) {
			// Sent in order: a total of 12 pages, then pages 2, 3 and 5. Afterwards the history
			// should start at page 5, and the fingerprint should span pages 2 to 5 with 3 pages
			// counted.
			web.getWebChromeClient().onJsAlert(web, null, message, jsResult());
		}
		// The history and fingerprint rows are awaited only after the reader has gone through
		// pause, stop and destroy.
		controller.pause().stop().destroy();
		await(() -> count(FamilyContract.ReadingHistory.CONTENT_URI, "rh_book_id=? AND rh_start_page=5", "b1") == 1);
		await(() -> count(FamilyContract.ReadingFingerprint.CONTENT_URI, "rf_isbn=? AND rf_startpos=2 AND rf_endpos=5 AND rf_pagecount=3", "b1") == 1);
	}

	@Test
	public void aSecondLikeIsRefusedAndTheButtonComesBack() throws Exception {
		// Seeds a like of b1 by u1 with type 0 already in the store, so the reader's like is
		// refused with action_failed and the button is enabled again.
		fixture.server.store().add("ilikes", new JSONObject().put("userid", "u1").put("type", "0").put("materialid", "b1"));
		ReaderActivity activity = open(ReaderActivity.class, new Intent().putExtra("key_id", "b1")).get();
		await(() -> "The Cat".equals(((TextView) activity.findViewById(R.id.book_title)).getText().toString()));
		activity.findViewById(R.id.action_like).performClick();
		await(() -> activity.getString(R.string.action_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.findViewById(R.id.action_like).isEnabled());
	}

	@Test
	public void aReaderPageThatCannotLoadShowsTheEmptyView() throws Exception {
		ReaderActivity activity = open(ReaderActivity.class, new Intent().putExtra("key_id", "b1")).get();
		WebView web = activity.findViewById(R.id.web_reader);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The failing URL is the one the reader last
		// loaded.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no network", shadowOf(web).getLastLoadedUrl());
		await(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aStoredReadingIsUploadedAtStartAndThenDropped() throws Exception {
		// Writes one local fingerprint row for b1; its 42 is expected to come back from the server
		// as duation.
		new ReadingFootPrintTask(RuntimeEnvironment.getApplication(), "b1", 1000L, 42, 2, 5, 3, "{\"2\":40,\"5\":2}").run();
		// what SplashActivity asks of the service at every start
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MessageService.class).putExtra("key_message_type", 100);
		// create then startCommand delivers the intent as the system would. Success shows as the
		// fingerprint table emptying and a readlogs entry on the server.
		Robolectric.buildService(MessageService.class, start).create().startCommand(0, 1);
		await(() -> count(FamilyContract.ReadingFingerprint.CONTENT_URI, null) == 0);
		JSONObject log = fixture.server.store().all("readlogs").get(0);
		assertEquals("b1", log.optString("bid"));
		assertEquals("42", log.optString("duation"));
		assertEquals("u1", log.optString("userid"));
	}

	/**
	 * Builds a JsResult through its non-public constructor with a proxy receiver whose methods all
	 * return null, so onJsAlert can confirm or cancel it without effect.
	 */
	private static JsResult jsResult() throws Exception {
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		Constructor<JsResult> constructor = JsResult.class.getDeclaredConstructor(receiver);
		constructor.setAccessible(true);
		return constructor.newInstance(Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver },
				(proxy, method, args) -> null));
	}
}
