/*
 * Checks the file choosers against mounted external storage and against CommunityTestSupport's
 * server, which holds two search images. The storage holds one file of each kind, a hidden image,
 * a text file and a pics folder. listed reads the names the path list shows, and pick taps one
 * name, presses OK and returns the result intent. The tests cover the image, audio, video and PDF
 * choosers, and typing or tapping folders, with the last folder kept for the next start. They also
 * cover a media eject and picking a network image found by keyword.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.family.CommunityTestSupport;
import com.melvera.redkangaroo.family.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CommunityTestSupport support;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Two search results, of which the grid later shows only one, the first.
        support = new CommunityTestSupport(folder.getRoot(), "{'baiduimages':["
                + "{'objURL':'http://images.example/red-panda.jpg','middleURL':'http://images.example/m.jpg',"
                + "'largeTnImageUrl':'','hasLarge':0,'width':640,'height':480,'type':'jpg','filesize':'20',"
                + "'fromPageTitleEnc':'Red panda','token':'t'},"
                + "{'objURL':'http://images.example/owl.jpg','middleURL':'','largeTnImageUrl':'','hasLarge':0,"
                + "'width':1,'height':1,'type':'jpg','filesize':'1','fromPageTitleEnc':'Owl','token':'t'}]}", null);
        // Storage must read as mounted before any chooser starts, since its root is the folder the
        // choosers list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // The image chooser should list A.JPG, upper case extension included, and b.png; it should
        // leave out .hidden.png, notes.txt and the other kinds.
        for (String name : new String[] { "b.png", "A.JPG", "song.mp3", "film.mp4", "book.pdf", ".hidden.png", "notes.txt" }) {
            Files.write(new File(root, name).toPath(), new byte[] { 1, 2, 3 });
        }
        new File(root, "pics").mkdirs();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    private static String[] listed(Activity activity) {
        ListView list = activity.findViewById(R.id.path_list);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) list.getAdapter().getItem(i);
        }
        return names;
    }

    /** Taps the listed file and OK: the result the caller gets. */
    private static Intent pick(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.path_list);
        // The position is the name's index in listed, so the name must be shown. A null view is
        // enough to reach the list's item click listener.
        list.performItemClick(null, java.util.Arrays.asList(listed(activity)).indexOf(name), 0);
        activity.findViewById(R.id.action_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void choosingALocalImageReturnsItsPathAndUri() {
        Activity activity = Robolectric.buildActivity(ChooseImageActivity.class).setup().get();
        // A.JPG before b.png shows that the order ignores case; the folder is listed with a
        // trailing slash.
        assertEquals("[A.JPG, b.png, pics/]", java.util.Arrays.toString(listed(activity)));
        Intent result = pick(activity, "b.png");
        String path = new File(root, "b.png").getAbsolutePath();
        assertEquals(path, result.getStringExtra("key_path"));
        assertEquals(Uri.fromFile(new File(path)).toString(), result.getStringExtra("key_uri"));
    }

    @Test
    public void audioVideoAndPdfChoosersListAndReturnTheirKindOfFile() {
        Class<?>[] choosers = { ChooseAudioActivity.class, ChooseVideoActivity.class, ChoosePdfActivity.class };
        String[] files = { "song.mp3", "film.mp4", "book.pdf" };
        for (int i = 0; i < choosers.length; i++) {
            Activity activity = (Activity) Robolectric.buildActivity(choosers[i].asSubclass(Activity.class)).setup().get();
            // Each of these choosers lists its one file plus the pics folder: 2 entries.
            assertEquals(2, listed(activity).length);
            assertEquals(new File(root, files[i]).getAbsolutePath(), pick(activity, files[i]).getStringExtra("key_path"));
        }
    }

    @Test
    public void aFolderTypedOrTappedIsListedAndKeptForNextTimeAndAWrongOneIsRefused() {
        ActivityController<ChooseImageActivity> controller = Robolectric.buildActivity(ChooseImageActivity.class).setup();
        Activity activity = controller.get();
        EditText path = activity.findViewById(R.id.path_editor);
        path.setText(new File(root, "nothing").getAbsolutePath());
        // ENTER in the path box submits the typed folder, which does not exist.
        path.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(activity.getString(R.string.invalid_dir), ShadowToast.getTextOfLatestToast());

        ListView list = activity.findViewById(R.id.path_list);
        // Position 2 is pics/, after A.JPG and b.png. Tapping it writes its path to the editor and
        // lists its contents, which are empty.
        list.performItemClick(null, 2, 0);
        assertEquals(new File(root, "pics").getAbsolutePath(), path.getText().toString());
        assertEquals(0, list.getAdapter().getCount());
        // btn_return goes back up to the root, listing its 3 entries again.
        activity.findViewById(R.id.btn_return).performClick();
        assertEquals(3, list.getAdapter().getCount());
        // Enters pics once more, so pics is the folder open when the screen is destroyed, and the
        // next start shows it.
        list.performItemClick(null, 2, 0);
        controller.pause().stop().destroy();

        activity = Robolectric.buildActivity(ChooseImageActivity.class).setup().get();
        assertEquals(new File(root, "pics").getAbsolutePath(), ((EditText) activity.findViewById(R.id.path_editor)).getText().toString());
        // Ejecting the storage root should empty the chooser and bring up its empty view.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aNetworkImageFoundByKeywordIsReturnedByItsUrl() throws Exception {
        final ChooseImageActivity activity = Robolectric.buildActivity(ChooseImageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        EditText keyword = activity.findViewById(R.id.network_keyword_editor);
        keyword.setText("panda");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_clear_editor).getVisibility());
        // The search action on the keyword box sends the query; the grid fills from the server's
        // image data.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.ptr_network_image_grid)).getRefreshableView();
        CommunityTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertTrue(((TextView) activity.findViewById(R.id.network_total_result)).getText().toString().contains("1"));

        // A tap returns at once, with the image's objURL as key_uri rather than its middleURL.
        grid.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://images.example/red-panda.jpg", shadowOf(activity).getResultIntent().getStringExtra("key_uri"));
    }
}
