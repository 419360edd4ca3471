/*
 * Drives the community screen and its topic fragments under Robolectric against a local test
 * server filled from CommunityTestSupport.DATA, sometimes with extra themes or favourites spliced
 * into that JSON. Each test first sets up the support object, whose user id decides who is signed
 * in (null for nobody), then builds the screen, switches tabs by index or by label, waits for the
 * list to fill and checks its rows and the screens that taps start. The support object is stopped
 * after every test.
 */
package com.melvera.redkangaroo.family.topic;

import static com.melvera.redkangaroo.family.CommunityTestSupport.host;
import static com.melvera.redkangaroo.family.CommunityTestSupport.rows;
import static com.melvera.redkangaroo.family.CommunityTestSupport.tap;
import static com.melvera.redkangaroo.family.CommunityTestSupport.text;
import static com.melvera.redkangaroo.family.CommunityTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvera.redkangaroo.family.CommunityTestSupport;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.CommunityActivity;
import com.melvera.redkangaroo.family.activity.LoginDialogActivity;
import com.melvera.redkangaroo.family.activity.TopicDetailActivity;
import com.melvera.redkangaroo.family.activity.UnReadCommentsActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityListsTest {
    /**
     * A fresh folder for each test, handed to the support object as its root, so no files carry
     * over from one test to the next through it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CommunityTestSupport support;

    /**
     * Each test calls this, or builds the support itself, before building any activity; a null
     * user id means no one is signed in.
     */
    private void start(String userId) throws Exception {
        support = new CommunityTestSupport(dir.getRoot(), CommunityTestSupport.DATA, userId);
    }

    @After
    public void stop() {
        support.stop();
    }

    @Test
    public void allTopicsTabShowsEveryThemeNewestFirstAndRemembersTheNewest() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.topic_list).getCount() == 2);
        ListAdapter rows = rows(activity, R.id.topic_list);
        assertEquals("Food", text(rows, 0, R.id.topic_name));
        assertEquals("Anna", text(rows, 0, R.id.user_name));
        assertEquals("Sleep", text(rows, 1, R.id.topic_name));
        // The id stored under key_the_first_bbs_id must be t2, the theme this test treats as the
        // newest.
        assertEquals("t2", PreferenceManager.getDefaultSharedPreferences(activity).getString("key_the_first_bbs_id", null));
    }

    @Test
    public void favouritesTabShowsMyFavourites() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // Index 1 is the favourites tab. The wait also needs not_login_view to exist, which means
        // the favourites fragment's layout is in place, before it counts the single row.
        tabs.setCurrentTab(1);
        waitFor(() -> activity.findViewById(R.id.not_login_view) != null && rows(activity, R.id.topic_list).getCount() == 1);
        assertEquals("Sleep", text(rows(activity, R.id.topic_list), 0, R.id.topic_name));
        // Going back to index 0 must bring the all-topics list back to its two rows.
        tabs.setCurrentTab(0);
        waitFor(() -> rows(activity, R.id.topic_list).getCount() == 2);
    }

    @Test
    public void loggedOutFavouritesOfferTheLogin() throws Exception {
        start(null);
        // Hosts the favourites fragment on its own, without the community screen; with no user,
        // its not-logged-in view must be visible.
        Activity activity = host(new FavoriteTopicsFragment());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.not_login_view).getVisibility());
        activity.findViewById(R.id.action_login).performClick();
        assertEquals(LoginDialogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void brandAndExpertTabsEachShowTheirOwnList() throws Exception {
        // Adds t3 with type 2 and t4 with type 1, each with its own source and creation time; the
        // trailing comma expects at least one theme to follow in DATA's array.
        String more = "{'id':'t3','type':2,'name':'Bath','utype':1,'uid':'u2','uname':'Bea','content':'<p>Warm</p>',"
                + "'desc':'Warm','createTime':3000,'commentNum':0,'readNum':0,'images':'','source':'婴儿画报'},"
                + "{'id':'t4','type':1,'name':'Teeth','utype':1,'uid':'u2','uname':'Bea','content':'<p>Brush</p>',"
                + "'desc':'Brush','createTime':500,'commentNum':0,'readNum':0,'images':'','source':'Bea'},";
        support = new CommunityTestSupport(dir.getRoot(), CommunityTestSupport.DATA.replace("'themes':[", "'themes':[" + more), "u1");
        Activity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.topic_list).getCount() == 3);
        // Tabs are chosen by their label text; each must end up with exactly the one theme named
        // at the same index.
        int[] tabs = { R.string.topic_baby_pictorial, R.string.topic_toddler_pictorial, R.string.topic_expert };
        String[] names = { "Bath", "Sleep", "Teeth" };
        for (int i = 0; i < tabs.length; i++) {
            // The name is copied into a local so the lambda below can capture it, since a lambda
            // may only capture effectively final variables and i changes.
            String name = names[i];
            tap(activity, tabs[i]);
            waitFor(() -> rows(activity, R.id.topic_list).getCount() == 1
                    && name.equals(text(rows(activity, R.id.topic_list), 0, R.id.topic_name)));
        }
    }

    @Test
    public void aThemeWithoutAUserShowsAndOpensInTheAllAndFavouritesTabs() throws Exception {
        String more = "{'id':'t3','type':2,'name':'Bath','utype':1,'uid':'u9','uname':'Cy','content':'<p>Warm</p>',"
                + "'desc':'Warm','createTime':3000,'commentNum':0,'readNum':0,'images':'','source':'x'},";
        // Adds theme t3 by user u9 and makes it a favourite of u1 by inserting a theme_collects
        // row ahead of those already in DATA.
        support = new CommunityTestSupport(dir.getRoot(), CommunityTestSupport.DATA.replace("'themes':[", "'themes':[" + more)
                .replace("'theme_collects':[", "'theme_collects':[{'id':'u1/t3','uid':'u1','themeId':'t3'},"), "u1");
        Activity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        for (int tab = 0; tab < 2; tab++) {
            tabs.setCurrentTab(tab);
            // The same effectively-final copy for the lambda. row is also the index where Bath is
            // expected: row 0 of 3 in the all tab, and row 1 of 2 in favourites.
            int row = tab;
            waitFor(() -> rows(activity, R.id.topic_list).getCount() == 3 - row);
            assertEquals("Bath", text(rows(activity, R.id.topic_list), row, R.id.topic_name));
            assertEquals("", text(rows(activity, R.id.topic_list), row, R.id.user_name));
            ((PullToRefreshListView) activity.findViewById(R.id.topic_list)).getRefreshableView().performItemClick(null, row + 1, 0);
            // The click above uses position row + 1 because the refreshable ListView carries a
            // header ahead of the data rows; the intent it starts must open TopicDetailActivity
            // for t3.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(TopicDetailActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("t3", opened.getStringExtra("key_topic_id"));
        }
    }

    @Test
    public void mineTabShowsMyTopicsWithTheUnreadCommentsBadge() throws Exception {
        start("u1");
        Activity activity = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.topic_list).getCount() == 2);
        // Selects the mine tab by its label; it must show one topic and the unread-comments badge,
        // and both are awaited together.
        tap(activity, R.string.my_activity);
        waitFor(() -> rows(activity, R.id.topic_list).getCount() == 1
                && activity.findViewById(R.id.action_unread_comment).getVisibility() == View.VISIBLE);
        assertEquals("Food", text(rows(activity, R.id.topic_list), 0, R.id.topic_name));
        activity.findViewById(R.id.action_unread_comment).performClick();
        assertEquals(UnReadCommentsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
