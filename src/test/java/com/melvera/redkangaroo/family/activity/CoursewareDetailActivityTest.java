/*
 * Checks that the details screen for courseware c0ffee01 shows values from the row and unpacked
 * folder that CoursewaresFixture installs. The screen is opened by uuid, and the test waits until
 * the like count shows before reading title, author and size.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.CoursewaresFixture.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.melvera.redkangaroo.family.CoursewaresFixture;
import com.melvera.redkangaroo.family.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A courseware's details, from its stored row and unpacked folder. */
@RunWith(RobolectricTestRunner.class)
public class CoursewareDetailActivityTest {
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

	@Test
	public void showsTheStoredDetailsOfADownloadedCourseware() throws Exception {
		// Must come before building the screen, which looks the courseware up by the uuid extra.
		fixture.installCourseware();
		Intent intent = new Intent(app, CoursewareDetailActivity.class).putExtra("key_uuid", "c0ffee01");
		CoursewareDetailActivity activity = Robolectric.buildActivity(CoursewareDetailActivity.class, intent).setup().get();
		TextView likes = (TextView) activity.findViewById(R.id.like_num);
		// Filling is asynchronous; the like count appearing marks that the stored row has been
		// shown.
		await(() -> "3".equals(likes.getText().toString()));
		assertEquals("Counting", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals("Ms Li", ((TextView) activity.findViewById(R.id.author)).getText().toString());
		// no stored size: the unpacked files' total
		long size = CoursewaresFixture.PAGES.length() + 2;
		// The expected text goes through the same AppUtils.formatSize the screen uses, so the
		// check does not depend on its format.
		assertEquals(com.melvera.redkangaroo.family.util.AppUtils.formatSize(size),
				((TextView) activity.findViewById(R.id.size)).getText().toString());
	}
}
