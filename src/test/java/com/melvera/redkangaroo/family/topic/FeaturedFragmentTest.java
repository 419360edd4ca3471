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

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.AllH5GameActivity;
import com.melvera.redkangaroo.family.activity.BannerStoryPreviewActivity;
import com.melvera.redkangaroo.family.activity.VideoCategoryDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home page of the home data: banners and featured rows open videos, stories and games. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedFragmentTest {
	private static final String STORY = "{'type':3,'id':'s1','image':'','title':'Three Bears','detail':'','orientation':''}";

	private static Intent next(FragmentActivity activity, Class<?> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void featuredRowsChildrenAndBannersOpenTheirScreens() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_home",
				("{'banner':[" + STORY + "],'featured':[{'type':1,'title':'Cartoons','detail':'v2','feature':[" + STORY + "]},"
						+ "{'type':5,'title':'Games','detail':'','feature':[]}]}").replace('\'', '"')).commit();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, FeaturedFragment.newInstance()).commitNow();
		ListView list = (ListView) activity.findViewById(R.id.feature_list);
		await(() -> list.getAdapter() != null);

		// position 0 is the banner header
		list.performItemClick(null, 1, 1);
		Intent category = next(activity, VideoCategoryDetailActivity.class);
		assertEquals("v2", category.getStringExtra("key_video_category_id"));
		assertEquals("Cartoons", category.getStringExtra("key_video_category_name"));
		list.performItemClick(null, 2, 2);
		next(activity, AllH5GameActivity.class);

		GridView children = (GridView) list.getAdapter().getView(1, null, list).findViewById(R.id.image_grid);
		children.performItemClick(null, 0, 0);
		assertEquals("s1", next(activity, BannerStoryPreviewActivity.class).getStringExtra("key_audio_id"));
		((ViewPager) activity.findViewById(R.id.banner_view_pager)).getChildAt(0).performClick();
		assertEquals("Three Bears", next(activity, BannerStoryPreviewActivity.class).getStringExtra("key_title"));
	}
}
