/*
 * Shows a five-tab reading screen with new books, classic books, book categories, the user's
 * favorites and a local reading history, each on its own ViewFlipper page. The first four tabs are
 * filled by sending request bundles through the bound message service. Replies come back as
 * messages to ReadingHandler, which routes each one by request code to a parse method. That method
 * refills the backing list, notifies the adapter and sets the page's loading and empty views.
 * Reading history instead comes from a content-provider query run in HistoryLoadTask. Each adapter
 * wraps its list field directly, so a grid shows new data only after notifyDataSetChanged.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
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
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.BookCategoryDetailActivity;
import com.melvera.redkangaroo.family.activity.BookDetailActivity;
import com.melvera.redkangaroo.family.activity.ReaderActivity;
import com.melvera.redkangaroo.family.adapter.BookCategoryAdapter;
import com.melvera.redkangaroo.family.adapter.BookListAdapter;
import com.melvera.redkangaroo.family.adapter.ReadingHistoryAdapter;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.BookCategoryItem;
import com.melvera.redkangaroo.family.model.BookInfo;
import com.melvera.redkangaroo.family.model.ReadingHistory;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.monitor.SettingsChangeObserver;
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
 * Serves as the listener for tab changes, refresh-button clicks, grid item clicks and the
 * favorites pull-to-refresh, and tells the sources apart by view id.
 */
public class ReadingFragment extends BaseTopicFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        PullToRefreshBase.OnRefreshListener<GridView> {
    /**
     * Canonical class name. It is passed as the client name both to MessageServiceConnection and
     * to unbindMessageService, so binding and unbinding name the same client.
     */
    public static final String className = ReadingFragment.class
            .getCanonicalName();

    private ViewFlipper viewFlipper;
    private RadioGroup radioGroup;

    private BookListAdapter newAdapter;
    private GridView newGrid;
    /**
     * Set once the tab's first request is sent, so later tab switches do not request again.
     * requestNewBooks also sets it, so a load started by the refresh button or by message 141
     * counts as well.
     */
    private boolean newLoaded = false;
    /**
     * Handed by reference to newAdapter. parseNewBooks replaces its contents in place rather than
     * assigning a new list, so the adapter keeps seeing the same object.
     */
    private final ArrayList<BookInfo> newBooks = new ArrayList<BookInfo>();

    private boolean classicLoaded = false;
    private final ArrayList<BookInfo> classicBooks = new ArrayList<BookInfo>();
    private GridView classicGrid;
    private BookListAdapter classicAdapter;

    private BookCategoryAdapter categoryAdapter;
    private GridView categoryGrid;
    private boolean categoryLoaded = false;
    private final ArrayList<BookCategoryItem> categories = new ArrayList<BookCategoryItem>();

    private PullToRefreshGridView favoriteRefreshView;
    private BookListAdapter favoriteAdapter;
    private boolean favoriteLoaded = false;
    /**
     * One-based page number for the next favorites request. parseFavorites advances it only after
     * a non-empty page, and a reset in loadFavorites sets it back to 1.
     */
    private int favoritePage = 1;
    /**
     * True once a reply held fewer than 18 entries, the page size sent by loadFavorites. While it
     * is true, a pull-to-refresh sends no request.
     */
    private boolean favoriteLastPage = false;
    final ArrayList<BookInfo> favoriteBooks = new ArrayList<BookInfo>();

    private ReadingHistoryAdapter historyAdapter;
    private GridView historyGrid;
    /**
     * The current history query, kept so a new load or onDestroy can cancel it.
     */
    private HistoryLoadTask historyTask;
    private final ArrayList<ReadingHistory> historyList = new ArrayList<ReadingHistory>();

    /**
     * Null until requestNewBooks first inflates loadingNewStub. A ViewStub can be inflated only
     * once, so every later request reuses this view and only makes it visible. The classic,
     * category, favorite and history loading views follow the same pattern.
     */
    private LinearLayout loadingNewView;
    private ViewStub loadingNewStub;
    private LinearLayout emptyNewView;
    private Button refreshNewButton;

    private LinearLayout loadingHistoryView;
    private ViewStub loadingHistoryStub;
    private LinearLayout emptyHistoryView;

