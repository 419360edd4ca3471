/*
 * Runs the app's main screen. It has six content tabs in a FragmentTabHost, a sliding side menu
 * that opens the account, settings, sharing and other screens, and search, latest and menu buttons
 * in the top bar. onCreate builds the views and binds to a message service, with a reply Messenger
 * wrapping MessageHandler. It also registers exit, storage and network receivers, starts a
 * repeating lock timer, and starts promotion and user-action tasks. Service replies reach
 * MessageHandler on the main thread, which routes HTTP results by request code to the parse
 * methods. Those update the current user held by RedKangaroo, the login/logout button pair and the
 * community tab icon. onDestroy unregisters the receivers, unbinds the service and cancels the
 * timer.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.topic.CommunityFragment;
import com.melvera.redkangaroo.family.topic.EbookFragment;
import com.melvera.redkangaroo.family.topic.FeaturedFragment;
import com.melvera.redkangaroo.family.topic.ReadingFragment;
import com.melvera.redkangaroo.family.topic.ResourceFragment;
import com.melvera.redkangaroo.family.topic.RoutineFragment;
import com.melvera.redkangaroo.family.model.GiftCard2;
import com.melvera.redkangaroo.family.model.Post;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.monitor.NetworkMonitor;
import com.melvera.redkangaroo.family.monitor.StorageMonitor;
import com.melvera.redkangaroo.family.net.PromotionCheckTask;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click and long-click listener for every button it wires up, so onClick and
 * onLongClick receive views from the top bar and from the side menu and switch on their ids.
 */
public class MainActivity extends BaseMenuFragmentActivity implements View.OnClickListener, View.OnLongClickListener {
    public final static String TAG = MainActivity.class.getCanonicalName();
    /** request code of ACTION_VIEW intent to start AccountActivity */
    private static final int REQUEST_ACCOUNT = 0;
    /** request code of ACTION_VIEW intent to start LogoutActivity */
    private static final int REQUEST_LOGOUT = 1;

    /**
     * Passed both when binding and when unbinding the message service, so the two calls use the
     * same set. MessageHandler reacts to 141 by sending requests and to 118 by parsing HTTP
     * results. 117 is the what of the message that checkGiftCard sends.
     */
    private final static int[] messageCodes = {
        141,
        117,
        118};
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Created in onCreate before the service is bound and before the monitors are built, because
     * replies and monitor messages are posted to it.
     */
    private MessageHandler messageHandler;
    /**
     * The same instance must reach unbindFromMessageService in onDestroy that was given to
     * bindToMessageService in onCreate.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(TAG, messageCodes);
    private LayoutInflater inflater;
    private SharedPreferences prefs;
    private FragmentTabHost tabHost;
    private String homeTitle;
    private String eReadingTitle;
    private String enBooksTitle;
    private String coursewareTitle;
    private String communicationTitle;
    String momCommunityTitle;
    private String noneText;
    private SlidingMenu slidingMenu;
    private ImageView avatarView;
    private TextView nickNameView;
    private Button accountButton;
    private Button settingsButton;
    private Button controlButton;
    private Button shareButton;
    private Button appsButton;
    private Button logoutButton;
    private Button loginButton;
    private Button feedbackButton;
    private Button aboutButton;
    private ImageButton menuButton;
    private ImageButton searchButton;
    private ImageButton latestButton;
    private AnimationDrawable loadingAnimation;
    /**
     * Holds the time of the last back press that showed the exit toast. Presses that finish the
     * activity do not update it. It starts at zero.
     */
    private long lastBackPressTime;
    private FeedbackAgent feedbackAgent;
    private final ExitReceiver exitReceiver = new ExitReceiver();
    /**
     * The three filters are filled in onCreate, just before their receivers are registered.
     */
    private final IntentFilter exitFilter = new IntentFilter();
    private final IntentFilter storageFilter = new IntentFilter();
    private final IntentFilter networkFilter = new IntentFilter();
    private StorageMonitor storageMonitor;
    private NetworkMonitor networkMonitor;

