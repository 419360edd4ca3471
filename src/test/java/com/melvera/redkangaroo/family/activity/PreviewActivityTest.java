/*
 * Robolectric tests of the image preview screen. One test checks that it pages the given list from
 * "key_index" and closes on back; the other checks that it closes with a toast when "key_folder"
 * is missing.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.melvera.redkangaroo.family.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void theChosenImagesArePagedFromTheGivenOne() {
        // The list mixes remote URLs with a local path. "key_index" 1 asks the pager to open on
        // the second image.
        Intent intent = new Intent()
                .putStringArrayListExtra("key_preview_images", new ArrayList<String>(Arrays.asList(
                        "http://learning-files.example/a.jpg", "/sdcard/pages/b.png", "http://learning-files.example/c.jpg")))
                .putExtra("key_index", 1).putExtra("key_folder", "-");
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.preview_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The back action finishes the screen.
        activity.findViewById(R.id.action_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutImagesOrFolderTheScreenCloses() {
        // Only the image list is given, with no "key_folder" and no "key_index", and that is
        // enough for the screen to close at once.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putStringArrayListExtra("key_preview_images", new ArrayList<String>(Arrays.asList("a.jpg"))))
                .setup().get();
        assertTrue(activity.isFinishing());
        // The toast shows the no_image_chosed string resource.
        assertEquals(activity.getString(R.string.no_image_chosed), ShadowToast.getTextOfLatestToast());
    }
}
