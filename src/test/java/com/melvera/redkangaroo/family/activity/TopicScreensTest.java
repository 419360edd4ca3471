package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.CommunityTestSupport.rows;
import static com.melvera.redkangaroo.family.CommunityTestSupport.text;
import static com.melvera.redkangaroo.family.CommunityTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.redkangaroo.family.CommunityTestSupport;
import com.melvera.redkangaroo.family.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TopicScreensTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CommunityTestSupport support;

    private void start(String userId) throws Exception {
        support = new CommunityTestSupport(dir.getRoot(), CommunityTestSupport.DATA, userId);
    }

    @After
    public void stop() {
        support.stop();
    }

    private JSONObject row(String table, String id) {
        return support.server.store().find(table, "id", id);
    }

    /** Anna's theme t2 opened from a list row, as the item listeners start it. */
    private Intent anna(Class<?> screen) {
        return new Intent().setClass(RuntimeEnvironment.getApplication(), screen).putExtra("key_topic_id", "t2")
                .putExtra("key_topic_name", "Food").putExtra("key_topic_content", "<p>What</p>")
                .putExtra("key_topic_user_id", "u1").putExtra("key_topic_author_name", "Anna")
                .putExtra("key_topic_iscollect", 0);
    }

    @Test
    public void commentOnTheTopicIsPostedAddressedToTheTopic() throws Exception {
        start("u2");
        Intent intent = new Intent().putExtra("key_topic_id", "t2").putExtra("key_topic_first_comment_flag", 1)
                .putExtra("key_reply_to_user_id", "u1").putExtra("key_reply_to_user_type", 1);
        ActivityController<TopicCommentSendActivity> send = Robolectric.buildActivity(TopicCommentSendActivity.class, intent).setup();
        EditText editor = (EditText) send.get().findViewById(R.id.comment_editor);
        View post = send.get().findViewById(R.id.action_post_comment);
        editor.setText("   ");
        assertFalse(post.isEnabled());
        editor.setText("Cook together");
        post.performClick();
        waitFor(() -> send.get().isFinishing());
        assertEquals(2, row("themes", "t2").getInt("commentNum"));
        // Addressed to the topic itself, so the detail shows it without a "reply to" prefix.
        assertEquals("t2", support.server.store().find("theme_replies", "content", "Cook together").getString("replyToUid"));
    }

    @Test
    public void newTopicIsSentWithItsPicture() throws Exception {
        start("u1");
        File picture = dir.newFile("p.jpg");
        Files.write(picture.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
        ActivityController<CreateTopicActivity> create = Robolectric.buildActivity(CreateTopicActivity.class).setup();
        ArrayList<String> images = new ArrayList<String>();
        images.add(Uri.fromFile(picture).toString());
        // What ImagePickerActivity returns for request 2.
        create.get().onActivityResult(2, Activity.RESULT_OK, new Intent().putStringArrayListExtra("key_images", images));
        ((EditText) create.get().findViewById(R.id.topic_title_editor)).setText("Toys");
        ((EditText) create.get().findViewById(R.id.topic_content_editor)).setText("Which ones?");
        create.get().findViewById(R.id.action_send).performClick();
        waitFor(() -> create.get().isFinishing());
        JSONObject theme = support.server.store().find("themes", "name", "Toys");
        assertNotNull(theme);
        assertEquals("u1", theme.getString("uid"));
        assertTrue(theme.getString("images").startsWith("http://"));
    }
}
