/*
 * Tests browsing courseware category "1" against the server that CoursewaresFixture starts before
 * each test and stops after it. The sub-category grid and the pull-to-refresh courseware grid fill
 * asynchronously, so the test waits with await before reading them, then clicks a sub-category and
 * a courseware and checks which player intent is started. The second test only shows that the
 * screen closes itself during creation when no category name is given.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.CoursewaresFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.family.CoursewaresFixture;
import com.melvera.redkangaroo.family.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Browsing a courseware category: its sub-categories, with "All" first, and its coursewares, which open
 * in the player.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursewareCategoryDetailActivityTest {
	/**
	 * The Robolectric application, used to build intents for the screen.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final CoursewaresFixture fixture = new CoursewaresFixture();

	@Before
	public void start() throws Exception {
		fixture.start();
	}

	@After
	public void stop() {
		fixture.stop();
	}

	/**
	 * Builds a fresh row through the adapter's getView with no recycled view, so text can be read
	 * even from rows that were never laid out.
	 */
	private static String name(GridView grid, int position, int id) {
		View row = grid.getAdapter().getView(position, null, grid);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheCoursewaresOfASubCategoryAndOpensOne() throws Exception {
		Intent intent = new Intent(app, CoursewareCategoryDetailActivity.class)
				.putExtra("key_courseware_category_id", "1").putExtra("key_courseware_category_name", "Math");
		CoursewareCategoryDetailActivity activity = Robolectric.buildActivity(CoursewareCategoryDetailActivity.class, intent)
				.setup().get();
		GridView categories = (GridView) activity.findViewById(R.id.category_gridview);
		GridView coursewares = ((PullToRefreshGridView) activity.findViewById(R.id.gv_courseware_detail)).getRefreshableView();
		// With "All" selected at first, both coursewares of the category are listed.
		await(() -> coursewares.getAdapter().getCount() == 2);
		// Three entries: "All" first, then the two sub-categories, with "Shapes" at position 2.
		assertEquals(3, categories.getAdapter().getCount());
		assertEquals("All", name(categories, 0, R.id.category_name));
		assertEquals("Shapes", name(categories, 2, R.id.category_name));

		// Clicking with a null view still reaches the item-click listener; choosing Shapes narrows
		// the list to its one courseware.
		categories.performItemClick(null, 2, 2);
		await(() -> coursewares.getAdapter().getCount() == 1);
		assertEquals("Circles", name(coursewares, 0, R.id.title));

		coursewares.performItemClick(null, 0, 0);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(CoursewarePlayerActivity.class.getName(), player.getComponent().getClassName());
		// The player is opened by the courseware's server id, s2, taken from the listed item.
		assertEquals("s2", player.getStringExtra("key_server_id"));
		// Finished so that no screen stays open after the test.
		activity.finish();
	}

	@Test
	public void closesWithoutACategoryName() {
		Intent intent = new Intent(app, CoursewareCategoryDetailActivity.class).putExtra("key_courseware_category_id", "1");
		// Only create() runs, and the screen has already marked itself finishing by then because
		// the name extra is missing.
		assertTrue(Robolectric.buildActivity(CoursewareCategoryDetailActivity.class, intent).create().get().isFinishing());
	}
}
