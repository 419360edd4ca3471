/*
 * Shows a paged, pull-to-refresh list of topics for one fixed source, loaded through the message
 * service. Requests go out as bundles via sendBundleMessage, and replies come back to
 * MessageHandler. MessageHandler sends them by message type and request code to parseTopics or
 * handleSendCommentResult. The topics list is shared by the fragment, its TopicAdapter and
 * TopicItemClickListener2. page and isLastPage track paging, and page only advances after a
 * successful reply that returns items. Pull gestures go through TopicRefreshListener, which sets
 * refreshFromTop and starts a RefreshTask. Favorite and comment taps send the user to login when
 * no token is stored.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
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
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCollectsAdd;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCollectsRemove;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxThemeListO;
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

public class TopicListFragment extends BaseTopicFragment implements View.OnClickListener {
	/**
	 * Used as the key when registering and unregistering this fragment's message codes with the
	 * service.
	 */
	public static final String className = TopicListFragment.class.getCanonicalName();

	private static final String PREF_USER_TOKEN = "key_user_token";
	/**
	 * Page size sent as rows. A reply with fewer themes than this marks the last page.
	 */
	private static final int TOPIC_ROWS = 8;

	private static final int MESSAGE_BUNDLE_TO_SERVER = 117;
	private static final int MESSAGE_BUNDLE_TO_CALLER = 118;
	private static final int MESSAGE_RELOAD = 141;
	private static final int MESSAGE_TOPIC_DATA_CHANGED = 172;
	private final int[] interestedMessages = { MESSAGE_RELOAD,
			MESSAGE_BUNDLE_TO_SERVER, MESSAGE_BUNDLE_TO_CALLER,
			MESSAGE_TOPIC_DATA_CHANGED };

	private ServiceConnection serviceConnection = new MessageServiceConnection(className,
			interestedMessages);

	private PullToRefreshListView topicListView;
	private MessageHandler handler;

	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout errorView;
	private LinearLayout emptyView;
	private Button refreshButton;

	private TopicAdapter adapter;

	/**
	 * Number of the next page to request. It starts at 1 and only advances when a reply adds
	 * topics.
	 */
	private int page = 1;
	private boolean isLastPage = false; 
	/**
	 * Read in onCreate and read again on every favorite or comment tap, so it can be null when no
	 * user is logged in.
	 */
	String token;
	boolean refreshFromTop = false;
	/**
	 * The same instance is handed to TopicAdapter, so any change here shows in the list after
	 * notifyDataSetChanged.
	 */
	final ArrayList<Post> topics = new ArrayList<Post>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order matters: the handler must exist before replyMessenger, and replyMessenger
		// before binding, because registration on connection sends replyMessenger as replyTo.
		handler = new MessageHandler(this);
		replyMessenger = new Messenger(handler);
		bindMessageService(getActivity(), serviceConnection);

		token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				PREF_USER_TOKEN, null);
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		// Logs the visit with the current user's id, or with null when nobody is logged in.
		if (user != null) {
			new UserActionTask(user.userId, "妈妈社区_幼儿画报").start();
		} else {
			new UserActionTask(null, "妈妈社区_幼儿画报").start();
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final RelativeLayout rootView = (RelativeLayout) View.inflate(getActivity(),
				R.layout.all_topic, null);
		topicListView = (PullToRefreshListView) rootView.findViewById(R.id.topic_list);
		topicListView.setOnRefreshListener(new TopicRefreshListener(this));
		loadingStub = (ViewStub) rootView.findViewById(R.id.loading_stub);
		errorView = (LinearLayout) rootView.findViewById(R.id.error_view);
		emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
		refreshButton = (Button) rootView.findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);

		// The adapter wraps the fragment's own topics list, not a copy.
		adapter = new TopicAdapter(getActivity(), topics);
		ListView listView = topicListView.getRefreshableView();
		Drawable divider = getResources().getDrawable(R.drawable.divider);
		listView.setDivider(divider);
		listView.setSelector(R.drawable.transparent_selector);

		listView.setAdapter(adapter);

		// BOTH turns on pull-down and pull-up, which reach onPullDownToRefresh and
		// onPullUpToRefresh in TopicRefreshListener.
		topicListView.setMode(PullToRefreshBase.Mode.BOTH);
		topicListView.getLoadingLayoutProxy(true, false).setPullLabel("");
		topicListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getString(R.string.down_loading));
		topicListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getString(R.string.down_release_to_load));
		topicListView.getLoadingLayoutProxy(false, true).setPullLabel("");
		topicListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getString(R.string.up_loading));
		topicListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getString(R.string.up_release_to_load));
		topicListView.setOnItemClickListener(new TopicItemClickListener2(this));

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bind in onCreate, so the service stops sending to this fragment once it
		// is destroyed.
		unbindMessageService(getActivity(), serviceConnection, className, interestedMessages);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_refresh:
			// The list is emptied and redrawn before the reload, so stale rows are gone while the
			// loading view shows.
			topics.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			loadFirstPage();
			break;
		}
	}

	/**
	 * Unlike loadTopics(true), this also shows the loading view. It always restarts at page 1 and
	 * passes true to buildBundle, so the result is treated as a fresh list.
	 */
	private final void loadFirstPage() {
		Log.d("rk", "all loadAllTopics()");
		showLoading();
		isLastPage = false;
		page = 1;

		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("type", 2);
		params.put("page", page);
		params.put("rows", TOPIC_ROWS);
		params.put("source", "幼儿画报"); 

		// If the service is not connected yet, nothing is sent and the loading view stays up until
		// some later reply hides it.
		sendBundleMessage(MotherboxThemeListO.buildBundle(true, params));
	}

	// autoLoad restarts paging from the first page
	private final void loadTopics(boolean autoLoad) {
		Log.d("rk", "all loadAllTopics(autoLoad)" + autoLoad);
		
		// With false, the current page value is requested, which is one past the last page that
		// returned items.
		if (autoLoad) {
			isLastPage = false;
			page = 1;
		}

		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("type", 2);
		params.put("page", page);
		params.put("rows", TOPIC_ROWS);
		params.put("source", "幼儿画报"); 

		sendBundleMessage(MotherboxThemeListO.buildBundle(autoLoad, params));
	}

	/**
	 * Treats a reply as successful only when result[0] equals "200", result[1] is not empty, the
	 * JSON code is 1, and a themes array is present. Any other reply leaves success false.
	 */
	private final void parseTopics(Bundle data) {
		Log.d("rk", "all parseTopics");
		boolean fromTop = false;
		boolean success = false;
		final ArrayList<Post> fetchedTopics = new ArrayList<Post>();

		if (data != null) {
			fromTop = data.getBoolean("key_flag");
			final String[] result = data.getStringArray("key_received_data");
			// This assumes key_received_data is present and has at least two entries.
			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					final JSONObject json = new JSONObject(result[1]);
					switch (json.getInt("code")) {
					case 1:
						if (json.has("themes")) {
							final JSONArray objects = json.getJSONArray("themes");
							final int size = objects.length();
							for (int i = 0; i < size; i++) {
								final Post topic = Post.fromJson(objects.getJSONObject(i));
								if (topic != null) {
									fetchedTopics.add(topic);
								}
							}
							// Uses the raw array length, before null Posts are dropped. With
							// TOPIC_ROWS 8, a reply of 8 themes keeps paging open and a reply of 5
							// marks the last page.
							isLastPage = size < TOPIC_ROWS;
							success = true;
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse themes: " + e.getMessage());
				}
			}
		}
		// The loading view is hidden whether the reply succeeded or failed.
		hideLoading();
		final int size = fetchedTopics.size();

		if (success) {
			Log.d("rk", "All parseTopics mTopicCounter="+page);
			// page still holds the page just requested, so the toast shows when the last page is
			// page 2 or later. A single short first page shows no toast.
			if (isLastPage && page >= 2) {
				Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
			}

			// An empty success neither clears the list, even with fromTop set, nor advances page.
			if (size > 0) {
				if (fromTop) {
					topics.clear();
				}
				page++;
				Log.d("rk", "All parseTopics  mTopicCounter++;");
				topics.addAll(fetchedTopics);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		// An empty list after a success shows the empty view, and after a failure the error view.
		// Once the list has items, both views are hidden, even after a failure.
		if (topics.size() == 0) {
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

	private final void handleSendCommentResult(Bundle data) {
		boolean success = false;
		if (data != null) {
			final String[] result = data.getStringArray("key_received_data");
			// Success requires a "200" result, a non-empty body and a JSON code of 1.
			if (result[0].equals("200") && AppUtils.isNotEmpty(result[1])) {
				try {
					final JSONObject json = new JSONObject(result[1]);
					switch (json.getInt("code")) {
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
			// A sent comment reloads from page 1, replacing the list without showing the loading
			// view.
			loadTopics(true);
		}
	}

	private final void showLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else if (loadingStub != null) {
			// A ViewStub can only be inflated once. The first call inflates it, which makes it
			// visible, and later calls just toggle loadingView.
			loadingView = (LinearLayout) loadingStub.inflate();
		}
	}

	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends a collect request with the current token. The Post's isCollected flag is not changed
	 * here.
	 */
	public void addFavorite(String topicId) {
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("themeId", topicId);
		final Bundle data = MotherboxCollectsAdd.buildBundle(params);
		sendBundleMessage(data);
	}

	/**
	 * The mirror of addFavorite for removing the topic from the user's collection.
	 */
	public void removeFavorite(String topicId) {
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("themeId", topicId);
		final Bundle data = MotherboxCollectsRemove.buildBundle(params);
		sendBundleMessage(data);
	}

	/**
	 * Rows read the list shared with the fragment. Because getItem returns null, click handlers
	 * index the list directly.
	 */
	public class TopicAdapter extends BaseAdapter implements View.OnClickListener {

		private final Context context;
		private final ImageLoader imageLoader = ImageLoader.getInstance();
		private final ArrayList<Post> topics;

		private ThemeActionHelper itemActionHandler;

		public TopicAdapter(Context context, ArrayList<Post> topics) {
			this.context = context;
			this.topics = topics;
		}

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TopicViewHolder holder = null;
			// A recycled row already holds its view holder in its tag, so the lookups below only
			// run for new rows.
			if (convertView != null) {
				holder = (TopicViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(this.context, R.layout.topic_theme_item, null);
				holder = new TopicViewHolder();

				holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
				holder.contentText = (TextView) convertView.findViewById(R.id.content);
				holder.userNameText = (TextView) convertView.findViewById(R.id.user_name);
				holder.createTimeText = (TextView) convertView.findViewById(R.id.create_time);
				holder.headPortraitView = (ImageView) convertView.findViewById(R.id.headportrait);
				holder.commentNumText = (TextView) convertView.findViewById(R.id.comment_num);
				holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.action_favorite);
				holder.commentIcon = (ImageView) convertView.findViewById(R.id.action_comment);
				holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.imageview);
				holder.imageGrid = (NestedGridView) convertView.findViewById(R.id.image_grid);

				convertView.setTag(holder);
			}

			final Post topic = topics.get(position);

			// Content is rendered as HTML, so tags in the topic text are shown as formatting, not
			// as raw text.
			holder.contentText.setText(Html.fromHtml(topic.content));
			// topic.user may be absent, in which case the name is left empty.
			holder.userNameText.setText(topic.user != null ? topic.user.name : "");
			holder.topicName.setText(topic.name);
			holder.createTimeText.setText(DateFormatter.formatTime(topic.createTime));
			holder.commentNumText.setText(String.valueOf(topic.commentNum));
			if (topic.isCollected == 1) {
				holder.favoriteIcon.setImageResource(R.drawable.ic_action_favorite);
			} else {
				holder.favoriteIcon.setImageResource(R.drawable.ic_action_unfavorite);
			}
			// The position tags are reset on every bind because rows are recycled, and onClick
			// uses them to find the topic.
			holder.favoriteIcon.setTag(Integer.valueOf(position));
			holder.favoriteIcon.setOnClickListener(this);

			holder.commentIcon.setTag(Integer.valueOf(position));
			holder.commentIcon.setOnClickListener(this);

			// The portrait is loaded only when a user exists and the portrait field is not the
			// literal string "null".
			if (topic.user != null && !topic.user.portrait.equals("null"))
				imageLoader.displayImage(topic.user.portrait, holder.headPortraitView);

			// preview images are not shown in this list
			holder.imageContainer.setVisibility(View.GONE);

			return convertView;
		}

		private final class TopicViewHolder {
			TextView topicName;
			TextView contentText;
			TextView userNameText;
			TextView createTimeText;
			ImageView headPortraitView;
			TextView commentNumText;
			ImageView favoriteIcon;
			ImageView commentIcon;
			LinearLayout imageContainer;
			NestedGridView imageGrid;
		}

		@Override
		public void onClick(View v) {
			// Reads back the position tag set in getView.
			final int position = (Integer) v.getTag();
			final Post topic = topics.get(position);
			switch (v.getId()) {
			case R.id.action_favorite:
				// Stores the token re-read from preferences in the fragment field, which
				// addFavorite and removeFavorite then send. A null token opens the login dialog
				// and stops.
				token = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
						PREF_USER_TOKEN, null);
				if (token == null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setClass(this.context, LoginDialogActivity.class);
					startActivity(i);
					return;
				}
				// Whether to remove or add the favorite depends on the row's current isCollected
				// value.
				if (topic.isCollected == 1) {
					removeFavorite(topic.id);
				} else {
					addFavorite(topic.id);
				}
				break;
			case R.id.action_comment:
				token = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
						PREF_USER_TOKEN, null);
				if (token == null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setClass(this.context, LoginDialogActivity.class);
					startActivity(i);
					return;
				}
				Log.d("rk", "action comment");
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setClass(this.context, TopicCommentSendActivity.class);
				// The comment screen replies to the topic's author, using the topic's uid and
				// utype.
				i.putExtra("key_topic_id", topic.id);
				i.putExtra("key_reply_to_user_id", topic.uid);
				i.putExtra("key_reply_to_user_type", topic.utype);
				startActivity(i);
				break;
			}

		}
	}

	/**
	 * Holds the fragment only through a weak reference, so queued service messages do not keep it
	 * alive. Messages that arrive after it is collected are dropped.
	 */
	private static final class MessageHandler extends Handler {
		private final WeakReference<TopicListFragment> activityRef;

		public MessageHandler(TopicListFragment activity) {
			activityRef = new WeakReference<TopicListFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TopicListFragment fragment = activityRef.get();
			if (fragment != null) {
				final Bundle data = msg.getData();
				final int code = data.getInt("key_request_code");

				switch (msg.what) {
				case MESSAGE_BUNDLE_TO_CALLER:
					// Replies are routed by request code: 1301 goes to parseTopics and 1306 to
					// handleSendCommentResult. Other codes are ignored.
					if (code == 1301) {
						fragment.parseTopics(data);
					} else if (code == 1306) {
						fragment.handleSendCommentResult(data);
					}
					break;
				case MESSAGE_RELOAD:
					// RELOAD shows the loading view and restarts at page 1, while a data-changed
					// message reloads page 1 without the loading view.
					fragment.loadFirstPage();
					break;
				case MESSAGE_TOPIC_DATA_CHANGED:
					Log.d("rk", "all MSG_TOPIC_DATA_CHANGED");
					fragment.loadTopics(true);
					break;
				}
			}
		}

	}
	/**
	 * Uses a raw AsyncTask. doInBackground only forwards to fetchTopics, and onPostExecute
	 * forwards to finishRefresh on the main thread.
	 */
	class RefreshTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchTopics((Void[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			this.finishRefresh((String)result);
		}

		protected String fetchTopics(Void... params) {
			// Only posts a message to the service from the background thread. The reply is handled
			// later by MessageHandler, not by this task.
			loadTopics(refreshFromTop);
			try {
				// The 500 ms pause sets how long the pull indicator stays before
				// onRefreshComplete, whether or not the reply has arrived.
				Thread.sleep(500L);
			}
			catch (InterruptedException ex) {}
			return "";
		}
		
		protected void finishRefresh(final String result) {
			// Runs on the main thread through onPostExecute, which is needed to update the list
			// view.
			TopicListFragment.this.topicListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
