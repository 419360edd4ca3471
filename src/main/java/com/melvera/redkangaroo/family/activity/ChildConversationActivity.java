/*
 * Shows a child's teacher reviews in a pull-to-refresh grid, loaded page by page with 18 rows per
 * request. The child id and name come from the launching intent, and the screen finishes at once
 * if either is missing or empty. The fields page and lastPage track paging: each non-empty reply
 * appends to reviews and advances page, and a short page sets lastPage so later loads send
 * nothing. The pull gesture, the service's 141 message and the refresh button all call
 * loadReviews; the reload button first resets paging and empties the list. Replies with what 118
 * and request code 1204 reach handleReviewsResponse, which appends results, ends the pull
 * indicator and switches the empty and error views.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ConversationAdapter;
import com.melvera.redkangaroo.family.model.TeacherReview;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildConversationActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener<GridView> {

    public static final String CLASS_NAME = ChildConversationActivity.class
            .getCanonicalName();

    /**
     * What values tied to the connection and passed again when unbinding; 141 starts a load and
     * 118 carries replies.
     */
    private static final int[] messageWhats = { 141, 117, 118 };

    /**
     * Backing list for ConversationAdapter; it grows by one appended page per non-empty reply and
     * is cleared only by the reload button.
     */
    final ArrayList<TeacherReview> reviews = new ArrayList<TeacherReview>();
    private ConversationAdapter adapter;
    
    private String childId;
    private String childName;
    
    /**
     * Number of the next page to request. It starts at 1 and advances only when a reply holds at
     * least one review.
     */
    private int page = 1;
    /**
     * Set when a reply holds fewer than 18 rows; while it is true, loadReviews sends no request.
     */
    private boolean lastPage = false;
    
    private TextView childNameView;
    private ImageButton backButton;
    private ImageButton reloadButton;
    
    private PullToRefreshGridView refreshView;

    private LinearLayout errorView;
    private LinearLayout emptyView;
    private Button refreshButton;

    private ViewStub loadingStub;
    private LinearLayout loadingView;

    private ConversationHandler handler;

    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, messageWhats);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_conversation_layout);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.childId = startIntent
                    .getStringExtra("key_child_id");
            this.childName = startIntent
                    .getStringExtra("key_child_name");
        }

        if (this.childId == null || this.childId.length() == 0) {
            finish();
            return;
        }
        
        if (this.childName == null || this.childName.length() == 0) {
            finish();
            return;
        }

        this.handler = new ConversationHandler(this);
        replyMessenger = new Messenger(handler);
        bindToMessageService(this.serviceConnection);

        childNameView = (TextView) findViewById(R.id.child_name);
        childNameView.setText(this.childName);

        refreshView = (PullToRefreshGridView) findViewById(R.id.review_grid);
        // The pull gesture loads the next page, not the first, so pulling adds older reviews
        // rather than replacing the list.
        refreshView.setOnRefreshListener(this);
        reloadButton = (ImageButton) findViewById(R.id.action_reload_review);
        reloadButton.setOnClickListener(this);
        
        refreshButton = (Button) findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);
        loadingStub = (ViewStub) findViewById(R.id.loading_stub);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        
        // The adapter shares the reviews list, so appends show after notifyDataSetChanged.
        this.adapter = new ConversationAdapter(this, reviews);
        refreshView.setAdapter(this.adapter);
        refreshView.setOnItemClickListener(new ChildConversationItemClickListener(this));
        
        emptyView = (LinearLayout) findViewById(R.id.review_empty_view);
        errorView = (LinearLayout) findViewById(R.id.review_error_view);

        // Logs a user action, with the user id only when someone is signed in.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            UserActionTask uat = new UserActionTask(currentUser.userId, "学生评语");
            uat.start();
        } else {
            UserActionTask uat = new UserActionTask(null, "学生评语");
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

        case R.id.action_refresh:
            loadReviews();
            break;
            
        // Resets paging and clears the grid before asking for page 1, so the list is empty while
        // the first page loads.
        case R.id.action_reload_review:
            page = 1;
            lastPage = false;
            reviews.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadReviews();
            break;

        default:
            break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        loadReviews();
    }

    private final void loadReviews() {
        // No reply will come in this branch, so onRefreshComplete must be called here to stop the
        // pull indicator. The toast shows only once page is past 1. Example: a first reply with 0
        // rows leaves page at 1 and sets lastPage, so later pulls end silently.
        if (lastPage) {
            if (page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            refreshView.onRefreshComplete();
        } else {
            showLoading();
            // The token comes from default shared preferences under key_user_token; if it is
            // absent, a null token is sent.
            String currentUserToken = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", currentUserToken);
            params.put("childId", childId);
            params.put("page", page);
            // handleReviewsResponse uses the same 18 to detect the last page, so the two values
            // must change together.
            params.put("rows", 18);
            sendBundleMessage(ApiRequests.ReviewApi.ReviewQueryByChild.buildBundle(params));
        }
    }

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

    private final void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * A result counts as success only with HTTP 200, a non-empty body, JSON code 1 and a reviews
     * array. Whatever was parsed is appended, then the loading view and pull indicator are cleared
     * on every outcome.
     */
    private final void handleReviewsResponse(Bundle data) {
        boolean isSuccess = false;
        ArrayList<TeacherReview> pageReviews = new ArrayList<TeacherReview>();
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
                        // Code 0 shows this toast, and the error view is then shown below because
                        // isSuccess stays false.
                        Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                        break;

                    // 成功
                    case 1:
                        if (result.has("reviews")) {
                            isSuccess = true;

                            JSONArray reviewList = result
                                    .getJSONArray("reviews");
                            int cnt = reviewList.length();
                            for (int i = 0; i < cnt; i++) {
                                JSONObject reviewItem = reviewList
                                        .getJSONObject(i);

                                // Entries that fromJson turns into null are skipped.
                                TeacherReview childReview = TeacherReview.fromJson(reviewItem);
                                if (childReview != null) {
                                    pageReviews.add(childReview);
                                }
                            }
                            
                            // Uses the raw entry count, including skipped entries. Example: 18
                            // entries with one null add 17 reviews but leave lastPage false.
                            lastPage = (cnt < 18);
                        }
                        break;

                    default:
                        break;
                    }
                } catch (Exception e) {
                    isSuccess = false;
                    Log.e("rk", "can not parse reviews: " + e.getMessage());
                }

            }
        }
        
        hideLoading();
        refreshView.onRefreshComplete();

        // Example: a first reply of 18 moves page to 2 with lastPage false. A second reply of 5
        // moves page to 3 and sets lastPage, so the last-page toast shows.
        int sz = pageReviews.size();
        if (sz > 0) {
            page += 1;
            reviews.addAll(pageReviews);
        }
        
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        
        if (isSuccess) {
            // page > 2 means at least two non-empty pages have arrived, so a single short first
            // page shows no last-page toast.
            if (lastPage && page > 2) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            // The empty view depends on the whole list, not just this page; an empty later page
            // still shows the grid.
            if (reviews.size() == 0) {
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

                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        } else {
            // On failure, reviews already shown stay in the grid while the error view is made
            // visible.
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }

            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the activity only weakly; messages that arrive after it is collected are dropped.
     */
    private static final class ConversationHandler extends Handler {

        private final WeakReference<ChildConversationActivity> activityRef;

        public ConversationHandler(ChildConversationActivity activity) {
            activityRef = new WeakReference<ChildConversationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChildConversationActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                int requestCode = data
                        .getInt("key_request_code");
                switch (msg.what) {

                // The service's 141 message is the only automatic trigger for the first page.
                case 141:
                    activity.loadReviews();
                    break;

                case 118:
                    Log.d("rk", "handlemesage requestcode =" + requestCode);
                    // Only request code 1204 is treated as the reviews reply; other 118 replies
                    // are logged and ignored.
                    if (requestCode == 1204) {
                        activity.handleReviewsResponse(data);
                    }
                    break;

                default:
                    break;
                }
            }
        }

    }
}
