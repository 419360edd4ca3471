/*
 * Displays content for one class, identified by the class id and name in the launching intent, and
 * finishes at once if either is missing. Requests are built as Bundles and sent with
 * sendBundleMessage to a bound message service. Replies and internal events come back as Messages
 * to ShareHandler, which routes them by what and request code to one of three response parsers. A
 * category grid sets shareType: category 0 shows the gallery list plus a cover-flow banner, and
 * the other categories page through share queries. The shares list, page and lastPageReached are
 * read by the loaders, written by the parsers and reset together in resetAndReload.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.BannerAdapter;
import com.melvera.redkangaroo.family.adapter.CategoryAdapter;
import com.melvera.redkangaroo.family.adapter.ShareAdapter;
import com.melvera.redkangaroo.family.model.Photo;
import com.melvera.redkangaroo.family.model.ResourceItem;
import com.melvera.redkangaroo.family.model.Share;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.CoverFlow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassShareActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshBase.OnRefreshListener<GridView> {

    public static final String canonicalName = ClassShareActivity.class
            .getCanonicalName();
    // message codes registered with the message service
    private static final int[] messageCodes = new int[] { 141, 117, 118 };

    private Button refreshButton;

    private ImageButton backButton;

    private ImageButton reloadButton;

    private TextView classNameView;

    private String className;

    private String classId;

    private ViewStub loadingStub;
    private LinearLayout loadingView;

    private LinearLayout emptyView;

    private LinearLayout errorView;

    private GridView categoryGridView;

    private PullToRefreshGridView shareGridView;

    CategoryAdapter categoryAdapter;

    ShareAdapter shareAdapter;

    String title;

    String cachedText;

    /**
     * Number of the next page to request, starting at 1; a parser increments it only after a
     * successful response that added items.
     */
    int page = 1;

    /**
     * Set by a parser when a response holds fewer than 18 items; while true, the loaders skip the
     * request and only end the pull-to-refresh animation.
     */
    boolean lastPageReached = false;

    /**
     * Backing list of shareAdapter, so every change must be followed by notifyDataSetChanged to
     * reach the grid.
     */
    final ArrayList<Share> shares = new ArrayList<Share>();

    /**
     * Set to false when the category changes, which suppresses the last-page toast for the next
     * parsed response; that response then sets it back to true.
     */
    private boolean lastPageToastShown = true;

    private ShareHandler handler;

    /**
     * Index order matches grid positions, so a clicked position is stored directly as shareType
     * and sent as the query "type".
     */
    private String[] categoryNames = new String[4];

    /**
     * Selected category position; 0 chooses the gallery path in loadCategory and shows the banner.
     */
    int shareType = 0;
    private CoverFlow coverFlow;
    private BannerAdapter bannerAdapter;
    /**
     * Backing list of bannerAdapter; handleAlbumResponse appends to it and no code here clears it.
     */
    final ArrayList<Photo> albums = new ArrayList<Photo>();
    /**
     * Built at field initialisation so onCreate and onDestroy bind and unbind the same connection
     * object.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            canonicalName, messageCodes);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.class_share_layout);
        coverFlow = (CoverFlow) this.findViewById(R.id.banner_cover);
        bannerAdapter = new BannerAdapter(this,albums);
        coverFlow.setAdapter(bannerAdapter);
        // Moves the banner to position 100 at start; handleAlbumResponse does the same after new
        // photos arrive.
        coverFlow.setSelection(100);

        coverFlow.setOnItemClickListener(new ClassSharePicClickListener(this));

        Intent intent = getIntent();
        if (intent != null) {
            this.classId = intent.getStringExtra("key_class_id");
            this.className = intent.getStringExtra("key_class_name");
        }

        // Both extras are required; an empty or absent id or name closes the screen before any
        // service binding or view wiring.
        if (classId == null || classId.length() == 0) {
            finish();
            return;
        }

        if (className == null || className.length() == 0) {
            finish();
            return;
        }

        // The handler must exist before binding, because the reply messenger wraps it.
        handler = new ShareHandler(this);
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);

        classNameView = (TextView) findViewById(R.id.class_name);
        classNameView.setText(className);
        refreshButton = (Button) findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);

        loadingStub = (ViewStub) findViewById(R.id.loading_stub);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        reloadButton = (ImageButton) findViewById(R.id.action_reload);
        reloadButton.setOnClickListener(this);

        categoryGridView = (GridView) findViewById(R.id.share_category_gridview);
        categoryNames[0] = getResources().getString(R.string.child_album);
        categoryNames[1] = getResources().getString(R.string.notice_share);
        categoryNames[2] = getResources().getString(R.string.e_book);
        categoryNames[3] = getResources().getString(R.string.e_courseware);

        categoryAdapter = new CategoryAdapter(this, categoryNames);
        categoryGridView.setAdapter(categoryAdapter);
        categoryGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Tapping the category that is already selected does nothing, so no
                        // duplicate reload is sent.
                        if (shareType == position) {
                            return;
                        }

                        // shareType is updated before message 128 is posted, so the reload it
                        // triggers already uses the new category.
                        shareType = position;
                        handler.sendEmptyMessage(128);
                        // Only category 0 shows the cover-flow banner; the reload button icon also
                        // changes with the category.
                        if (position==0) {
                        	shareGridView.setVisibility(View.VISIBLE);
                            coverFlow.setVisibility(View.VISIBLE);
							reloadButton.setImageResource(R.drawable.selector_list_style);
							
						}else {
							shareGridView.setVisibility(View.VISIBLE);
							coverFlow.setVisibility(View.GONE);
							reloadButton.setImageResource(R.drawable.selector_grid_style);
						}
                    }
                });

        // shareGridView is assigned after the category listener that uses it, which is safe
        // because clicks can only arrive once onCreate has returned.
        shareGridView = (PullToRefreshGridView) findViewById(R.id.class_share_grid);
        shareGridView.setOnRefreshListener(this);
        GridView gridView = shareGridView.getRefreshableView();

        shareAdapter = new ShareAdapter(this, shares);
        gridView.setAdapter(shareAdapter);
        gridView.setOnItemClickListener(new ClassShareItemClickListener(this));

        loadingStub = (ViewStub) findViewById(R.id.loading_stub);
        errorView = (LinearLayout) findViewById(R.id.share_error_view);
        emptyView = (LinearLayout) findViewById(R.id.share_empty_view);
        // Reports a user action with a fixed label, passing the user id when a user is logged in
        // and null otherwise.
        final UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
        if (userInfo!=null) {
			new UserActionTask(userInfo.userId,"\u73ed\u7ea7\u65b0\u9c9c\u4e8b").start();
		}else {
			new UserActionTask(null,"\u73ed\u7ea7\u65b0\u9c9c\u4e8b").start();
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same codes and connection as the bind in onCreate.
        unbindFromMessageService(serviceConnection, canonicalName, messageCodes);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        // Reload starts over from page 1, while refresh keeps the current page and continues from
        // it.
        case R.id.action_reload:
            resetAndReload();
            break;

        case R.id.action_refresh:
            loadCategory();
            break;

        case R.id.action_back:
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * Always requests page 1 with 18 rows, ignoring the page field, for the banner photo set;
     * ShareHandler routes replies carrying request code 1905 to handleAlbumResponse.
     */
    private final void loadFirstPage() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        final String token = prefs.getString("key_user_token", null);

        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("token", token);
        map.put("cid", classId);

        int showPage = 1;
        map.put("page", (showPage));
        map.put("rows", 18);

        Bundle data = ApiRequests.GalleryApi.GalleryImageShow.buildBundle(map);
        sendBundleMessage(data);
    }

    /**
     * Parses the banner reply and adds photos only on HTTP "200" with a non-empty body and JSON
     * code 1; any other outcome leaves albums and the banner as they were, with no error view.
     */
    private final void handleAlbumResponse(final Bundle msg) {
        boolean success = false;
        final ArrayList<Photo> mAlbum = new ArrayList<Photo>();
        if (msg != null) {
            String[] array = msg
                    .getStringArray("key_received_data");
            // array[0] carries the HTTP status as text and array[1] the response body.
            if (array[0].equals("200") && AppUtils.isNotEmpty(array[1])) {
                try {
                    JSONObject json = new JSONObject(array[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("galleries")) {
                            Log.d("rk", "parseAlbum 3");
                            JSONArray items = json
                                    .getJSONArray("galleries");
                            int size = items.length();
                            for (int i = 0; i < size; i++) {
                                Photo Album = Photo.fromJson(items
                                        .getJSONObject(i));
                                // Entries that Photo.fromJson returns as null are skipped, so the
                                // banner can hold fewer photos than the JSON array.
                                if (Album != null) {
                                    Album.toString();
                                    mAlbum.add(Album);
                                }
                            }
                            success = true;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (final JSONException e) {
                    Log.e("rk", "can not parse ebooks: " + e.getMessage());
                }
            }
        }
        // A successful but empty reply changes nothing, including the banner position.
        if (success) {
            if (mAlbum.size() > 0) {
                albums.addAll(mAlbum);
                if (bannerAdapter != null) {
                    bannerAdapter.notifyDataSetChanged();
                }
                coverFlow.setSelection(100);

            }

        }
    }

    /**
     * Requests the current page of share queries for shareType; it is also the pull-to-refresh
     * handler, so it runs even in category 0.
     */
    final void loadNextPage() {
        // Once the last page was reached, a pull only shows a toast (when more than one page was
        // loaded) and ends the refresh animation.
        if (lastPageReached) {
            if (this.page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
                        .show();
            }

            shareGridView.onRefreshComplete();
            return;
        }

        // The loading view shown here is hidden again in handleShareResponse.
        showLoading();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String token = prefs.getString("key_user_token", null);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("token", token);
        map.put("cid", classId);
        map.put("page", page);
        map.put("rows", 18);

        map.put("type", shareType);

        Bundle data = ApiRequests.ClassShareApi.ClassShareQueryByCid.buildBundle(map);
        sendBundleMessage(data);
    }

    /**
     * Parses a share query reply and appends the items, then picks which of the empty and error
     * views is visible.
     */
    private final void handleShareResponse(final Bundle msg) {
        boolean success = false;
        final ArrayList<Share> newShares = new ArrayList<Share>();
        String displayMessage = "";
        if (msg != null) {
            String[] array = msg
                    .getStringArray("key_received_data");
            if (array[0].equals("200") && AppUtils.isNotEmpty(array[1])) {
                try {
                    JSONObject json = new JSONObject(array[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("classshares")) {
                            JSONArray items = json
                                    .getJSONArray("classshares");
                            int size = items.length();
                            for (int i = 0; i < size; i++) {
                                Share a_share = Share.fromJson(items
                                        .getJSONObject(i));
                                if (a_share != null) {
                                    newShares.add(a_share);
                                }
                            }
                            success = true;

                            // 18 matches the "rows" sent, so a full page of 18 means more may
                            // follow, while 7 items marks the end.
                            lastPageReached = (size < 18);
                        }
                        break;
                    // Code 0 reports failure with a toast; any other code except 1 fails without a
                    // message.
                    case 0:
                        success = false;
                        displayMessage = this
                                .getString(R.string.fetch_data_failed);
                        Toast.makeText(this, displayMessage,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                    success = false;
                    Log.e("rk", "can not parse shares: " + e.getMessage());
                }
            }
        }

        // Loading and the pull animation end whatever the outcome.
        hideLoading();

        final int adds = newShares.size();
        shareGridView.onRefreshComplete();

        if (success) {
            // page advances only when items were added; an empty but successful page leaves it
            // unchanged.
            if (adds > 0) {
                page++;
                this.shares.addAll(newShares);
                if (shareAdapter != null) {
                    shareAdapter.notifyDataSetChanged();
                }
            }

            // page > 2 means at least two pages were appended. For example, 18 items then 5 items
            // move page from 1 to 3 with lastPageReached true, so the toast shows unless a
            // category change cleared lastPageToastShown.
            if (lastPageReached && page > 2 && lastPageToastShown) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
                        .show();
            } else {
                lastPageToastShown = true;
            }
        }

        // With no items shown, success means an empty result and failure means an error; once any
        // item is listed, both views are hidden, so a failed later page keeps the existing items
        // visible.
        if (this.shares.size() == 0) {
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
        } else {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }

            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the class gallery list.
     */
    final void loadShares() {
        // Same last-page guard as loadNextPage, but no loading view is shown and no "type" is
        // sent, because this request lists galleries.
        if (lastPageReached) {
            if (this.page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
                        .show();
            }

            shareGridView.onRefreshComplete();
            return;
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String token = prefs.getString("key_user_token", null);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("token", token);
        map.put("cid", classId);
        map.put("page", page);
        map.put("rows", 18);

        // ShareHandler routes replies carrying request code 1900 to handleGalleryResponse.
        Bundle data = ApiRequests.GalleryApi.GalleryList.buildBundle(map);
        sendBundleMessage(data);
    }

    /**
     * Parses a gallery list reply into Share entries of type 0 so that shareAdapter can show
     * galleries in the same grid.
     */
    private final void handleGalleryResponse(final Bundle msg) {
        boolean success = false;
        final ArrayList<ResourceItem> newItems = new ArrayList<ResourceItem>();
        String displayMessage = "";
        if (msg != null) {
            String[] array = msg
                    .getStringArray("key_received_data");
            if (array[0].equals("200") && AppUtils.isNotEmpty(array[1])) {
                try {
                    JSONObject json = new JSONObject(array[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("galleries")) {
                            JSONArray items = json
                                    .getJSONArray("galleries");
                            int size = items.length();
                            for (int i = 0; i < size; i++) {
                                ResourceItem giv = ResourceItem
                                        .fromSimpleJson(items.getJSONObject(i));
                                if (giv != null) {
                                    newItems.add(giv);
                                }
                            }
                            success = true;

                            // Same 18-row end-of-list rule as the share parser.
                            lastPageReached = (size < 18);
                        }
                        break;
                    case 0:
                        success = false;
                        displayMessage = this
                                .getString(R.string.fetch_data_failed);
                        Toast.makeText(this, displayMessage,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                    success = false;
                    Log.e("rk", "can not parse shares: " + e.getMessage());
                }
            }
        }

        final int adds = newItems.size();
        Log.d("rk", "album size: " + adds);
        shareGridView.onRefreshComplete();
        // The list is cleared before success is checked, so each gallery reply replaces, rather
        // than appends to, the shown items.
        this.shares.clear();
        if (success) {
            if (adds > 0) {
                page++;

                // Copies creation time, image, name, description and id of each gallery into a new
                // Share.
                for (ResourceItem r : newItems) {
                    Share share = new Share();
                    share.type = 0;
                    share.time = r.createTime;
                    share.cover = r.image;
                    Log.d("rk", "mcover=" + r.image);
                    share.title = r.name;
                    share.content = r.description;
                    share.id = r.id;
                    shares.add(share);

                }

                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }

                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }

            // The adapter is notified on every successful reply, including an empty one, so the
            // earlier clear becomes visible.
            if (shareAdapter != null) {
                shareAdapter.notifyDataSetChanged();
            }

            if (lastPageReached && page > 2 && lastPageToastShown) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
                        .show();
            } else {
                lastPageToastShown = true;
            }

            // An empty successful reply shows the empty view; with items, both views were already
            // hidden above.
            if (adds == 0) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        } else {
            // Any failure shows the error view and hides the empty view, whether or not items were
            // shown before.
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }

            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * The first call inflates the ViewStub, which makes the layout visible; later calls reuse the
     * cached loadingView, because a stub can be inflated only once.
     */
    private final void showLoading()
    {
        if (loadingView != null)
        {
            if (loadingView.getVisibility() != View.VISIBLE)
            {
                loadingView.setVisibility(View.VISIBLE);
            }

        }
        else if (loadingStub != null)
        {
            loadingView = (LinearLayout) loadingStub.inflate();
        }
    }

    private final void hideLoading()
    {
        if (loadingView != null && loadingView.getVisibility() != View.GONE)
        {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the activity only weakly so queued messages do not keep a destroyed activity alive;
     * once it has been collected, messages are dropped.
     */
    private static final class ShareHandler extends Handler
    {

        private final WeakReference<ClassShareActivity> activityRef;

        public ShareHandler(final ClassShareActivity activity)
        {
            this.activityRef = new WeakReference<ClassShareActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            final ClassShareActivity activity = activityRef.get();
            if (activity != null)
            {
                // getData never returns null, and a missing request code reads as 0, which matches
                // no branch.
                final Bundle data = msg.getData();
                int requestCode = data
                        .getInt("key_request_code");
                switch (msg.what)
                {
                // Message 118 carries a service reply; the request code in its data selects the
                // parser.
                case 118:
                	Log.d("rk", "handlemesage requestcode =" + requestCode);
                	if (requestCode == 701) 
                	{
                        activity.handleShareResponse(data);
                                                
                    } else if (requestCode == 1905) {
                    	activity.handleAlbumResponse(data);
                    	
                    } else if(requestCode == 1900)
                    {
                        activity.handleGalleryResponse(data);
                    }
                    break;

                // Posted by the category grid after shareType changes.
                case 128:

                    activity.lastPageToastShown = false;
                    activity.resetAndReload();
                    break;

                // Requests both the gallery list and the banner photos, whichever category is
                // selected.
                case 141:
                    activity.loadShares();
                    activity.loadFirstPage();
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {

        // A pull always goes to the share query, even in category 0.
        this.loadNextPage();

    }

    /**
     * Clears shares and paging state, then requests page 1 of the current category through
     * loadCategory.
     */
    private final void resetAndReload() {
        shares.clear();
        if (shareAdapter != null) {
            shareAdapter.notifyDataSetChanged();
        }

        // Resetting lastPageReached is needed because both loaders would otherwise return early
        // without sending a request.
        page = 1;
        lastPageReached = false;
        loadCategory();
    }

    /**
     * In the album category, reloads the gallery list. In other categories it fetches the next
     * share page.
     */
    private final void loadCategory() {
        // The same page and lastPageReached fields drive both paths, so switching categories needs
        // resetAndReload to restart paging.
        if (shareType == 0) {
            this.loadShares();
        } else {
            this.loadNextPage();
        }
    }

}
