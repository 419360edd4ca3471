/*
 * Robolectric tests drive the contest screens against the server that CommunityTestSupport builds
 * from DATA, acting as u1, while the contest itself comes from the "key_activity" preference
 * written in setUp. Each test builds ActivityDetailActivity, ActivityEditActivity or
 * ActivityVoteActivity, acts through their views, then polls with waitFor until the views or the
 * server's store show the result, because loading and submitting finish asynchronously. setUp must
 * run before any screen is built so that the preference and the server exist, and tearDown stops
 * the server after every test.
 */
package com.melvera.redkangaroo.family.activity;

import static com.melvera.redkangaroo.family.CommunityTestSupport.text;
import static com.melvera.redkangaroo.family.CommunityTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.family.CommunityTestSupport;
import com.melvera.redkangaroo.family.MediaFixture;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.topic.ResourceFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Contests (jobs D1-D6): the contest from the android_activ document, its works, entering, voting, deleting, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ContestTest {
    /**
     * Written with single quotes so it reads easily; setUp turns them into JSON quotes with
     * replace('\'', '"') before storing it. Its activity_url is the text the share check looks
     * for.
     */
    private static final String CONTEST = "{'id':'a1','activity_status':1,'activity_app_image':'','result_app_image':'',"
            + "'title':'Draw','result_url':'','activity_url':'http://server.example:8080/files/a1.html'}";
    /** Bea's work has more votes; Anna (u1) has her own, older work and has voted 4 times. */
    private static final String DATA = "{'users':[{'id':'u1','name':'Anna'},{'id':'u2','name':'Bea'}],'works':["
            + work("w1", "u1", "Tom", 1, 1000) + "," + work("w2", "u2", "Lia", 7, 2000) + "],"
            + "'work_votes':[" + vote() + "," + vote() + "," + vote() + "," + vote() + "]}";

    /**
     * Gives each test a fresh root for the support server and for the picture file picked in the
     * entry test; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Rebuilt in setUp for every test; its server's store is what the assertions read and edit
     * directly.
     */
    private CommunityTestSupport support;

    /**
     * Builds one work as a single-quoted fragment of DATA, always in contest a1, with image and
     * images on the same URL. votes becomes votedNum and time becomes createTime, so w1 (1 vote,
     * time 1000) is both older and less voted than w2 (7 votes, time 2000).
     */
    private static String work(String id, String user, String child, int votes, long time) {
        return "{'id':'" + id + "','activityId':'a1','userId':'" + user + "','username':'" + user + "','childname':'"
                + child + "','childage':'5','team':'t','school':'s','image':'http://files.example/" + id + ".jpg',"
                + "'images':['http://files.example/" + id + ".jpg'],'description':'By " + child + "','votedNum':"
                + votes + ",'createTime':" + time + "}";
    }

    /**
     * Every vote is u1's for w2, so the four copies in DATA give u1 four votes, the count the vote
     * test waits to see.
     */
    private static String vote() {
        return "{'userId':'u1','activityId':'a1','workId':'w2'}";
    }

    @Before
    public void setUp() throws Exception {
        // The third argument "u1" is the user the screens act for, which makes w1 "my" entry in
        // the delete and detail checks.
        support = new CommunityTestSupport(folder.getRoot(), DATA, "u1");
        // commit() writes synchronously, so the contest is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_activity", CONTEST.replace('\'', '"')).commit();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * Reaches through the PullToRefreshGridView to its inner GridView's adapter; this can be null
     * before the works load, which is why the first wait checks for null.
     */
    private static ListAdapter works(Activity activity) {
        return ((GridView) ((PullToRefreshGridView) activity.findViewById(R.id.participant_grid)).getRefreshableView())
                .getAdapter();
    }

    @Test
    public void resourceTabOpensTheContestWithItsWorksNewestFirstOrByVotesAndMyOwn() throws Exception {
        final ResourceFragment tab = new ResourceFragment();
        CommunityTestSupport.host(tab);
        // The contest button only becomes visible once the tab has the contest, so clicking
        // earlier would do nothing.
        waitFor(() -> tab.getView().findViewById(R.id.btn_activity).getVisibility() == View.VISIBLE);
        tab.getView().findViewById(R.id.btn_activity).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityDetailActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the tab started, so the detail screen gets exactly the extras the
        // tab passed.
        final Activity detail = Robolectric.buildActivity(ActivityDetailActivity.class, next).setup().get();
        waitFor(() -> works(detail) != null && works(detail).getCount() == 2);
        // Lia is w2, which wins on time (2000 > 1000) as well as on votes (7 > 1), so she comes
        // first in the default order.
        assertEquals("Lia", text(works(detail), 0, R.id.name));
        // Joining is hidden because u1 already has an entry, w1.
        waitFor(() -> detail.findViewById(R.id.action_participate).getVisibility() == View.GONE);
        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The pager's third page shows the user's own entry; "By Tom" is the description work()
        // gives w1.
        assertEquals("By Tom", ((TextView) detail.findViewById(R.id.activity_description)).getText().toString());

        ((android.widget.RadioButton) detail.findViewById(R.id.order_type_vote)).setChecked(true);
        // Lia stays first in both orders because w2 leads on votes and time; these checks show
        // that switching order reloads the same two works.
        waitFor(() -> works(detail).getCount() == 2);
        assertEquals("Lia", text(works(detail), 0, R.id.name));
        ((android.widget.RadioButton) detail.findViewById(R.id.order_type_time)).setChecked(true);
        waitFor(() -> works(detail).getCount() == 2);
        assertEquals("Lia", text(works(detail), 0, R.id.name));

        // Sharing wraps the real intent in a chooser, so the link text is read from its
        // EXTRA_INTENT.
        detail.findViewById(R.id.action_share_activity).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("http://server.example:8080/files/a1.html"));
    }

    @Test
    public void enteringNeedsADescriptionAndAPictureThenStoresTheWork() throws Exception {
        // Removing w1 leaves u1 without an entry, so the new work is the only one of u1's the
        // check at the end can find.
        support.server.store().remove("works", "id", "w1");
        Intent intent = new Intent().putExtra("key_id", "a1");
        ActivityController<ActivityEditActivity> controller = Robolectric.buildActivity(ActivityEditActivity.class, intent).setup();
        final ActivityEditActivity edit = controller.get();
        // An empty description is refused with an error on the field and nothing is sent.
        edit.findViewById(R.id.action_submit).performClick();
        assertTrue(((EditText) edit.findViewById(R.id.activity_description)).getError() != null);

        ((EditText) edit.findViewById(R.id.activity_description)).setText("A cat");
        edit.findViewById(R.id.action_submit).performClick();
        // With a description but no picture the screen still refuses to submit and stays open.
        assertFalse(edit.isFinishing());

        // The three bytes are only there so the picture is a real file that the Uri can point at.
        File picture = folder.newFile("cat.jpg");
        Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
        Intent picked = new Intent().putStringArrayListExtra("key_images",
                new ArrayList<String>(Arrays.asList(Uri.fromFile(picture).toString())));
        edit.findViewById(R.id.add_picture).performClick();
        // The picker the button started is answered here with RESULT_OK and the chosen Uri under
        // "key_images", as the screen reads it.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, picked);
        edit.findViewById(R.id.action_submit).performClick();
        // Submitting uploads in the background, so the test polls until the screen finishes
        // itself.
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject stored = support.server.store().filter("works", "userId", "u1").get(0);
        assertEquals("A cat", stored.getString("description"));
        assertEquals(1, stored.getJSONArray("images").length());
    }

    @Test
    public void aVoteCountsOnceMoreThenTheFifthDisablesVoting() throws Exception {
        // The extras describe w2 as the vote screen receives them, including its current 7 votes
        // and its picture lists.
        Intent intent = new Intent().putExtra("key_id", "a1").putExtra("key_work_id", "w2")
                .putExtra("key_description", "By Lia").putExtra("key_vote_num", 7)
                .putStringArrayListExtra("key_images", new ArrayList<String>(Arrays.asList("http://files.example/w2.jpg")))
                .putStringArrayListExtra("key_full_images", new ArrayList<String>(Arrays.asList("http://files.example/w2.jpg.full.jpg")));
        final Activity vote = Robolectric.buildActivity(ActivityVoteActivity.class, intent).setup().get();
        final View button = vote.findViewById(R.id.action_vote);
        // The button is only usable once the screen knows u1's four earlier votes, so the click
        // must wait for both.
        waitFor(() -> support.server.store().filter("work_votes", "userId", "u1").size() == 4 && button.isEnabled());
        button.performClick();
        // The fifth vote of u1 leaves the button disabled, as the test name states.
        waitFor(() -> !button.isEnabled());
        // The server's count rises by one, from 7 to 8.
        assertEquals(8, support.server.store().find("works", "id", "w2").getInt("votedNum"));
        waitFor(() -> ((TextView) vote.findViewById(R.id.vote_num)).getText().toString().contains("8"));
    }

    @Test
    public void contestVideosShowWholeWithTheirPictures() throws Exception {
        // A single-quoted video, copied four times below.
        String video = "{'video_id':'x','video_name':'Clip','video_image':'http://server.example:8080/files/c.png','video_url':'/v.mp4'}";
        // Puts the video list into the contest JSON by replacing its 'title' key with the list
        // followed by 'title', then switches to JSON quotes as setUp does.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_activity", CONTEST
                .replace("'title'", "'activity_videos':[" + video + "," + video + "," + video + "," + video + "],'title'").replace('\'', '"')).commit();
        MediaFixture.writePicture(support.server);
        // Built with no intent: the detail screen takes its contest from the stored preference.
        final Activity detail = Robolectric.buildActivity(ActivityDetailActivity.class).setup().get();
        // Four videos let MediaFixture check that the grid fills two whole rows of pictures.
        MediaFixture.awaitTwoWholeRows((GridView) detail.findViewById(R.id.activity_video_grid));
    }

    @Test
    public void deletingMyEntryRemovesIt() throws Exception {
        final Activity detail = Robolectric.buildActivity(ActivityDetailActivity.class).setup().get();
        // Waits until the screen knows the user already has an entry (joining hidden) and both
        // works are listed.
        waitFor(() -> detail.findViewById(R.id.action_participate).getVisibility() == View.GONE && works(detail).getCount() == 2);
        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The delete button is on the own-entry page shown after switching to page 2.
        detail.findViewById(R.id.action_delete).performClick();
        // Joining reappears once the entry is gone, which marks that the delete has finished.
        waitFor(() -> detail.findViewById(R.id.action_participate).getVisibility() == View.VISIBLE);
        assertNull(support.server.store().find("works", "id", "w1"));
        // The grid reloads to just Bea's work.
        waitFor(() -> works(detail).getCount() == 1);
    }
}