    /**
     * refreshTimer runs timerTask every taskTime milliseconds. dataTime holds the value most
     * recently read from key_lock_time. LockTimerTask compares the two on each run and replaces
     * the timer when they differ.
     */
    Timer refreshTimer;
    LockTimerTask timerTask = new LockTimerTask();
    Long taskTime;            // current period of the lock timer
    Long dataTime;
    Handler uiHandler = new MainHandler(this);    // a Handler to pass data from other thread to main
    /**
     * The community tab's icon view. It gets the "new" selector when no first-topic id is stored,
     * or when the newest topic's id differs from the stored one.
     */
    ImageView bbsIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The handler and the inherited replyMessenger must exist before binding, since the
        // service answers through replyMessenger and the answers land in messageHandler.
        messageHandler = new MessageHandler(this);
        replyMessenger = new Messenger(messageHandler);
        bindToMessageService(serviceConnection);
        feedbackAgent = new FeedbackAgent(MainActivity.this);
        feedbackAgent.sync();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        homeTitle = getResources().getString(R.string.home);
        eReadingTitle = getResources().getString(R.string.e_reading);
        enBooksTitle = getResources().getString(R.string.en_books);
        coursewareTitle = getResources().getString(R.string.courseware_resource);
        communicationTitle = getResources().getString(R.string.communication);
        momCommunityTitle = getResources().getString(R.string.mom_community);
        noneText = getResources().getString(R.string.none);
        searchButton = (ImageButton) findViewById(R.id.action_search);
        searchButton.setOnClickListener(this);
        searchButton.setOnLongClickListener(this);
        latestButton = (ImageButton) findViewById(R.id.action_latest);
        latestButton.setOnClickListener(this);
        // The latest button's drawable is cast to AnimationDrawable and started at once, so the
        // button animates from the first frame the screen is shown.
        loadingAnimation = (AnimationDrawable) latestButton.getDrawable();
        loadingAnimation.start();
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab. Fragments are shown in tab_content, and each tab's tag
        // is its localized title string.
        tabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);
        tabHost.addTab(tabHost.newTabSpec(homeTitle).setIndicator(
                inflater.inflate(R.layout.tab_home, null, false)), FeaturedFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(coursewareTitle).setIndicator(
                inflater.inflate(R.layout.tab_courseware, null, false)), ResourceFragment.class, null);
        final View bbsTab = inflater.inflate(R.layout.tab_bbs, null, false);
        bbsIcon = (ImageView) bbsTab.findViewById(R.id.bbs_image);
        // An empty default means no first-topic id has been stored, which is the case tested next.
        final String firstBbsId = prefs.getString("key_the_first_bbs_id", "");
        Log.d("rkdev", "aaaabbsid =" + firstBbsId);
        // no topic seen yet: mark the community tab as new
        if (firstBbsId.equals("")) {
            bbsIcon.setBackground(getResources().getDrawable(R.drawable.tab_bbs_new_selector));
        }
        tabHost.addTab(tabHost.newTabSpec(momCommunityTitle).setIndicator(bbsTab), CommunityFragment.class, null);
        // Unlike the other tabs, the reading tab uses the generic indicator layout, and its label
        // is set from code.
        final View readingTab = inflater.inflate(R.layout.tab_indicator, null, false);
        ((TextView) readingTab.findViewById(R.id.tv_tab)).setText(eReadingTitle);
        tabHost.addTab(tabHost.newTabSpec(eReadingTitle).setIndicator(readingTab), ReadingFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(enBooksTitle).setIndicator(
                inflater.inflate(R.layout.tab_e_books, null, false)), EbookFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(communicationTitle).setIndicator(
                inflater.inflate(R.layout.tab_communication, null, false)), RoutineFragment.class, null);
        // Set after all six tabs are added, so the listener is not called for tabs while they are
        // being added.
        tabHost.setOnTabChangedListener(new MainTabChangeListener(this));
        View menuLayout = inflater.inflate(R.layout.slide_menu, null, false);
        avatarView = (ImageView) menuLayout.findViewById(R.id.user_avatar);
        avatarView.setOnClickListener(this);
        nickNameView = (TextView) menuLayout.findViewById(R.id.nick_name);
        accountButton = (Button) menuLayout.findViewById(R.id.menu_account);
        settingsButton = (Button) menuLayout.findViewById(R.id.menu_settings);
        controlButton = (Button) menuLayout.findViewById(R.id.menu_control);
        shareButton = (Button) menuLayout.findViewById(R.id.menu_share);
        appsButton = (Button) menuLayout.findViewById(R.id.menu_apps);
        logoutButton = (Button) menuLayout.findViewById(R.id.menu_logout);
        loginButton = (Button) menuLayout.findViewById(R.id.menu_login);
        // The presence of a stored token alone decides the initial menu state. Login, logout and
        // user-info replies change the two buttons again later.
        final String token = prefs.getString("key_user_token", null);
        if (token != null) {
            logoutButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        } else {
            logoutButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }
        feedbackButton = (Button) menuLayout.findViewById(R.id.menu_feedback);
        aboutButton = (Button) menuLayout.findViewById(R.id.menu_about);
        // Puts the inflated menu behind the main content. Its views were looked up above, so
        // refreshUserView can fill the avatar and name now.
        setBehindContentView(menuLayout);
        refreshUserView();
        slidingMenu = getSlidingMenu();
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
        // A fade degree of 0.35 dims the menu partly while it slides.
        slidingMenu.setFadeDegree(0.35f);
        accountButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        controlButton.setOnClickListener(this);
        appsButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        menuButton = (ImageButton) findViewById(R.id.action_menu);
        menuButton.setOnClickListener(this);
        menuButton.setOnLongClickListener(this);
        // Both monitors post to messageHandler, so storage and network events arrive on the main
        // thread alongside service replies.
        storageMonitor = new StorageMonitor(messageHandler);
        networkMonitor = new NetworkMonitor(messageHandler);
        // This is the same action that MessageHandler broadcasts on message 101, so that broadcast
        // reaches exitReceiver and finishes this activity.
        exitFilter.addAction("com.melvera.redkangaroo.teacher.ACTION_EXIT");
        storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // ACTION_MEDIA_EJECT comes with a file-scheme data URI. A filter without a data scheme
        // does not match intents that carry data, so the scheme is needed.
        storageFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(exitReceiver, exitFilter);
        registerReceiver(storageMonitor, storageFilter);
        registerReceiver(networkMonitor, networkFilter);
        // HttpResponseCache exists from API 14. It caches HttpURLConnection responses in
        // getCacheDir()/http, up to 20 × 1024 × 1024 = 20971520 bytes. If installation fails, this
        // is only logged and the app continues without a cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                File httpCacheDir = new File(getCacheDir(), "http");
                long httpCacheSize = 20 * 1024 * 1024; // 20 MiB
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            } catch (IOException e) {
                Log.e("rk",  "HTTP response cache installation failed:" + e);
            }
        }
        UmengUpdateAgent.update(this);
        // The lock period is in milliseconds and defaults to 1800000 when unset. The log prints it
        // in minutes, for example 1800000 / 60000 = 30.
        dataTime = prefs.getLong("key_lock_time", 1800000L);
        Log.d("rk", "control time =" + dataTime / 60000);
        taskTime = dataTime;
        refreshTimer = new Timer();
        // The first run comes after one full period, and later runs repeat at the same period.
        // With the default, that is every 30 minutes from now.
        refreshTimer.schedule(timerTask, taskTime, taskTime);
        // The stored key_home value, which may be null, is given to the promotion check. The check
        // reports to messageHandler.
        new PromotionCheckTask(messageHandler, prefs.getString("key_home", null)).start();
        // A visit is reported with the user id when someone is logged in, and with null when no
        // one is.
        final UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "主界面").start();
        } else {
            new UserActionTask(null, "主界面").start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("rk", "MainActivity -> onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only the account and logout screens are started for a result. Other request codes, and
        // results other than RESULT_OK, change nothing.
        switch (requestCode) {
            case REQUEST_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    refreshUserView();
                }
                break;
            case REQUEST_LOGOUT:
                if (resultCode == RESULT_OK) {
                    refreshUserView();
                    // refreshUserView does not touch the login and logout buttons, so after a
                    // successful logout they are swapped here.
                    logoutButton.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered in the same activity.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        unregisterReceiver(exitReceiver);
        unregisterReceiver(storageMonitor);
        unregisterReceiver(networkMonitor);
        unbindFromMessageService(serviceConnection, TAG, messageCodes);
        if (refreshTimer != null) {
            // The field may hold a timer that LockTimerTask created after a period change. That
            // timer is the live one, so cancelling it stops all further lock runs.
            refreshTimer.cancel();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back and Menu are handled on key release and reported as consumed. Every other event,
        // including their key-down events, goes to the default dispatch.
        boolean handled = true;
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            final long now = AppUtils.currentTime();
            // Press back twice to exit. A release more than 2000 ms after the last toast shows the
            // toast and records the time, while one within 2000 ms finishes. For example, releases
            // at 10000 and 11500 exit, but releases at 10000 and 12500 show the toast twice.
            if (now - lastBackPressTime > 2000L) {
                Toast.makeText(this, R.string.back_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = now;
            } else {
                finish();
            }
        } else if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens or closes the side menu, the same as the menu button.
            toggle();
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The behind width comes from a dimension resource that can differ per configuration, so
        // it is applied again after a change such as rotation.
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        final Intent intent;
        // Each branch opens one screen or action. Search and latest add REORDER_TO_FRONT, so an
        // existing instance in the task is brought forward instead of a new one being stacked.
        switch (v.getId()) {
            case R.id.action_menu:
                toggle();
                break;
            case R.id.action_search:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.action_latest:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, LatestListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.user_avatar:
            case R.id.menu_account:
                // The stored token, not the in-memory user, chooses between the login dialog and
                // the account screen. Only the account screen is started for a result, and that
                // result refreshes the user view.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                final String token = prefs.getString("key_user_token", null);
                if (token == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(this, LoginDialogActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(this, AccountActivity.class);
                    startActivityForResult(intent, REQUEST_ACCOUNT);
                }
                break;
            case R.id.menu_settings:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_control:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ControlSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_feedback:
                // The feedback agent was created and synced in onCreate, so its screen opens with
                // the conversation already fetched.
                feedbackAgent.startFeedbackActivity();
                break;
            case R.id.menu_share:
                shareApp();
                break;
            case R.id.menu_apps:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, AppsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_logout:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, LogoutActivity.class);
                // Started for a result so that a RESULT_OK reply can reset the user view and swap
                // the login and logout buttons.
                startActivityForResult(intent, REQUEST_LOGOUT);
                break;
            case R.id.menu_login:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, EntryActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_about:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, AboutActivity.class);
                startActivity(intent);
            break;
        }
    }

    private void shareApp() {

        // The share library is initialised every time the user shares, with 20000 ms connect and
        // read timeouts. Dialog mode shows the platform picker as a dialog over this screen.
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setDialogMode();
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(getString(R.string.share));
        // titleUrl标题的网络链接，仅在人人网和QQ空间使用
        oks.setTitleUrl("http://portal.example/appportal.html");
        // text是分享文本，所有平台都需要这个字段
        oks.setText(getResources().getString(R.string.share_redkangroo) + "http://portal.example/appportal.html");
        // imageUrl是分享图片的网络地址
        oks.setImageUrl("http://images.example/img/linkmagazine.png");
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl("http://portal.example/appportal.html");
        // comment是我对这条分享的评论，仅在人人网和QQ空间使用
        oks.setComment(getResources().getString(R.string.share_redkangroo));
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl("http://portal.example/appportal.html");

        // 启动分享
        oks.show(this);
    }

    @Override
    public boolean onLongClick(View v) {
        AppUtils.showLongClickMenu(this, v);
        // Returns false, so the long click is not consumed after the menu is shown.
        return false;
    }

    private final void refreshUserView() {
        final UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            // A null or empty portrait URL leaves the avatar as it was. Only a non-empty URL is
            // loaded, asynchronously, by the image loader.
            if (currentUser.headPortrait != null && currentUser.headPortrait.length() > 0) {
                imageLoader.displayImage(currentUser.headPortrait, avatarView);
            }
            
            // The nickname is used when present and the name otherwise. If both are null, the
            // "none" text is shown.
            String name = (currentUser.nickname == null ? currentUser.name: currentUser.nickname);
            nickNameView.setText(name == null ? noneText: name);
        } else {
            // With no current user, the avatar falls back to the default icon and the name to the
            // "none" text.
            avatarView.setImageResource(R.drawable.default_icon);
            nickNameView.setText(noneText);
        }
    }

    private final void checkGiftCard() {
        // The token is read from preferences, and a null token is still placed in the parameters.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String token = prefs.getString("key_user_token", null);
        final HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("token", token);
        final Bundle bundle = ApiRequests.CouponApi.CouponByUser.buildBundle(parameters);
        // The request is sent only while the service is bound and its messenger is known.
        // Otherwise it is dropped without retry.
        if (bound && serviceMessenger != null) {
            try {
                final Message msg = Message.obtain(null, 117);
                msg.setData(bundle);
                Log.d("rk", "checkGiftCard mService.send(msg);");
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // a failed send is ignored
            }
        }
    }

    private final void parseGiftCard(final Bundle bundle) {
        GiftCard2 card = null;
        if (bundle != null) {
            // The received data is a string array: index 0 is the HTTP status and index 1 is the
            // body.
            final String[] array = bundle.getStringArray("key_received_data");
            final String status = array[0];
            final String data = array[1];
            // A card is produced only for status "200", a non-empty body, JSON code 1 and a
            // "coupon" object. Every other reply leaves card null.
            if (status.equals("200") && AppUtils.isNotEmpty(data)) {
                try {
                    final JSONObject json = new JSONObject(data);
                    int code = json.getInt("code");
                    switch (code) {
                        case 1:
                            if (json.has("coupon")) {
                                final JSONObject jsonCard = json.getJSONObject("coupon");
                                card = GiftCard2.fromJson(jsonCard);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse gift card: " + e.getMessage());
                }
            }
        }
        // The member card is overwritten on every reply, so a failed or empty reply sets it to
        // null. Only an expired card (outdate 1) opens the prompt screen.
        final UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUser.currentMember = card;
            if (card != null && card.outdate == 1) {
                final Intent promtionIntent = new Intent(Intent.ACTION_VIEW);
                promtionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                promtionIntent.setClass(this, GiftCardPromptActivity.class);
                startActivity(promtionIntent);
            }
        }
    }

    private final void loadAllTopics2() {
        Log.d("rk", "all loadAllTopics()");
        final HashMap<String, Object> request = new HashMap<>();
        // Requests page 1 with one row of type 2. parseTopics compares the first item of the reply
        // with the stored first-topic id.
        request.put("type", 2);
        request.put("page", 1);
        request.put("rows", 1);
        final Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeListK.buildBundle(true,request);
        // Unlike checkGiftCard, this goes through the inherited sendBundleMessage, with no bound
        // check here.
        sendBundleMessage(bundle);
    }

    private final void parseTopics(final Bundle bundle) {
        Log.d("rk", "all parseTopics");
        // isOld stays true only for a status-200, non-empty, parseable reply with code 1 and a
        // "themes" array. Every other path clears it.
        boolean isOld = true;
        final List<Post> newList = new ArrayList<Post>();
        if (bundle != null) {
            final String[] array = bundle.getStringArray("key_received_data");
            final String status = array[0];
            final String data = array[1];
            if (status.equals("200") && AppUtils.isNotEmpty(data)) {
                try {
                    final JSONObject json = new JSONObject(data);
                    int code = json.getInt("code");
                    switch (code) {
                        case 1:
                            if (json.has("themes")) {
                                final JSONArray array2 = json.getJSONArray("themes");
                                final int length = array2.length();
                                for (int i = 0; i < length; i++) {
                                    // Themes that Post.fromJson turns into null are skipped, so
                                    // newList may be shorter than the array.
                                    final Post post = Post.fromJson(array2.getJSONObject(i));
                                    if (post != null) {
                                        newList.add(post);
                                    }
                                }
                            } else {
                                isOld = false;
                            }
                            break;
                        case 0:
                        default:
                            isOld = false;
                            break;
                    }
                } catch (Exception e) {
                    isOld = false;
                    Log.e("rk", "can not parse themes: " + e.getMessage());
                }
            } else {
                isOld = false;
            }
        } else {
            isOld = false;
        }
        // The tab is marked only when a reply has at least one theme. For example, a stored id ""
        // and a newest id "42" differ, so the tab gets the new selector. This method reads the
        // stored id but never writes it.
        if (isOld && newList.size() > 0) {
            String bbsId = newList.get(0).id;
            final String oldBbsId = prefs.getString("key_the_first_bbs_id", "");
            Log.d("rk", "bbsid = "+oldBbsId);
            if (!bbsId.equals(oldBbsId)) {
                bbsIcon.setBackground(getResources().getDrawable(R.drawable.tab_bbs_new_selector));
            }
        }
    }

    // Return true if the application is currently in the foreground
    final boolean isAppInForeground() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo = manager.getRunningTasks(1).get(0).topActivity;
        Log.d("rk", "pkg:" + componentInfo.getPackageName());
        Log.d("rk", "cls:" + componentInfo.getClassName());

        final String currentPackageName = this.getPackageName();

        List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(1);
        if (taskList.size() > 0 && currentPackageName.equals(taskList.get(0).topActivity.getPackageName())) {
            return true;
        }

        return false;
    }

    private final void parseUserInfo(final Bundle bundle) {
        // Uses the same reply checks as parseTopics. On success the parsed user becomes the
        // current user and the menu switches to the logged-in state. Nothing is written to
        // preferences here.
        boolean isOld = true;
        if (bundle != null) {
            final String[] array = bundle.getStringArray("key_received_data");
            final String status = array[0];
            final String body = array[1];
            if (status.equals("200") && AppUtils.isNotEmpty(body)) {
                try {
                    final JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    switch (code) {
                        case 1:
                            final UserInfo3 currentUser = UserInfo3.fromLoginJson(json);
                            if (currentUser != null) {
                                RedKangaroo.getInstance().setCurrentUser(currentUser);
                            } else {
                                isOld = false;
                            }
                            break;
                        case 0:
                        default:
                            isOld = false;
                            break;
                    }
                } catch (JSONException jex) {
                    isOld = false;
                }
            } else {
                 isOld = false;
            }
        } else {
            isOld = false;
        }
        if (isOld) {
            logoutButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            refreshUserView();
        }
    }

    private final void parseUserInfoSafely(final Bundle bundle) {
        // Behaves like parseUserInfo. A user parsed from a status-200, code-1 reply replaces the
        // current user and the menu shows logout. Any other reply, or a null bundle, changes
        // nothing.
        boolean isNew = true;
        if (bundle != null) {
            final String[] array = bundle.getStringArray("key_received_data");
            final String status = array[0];
            final String body = array[1];
            if (status.equals("200") && AppUtils.isNotEmpty(body)) {
                try {
                    final JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    switch (code) {
                        case 1:
                            final UserInfo3 currentUser = UserInfo3.fromLoginJson(json);
                            if (currentUser != null) {
                                RedKangaroo.getInstance().setCurrentUser(currentUser);
                            } else {
                                isNew = false;
                            }
                            break;
                        case 0:
                        default:
                            isNew = false;
                    }
                } catch (JSONException jex) {
                    isNew = false;
                }
            } else {
                isNew = false;
            }
            if (isNew) {
                logoutButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                refreshUserView();
            }
        }
    }

    private final void saveLoginUser(final Bundle bundle) {
        // On top of setting the current user, this stores the user id and token. onCreate and
        // onClick use that token to tell that someone is logged in. commit writes synchronously on
        // the main thread.
        boolean isLogin = true;
        if (bundle != null) {
            final String[] array = bundle.getStringArray("key_received_data");
            final String status = array[0];
            final String body = array[1];
            if (status.equals("200") && AppUtils.isNotEmpty(body)) {
                try {
                    final JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    switch (code) {
                        case 1:
                            final UserInfo3 currentUser = UserInfo3.fromLoginJson(json);
                            if (currentUser != null) {
                                RedKangaroo.getInstance().setCurrentUser(currentUser);
                                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                final SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("key_default_user_id", currentUser.userId);
                                editor.putString("key_user_token", currentUser.token);
                                editor.commit();
                            } else {
                                isLogin = false;
                            }
                            break;
                        case 0:
                        default:
                            isLogin = false;
                            break;
                    }
                } catch (JSONException jex) {
                    isLogin = false;
                }
            } else {
                isLogin = false;
            }
        } else {
            isLogin = false;
        }
        if (isLogin) {
            logoutButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            refreshUserView();
        }
    }

    /**
     * Static and holding the activity weakly, so queued messages do not keep a destroyed activity
     * alive. Messages that arrive after the activity is collected are dropped.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(final MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity != null) {
                final Bundle bundle = msg.getData();
                // A message without data gets request code 0, which matches no branch under 118.
                final int reqCode = (bundle == null) ? 0: bundle.getInt("key_request_code");
                switch (msg.what) {
                    case 101: {
                        // broadcast the exit action to close the app
                        final Intent exitIntent = new Intent();
                        exitIntent.setAction("com.melvera.redkangaroo.teacher.ACTION_EXIT");
                        activity.sendBroadcast(exitIntent);
                        break;
                    }
                    case 102:
                    case 122:
                    case 124:
                        // Ignored
                        break;
                    case 118:
                        // HTTP result, dispatched by request code
                        if (reqCode == 901) {
                            activity.parseGiftCard(bundle);
                        } else if (reqCode == 104) {
                            activity.parseUserInfo(bundle);
                        } else if (reqCode == 101) {
                            activity.parseUserInfoSafely(bundle);
                        } else if (reqCode == 100) {
                            activity.saveLoginUser(bundle);
                        } else if (reqCode == 1298) {
                            activity.parseTopics(bundle);
                        }
                        break;
                    // Opens the promotion screen each time this code arrives.
                    case 126: {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setClass(activity, PromotionActivity.class);
                        activity.startActivity(intent);
                        break;
                    }
                    // Sends the gift-card request and the newest-topic request. Their replies come
                    // back as 118 and are routed by request code.
                    case 141:
                        activity.checkGiftCard();
                        activity.loadAllTopics2();
                        break;
                    default:
                        // Unknown codes go to Handler's default, which does nothing.
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Inner and non-static so that it can finish the enclosing activity. It is registered in
     * onCreate with the exit filter.
     */
    private final class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.melvera.redkangaroo.teacher.ACTION_EXIT")) {
                MainActivity.this.finish();
            }
        }

    }

    /**
     * Runs on the Timer's own thread. It touches no views and only posts what 1 to uiHandler for
     * the main thread. It then rereads key_lock_time so that a changed period takes effect.
     */
    class LockTimerTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            uiHandler.sendMessage(msg);
            // restart the timer when the lock period has changed
            dataTime = prefs.getLong("key_lock_time", 1800000L);
            // The boxed Longs are compared with equals, since == would compare object identity.
            // When the period changes, for example from 1800000 to 600000, the old timer is
            // cancelled from inside its own run, and that run still finishes. A TimerTask cannot
            // be scheduled twice, so a new Timer and a new task start with 600000 as both delay
            // and repeat.
            if (!taskTime.equals(dataTime)) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                Log.d("rk", "handlemessage mTaskTime is "+ taskTime+" mGetDataTime is "+dataTime);
                refreshTimer = new Timer();
                taskTime = dataTime;
                timerTask = new LockTimerTask();
                refreshTimer.schedule(timerTask, taskTime, taskTime);
            }
        }
    }
}
