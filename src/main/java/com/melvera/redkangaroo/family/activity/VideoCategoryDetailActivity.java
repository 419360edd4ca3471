/*
 * Shows one video category: a grid of its sub-categories above a pull-to-refresh grid of videos
 * loaded 18 at a time. onCreate reads the category id and name from the intent, binds to the
 * message service and wires up both grids. Requests go out through sendBundleMessage, and
 * VideoCategoryDetailHandler dispatches incoming messages by type and request code. A type-141
 * message starts loadSubCategories. parseCategories fills the category grid and then always calls
 * loadVideos, and parseVideos appends each page to the shared videos list while advancing page and
 * isLastPage.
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
import android.view.View.OnClickListener;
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
import com.melvera.redkangaroo.family.adapter.CoursewareCategoryAdapter;
import com.melvera.redkangaroo.family.adapter.VideoDetailAdapter;
import com.melvera.redkangaroo.family.model.CoursewareCategory;
import com.melvera.redkangaroo.family.model.MediaItem;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCategoryDetailActivity extends BaseActivity implements
		OnClickListener, OnRefreshListener<GridView> {

	public static final String CLASS_NAME = VideoCategoryDetailActivity.class
			.getCanonicalName();

	/**
	 * These message types are given both to the service connection and to the unbind in onDestroy.
	 * handleMessage acts on 141 and 118 only.
	 */
	private static final int[] MESSAGE_TYPES = { 141, 117, 118 };

	/**
	 * Holds the activity weakly so a queued message does not keep a destroyed activity reachable;
	 * messages that arrive after it is collected are dropped.
	 */
	private static final class VideoCategoryDetailHandler extends Handler {
		private final WeakReference<VideoCategoryDetailActivity> activityRef;

		public VideoCategoryDetailHandler(VideoCategoryDetailActivity activity) {
			this.activityRef = new WeakReference<VideoCategoryDetailActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final VideoCategoryDetailActivity activity = activityRef.get();
			if (activity != null) {
				final Bundle data = msg.getData();
				// Each handled message is expected to carry a Bundle. The request code decides
				// which parser reads a type-118 reply.
				final int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
				case 141:
					activity.loadSubCategories();
					break;
				case 118:
					Log.d("rk", "handlemesage requestcode =" + requestCode);
					switch (requestCode) {
					case 1601:
						activity.parseCategories(data);
						break;
					case 1602:
						// parseVideos uses the key_auto_load flag from the reply to choose between
						// hiding the loading view and ending the pull-to-refresh.
						activity.parseVideos(data.getBoolean("key_auto_load"), data);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	private String categoryName;
	private PullToRefreshGridView pullToRefreshGrid;
	private ViewStub loadingStub;
	CoursewareCategoryAdapter categoryAdapter;
	VideoDetailAdapter detailAdapter;
	private LinearLayout errorView;
	private LinearLayout emptyView;
	private LinearLayout loadingView;
	private Button refreshButton;
	private ImageButton backButton;
	private TextView titleView;
	private GridView categoryGridView;
	private VideoCategoryDetailHandler handler;
	String lastCategoryId = null;
	/**
	 * Videos shown in the lower grid. parseVideos appends each successful page, and nothing in
	 * this class clears the list.
	 */
	final ArrayList<MediaItem> videos = new ArrayList<MediaItem>();
	/**
	 * Next page number to request. Only parseVideos advances it, and only after a page that
	 * yielded at least one video.
	 */
	int page = 1;
	/**
	 * Set from each parsed reply. Once it is true, pull-to-refresh only shows the last-page toast,
	 * while automatic loads still send a request.
	 */
	boolean isLastPage = false;
	/**
	 * Sub-categories shown in the upper grid, replaced wholesale by parseCategories. Index 0 is
	 * the "all" entry, which has no field set besides its name.
	 */
	final ArrayList<CoursewareCategory> categories = new ArrayList<CoursewareCategory>();
	/**
	 * The category id this instance uses for its requests.
	 */
	String categoryId;

	/**
	 * Built with the same class name and message types that onDestroy passes to
	 * unbindFromMessageService.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CLASS_NAME, MESSAGE_TYPES);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_categroy_detail);
		Intent intent = getIntent();

		if (intent != null) {
			categoryId = intent.getStringExtra("key_video_category_id");
			categoryName = intent.getStringExtra("key_video_category_name");
		}

		// A missing or empty id or name shows a not-found toast and finishes before the handler,
		// the service binding or any view is set up.
		if (categoryId == null || categoryId.length() == 0) {
			Toast.makeText(this, R.string.not_found, Toast.LENGTH_SHORT)
					.show();
			this.finish();
			return;
		}

		if (categoryName == null || categoryName.length() == 0) {
			Toast.makeText(this, R.string.not_found, Toast.LENGTH_SHORT)
					.show();
			this.finish();
			return;
		}

		handler = new VideoCategoryDetailHandler(this);
		// replyMessenger wraps the handler, so messages sent to it are delivered to
		// VideoCategoryDetailHandler.handleMessage.
		replyMessenger = new Messenger(handler);

		bindToMessageService(serviceConnection);

		titleView = (TextView) findViewById(R.id.detail_title);
		titleView.setText(categoryName);

		categoryGridView = (GridView) findViewById(R.id.category_gridview);

		categoryAdapter = new CoursewareCategoryAdapter(this, categories);

		categoryGridView.setAdapter(categoryAdapter);

		categoryGridView.setOnItemClickListener(new VideoCategoryItemClickListener(this));

		detailAdapter = new VideoDetailAdapter(this, videos);

		pullToRefreshGrid = (PullToRefreshGridView) findViewById(R.id.ptr_detail);
		pullToRefreshGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, false));

		pullToRefreshGrid.setOnRefreshListener(this);

		GridView gv = pullToRefreshGrid.getRefreshableView();

		gv.setAdapter(detailAdapter);

		gv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				false, false));
		gv.setOnItemClickListener(new VideoCategoryVideoClickListener(this));

		loadingStub = (ViewStub) findViewById(R.id.loading_detail_stub);
		errorView = (LinearLayout) findViewById(R.id.error_detail_view);
		emptyView = (LinearLayout) findViewById(R.id.empty_detail_view);

		refreshButton = (Button) findViewById(R.id.action_refresh_detail);
		refreshButton.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		// Starts a UserActionTask with the signed-in user's id, or with null when getCurrentUser
		// returns nobody.
		UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
		if (currentUser != null) {
					new UserActionTask(currentUser.userId,"视频分类详情").start();
		} else {
					new UserActionTask(null,"视频分类详情").start();
		}
	}

	/**
	 * Shows the loading view, hides the error and empty views, and requests the children of
	 * categoryId (sent as pid) with the stored user token. handleMessage routes the reply to
	 * parseCategories by request code.
	 */
	private final void loadSubCategories() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else if (loadingStub != null) {
			// ViewStub.inflate works only once, so the inflated layout is kept in loadingView and
			// reused; inflating also makes it visible.
			loadingView = (LinearLayout) loadingStub.inflate();
		}

		if (errorView != null && errorView.getVisibility() != View.GONE) {
			errorView.setVisibility(View.GONE);
		}

		if (emptyView != null && emptyView.getVisibility() != View.GONE) {
			emptyView.setVisibility(View.GONE);
		}

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The token is null when none is stored, and it is sent as is.
		String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("pid", categoryId);
		Bundle data = ApiRequests.VideoApi.ResVideoCategoryList
				.buildBundle(params);

		sendBundleMessage(data);
	}

	/**
	 * Turns a reply into a sub-category list. Success needs receivedData[0] equal to "200", a
	 * non-empty body, code 1 and a resvideocategories array. Any other outcome, including a
	 * JSONException, leaves success false.
	 */
	private final void parseCategories(Bundle data) {
		boolean success = false;
		List<CoursewareCategory> subCategories = new ArrayList<CoursewareCategory>();

		if (data != null) {
			String[] receivedData = data.getStringArray("key_received_data");

			if (receivedData[0].equals("200")) {
				if (AppUtils.isNotEmpty(receivedData[1])) {
					try {
						JSONObject jsonObject = new JSONObject(receivedData[1]);
						switch (jsonObject.getInt("code")) {
						case 0:
							break;
						case 1:
							if (jsonObject.has("resvideocategories")) {
								JSONArray categoryList = jsonObject
										.getJSONArray("resvideocategories");
								int length = categoryList.length();

								// A synthetic "all" entry is always put first, so a reply with
								// three categories yields a list of four.
								CoursewareCategory allCategory = new CoursewareCategory();
								allCategory.name = this.getResources().getString(
										R.string.all);
								subCategories.add(allCategory);
								for (int i = 0; i < length; i++) {
									CoursewareCategory category = CoursewareCategory
											.fromJson(categoryList.getJSONObject(i));
									// Entries for which fromJson returns null are skipped.
									if (category != null) {
										subCategories.add(category);
									}
								}

								success = true;
							}

							break;
						default:
							break;
						}
					} catch (JSONException e) {
						Log.e("rk",
								"can not parse second courseware category: "
										+ e.getMessage());
					}
				}
			}
		}

		parseCategories(success, subCategories);
	}

	/**
	 * Every branch ends by loading videos of categoryId with autoLoad true. The grid shows the
	 * list only when it holds at least one real sub-category besides "all"; otherwise the grid is
	 * emptied, and on failure it keeps its old contents.
	 */
	private final void parseCategories(boolean success, List<CoursewareCategory> subCategories) {
		if (success) {
			if (subCategories.size() > 1) {
				categories.clear();
				categories.addAll(subCategories);
				categoryAdapter.notifyDataSetChanged();
				categoryGridView.setSelection(0);
				loadVideos(true, categoryId);
			} else {
				categories.clear();
				categoryAdapter.notifyDataSetChanged();
				loadVideos(true,categoryId);
			}
		} else {
			loadVideos(true,categoryId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds with the same name and message types used to build serviceConnection.
		unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_TYPES);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			this.finish();
			break;
		case R.id.action_refresh_detail:
			// The refresh button reloads as an automatic load, which bypasses the last-page check
			// in loadVideos.
			loadVideos(true,categoryId);
			break;
		}
	}

	/**
	 * Requests the current page of up to 18 videos for the given category; the parameter shadows
	 * the field, so the caller chooses the category. autoLoad is true for button and category
	 * loads, false for pull-to-refresh, and it goes into the request bundle.
	 */
	final void loadVideos(boolean autoLoad, String categoryId) {
		Log.e("rk", "loadCategoryDetail -> categoryId=: "+categoryId);

		// On a pull-to-refresh after the last page, no request is sent: the toast shows and the
		// refresh indicator is stopped so it does not keep spinning.
		if (isLastPage && !autoLoad) {
			Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
					.show();
			pullToRefreshGrid.onRefreshComplete();
			return;
		}

		// Only automatic loads show the full loading view; pull-to-refresh relies on the grid's
		// own indicator.
		if (autoLoad) {
			if (loadingView != null) {
				if (loadingView.getVisibility() != View.VISIBLE) {
					loadingView.setVisibility(View.VISIBLE);
				}
			} else if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}

		if (emptyView != null && emptyView.getVisibility() != View.GONE) {
			emptyView.setVisibility(View.GONE);
		}

		if (errorView != null && errorView.getVisibility() != View.GONE) {
			errorView.setVisibility(View.GONE);
		}

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("cid", categoryId);
		params.put("page", page);
		// The page size of 18 must match the threshold parseVideos uses to detect the last page.
		params.put("rows", 18);
		params.put("asc", "false");
		Log.e("rk", "loadCategoryDetail -> getData ");
		Bundle postData = ApiRequests.VideoApi.ResVideoByCategory
				.buildBundle(autoLoad, params);

		sendBundleMessage(postData);
	}

	/**
	 * Parses a video page reply with the same checks as parseCategories (status "200", non-empty
	 * body, code 1, a videos array); code 0 also shows a fetch-failed toast. Items go into a local
	 * list that shadows the field and are appended to this.videos only on success.
	 */
	private final void parseVideos(boolean autoLoad, Bundle data) {
		boolean success = false;
		Log.e("rk", "parseCategoryDetail -> autoLoad: "+autoLoad);
		List<MediaItem> videos = new ArrayList<MediaItem>();
		if (data != null) {
			String[] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200")) {
				if (AppUtils.isNotEmpty(receivedData[1])) {
					try {
						JSONObject jsonObject = new JSONObject(receivedData[1]);
						switch (jsonObject.getInt("code")) {
						case 0:
							Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT)
									.show();
							break;
						case 1:
							if (jsonObject.has("videos")) {
								JSONArray list = jsonObject
										.getJSONArray("videos");
								int length = list.length();
								for (int i = 0; i < length; i++) {
									MediaItem item = MediaItem
											.fromJson(list.getJSONObject(i));
									if (item != null) {
										videos.add(item);
									}
								}

								// a page shorter than the requested 18 rows is the last one
								isLastPage = length < 18;

								success = true;
							}

							break;
						default:
							break;
						}
					} catch (JSONException e) {
						Log.e("rk", "can not parse book category detail: "
								+ e.getMessage());
					}
				}
			}
		}

		// The loading view is hidden only for automatic loads, matching the cases where loadVideos
		// showed it.
		if (autoLoad) {
			if (loadingView != null && loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}

		if (success) {
			// An empty successful page leaves page unchanged, so the next load asks for the same
			// page again.
			if (videos.size() > 0) {
				page++;
				this.videos.addAll(videos);
				if (detailAdapter != null) {
					detailAdapter.notifyDataSetChanged();
				}
			}

			// The toast needs more than one loaded page. A first page of 7 moves page from 1 to 2
			// and stays silent, while a short second page moves it to 3 and shows the toast.
			if (isLastPage && page > 2) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
						.show();
			}

			// With videos present, both the empty and error views are hidden; with none, the empty
			// view is shown instead.
			if (this.videos.size() > 0) {
				if (emptyView != null && emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}

				if (errorView != null && errorView.getVisibility() != View.GONE) {
					errorView.setVisibility(View.GONE);
				}
			} else {
				if (emptyView != null
						&& emptyView.getVisibility() != View.VISIBLE) {
					emptyView.setVisibility(View.VISIBLE);
				}

				if (errorView != null && errorView.getVisibility() != View.GONE) {
					errorView.setVisibility(View.GONE);
				}
			}
		} else {
			// On failure, the error view appears only when nothing has been loaded yet, so earlier
			// pages stay on screen after a later page fails.
			if (this.videos.size() == 0) {
				if (emptyView != null && emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}

				if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
					errorView.setVisibility(View.VISIBLE);
				}
			}
		}

		// A pull-to-refresh ends here whether or not parsing succeeded; the early return in
		// loadVideos is the only other place that ends one.
		if (!autoLoad) {
			pullToRefreshGrid.onRefreshComplete();
		}
	}

	/**
	 * Pulling the video grid loads the next page rather than restarting from the first.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		switch (refreshView.getId()) {
		case R.id.ptr_detail:
			loadVideos(false,categoryId);
			break;
		}
	}
}
