/*
 * Robolectric tests that drive the home-school screens against a StubServer seeded from DATA, so
 * each test sees the same parent, child, classes, album, share and review. Before each test, logIn
 * starts a fresh server and writes user u1's id and a token from that server into the default
 * preferences, so every screen built afterwards acts as u1. Each test then starts activities or
 * hosts tab fragments, follows the intents they start, and uses await to poll the main looper
 * until network replies reach the adapters. Afterwards it checks both the views and the rows in
 * the server's store tables. After each test, stopServer stops the server and asks the
 * NetworkManager singleton to clean up.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.network.NetworkManager;
import com.melvera.redkangaroo.family.topic.ClassManageFragment;
import com.melvera.redkangaroo.family.topic.ClassShareFragment;
import com.melvera.redkangaroo.family.topic.FamilyFragment;
import com.melvera.redkangaroo.family.topic.RoutineFragment;
import com.melvera.redkangaroo.family.view.CoverFlow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Home and school: children and classes (C1-C4), class news and gallery (D1-D9), reviews (E1-E2). */
@RunWith(RobolectricTestRunner.class)
public class HomeSchoolTest {

	/**
	 * Brief record of teacher t1, embedded as the author of photo p1; the album test expects its
	 * name "Ms Li" to travel on as key_author_name.
	 */
	private static final String BRIEF_LI = "{\"id\":\"t1\",\"name\":\"Ms Li\",\"nickname\":\"Li\",\"portrait\":null,\"type\":1,\"iseditor\":0}";
	/**
	 * Seed data whose counts the tests rely on: child c1 is a verified member of k1, an unverified
	 * member of k2 and not a member of k3, so child detail lists 2 classes, a join of k1 is
	 * refused and k3 can be joined. The store also holds one album g1 in k1, with one photo p1
	 * that has one comment by u1, plus one type 1 share and one review of c1.
	 */
	private static final String DATA = "{\"users\":[{\"id\":\"u1\",\"name\":\"alice\",\"password\":\"secret1\",\"nickname\":\"Alice\","
			+ "\"headPortrait\":null,\"gender\":0,\"born\":1990,\"mailaddress\":\"a@example.org\"}],"
			+ "\"children\":[{\"id\":\"c1\",\"parentId\":\"u1\",\"name\":\"Tom\",\"headPortrait\":null,\"gender\":1,\"born\":2012}],"
			+ "\"classes\":[" + clazz("k1", "Sunflower") + "," + clazz("k2", "Rose") + "," + clazz("k3", "Tulip") + "],"
			+ "\"members\":[{\"classId\":\"k1\",\"childId\":\"c1\",\"verified\":\"1\"},{\"classId\":\"k2\",\"childId\":\"c1\",\"verified\":\"0\"}],"
			+ "\"galleries\":[{\"id\":\"g1\",\"cid\":\"k1\",\"name\":\"Spring trip\",\"description\":\"Park\",\"createTime\":2}],"
			+ "\"photos\":[{\"id\":\"p1\",\"gid\":\"g1\",\"path\":\"http://files.example/p1.jpg\",\"description\":\"Kite\",\"uid\":\"t1\","
			+ "\"createTime\":3,\"commentState\":0,\"commentNum\":1,\"user\":" + BRIEF_LI + "}],"
			+ "\"photocomments\":[{\"id\":\"m1\",\"imageId\":\"p1\",\"utype\":0,\"uid\":\"u1\",\"comment\":\"Nice!\",\"replyTime\":4,"
			+ "\"user\":{\"id\":\"u1\",\"name\":\"alice\",\"nickname\":\"Alice\",\"portrait\":null,\"type\":0,\"iseditor\":0}}],"
			+ "\"classshares\":[{\"id\":\"s1\",\"type\":1,\"utype\":0,\"uid\":\"t1\",\"author\":\"Ms Li\",\"cover\":\"\",\"cid\":\"k1\","
			+ "\"title\":\"Trip\",\"content\":\"Bring hats\",\"bid\":\"\",\"sid\":\"\",\"reason\":\"\",\"time\":5}],"
			+ "\"reviews\":[{\"id\":\"r1\",\"classId\":\"k1\",\"childId\":\"c1\",\"teacherId\":\"t1\",\"content\":\"Tom did well\",\"reviewTime\":6}]}";

