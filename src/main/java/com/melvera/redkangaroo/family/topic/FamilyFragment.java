/*
 * Shows the signed-in parent's children in a grid, and opening one starts a conversation screen
 * for that child. Data comes from a bound message service: onCreate binds with a set of request
 * codes, and replies reach WeakHandler, which sorts them by what and by the key_request_code
 * stored in the message data. A children reply is parsed into the shared students list, which is
 * the same list the grid adapter reads, and the empty, error and loading views are switched to
 * match. A user info reply stores a fresh user id and token in the default preferences, then
 * reloads the children with the new token. onDestroy unbinds using the same name and codes that
 * onCreate used to bind.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.ChildConversationActivity;
import com.melvera.redkangaroo.family.adapter.ChildItemAdapter;
import com.melvera.redkangaroo.family.model.ChildInfo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyFragment extends BaseTopicFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String CLASS_NAME = FamilyFragment.class.getCanonicalName();

    /**
     * Keeps only a weak reference to the fragment, so a queued reply does not keep a destroyed
     * fragment alive. Messages that arrive after the fragment is collected are dropped.
     */
    private static final class WeakHandler extends Handler {
        private final WeakReference<FamilyFragment> fragmentRef;

        public WeakHandler(FamilyFragment f) {
            fragmentRef = new WeakReference<FamilyFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            FamilyFragment f = fragmentRef.get();
            if (f == null) {
                return;
            }
            Bundle msgData = msg.getData();
            // Message.getData() returns an empty Bundle when none was set, so a message with no
            // data gives 0 here and matches none of the 118 sub-cases.
            int requestCode = msgData.getInt("key_request_code");
            switch (msg.what) {
                // 141 starts a fresh load and 169 clears the list first. For 118, the request code
                // picks the parser: 302 for children, and 104, 101 and 100 for user info.
                case 141:
                    f.loadStudents();
                    break;
                case 118:
                    if (requestCode == 302) {
                        f.handleStudentsResult(msgData);
                    } else if (requestCode == 104) {
                        f.onUserInfoReceived(msgData);
                    } else if (requestCode == 101) {
                        f.onUserInfoReceivedNested(msgData);
                    } else if (requestCode == 100) {
                        f.onUserInfoReceivedChecked(msgData);
                    }
                    break;
                case 169:
                    f.refreshStudents();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The same array is passed when binding and when unbinding, so both calls name the same codes.
     * handleMessage acts on 141, 118 and 169; any other what value reaches the default branch.
     */
    private final int[] requestCodes = new int[] {
            141, 117, 118, 128, 169
    };

    private WeakHandler handler;
    /**
     * Created at field initialisation, so it already exists when onCreate binds it and when
     * onDestroy unbinds it.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME,
            requestCodes);

    /**
     * Final and shared with ChildItemAdapter. Updates must change this list in place and then call
     * notifyDataSetChanged; assigning a new list would leave the adapter reading the old one.
     */
    private final ArrayList<ChildInfo> students = new ArrayList<ChildInfo>();

    private GridView studentGrid;
    private ChildItemAdapter adapter;

    /**
     * loadingView stays null until showLoading inflates this stub for the first time.
     */
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private LinearLayout emptyView;
    private Button refreshButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new WeakHandler(this);
        // Reply messages are sent to this Messenger, which feeds the WeakHandler created just
        // above; both exist before bindMessageService is called.
        replyMessenger = new Messenger(handler);
        bindMessageService(getActivity(), serviceConnection);

        UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
        if (userInfo != null) {
            new UserActionTask(userInfo.userId, "\u5bb6\u56ed\u624b\u518c").start();
        } else {
            new UserActionTask(null, "\u5bb6\u56ed\u624b\u518c").start();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) View.inflate(getActivity(), R.layout.conversation,
                null);
        // These views exist only after createView. Handler replies can arrive at other times, so
        // the code that touches adapter, emptyView and errorView checks them for null first.
        studentGrid = (GridView) root.findViewById(R.id.student_grid);

        loadingStub = (ViewStub) root.findViewById(R.id.loading_stub);
        errorView = (LinearLayout) root.findViewById(R.id.student_error_view);
        emptyView = (LinearLayout) root.findViewById(R.id.student_empty_view);

        refreshButton = (Button) root.findViewById(R.id.action_refresh_student);
        refreshButton.setOnClickListener(this);

        adapter = new ChildItemAdapter(getActivity(), students);
        studentGrid.setAdapter(adapter);
        studentGrid.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindMessageService(getActivity(), serviceConnection, CLASS_NAME, requestCodes);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.student_grid:
            // Position indexes straight into students, which is valid because the adapter shows
            // this same list.
            ChildInfo info = students.get(position);
            Intent msgIntent = new Intent(Intent.ACTION_VIEW);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Start intent
            msgIntent.setClass(getActivity(), ChildConversationActivity.class);
            msgIntent.putExtra("key_child_id", info.id);
            msgIntent.putExtra("key_child_name", info.name);
            startActivity(msgIntent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_refresh_student:
            // Clearing first empties the grid at once. If the reload then fails, the list is empty
            // and the error view appears, not stale rows.
            students.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadStudents();
            break;
        default:
            break;
        }
    }

    private final void loadStudents() {
        showLoading();
        // The token is null when none is stored, and it is still put into the params map as a null
        // value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = sp.getString("key_user_token", null);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);

        // Only sends the request; the reply comes back later through the handler and its result is
        // handled in handleStudentsResult.
        Bundle b = ApiRequests.ChildrenApi.ChildrenQueryByPid.buildBundle(params);
        sendBundleMessage(b);
    }

    private final void handleStudentsResult(Bundle data) {
        boolean success = true;
        ArrayList<ChildInfo> items = new ArrayList<ChildInfo>();
        if (data != null) {
            // results[0] holds the response status as a string and results[1] holds the body. A
            // load counts as success only when the status is "200" and the body is not empty.
            String[] results = data.getStringArray("key_received_data");
            if (results[0].equals("200") && AppUtils.isNotEmpty(results[1])) {
                try {
                    JSONObject json = new JSONObject(results[1]);
                    int statusCode = json.getInt("code");
                    // Code 1 is success only when a children array is present. Code 0 shows a
                    // toast and fails, and any other code fails without a toast.
                    switch (statusCode) {
                    case 1:
                        if (json.has("children")) {
                            JSONArray tmpArray = json.getJSONArray("children");
                            int len = tmpArray.length();
                            for (int i = 0; i < len; i++) {
                                // Entries that fromJson returns as null are skipped, so items can
                                // hold fewer entries than len.
                                ChildInfo item = ChildInfo.fromJson(tmpArray.getJSONObject(i));
                                if (item != null) {
                                    items.add(item);
                                }
                            }
                        } else {
                            success = false;
                        }
                        break;
                    case 0: // error
                        Toast.makeText(getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT)
                                .show();
                        success = false;
                        break;
                    default:
                        success = false;
                        break;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse students: " + e.getMessage());
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        hideLoading();
        int count = items.size();
        // The list is replaced only on success with at least one child. For example, with 3
        // children shown and a reply of an empty children array, the list keeps its 3 entries and
        // both empty and error views are hidden; after a refresh has cleared the list, the same
        // reply shows the empty view.
        if (success && count > 0) {
            students.clear();
            students.addAll(items);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // With no rows, success shows the empty view and failure shows the error view. With rows,
        // both are hidden, even after a failed reload that kept the old list.
        if (students.size() == 0) {
            if (success) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
                if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        } else if (students.size() > 0) {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    private final void refreshStudents() {
        students.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadStudents();
    }

    /**
     * The first call inflates the stub, which replaces it in the layout and returns a visible
     * view. Later calls only set that view visible again.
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
     * Does nothing until showLoading has inflated the stub.
     */
    private final void hideLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On a status of "200" and code 1, the user id and token from the login JSON are written to
     * the default preferences. This happens before loadStudents runs, because loadStudents reads
     * the token back from there. Any other code, a null UserInfo3 or a JSONException leaves the
     * preferences unchanged and starts no reload.
     */
    private final void onUserInfoReceived(Bundle data) {
        boolean isChanged = false;
        if (data != null) {
            String[] results = data.getStringArray("key_received_data");
            if (results[0].equals("200") && AppUtils.isNotEmpty(results[1])) {
                try {
                    JSONObject json = new JSONObject(results[1]);
                    switch (json.getInt("code")) {
                    case 1: // success
                        UserInfo3 userInfo = UserInfo3.fromLoginJson(json);
                        if (userInfo != null) {
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                                    getActivity()).edit();
                            edit.putString("key_default_user_id", userInfo.userId);
                            edit.putString("key_user_token", userInfo.token);
                            edit.commit();
                            isChanged = true;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (JSONException e) {
                }
            }
        }
        if (isChanged) {
            students.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadStudents();
        }
    }

    /**
     * Same parsing and storing as onUserInfoReceived. The reload check sits inside the null-data
     * test, and since isChanged stays false on null data, the result is the same.
     */
    private final void onUserInfoReceivedNested(Bundle data) {
        boolean isChanged = false;
        if (data != null) {
            String[] results = data.getStringArray("key_received_data");
            if (results[0].equals("200") && AppUtils.isNotEmpty(results[1])) {
                try {
                    JSONObject json = new JSONObject(results[1]);
                    switch (json.getInt("code")) {
                    case 1: // success
                        UserInfo3 userInfo = UserInfo3.fromLoginJson(json);
                        if (userInfo != null) {
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                                    getActivity()).edit();
                            edit.putString("key_default_user_id", userInfo.userId);
                            edit.putString("key_user_token", userInfo.token);
                            edit.commit();
                            isChanged = true;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (JSONException e) {
                }
            }
            if (isChanged) {
                students.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadStudents();
            }
        }
    }

    /**
     * Same steps as onUserInfoReceived: store the id and token on code 1, then clear the list and
     * reload it only if they were stored.
     */
    private final void onUserInfoReceivedChecked(Bundle data) {
        boolean isChanged = false;
        if (data != null) {
            String[] results = data.getStringArray("key_received_data");
            if (results[0].equals("200") && AppUtils.isNotEmpty(results[1])) {
                try {
                    JSONObject json = new JSONObject(results[1]);
                    switch (json.getInt("code")) {
                    case 1: // success
                        UserInfo3 userInfo = UserInfo3.fromLoginJson(json);
                        if (userInfo != null) {
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                                    getActivity()).edit();
                            edit.putString("key_default_user_id", userInfo.userId);
                            edit.putString("key_user_token", userInfo.token);
                            edit.commit();
                            isChanged = true;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (JSONException e) {
                }
            }
        }
        if (isChanged) {
            students.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadStudents();
        }
    }
}
