/*
 * Shows the full list of H5 games in a grid, fetched in one request through the message service
 * with no paging. onCreate binds with CLASS_NAME and MESSAGE_CODES, and H5GameHandler turns
 * message 141 into loadH5Games. It turns message 118 with request code 1800 into parseH5Games.
 * loadH5Games empties games and shows the loading view before sending the token. parseH5Games
 * refills games from the h5games array, or shows the empty view on failure. The refresh button
 * repeats the whole load.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.adapter.H5GameAdapter;
import com.melvera.redkangaroo.family.model.ResourceInfo;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllH5GameActivity extends BaseActivity implements View.OnClickListener {
    public static final String CLASS_NAME = AllH5GameActivity.class
            .getCanonicalName();
    /**
     * The same array goes to the connection and to the unbind call; H5GameHandler handles 141 and
     * 118 and passes everything else to super.
     */
    private static final int[] MESSAGE_CODES = new int[] {
            141, 117,
            118
    };

    /**
     * Backing list shared with H5GameAdapter; each load clears it before the request, so a reload
     * never duplicates entries.
     */
    final ArrayList<ResourceInfo> games = new ArrayList<ResourceInfo>();
    /**
     * Cached in onCreate; loadH5Games reads the token from it, so it relies on onCreate having
     * run.
     */
    private SharedPreferences preferences;

    private ImageButton backButton;
    private GridView gameGrid;
    private H5GameAdapter adapter;
    private Button refreshButton;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout emptyView;

    private H5GameHandler handler;
    /**
     * 用于实现和MessageService的绑定
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, MESSAGE_CODES);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_h5game_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new H5GameHandler(this);
        // Replies sent to replyMessenger reach handler on the main thread; it is set before
        // binding so a target exists for them.
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);
        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        gameGrid = (GridView) findViewById(R.id.grid_view);
        adapter = new H5GameAdapter(this, games);
        loadingStub = (ViewStub) findViewById(R.id.loading_stub);
        gameGrid.setAdapter(adapter);

        gameGrid.setOnItemClickListener(new H5GameClickListener(this));

        // Looked up directly; if the layout has no such view, it stays null and the first load
        // inflates loadingStub instead.
        loadingView = (LinearLayout) findViewById(R.id.loading_view);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);
        refreshButton = (Button) findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);
        new UserActionTask(null, "全部音频").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
    }

    /**
     * 从服务器加载H5游戏列表
     */
    private final void loadH5Games() {
        Log.d("rk", "loadH5Games   aaa");
        // Hides a previous empty view and shows the loading view, inflating the stub on first use,
        // since ViewStub.inflate works only once.
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingStub != null) {
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
        // The grid is emptied right away, so old entries are not shown while the new list is
        // requested.
        games.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Null when no token is stored; it is sent unchanged.
        String token = preferences.getString("key_user_token",
                null);
        HashMap<String, Object> params = null;
        params = new HashMap<String, Object>();
        params.put("token", token);
        // Unlike the e-book and story lists, only the token is sent; there is no page or row
        // count.
        sendBundleMessage(ApiRequests.H5GameApi.H5GameList.buildBundle(params));
    }

    /**
     * 解析服务器数据并重新绘制视图
     * 
     * @param data 返回的数据
     */
    private final void parseH5Games(Bundle data) {
        boolean isSuccess = false;
        Log.d("rk", "parseH5Games  1");
        final ArrayList<ResourceInfo> list = new ArrayList<ResourceInfo>();
        if (data != null) {
            Log.d("rk", "parseH5Games 2");
            String[] receivedData = data.getStringArray("key_received_data");
            // Element 0 is the status string checked against "200", and element 1 is the JSON
            // body.
            if (receivedData[0].equals("200")
                    && AppUtils.isNotEmpty(receivedData[1])) {
                try {
                    JSONObject json = new JSONObject(receivedData[1]);
                    // No code field is checked; the presence of h5games alone means success. An
                    // empty array therefore succeeds, leaving an empty grid with no empty view.
                    if (json.has("h5games")) {
                        Log.d("rk", "parseH5Games 3");
                        JSONArray h5games = json.getJSONArray("h5games");
                        final int len = h5games.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject news = h5games.getJSONObject(i);
                            ResourceInfo n = ResourceInfo
                                    .fromJson(news);
                            if (n != null) {
                                list.add(n);
                            }
                        }
                        isSuccess = true;
                    }
                } catch (JSONException e) {
                    Log.e("rk",
                            "can not parse parseH5Games: " + e.getMessage());
                }
            }
        }
        // Both overlays are hidden first; only the failure branch below shows the empty view
        // again.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
        if (isSuccess) {

            if (list.size() > 0) {
                games.addAll(list);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            // Focus moves to the refresh button only when the empty view was just made visible.
            if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
                refreshButton.requestFocus();
            }
        }
    }

    private static final class H5GameHandler extends Handler {
        private final WeakReference<AllH5GameActivity> activityRef;

        public H5GameHandler(AllH5GameActivity activity) {
            activityRef = new WeakReference<AllH5GameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AllH5GameActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // Requests without a request code read as 0, which matches no case below.
                int requestCode = data != null ? data
                        .getInt("key_request_code") : 0;
                switch (msg.what) {
                    case 141:
                        activity.loadH5Games();
                        break;
                    case 118:
                        Log.d("rk", "requestCode ==  " + requestCode);
                        switch (requestCode) {
                            // Only request code 1800 carries this screen's list; other replies
                            // under 118 are ignored.
                            case 1800:
                                Log.d("rk", "parseH5Game ");
                                activity.parseH5Games(data);
                                break;
                        }
                        break;
                    default:
                        // All other codes, 117 included, go to Handler's default handling.
                        super.handleMessage(msg);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            case R.id.action_refresh:
                // Repeats the full load, clearing the current list first.
                loadH5Games();
                break;
            default:
                break;

        }
    }
}
