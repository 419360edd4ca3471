/*
 * Shows a paged grid of e-books fetched through a bound message service: loadEbooks sends a
 * request, the reply comes back as a Message on EbookHandler, and parseEbooks appends the page to
 * the shared books list and refreshes the adapter. The autoLoad flag travels through the request
 * and back in the reply, so parseEbooks knows whether to hide the loading view (automatic or retry
 * load) or end the pull-to-refresh gesture (user pull). Page number and the end-of-list flag
 * persist across requests; each successful non-empty reply advances the page by one.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Context;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EbookFragment extends BaseTopicFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<GridView> {

    public static final String CLASS_NAME = EbookFragment.class.getCanonicalName();
    /**
     * The message codes this fragment registers with the service connection; the same array is
     * passed again on unbind so registration and removal match.
     */
    private static final int[] REQUEST_CODES = {
            141,
            117, 118
    };
    /**
     * Holds the fragment only weakly so queued replies do not keep a destroyed fragment alive, and
     * drops any reply once the fragment or its activity is gone.
     */
    private static final class EbookHandler extends Handler {
        private final WeakReference<EbookFragment> owner;
        public EbookHandler(EbookFragment owner) {
            this.owner = new WeakReference<EbookFragment>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            EbookFragment activity = owner.get();
            if (activity == null || activity.getActivity() == null) {
                return;
            }

            Bundle bundle = message.getData();
            // The request code rides in the message data; only replies (what 118) for request 1700
            // are parsed, anything else is ignored.
            int requestCode = bundle.getInt("key_request_code");
            switch (message.what) {
                case 118:
                    Log.d("rk", "handlemesage requestcode =" + requestCode);
                    switch (requestCode) {
                        case 1700:
                            activity.parseEbooks(bundle.getBoolean("key_auto_load"), bundle);
                            break;
                    }
                    break;
                case 141:
                    // Message 141 starts an automatic load, which shows the loading view rather
                    // than the pull-to-refresh indicator.
                    activity.loadEbooks(true);
                    break;
                default:

                    break;
            }
        }
    }

    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private Button retryButton;
    private PullToRefreshGridView pullToRefreshGrid;
    private EbookHandler handler;
    private EBookAdapter adapter;
    private Context context;

    /**
     * Shared with the adapter and BookClickListener, so it must only grow by appending; positions
     * in the grid are indexes into it.
     */
    final ArrayList<Course> books = new ArrayList<Course>();

    /**
     * 页码
     */
    private int page = 1;

    /**
     * Set after each successful parse when the reply held fewer than the 18 rows requested; blocks
     * further pull-to-refresh loads.
     */
    private boolean reachedEnd = false;

    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, REQUEST_CODES);

    public static final EbookFragment newInstance() {
        EbookFragment fragment = new EbookFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        } else if (savedInstanceState != null) {
        } else {
        }
        context = getActivity().getApplicationContext();

        // The reply messenger wraps this handler and must exist before binding, so service replies
        // land in EbookHandler.
        handler = new EbookHandler(this);
        replyMessenger = new Messenger(handler);
        bindMessageService(context, serviceConnection);


        // Reports the visit with the signed-in user's id, or with null when no user is signed in.
        UserInfo3 currentuser = RedKangaroo.getInstance().getCurrentUser();
        if(currentuser!=null) {
            UserActionTask t = new UserActionTask(currentuser.userId, "儿童英语");
            t.start();
        }else{
            UserActionTask t = new UserActionTask(null, "儿童英语");
            t.start();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("rk", "ReadingFragment -> initContentView");

        RelativeLayout bookLayout = (RelativeLayout) inflater.inflate(R.layout.e_book, container, false);
        adapter = new EBookAdapter(getActivity(), books);

        pullToRefreshGrid = (PullToRefreshGridView) bookLayout.findViewById(R.id.ebook_grid);
        // Both false flags mean image loading is paused neither while scrolling nor while
        // flinging.
        pullToRefreshGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        pullToRefreshGrid.setOnRefreshListener(this);

        GridView grid = pullToRefreshGrid.getRefreshableView();
        grid.setAdapter(adapter);
        grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        grid.setOnItemClickListener(new BookClickListener(this));

        // The loading view stays an uninflated stub until the first automatic load needs it.
        loadingStub = (ViewStub) bookLayout.findViewById(R.id.loading_ebook_stub);
        errorView = (LinearLayout) bookLayout.findViewById(R.id.error_ebook_view);
        retryButton = (Button) bookLayout.findViewById(R.id.action_refresh_ebook);
        retryButton.setOnClickListener(this);

        return bookLayout;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final Context context = getActivity().getApplicationContext();
        // Unregisters with the same class name and codes used for binding in onCreate.
        unbindMessageService(context, serviceConnection, CLASS_NAME, REQUEST_CODES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_refresh_ebook:
                // Retry counts as an automatic load so the loading view appears instead of the
                // pull indicator.
                loadEbooks(true);
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        switch (refreshView.getId()) {
            case R.id.ebook_grid:
                // A pull on the grid asks for the next page, not a reload from the first page.
                loadEbooks(false);
                break;
        }
    }

    /**
     * Only user pulls are refused after the last page; automatic loads (autoLoad true) still go
     * out, fetching the current page number again.
     */
    private final void loadEbooks(boolean autoLoad) {
        Log.e("rk", "loadEbook");
        if (reachedEnd && !autoLoad) {
            Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            // The pull indicator must be released here because no reply will arrive to release it.
            pullToRefreshGrid.onRefreshComplete();
            return;
        }

        if (autoLoad) {
            if (loadingView != null) {
                if (loadingView.getVisibility() != View.VISIBLE) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingStub != null) {
                    // ViewStub.inflate replaces the stub in the layout, so from then on
                    // loadingView is reused instead of inflating again.
                    loadingView = (LinearLayout) loadingStub.inflate();
                }
            }
        }

        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The token may be null when none was stored; it is sent as is.
        String token = prefs.getString("key_user_token", null);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("page", page);
        // The row count of 18 is the same threshold parseEbooks uses to decide the end was
        // reached.
        params.put("rows", 18);


        Log.e("rk", "loadEbook -> getData ");
        // Asynchronous: nothing in the list changes until the reply is delivered to EbookHandler
        // and passed to parseEbooks.
        sendBundleMessage(ApiRequests.EbookApi.EbookList.buildBundle(autoLoad, params));
    }

    private final void parseEbooks(boolean autoLoad, Bundle extras) {
        Log.e("rk", "parseEbook -> autoLoad: " + autoLoad);
        boolean success = false;

        // This local list collects only the page just received; the field this.books holds
        // everything shown so far.
        ArrayList<Course> books = new ArrayList<Course>();

        if (extras != null) {
            String[] results = extras.getStringArray("key_received_data");
            // results[0] is the status text and results[1] the body; anything but "200" with a
            // non-empty body leaves success false.
            if (results[0].equals("200") && AppUtils.isNotEmpty(results[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(results[1]);
                    switch (jsonObject.getInt("code")) {
                        case 1:
                            // A code of 1 without an "ebooks" array is treated as failure, with no
                            // toast.
                            if(jsonObject.has("ebooks")) {
                                JSONArray ebooks = jsonObject.getJSONArray("ebooks");

                                int size = ebooks.length();
                                for (int index = 0; index < size; index++) {
                                    Course eBook = Course.fromJson(ebooks.getJSONObject(index));
                                    if (eBook != null) {
                                        books.add(eBook);
                                    }
                                }

                                // a short page means there is nothing more to load
                                reachedEnd = size < 18;

                                success = true;
                            }
                            break;

                        case 0:
                            Toast.makeText(getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                            success = false;
                            break;

                        default:
                            success = false;
                            break;
                    }

                } catch (JSONException exception) {
                    Log.e("rk", "can not parse book category detail: " + exception.getMessage());
                }
            }
        }

        // Only automatic loads showed the loading view, so only they hide it.
        if (autoLoad) {
            if (loadingView != null && loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }

        if (success) {
            // An empty but successful page leaves page unchanged, so the next pull asks for the
            // same page number.
            if (books.size() > 0) {
                page++;
                this.books.addAll(books);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // page > 2 means at least two pages have been appended; a short first page (page goes
            // 1 to 2) shows no toast, a short second page (2 to 3) does.
            if (reachedEnd && (page > 2)) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            }

            // A successful reply hides the error view whether or not any books are held.
            if (this.books.size() > 0) {
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        } else {
            // A failed reply shows the error view only when nothing was loaded before; books
            // already shown stay visible.
            if (this.books.size() == 0 && errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }

        // Pull-started loads end the refresh gesture here; automatic loads never started one.
        if (!autoLoad) {
            pullToRefreshGrid.onRefreshComplete();
        }
    }
}
