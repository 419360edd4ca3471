/*
 * Shows one award activity in three swipeable tabs: its description page and videos, a paged list
 * of all submitted works, and the current user's own work. The activity record comes from JSON
 * saved in preferences under key_activity. Every server call goes out through sendBundleMessage,
 * and the replies come back later to MessageHandler, which picks a parse method by the request
 * code carried in the reply. Each parse method updates the shared fields page, lastPage,
 * participants and myWork, then the views. Child screens started for a result (voting, editing)
 * report back through onActivityResult, which either patches one row in memory or reloads both
 * lists.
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
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ParticipantAdapter;
import com.melvera.redkangaroo.family.adapter.TabPagerAdapter;
import com.melvera.redkangaroo.family.adapter.VideoGridAdapter;
import com.melvera.redkangaroo.family.model.ActivityItem;
import com.melvera.redkangaroo.family.model.AwardActivity;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.NestedGridView;
import com.melvera.redkangaroo.family.view.RedKangarooImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view registers this activity as its listener, so it handles its own button clicks, list
 * row taps, sort order changes and pull-to-refresh gestures.
 */
public class ActivityDetailActivity7 extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Names this screen when binding to and unbinding from the message service; both calls must
     * pass the same value.
     */
    public static final String CLASS_NAME = ActivityDetailActivity7.class.getCanonicalName();

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell the vote
     * screen's result from the edit screen's.
     */
    private static final int REQUEST_VOTE = 0;
    private static final int REQUEST_EDIT = 1;
    /**
     * Message codes this screen subscribes to at bind time and releases at unbind; MessageHandler
     * acts on 141 and 118 from this set.
     */
    private final int[] messageCodes = {141, 117, 118};
    /**
     * Parsed once in onCreate from preferences; requests and shares read its id, title or URLs, so
     * those paths depend on that parse having succeeded.
     */
    AwardActivity activityInfo;
    private ServiceConnection connection = new MessageServiceConnection(CLASS_NAME, messageCodes);
    private MessageHandler messageHandler;
    private LayoutInflater inflater;
    private SharedPreferences preferences;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageButton backButton;
    private ImageButton shareActivityButton;
    private ImageButton participateButton;
    private TabPageIndicator tabIndicator;
    private ViewPager viewPager;

    private TabPagerAdapter pagerAdapter;
    /**
     * Filled in onCreate in the same order as the three pages given to the pager: description, all
     * participants, mine.
     */
    private final String[] tabTitles = new String[3];

    private LinearLayout descView;
    private LinearLayout participantView;
    private ViewFlipper mineFlipper;

    private WebView descWebView;
    private NestedGridView videoGrid;

    private RadioGroup orderTypeGroup;
    private PullToRefreshListView participantList;
    private ParticipantAdapter participantAdapter;
    /**
     * Backing list shared with participantAdapter; it is cleared, appended to or patched in place
     * and the adapter is notified afterwards, but the list itself is never replaced.
     */
    private final ArrayList<ActivityItem> participants = new ArrayList<>();
    private LinearLayout emptyView;
    private LinearLayout loadingView;
    /**
     * Inflated on the first loading request that asks for the loading view; from then on
     * loadingView holds the inflated layout and the stub is not used again.
     */
    private ViewStub loadingViewStub;
    private Button joinButton2;
    /**
     * Next page number to request; reset to 1 on reload and advanced only when a reply brings at
     * least one work.
     */
    private int page = 1;
    /**
     * Set after each list reply to whether the number of loaded works equals the total the server
     * reported.
     */
    private boolean lastPage = false;

    private Button joinButton;
    private Button shareButton;
    private Button deleteButton;
    private TextView descriptionText;
    /**
     * Four preview slots for the user's own work, filled by index from myWork.images.
     */
    private RedKangarooImageView[] voteImages = new RedKangarooImageView[4];
    private LinearLayout imageRow2;
    private TextView voteNumView;
    /**
     * The current user's work, or null until a reply carrying one has been parsed.
     */
    private ActivityItem myWork = null;

    /**
     * Position in participants of the row last opened for voting, so its vote count can be patched
     * when the vote screen returns; -1 before any tap.
     */
    private int selectedIndex = -1;
    /**
     * Sort order sent as order_type: 0 when the time option is checked, 1 for the vote option.
     */
    private int orderType = 0;
    private String praiseFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The handler and its messenger exist before binding, so replies that arrive as soon as
        // the connection is up already have a target; a Messenger built on a Handler delivers to
        // handleMessage on that handler's looper.
        messageHandler = new MessageHandler(this);
        replyMessenger = new Messenger(messageHandler);
        bindToMessageService(connection);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        tabTitles[0] = getResources().getString(R.string.activity_desc);
        tabTitles[1] = getResources().getString(R.string.all_participant);
        tabTitles[2] = getResources().getString(R.string.my_activity);

        praiseFormat = getResources().getString(R.string.activity_praise);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);
        shareActivityButton = (ImageButton) findViewById(R.id.action_share_activity);
        shareActivityButton.setOnClickListener(this);
        participateButton = (ImageButton) findViewById(R.id.action_participate);
        participateButton.setOnClickListener(this);

        tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // The three pages are inflated without a parent because the pager adapter attaches them
        // itself; their child views are therefore looked up on each page, not on the activity
        // layout.
        descView = (LinearLayout) inflater.inflate(R.layout.activity_desc, null, false);
        participantView = (LinearLayout) inflater.inflate(R.layout.activity_participant, null, false);
        mineFlipper = (ViewFlipper) inflater.inflate(R.layout.activity_mine, null, false);

        descWebView = (WebView) descView.findViewById(R.id.activity_desc);
        videoGrid = (NestedGridView) descView.findViewById(R.id.activity_video_grid);

        orderTypeGroup = (RadioGroup) participantView.findViewById(R.id.order_type);
        orderTypeGroup.setOnCheckedChangeListener(this);
        participantList = (PullToRefreshListView) participantView.findViewById(R.id.participant_list);
        emptyView = (LinearLayout) participantView.findViewById(R.id.empty_participant_view);
        joinButton2 = (Button) participantView.findViewById(R.id.action_join2);
        joinButton2.setOnClickListener(this);
        loadingViewStub = (ViewStub) participantView.findViewById(R.id.loading_view_stub);

        joinButton = (Button) mineFlipper.findViewById(R.id.action_join);
        joinButton.setOnClickListener(this);
        shareButton = (Button) mineFlipper.findViewById(R.id.action_share);
        shareButton.setOnClickListener(this);
        deleteButton = (Button) mineFlipper.findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(this);
        descriptionText = (TextView) mineFlipper.findViewById(R.id.activity_description);
        voteImages[0] = (RedKangarooImageView) mineFlipper.findViewById(R.id.action_image1);
        voteImages[0].setOnClickListener(this);
        voteImages[1] = (RedKangarooImageView) mineFlipper.findViewById(R.id.action_image2);
        voteImages[1].setOnClickListener(this);
        voteImages[2] = (RedKangarooImageView) mineFlipper.findViewById(R.id.action_image3);
        voteImages[2].setOnClickListener(this);
        voteImages[3] = (RedKangarooImageView) mineFlipper.findViewById(R.id.action_image4);
        voteImages[3].setOnClickListener(this);
        imageRow2 = (LinearLayout) mineFlipper.findViewById(R.id.image_row2);
        voteNumView = (TextView) mineFlipper.findViewById(R.id.vote_num);

        // participants starts empty; rows appear only after parseParticipants appends results.
        participantAdapter = new ParticipantAdapter(this, participants);
        participantList.setAdapter(participantAdapter);
        participantList.setOnItemClickListener(this);
        participantList.setOnRefreshListener(this);

        // JavaScript, zoom and wide viewport settings let the remote description page render at
        // phone width; LOAD_NO_CACHE makes every load fetch fresh content.
        WebSettings settings = descWebView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);

        // The list order fixes the tab order and must match tabTitles index by index.
        ArrayList<View> views = new ArrayList<>(3);
        views.add(descView);
        views.add(participantView);
        views.add(mineFlipper);

        pagerAdapter = new TabPagerAdapter(views, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);

        // The activity chosen on the previous screen is read back as JSON; if the key is missing
        // or the JSON does not parse, activityInfo stays null and nothing is loaded into the
        // description tab.
        String json = preferences.getString("key_activity", null);
        if (json != null) {
            try {
                activityInfo = AwardActivity.fromJson(new JSONObject(json));
                descWebView.loadUrl(activityInfo.activityUrl);
                // The video grid only gets an adapter and a click listener when the activity has
                // at least one video.
                if (activityInfo.videos.size() > 0) {
                    videoGrid.setAdapter(new VideoGridAdapter(this, activityInfo.videos));
                    videoGrid.setOnItemClickListener(new ActivityDetail7VideoClickListener(this));
                }

            } catch (JSONException e) {
            }
        }

        // Logs a user action with the fixed label, passing the user id when someone is signed in
        // and null otherwise.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "\u6d3b\u52a8\u7b80\u4ecb").start();
        } else {
            new UserActionTask(null, "\u6d3b\u52a8\u7b80\u4ecb").start();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the same connection and message codes registered in onCreate, so the service
        // stops delivering to this screen.
        super.onDestroy();

        unbindFromMessageService(connection, CLASS_NAME, messageCodes);
    }

    @Override
    public void onClick(View view) {
        // Branches on the clicked view's id; the one listener serves the toolbar buttons, the
        // buttons inside the pages and the four image slots.
        switch (view.getId()) {
            case R.id.action_back:
                finish();
                break;
            case R.id.action_share_activity:
                shareActivity();
                break;
            // Taking part needs a stored token. Without one the user is sent to EntryActivity;
            // with one the edit screen opens for this activity, and its REQUEST_EDIT result
            // triggers a reload.
            case R.id.action_participate: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivityDetailActivity7.this);
                String token = preferences.getString("key_user_token", null);
                if (token == null) {
                    Intent loginIntent = new Intent(Intent.ACTION_VIEW);
                    loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loginIntent.setClass(ActivityDetailActivity7.this, EntryActivity.class);
                    startActivity(loginIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(ActivityDetailActivity7.this, ActivityEditActivity.class);
                    intent.putExtra("key_id", activityInfo.id);
                    startActivityForResult(intent, REQUEST_EDIT);
                }
                break;
            }
            // The join buttons on the mine page and on the empty participants view behave exactly
            // like the toolbar participate button.
            case R.id.action_join:
            case R.id.action_join2: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivityDetailActivity7.this);
                String token = preferences.getString("key_user_token", null);
                if (token == null) {
                    Intent loginIntent = new Intent(Intent.ACTION_VIEW);
                    loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loginIntent.setClass(ActivityDetailActivity7.this, EntryActivity.class);
                    startActivity(loginIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(ActivityDetailActivity7.this, ActivityEditActivity.class);
                    intent.putExtra("key_id", activityInfo.id);
                    startActivityForResult(intent, REQUEST_EDIT);
                }
                break;
            }
            // Each image slot opens the full-size image list at its own index, 0 to 3, so tapping
            // the third thumbnail starts the preview at fullImages.get(2). The slots read myWork,
            // which parseMyActivity fills.
            case R.id.action_image1: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, PreviewActivity.class);
                intent.putStringArrayListExtra("key_preview_images", myWork.fullImages);
                intent.putExtra("key_index", 0);
                intent.putExtra("key_folder", "-");
                startActivity(intent);
                break;
            }
            case R.id.action_image2: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, PreviewActivity.class);
                intent.putStringArrayListExtra("key_preview_images", myWork.fullImages);
                intent.putExtra("key_index", 1);
                intent.putExtra("key_folder", "-");
                startActivity(intent);
                break;
            }
            case R.id.action_image3: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, PreviewActivity.class);
                intent.putStringArrayListExtra("key_preview_images", myWork.fullImages);
                intent.putExtra("key_index", 2);
                intent.putExtra("key_folder", "-");
                startActivity(intent);
                break;
            }
            case R.id.action_image4: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, PreviewActivity.class);
                intent.putStringArrayListExtra("key_preview_images", myWork.fullImages);
                intent.putExtra("key_index", 3);
                intent.putExtra("key_folder", "-");
                startActivity(intent);
                break;
            }
            // Sharing and deleting both act on the user's own work held in myWork.
            case R.id.action_share:
                shareWork();
                break;
            case R.id.action_delete:
                deleteMyWork();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changing the sort option stores the order code and reloads from page 1 with the loading
        // view shown; any other id is ignored.
        switch (checkedId) {
            case R.id.order_type_time:
                orderType = 0;
                loadParticipants(true, true);
                break;
            case R.id.order_type_vote:
                orderType = 1;
                loadParticipants(true, true);
                break;
        }
    }

    /**
     * Sets ShareSDK up with 20-second connect and read timeouts, then opens the share dialog for
     * the activity page; the shared text is the title followed directly by the page URL.
     */
    private void shareActivity() {
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        OnekeyShare onekeyShare = new OnekeyShare();
        onekeyShare.disableSSOWhenAuthorize();
        onekeyShare.setDialogMode();
        onekeyShare.setTitle(getString(R.string.share) + "--" + getString(R.string.app_name));
        onekeyShare.setTitleUrl(activityInfo.activityUrl);
        onekeyShare.setText(activityInfo.title + activityInfo.activityUrl);
        onekeyShare.setImageUrl(activityInfo.activityAppImage);
        onekeyShare.setUrl(activityInfo.activityUrl);
        onekeyShare.setComment(getResources().getString(R.string.share_redkangroo));
        onekeyShare.setSite(getString(R.string.app_name));
        onekeyShare.setSiteUrl("http://portal.example/appportal.html");
        onekeyShare.show(this);
    }

    /**
     * Builds the share link for the user's own work by appending myWork.id as the id query
     * parameter, and shares it under the activity's title without an image.
     */
    private void shareWork() {
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        OnekeyShare onekeyShare = new OnekeyShare();
        onekeyShare.disableSSOWhenAuthorize();
        onekeyShare.setDialogMode();
        String url = "http://share.example/activity/201507/activity_150701_share.html?id=" + myWork.id;
        Log.e("aa", "work url: " + url);
        onekeyShare.setTitle(activityInfo.title);
        onekeyShare.setTitleUrl(url);
        onekeyShare.setText(activityInfo.title + url);
        onekeyShare.setUrl(url);
        onekeyShare.setComment(getResources().getString(R.string.share_redkangroo));
        onekeyShare.setSite(getString(R.string.app_name));
        onekeyShare.setSiteUrl("http://portal.example/appportal.html");
        onekeyShare.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The vote screen returns the number of votes cast under key_size, and that count is added
        // to the tapped row in memory instead of reloading; for example votedNum 5 plus key_size 3
        // shows 8.
        switch (requestCode) {
            case REQUEST_VOTE:
                if (resultCode == RESULT_OK) {
                    int voteNum = data.getIntExtra("key_size", 0);
                    // The range check covers a list that was reloaded or shrank while the vote
                    // screen was open, and a zero count leaves the row untouched.
                    if (selectedIndex >= 0 && selectedIndex < participants.size() && voteNum > 0) {
                        ActivityItem item = participants.get(selectedIndex);
                        item.votedNum = item.votedNum + voteNum;
                        if (participantAdapter != null) {
                            participantAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // A successful edit may have created or changed the user's work, so both the full list
            // and the user's own work are fetched again.
            case REQUEST_EDIT:
                if (resultCode == RESULT_OK) {
                    loadParticipants(true, true);
                    loadMyActivity();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are shifted by one against participants: position 1 maps to
        // participants.get(0). The same shifted index is kept in selectedIndex for
        // onActivityResult.
        ActivityItem item = participants.get(position - 1);
        if (item != null) {
            selectedIndex = position - 1;
            // All row data goes to the vote screen as extras; its result comes back under
            // REQUEST_VOTE.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, ActivityVoteActivity.class);
            intent.putExtra("key_id", item.activityId);
            intent.putExtra("key_work_id", item.id);
            intent.putExtra("key_description", item.description);
            intent.putExtra("key_vote_num", item.votedNum);
            intent.putStringArrayListExtra("key_images", item.images);
            intent.putStringArrayListExtra("key_full_images", item.fullImages);
            startActivityForResult(intent, REQUEST_VOTE);
        }
    }

    /**
     * Pulling down restarts from page 1 without the loading view, since the list shows its own
     * refresh indicator; pulling up asks for the next page and appends it.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadParticipants(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadParticipants(false, false);
    }

    /**
     * With reset, the rows are cleared and page rewinds to 1 before the request; without it, the
     * request asks for the page after the last one that brought works. The empty view is hidden
     * before every request and shows again only when a reply reports a total of 0. The reply is
     * handled by parseParticipants.
     */
    private final void loadParticipants(boolean reset, boolean showLoading) {
        if (reset) {
            page = 1;
            participants.clear();
            if (participantAdapter != null) {
                participantAdapter.notifyDataSetChanged();
            }
        }
        // On the first call loadingView is null, so the stub is inflated, which also makes its
        // layout visible; later calls only switch its visibility.
        if (showLoading) {
            if (loadingView != null) {
                if (loadingView.getVisibility() != View.VISIBLE) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else if (loadingViewStub != null) {
                loadingView = (LinearLayout) loadingViewStub.inflate();
            }
        }

        if (emptyView != null) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }

        // Each request asks for 18 rows of the page held in page, in the order chosen by
        // orderType.
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("activity_id", activityInfo.id);
        parameters.put("order_type", orderType);
        parameters.put("page", page);
        parameters.put("rows", 18);
        sendBundleMessage(ApiRequests.ActivityApi.WorkList.buildBundle(parameters));
    }

    /**
     * Fetches the signed-in user's work in this activity, and parseMyActivity handles the reply.
     * Without a token nothing is requested and the participate button is shown instead.
     */
    private final void loadMyActivity() {
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
        if (!TextUtils.isEmpty(token)) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("token", token);
            parameters.put("activity_id", activityInfo.id);
            sendBundleMessage(ApiRequests.ActivityApi.WorkByUser.buildBundle(parameters));
        } else {
            if (participateButton != null && participateButton.getVisibility() != View.VISIBLE) {
                participateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the server to delete myWork by its id, and parseDelete handles the reply. With no
     * stored token the click does nothing.
     */
    private final void deleteMyWork() {
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
        if (!TextUtils.isEmpty(token)) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("token", token);
            parameters.put("work_id", myWork.id);
            sendBundleMessage(ApiRequests.ActivityApi.WorkDelete.buildBundle(parameters));
        }
    }

    /**
     * The loading view is hidden first, so it goes away whatever the outcome.
     */
    private final void parseParticipants(Bundle data) {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

        boolean success = false;
        int total = 0;
        ArrayList<ActivityItem> results = new ArrayList<>();

        // The reply is a string array: index 0 holds the HTTP status as text and index 1 the body.
        // Only status "200" with a non-empty body is parsed.
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
                try {
                    JSONObject respObj = new JSONObject(result[1]);
                    int apiCode = respObj.getInt("code");
                    // API code 1 means success; code 0 or any other code leaves success false and
                    // ends in the illegal_data toast. Works are read only when total is above
                    // zero, and items that ActivityItem.parse returns as null are dropped.
                    switch (apiCode) {
                        case 0:
                            break;
                        case 1:
                            if (respObj.has("total")) {
                                total = respObj.getInt("total");
                            }
                            if (total > 0 && respObj.has("works")) {
                                JSONArray array = respObj.getJSONArray("works");
                                int size = array.length();
                                for (int i = 0; i < size; i++) {
                                    ActivityItem item = ActivityItem.parse(array.getJSONObject(i));
                                    if (item != null) {
                                        results.add(item);
                                    }
                                }
                            }
                            success = true;
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse all participants: " + e.getMessage());
                }
            }
        }

        // The pull-to-refresh indicator is stopped on every outcome, failures included.
        participantList.onRefreshComplete();
        if (success) {
            // page advances only when this reply brought works, so after an empty reply the next
            // pull up asks for the same page number again.
            if (results.size() > 0) {
                ++page;
                participants.addAll(results);
                if (participantAdapter != null) {
                    participantAdapter.notifyDataSetChanged();
                }
                // Here lastPage still holds the value from the previous reply. Example with total
                // 40 and 18 rows per request: after replies of 18, 18 and 4 works, participants
                // holds 40 and lastPage becomes true, and the toast appears only if a later reply
                // still brings works while page is past 2.
                if (lastPage && page > 2) {
                    Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            }
            if (total == 0) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT).show();
        }
        // Computed on every reply, failures included, where total stays 0; a failed reply on an
        // empty list gives 0 == 0, so lastPage becomes true.
        lastPage = participants.size() == total;
    }

    /**
     * On API code 1 a work in the reply replaces myWork; if the reply has no work object, myWork
     * keeps whatever it held before. The inner catch lets a reply with a malformed work object
     * still count as successful.
     */
    private final void parseMyActivity(Bundle data) {
        Log.e("rk", "parseMine: ");
        boolean success = false;
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
                try {
                    JSONObject respObj = new JSONObject(result[1]);
                    int apiCode = respObj.getInt("code");
                    switch (apiCode) {
                        case 0:
                            break;
                        case 1:
                            if (respObj.has("work")) {
                                try {
                                    myWork = ActivityItem.parseLite(respObj.getJSONObject("work"));
                                } catch (JSONException e) {
                                    Log.e("rk", "can not parse my activity: " + e.getMessage());
                                }
                            }
                            success = true;
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse my activity: " + e.getMessage());
                }
            }
        }

        // With a work, the participate button is hidden and the flipper shows child 1, the page
        // with the work's text, images and vote count. Without one, the participate button is
        // offered.
        if (success) {
            if (myWork != null) {
                if (participateButton != null && participateButton.getVisibility() != View.GONE) {
                    participateButton.setVisibility(View.GONE);
                }
                mineFlipper.setDisplayedChild(1);

                descriptionText.setText(myWork.description);

                int size = myWork.images.size();
                // The second image row is only needed from the third image on: with 3 images the
                // row is shown, slots 0 to 2 are loaded and slot 3 keeps its previous state.
                if (size > 2) {
                    if (imageRow2 != null && imageRow2.getVisibility() != View.VISIBLE) {
                        imageRow2.setVisibility(View.VISIBLE);
                    }
                }
                for (int i = 0; i < size; i++) {
                    // An empty image URL is skipped, so its slot is neither made visible nor
                    // loaded.
                    if (!TextUtils.isEmpty(myWork.images.get(i))) {
                        if (voteImages[i] != null) {
                            voteImages[i].setVisibility(View.VISIBLE);
                            imageLoader.displayImage(myWork.images.get(i), voteImages[i]);
                        }
                    }
                }

                // praiseFormat takes the work's vote count as its single argument.
                voteNumView.setText(String.format(praiseFormat, myWork.votedNum));
            } else {
                if (participateButton != null && participateButton.getVisibility() != View.VISIBLE) {
                    participateButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A failed reply shows the illegal_data toast and keeps the participate button
            // available.
            Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT).show();
            if (participateButton != null && participateButton.getVisibility() != View.VISIBLE) {
                participateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On API code 1 the deletion shows at once: the participant list reloads from page 1, the
     * flipper returns to child 0 and the participate button appears again. Every other outcome
     * ends in the action_failed toast.
     */
    private final void parseDelete(Bundle data) {
        Log.e("rk", "parseDelete: ");
        boolean success = false;
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
                try {
                    JSONObject respObj = new JSONObject(result[1]);
                    int apiCode = respObj.getInt("code");
                    switch (apiCode) {
                        case 0:
                            break;
                        case 1:
                            loadParticipants(true, true);
                            mineFlipper.setDisplayedChild(0);
                            if (participateButton != null && participateButton.getVisibility() != View.VISIBLE) {
                                participateButton.setVisibility(View.VISIBLE);
                            }
                            success = true;
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse my activity: " + e.getMessage());
                }
            }
        }

        if (success) {
            Log.e("rk", "parseDelete: ");
            Toast.makeText(this, R.string.action_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.action_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only request codes 100, 101 and 104 are accepted, each needing API code 1 for success; any
     * other request code returns at once, with no toast and no change of state.
     */
    private final void parseLogin(int requestCode, Bundle data) {
        boolean success = false;
        JSONObject userObj = null;
        if (data != null) {
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
                try {
                    userObj = new JSONObject(result[1]);
                    int apiCode = userObj.getInt("code");
                    switch (requestCode) {
                        case 100:
                            switch (apiCode) {
                                case 1:
                                    success = true;
                                    break;
                            }
                            break;
                        case 101:
                            switch (apiCode) {
                                case 1:
                                    success = true;
                                    break;
                            }
                            break;
                        case 104:
                            switch (apiCode) {
                                case 1:
                                    success = true;
                                    break;
                            }
                            break;
                        default:
                            return;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse login: " + e.getMessage());
                }
            }
        }

        if (success) {
            // On success the whole response object becomes a UserInfo3; a null result changes
            // nothing.
            UserInfo3 user = UserInfo3.fromLoginJson(userObj);
            if (user != null) {
                RedKangaroo redKangaroo = RedKangaroo.getInstance();
                // The user becomes current in RedKangaroo and the id and token are stored. commit
                // writes them synchronously, and loadMyActivity, called right after this method,
                // reads key_user_token from the same preferences.
                redKangaroo.setCurrentUser(user);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("key_default_user_id", user.userId);
                editor.putString("key_user_token", user.token);
                editor.commit();

                // Deletes the folder named after the user id under the base directory, then the
                // directories AppUtils.getDirectory returns for 3, 4, 5 and 8.
                File dirRoot = AppUtils.getBaseDir(this);
                File dir = new File(dirRoot, user.userId);
                AppUtils.deleteDir(dir);
                dir = AppUtils.getDirectory(this, 3);
                AppUtils.deleteDir(dir);
                dir = AppUtils.getDirectory(this, 4);
                AppUtils.deleteDir(dir);
                dir = AppUtils.getDirectory(this, 5);
                AppUtils.deleteDir(dir);
                dir = AppUtils.getDirectory(this, 8);
                AppUtils.deleteDir(dir);
            }
        }
    }

    /**
     * A static nested class holding only a weak reference, so pending messages do not keep a
     * finished activity in memory; messages that arrive after the activity is gone are dropped.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<ActivityDetailActivity7> activityRef;

        public MessageHandler(ActivityDetailActivity7 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityDetailActivity7 activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The request code travels in the message data under key_request_code and decides
            // which parse method handles a 118 message.
            Bundle data = msg.getData();
            int requestId = data.getInt("key_request_code");
            switch (msg.what) {
                // Code 141 reloads both the participant list from page 1 and the user's own work.
                case 141:
                    activity.loadParticipants(true, true);
                    activity.loadMyActivity();
                    break;
                case 118:
                    // dispatch the received response by the code of its request
                    if (requestId == 1802) {
                        activity.parseParticipants(data);
                    } else if (requestId == 104) {
                        // After any of the sign-in replies the user's work is fetched again, so
                        // the mine tab reflects the token just stored.
                        activity.parseLogin(requestId, data);
                        activity.loadMyActivity();
                    } else if (requestId == 101) {
                        activity.parseLogin(requestId, data);
                        activity.loadMyActivity();
                    } else if (requestId == 100) {
                        activity.parseLogin(requestId, data);
                        activity.loadMyActivity();
                    } else if (requestId == 1803) {
                        activity.parseMyActivity(data);
                    } else if (requestId == 1806) {
                        activity.parseDelete(data);
                    }
                    break;
            }
        }
    }
}
