/*
 * Seeds a home2 document with banners and featured rows into the test server data, stores it under
 * key_home as the start data, then builds the main screen. The tests tap list rows, a row's child
 * grid and a banner page. The helper next reads the started intents in order and checks the target
 * class of each one.
 */
package com.melvera.redkangaroo.family.topic;

import static com.melvera.redkangaroo.family.MediaFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.AllH5GameActivity;
import com.melvera.redkangaroo.family.activity.BannerStoryPreviewActivity;
import com.melvera.redkangaroo.family.activity.MainActivity;
import com.melvera.redkangaroo.family.activity.VideoCategoryDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's home tab, from the start data's home document: banners and featured rows open videos, stories and games. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedFragmentTest {
	/**
	 * A type 3 item with id s1 and title Three Bears; both the banner test and the featured-child
	 * test expect it to open the story preview.
	 */
	private static final String STORY = "{'type':3,'id':'s1','image':'','title':'Three Bears','detail':'','orientation':''}";
	private final MediaFixture fixture = new MediaFixture();

	@After
	public void stop() {
		fixture.stop();
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
	 * check the screens in the order the taps started them.
	 */
	private static Intent next(FragmentActivity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void homeTabRowsChildrenAndBannersOpenTheirScreens() throws Exception {
		// String.replace inserts the home2 document before every 'users' key, so DATA is expected
		// to carry that key only once.
		fixture.start(MediaFixture.DATA.replace("'users'", "'home2':{'banner':[" + STORY + "],'featured':[{'type':1,'title':'Videos',"
				+ "'detail':'v1','feature':[" + STORY + "]},{'type':5,'title':'Games','detail':'','feature':[]}]},'users'"));
		// the start data as the splash stores it
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_home", fixture.server.store().document("home2").toString()).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.feature_list);
		await(() -> list.getAdapter() != null);

		// position 0 is the banner header
		list.performItemClick(null, 1, 1);
		Intent category = next(main, VideoCategoryDetailActivity.class);
		assertEquals("v1", category.getStringExtra("key_video_category_id"));
		assertEquals("Videos", category.getStringExtra("key_video_category_name"));
		// Position 2 is the second featured row, of type 5, which opens the games screen; no
		// extras are checked for it.
		list.performItemClick(null, 2, 2);
		next(main, AllH5GameActivity.class);

		// Builds row 1's view through the adapter to reach its child grid; tapping child 0, the
		// story, must pass s1 as key_audio_id.
		GridView children = (GridView) list.getAdapter().getView(1, null, list).findViewById(R.id.image_grid);
		children.performItemClick(null, 0, 0);
		assertEquals("s1", next(main, BannerStoryPreviewActivity.class).getStringExtra("key_audio_id"));
		((ViewPager) main.findViewById(R.id.banner_view_pager)).getChildAt(0).performClick();
		assertEquals("Three Bears", next(main, BannerStoryPreviewActivity.class).getStringExtra("key_title"));
	}

	@Test
	public void featuredRowIsTallEnoughForItsPicturesAndNames() throws Exception {
		// The same story with a picture URL, placed four times in one featured row; the check
		// below waits for that row's grid to show two whole rows.
		String child = STORY.replace("'image':''", "'image':'http://server.example:8080/files/c.png'");
		fixture.start(MediaFixture.DATA.replace("'users'", "'home2':{'banner':[],'featured':[{'type':1,'title':'Videos',"
				+ "'detail':'v1','feature':[" + child + "," + child + "," + child + "," + child + "]}]},'users'"));
		MediaFixture.writePicture(fixture.server);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_home", fixture.server.store().document("home2").toString()).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.feature_list);
		// Child 1 is the first featured row, since child 0 is the banner header; more than one
		// child means that row has been laid out.
		await(() -> list.getChildCount() > 1);
		MediaFixture.awaitTwoWholeRows((GridView) list.getChildAt(1).findViewById(R.id.image_grid));
	}
}
