/*
 * Robolectric tests that drive the community and topic screens against a stub server owned by
 * CommunityTestSupport, then check both the views and the rows that server stored. Each test first
 * calls start with a user id, or null to run logged out; that builds a fresh support over the
 * temporary folder, and the After method stops it. The row helper reads the server's store
 * directly, so the assertions see what a screen actually sent. Screens load and post in the
 * background, so tests poll with waitFor rather than asserting right after a click.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.CommunityTestSupport.rows;
import static com.melvera.redkangaroo.family.CommunityTestSupport.tap;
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
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class TopicScreensTest {
    /**
     * Gives each test an empty root folder for the support's data and for files a test writes,
     * such as the picture in the topic creation test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Stays null until start runs, and stop dereferences it, so a test that never calls start
     * makes the After method throw.
     */
    private CommunityTestSupport support;

    /**
     * A null userId runs the screens logged out, as the login tests use it.
     */
    private void start(String userId) throws Exception {
        support = new CommunityTestSupport(dir.getRoot(), CommunityTestSupport.DATA, userId);
    }

    @After
    public void stop() {
        support.stop();
    }

    /**
     * Matches on the "id" column of the server's table; the deletion tests expect null once the
     * row is gone.
     */
    private JSONObject row(String table, String id) {
        return support.server.store().find(table, "id", id);
    }

    /** Anna's theme t2 opened from a list row, as the item listeners start it. */
    private Intent anna(Class<?> screen) {
        // The author extra u1 matches the user the detail tests start with, which is why the
        // delete action shows there. The collect flag 0 means the topic starts without a
        // favourite, so the first star click is expected to add one.
        return new Intent().setClass(RuntimeEnvironment.getApplication(), screen).putExtra("key_topic_id", "t2")
                .putExtra("key_topic_name", "Food").putExtra("key_topic_content", "<p>What</p>")
                .putExtra("key_topic_user_id", "u1").putExtra("key_topic_author_name", "Anna")
                .putExtra("key_topic_iscollect", 0);
    }

    @Test
    public void communityTabIsMarkedWhileItHasNewTopics() throws Exception {
        start("u1");
        // Seeding t1 as the stored first id while the server also has t2 is what makes
        // MainActivity see newer topics and switch to the "new" tab icon.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_the_first_bbs_id", "t1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls because the check for new topics finishes asynchronously; the background is tested
        // for null first because shadowOf needs a drawable.
        waitFor(() -> activity.bbsIcon.getBackground() != null
                && shadowOf(activity.bbsIcon.getBackground()).getCreatedFromResId() == R.drawable.tab_bbs_new_selector);
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Opening tab index 2 must restore the plain icon at once, with no waiting.
        assertEquals(R.drawable.tab_bbs_selector, shadowOf(activity.bbsIcon.getBackground()).getCreatedFromResId());
        // Viewing the tab then stores the newest id, t2, so the same topics won't mark the tab
        // again.
        waitFor(() -> "t2".equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("key_the_first_bbs_id", null)));
    }

    @Test
    public void topicDetailShowsCommentsCountsTheReadAndLetsTheAuthorDelete() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(TopicDetailActivity.class, anna(TopicDetailActivity.class)).setup().get();
        // Waits on both conditions: the comments have loaded, and opening the detail raised the
        // server's readNum for t2 to 1.
        waitFor(() -> rows(activity, R.id.comment_list).getCount() == 1 && row("themes", "t2").getInt("readNum") == 1);
        assertEquals("Try rice", text(rows(activity, R.id.comment_list), 0, R.id.content));
        assertEquals("Bea", text(rows(activity, R.id.comment_list), 0, R.id.user_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_delete).getVisibility());
        // the row's reply icon has a picture, so it takes room a user can tap
        View comment = rows(activity, R.id.comment_list).getView(0, null, new FrameLayout(activity));
        // UNSPECIFIED lets the icon take its natural size, so a measured height of zero means it
        // has nothing to draw.
        comment.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(comment.findViewById(R.id.action_comment).getMeasuredHeight() > 0);
    }

    @Test
    public void starInTheDetailAddsAndRemovesTheFavourite() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(TopicDetailActivity.class, anna(TopicDetailActivity.class)).setup().get();
        // Looked up before loading finishes and clicked only after the wait on the next line, so
        // the detail has its data first.
        View star = activity.findViewById(R.id.action_favorite);
        waitFor(() -> rows(activity, R.id.comment_list).getCount() == 1);
        star.performClick();
        // The row key joins user and topic ids. The star is disabled while the request runs, so
        // waiting for it to be enabled again means the request is done before the second click
        // toggles the favourite off.
        waitFor(() -> row("theme_collects", "u1/t2") != null && star.isEnabled());
        star.performClick();
        waitFor(() -> row("theme_collects", "u1/t2") == null && star.isEnabled());
    }

    @Test
    public void loggedOutStarOpensTheLogin() throws Exception {
        // Logged out, so the star can't store a favourite.
        start(null);
        Activity activity = Robolectric.buildActivity(TopicDetailActivity.class, anna(TopicDetailActivity.class)).setup().get();
        activity.findViewById(R.id.action_favorite).performClick();
        // The click starts the login screen at once, with nothing to wait for.
        assertEquals(LoginDialogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerTopicLoadsTheThemeItselfAndCountsTheRead() throws Exception {
        start("u1");
        // Unlike the anna intent, this one has only the id and name, so the screen must fetch the
        // author and content itself; seeing the user name filled in proves it did.
        Intent intent = new Intent().putExtra("key_topic_id", "t1").putExtra("key_topic_name", "Sleep");
        Activity activity = Robolectric.buildActivity(BannerTopicDetailActivity.class, intent).setup().get();
        waitFor(() -> "Bea".equals(((TextView) activity.findViewById(R.id.user_name)).getText().toString())
                && row("themes", "t1").getInt("readNum") == 4);
        assertEquals("Sleep", ((TextView) activity.findViewById(R.id.topic_name)).getText().toString());
        // Viewed as u1, this theme offers no delete action.
        assertEquals(View.GONE, activity.findViewById(R.id.action_delete).getVisibility());
    }

    @Test
    public void commentOnTheTopicIsPostedAndShownWithoutReplyPrefix() throws Exception {
        // Logged in as u2, who is not the topic's author.
        start("u2");
        Intent intent = new Intent().putExtra("key_topic_id", "t2").putExtra("key_topic_first_comment_flag", 1)
                .putExtra("key_reply_to_user_id", "u1").putExtra("key_reply_to_user_type", 1);
        ActivityController<TopicCommentSendActivity> send = Robolectric.buildActivity(TopicCommentSendActivity.class, intent).setup();
        EditText editor = (EditText) send.get().findViewById(R.id.comment_editor);
        View post = send.get().findViewById(R.id.action_post_comment);
        editor.setText("   ");
        // Whitespace-only text counts as empty and keeps posting disabled.
        assertFalse(post.isEnabled());
        editor.setText("Cook together");
        post.performClick();
        // Finishing is the sign the post completed.
        waitFor(() -> send.get().isFinishing());
        // The topic already had one comment, so one new post brings commentNum to 2.
        assertEquals(2, row("themes", "t2").getInt("commentNum"));
        Activity detail = Robolectric.buildActivity(TopicDetailActivity.class, anna(TopicDetailActivity.class)).setup().get();
        waitFor(() -> rows(detail, R.id.comment_list).getCount() == 2);
        // The new comment is listed first.
        assertEquals("Cook together", text(rows(detail, R.id.comment_list), 0, R.id.content));
    }

    @Test
    public void unreadCommentsAreListedAndThenMarkedRead() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(UnReadCommentsActivity.class).setup().get();
        // Waits for the list to fill and for the server to clear r1's unread flag, showing that
        // opening the screen marks the comment read.
        waitFor(() -> rows(activity, R.id.comment_list).getCount() == 1 && !row("theme_replies", "r1").getBoolean("unread"));
        assertEquals("Try rice", text(rows(activity, R.id.comment_list), 0, R.id.content));
        ListView list = (ListView) activity.findViewById(R.id.comment_list);
        // The view argument is null and the id 0 because only the position matters here.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BannerTopicDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The banner detail needs nothing but the topic id, since it loads the theme itself.
        assertEquals("t2", opened.getStringExtra("key_topic_id"));
    }

    @Test
    public void deletingMyCommentRemovesIt() throws Exception {
        start("u2");
        // Type 11 with the reply id r1; the next test uses type 10 with a theme id.
        Intent intent = new Intent().putExtra("key_type", 11).putExtra("key_server_id", "r1");
        ActivityController<DeleteActivity> delete = Robolectric.buildActivity(DeleteActivity.class, intent).setup();
        // The delete button starts disabled and is only clicked once it turns enabled.
        waitFor(() -> delete.get().findViewById(R.id.action_delete).isEnabled());
        delete.get().findViewById(R.id.action_delete).performClick();
        waitFor(() -> delete.get().isFinishing());
        assertNull(row("theme_replies", "r1"));
        // Removing the topic's only comment brings commentNum from 1 to 0.
        assertEquals(0, row("themes", "t2").getInt("commentNum"));
    }

    @Test
    public void deletingMyTopicClosesItsDetail() throws Exception {
        start("u1");
        Intent intent = new Intent().putExtra("key_type", 10).putExtra("key_server_id", "t2");
        ActivityController<DeleteActivity> delete = Robolectric.buildActivity(DeleteActivity.class, intent).setup();
        waitFor(() -> delete.get().findViewById(R.id.action_delete).isEnabled());
        delete.get().findViewById(R.id.action_delete).performClick();
        waitFor(() -> delete.get().isFinishing());
        // RESULT_OK is what the caller gets back, and it is how the detail screen learns it should
        // close.
        assertEquals(Activity.RESULT_OK, shadowOf(delete.get()).getResultCode());
        assertNull(row("themes", "t2"));
    }

    @Test
    public void topicCreatedFromMineIsSentWithItsPicture() throws Exception {
        start("u1");
        File picture = dir.newFile("p.jpg");
        // Any short content will do; the file only needs to exist so it can be uploaded.
        Files.write(picture.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
        Activity community = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        tap(community, R.string.my_activity);
        community.findViewById(R.id.action_create_topic).performClick();
        // Built from the intent CommunityActivity started, so the create screen gets the same
        // extras it would in the app.
        ActivityController<CreateTopicActivity> create = Robolectric.buildActivity(CreateTopicActivity.class,
                shadowOf(community).getNextStartedActivity()).setup();
        create.get().findViewById(R.id.add_picture).performClick();
        IntentForResult choose = shadowOf(create.get()).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(ChoosePictureActivity.class, choose.intent).setup().get();
        chooser.findViewById(R.id.action_pick_photo).performClick();
        create.get().onActivityResult(choose.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Picking a photo in the chooser makes the create screen start ImagePickerActivity next.
        IntentForResult picker = shadowOf(create.get()).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<String> images = new ArrayList<String>();
        images.add(Uri.fromFile(picture).toString());
        // What ImagePickerActivity returns when the picture is picked (Robolectric has no media store to list it).
        create.get().onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().putStringArrayListExtra("key_images", images));
        ((EditText) create.get().findViewById(R.id.topic_title_editor)).setText("Toys");
        ((EditText) create.get().findViewById(R.id.topic_content_editor)).setText("Which ones?");
        // By now the title, content and picture are all set, so sending posts a complete topic.
        create.get().findViewById(R.id.action_send).performClick();
        waitFor(() -> create.get().isFinishing());
        // Looked up by name because the test doesn't know the id the server assigned.
        JSONObject theme = support.server.store().find("themes", "name", "Toys");
        assertNotNull(theme);
        assertEquals("u1", theme.getString("uid"));
        assertTrue(theme.getString("images").startsWith("http://"));
    }

    @Test
    public void standaloneTopicListShowsThemesWithTheirReadCounts() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(AllTopicActivity.class).setup().get();
        // Two themes are listed, with the one named Food first.
        waitFor(() -> rows(activity, R.id.topic_list).getCount() == 2);
        assertEquals("Food", text(rows(activity, R.id.topic_list), 0, R.id.topic_name));
        // The second row shows its read count as a number followed by the word "reads".
        assertEquals("3 reads", text(rows(activity, R.id.topic_list), 1, R.id.read_num));
    }

    @Test
    public void latestListOpensAnItemWithTheToken() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(LatestListActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.latest_list).getCount() == 1);
        assertEquals("New stories", text(rows(activity, R.id.latest_list), 0, R.id.title));
        ((ListView) activity.findViewById(R.id.latest_list)).performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LatestWebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The item's URL already has a query, so the token is appended with "&token=".
        assertEquals("http://server.example:8080/files/n1.html?x=1&token=" + support.token, opened.getStringExtra("url"));
        Activity web = Robolectric.buildActivity(LatestWebViewActivity.class, opened).setup().get();
        // The web view must load exactly the URL it was given, token included.
        assertEquals(opened.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void latestItemNeedingLoginOpensTheLoginWhenLoggedOut() throws Exception {
        // Logged out, yet the list below still loads.
        start(null);
        Activity activity = Robolectric.buildActivity(LatestListActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.latest_list).getCount() == 1);
        ((ListView) activity.findViewById(R.id.latest_list)).performItemClick(null, 0, 0);
        // This item requires login, so a logged-out tap starts the login screen instead of the web
        // view.
        assertEquals(LoginDialogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
