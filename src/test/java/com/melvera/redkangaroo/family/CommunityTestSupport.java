/*
 * Test helpers for the community screens. The constructor writes the JSON data file, starts a
 * StubServer on it, turns on real service binding in Robolectric, and stores the given user's
 * server-issued token and id in the default preferences. stop reverses those global changes. The
 * static helpers poll the main looper until a condition holds, read list rows and their texts,
 * switch tabs, and host a fragment in a bare activity.
 */
package com.melvera.redkangaroo.family;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.melvera.redkangaroo.family.network.NetworkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * What the community tests share: the stand-in server on a data file, MessageService bound as
 * Android would bind it, and a logged-in user (or none).
 */
public final class CommunityTestSupport {
    /** Two users, a theme of each (Bea's in the brand "幼儿画报"), a comment on Anna's, Anna's favourite, a trend. */
    public static final String DATA = "{'users':[{'id':'u1','name':'Anna','nickname':'Anna','type':1},"
            + "{'id':'u2','name':'Bea','nickname':'Bea','type':1}],"
            + "'themes':[{'id':'t1','type':2,'name':'Sleep','utype':1,'uid':'u2','uname':'Bea','content':'<p>How</p>',"
            + "'desc':'How','createTime':1000,'commentNum':0,'readNum':3,'images':'','source':'幼儿画报'},"
            + "{'id':'t2','type':2,'name':'Food','utype':1,'uid':'u1','uname':'Anna','content':'<p>What</p>',"
            + "'desc':'What','createTime':2000,'commentNum':1,'readNum':0,'images':'','source':'Anna'}],"
            + "'theme_replies':[{'id':'r1','themeId':'t2','utype':1,'uid':'u2','replyToUid':'t2','replyToUname':'',"
            + "'uname':'Bea','content':'Try rice','replyTime':1500,'unread':true}],"
            + "'theme_collects':[{'id':'u1/t1','uid':'u1','themeId':'t1'}],"
            + "'trends':[{'id':'n1','title':'New stories','uri':'http://server.example:8080/files/n1.html?x=1',"
            + "'description':'Fresh','start_time':1436000000000,'need_login':1}]}";

    /**
     * The server is started by the constructor and must be stopped with stop; token stays null
     * when no user is given.
     */
    public final StubServer server;
    public final String token;

    public CommunityTestSupport(File dir, String data, String userId) throws Exception {
        File file = new File(dir, "data.json");
        // Every single quote becomes a double quote to make the file JSON, so the data text must
        // not use an apostrophe inside a value.
        Files.write(file.toPath(), data.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(file, dir);
        // Android's part: MessageService is created when the first screen binds it.
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        // With a null userId no token is issued and both preference values are put as null, which
        // SharedPreferences treats as removing them.
        token = userId == null ? null : server.store().issueToken(userId);
        // commit, unlike apply, writes synchronously, so the values are in place before the
        // constructor returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_user_token", token)
                .putString("key_default_user_id", userId).commit();
    }

    /** Runs the main looper until the condition holds: replies come back from network threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up with an AssertionError after ten seconds of wall time; the condition is tested
        // after each idle of the main looper, so callbacks posted by then have run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep between rounds gives network threads time to post their replies to the
            // looper.
            Thread.sleep(20);
        }
    }

    /** The rows of the list (or pull-to-refresh list) with this id, without its header rows. */
    public static ListAdapter rows(Activity screen, int listId) {
        View view = screen.findViewById(listId);
        // A PullToRefreshListView wraps a ListView, so its adapter is taken from the refreshable
        // view; any other view must be a ListView, or the cast fails.
        ListAdapter adapter = (view instanceof PullToRefreshListView
                ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view).getAdapter();
        // Lists with header or footer views wrap their adapter in a HeaderViewListAdapter;
        // unwrapping it makes position 0 the first data row.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The text the row at this position shows in the view with this id. */
    public static String text(ListAdapter rows, int position, int viewId) {
        // Asks the adapter for a new row, with no view to reuse and a throwaway FrameLayout as its
        // parent.
        View row = rows.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** Opens the tab with this label, as tapping it does (under Robolectric a TabHost draws no tab views). */
    public static void tap(Activity screen, int label) {
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag(screen.getString(label));
        // Idling lets the tab change's fragment transaction run before the caller looks at the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /** A plain activity holding the fragment, as a tab would. */
    public static FragmentActivity host(Fragment fragment) {
        // setup drives the activity through create, start and resume; commitNow adds the fragment
        // at once, so its views exist when this returns.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /**
     * Undoes the constructor's global changes: the system property and the NetworkManager instance
     * outlive one test and would otherwise carry into the next one.
     */
    public void stop() {
        NetworkManager.getInstance(RuntimeEnvironment.getApplication()).cleanup();
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }
}
