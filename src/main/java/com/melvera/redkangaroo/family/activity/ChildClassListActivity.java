/*
 * Shows the classes one child belongs to. The child id and name come from the launching intent; if
 * either is missing or empty, the activity finishes before any binding or view setup. When the
 * message service sends what 141, the handler calls loadClasses, which shows a loading view and
 * sends a children-get request with the stored token and the child id. The reply, what 118 with
 * request code 303, is parsed by handleClassesResponse into Organization objects. These replace
 * the adapter's backing list, and exactly one of list, empty view or error view is left showing.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ClassCoverAdapter;
import com.melvera.redkangaroo.family.model.Organization;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildClassListActivity extends BaseActivity implements
        View.OnClickListener {

    public static final String CLASS_NAME = ChildClassListActivity.class
            .getCanonicalName();

    /**
     * Backing list shared with ClassCoverAdapter; it changes only by clear-and-addAll after a
     * successful reply, followed by notifyDataSetChanged.
     */
    final ArrayList<Organization> classes = new ArrayList<Organization>();
    /**
     * What values tied to this connection and passed again when unbinding: 141 starts a load, 118
     * carries replies, and 117 is not handled by ClassListHandler.
     */
    private static final int[] messageWhats = { 141, 117, 118 };
    private ClassCoverAdapter adapter;
    private ListView classListView;
    private LinearLayout errorView;
    private LinearLayout emptyView;
    private Button refreshButton;

    /**
     * The stub is inflated on the first showLoading; after that the inflated loadingView is
     * reused.
     */
    private ViewStub loadingStub;
    private LinearLayout loadingView;

    private String childId;
    private String childName;
    private TextView childNameView;
    private ImageButton backButton;

    private ClassListHandler handler;

    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, messageWhats);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_class_list);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.childId = startIntent
                    .getStringExtra("key_child_id");
            this.childName = startIntent
                    .getStringExtra("key_child_name");
        }

        // Returning here skips the handler, the binding and every view lookup, so none of those
        // fields are set.
        if (this.childId == null || this.childId.length() == 0) {
            finish();
            return;
        }
        
        if (this.childName == null || this.childName.length() == 0) {
            finish();
            return;
        }

        // The handler and reply messenger exist before binding, so service messages have somewhere
        // to arrive.
        this.handler = new ClassListHandler(this);
        replyMessenger = new Messenger(handler);
        bindToMessageService(this.serviceConnection);

        childNameView = (TextView) findViewById(R.id.child_name);
        childNameView.setText(this.childName);

        classListView = (ListView) findViewById(R.id.class_list);
        // The adapter wraps the classes field itself, so changes to that list show after
        // notifyDataSetChanged.
        adapter = new ClassCoverAdapter(this, classes);
        classListView.setAdapter(adapter);
        classListView
                .setOnItemClickListener(new ChildClassItemClickListener(this));
        errorView = (LinearLayout) findViewById(R.id.class_error_view);
        emptyView = (LinearLayout) findViewById(R.id.class_empty_view);
        refreshButton = (Button) findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);
        loadingStub = (ViewStub) findViewById(R.id.loading_stub);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        // Logs a user action, with the user id only when someone is signed in.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            UserActionTask uat = new UserActionTask(currentUser.userId, "班级列表");
            uat.start();
        } else {
            UserActionTask uat = new UserActionTask(null, "班级列表");
            uat.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(this.serviceConnection, CLASS_NAME,
                messageWhats);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        switch (viewId) {
        case R.id.action_back:
            finish();
            break;
        // Reloads on demand. The first load is started by the service's 141 message, not by
        // onCreate.
        case R.id.action_refresh:
            loadClasses();
            break;

        default:
            break;
        }
    }

    /**
     * The token is read from default shared preferences under key_user_token, not from the current
     * user object; if the preference is absent, a null token is sent.
     */
    private final void loadClasses() {
        showLoading();
        String currentUserToken = PreferenceManager.getDefaultSharedPreferences(
                this).getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", currentUserToken);
        params.put("id", childId);
        // The reply is matched in ClassListHandler by request code 303.
        sendBundleMessage(((ApiRequests.ChildrenApi.ChildrenGet) null)
                .buildBundle(params));
    }

    /**
     * The first call inflates the stub, which puts the loading layout on screen; later calls just
     * make loadingView visible again.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingStub != null) {
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
    }

    /**
     * Success needs HTTP 200, a non-empty body, JSON code 1 and a child object. A child with no
     * classes array still counts as success with an empty list, so the empty view shows. Code 0,
     * any other code, or a JSON error leaves isSuccess false and shows the error view.
     */
    private final void handleClassesResponse(Bundle data) {
        boolean isSuccess = false;
        ArrayList<Organization> childClasses = new ArrayList<Organization>();
        if (data != null) {
            String[] httpResult = data
                    .getStringArray("key_received_data");
            String code = httpResult[0];

            if (code.equals(HttpURLConnection.HTTP_OK + "")
                    && AppUtils.isNotEmpty(httpResult[1])) {
                String responseString = httpResult[1];
                try {
                    JSONObject result = new JSONObject(responseString);
                    int resultCode = result
                            .getInt("code");
                    switch (resultCode) {
                    case 0:
                        break;

                    // 成功
                    case 1:
                        // isSuccess is set as soon as child exists, but a JSONException while
                        // reading entries resets it in the catch, so one malformed class entry
                        // discards the whole reply.
                        if (result.has("child")) {
                            isSuccess = true;

                            JSONObject child = result
                                    .getJSONObject("child");
                            JSONArray classList = null;
                            if (child.has("classes")) {
                                classList = child
                                        .getJSONArray("classes");
                            }
                            if (classList != null) {
                                int cnt = classList.length();
                                for (int i = 0; i < cnt; i++) {
                                    JSONObject classItem = classList
                                            .getJSONObject(i);
                                    // Entries are converted one by one and kept in server order.
                                    Organization detailClass = Organization.fromJson(classItem);
                                    if (childClasses != null) {
                                        childClasses.add(detailClass);
                                    }
                                }
                            }

                        }
                        break;

                    default:
                        break;
                    }
                } catch (JSONException e) {
                    isSuccess = false;
                    Log.e("rk", "can not parse class detail: " + e.getMessage());
                }
            }
        }
        
        // The loading view is hidden on every outcome, before the list state is chosen.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

        // On failure the earlier classes stay in the list and adapter; only the empty and error
        // views change.
        if (isSuccess) {
            classes.clear();
            classes.addAll(childClasses);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Three states: a non-empty list hides both overlays, an empty success shows only the
            // empty view, and a failure shows only the error view.
            if (classes.size() > 0) {
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }

                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        } else {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }

            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the activity only weakly; messages that arrive after it is collected are ignored.
     */
    private static final class ClassListHandler extends Handler {

        private final WeakReference<ChildClassListActivity> activityRef;

        public ClassListHandler(ChildClassListActivity activity) {
            activityRef = new WeakReference<ChildClassListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChildClassListActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                int requestCode = data
                        .getInt("key_request_code");
                switch (msg.what) {

                // The service's 141 message is the only automatic trigger for loading classes.
                case 141:
                    activity.loadClasses();
                    break;

                case 118:
                    Log.d("rk", "handlemesage requestcode =" + requestCode);
                    // Only request code 303 is treated as the class list reply; other 118 replies
                    // are logged and dropped.
                    if (requestCode == 303) {
                        activity.handleClassesResponse(data);
                    }
                    break;

                default:
                    break;
                }
            }
        }

    }
    
}
