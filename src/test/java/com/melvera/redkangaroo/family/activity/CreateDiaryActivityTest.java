/*
 * Tests the diary editor: dictation through SpeechRecognizer, validation before saving, storing
 * and reopening a diary, and refusing to leave while recording. Each test first sets teacher t9 as
 * the current user, since saved diaries carry that id, and the dictation result comes from the
 * static SpeechRecognizer.answer, which tearDown clears so that it cannot leak into the next test.
 * Results are read back through the diary content provider.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateDiaryActivityTest {

    @Before
    public void logIn() {
        // Its id, t9, is what a saved diary must store as its teacher.
        UserInfo3 teacher = new UserInfo3();
        teacher.userId = "t9";
        RedKangaroo.getInstance().setCurrentUser(teacher);
    }

    @After
    public void tearDown() {
        // answer is static, so it is reset after every test.
        SpeechRecognizer.answer = null;
    }

    /**
     * The projection fixes the column order, so index 1 is the title, 2 the content and 3 the
     * teacher id in the checks below.
     */
    private static Cursor diaries() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(FamilyContract.Diary.CONTENT_URI,
                new String[] { "_id", "d_title", "d_content", "d_teacher_id", "d_sync_status" }, null, null, null);
    }

    @Test
    public void aDictatedDiaryIsStoredAndOpensAgainForEditing() {
        // The answer has two ws entries of one cw word each; the screen joins their w values in
        // order, giving the two words run together.
        SpeechRecognizer.answer = "{\"ws\":[{\"cw\":[{\"w\":\"今天\"}]},{\"cw\":[{\"w\":\"下雨\"}]}]}";
        CreateDiaryActivity activity = Robolectric.buildActivity(CreateDiaryActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.dairy_title)).setText("Monday");
        activity.findViewById(R.id.start_record).performClick();
        // Idling the main looper delivers the dictation result to the content field.
        ShadowLooper.idleMainLooper();
        assertEquals("今天下雨", ((EditText) activity.findViewById(R.id.dairy_content)).getText().toString());
        activity.findViewById(R.id.action_save).performClick();
        // A save with both title and content closes the screen.
        assertTrue(activity.isFinishing());

        Cursor cursor = diaries();
        // Only one diary has been saved, so the first row is the new one.
        assertTrue(cursor.moveToNext());
        assertEquals("Monday", cursor.getString(1));
        assertEquals("今天下雨", cursor.getString(2));
        assertEquals("t9", cursor.getString(3));
        int id = cursor.getInt(0);
        cursor.close();

        // Reopening with the stored _id as "key_id" loads that diary for editing.
        activity = Robolectric.buildActivity(CreateDiaryActivity.class, new Intent().putExtra("key_id", id)).setup().get();
        assertEquals("Monday", ((EditText) activity.findViewById(R.id.dairy_title)).getText().toString());
        // A diary that has never been synced shows the unsynced label.
        assertEquals(activity.getString(R.string.unsynced), ((TextView) activity.findViewById(R.id.sync_time)).getText().toString());
        ((EditText) activity.findViewById(R.id.dairy_content)).setText("Sunny");
        // Saving an opened diary updates the same row, reported with the update_success toast.
        activity.findViewById(R.id.action_save).performClick();
        assertEquals(activity.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        cursor = diaries();
        cursor.moveToNext();
        assertEquals("Sunny", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void aDiaryNeedsTitleAndContentAndCannotBeLeftWhileRecording() {
        CreateDiaryActivity activity = Robolectric.buildActivity(CreateDiaryActivity.class).setup().get();
        activity.findViewById(R.id.action_save).performClick();
        // An empty title is refused first, before the content is looked at.
        assertEquals(activity.getString(R.string.title_not_null), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.dairy_title)).setText("Monday");
        activity.findViewById(R.id.action_save).performClick();
        // With a title but no content the save is still refused and the screen stays open.
        assertEquals(activity.getString(R.string.content_not_null), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.start_record).performClick();
        activity.findViewById(R.id.action_cancel).performClick();
        // Cancelling is refused while recording is running.
        assertEquals(activity.getString(R.string.recording_can_not_be_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Once the looper runs, recording has ended, and cancel closes the screen.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.action_cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
