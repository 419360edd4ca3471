/*
 * Shows a paged, pull-to-refresh list of topics fetched through a bound message service. Requests
 * are built as Bundles by MotherboxApi and sent with sendBundleMessage, and replies come back to
 * MessageHandler, which sends list results to parseTopics and comment-send results to
 * onCommentSent. parseTopics merges each page into the shared topics list, advances pageCounter
 * and switches the loading, empty and error views. TopicAdapter draws rows from that same list,
 * and its buttons send collect requests or open the login or comment screens, while
 * RefreshListener and ItemClickListener drive paging and detail navigation. onCreate binds the
 * service and onDestroy unbinds it with the same tag and codes.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.LoginDialogActivity;
import com.melvera.redkangaroo.family.activity.TopicCommentSendActivity;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi;
import com.melvera.redkangaroo.family.model.Post;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.view.NestedGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllTopicsFragment extends BaseTopicFragment implements View.OnClickListener {

	public static final String TAG = AllTopicsFragment.class.getCanonicalName();

	/**
	 * Static handler that holds the fragment only weakly, so queued messages do not keep a
	 * destroyed fragment reachable.
	 */
	private MessageHandler handler;
	private ServiceConnection serviceConnection;
	/**
	 * The same array is passed when binding and when unbinding, so both calls see the same set of
	 * codes.
	 */
	private final int[] requestCodes = { 141, 117, 118, 172 };

	/**
	 * Read in onCreate and read again on favorite and comment clicks; it is null when no token is
	 * stored and is then sent as a null "token" param.
	 */
	String userToken;// 用户信息

	private TopicAdapter adapter;
	private PullToRefreshListView topicList;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout errorView;
	private LinearLayout emptyView;

	private Button refreshButton;
	/**
	 * Next page to request, starting at 1: it is reset to 1 for first-page loads and incremented
	 * only after a successful reply with at least one topic. After a first page of 8 topics it
	 * becomes 2, so a pull-up asks for page 2.
	 */
	private int pageCounter = 1;

	/**
	 * True once a reply holds fewer than 8 entries, which is the "rows" value sent with each
	 * request.
	 */
	private boolean lastPage = false;

	/**
	 * Set by RefreshListener before a RefreshTask starts, and read by that task to choose between
	 * reloading page 1 (true) and requesting the next page (false).
	 */
	boolean pullDown = false;
	/**
	 * The adapter holds this same instance, and ItemClickListener indexes into it, so every change
	 * here must be followed by notifyDataSetChanged for rows to match.
	 */
	final ArrayList<Post> topics = new ArrayList<Post>();

	private static final class MessageHandler extends Handler {

		private final WeakReference<AllTopicsFragment> fragmentRef;

		public MessageHandler(final AllTopicsFragment fragment) {
			fragmentRef = new WeakReference<AllTopicsFragment>(fragment);
		}

		@Override
		public void handleMessage(final Message msg) {
			// If the fragment has already been collected, the message is dropped.
			final AllTopicsFragment fragment = fragmentRef.get();
			if (fragment != null) {
				final Bundle data = msg.getData();
				// Read for every message but only used by the result case below.
				final int requestCode = data.getInt("key_request_code");
				switch (msg.what) {
					case 141:
						fragment.loadAllTopics3();
						break;

					// request result, dispatched by the original request code
					case 118:
						if (requestCode == 1300) {
							fragment.parseTopics(data);
						} else if (requestCode == 1306) {
							fragment.onCommentSent(data);
						}
						break;

					case 172:
						Log.d("rk", "all MSG_TOPIC_DATA_CHANGED");
						fragment.loadTopics(true);
						break;
				}

			}

		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleMessage runs on the thread that creates the handler, here the main thread, so
		// replies can touch views directly.
		handler = new MessageHandler(this);
		replyMessenger = new Messenger(handler);

		serviceConnection = new MessageServiceConnection(TAG, requestCodes);
		bindMessageService(getActivity(), serviceConnection);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userToken = prefs.getString("key_user_token", null);

		// The action is recorded with the user id when someone is logged in, or with a null id
		// otherwise.
		UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
		if (currentUser != null) {
			UserActionTask task = new UserActionTask(currentUser.userId, "妈妈社区_婴儿画报");
			task.start();
		} else {
			UserActionTask task = new UserActionTask(null, "妈妈社区_婴儿画报");
			task.start();
		}

	}

	@Override
	public View createView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		RelativeLayout v = (RelativeLayout) View.inflate(getActivity(), R.layout.all_topic, null);

		topicList = (PullToRefreshListView) v.findViewById(R.id.topic_list);
		topicList.setOnRefreshListener(new RefreshListener(this));

		loadingStub = (ViewStub) v.findViewById(R.id.loading_stub);
		errorView = (LinearLayout) v.findViewById(R.id.error_view);
		emptyView = (LinearLayout) v.findViewById(R.id.empty_view);
		refreshButton = (Button) v.findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);

		adapter = new TopicAdapter(getActivity(), topics);

		final ListView actualListView = topicList.getRefreshableView();

		actualListView.setDivider(this.getResources().getDrawable(R.drawable.divider));
		actualListView.setSelector(R.drawable.transparent_selector);

		actualListView.setAdapter(adapter);

		// BOTH enables pull-down, which reloads page 1, and pull-up, which requests the next page.
		topicList.setMode(PullToRefreshBase.Mode.BOTH);

		topicList.getLoadingLayoutProxy(true, false).setPullLabel("");
		topicList.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getString(R.string.down_loading));
		topicList.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getString(R.string.down_release_to_load));

		topicList.getLoadingLayoutProxy(false, true).setPullLabel("");
		topicList.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getString(R.string.up_loading));
		topicList.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getString(R.string.up_release_to_load));

		topicList.setOnItemClickListener(new ItemClickListener(this));

		return v;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindMessageService(getActivity(), serviceConnection, TAG, requestCodes);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_refresh:
				// The old rows are cleared and the adapter is told before reloading, so stale
				// topics are not shown under the loading view.
				topics.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				loadAllTopics3();
				break;
		}

	}

	// 加载所有主题
	private final void loadAllTopics3() {
		// Always starts over at page 1 and shows the loading view, unlike loadTopics, which leaves
		// the loading view alone.
		Log.d("rk", "all loadAllTopics()");
		showLoading();
		lastPage = false;
		pageCounter = 1;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", userToken);
		params.put("type", 2);
		params.put("page", pageCounter);
		// Page size; parseTopics compares against the same 8 to set lastPage, so change both
		// together.
		params.put("rows", 8);
		params.put("source", "婴儿画报");
		Bundle data = MotherboxApi.MotherboxThemeListN.buildBundle(true, params);
		sendBundleMessage(data);
	}

	private final void loadTopics(boolean isfis) {

		Log.d("rk", "yinger loadAllTopics(autoLoad)" + isfis);

		// With isfis false the current pageCounter is requested and lastPage is left unchanged.
		if (isfis) {
			lastPage = false;
			pageCounter = 1;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", userToken);
		params.put("type", 2);
		params.put("page", pageCounter);
		params.put("rows", 8);
		params.put("source", "婴儿画报");

		Bundle data = MotherboxApi.MotherboxThemeListN.buildBundle(isfis, params);
		sendBundleMessage(data);
	}

	private final void parseTopics(final Bundle data) {
		Log.d("rk", "yinger parseTopics");

		boolean clearFirst = false;
		boolean success = false;
		// This local list hides the PullToRefreshListView field of the same name within this
		// method.
		final ArrayList<Post> topicList = new ArrayList<Post>();
		if (data != null) {
			// When true, a successful non-empty page replaces the current topics instead of being
			// appended to them.
			clearFirst = data.getBoolean("key_flag");
			final String[] result = data.getStringArray("key_received_data");
			// Parsing only starts when result[0] is "200" and result[1] is not empty; any other
			// reply leaves success false.
			if (result[0].equals("200")
					&& AppUtils.isNotEmpty(result[1])) {
				// parse data
				try {
					final JSONObject jsonObject = new JSONObject(result[1]);
					// Only code 1 with a "themes" array counts as success; code 0, any other code,
					// a missing array or a parse exception all leave success false.
					int code = jsonObject.getInt("code");
					switch (code) {
						case 1:
							if (jsonObject.has("themes")) {
								final JSONArray userList = jsonObject.getJSONArray("themes");
								final int listSize = userList.length();
								for (int i = 0; i < listSize; i++) {
									// Topics that fail to parse are skipped, but listSize still
									// counts them for the lastPage test.
									final Post topic = Post.fromJson(userList.getJSONObject(i));
									if (topic != null) {
										topicList.add(topic);
									}
								}

								// A page of 5 sets lastPage to true; a full page of 8 sets it to
								// false even if the next page turns out to be empty.
								lastPage = listSize < 8;
								success = true;
							}
							break;
						case 0:
							break;
						default:
							break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse themes: " + e.getMessage());
				}
			}
		}

		// The loading view is hidden whatever the outcome, including failure.
		hideLoading();
		int count = topicList.size();
		if (success) {
			Log.d("rk", "All parseTopics mTopicCounter=" + pageCounter);
			// pageCounter still holds the page that was just requested, so the toast appears only
			// for page 2 or later. A first page of 3 topics sets lastPage without a toast.
			if (lastPage && pageCounter >= 2) {
				Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
			}

			// A successful but empty page leaves pageCounter unchanged and keeps the old topics
			// even when clearFirst is set.
			if (count > 0) {
				if (clearFirst) {
					topics.clear();
				}
				pageCounter++;
				Log.d("rk", "All parseTopics  mTopicCounter++;");
				topics.addAll(topicList);

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// With no topics, the empty view shows after success and the error view after failure;
		// once any topics are shown both are hidden, even if this reply failed.
		if (topics.size() == 0) {
			if (success) {
				if (emptyView != null) {
					if (emptyView.getVisibility() != View.VISIBLE) {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
				if (errorView != null) {
					if (errorView.getVisibility() != View.GONE) {
						errorView.setVisibility(View.GONE);
					}
				}
			} else {
				if (emptyView != null) {
					if (emptyView.getVisibility() != View.GONE) {
						emptyView.setVisibility(View.GONE);
					}
				}
				if (errorView != null) {
					if (errorView.getVisibility() != View.VISIBLE) {
						errorView.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			if (emptyView != null) {
				if (emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}
			}
			if (errorView != null) {
				if (errorView.getVisibility() != View.GONE) {
					errorView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * A reply with code 1 reloads the list from page 1; any failure changes nothing.
	 */
	private final void onCommentSent(final Bundle data) {
		boolean success = false;
		if (data != null) {
			final String[] result = data.getStringArray("key_received_data");
			if (result[0].equals("200")
					&& AppUtils.isNotEmpty(result[1])) {
				// parse data
				try {
					final JSONObject jsonObject = new JSONObject(result[1]);
					int code = jsonObject.getInt("code");
					switch (code) {
						case 1:
							success = true;
							break;
						default:
							break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse send comment: " + e.getMessage());
				}
			}
		}
		if (success) {
			loadTopics(true);
		}
	}

	/**
	 * The first call inflates the stub, which can only be inflated once, and keeps the result;
	 * later calls just make that view visible again.
	 */
	private final void showLoading() {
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

	/**
	 * Does nothing until showLoading has inflated the stub.
	 */
	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Inner class, so its click handler can update the fragment's userToken and call collectTopic,
	 * uncollectTopic and startActivity.
	 */
	public class TopicAdapter extends BaseAdapter implements View.OnClickListener {

		private ThemeActionHelper actionHelper;

		private final Context context;
		/**
		 * The fragment's topics list itself, so changes made there show up after
		 * notifyDataSetChanged.
		 */
		private final ArrayList<Post> topics;

		private final ImageLoader imageLoader = ImageLoader.getInstance();

		public TopicAdapter(final Context context, final ArrayList<Post> topics) {
			this.context = context;
			this.topics = topics;
		}

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row already carries its ViewHolder as its tag, so the view lookups run
			// only once per inflated row.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(context, R.layout.topic_theme_item, null);
				viewHolder = new ViewHolder();
				viewHolder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
				viewHolder.content = (TextView) convertView.findViewById(R.id.content);
				viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
				viewHolder.createTime = (TextView) convertView.findViewById(R.id.create_time);
				viewHolder.headPortrait = (ImageView) convertView.findViewById(R.id.headportrait);
				viewHolder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
				viewHolder.favoriteButton = (ImageView) convertView
						.findViewById(R.id.action_favorite);
				viewHolder.commentButton = (ImageView) convertView.findViewById(R.id.action_comment);
				viewHolder.imageContainer = (LinearLayout) convertView
						.findViewById(R.id.imageview);
				viewHolder.imageGrid = (NestedGridView) convertView.findViewById(R.id.image_grid);
				convertView.setTag(viewHolder);
			}

			final Post topic = topics.get(position);

			viewHolder.content.setText(Html.fromHtml(topic.content));
			viewHolder.userName.setText(topic.user != null ? topic.user.name : "");
			viewHolder.topicName.setText(topic.name);
			viewHolder.createTime.setText(DateFormatter.formatTime(topic.createTime));
			viewHolder.commentNum.setText(String.valueOf(topic.commentNum));
			// An isCollected value of 1 shows the favorite icon; any other value shows the
			// unfavorite icon.
			if (topic.isCollected == 1) {
				viewHolder.favoriteButton.setImageResource(R.drawable.ic_action_favorite);
			} else {
				viewHolder.favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
			}
			// Rows are recycled, so each bind stores the current position on both buttons for the
			// shared onClick to find the topic.
			viewHolder.favoriteButton.setTag(position);
			viewHolder.favoriteButton.setOnClickListener(this);
			viewHolder.commentButton.setTag(position);
			viewHolder.commentButton.setOnClickListener(this);

			// The portrait is loaded only when the topic has a user whose portrait is not the
			// string "null".
			if (topic.user != null && !(topic.user.portrait.equals("null")))
				imageLoader.displayImage(topic.user.portrait, viewHolder.headPortrait);

			// The image container is hidden for every row.
			viewHolder.imageContainer.setVisibility(View.GONE);

			return convertView;

		}

		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag();
			Post topic = topics.get(position);
			Intent intent = null;
			switch (view.getId()) {
				case R.id.action_favorite:
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					// The token is read again at click time, so a login after onCreate is seen;
					// this also updates the field that collectTopic and uncollectTopic send.
					userToken = prefs.getString("key_user_token", null);
					if (userToken != null) {
						if (topic.isCollected == 1) {
							uncollectTopic(topic.id);
						} else {
							collectTopic(topic.id);
						}
					} else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setClass(context, LoginDialogActivity.class);
						startActivity(intent);
					}
					break;
				case R.id.action_comment:
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					userToken = prefs.getString("key_user_token", null);
					if (userToken != null) {
						Log.d("rk", "action comment");
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setClass(context, TopicCommentSendActivity.class);
						// The comment screen gets the topic id plus the author's id and type as
						// the reply target.
						intent.putExtra("key_topic_id", topic.id);
						intent.putExtra("key_reply_to_user_id", topic.uid);
						intent.putExtra("key_reply_to_user_type", topic.utype);
						startActivity(intent);
					} else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setClass(context, LoginDialogActivity.class);
						startActivity(intent);
					}
					break;
			}

		}

		private final class ViewHolder {
			TextView topicName;
			TextView content;
			TextView userName;
			TextView createTime;
			ImageView headPortrait;
			TextView commentNum;
			ImageView favoriteButton;
			ImageView commentButton;
			LinearLayout imageContainer;
			NestedGridView imageGrid;
		}
	}

	/**
	 * Sends a list request in the background, waits 500 ms, then ends the pull-to-refresh
	 * animation on the main thread. The reply itself arrives separately through MessageHandler, so
	 * the animation stops after the fixed delay whether or not the reply has come.
	 */
	class RefreshTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(final Void... params) {
			return refreshData(params);
		}

		@Override
		protected void onPostExecute(final String result) {
			finishRefresh(result);
		}

		protected String refreshData(final Void... params) {
			// pullDown true reloads from page 1; false asks for pageCounter, the next page.
			loadTopics(pullDown);

			try {
				Thread.sleep(500);
			} catch (final InterruptedException e) {
			}
			return "";
		}

		protected void finishRefresh(final String result) {
			// Runs from onPostExecute, so the refresh view is told it is done on the main thread.
			topicList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends the userToken field as it stands; TopicAdapter.onClick reads it from preferences just
	 * before calling this.
	 */
	public void collectTopic(String themeId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", userToken);
		params.put("themeId", themeId);
		Bundle data = MotherboxApi.MotherboxCollectsAdd.buildBundle(params);
		sendBundleMessage(data);
	}

	public void uncollectTopic(String themeId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", userToken);
		params.put("themeId", themeId);
		Bundle data = MotherboxApi.MotherboxCollectsRemove.buildBundle(params);
		sendBundleMessage(data);
	}
}
