/*
 * Starts the test server with empty data and no signed-in user, then triggers statistics reports
 * from the app's user-action task, from this package's demo screen and from the StatisticsObj held
 * by RedKangaroo. It reads back what arrived in the server's statistics collection, and sent waits
 * until exactly the expected number of rows is stored.
 */
package com.zs.appstatistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvera.redkangaroo.family.CommunityTestSupport;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.zs.appstatistics.sqllite.CommonDataSave;

import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CommunityTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new CommunityTestSupport(folder.getRoot(), "{}", null);
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * Polls until the collection holds exactly count rows, then reads it again to return them.
     */
    private List<JSONObject> sent(int count) throws Exception {
        CommunityTestSupport.waitFor(() -> support.server.store().all("statistics").size() == count);
        return support.server.store().all("statistics");
    }

    @Test
    public void aUserActionIsReportedToTheStatisticsServer() throws Exception {
        // The row is awaited rather than read at once. With no user signed in, uid and sid both
        // hold the stored session id, and clientid starts with guest.
        new UserActionTask(null, "扫码").start();
        JSONObject row = sent(1).get(0);
        String sid = CommonDataSave.getKeyValueObj(RuntimeEnvironment.getApplication(), "sid");
        assertEquals("扫码", row.getString("actiontitle"));
        // actionurl is the base URL followed by the raw action title, with no escaping.
        assertEquals("http://app.kidsbooks.example/扫码", row.getString("actionurl"));
        assertEquals(sid, row.getString("uid"));
        assertEquals(sid, row.getString("sid"));
        assertTrue(row.getString("clientid").startsWith("guest"));
        assertEquals("UserAction", row.getString("resourceid"));
    }

    @Test
    public void theDemoScreenReportsItsAction() throws Exception {
        // MainActivity here is com.zs.appstatistics.MainActivity, this package's demo screen,
        // since no other MainActivity is imported.
        Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject row = sent(1).get(0);
        assertEquals("1", row.getString("uid"));
        assertEquals("XA", row.getString("actiontitle"));
    }

    @Test
    public void aNewLaunchAfterTerminationStartsANewSessionAndNothingIsSentWithoutOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatisticsObj statistics = RedKangaroo.getInstance().getStatistics();
        // A fixed old session id. After terminate and launch, the stored sid must be neither this
        // value nor isFirst, so it must be a new session.
        CommonDataSave.saveKeyObj(app, "sid", "20200101000000");
        statistics.OnAppTerminate();
        statistics.OnAppLaunching("http://app.kidsbooks.example/");
        assertNotEquals("isFirst", CommonDataSave.getKeyValueObj(app, "sid"));
        assertNotEquals("20200101000000", CommonDataSave.getKeyValueObj(app, "sid"));

        assertTrue(statistics.ResourceAction("u1", "书", null, "b7"));
        JSONObject row = sent(1).get(0);
        assertEquals("b7", row.getString("resourceid"));
        assertEquals("http://app.kidsbooks.example/书", row.getString("actionurl"));

        // With the session id cleared, UserAction returns false instead of reporting.
        CommonDataSave.clearKeyObj(app, "sid");
        assertFalse(statistics.UserAction("u1", "书"));
    }
}
