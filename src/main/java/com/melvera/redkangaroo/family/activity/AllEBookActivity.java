/*
 * Shows a growing grid of e-books that are fetched page by page through the message service that
 * BaseActivity binds to. onCreate wires the views and binds with CLASS_NAME and MESSAGE_CODES.
 * EBookHandler then turns message 141 into loadEbook(true), and message 118 with request code 1700
 * into parseEbook. loadEbook sends the token, the current page and a row count of 18. parseEbook
 * appends the parsed Course objects to books, advances page and decides lastPage. The shared state
 * is books, page and lastPage; pull-to-refresh moves to the next page until lastPage is set.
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.adapter.EBookAdapter;
import com.melvera.redkangaroo.family.model.Course;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllEBookActivity extends BaseActivity implements
        View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<GridView> {
    /**
     * Passed both to MessageServiceConnection and to unbindFromMessageService, so the same
     * identity is used for binding and unbinding.
     */
    public static final String CLASS_NAME = AllEBookActivity.class
            .getCanonicalName();

    /**
     * The same array goes to the connection and to the unbind call; EBookHandler has cases only
     * for 141 and 118, so 117 falls to its default branch.
     */
    private static final int[] MESSAGE_CODES = {
            141,
            117,
            118
    };

    /**
     * Backing list shared with EBookAdapter; it only grows by appends in parseEbook, and nothing
     * in this class clears it.
     */
    final ArrayList<Course> books = new ArrayList<Course>();
    private PullToRefreshGridView ebookGrid;
    private ImageButton backButton;
    private EBookAdapter adapter;
    private Button refreshButton;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;

    /**
     * Receives the service replies through replyMessenger; it is created in onCreate, so it runs
     * on the main thread and may touch views.
     */
    private EBookHandler handler;
    /**
     * 用于实现和MessageService的绑定
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, MESSAGE_CODES);
    /**
     * 记录加载数据的下一页页码
     */
    private int page = 1;
    /**
     * 标识是否为最后一页数据
     */
    private boolean lastPage = false;

    /**
     * Creates a new instance of this activity.
     *
     * @return A new instance of AllEBookActivity.
     */
    public static final AllEBookActivity newInstance() {
        AllEBookActivity fragment = new AllEBookActivity();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// With no current user, the task is started with a null user id instead.
    	UserInfo3 mUserInfo=RedKangaroo.getInstance().getCurrentUser();
    	if(mUserInfo!=null)
    		new UserActionTask(mUserInfo.userId,"儿童英语").start();
    	else
    		new UserActionTask(null,"儿童英语").start();
        setContentView(R.layout.all_e_book);

        handler = new EBookHandler(this);
        // Messages sent to replyMessenger are delivered to handler; it is set up before binding,
        // so replies cannot arrive before a target exists.
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        adapter = new EBookAdapter(this, books);
        ebookGrid = (PullToRefreshGridView) findViewById(R.id.ebook_grid);
        // Both the pull-to-refresh wrapper and its inner GridView get a PauseOnScrollListener;
        // with false, false, image loading is not paused during scroll or fling.
        ebookGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, false));
        ebookGrid.setOnRefreshListener(this);
        GridView gv = ebookGrid.getRefreshableView();
        gv.setAdapter(adapter);
        gv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false,
                false));
        gv.setOnItemClickListener(new EBookClickListener(this));

        // The stub is inflated lazily on the first autoLoad; loadingView stays null until then.
        loadingStub = (ViewStub) findViewById(R.id.loading_ebook_stub);
        errorView = (LinearLayout) findViewById(R.id.error_ebook_view);
        refreshButton = (Button) findViewById(R.id.action_refresh_ebook);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(
                serviceConnection, CLASS_NAME, MESSAGE_CODES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            case R.id.action_refresh_ebook:
                // Goes through loadEbook(true), which skips the lastPage guard and requests the
                // current page, not page 1; after two successful pages, page is 3, so the retry
                // asks for page 3.
                loadEbook(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        switch (refreshView.getId()) {
            case R.id.ebook_grid:
                // Pull-to-refresh asks for the next page with autoLoad false; parseEbook ends the
                // refresh indicator when the reply arrives.
                loadEbook(false);
                break;
            default:
                break;
        }
    }

    /**
     * 加载新的电子书列表从服务器
     *
     * @param autoLoad
     *            标识加载行为类型，当为true的时候，表示用户进入Activity自动加载，为false的时候表示用户使用下拉刷新加载
     */
    private final void loadEbook(boolean autoLoad) {
        Log.e("rk", "loadEbook       aaa");
        // Only pull requests are blocked on the last page; there the indicator must still be
        // completed or it keeps spinning. autoLoad requests always reach the server.
        if (lastPage && !autoLoad) {
            Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            ebookGrid.onRefreshComplete();
        } else {
            if (autoLoad) {
                // ViewStub.inflate may be called only once, so after the first inflation the kept
                // loadingView is shown instead.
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

            // Any earlier error view is hidden while a new request is pending.
            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }

            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // Null when no token is stored; it is sent as-is.
            String token = pref.getString("key_user_token", null);

            HashMap<String, Object> params = null;
            params = new HashMap<String, Object>();
            params.put("token", token);
            // page starts at 1 and is advanced only by a successful parse that yielded at least
            // one book, so a failed request retries the same page.
            params.put("page", page);
            // 18 rows per page; parseEbook uses the same 18 to detect the last page.
            params.put("rows", 18);
            Log.e("rk", "loadEbook -> getData ");
            // The handler later passes the reply's key_auto_load value to parseEbook, which picks
            // the loading-view and refresh-indicator handling from it.
            sendBundleMessage(ApiRequests.EbookApi.EbookList.buildBundle(autoLoad,
                    params));
        }
    }

    /**
     * 解析服务器数据并重新绘制视图
     *
     * @param data
     *            返回的数据
     */
    private final void parseEbook(boolean autoLoad, Bundle data) {
        Log.e("rk", "parseEbook -> autoLoad: " + autoLoad);

        boolean isSuccess = false;
        final ArrayList<Course> list = new ArrayList<Course>();

        if (data != null) {
            // Element 0 is compared with the status string "200", and element 1 holds the JSON
            // body.
            String[] receivedData = data.getStringArray("key_received_data");
            if (receivedData[0].equals("200")
                    && AppUtils.isNotEmpty(receivedData[1])) {
                try {
                    JSONObject json = new JSONObject(receivedData[1]);
                    // Code 0 shows a failure toast, 1 parses the list, and any other code leaves
                    // isSuccess false.
                    int code = json.getInt("code");
                    switch (code) {
                        case 0:
                            Toast.makeText(this, R.string.fetch_data_failed,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            boolean isLastPage = false;
                            // Without an ebooks array, isSuccess stays false and lastPage keeps
                            // its previous value.
                            if (json.has("ebooks")) {
                                JSONArray ebooks = json.getJSONArray("ebooks");
                                final int len = ebooks.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject ebook = ebooks.getJSONObject(i);
                                    Course e = Course.fromJson(ebook);
                                    Log.d("rk", "Ebook " + e);
                                    if (e != null) {
                                        list.add(e);
                                    }
                                }
                                // Counts the raw array length, so entries Course.fromJson rejects
                                // still count. For example, 18 entries means more may follow,
                                // while 5 or 0 entries mark the last page.
                                isLastPage = len < 18;
                                lastPage = isLastPage;
                                isSuccess = true;
                            }
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk",
                            "can not parse book category detail: "
                                    + e.getMessage());
                }
            }
        }

        // Only autoLoad requests showed the loading view, so only they hide it.
        if (autoLoad) {
            if (loadingView != null && loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }

        if (isSuccess) {
            if (list.size() > 0) {
                // An empty final page leaves page unchanged while lastPage becomes true.
                page++;
                books.addAll(list);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // page > 2 means at least two non-empty pages have arrived. If the first page has 5
            // books, page becomes 2 and no toast appears; if the next page is short, page becomes
            // 3 and the toast shows.
            if (lastPage && page > 2) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
                        .show();
            }
            if (books.size() > 0) {
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        } else {
            // A failure shows the error view only when nothing is listed yet; books already on
            // screen stay visible.
            if (books.size() == 0) {
                if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Pull requests started the refresh indicator, so they must end it here.
        if(!autoLoad){
        	ebookGrid.onRefreshComplete();
        }
    }

    /**
     * Static, and holding only a weak reference, so queued messages do not keep a finished
     * activity alive; messages arriving after it is collected are dropped.
     */
    private static final class EBookHandler extends Handler {

        private final WeakReference<AllEBookActivity> activityRef;

        public EBookHandler(AllEBookActivity activity) {
            activityRef = new WeakReference<AllEBookActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AllEBookActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // Message.getData creates an empty Bundle when none is attached, so a message
                // without data reads request code 0.
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
		            case 141:
		                // Starts the automatic load, which shows the loading view.
		                activity.loadEbook(true);
		                break;
		            case 118:
                        Log.d("rk", "handlemesage requestcode ="+requestCode);
		                // Only request code 1700 belongs to this screen; replies with any other
		                // request code are ignored.
		                switch (requestCode) {
                            case 1700:
		                        activity.parseEbook(
                                        data.getBoolean("key_auto_load"), data);
		                        break;
		                }
		                break;
		            default:
		                break;
		        }
            }
        }
    }
}
