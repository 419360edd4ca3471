/*
 * Robolectric tests for the video category and player screens, the audio story list and previews,
 * and the H5 game list and web view. A MediaFixture starts a stub media server before each test
 * and stops it afterwards; its static await polls until a condition holds. Tests build screens
 * with Robolectric and wait until the grids fill from the server. They then check the cells drawn
 * by the adapters and the extras of the intents the screens start. A few read private fields
 * (watchId, page) through ReflectionHelpers to tell when a load has happened.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.MediaFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.family.CommunityTestSupport;
import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Videos of a category and the player, audio stories, H5 games. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
	/**
	 * One fixture per test instance; tests can restart it with other JSON, and they read
	 * fixture.server to inspect stored rows.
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

	/** The text of a grid cell as the adapter draws it (cells show a name under a picture). */
	static String text(AdapterView<?> grid, int position) {
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(cell.findViewById(R.id.name) != null ? R.id.name : R.id.category_name)).getText().toString();
	}

	/**
	 * Pops the next started intent and fails unless it targets the given screen, then returns it
	 * so its extras can be checked.
	 */
	static Intent started(Activity activity, Class<?> type) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void resourceTabListsVideoCategoriesAndStories() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selects the resource tab by its label; the tab's fragment is tagged with the same label
		// string, which is how it is found.
		CommunityTestSupport.tap(main, R.string.courseware_resource);
		View tab = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.courseware_resource)).getView();
		GridView categories = (GridView) tab.findViewById(R.id.gv_video_category);
		await(() -> categories.getAdapter().getCount() == 1);
		assertEquals("Videos", text(categories, 0));
		// A null view is passed, so the item listener must work from the position alone; category
		// v1 "Videos" should open with its id.
		categories.performItemClick(null, 0, 0);
		assertEquals("v1", started(main, VideoCategoryDetailActivity.class).getStringExtra("key_video_category_id"));

		// The audio radio button switches the tab to the story grid, which loads on its own.
		tab.findViewById(R.id.rb_audio_recourse).performClick();
		GridView stories = ((PullToRefreshGridView) tab.findViewById(R.id.gv_audio_gridview)).getRefreshableView();
		await(() -> stories.getAdapter().getCount() == 1);
		assertEquals("Three Bears", text(stories, 0));
		stories.performItemClick(null, 0, 0);
		assertEquals("Three Bears", started(main, StoryPreviewActivity.class).getStringExtra("key_title"));
	}

	@Test
	public void categoryShowsItsSubCategoriesAndVideos() throws Exception {
		Intent intent = new Intent().putExtra("key_video_category_id", "v1").putExtra("key_video_category_name", "Videos");
		VideoCategoryDetailActivity activity = Robolectric.buildActivity(VideoCategoryDetailActivity.class, intent).setup().get();
		GridView categories = (GridView) activity.findViewById(R.id.category_gridview);
		GridView videos = ((PullToRefreshGridView) activity.findViewById(R.id.ptr_detail)).getRefreshableView();
		await(() -> videos.getAdapter().getCount() == 2);
		assertEquals("Videos", ((TextView) activity.findViewById(R.id.detail_title)).getText().toString());
		// The first sub-category is "All", followed by the category's own sub-categories; with
		// "All" selected, both videos are listed.
		assertEquals(Arrays.asList("All", "Cartoons", "Songs"), Arrays.asList(text(categories, 0), text(categories, 1), text(categories, 2)));
		assertEquals("Bears", text(videos, 0));

		// Position 2 is "Songs", which narrows the list to the one video in that sub-category.
		categories.performItemClick(null, 2, 2);
		await(() -> videos.getAdapter().getCount() == 1);
		assertEquals("ABC Song", text(videos, 0));
		videos.performItemClick(null, 0, 0);
		Intent player = started(activity, VideoPlayer.class);
		// The player receives the video's full URL and media id m2.
		assertEquals("http://media.example/videos/abc.mp4", player.getStringExtra("uri"));
		assertEquals("m2", player.getStringExtra("id"));
	}

	@Test
	public void categoryWithoutNameCloses() {
		Intent intent = new Intent().putExtra("key_video_category_id", "v1");
		// Only create is run: with no category name the screen closes at once and toasts a literal
		// "Not found".
		Activity activity = Robolectric.buildActivity(VideoCategoryDetailActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		assertEquals("Not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerRecordsTheWatchAndReturnsOkAtTheEnd() throws Exception {
		Intent intent = new Intent().putExtra("uri", "http://media.example/videos/bears.mp4").putExtra("id", "m1").putExtra("name", "Bears");
		ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		VideoPlayer player = controller.get();
		// watchId is set once the server has recorded the watch, so waiting on it ensures the
		// watches row exists.
		await(() -> ReflectionHelpers.getField(player, "watchId") != null);
		JSONObject watch = fixture.server.store().all("watches").get(0);
		assertEquals("m1", watch.getString("id"));
		assertEquals("http://media.example/videos/bears.mp4", shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());

		// Triggers the end of playback by calling the shadow's completion listener directly.
		shadowOf((VideoView) player.findViewById(R.id.video_view)).getOnCompletionListener().onCompletion(null);
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		assertTrue(player.isFinishing());
		// Tearing the player down should make the server add an endtime to the same watch record.
		controller.pause().stop().destroy();
		await(() -> watch.has("endtime"));
	}

	@Test
	public void storiesWithAudioAreListedAndOpenThePlayer() throws Exception {
		AllStoryActivity activity = Robolectric.buildActivity(AllStoryActivity.class).setup().get();
		GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.gv_audio_gridview)).getRefreshableView();
		await(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Three Bears", text(grid, 0));

		grid.performItemClick(null, 0, 0);
		Intent preview = started(activity, StoryPreviewActivity.class);
		// The preview gets the story's audio URL and its two picture URLs, both on the files host,
		// in order.
		assertEquals("http://files.example/stories/bears.mp3", preview.getStringExtra("key_audio_uri"));
		assertEquals(Arrays.asList("http://files.example/stories/s1_1.png", "http://files.example/stories/s1_2.png"),
				preview.getStringArrayListExtra("key_preview_images"));
	}

	@Test
	public void storyPagesGoOnPastAPageWithoutAudioAndARetriedPageClearsTheError() throws Exception {
		// Single-quoted JSON, which org.json reads; each of the 18 copies is a story with no
		// audio.
		String silent = "{'id':'q','title':'Quiet','author':'Ann','column':'tales','image':[],'audio':[],'video':[]},";
		// Eighteen silent stories come before s1, the only story with audio, so the first load
		// finds nothing to show.
		String json = "{'users':[{'id':'u1','name':'mum'}],'stories':[" + String.join("", Collections.nCopies(18, silent))
				+ "{'id':'s1','title':'Three Bears','author':'Ann','column':'tales','image':[],'audio':['/stories/bears.mp3'],'video':[]}]}";
		fixture.stop();
		fixture.start(json);
		AllStoryActivity activity = Robolectric.buildActivity(AllStoryActivity.class).setup().get();
		PullToRefreshGridView pull = (PullToRefreshGridView) activity.findViewById(R.id.gv_audio_gridview);
		View error = activity.findViewById(R.id.audio_error_view);
		// The page counter reaches 2 while the grid is still empty: stories without audio were
		// skipped and loading carried on past the first page.
		await(() -> (int) ReflectionHelpers.getField(activity, "page") == 2);
		assertEquals(0, pull.getRefreshableView().getAdapter().getCount());

		// With the server down, a refresh has to fail, and the screen shows its error view.
		fixture.server.stop();
		activity.onRefresh(pull);
		await(() -> error.getVisibility() == View.VISIBLE);
		fixture.start(json);
		// Once the server is back, the retry button loads s1 and hides the error view again.
		activity.findViewById(R.id.action_audio_refresh).performClick();
		await(() -> pull.getRefreshableView().getAdapter().getCount() == 1);
		assertEquals("Three Bears", text(pull.getRefreshableView(), 0));
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void storyPreviewShowsTitleAndPicturesOrClosesWithoutAudio() throws Exception {
		Intent intent = new Intent().putExtra("key_title", "Three Bears").putExtra("key_audio_id", "s1")
				.putStringArrayListExtra("key_preview_images", new ArrayList<String>(Arrays.asList("http://files.example/a.png", "http://files.example/b.png")));
		// A copy of the intent without key_audio_uri; after create alone the preview closes
		// itself.
		Activity noAudio = Robolectric.buildActivity(StoryPreviewActivity.class, new Intent(intent)).create().get();
		assertTrue(noAudio.isFinishing());

		intent.putExtra("key_audio_uri", "http://files.example/stories/bears.mp3");
		Activity activity = Robolectric.buildActivity(StoryPreviewActivity.class, intent).setup().get();
		assertEquals("Three Bears", ((TextView) activity.findViewById(R.id.preview_title)).getText().toString());
		// One pager page for each of the two preview images.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.preview_pager)).getAdapter().getCount());
		// the story's audio can't be played here, so no pause button offers it
		await(() -> activity.findViewById(R.id.action_pause).getVisibility() == View.GONE);
	}

	@Test
	public void storyOpenedByIdLoadsItOrShowsTheError() throws Exception {
		Intent intent = new Intent().putExtra("key_audio_id", "s1").putExtra("key_title", "Three Bears");
		// Given only an id, this screen loads the story itself, so the pager adapter appears only
		// after the reply.
		ActivityController<BannerStoryPreviewActivity> controller = Robolectric.buildActivity(BannerStoryPreviewActivity.class, intent).setup();
		Activity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.preview_pager);
		await(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Three Bears", ((TextView) activity.findViewById(R.id.preview_title)).getText().toString());
		await(() -> activity.findViewById(R.id.action_pause).getVisibility() == View.GONE);
		// The first screen is torn down before the second one starts.
		controller.pause().stop().destroy();

		// The id zz matches no story, so loading it ends in the error view.
		Activity missing = Robolectric.buildActivity(BannerStoryPreviewActivity.class, new Intent().putExtra("key_audio_id", "zz")).setup().get();
		View error = missing.findViewById(R.id.audio_error_view);
		await(() -> error.getVisibility() == View.VISIBLE);
	}

	@Test
	public void gamesAreListedAndPlayInTheWebView() throws Exception {
		AllH5GameActivity activity = Robolectric.buildActivity(AllH5GameActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		await(() -> grid.getAdapter().getCount() == 1);
		assertEquals("Puzzle", text(grid, 0));

		grid.performItemClick(null, 0, 0);
		Intent game = started(activity, WebViewActivity.class);
		Activity web = Robolectric.buildActivity(WebViewActivity.class, game).setup().get();
		// The game page is loaded from the server's files path and is shown in landscape.
		assertEquals("http://server.example:8080/files/puzzle.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
	}
}