    private LinearLayout loadingClassicView;
    private ViewStub loadingClassicStub;
    private LinearLayout emptyClassicView;
    private Button refreshClassicButton;

    private LinearLayout loadingCategoryView;
    private ViewStub loadingCategoryStub;
    private LinearLayout emptyCategoryView;
    private Button refreshCategoryButton;

    private LinearLayout loadingFavoriteView;
    private ViewStub loadingFavoriteStub;
    private LinearLayout emptyFavoriteView;
    private LinearLayout favoriteErrorView;
    private Button refreshFavoriteButton;

    /**
     * No arguments Bundle is set, so nothing about the fragment's state comes from arguments.
     */
    public static final ReadingFragment newInstance() {
        final ReadingFragment newInstance = new ReadingFragment();

        return newInstance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null || savedInstanceState == null) {

        }

        // Application context, which outlives the activity. It is used for the service binding and
        // the content observer, and onDestroy unregisters the observer through this same field.
        context = getActivity().getApplicationContext();

        // The handler must exist before the Messenger that wraps it, since that Messenger is how
        // service replies reach ReadingHandler. It must also exist before the observer, which is
        // built with it.
        handler = new ReadingHandler(this);
        replyMessenger = new Messenger(handler);
        bindMessageService(context, serviceConnection);

        // Observes the reading-history URI and its descendants. The observer is built on the same
        // handler that receives service replies.
        databaseObserver = new SettingsChangeObserver(handler);
        context.getContentResolver().registerContentObserver(
                FamilyContract.ReadingHistory.CONTENT_URI, true, databaseObserver);

