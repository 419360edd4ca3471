/*
 * Runs the app under Robolectric with native graphics, from its launch intent to MainActivity,
 * against a StubServer on a JSON file. A polling loop builds each activity the current one starts,
 * tears down the previous one once it is finishing, taps the intro's launch button when the intro
 * shows and nothing new was started, and idles the main looper. After the deadline it prints every
 * visible, non-empty text in the view tree and writes the decor view as a PNG.
 */
package com.melvera.redkangaroo.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvera.redkangaroo.family.activity.IntroduceActivity;
import com.melvera.redkangaroo.family.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewGroup;

import stubserver.StubServer;

/**
 * The start command (README), not part of the test suite: starts the stand-in server on the data file
 * -Ddata (stubs/sample-data.json), launches the launcher activity as Android does and plays Android's part
 * (the services the app binds, the activities it starts, the first-run intro's launch button as its user) until
 * MainActivity shows; then prints the texts on screen and draws it into -Dpng (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class StartApp {

	/** Android's own TabHost, in place of Robolectric's, which lays the tab indicators over the content. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// The class has no methods, so TabSpec's real code runs.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server gets a null files directory; the data path and the PNG path come from system
		// properties, with defaults.
		StubServer server = StubServer.start(new File(System.getProperty("data", "stubs/sample-data.json")), null);
		try {
			System.setProperty("robolectric.bindRealServices", "true"); // a bound service is created, as Android does
			ShadowApplication android = shadowOf(app);
			Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			ActivityController<? extends Activity> shown = null;
			// The loop allows sixty seconds to reach MainActivity; once MainActivity is built, the
			// deadline is cut to three seconds from then.
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end) {
				// A new activity is built only when something was started and MainActivity is not
				// yet shown, so starts that MainActivity issues are ignored.
				if (next != null && !(shown != null && shown.get() instanceof MainActivity)) {
					// The previous activity is torn down only if it called finish; otherwise it
					// stays alive behind the new one.
					if (shown != null && shown.get().isFinishing()) {
						shown.pause().stop().destroy();
					}
					System.out.println("started " + next.getComponent().getShortClassName());
					// The started intent is passed along so the activity sees its extras; setup
					// runs create, start and resume.
					shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup();
					if (shown.get() instanceof MainActivity) {
						end = System.currentTimeMillis() + 3000; // its first lists come from the server
					}
				} else if (next == null && shown.get() instanceof IntroduceActivity) {
					shown.get().findViewById(R.id.action_launch).performClick();
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
				// getNextStartedActivity gives the oldest start not yet read, or null when there
				// is none, so each start is handled once.
				next = android.getNextStartedActivity();
			}
			View screen = shown.get().getWindow().getDecorView();
			System.out.println("screen " + shown.get().getClass().getSimpleName() + ":");
			print(screen);
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File(System.getProperty("png", "target/start.png"));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		// Views that are not visible are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
