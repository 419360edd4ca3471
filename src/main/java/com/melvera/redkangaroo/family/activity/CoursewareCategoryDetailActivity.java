/*
 * Shows the sub-categories and coursewares of one courseware category, whose id and name come from
 * the launching intent. Requests go out as bundles through a bound message service. Replies come
 * back to MessageHandler, which routes them by message what and request code: a category reply
 * (415) fills the top grid and then starts a courseware request, and a courseware reply (404)
 * fills the pull-to-refresh grid. The page counter and the lastPage flag are shared by the pull
 * handler and the reply parser, which step through results 18 at a time. Loading, error and empty
 * views are switched around each request and reply.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.CoursewareAdapter;
import com.melvera.redkangaroo.family.adapter.CoursewareCategoryAdapter;
import com.melvera.redkangaroo.family.model.Courseware;
import com.melvera.redkangaroo.family.model.CoursewareCategory;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the back and refresh buttons, and as the pull-to-refresh
 * listener for the courseware grid.
 */
public class CoursewareCategoryDetailActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<GridView> {

    public static final String activityName = CoursewareCategoryDetailActivity.class.getCanonicalName();

    /**
     * this activity cares about these messages
     */
    private static final int[] handledWhats = {141, 117, 118};
    /**
     * Created in onCreate only after the intent extras pass their checks; it is built on the main
     * thread, so replies are handled there.
     */
    private MessageHandler messageHandler;
    /**
     * Built in the constructor from activityName and handledWhats; onDestroy passes the same pair
     * to unbindFromMessageService.
     */
    private ServiceConnection serviceConnection;

    /**
     * Parent category id from the intent. It is sent as pid when listing sub-categories and as cid
     * when listing coursewares.
     */
    private String categoryId = null;
    /**
     * Sent as scid with every courseware request; this class only reads it, so it stays null
     * unless code outside this class sets it.
     */
    String subCategoryId = null;

    /**
     * Next courseware page to request, starting at 1. It advances only after a successful
     * non-empty reply, and message 129 resets it to 1.
     */
    int page = 1;
    /**
     * Set by each successful courseware reply when fewer than 18 items arrive. While it is true,
     * pulling the grid only shows a toast and sends no request.
     */
    boolean lastPage = false;
    /**
     * Backing list of categoryAdapter; it is filled in place and never reassigned, so the adapter
     * keeps the same instance.
     */
    final ArrayList<CoursewareCategory> categories = new ArrayList<CoursewareCategory>();
    /**
     * Backing list of coursewareAdapter; each non-empty reply replaces its contents with that page
     * alone.
     */
    final ArrayList<Courseware> coursewares = new ArrayList<Courseware>();

    private TextView titleView;
    private LinearLayout loadingView;
    /**
     * Inflated on the first load. After that the inflated layout is kept in loadingView, because a
     * ViewStub can be inflated only once.
     */
    private ViewStub loadingStub;
    private LinearLayout errorView;
    private LinearLayout emptyView;
    private Button refreshButton;

    private ImageButton backButton;
    private PullToRefreshGridView refreshGridView;
    private GridView categoryGridView;
    CoursewareCategoryAdapter categoryAdapter;
    private CoursewareAdapter coursewareAdapter;

    /**
     * The connection is created here, before onCreate runs, so it already exists when onDestroy
     * unbinds with it.
     */
    public CoursewareCategoryDetailActivity() {
        super();
        serviceConnection = new MessageServiceConnection(activityName, handledWhats);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.courseware_categroy_detail);

        String categoryName = null;
        Intent intent = getIntent();
        if (intent != null) {
            categoryId = intent.getStringExtra("key_courseware_category_id");
            categoryName = intent.getStringExtra("key_courseware_category_name");
        }

        // Without a category id there is nothing to request, so the activity closes before binding
        // or touching any views. A missing name closes it as well, since the title needs it.
        if (categoryId == null || categoryId.length() == 0) {
            finish();
            return;
        }

        if (categoryName == null || categoryName.length() == 0) {
            finish();
            return;
        }
        
        // The reply messenger wraps the handler and is set before binding, so service replies are
        // delivered to MessageHandler.
        messageHandler = new MessageHandler(this);
        replyMessenger = new Messenger(messageHandler);

        bindToMessageService(serviceConnection);
        
        titleView = (TextView) this.findViewById(R.id.detail_title);
        titleView.setText(categoryName);

