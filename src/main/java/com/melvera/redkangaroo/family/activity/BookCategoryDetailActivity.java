/*
 * Shows a paged grid of one category's books named by intent extras, fetching pages through
 * MessageService. onCreate checks the extras, builds DetailHandler and its reply messenger, then
 * binds. A 141 message from the service starts the first load with the loading view.
 * loadCategoryDetail requests the current page of 18 rows. The reply arrives as message 118 with
 * request code 601, and parseCategoryDetail appends books, advances page, sets reachedEnd and
 * switches the loading, empty and error views. Pull-to-refresh and the refresh button both request
 * the next page, since page is never reset.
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

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.BookListAdapter;
import com.melvera.redkangaroo.family.model.BookInfo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCategoryDetailActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<GridView> {
    /**
     * Canonical class name used as this screen's key when registering and unregistering with the
     * service.
     */
    public static final String className = BookCategoryDetailActivity.class.getCanonicalName();

    /**
     * Codes sent to the service at registration and unregistration; DetailHandler acts on 141 and
     * 118.
     */
    private static final int[] interestedMessages = new int[] {
            141, 117, 118,
    };

    /**
     * Per instance, so each screen keeps its own category; the DetailHandler reads it through its
     * weak reference.
     */
    private String categoryId;
    private String categoryName;

    private BookListAdapter adapter;

    // - UI components
    private ImageButton backButton;
    private TextView titleView;
    private Button refreshButton;
    /**
     * Stays null until the stub is inflated by the first autoLoad request.
     */
    private LinearLayout loadingView;
    private ViewStub loadingStub;
    private PullToRefreshGridView pullToRefreshGrid;
    private LinearLayout errorView, emptyView;

    private DetailHandler handler;

    // - Data
    final ArrayList<BookInfo> books = new ArrayList<BookInfo>();
    /**
     * Next page to request, starting at 1 and advanced only after a successful response with at
     * least one book; never reset, so every request continues past the last page received.
     */
    private int page = 1;
    /**
     * Set from the last successful response: true when its array held fewer than 18 entries.
     * Pull-to-refresh stops at it; autoLoad requests ignore it.
     */
    private boolean reachedEnd = false;

    // - 触发打开MessageService
    private ServiceConnection serviceConnection = new MessageServiceConnection(className,
            interestedMessages);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_categroy_detail);

        // 校验是否有正确的categoryId
        Intent intent = getIntent();
        if (intent != null) {
            categoryId = intent.getStringExtra("key_book_category_id");
            categoryName = intent.getStringExtra("key_book_category_name");
        }
        // Both extras are required; if either is missing or empty the screen finishes before
        // binding, so onDestroy's unbind does nothing because bound is still false.
        if (categoryId == null || categoryId.length() == 0) {
            Toast.makeText(this, R.string.book_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (categoryName == null || categoryName.length() == 0) {
            Toast.makeText(this, R.string.book_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The handler and reply messenger must exist before binding, because the connection sends
        // replyMessenger with the registration.
        handler = new DetailHandler(this);
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);

        titleView = (TextView) findViewById(R.id.detail_title);
        titleView.setText(categoryName);
        adapter = new BookListAdapter(this, books);

        pullToRefreshGrid = (PullToRefreshGridView) findViewById(R.id.ptr_detail);
        pullToRefreshGrid.setOnRefreshListener(this);
        GridView grid = pullToRefreshGrid.getRefreshableView();
        grid.setAdapter(adapter);
        // Both flags false keep image loading running during scroll and fling.
        grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        grid.setOnItemClickListener(new BookCategoryItemClickListener(this));

        loadingStub = (ViewStub) findViewById(R.id.loading_detail_stub);
        errorView = (LinearLayout) findViewById(R.id.error_detail_view);
        emptyView = (LinearLayout) findViewById(R.id.empty_detail_view);
        refreshButton = (Button) findViewById(R.id.action_refresh_detail);
        refreshButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        // 用户行为记录
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "童书分类详情").start();
        } else {
            new UserActionTask(null, "童书分类详情").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this class from the service before unbinding; after an early finish in
        // onCreate this is a no-op.
        unbindFromMessageService(serviceConnection, className, interestedMessages);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;

            case R.id.action_refresh_detail:
                loadCategoryDetail(true, categoryId);
                break;
        }
    }

    // - 下载图书分类详情
    private final void loadCategoryDetail(boolean autoLoad, String categoryId) {

        Log.e("rk", "loadCategoryDetail -> categoryId=: " + categoryId);

        // Only pull-to-refresh is stopped at the end. It shows last_page and completes the
        // indicator here, because no reply will arrive to complete it.
        if (reachedEnd && !autoLoad) {
            Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            pullToRefreshGrid.onRefreshComplete();
            return;
        }

        // 显示正在加载...
        if (autoLoad) {
            // The first autoLoad inflates the stub, which shows it and keeps the result in
            // loadingView; later calls just make that view visible again.
            if (loadingView != null) {
                if (loadingView.getVisibility() != View.VISIBLE) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else if (loadingStub != null) {
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
        // hide emptyView
        if (emptyView != null && emptyView.getVisibility() != View.GONE) {
            emptyView.setVisibility(View.GONE);
        }
        // hide errorView
        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Null when no token is stored; it is sent as is.
        String token = pref.getString("key_user_token", null);

        // 18 rows per page matches the threshold parseCategoryDetail uses to decide reachedEnd.
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("token", token);
        param.put("cid", categoryId);
        param.put("page", page);
        param.put("rows", 18);
        param.put("asc", "false");

        Log.e("rk", "loadCategoryDetail -> getData ");

        // start to download data from book api
        Bundle data = ((ApiRequests.BookApi.BookQueryByCid) null).buildBundle(autoLoad, param);
        // If the service is not connected yet, sendBundleMessage returns false and no request goes
        // out.
        sendBundleMessage(data);
    }

    // - 解析图书分类详情返回数据
    private final void parseCategoryDetail(boolean autoLoad, Bundle data) {
        boolean success = false;

        Log.e("rk", "parseCategoryDetail -> autoLoad: " + autoLoad);

        ArrayList<BookInfo> tempList = new ArrayList<BookInfo>();
        if (data != null) {
            // Index 0 holds the HTTP status as text and index 1 the body; only "200" with a
            // non-empty body is parsed.
            String[] response = data.getStringArray("key_received_data");
            if (response[0].equals("200") && AppUtils.isNotEmpty(response[1])) {
                try {
                    JSONObject jsonObj = new JSONObject(response[1]);
                    // Code 1 with a "books" array is the only success path. Code 0 shows
                    // fetch_data_failed; any other code or a JSONException leaves success false.
                    switch (jsonObj.getInt("code")) {
                        case 1:
                            if (jsonObj.has("books")) {
                                JSONArray array = jsonObj.getJSONArray("books");
                                final int count = array.length();
                                for (int i = 0; i < count; ++i) {
                                    // Entries for which fromBriefJson returns null are skipped but
                                    // still count toward count.
                                    BookInfo book = BookInfo.fromBriefJson(array.getJSONObject(i));
                                    if (book != null) {
                                        tempList.add(book);
                                    }
                                }
                                // Uses the raw array length, so skipped entries do not end paging
                                // early: 18 entries keeps paging open, 12 sets reachedEnd.
                                reachedEnd = count < 18;
                                success = true;
                            }
                            break;

                        case 0:
                            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT)
                                    .show();
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    Log.e("rk", "can not parse book category detail: " + e.getMessage());
                }
            }
        }

        // 隐藏正在加载
        if (autoLoad && loadingView != null && loadingView.getVisibility() != View.GONE) {
            // Hidden on both success and failure, but only for autoLoad requests, the only ones
            // that show it.
            loadingView.setVisibility(View.GONE);
        }

        if (success) {
            // first to test data list, if has content , to add to "list".
            if (tempList.size() > 0) {// suc
                // An empty but successful page leaves page unchanged, so the next request asks for
                // the same page again.
                page++;
                books.addAll(tempList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // page > 2 limits the toast to ends reached after the first page. Example: a full
            // first page makes page 2, then 5 books make page 3 and toast. If the second reply is
            // empty, page stays 2 and no toast appears.
            if (reachedEnd && page > 2) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            // 隐藏错误视图
            if (books.size() > 0) {
                // With books on screen both overlays are hidden; a successful response that leaves
                // the list empty shows the empty view instead.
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
        } else {// failed
            // A failure keeps any books already shown; the error view appears only when nothing
            // has loaded yet.
            if (books.size() == 0) {
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
                // 显示错误视图
                if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        }

        // mark refresh complete
        if (!autoLoad) {
            // Only pull-to-refresh started the indicator, so only that path completes it, on
            // failure as well as success.
            pullToRefreshGrid.onRefreshComplete();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        // Loads only for the ptr_detail grid; autoLoad false honours reachedEnd and shows no
        // loading view.
        int id = refreshView.getId();
        switch (id) {
            case R.id.ptr_detail:
                loadCategoryDetail(false, categoryId);
                break;
        }
    }

    /**
     * Static, holding the screen weakly, so a queued message does not keep a destroyed screen
     * alive; messages arriving after it is collected are dropped.
     */
    private static final class DetailHandler extends Handler {
        private final WeakReference<BookCategoryDetailActivity> activityRef;

        public DetailHandler(BookCategoryDetailActivity activity) {
            activityRef = new WeakReference<BookCategoryDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BookCategoryDetailActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // Read before the switch; only message 118 uses it, and only request code 601 is
                // handled there.
                int requestCode = data.getInt("key_request_code");

                switch (msg.what) {
                    case 118:
                        Log.d("rk", "handlemesage requestcode =" + requestCode);
                        switch (requestCode) {
                            // Forwards the reply's own key_auto_load flag, so parsing finishes the
                            // same path, spinner or pull indicator, that started the request.
                            case 601:
                                // 解析得到的图书列表
                                activity.parseCategoryDetail(data.getBoolean("key_auto_load"),
                                        data);
                                break;
                        }

                        break;

                    case 141:
                        // Message 141 starts the first load, with the spinner shown; it reads the
                        // activity's own category id.
                        activity.loadCategoryDetail(true, activity.categoryId);
                        break;
                }
            }

        }
    }
}
