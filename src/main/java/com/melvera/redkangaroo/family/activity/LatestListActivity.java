/*
 * Shows a list of recent resources fetched through the message service and keeps the list, empty
 * and error views in step with the last reply. onCreate wires replyMessenger to a ListHandler,
 * binds for the codes in MESSAGE_CODES and starts a UserActionTask with a fixed screen label. A
 * refresh comes from the button or from a type 141 message. It shows the loading view and sends a
 * TrendsList request. A type 118 reply with request code 2000 goes to parseResponse, which
 * rebuilds items and switches the views. onDestroy releases the binding with the same tag and
 * codes.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.LatestListAdapter;
import com.melvera.redkangaroo.family.model.Resource;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag passed both when binding and when unbinding, so the two calls must use this same value.
     */
    public static final String CLASS_TAG = LatestListActivity.class.getCanonicalName();

    // message types this screen registers for with the message service
    private static final int[] MESSAGE_CODES = new int[] {
            141,

            117,
            118, };

    private LatestListAdapter adapter;
    private ListView listView;
    private Button refreshButton;
    private ImageButton backButton;
    private ViewStub loadingStub;
    private LinearLayout errorView;
    private LinearLayout emptyView;
    private LinearLayout loadingView;
    /**
     * Holds the activity only through a weak reference, so queued replies cannot keep a finished
     * screen alive.
     */
    private ListHandler handler;

    /**
     * Backing list shared with the adapter. parseResponse changes it in place and then notifies
     * the adapter, so it must never be swapped for a new list object.
     */
    final ArrayList<Resource> items = new ArrayList<Resource>();

    /**
     * Registers this screen's tag and message codes with the service when the connection comes up.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_TAG,
            MESSAGE_CODES);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.latest_list);
        // The handler and reply messenger are created before bindToMessageService is called, so
        // they are already in place when the connection is made.
        handler = new ListHandler(this);
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);

        listView = (ListView) findViewById(R.id.latest_list);
        adapter = new LatestListAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new LatestItemClickListener(this));

        errorView = (LinearLayout) findViewById(R.id.error_view);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);

        refreshButton = (Button) findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);

        // The loading view is not inflated here; showLoading inflates it from this stub on first
        // use.
        loadingStub = (ViewStub) findViewById(R.id.loading_stub);
        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        // The usage task gets the current user's id, or null when nobody is logged in.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "最新动态").start();
        } else {
            new UserActionTask(null, "最新动态").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Must use the same connection, tag and codes as the bind in onCreate.
        unbindFromMessageService(serviceConnection, CLASS_TAG, MESSAGE_CODES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_refresh:
                refresh();
                break;
            case R.id.action_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading view, then asks for the trends list with platform_type 1. The answer
     * arrives later as a type 118 message with request code 2000, which ListHandler passes to
     * parseResponse.
     */
    private final void refresh() {
        showLoading();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("platform_type", 1);
        sendBundleMessage(ApiRequests.TrendsApi.TrendsList.buildBundle(map));
    }

    /**
     * Success needs all of these: a non-null bundle, "200" in slot 0 of key_received_data, a
     * non-empty body in slot 1, JSON code 1 and a trendsts key. For example,
     * {"code":1,"trendsts":[]} is a success with no items and shows the empty view. {"code":0}, or
     * a body that fails to parse, shows the error view and leaves the old items in place.
     */
    private final void parseResponse(Bundle data) {
        boolean result = false;
        ArrayList<Resource> resourceList = new ArrayList<Resource>();
        if (data != null) {
            String[] receivedData = data.getStringArray("key_received_data");
            if (receivedData[0].equals("200")
                    && AppUtils.isNotEmpty(receivedData[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(receivedData[1]);
                    int code = jsonObject.getInt("code");
                    switch (code) {
                        case 1: {
                            if (jsonObject.has("trendsts")) {
                                result = true;
                                JSONArray trendsArray = jsonObject.getJSONArray("trendsts");
                                if (trendsArray != null) {
                                    int count = trendsArray.length();
                                    for (int i = 0; i < count; i ++) {
                                        // Entries for which fromJsonCopy returns null are skipped,
                                        // so the list can be shorter than the array. A non-object
                                        // element makes getJSONObject throw, which sends the whole
                                        // reply down the error path.
                                        Resource resource = Resource
                                                .fromJsonCopy(trendsArray.getJSONObject(i));

                                        if (resource != null) {
                                            resourceList.add(resource);
                                        }
                                    }
                                }
                            }
                        }
                            break;
                        case 0:
                            result = false;
                            break;

                        default:
                            result = false;
                            break;
                    }
                } catch (JSONException e) {
                    result = false;
                    Log.e("rk", "can not parse class detail: " + e.getMessage());
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        // Hidden on every outcome. The view is null if showLoading has never inflated it.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }

        if (result) {
            // The old contents are replaced only after a successful parse, never appended to.
            items.clear();
            items.addAll(resourceList);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (items.size() > 0) {
                if (emptyView != null) {
                    if (emptyView.getVisibility() != View.GONE) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                if (errorView != null) {
                    if (errorView.getVisibility() != View.GONE) {
                        errorView.setVisibility(View.GONE);
                    }
                }

            } else {
                if (emptyView != null) {
                    if (emptyView.getVisibility() != View.VISIBLE) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                if (errorView != null) {
                    if (errorView.getVisibility() != View.GONE) {
                        errorView.setVisibility(View.GONE);
                    }
                }
            }
        } else {

            // On failure the previous items stay in the adapter; only the empty and error views
            // change.
            if (emptyView != null) {
                if (emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (errorView != null) {
                if (errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The first call inflates the stub; an inflated view is visible by default. Later calls show
     * that same view again. A ViewStub can be inflated only once, which is why loadingView is
     * checked before the stub.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingStub != null) {
            loadingView = (LinearLayout) loadingStub.inflate();
        }
    }

    /**
     * Static, with a weak reference, so it holds no implicit reference to the activity. Messages
     * arriving after the activity is collected are dropped.
     */
    private static final class ListHandler extends Handler {
        private final WeakReference<LatestListActivity> activityRef;

        public ListHandler(LatestListActivity activity) {
            this.activityRef = new WeakReference<LatestListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LatestListActivity activity = activityRef.get();
            if (activity != null) {
                int requestCode;
                Bundle data = msg.getData();
                switch (msg.what) {
                    // Type 141 triggers a reload. Type 117 is registered but ignored here.
                    case 141:
                        activity.refresh();
                        break;

                    case 118:
                        requestCode = data.getInt("key_request_code");
                        Log.d("rk", "handlemesage requestcode =" + requestCode);
                        // Replies of type 118 with any other request code are ignored.
                        if (requestCode == 2000) {
                            activity.parseResponse(data);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