        loadingStub = (ViewStub) this.findViewById(R.id.detail_loading_stub);
        errorView = (LinearLayout) this.findViewById(R.id.detail_error_view);
        emptyView = (LinearLayout) this.findViewById(R.id.detail_empty_view);
        refreshButton = (Button) this.findViewById(R.id.action_refresh_detail);
        refreshButton.setOnClickListener(this);

        categoryGridView = (GridView) this.findViewById(R.id.category_gridview);
        categoryAdapter = new CoursewareCategoryAdapter(this, categories);
        categoryGridView.setAdapter(categoryAdapter);
        categoryGridView.setOnItemClickListener(new CoursewareCategoryClickListener(this));
        
        coursewareAdapter = new CoursewareAdapter(this, coursewares);
        refreshGridView = (PullToRefreshGridView) this.findViewById(R.id.gv_courseware_detail);
        // Both PauseOnScrollListeners pass false, false, so image loading is paused neither while
        // scrolling nor while flinging.
        refreshGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        refreshGridView.setOnRefreshListener(this);
        GridView grid = refreshGridView.getRefreshableView();
        grid.setAdapter(coursewareAdapter);
        grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        grid.setOnItemClickListener(new CoursewareItemClickListener(this));

        backButton = (ImageButton)findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        
        // The action log carries the signed-in user's id, or null when there is no current user.
        UserInfo3 current = RedKangaroo.getInstance().getCurrentUser();
        if (current != null){
            new UserActionTask(current.userId, "课件分类详情").start();
        }else{
            new UserActionTask(null, "课件分类详情").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters with the same name and message list that the connection was created with.
        unbindFromMessageService(serviceConnection, activityName, handledWhats);
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            // The refresh button restarts the whole chain from the category request.
            case R.id.action_refresh_detail:
                loadSlides();
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        switch (refreshView.getId()) {
            case R.id.gv_courseware_detail:
                // On the last page the pull is completed at once, so the spinner stops without a
                // request; otherwise onCoursewaresReceived completes it.
                if (lastPage){
                    Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
                    refreshGridView.onRefreshComplete();
                }
                else{
                    loadCoursewares();
                }
                break;
        }
    }


    /*
     *  load courseware categroies
     */