        // Records a user action with a fixed label string. When no user is signed in, the action
        // is still sent, with a null user id.
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            new UserActionTask(user.userId, "\u7ae5\u4e66\u8d44\u6599").start();
        } else {
            new UserActionTask(null, "\u7ae5\u4e66\u8d44\u6599").start();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.e("rk", "ReadingFragment -> initContentView");
        // init ui;
        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.reading, container, false);

        radioGroup = (RadioGroup) rootView.findViewById(R.id.rg_option);
        // The default tab is checked before the listener is attached, so this does not trigger
        // onCheckedChanged. The new-books list is first requested some other way, for example by
        // message 141 or by switching away and back to this tab.
        radioGroup.check(R.id.rb_new);
        radioGroup.setOnCheckedChangeListener(this);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);
        newAdapter = new BookListAdapter(getActivity(), newBooks);
        newGrid = (GridView) rootView.findViewById(R.id.new_grid);
        newGrid.setAdapter(newAdapter);
        // Both pause flags are false, so image loading carries on during scrolls and flings. The
        // other grids use the same setting.
        newGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), false, false));
        newGrid.setOnItemClickListener(this);
        loadingNewStub = (ViewStub) rootView.findViewById(R.id.loading_new_stub);
        emptyNewView = (LinearLayout) rootView.findViewById(R.id.empty_new_view);
        refreshNewButton = (Button) rootView.findViewById(R.id.action_refresh_new);
        refreshNewButton.setOnClickListener(this);

        classicAdapter = new BookListAdapter(getActivity(), classicBooks);
        classicGrid = (GridView) rootView.findViewById(R.id.classic_grid);
        classicGrid.setAdapter(classicAdapter);
        classicGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), false, false));
        classicGrid.setOnItemClickListener(this);
        loadingClassicStub = (ViewStub) rootView.findViewById(R.id.loading_classic_stub);
        emptyClassicView = (LinearLayout) rootView.findViewById(R.id.empty_classic_view);
        refreshClassicButton = (Button) rootView
                .findViewById(R.id.action_refresh_classic);
        refreshClassicButton.setOnClickListener(this);

        categoryAdapter = new BookCategoryAdapter(getActivity(), categories);
        categoryGrid = (GridView) rootView.findViewById(R.id.book_category);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), false, false));
        categoryGrid.setOnItemClickListener(this);
        loadingCategoryStub = (ViewStub) rootView
                .findViewById(R.id.loading_category_stub);
        emptyCategoryView = (LinearLayout) rootView
                .findViewById(R.id.empty_category_view);
        refreshCategoryButton = (Button) rootView
                .findViewById(R.id.action_refresh_category);
        refreshCategoryButton.setOnClickListener(this);

        // Favorites sit inside a pull-to-refresh wrapper. The adapter and listeners are set on the
        // inner GridView that getRefreshableView returns.
        favoriteAdapter = new BookListAdapter(getActivity(), favoriteBooks);
        favoriteRefreshView = (PullToRefreshGridView) rootView
                .findViewById(R.id.ptr_favorite);
        favoriteRefreshView.setOnRefreshListener(this);

        GridView favoriteGrid = favoriteRefreshView.getRefreshableView();
        favoriteGrid.setAdapter(favoriteAdapter);
        favoriteGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), false, false));
        // Clicks in this grid go to BookListClickListener; onItemClick has no case for this grid's
        // id.
        favoriteGrid.setOnItemClickListener(new BookListClickListener(this));

        loadingFavoriteStub = (ViewStub) rootView
                .findViewById(R.id.loading_favorite_stub);
        emptyFavoriteView = (LinearLayout) rootView
                .findViewById(R.id.empty_favorite_view);
        favoriteErrorView = (LinearLayout) rootView
                .findViewById(R.id.favorite_error_view);
        refreshFavoriteButton = (Button) rootView
                .findViewById(R.id.action_refresh_favorite);
        refreshFavoriteButton.setOnClickListener(this);

        historyAdapter = new ReadingHistoryAdapter(getActivity(), historyList);
        historyGrid = (GridView) rootView.findViewById(R.id.reading_history);
        historyGrid.setAdapter(historyAdapter);
        historyGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader
                .getInstance(), false, false));
        historyGrid.setOnItemClickListener(this);
        loadingHistoryStub = (ViewStub) rootView
                .findViewById(R.id.loading_reading_history_stub);
        emptyHistoryView = (LinearLayout) rootView
                .findViewById(R.id.empty_reading_history_view);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding passes the same client name and message codes that serviceConnection was built
        // with.
        unbindMessageService(getActivity().getApplicationContext(),
                serviceConnection, className, messageCodes);

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a finished query
        // does not refill the adapter of a destroyed fragment.
        if (historyTask != null && !historyTask.isCancelled()) {
            historyTask.cancel(true);
        }

        context.getContentResolver().unregisterContentObserver(databaseObserver);
    }

    @Override
    public void onClick(View v) {
        // Each refresh button sends its tab's request again. Favorites reload with the progress
        // view but without resetting paging, so the next page is asked for.
        switch (v.getId()) {
        case R.id.action_refresh_new:
            requestNewBooks();
            break;
        case R.id.action_refresh_classic:
            requestClassicBooks();
            break;
        case R.id.action_refresh_category:
            requestCategories();
            break;
        case R.id.action_refresh_favorite:
            loadFavorites(true, false);
            break;

        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The flipper child is chosen by fixed index 0 to 4, so these indices must match the child
        // order in the layout: new, classic, library, favorite, history.
        switch (checkedId) {
        case R.id.rb_new:
            viewFlipper.setDisplayedChild(0);
            if (!newLoaded) {
                requestNewBooks();
                newLoaded = true;
            }
            break;
        case R.id.rb_classic:
            viewFlipper.setDisplayedChild(1);
            if (!classicLoaded) {
                requestClassicBooks();
                classicLoaded = true;
            }
            break;
        case R.id.rb_library:
            viewFlipper.setDisplayedChild(2);
            if (!categoryLoaded) {
                requestCategories();
                categoryLoaded = true;
            }
            break;
        case R.id.rb_favorite:
            viewFlipper.setDisplayedChild(3);
            if (!favoriteLoaded) {
                loadFavorites(true, false);
                favoriteLoaded = true;
            }
            break;
        case R.id.rb_reading_history:
            viewFlipper.setDisplayedChild(4);
            // History has no loaded flag. It is queried again every time the tab is selected, and
            // any query still running is cancelled first.
            loadReadingHistory();
            break;

        default:
            break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        // A pull asks for the next favorites page without the loading view. Once the last page is
        // known, loadFavorites shows a toast and closes the pull instead of sending a request.
        switch (refreshView.getId()) {
        case R.id.ptr_favorite:
            loadFavorites(false, false);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The position is used directly as an index into the list behind the clicked grid. This
        // works because each adapter was built on that same list object.
        switch (parent.getId()) {
        case R.id.new_grid:
            BookInfo newbook = newBooks.get(position);
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.setClass(getActivity(), BookDetailActivity.class);
            newIntent.putExtra("key_book_id", newbook.id);
            startActivity(newIntent);
            break;

        case R.id.classic_grid:
            BookInfo hotbook = classicBooks.get(position);
            Intent hotIntent = new Intent(Intent.ACTION_VIEW);
            hotIntent.addCategory(Intent.CATEGORY_DEFAULT);
            hotIntent.setClass(getActivity(), BookDetailActivity.class);
            hotIntent.putExtra("key_book_id", hotbook.id);
            startActivity(hotIntent);
            break;

        case R.id.book_category:
            BookCategoryItem category = categories.get(position);
            Intent categoryIntent = new Intent(Intent.ACTION_VIEW);
            categoryIntent.addCategory(Intent.CATEGORY_DEFAULT);
            categoryIntent
                    .setClass(getActivity(), BookCategoryDetailActivity.class);
            categoryIntent.putExtra("key_book_category_id", category.id);
            categoryIntent.putExtra("key_book_category_name", category.name);
            startActivity(categoryIntent);
            break;

        // A history entry opens the reader directly at its saved start page, not the book detail
        // screen.
        case R.id.reading_history:
            ReadingHistory history = historyList.get(position);
            Intent historyIntent = new Intent(Intent.ACTION_VIEW);
            historyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            historyIntent.setClass(getActivity(), ReaderActivity.class);
            historyIntent.putExtra("key_id", history.isbn);
            historyIntent.putExtra("key_start_page", history.startPage);
            startActivity(historyIntent);
            break;

        default:
            break;
        }
    }

    /**
     * Shows the loading view, inflating the stub on first use, and hides the empty view. It then
     * sends a BookNew request with the stored user token. The reply arrives later through
     * ReadingHandler as request code 606.
     */
    final private void requestNewBooks() {
        if (loadingNewView != null) {
            if (loadingNewView.getVisibility() != View.VISIBLE) {
                loadingNewView.setVisibility(View.VISIBLE);
            }
        } else if (loadingNewStub != null) {
            loadingNewView = (LinearLayout) loadingNewStub.inflate();
        }

        if (emptyNewView != null && emptyNewView.getVisibility() != View.GONE) {
            emptyNewView.setVisibility(View.GONE);
        }

        // The token is null when key_user_token has never been stored, and it is put into the
        // params anyway.
        String token = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getString("key_user_token", null);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("name", "BookNew");

        ApiRequests.BookApi.BookNewList request = null;
        final Bundle data = request.buildBundle(params);
        sendBundleMessage(data);

        newLoaded = true;
    }

    /**
     * Handles the reply to request code 606. The reply bundle carries a status string at data[0]
     * and a JSON body at data[1]. A successful non-empty reply replaces the earlier books. Books
     * that fromBriefJson returns as null are skipped.
     */
    final private void parseNewBooks(Bundle bundle) {
        boolean result = true;
        final ArrayList<BookInfo> newList = new ArrayList<BookInfo>();

        if (bundle != null) {
            final String[] data = bundle
                    .getStringArray("key_received_data");
            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                try {
                    final JSONObject jsonObj = new JSONObject(data[1]);
                    if (jsonObj.has("books")) {
                        final JSONArray arrays = jsonObj.getJSONArray("books");
                        final int len = arrays.length();
                        for (int i = 0; i < len; i++) {
                            BookInfo newBook = BookInfo
                                    .fromBriefJson(arrays.getJSONObject(i));
                            if (newBook != null) {
                                newList.add(newBook);
                            }
                        }
                    } else {
                        result = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse new: " + e.getMessage());
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        // The loading view is hidden on every reply, success or failure, so a failed request does
        // not leave it showing.
        if (loadingNewView != null && loadingNewView.getVisibility() != View.GONE) {
            loadingNewView.setVisibility(View.GONE);
        }

        // A failed or empty reply keeps the earlier books. For example, with two books shown, a
        // reply with an empty books array leaves those two on screen and the empty view hidden.
        if (result && newList.size() > 0) {
            newBooks.clear();
            newBooks.addAll(newList);
            if (newAdapter != null) {
                newAdapter.notifyDataSetChanged();
            }
        }
        // The empty view follows what the list holds after this reply, not whether this reply
        // succeeded.
        if (newBooks.size() > 0) {
            if (emptyNewView != null && emptyNewView.getVisibility() != View.GONE) {
                emptyNewView.setVisibility(View.GONE);
            }
        } else {
            if (emptyNewView != null
                    && emptyNewView.getVisibility() != View.VISIBLE) {
                emptyNewView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Follows the same steps as requestNewBooks but sends a BookHot request. The reply is handled
     * by parseClassicBooks as request code 605.
     */
    final private void requestClassicBooks() {
        if (loadingClassicView != null) {
            if (loadingClassicView.getVisibility() != View.VISIBLE) {
                loadingClassicView.setVisibility(View.VISIBLE);
            }
        } else if (loadingClassicStub != null) {
            loadingClassicView = (LinearLayout) loadingClassicStub.inflate();
        }

        if (emptyClassicView != null
                && emptyClassicView.getVisibility() != View.GONE) {
            emptyClassicView.setVisibility(View.GONE);
        }

        String token = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getString("key_user_token", null);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("name", "BookHot");

        ApiRequests.BookApi.BookHotList request = null;
        final Bundle data = request.buildBundle(params);
        sendBundleMessage(data);

        classicLoaded = true;
    }

    /**
     * Reads a classic-books reply with the same status string and JSON shape as parseNewBooks.
     */
    private final void parseClassicBooks(Bundle bundle) {
        boolean result = true;
        final ArrayList<BookInfo> hotList = new ArrayList<BookInfo>();

        if (bundle != null) {
            final String[] data = bundle
                    .getStringArray("key_received_data");
            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                try {
                    final JSONObject jsonObj = new JSONObject(data[1]);
                    if (jsonObj.has("books")) {
                        final JSONArray arrays = jsonObj.getJSONArray("books");
                        final int len = arrays.length();
                        for (int i = 0; i < len; i++) {
                            BookInfo hotBook = BookInfo
                                    .fromBriefJson(arrays.getJSONObject(i));
                            if (hotBook != null) {
                                hotList.add(hotBook);
                            }
                        }
                    } else {
                        result = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse classic: " + e.getMessage());
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        if (loadingClassicView != null
                && loadingClassicView.getVisibility() != View.GONE) {
            loadingClassicView.setVisibility(View.GONE);
        }

        // Unlike parseNewBooks, the list is not cleared first, so each successful non-empty reply
        // is appended after the books already held.
        if (result && hotList.size() > 0) {
            classicBooks.addAll(hotList);
            if (classicAdapter != null) {
                classicAdapter.notifyDataSetChanged();
            }
        }
        if (classicBooks.size() > 0) {
            if (emptyClassicView != null
                    && emptyClassicView.getVisibility() != View.GONE) {
                emptyClassicView.setVisibility(View.GONE);
            }
        } else {
            if (emptyClassicView != null
                    && emptyClassicView.getVisibility() != View.VISIBLE) {
                emptyClassicView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Follows the same steps as requestNewBooks but sends a BookCategory request. The reply is
     * handled by parseCategories as request code 600.
     */
    final private void requestCategories() {
        if (loadingCategoryView != null) {
            if (loadingCategoryView.getVisibility() != View.VISIBLE) {
                loadingCategoryView.setVisibility(View.VISIBLE);
            }
        } else if (loadingCategoryStub != null) {
            loadingCategoryView = (LinearLayout) loadingCategoryStub.inflate();
        }

        if (emptyCategoryView != null
                && emptyCategoryView.getVisibility() != View.GONE) {
            emptyCategoryView.setVisibility(View.GONE);
        }

        String token = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getString("key_user_token", null);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("name", "BookCategory");

        ApiRequests.BookApi.BookCategoryList request = null;
        final Bundle data = request.buildBundle(params);
        sendBundleMessage(data);

        categoryLoaded = true;
    }

    /**
     * A category reply also carries an integer code. Only code 1 together with a bookcategories
     * array counts as success; code 0 or any other value fails.
     */
    private final void parseCategories(Bundle bundle) {
        boolean result = true;
        final ArrayList<BookCategoryItem> categoryList = new ArrayList<BookCategoryItem>();

        if (bundle != null) {
            final String[] data = bundle
                    .getStringArray("key_received_data");
            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                try {
                    final JSONObject jsonObj = new JSONObject(data[1]);
                    // getInt throws JSONException when code is missing or not a number, which
                    // lands in the catch and fails the parse.
                    final int security = jsonObj
                            .getInt("code");
                    switch (security) {
                    case 0:
                        result = false;
                        break;
                    case 1:
                        if (jsonObj.has("bookcategories")) {
                            final JSONArray array = jsonObj
                                    .getJSONArray("bookcategories");
                            final int len = array.length();
                            for (int i = 0; i < len; i++) {
                                BookCategoryItem category = BookCategoryItem
                                        .fromJson(array.getJSONObject(i));
                                if (category != null) {
                                    categoryList.add(category);
                                }
                            }
                        } else {
                            result = false;
                        }
                        break;

                    default:
                        result = false;
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("rk",
                            "can not parse book category: " + e.getMessage());
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        if (loadingCategoryView != null
                && loadingCategoryView.getVisibility() != View.GONE) {
            loadingCategoryView.setVisibility(View.GONE);
        }

        if (result && categoryList.size() > 0) {
            // Appended without clearing, as in parseClassicBooks, so a repeated refresh adds the
            // categories after those already shown.
            categories.addAll(categoryList);
            if (categoryAdapter != null) {
                categoryAdapter.notifyDataSetChanged();
            }
        }
        if (categories.size() > 0) {
            if (emptyCategoryView != null
                    && emptyCategoryView.getVisibility() != View.GONE) {
                emptyCategoryView.setVisibility(View.GONE);
            }
        } else {
            if (emptyCategoryView != null
                    && emptyCategoryView.getVisibility() != View.VISIBLE) {
                emptyCategoryView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests page favoritePage with 18 rows. When refresh is true, paging is reset and the list
     * emptied first; message 114 uses this. When showProgress is true, the loading view is shown
     * and the request is sent even after the last page.
     */
    private final void loadFavorites(boolean showProgress, boolean refresh) {
        if (refresh) {
            favoriteLoaded = false;
            favoritePage = 1;
            favoriteLastPage = false;
            favoriteBooks.clear();
            if (favoriteAdapter != null) {
                favoriteAdapter.notifyDataSetChanged();
            }
        }

        // For example, after a first page of 5 books, favoriteLastPage is true and favoritePage is
        // 2. A pull (false, false) then only shows the last-page toast, while the refresh button
        // (true, false) still requests page 2.
        if (!favoriteLastPage || showProgress) {
            if (showProgress) {
                if (loadingFavoriteView != null) {
                    if (loadingFavoriteView.getVisibility() != View.VISIBLE) {
                        loadingFavoriteView.setVisibility(View.VISIBLE);
                    }
                } else if (loadingFavoriteStub != null) {
                    loadingFavoriteView = (LinearLayout) loadingFavoriteStub.inflate();
                }
            }

            if (emptyFavoriteView != null
                    && emptyFavoriteView.getVisibility() != View.GONE) {
                emptyFavoriteView.setVisibility(View.GONE);
            }
            
            if (favoriteErrorView != null
                    && favoriteErrorView.getVisibility() != View.GONE) {
                favoriteErrorView.setVisibility(View.GONE);
            }

            String token = PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getString("key_user_token", null);
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("page", favoritePage);
            // This must stay equal to the 18 that parseFavorites compares against to detect the
            // last page.
            params.put("rows", 18);

            ApiRequests.BookApi.BookCollectQueryByUser request = null;
            // This overload also takes showProgress, unlike the other list requests in this class.
            final Bundle data = request.buildBundle(showProgress, params);
            sendBundleMessage(data);
        } else {
            Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            // The pull indicator is closed here because no reply will arrive to close it.
            favoriteRefreshView.onRefreshComplete();
        }
    }

    /**
     * autoLoad is the reply's key_auto_load flag. When true, the loading view is hidden; when
     * false, the pull-to-refresh is completed.
     */
    private final void parseFavorites(boolean autoLoad, Bundle bundle) {
        boolean result = true;
        final ArrayList<BookInfo> collectionList = new ArrayList<BookInfo>();

        if (bundle != null) {
            final String[] data = bundle
                    .getStringArray("key_received_data");
            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                try {
                    final JSONObject jsonObj = new JSONObject(data[1]);
                    if (jsonObj.has("books")) {
                        final JSONArray arrays = jsonObj.getJSONArray("books");
                        final int len = arrays.length();
                        for (int i = 0; i < len; i++) {
                            BookInfo collectionBook = BookInfo
                                    .fromBriefJson(arrays.getJSONObject(i));
                            if (collectionBook != null) {
                                collectionList.add(collectionBook);
                            }
                        }

                        // A short page marks the end. A full page of exactly 18 leaves more to
                        // fetch, even if the next page turns out empty. len counts raw array
                        // entries, including any that fromBriefJson returned as null.
                        if (len < 18) {
                            favoriteLastPage = true;
                        } else {
                            favoriteLastPage = false;
                        }
                    } else {
                        result = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse collection: " + e.getMessage());
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        
        if (autoLoad && loadingFavoriteView != null
                && loadingFavoriteView.getVisibility() != View.GONE) {
            loadingFavoriteView.setVisibility(View.GONE);
        }

        // favoritePage advances only after a non-empty page, so after an empty reply the same page
        // number is requested next time.
        if (result) {
            if (collectionList.size() > 0) {
                favoritePage++;
                favoriteBooks.addAll(collectionList);
                if (favoriteAdapter != null) {
                    favoriteAdapter.notifyDataSetChanged();
                }
            }
            
            // favoritePage above 2 means at least two pages were added, so no toast appears when
            // everything fit on one page. For example, 18 then 7 books gives favoritePage 3 and a
            // toast, while 7 books alone gives 2 and no toast.
            if (favoriteLastPage && favoritePage > 2) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            
            if (favoriteBooks.size() > 0) {
                if (emptyFavoriteView != null
                        && emptyFavoriteView.getVisibility() != View.GONE) {
                    emptyFavoriteView.setVisibility(View.GONE);
                }
            } else {
                if (emptyFavoriteView != null
                        && emptyFavoriteView.getVisibility() != View.VISIBLE) {
                    emptyFavoriteView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A failure shows the error view but keeps books already loaded, and leaves the empty
            // view as it was.
            if (favoriteErrorView != null
                    && favoriteErrorView.getVisibility() != View.VISIBLE) {
                favoriteErrorView.setVisibility(View.VISIBLE);
            }
        }

        if (!autoLoad) {
            favoriteRefreshView.onRefreshComplete();
        }
    }
    
    /**
     * Loads reading history off the main thread. Records collect in the task's own list and are
     * copied into historyList only in onPostExecute, on the main thread, so the adapter's list is
     * never changed from the background.
     */
    private final class HistoryLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final ArrayList<ReadingHistory> historyRecords = new ArrayList<ReadingHistory>();

        /**
         * loadReadingHistory passes the activity as this context; it is used only for the
         * content-resolver query.
         */
        public HistoryLoadTask(final Context context) {
            this.context = context;
        }

        /**
         * Runs on the main thread before the query, so it can inflate the stub and change view
         * visibility.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (loadingHistoryView != null) {
                if (loadingHistoryView.getVisibility() != View.VISIBLE) {
                    loadingHistoryView.setVisibility(View.VISIBLE);
                }
            } else if (loadingHistoryStub != null) {
                loadingHistoryView = (LinearLayout) loadingHistoryStub.inflate();
            }

            if (emptyHistoryView != null && emptyHistoryView.getVisibility() != View.GONE) {
                emptyHistoryView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns at most the 100 most recently read rows, with the LIMIT carried inside the
            // sort-order string. Rows that fromCursorWithBook maps to null are skipped.
            final Cursor c = context.getContentResolver().query(
                    FamilyContract.ReadingHistory.FULL_CONTENT_URI,
                    FamilyContract.ReadingHistory.FULL_PROJECTION, null, null,
                    "rh_read_time DESC LIMIT 100");

            if (c != null) {
                while (c.moveToNext()) {
                    final ReadingHistory history = ReadingHistory
                            .fromCursorWithBook(c);
                    if (history != null) {
                        Log.e("rk", "ReadingHistory: " + history.toString());
                        historyRecords.add(history);
                    }
                }
                c.close();
            }

            // Always reports success; a null cursor simply yields no records.
            return true;
        }

        /**
         * An empty result keeps the previous historyList, and the empty view is then set from
         * whatever that list still holds.
         */
        protected void updateHistory(Boolean result) {
            if (loadingHistoryView != null
                    && loadingHistoryView.getVisibility() != View.GONE) {
                loadingHistoryView.setVisibility(View.GONE);
            }

            if (result && historyRecords.size() > 0) {
                historyList.clear();
                historyList.addAll(historyRecords);
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }

            if (historyList.size() > 0) {
                if (emptyHistoryView != null
                        && emptyHistoryView.getVisibility() != View.GONE) {
                    emptyHistoryView.setVisibility(View.GONE);
                }
            } else {
                if (emptyHistoryView != null
                        && emptyHistoryView.getVisibility() != View.VISIBLE) {
                    emptyHistoryView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateHistory(result);
        }

        /**
         * Called instead of onPostExecute after cancel, so only the loading view is hidden and
         * historyList stays as it was.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (loadingHistoryView != null
                    && loadingHistoryView.getVisibility() != View.GONE) {
                loadingHistoryView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any running task is cancelled before a new one starts. An AsyncTask instance can execute
     * only once, so each load needs a fresh task.
     */
    private final void loadReadingHistory() {
        if (historyTask != null && !historyTask.isCancelled()) {
            historyTask.cancel(true);
        }

        historyTask = new HistoryLoadTask(getActivity());
        historyTask.execute();
    }

    // SERVICE HANDLER
    private static final class ReadingHandler extends Handler {
        /**
         * The class is static and holds only a weak reference, so queued messages do not keep the
         * fragment alive. Messages that arrive after it has been collected are ignored.
         */
        private final WeakReference<ReadingFragment> activityRef;

        public ReadingHandler(ReadingFragment activity) {
            activityRef = new WeakReference<ReadingFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReadingFragment activity = activityRef.get();
            if (activity != null) {
            	final Bundle data = msg.getData();
            	// The request code is read for every message but used only for replies under what
            	// 118.
            	final int requestCode = data.getInt("key_request_code");
                // 112 reloads history, 114 resets favorites and loads them from page 1, and 141
                // requests new books again. Replies under 118 go to the parse method for their
                // request code.
                switch (msg.what) {
                case 112:
                    activity.loadReadingHistory();
                    break;
                case 114:
                    activity.loadFavorites(true, true);
                    break;
                case 118:
                    // server reply, dispatched by the request code it answers
                    switch (requestCode) {
                    case 600:
                        activity.parseCategories(data);
                        break;
                    case 604:
                        activity.parseFavorites(data.getBoolean("key_auto_load"), data);
                        break;
                    case 605:
                        activity.parseClassicBooks(data);
                        break;
                    case 606:
                        activity.parseNewBooks(data);
                        break;
                    default:
                        break;
                    }
                    break;
                case 141:
                    activity.requestNewBooks();
                    break;

                default:
                    break;
                }
            }
        }
    };

    // message service
    private ReadingHandler handler;
    private Context context;
    private SettingsChangeObserver databaseObserver;

    /**
     * The same array is passed to the service connection and to unbindMessageService.
     */
    private static final int[] messageCodes = new int[] { 141, 117, 118, 114 };

    /**
     * Built during field initialisation; className and messageCodes are static, so both are
     * already set at this point.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            className, messageCodes);
}