	/**
	 * The Robolectric application, used for strings, preferences, intents and the NetworkManager
	 * lookup.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	/**
	 * Builds one class row; every class gets the class-level verified "1", which is separate from
	 * the per-membership verified flag in members.
	 */
	private static String clazz(String id, String name) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"verified\":\"1\",\"cover\":null,\"qrCode\":null,"
				+ "\"address\":\"\",\"contact\":\"\",\"introduction\":\"\",\"createDate\":1}";
	}

	/**
	 * Order matters here: the server must be running before it can issue the token, and the token
	 * must be stored before any screen is built, because each test gets a new server and new
	 * token.
	 */
	@Before
	public void logIn() throws Exception {
		File file = File.createTempFile("homeschool", ".json");
		Files.write(file.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
		File files = Files.createTempDirectory("files").toFile();
		server = StubServer.start(file, files);
		System.setProperty("robolectric.bindRealServices", "true");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_default_user_id", "u1")
				.putString("key_user_token", server.store().issueToken("u1")).commit();
	}

	/**
	 * Undoes logIn: stops the server, has the shared NetworkManager clean up, and clears the
	 * property set in logIn.
	 */
	@After
	public void stopServer() {
		server.stop();
		NetworkManager.getInstance(app).cleanup();
		System.clearProperty("robolectric.bindRealServices");
	}

	/**
	 * Polls until done is true, sleeping 20 ms per round for at most 10000 ms, so about 500
	 * rounds. Each round idles the main looper so callbacks posted by network threads get run.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int waited = 0; waited < 10000 && !done.getAsBoolean(); waited += 20) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// Re-evaluates the condition once more, so a condition that turned true in the last round
		// still passes; otherwise the test fails.
		assertTrue("no answer in time", done.getAsBoolean());
	}

	/**
	 * Only the latest toast is compared, so an older toast with the same text that is still the
	 * latest also satisfies the wait.
	 */
	private void awaitToast(int id) throws InterruptedException {
		await(() -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Takes the target class from the intent's component, so intents captured from
	 * getNextStartedActivity can be launched as they are. setup runs the whole creation lifecycle
	 * and the looper is idled once afterwards. Because of the unchecked cast, a caller variable of
	 * the wrong screen type fails with ClassCastException at the assignment.
	 */
	private <T extends Activity> T start(Intent intent) {
		@SuppressWarnings("unchecked")
		Class<T> screen = (Class<T>) classOf(intent);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Needs an explicit component in the intent; the class name is loaded by reflection and a
	 * missing class becomes an IllegalStateException.
	 */
	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Intent screen(Class<?> screen) {
		return new Intent(app, screen);
	}

	/**
	 * Pops the next intent the activity started; each call consumes one, so a second call yields
	 * the following intent or null.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Puts a tab fragment of the home-school page on a screen, as RoutineFragment's tab host does. */
	private FragmentActivity host(Fragment fragment) {
		// A plain FragmentActivity stands in for the tab host; commitNow attaches the fragment and
		// creates its views before the looper is idled and the screen returned.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Depth-first, pre-order search that checks the view itself first and returns the first match,
	 * or null when no descendant has the type.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The app's own adapter of a list that carries header rows. */
	private static ListAdapter inner(ListView list) {
		// Casts the list's adapter to HeaderViewListAdapter, so it only works on lists that carry
		// header rows. Counts are taken from the wrapped adapter so that header rows are not
		// counted.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Builds a fresh row view from the adapter and passes the position as both position and id, so
	 * item listeners that read either one see the same value.
	 */
	private static void click(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Number of rows in a whole store table, with no filter.
	 */
	private int rows(String table) {
		return server.store().table(table).length();
	}

	@Test
	public void myChildrenAreListedAndOpenTheirDetail() throws Exception {
		// ClassManageFragment's child grid should show c1 alone, under the class_name view. A
		// click should open ChildDetailActivity with key_id c1.
		FragmentActivity tab = host(new ClassManageFragment());
		GridView grid = (GridView) tab.findViewById(R.id.child_grid);
		await(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Tom", text(grid.getAdapter().getView(0, null, grid), R.id.class_name));
		click(grid, 0);
		Intent detail = next(tab);
		assertEquals(ChildDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("c1", detail.getStringExtra("key_id"));
	}

	@Test
	public void addingAChildNeedsANameAndStoresIt() throws Exception {
		CreateChildrenActivity add = start(screen(CreateChildrenActivity.class));
		// An empty name is rejected before any request goes out, so the class_name_hint toast is
		// checked with no await.
		add.findViewById(R.id.action_save).performClick();
		assertEquals(app.getString(R.string.class_name_hint), ShadowToast.getTextOfLatestToast());

		type(add, R.id.child_name, "Amy");
		add.findViewById(R.id.action_save).performClick();
		await(add::isFinishing);
		assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// The new child's parentId comes from the logged-in user u1, not from anything typed on
		// the screen.
		assertEquals("u1", server.store().find("children", "name", "Amy").getString("parentId"));
	}

	@Test
	public void childDetailLeavesAClassThenDeletesTheChild() throws Exception {
		ChildDetailActivity detail = start(screen(ChildDetailActivity.class).putExtra("key_id", "c1"));
		EditText name = (EditText) detail.findViewById(R.id.child_name_editor);
		ExpandableListView classes = find(detail.getWindow().getDecorView(), ExpandableListView.class);
		// Waits for the name to load first; the two groups are c1's memberships in k1 and k2,
		// which are listed whether verified or not.
		await(() -> "Tom".equals(name.getText().toString()));
		assertEquals(2, classes.getExpandableListAdapter().getGroupCount());

		// Deleting from the first group's row removes one membership; the store then holds one
		// member row for c1 out of the two in DATA.
		classes.getExpandableListAdapter().getChildView(0, 0, true, null, classes).findViewById(R.id.action_delete)
				.performClick();
		await(() -> classes.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals(1, server.store().filter("members", "childId", "c1").size());

		detail.findViewById(R.id.action_delete_child).performClick();
		await(detail::isFinishing);
		// DATA holds c1 as the only child, so deleting it leaves the children table empty.
		assertEquals(0, rows("children"));
	}

	@Test
	public void joiningAScannedClassOnceOnly() throws Exception {
		JoinClassActivity join = start(screen(JoinClassActivity.class));
		// Join stays disabled until a class has been queried.
		assertFalse(join.findViewById(R.id.action_join).isEnabled());
		type(join, R.id.class_identifier, "k1");
		join.findViewById(R.id.action_query).performClick();
		await(() -> join.findViewById(R.id.action_join).isEnabled());
		join.findViewById(R.id.action_join).performClick();
		// c1 is already in k1, so the join is refused with a toast and the button is enabled again
		// for another try.
		awaitToast(R.string.alread_joined);
		assertTrue(join.findViewById(R.id.action_join).isEnabled());

		join.findViewById(R.id.action_scan).performClick();
		Intent scan = shadowOf(join).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// Plays the scanner's reply by hand: CaptureActivity returning key_id k3 should load class
		// k3, named "Tulip".
		shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("key_id", "k3"));
		TextView name = (TextView) join.findViewById(R.id.class_name);
		await(() -> "Tulip".equals(name.getText().toString()));
		join.findViewById(R.id.action_join).performClick();
		await(join::isFinishing);
		// k3 had no members in DATA, so exactly one member row proves the join was stored.
		assertEquals(1, server.store().filter("members", "classId", "k3").size());
	}

	/** A photo of album g1 whose reply lacks its fields, so it can't be read; the screens skip it. */
	private void addUnreadablePhoto() throws Exception {
		// Holds only id and gid; tests that add it still expect one photo in g1, which shows the
		// row is dropped.
		server.store().add("photos", new JSONObject("{\"id\":\"p0\",\"gid\":\"g1\"}"));
	}

	@Test
	public void classNewsFromChildToClassToAlbumAndNotice() throws Exception {
		addUnreadablePhoto();
		FragmentActivity tab = host(new ClassShareFragment());
		ListView children = (ListView) tab.findViewById(R.id.child_list);
		await(() -> children.getAdapter().getCount() == 1);
		click(children, 0);
		ChildClassListActivity classList = start(next(tab));
		ListView classes = (ListView) classList.findViewById(R.id.class_list);
		// Two classes: k1 at position 0 is verified and k2 at position 1 is not.
		await(() -> classes.getAdapter().getCount() == 2);
		click(classes, 1);
		// Clicking the unverified class only toasts and starts nothing, so the next call to
		// next(classList) returns the intent started by the k1 click.
		assertEquals(app.getString(R.string.enter_class_unverified), ShadowToast.getTextOfLatestToast());
		click(classes, 0);

		ClassShareActivity news = start(next(classList));
		GridView shares = ((PullToRefreshAdapterViewBase<GridView>) news.findViewById(R.id.class_share_grid))
				.getRefreshableView();
		await(() -> shares.getAdapter().getCount() == 1);
		CoverFlow banner = (CoverFlow) news.findViewById(R.id.banner_cover);
		// Waits for the banner to lay out children before moving the selection.
		await(() -> banner.getChildCount() > 0);
		// Position 101 goes well past the banner's content, so the check shows that the CoverFlow
		// accepts and reports such a large position.
		banner.setSelection(101);
		ShadowLooper.idleMainLooper();
		assertEquals(101, banner.getPositionForView(banner.getSelectedView()));
		click(shares, 0);
		Intent album = next(news);
		assertEquals(AlbumDetailActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("g1", album.getStringExtra("key_id"));

		click((GridView) news.findViewById(R.id.share_category_gridview), 1);
		// Category 1 reloads the grid with the single notice (type 1, "Bring hats"); news.shares
		// is read straight from the activity because the test shares its package.
		await(() -> shares.getAdapter().getCount() == 1 && news.shares.get(0).type == 1);
		click(shares, 0);
		NoticeDetailActivity notice = start(next(news));
		assertEquals("Bring hats", ((TextView) notice.findViewById(R.id.notice_content)).getText().toString());

		click((GridView) news.findViewById(R.id.share_category_gridview), 0);
		// Returning to category 0 brings back the album share (type 0); the empty view must stay
		// hidden and the grid must be shown.
		await(() -> shares.getAdapter().getCount() == 1 && news.shares.get(0).type == 0);
		assertEquals(View.GONE, news.findViewById(R.id.share_empty_view).getVisibility());
		// back on the album category its list shows and opens the album again
		assertTrue(shares.isShown());
		click(shares, 0);
		assertEquals(AlbumDetailActivity.class.getName(), next(news).getComponent().getClassName());
	}

	@Test
	public void loggedOutHomeSchoolPageOffersTheLogin() throws Exception {
		// Only the token is removed, so the default user id u1 is left in place while the page
		// still counts as logged out.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("key_user_token").commit();
		FragmentActivity page = host(new RoutineFragment());
		assertEquals(View.VISIBLE, page.findViewById(R.id.not_login_view).getVisibility());
		page.findViewById(R.id.action_login).performClick();
		assertEquals(LoginDialogActivity.class.getName(), next(page).getComponent().getClassName());
	}

	@Test
	public void albumPhotoShowsCommentsAndTakesANewOne() throws Exception {
		addUnreadablePhoto();
		AlbumDetailActivity album = start(screen(AlbumDetailActivity.class).putExtra("key_id", "g1")
				.putExtra("key_title", "Spring trip").putExtra("key_description", "Park"));
		GridView photos = (GridView) album.findViewById(R.id.grid_view);
		// One photo is shown even though g1 also holds the row without fields.
		await(() -> photos.getAdapter().getCount() == 1);
		click(photos, 0);
		Intent photo = next(album);
		// The author name is taken from the photo's embedded user record (BRIEF_LI).
		assertEquals("Ms Li", photo.getStringExtra("key_author_name"));

		PicDetailActivity detail = start(photo);
		ListView comments = ((PullToRefreshAdapterViewBase<ListView>) detail.findViewById(R.id.comment_list))
				.getRefreshableView();
		await(() -> inner(comments).getCount() == 1);
		View row = inner(comments).getView(0, null, comments);
		// The row shows the commenter's name "alice", not the nickname "Alice".
		assertEquals("alice", text(row, R.id.user_name));
		detail.findViewById(R.id.action_comment).performClick();
		PicCommentSendActivity send = start(next(detail));
		type(send, R.id.comment_editor, "Great kite");
		send.findViewById(R.id.action_post_comment).performClick();
		await(send::isFinishing);
		// The new comment is stored, and then the open detail list refreshes from one to two rows.
		assertEquals(2, server.store().filter("photocomments", "imageId", "p1").size());
		await(() -> inner(comments).getCount() == 2);
	}

	@Test
	public void myPhotoCommentIsDeletedOnTheGallery() throws Exception {
		// Opens the photo directly with its id, author id and image path as extras, without going
		// through an album.
		PicDetailActivity detail = start(screen(PicDetailActivity.class).putExtra("key_id", "p1")
				.putExtra("key_user_id", "t1").putExtra("key_data", "http://files.example/p1.jpg"));
		ListView comments = ((PullToRefreshAdapterViewBase<ListView>) detail.findViewById(R.id.comment_list))
				.getRefreshableView();
		await(() -> inner(comments).getCount() == 1);
		// The delete control on u1's own comment starts DeleteActivity to confirm, and the
		// confirmation sends the request.
		inner(comments).getView(0, null, comments).findViewById(R.id.action_delete).performClick();
		DeleteActivity delete = start(next(detail));
		delete.findViewById(R.id.action_delete).performClick();
		await(delete::isFinishing);
		// m1 was the only photo comment in DATA, so the table ends up empty and the list drops to
		// zero rows.
		assertEquals(0, rows("photocomments"));
		await(() -> inner(comments).getCount() == 0);
	}

	@Test
	public void noticeIsPostedToMyClass() throws Exception {
		CreateNoticeActivity create = start(screen(CreateNoticeActivity.class));
		// The spinner lists the two classes of u1's child (k1 and k2); idling afterwards lets the
		// default selection settle before sending.
		await(() -> ((android.widget.Spinner) create.findViewById(R.id.choose_class)).getCount() == 2);
		ShadowLooper.idleMainLooper();
		type(create, R.id.notice_title, "Picnic");
		type(create, R.id.notice_content, "Friday at ten");
		create.findViewById(R.id.action_send).performClick();
		await(create::isFinishing);
		// The notice is stored under k1, the spinner's first entry.
		assertEquals("k1", server.store().find("classshares", "title", "Picnic").getString("cid"));
	}

	@Test
	public void bookIsRecommendedToMyClass() throws Exception {
		// Key type 2 with book id b7 and a title stands for a book recommendation; the stored
		// share should keep type 2 and b7 as its bid.
		ShareActivity share = start(screen(ShareActivity.class).putExtra("key_type", 2).putExtra("key_title", "Fables")
				.putExtra("key_id", "b7"));
		await(() -> ((android.widget.Spinner) share.findViewById(R.id.choose_class)).getCount() == 2);
		ShadowLooper.idleMainLooper();
		type(share, R.id.reason, "Lovely pictures");
		share.findViewById(R.id.action_share).performClick();
		await(share::isFinishing);
		org.json.JSONObject book = server.store().find("classshares", "bid", "b7");
		assertEquals("k1", book.getString("cid"));
		assertEquals(2, book.getInt("type"));
	}

	@Test
	public void teacherReviewIsReadAndAnswered() throws Exception {
		FragmentActivity tab = host(new FamilyFragment());
		GridView students = (GridView) tab.findViewById(R.id.student_grid);
		// FamilyFragment's student grid lists c1, and a click opens the conversation with c1's
		// reviews.
		await(() -> students.getAdapter().getCount() == 1);
		click(students, 0);
		ChildConversationActivity conversation = start(next(tab));
		GridView reviews = ((PullToRefreshAdapterViewBase<GridView>) conversation.findViewById(R.id.review_grid))
				.getRefreshableView();
		await(() -> reviews.getAdapter().getCount() == 1);
		click(reviews, 0);

		ReviewDetailActivity review = start(next(conversation));
		assertEquals("Tom did well", ((TextView) review.findViewById(R.id.review_content)).getText().toString());
		ListView answers = ((PullToRefreshAdapterViewBase<ListView>) review.findViewById(R.id.comment_list))
				.getRefreshableView();
		type(review, R.id.comment_editor, "Thank you");
		review.findViewById(R.id.action_post_comment).performClick();
		// The answer is confirmed by a toast, and then it shows as the single row of the reply
		// list.
		awaitToast(R.string.review_comment_success);
		await(() -> inner(answers).getCount() == 1);
		assertEquals("Thank you", text(inner(answers).getView(0, null, answers), R.id.content));
	}
}
