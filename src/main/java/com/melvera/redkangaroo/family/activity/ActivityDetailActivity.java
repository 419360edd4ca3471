/*
 * Shows one award activity in three pager tabs: a description web page with an optional video
 * grid, a paged grid of every participant's work sortable by time or votes, and the current user's
 * own work. The activity comes from JSON kept in default preferences under "key_activity".
 * Requests leave as bundles through sendBundleMessage, and replies come back as messages to
 * ActivityHandler, which routes them by message id and request code to the handle*Response
 * methods. Those methods share the works list, page counter, lastPage flag and myWork with the
 * click and refresh callbacks. Message 141 reloads both the work list and the user's own work.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks, grid item taps, sort-order radio changes and the grid's pull-down
 * and pull-up refresh gestures.
 */
public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
		PullToRefreshBase.OnRefreshListener2<GridView> {
	/**
	 * Request code for the vote screen; in onActivityResult its result adds votes to the tapped
	 * work.
	 */
	private static final int REQUEST_VOTE = 0; 
	/**
	 * Request code for the edit screen; an OK result reloads both the work list and the user's own
	 * work.
	 */
	private static final int REQUEST_EDIT = 1; 
	/**
	 * Name passed with the message ids when the service connection is created and again when
	 * unbinding in onDestroy.
	 */
	public static final String ACTIVITY_NAME = ActivityDetailActivity.class
			.getCanonicalName();

	private TabPageIndicator tabIndicator;
	private ViewPager viewPager;
	private LinearLayout descPage;
	private LinearLayout participantPage;
	private LinearLayout emptyView;
	private WebView descWebView;
	private NestedGridView videoGrid;
	private RadioGroup orderTypeGroup;
	private PullToRefreshGridView participantGrid;
	private ViewFlipper minePage;
	private Button joinButton;
	private Button joinButtonAlt;
	private ViewStub loadingViewStub;
	private LinearLayout loadingView;
	private TextView descText;
	private LinearLayout imageRowTwo;
	private TextView voteNumText;
	private Button shareButton;
	private ActivityHandler messageHandler;
	private LayoutInflater inflater;
	private SharedPreferences preferences;
	/**
	 * Parsed in onCreate from the stored JSON; it stays null when nothing is stored or the JSON
	 * does not parse, yet sharing and every request read its fields.
	 */
	AwardActivity activityInfo;
	private TabPagerAdapter pagerAdapter;
	private ParticipantAdapter workAdapter;
	private String praiseFormat;
	private ImageButton backButton,shareActivityButton,participateButton;
	/** 设置需要侦听的消息 */
	private final int[] messageIds = { 141,
			117,
			118,
	};
	/** 设置Service连接,包括响应 */
	private ServiceConnection messageConnection = new MessageServiceConnection(
			ACTIVITY_NAME, messageIds);

	/**
	 * Shared loader used to fill the mine-page thumbnails from image URLs.
	 */
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Filled in onCreate in the same order as the three pager pages, so index 0 titles the
	 * description page.
	 */
	private final String[] tabTitles = new String[3];
	/**
	 * Backing list for the participant grid, passed to ParticipantAdapter; every change here is
	 * followed by notifyDataSetChanged so the grid matches it.
	 */
	private final ArrayList<ActivityItem> works = new ArrayList<ActivityItem>();
	/**
	 * Next 1-based page to request; reset to 1 on a reload and advanced only when a response
	 * actually adds works.
	 */
	private int page = 1;
	/**
	 * Holds whether the list already held every work after the previous response, and gates the
	 * last-page toast.
	 */
	private boolean lastPage = false;
	/**
	 * The user's own work; null until handleMyWorkResponse parses one and again after a successful
	 * delete.
	 */
	private ActivityItem myWork = null;
	/**
	 * Index into works of the item opened for voting, so a vote result updates that item; -1 means
	 * nothing was opened.
	 */
	private int selectedPosition = -1;
	/**
	 * Sent as order_type: 0 for time order, 1 for vote order, set by the radio group.
	 */
	private int orderType = 0;
	/**
	 * Four mine-page thumbnails; slot i shows myWork.images[i] and sends index i to the preview
	 * screen.
	 */
	private RedKangarooImageView[] imageViews = new RedKangarooImageView[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		// The handler and its Messenger are made before binding, so replies from the message
		// service have somewhere to land.
		messageHandler = new ActivityHandler(this);
		replyMessenger = new Messenger(messageHandler);
		bindToMessageService(messageConnection);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Resources res = getResources();
		tabTitles[0] = res.getString(R.string.activity_desc);
		tabTitles[1] = res.getString(R.string.all_participant);
		tabTitles[2] = res.getString(R.string.my_activity);
		praiseFormat = res.getString(R.string.activity_praise);
		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		shareActivityButton = (ImageButton)findViewById(R.id.action_share_activity);
		shareActivityButton.setOnClickListener(this);
		participateButton = (ImageButton)findViewById(R.id.action_participate);
		participateButton.setOnClickListener(this); 
 
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// The three pages are inflated with no parent because the pager adapter attaches them
		// later.
		descPage = (LinearLayout) inflater.inflate(R.layout.activity_desc,
				null, false);
		participantPage = (LinearLayout) inflater.inflate(
				R.layout.activity_participant, null, false);
		minePage = (ViewFlipper) inflater.inflate(R.layout.activity_mine, null,
				false);
		descWebView = (WebView) descPage.findViewById(R.id.activity_desc);
		videoGrid = (NestedGridView) descPage
				.findViewById(R.id.activity_video_grid);

		orderTypeGroup = (RadioGroup) participantPage
				.findViewById(R.id.order_type);
		orderTypeGroup.setOnCheckedChangeListener(this);
		participantGrid = (PullToRefreshGridView) participantPage
				.findViewById(R.id.participant_grid);
		emptyView = (LinearLayout) participantPage
				.findViewById(R.id.empty_participant_view);
		joinButtonAlt = (Button) participantPage
				.findViewById(R.id.action_join2);
		// The second join button shares onClick with the first and leads to the same login or edit
		// path.
		joinButtonAlt.setOnClickListener(this); 
 
		// The stub is inflated only on the first loadWorks call that asks for a loading view.
		loadingViewStub = (ViewStub) participantPage
				.findViewById(R.id.loading_view_stub);
		
		
		
		joinButton = (Button) minePage.findViewById(R.id.action_join);  
		joinButton.setOnClickListener(this); 
		
		shareButton = (Button) minePage.findViewById(R.id.action_share);
		shareButton.setOnClickListener(this);
		minePage.findViewById(R.id.action_delete).setOnClickListener(this);
		descText = (TextView) minePage.findViewById(R.id.activity_description);
		// Every thumbnail is clickable and opens the preview at its own index.
		imageViews[0] = (RedKangarooImageView) minePage
				.findViewById(R.id.action_image1);
		imageViews[0].setOnClickListener(this); 
		imageViews[1] = (RedKangarooImageView) minePage
				.findViewById(R.id.action_image2); 
		imageViews[1].setOnClickListener(this); 
 
		imageViews[2] = (RedKangarooImageView) minePage
				.findViewById(R.id.action_image3);  
		imageViews[2].setOnClickListener(this); 	
 
		imageViews[3] = (RedKangarooImageView) minePage
				.findViewById(R.id.action_image4); 
		imageViews[3].setOnClickListener(this); 
		imageRowTwo = (LinearLayout) minePage.findViewById(R.id.image_row2);
		voteNumText = (TextView) minePage.findViewById(R.id.vote_num);

		// The adapter reads the works list, and the grid forwards item taps and refresh gestures
		// to this activity.
		workAdapter = new ParticipantAdapter(this, works);
		participantGrid.setAdapter(workAdapter);
		participantGrid.setOnItemClickListener(this);
		participantGrid.setOnRefreshListener(this);

		// The description page loads the activity URL with JavaScript on, no cache and
		// single-column layout.
		WebSettings webSet = descWebView.getSettings();
		webSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSet.setAllowFileAccess(true);
		webSet.setJavaScriptEnabled(true);
		webSet.setJavaScriptCanOpenWindowsAutomatically(true);
		webSet.setSupportZoom(true);
		webSet.setBuiltInZoomControls(false);
		webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSet.setLoadWithOverviewMode(true);
		webSet.setAllowContentAccess(true);

		ArrayList<View> pages = new ArrayList<View>(3);
		pages.add(descPage);
		pages.add(participantPage);
		pages.add(minePage);
		pagerAdapter = new TabPagerAdapter(pages, tabTitles);
		viewPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(viewPager);

		// With no stored activity or with malformed JSON, neither the web page nor the video grid
		// is filled; the parse error is swallowed.
		String json = preferences.getString("key_activity", null);
		if (json != null) {
			try {
				activityInfo = AwardActivity
						.fromJson(new JSONObject(json));
				descWebView.loadUrl(activityInfo.activityUrl);
				// The video grid gets an adapter and click listener only when the activity has at
				// least one video.
				if (activityInfo.videos.size() > 0) {
					videoGrid.setAdapter(new VideoGridAdapter(this,
							activityInfo.videos));
					videoGrid.setOnItemClickListener(new ActivityVideoClickListener(this));
				} 
			} catch (JSONException e) {
			}
		}
		// Records a user action for this screen, sending a null user id when nobody is logged in.
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null) {
			new UserActionTask(user.userId, "活动简介").start();
		} else {
			new UserActionTask(null, "活动简介").start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds with the same name and message ids that were used to create the connection.
		unbindFromMessageService(messageConnection, ACTIVITY_NAME, messageIds);
	}

	@Override
	public void onClick(View v) { 
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break; 
		case R.id.action_share_activity:  
			shareActivity();
			break;
		
		case R.id.action_participate:
			// A login is judged only by whether a token is stored: with none the entry screen
			// opens, otherwise the edit screen opens for a result with the activity id.
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			String token = preferences.getString("key_user_token",
					null);
			if (token == null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, EntryActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, ActivityEditActivity.class);
				intent.putExtra("key_id", activityInfo.id);
				startActivityForResult(intent, REQUEST_EDIT);
			}
			break;
		case R.id.action_join:
		// Both join buttons run the same token check as the participate button.
		case R.id.action_join2:
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String token1 = prefs.getString("key_user_token",
					null);
			if (token1 == null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, EntryActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, ActivityEditActivity.class);
				intent.putExtra("key_id", activityInfo.id);
				startActivityForResult(intent, REQUEST_EDIT);
			}
			break;
		case R.id.action_image1: {
			// Opens the preview on the user's full-size images starting at the first one; the
			// other three cases differ only in the index.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class); 
			intent.putStringArrayListExtra("key_preview_images",
					myWork.fullImages); 
			intent.putExtra("key_index", 0); 
			intent.putExtra("key_folder", "-");
			startActivity(intent); 
		}
			break;
		case R.id.action_image2: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class); 
			intent.putStringArrayListExtra("key_preview_images",
					myWork.fullImages);
			intent.putExtra("key_index", 1); 
			intent.putExtra("key_folder", "-");
			startActivity(intent);  
		}
			break;
		case R.id.action_image3: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class); 
			intent.putStringArrayListExtra("key_preview_images",
					myWork.fullImages); 
			intent.putExtra("key_index", 2); 
			intent.putExtra("key_folder", "-");
			startActivity(intent);
		}
			break;
		case R.id.action_image4: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class);
			intent.putStringArrayListExtra("key_preview_images",
					myWork.fullImages); 
			intent.putExtra("key_index", 3); 
			intent.putExtra("key_folder", "-");
			startActivity(intent);
		}
			break;
		case R.id.action_share: 
			shareWork();
			break;
		case R.id.action_delete:
			deleteMyWork();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Changing the sort order resets to page 1, clears the grid and reloads it with the
		// loading view.
		switch (checkedId) {
		case R.id.order_type_time:
			orderType = 0;
			loadWorks(true, true);
			break;
		case R.id.order_type_vote:
			orderType = 1;
			loadWorks(true, true);
			break;
		}
	}

	private void shareActivity() {
		// Both share methods set the ShareSDK connection and read timeouts to 20000 before
		// building the dialog.
		ShareSDK.initSDK(this);
		ShareSDK.setConnTimeout(20000);
		ShareSDK.setReadTimeout(20000);
		
		OnekeyShare oks = new OnekeyShare();

		oks.disableSSOWhenAuthorize();

		oks.setDialogMode();

		// The share title is the share label and the app name joined by "--"; title, text and link
		// all point at the activity URL.
		oks.setTitle(getString(R.string.share) + "--"
				+ getString(R.string.app_name)); 
		oks.setTitleUrl(activityInfo.activityUrl); 
		oks.setText(activityInfo.title + activityInfo.activityUrl);
		oks.setImageUrl(activityInfo.activityAppImage);
		oks.setUrl(activityInfo.activityUrl); 
		oks.setComment(getResources().getString(
				R.string.share_redkangroo));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://learn.example/appportal.html");
		oks.show(this);
	}

	private void shareWork() {

		// Shares the user's own work rather than the activity, linking to a fixed page with the
		// work id as the id query parameter.
		ShareSDK.initSDK(this);
		ShareSDK.setConnTimeout(20000);
		ShareSDK.setReadTimeout(20000);
		
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setDialogMode();

		// title标题
		String workURL = "http://home.example/activity/201511/activity_151105_share.html"
				+"?id="+myWork.id;
		Log.e("aa","work url: " + workURL);
		oks.setTitle(activityInfo.title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(workURL); 
		// text是分享文本
		oks.setText(activityInfo.title + workURL); 
		// Uses the first thumbnail of the user's work as the shared image.
		oks.setImageUrl(myWork.images.get(0));
		oks.setUrl(workURL); 
		// comment是对这条分享的评论
		oks.setComment(getResources().getString(
				R.string.share_redkangroo));
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://learn.example/appportal.html");
		// 启动分享
		oks.show(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The vote screen returns how many votes it added under key_size; a count of 0 or a stale
		// position changes nothing. Example: votedNum 5 and key_size 2 give 7.
		case REQUEST_VOTE:
			if (resultCode == Activity.RESULT_OK) {
				int newVotedNum = data.getIntExtra("key_size", 0);
				if (selectedPosition >= 0 && selectedPosition < works.size()
						&& newVotedNum > 0) {
					ActivityItem item = works.get(selectedPosition);
					item.votedNum += newVotedNum;
					if (workAdapter != null) {
						workAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case REQUEST_EDIT:
			if (resultCode == Activity.RESULT_OK) {
				// After an edit both lists are fetched again, since the user's work may have been
				// created or changed.
				loadWorks(true, true);
				loadMyWork();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position indexes works directly; it is stored first so the vote result can
		// find the same item.
		ActivityItem item = works.get(position);
		if (item != null) {
			selectedPosition = position;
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

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		// Pulling down reloads from page 1 without the loading view; pulling up requests the next
		// page and appends it.
		loadWorks(true, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		loadWorks(false, false);
	}

	/**
	 * Sends one page request for the work list and prepares the UI for it; the reply arrives later
	 * in handleWorksResponse.
	 */
	private final void loadWorks(boolean reset, boolean showLoading) {
		// On reset the list is emptied and the grid notified before the request, so old works
		// vanish at once.
		if (reset) {
			page = 1;
			works.clear();
			if (workAdapter != null) {
				workAdapter.notifyDataSetChanged();
			}
		}
		// The first call that asks for the loading view inflates the stub; later calls only make
		// the inflated view visible again.
		if (showLoading) {
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE) {
					loadingView.setVisibility(View.VISIBLE);
				}
			} else {
				if (loadingViewStub != null) {
					loadingView = (LinearLayout) loadingViewStub.inflate();
				}
			}
		}
		// The empty view is hidden while a request is pending; handleWorksResponse shows it again
		// only when the total is 0.
		if (emptyView != null && emptyView.getVisibility() != View.GONE) {
			emptyView.setVisibility(View.GONE);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("activity_id", activityInfo.id);
		params.put("order_type", orderType);
		params.put("page", page);
		// Pages hold 18 works, so a total of 40 takes three pages and page reaches 4 after the
		// third.
		params.put("rows", 18);
		sendBundleMessage(ApiRequests.ActivityApi.WorkList.buildBundle(params));
	}

	/**
	 * Asks for the user's own work only when a non-empty token is stored; otherwise no request
	 * goes out and the participate button is shown.
	 */
	private final void loadMyWork() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		if (!TextUtils.isEmpty(token)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("activity_id", activityInfo.id);
			sendBundleMessage(ApiRequests.ActivityApi.WorkByUser.buildBundle(params));
		} else {
			if (participateButton != null
					&& participateButton.getVisibility() != View.VISIBLE) {
				participateButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sends a delete request for myWork only when a token is stored; without one the tap does
	 * nothing.
	 */
	private final void deleteMyWork() {
		String token = preferences.getString("key_user_token", null);
		if (!TextUtils.isEmpty(token)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("work_id", myWork.id);
			sendBundleMessage(ApiRequests.ActivityApi.WorkDelete.buildBundle(params));
		}
	}

	/**
	 * On code 1 the participant list is reloaded and the mine page goes back to its join button.
	 */
	private final void handleDeleteResponse(Bundle data) {
		// The received array holds a status string in slot 0 and the body in slot 1; success needs
		// "200", a non-empty body and code 1. A toast shows in every case, even for null data.
		boolean flag = false;
		if (data != null) {
			String[] result = data.getStringArray("key_received_data");
			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					flag = new JSONObject(result[1]).getInt("code") == 1;
				} catch (JSONException e) {
					Log.e("rk", "can not parse delete: " + e.getMessage());
				}
			}
		}
		if (flag) {
			myWork = null;
			loadWorks(true, true);
			minePage.setDisplayedChild(0);
			if (participateButton != null
					&& participateButton.getVisibility() != View.VISIBLE) {
				participateButton.setVisibility(View.VISIBLE);
			}
		}
		Toast.makeText(this, flag ? R.string.action_success : R.string.action_failed,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides the loading view first, then parses one page of works and appends it to the shared
	 * list.
	 */
	private final void handleWorksResponse(Bundle data) {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
		ArrayList<ActivityItem> newWorks = new ArrayList<ActivityItem>();
		int totalWorks = 0;
		boolean flag = false;
		if (data != null) {
			String[] result = data
					.getStringArray("key_received_data");
			if (result[0].equals("200")
					&& AppUtils.isNotEmpty(result[1])) {
				try {
					JSONObject json = new JSONObject(result[1]);
					// Code 0 and any unknown code leave flag false, so they end in the
					// illegal-data toast just like a parse error.
					switch (json.getInt("code")) {
					case 0:
						break;
					case 1:
						if (json.has("total")) {
							totalWorks = json.getInt("total");
						}
						// Works are parsed only when total is above 0; entries for which
						// ActivityItem.parse returns null are skipped.
						if (totalWorks > 0 && json.has("works")) {
							JSONArray array = json.getJSONArray("works");
							for (int i = 0, size = array.length(); i < size; ++i) {
								ActivityItem item = ActivityItem
										.parse(array.getJSONObject(i));
								if (item != null) {
									newWorks.add(item);
								}
							}
						}
						flag = true;
						break;
					}
				} catch (JSONException e) {
					Log.e("rk",
							"can not parse all participants: " + e.getMessage());
				}
			}
		}
		// The refresh indicator is cleared on every reply, success or not, so the pull gesture
		// never stays stuck.
		participantGrid.onRefreshComplete();
		// lastPage is recomputed below even after a failure, when totalWorks is still 0; with an
		// empty list that makes it true.
		if (flag) {
			if (newWorks.size() > 0) {
				++page;
				works.addAll(newWorks);
				if (workAdapter != null) {
					workAdapter.notifyDataSetChanged();
				}
				// The toast fires only when the previous response had already loaded every work
				// (lastPage true) and at least two pages have been appended. With a total of 30 and
				// 18 rows per page, the first response leaves 18 of 30 loaded, so lastPage is
				// false. The second brings 12 more and sets lastPage true without a toast.
				if (lastPage && page > 2) {
					Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
							.show();
				}
			}
			if (totalWorks == 0 && emptyView != null
					&& emptyView.getVisibility() != View.VISIBLE) {
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT)
					.show();
		}
		// true once every work has been loaded
		lastPage = works.size() == totalWorks;
	}

	/**
	 * Parses the user's own work and switches the mine page between the join view and the work
	 * view.
	 */
	private final void handleMyWorkResponse(Bundle data) {
		boolean flag = false;
		if (data != null) {
			String[] result = data
					.getStringArray("key_received_data");
			if (result[0].equals("200")
					&& AppUtils.isNotEmpty(result[1])) {
				try {
					JSONObject json = new JSONObject(result[1]);
					switch (json.getInt("code")) {
					case 0:
						break;
					case 1:
						flag = true;
						// Code 1 counts as success even without a "work" field, and in that case
						// myWork keeps whatever value it held before.
						if (json.has("work")) {
							try {
								myWork = ActivityItem
										.parseLite(json
												.getJSONObject("work"));
							} catch (JSONException e) {
								Log.e("rk", "can not parse my activity: "
										+ e.getMessage());
							}
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse my activity: " + e.getMessage());
				}
			}
		}
		if (flag) {
			// The work view is shown only for a work with at least one image; otherwise the
			// participate button is offered.
			if (myWork != null && myWork.images != null
					&& myWork.images.size() > 0) {
				if (participateButton != null
						&& participateButton.getVisibility() != View.GONE) {
					participateButton.setVisibility(View.GONE);
				}
				minePage.setDisplayedChild(1);
				descText.setText(myWork.description);
				int imageSize = myWork.images.size();
				// The second thumbnail row is needed only past two images. Example: three images
				// make row two visible and fill views 0 to 2, leaving view 3 as it was.
				if (imageSize > 2 && imageRowTwo != null
						&& imageRowTwo.getVisibility() != View.VISIBLE) {
					imageRowTwo.setVisibility(View.VISIBLE);
				}
				for (int i = 0; i < imageSize && i < imageViews.length; ++i) {
					if (!TextUtils.isEmpty(myWork.images.get(i))
							&& imageViews[i] != null) {
						imageViews[i].setVisibility(View.VISIBLE);
						imageLoader.displayImage(myWork.images.get(i),
								imageViews[i]);
					}
				}
				// praiseFormat takes the vote count as its only argument.
				voteNumText.setText(String.format(praiseFormat, myWork.votedNum));
			} else {
				if (participateButton != null
						&& participateButton.getVisibility() != View.VISIBLE) {
					participateButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT)
					.show();
			if (participateButton != null
					&& participateButton.getVisibility() != View.VISIBLE) {
				participateButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only request codes 100, 101 and 104 with response code 1 count as a login; any other
	 * combination leaves the stored user untouched.
	 */
	private final void handleLoginResponse(int requestCode, Bundle data) {
		boolean flag = false;
		JSONObject json = null;
		if (data != null) {
			String[] result = data
					.getStringArray("key_received_data");
			if (result[0].equals("200")
					&& AppUtils.isNotEmpty(result[1])) {
				try {
					json = new JSONObject(result[1]);
					int code = json.getInt("code");
					switch (requestCode) {
					case 100:
						switch (code) {
						case 1:
							flag = true;
							break;
						}
						break;
					case 101:
						switch (code) {
						case 1:
							flag = true;
							break;
						}
						break;
					case 104:
						switch (code) {
						case 1:
							flag = true;
							break;
						}
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse login: " + e.getMessage());
				}
			}
		}
		if (flag) {
			// On success the user becomes current in the app singleton, and the user id and token
			// are committed to preferences so later token checks pass.
			UserInfo3 userInfo = UserInfo3.fromLoginJson(json);
			if (userInfo != null) {
				RedKangaroo.getInstance().setCurrentUser(userInfo);
				SharedPreferences.Editor editor = this.preferences.edit();
				editor.putString("key_default_user_id",
						userInfo.userId);
				editor.putString("key_user_token", userInfo.token);
				editor.commit();
				// Creates the user's folder under the base directory plus the directories AppUtils
				// returns for 3, 4, 5 and 8.
				AppUtils.makeDirectory(new File(
						AppUtils.getBaseDir(this), userInfo.userId));
				AppUtils.makeDirectory(AppUtils
						.getDirectory(this, 3));
				AppUtils.makeDirectory(AppUtils.getDirectory(this,
						4));
				AppUtils.makeDirectory(AppUtils.getDirectory(this,
						5));
				AppUtils.makeDirectory(AppUtils.getDirectory(this,
						8));
			}
		}
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	private static final class ActivityHandler extends Handler {
		private final WeakReference<ActivityDetailActivity> activityRef;

		/**
		 * Constructor of <code>ActivityHandler</code>
		 * 
		 */
		public ActivityHandler(ActivityDetailActivity activity) {
			activityRef = new WeakReference<ActivityDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityDetailActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// The request code is read from each message's data bundle and only used for
				// message 118.
				int requestCode = data
						.getInt("key_request_code");
				switch (msg.what) {
				// Message 141 refreshes both the work list with its loading view and the user's
				// own work.
				case 141:
					activity.loadWorks(true, true);
					activity.loadMyWork();
					break;
				case 118:
					// Request code 1802 is the work list, 1803 is the user's own work and 1806 the
					// deletion of it, matching the ApiRequests sent by loadWorks, loadMyWork and
					// deleteMyWork.
					if (requestCode == 1802) {
						activity.handleWorksResponse(data);
					} else if (requestCode == 1803) {
						activity.handleMyWorkResponse(data);
					} else if (requestCode == 1806) {
						activity.handleDeleteResponse(data);
					} else if (requestCode == 100
							|| requestCode == 101
							|| requestCode == 104) {
						// After any login reply the user's work is requested again; when no token
						// was stored this only shows the participate button.
						activity.handleLoginResponse(requestCode, data);
						activity.loadMyWork();
					}
					break;
				}
			}
		}
	}

}