    private final void loadSlides(){
        // Shows the loading view, inflating the stub the first time, and hides the error and empty
        // views before the request goes out.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingStub != null) {
            loadingView = (LinearLayout) loadingStub.inflate();
        }
        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }

        // The token comes from the default shared preferences and may be null. The reply is
        // expected back through MessageHandler, which hands request code 415 to
        // onCategoriesReceived.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("pid", categoryId);
        Bundle data = ApiRequests.SlideApi.SlideCategoryListM.buildBundle(params);
        sendBundleMessage(data);
    }


    /**
     * Expects key_received_data to hold a status string and a body. Only status 200 with a
     * non-empty body, code 1 and a slidecategories key counts as success; any other code leaves
     * isOK false.
     */
    private final void onCategoriesReceived(Bundle data){
        boolean isOK = false;
        final ArrayList<CoursewareCategory> result = new ArrayList<CoursewareCategory>();
        if (data != null) {
            String[] strings = data.getStringArray("key_received_data");
            if (strings[0].equals("200") && AppUtils.isNotEmpty(strings[1])) {
                try {
                    JSONObject json = new JSONObject(strings[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            if (json.has("slidecategories")) {
                                JSONArray array = json.getJSONArray("slidecategories");
                                final int count = array.length();
                                // A made-up "all" entry carrying only a name is placed first, so a
                                // reply with 3 categories yields 4 grid items.
                                CoursewareCategory all = new CoursewareCategory();
                                all.name = getResources().getString(R.string.all);
                                result.add(all);
                                for (int i = 0; i < count; i++) {
                                    CoursewareCategory category = CoursewareCategory.fromJson(array.getJSONObject(i));
                                    // Entries that fromJson cannot turn into a category are
                                    // skipped and do not count.
                                    if (category != null) {
                                        result.add(category);
                                    }
                                }
                                isOK = true;
                            }
                            break;
                        case 0:
                            isOK = false;
                            break;
                    }
                } catch (JSONException e) {
                    // A parse failure leaves isOK false, so the error view is shown below.
                    Log.e("rk", "can not parse second courseware category: " + e.getMessage());
                }
            }
        }
        // The loading view is hidden whatever the outcome.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        // On success the list is replaced, the grid jumps to the first item, and a courseware
        // request follows, so each category load is chained into a courseware load.
        if (isOK) {
            categories.clear();
            categories.addAll(result);
            categoryAdapter.notifyDataSetChanged();
            categoryGridView.setSelection(0);
            loadCoursewares();
        } else {
            // On failure only the error view is shown; the courseware grid keeps whatever it held.
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     *  load coursewares
     */
    final void loadCoursewares(){
        // Switches the loading, error and empty views the same way loadSlides does.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingStub != null) {
            loadingView = (LinearLayout) loadingStub.inflate();
        }
        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
        
        // The page size of 18 must match the threshold in onCoursewaresReceived that sets
        // lastPage.
        final int PAGE_SIZE = 18;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cid", categoryId);
        params.put("scid", subCategoryId);
        // The current value of page is sent; it is advanced only when a reply arrives.
        params.put("page", page);
        params.put("rows", PAGE_SIZE);
        // No token is put in this request. Its reply is routed to onCoursewaresReceived by request
        // code 404.
        final Bundle data = ApiRequests.SlideApi.SlideQueryByCid.buildBundle(false, params);
        sendBundleMessage(data);
    }

    /**
     * Uses the same status 200 / non-empty body / code 1 test as the category parser. Here,
     * however, any code other than 1 counts as failure.
     */
    private final void onCoursewaresReceived(Bundle data) {
        boolean isOK = false;
        final ArrayList<Courseware> result = new ArrayList<Courseware>();
        if (data != null) {
            String[] strings = data.getStringArray("key_received_data");
            if (strings[0].equals("200") && AppUtils.isNotEmpty(strings[1])) {
                try {
                    JSONObject json = new JSONObject(strings[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            if (json.has("slides")) {
                                JSONArray array = json.getJSONArray("slides");
                                final int count = array.length();
                                for (int i = 0; i < count; i++) {
                                    Courseware courseware = Courseware.fromJsonItem(array.getJSONObject(i));
                                    if (courseware != null) {
                                        result.add(courseware);
                                    }
                                }
                                isOK = true;
                            }
                            // Set for any code 1 reply, even one without a slides key, because an
                            // empty result counts as short. For example, 18 items keep it false,
                            // while 7 or 0 set it true.
                            lastPage = result.size() < 18;
                            break;
                        default:
                            isOK = false;
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse courseware detail: " + e.getMessage());
                }
            }
        }
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        // Called on every outcome so the pull indicator always stops.
        refreshGridView.onRefreshComplete();
        if (isOK) {
            if (result.size() > 0) {
                // Starting from page 1, a reply of 18 items moves page to 2. A later pull
                // returning 7 moves it to 3 and shows the toast, since lastPage is true and page
                // is over 2. A first page of only 5 leaves page at 2 and shows no toast.
                page += 1;
                // The list is cleared before adding rather than appended to, so the grid shows
                // only the newest page.
                coursewares.clear();
                coursewares.addAll(result);
                
                if (coursewareAdapter != null){
                    coursewareAdapter.notifyDataSetChanged();
                }
                if (lastPage && page > 2){
                    Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            }
            // The empty view depends on the whole list, so an empty success after earlier items
            // keeps those items on screen.
            if (coursewares.size() > 0) {
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A failed or unparsable reply shows the error view, whose refresh button calls
            // loadSlides again.
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static, and holding only a weak reference, so queued messages do not keep a destroyed
     * activity reachable. Messages that arrive after the activity is collected are dropped.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<CoursewareCategoryDetailActivity> activityRef;

        public MessageHandler(CoursewareCategoryDetailActivity activity) {
            activityRef = new WeakReference<CoursewareCategoryDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            CoursewareCategoryDetailActivity activity = activityRef.get();
            if (activity != null) {
                final Bundle data = message.getData();
                // Read for every message but used only by case 118.
                int requestCode = data.getInt("key_request_code");
                switch (message.what) {
                    // Both 141 and 129 reload from the category list; 129 first rewinds the
                    // courseware paging to page 1.
                    case 141:
                        activity.loadSlides();
                        break;
                    case 129:
                        activity.page = 1;
                        activity.loadSlides();
                        break;
                    case 118:
                        Log.d("rk", "handlemesage requestcode =" + requestCode);
                       
                        // Replies are routed by request code: 404 goes to coursewares and 415 to
                        // categories, and other codes are ignored.
                        switch (requestCode) {
                            case 404:
                                activity.onCoursewaresReceived(data);
                                break;
                            case 415:
                                activity.onCategoriesReceived(data);
                                break;
                        }
                        break;
                }
            }
        }

    }

}
