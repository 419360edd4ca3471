/*
 * Shows a pull-to-refresh list of community topics fetched page by page, eight rows at a time,
 * through a message service the activity binds to in onCreate and unbinds from in onDestroy.
 * Requests go out as bundles through sendBundleMessage, and replies come back as Messages to
 * TopicHandler. Depending on the message and request code, the handler parses a page into the
 * shared topics list, reloads after a comment, or restarts loading. TopicAdapter draws that same
 * topics list, and its favorite and comment buttons either open the login dialog or send favorite
 * requests or open the comment screen. pageIndex and isLastPage carry paging state across calls,
 * and a refresh resets both.
 */
package com.melvera.redkangaroo.family.activity;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCollectsAdd;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCollectsRemove;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxThemeListH2;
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

/**
 * 全部话题页面 
 *
 */
public class AllTopicActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Passed together with messageCodes when binding and unbinding the service connection.
	 */
	public static final String CANONICAL_NAME = AllTopicActivity.class
			.getCanonicalName();
	
	/**
	 * Requests topics off the UI thread, then sleeps at least 500 ms so the pull-to-refresh
	 * indicator stays up for half a second before onRefreshComplete hides it.
	 */
	class TopicRefreshTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			
			// With autoLoad false, pageIndex is not reset, so the page after the last loaded one
			// is requested.
			loadTopics(autoLoad);
			final int minShowTime = 500; //at least 500 millis
			try {
				Thread.sleep(minShowTime);
			} catch (InterruptedException e) {
			}
			return "";
		}
		
		protected void onRefreshDone(String result) {
			topicList.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onPostExecute(String result) {			
			// onPostExecute runs on the UI thread, which onRefreshComplete needs because it
			// touches views.
			onRefreshDone(result);
		}
	}
	

	private PullToRefreshListView topicList;
	private LinearLayout loadingView;
	private ViewStub  loadingStub;
	private LinearLayout errorView;
	private LinearLayout emptyView;
	private Button refreshButton;
	private ImageButton backButton;
	private TopicAdapter topicAdapter;
	/**
	 * Null means no logged-in user; the value is sent as "token" with every request, and adapter
	 * clicks re-read it from preferences.
	 */
	String userToken;

	/**
	 * Codes registered with the service for this activity; TopicHandler acts on 141, 172 and 118,
	 * and any other code falls through its switch unhandled.
	 */
	private final int[] messageCodes = new int[] {
		141,
		117,
		118,
		172};
	private TopicHandler handler;
	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CANONICAL_NAME, messageCodes);
	/**
	 * Next page to request, starting at 1; reset to 1 on refresh and advanced by parseTopics after
	 * each successful non-empty page.
	 */
	private int pageIndex = 1;
	/**
	 * Set when a reply holds fewer than 8 themes; in this class it is read only for the last-page
	 * toast.
	 */
	private boolean isLastPage = false;

	boolean autoLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_topic_layout);

		// The handler must exist before the Messenger wraps it and before binding, so messages
		// sent through replyMessenger are handled by TopicHandler on this thread.
		handler = new TopicHandler(this);
		replyMessenger = new Messenger(handler);
		bindToMessageService(serviceConnection);

		userToken = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("key_user_token", null);

		// Records a user action: with the user id when a profile exists, otherwise with a null id
		// and a fixed label.
		UserInfo3 userProfile = RedKangaroo.getInstance().getCurrentUser();
		if (userProfile != null) {
			new UserActionTask(userProfile.userId, "").start();
		} else {
			new UserActionTask(null, "妈妈社区全部话题").start();

		}
		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		
		topicList = (PullToRefreshListView) findViewById(R.id.topic_list);
		topicList.setOnRefreshListener(new AllTopicRefreshListener(this));
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		errorView = (LinearLayout) findViewById(R.id.error_view);
		emptyView = (LinearLayout)findViewById(R.id.empty_view);
		refreshButton = (Button)findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);

		// topics is an instance field initialised before onCreate runs, so it is non-null here;
		// the adapter shares this list object, so parseTopics changes appear after
		// notifyDataSetChanged.
		topicAdapter = new TopicAdapter(this, topics);
		ListView list = topicList.getRefreshableView();
		list.setDivider(getResources().getDrawable(R.drawable.divider));
		list.setSelector(R.drawable.transparent_selector);
		list.setAdapter(topicAdapter);
		// BOTH enables pulling from the top and the bottom; the header proxy is (true, false) and
		// the footer proxy (false, true).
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
		
		topicList.setOnItemClickListener(new AllTopicItemClickListener(this));
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unbinds with the same connection, name and codes used in onCreate.
		unbindFromMessageService(serviceConnection, CANONICAL_NAME, messageCodes);
	}


	final ArrayList<Post> topics = new ArrayList<Post>();

	/**
	 * Static with a weak reference, so queued messages do not keep a destroyed activity alive.
	 */
	private static final class TopicHandler extends Handler {
		private final WeakReference<AllTopicActivity> activityRef;

		public TopicHandler(AllTopicActivity activity) {
			this.activityRef = new WeakReference<AllTopicActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AllTopicActivity activity = activityRef.get();
			// Messages arriving after the activity has been collected are dropped.
			if (activity == null) return;

			final Bundle data = msg.getData();
			// Only used for message 118, where it selects the kind of reply.
			final int requestCode = data.getInt("key_request_code");

			switch (msg.what) {
			// 141 restarts from page 1 and shows the loading view; 172 also restarts from page 1
			// but without the loading view.
			case 141:
				activity.reloadTopics();
				break;
			case 172:
				activity.loadTopics(true);
				break;
			case 118:
				// 1299 replies are parsed as a page of themes, 1306 as a comment result, and 1316
				// triggers a reload from page 1.
				if (requestCode == 1299) {
					activity.parseTopics(data);
				} else if (requestCode == 1306) {
					activity.handleCommentSent(data);	
				} else if (requestCode == 1316) {
					activity.loadTopics(true);
				}
				break;
			}
		}
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;		
		case R.id.action_refresh:
			// Empties the list at once so old rows vanish while page 1 loads; parseTopics then
			// decides between the empty and error views.
			topics.clear();
			if (topicAdapter != null) {
				topicAdapter.notifyDataSetChanged();
			}
			reloadTopics();
			break;
		}
	}

	/**
	 * Inner, non-static class, so it can call getResources and startActivity, write the activity's
	 * userToken and call addFavorite and removeFavorite.
	 */
	public class TopicAdapter extends BaseAdapter implements View.OnClickListener {

		private final ImageLoader imageLoader = ImageLoader.getInstance();
		
		private final Context context;
		private final ArrayList<Post> topics;
		private ThemeActionHelper themeHelper;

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows already carry their ViewHolder in the tag set below, which avoids
			// repeating findViewById.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(context, R.layout.topic_theme_item,
						null);
				holder = new ViewHolder();
				holder.tv_topic_name = (TextView) convertView
						.findViewById(R.id.topic_name);
				holder.tv_theme_content = (TextView) convertView
						.findViewById(R.id.content);
				holder.tv_user_name = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.tv_post_time = (TextView) convertView.findViewById(R.id.create_time);
				holder.i_user_avatar = (ImageView) convertView
						.findViewById(R.id.headportrait);
				holder.tv_comment_count = (TextView) convertView
						.findViewById(R.id.comment_num);
				holder.tv_read_count = (TextView) convertView
						.findViewById(R.id.read_num);
				holder.action_favorite = (ImageView) convertView
						.findViewById(R.id.action_favorite);
				holder.action_comment = (ImageView) convertView
						.findViewById(R.id.action_comment);
				holder.linear_image = (LinearLayout) convertView
						.findViewById(R.id.imageview);
				holder.img_grid = (NestedGridView) convertView
						.findViewById(R.id.image_grid);

				convertView.setTag(holder);
			}

			Post topic = topics.get(position);
			// The literal text "null" is treated like a missing description and shows empty.
			if (topic.description != null && !topic.description.equals("null")) {
				holder.tv_theme_content.setText(Html.fromHtml(topic.description));
			} else {
				holder.tv_theme_content.setText("");
			}
			holder.tv_user_name.setText(topic.user != null ? topic.user.name : "");
			holder.tv_topic_name.setText(topic.name);
			holder.tv_post_time.setText(DateFormatter.formatTime(topic.createTime));
			holder.tv_comment_count.setText(String.valueOf(topic.commentNum));
			// read_num is a format string filled with readNum.
			holder.tv_read_count.setText(String.format(
					getResources().getString(R.string.read_num),
					topic.readNum));
			// Only isCollected == 1 shows the favorite icon; any other value shows the unfavorite
			// icon.
			if (topic.isCollected == 1) {
				holder.action_favorite
						.setImageResource(R.drawable.ic_action_favorite);
			} else {
				holder.action_favorite
						.setImageResource(R.drawable.ic_action_unfavorite);
			}
			// The position is stored again on every bind because rows are recycled; onClick reads
			// it back to find the topic.
			holder.action_favorite.setTag(position);
			holder.action_favorite.setOnClickListener(this);
			holder.action_comment.setTag(position);
			holder.action_comment.setOnClickListener(this);
			
			// The avatar falls back to the default icon when there is no user or the portrait is
			// the string "null".
			if ((topic.user != null) && (!topic.user.portrait.equals("null"))) {
				imageLoader.displayImage(topic.user.portrait, holder.i_user_avatar);
			} else {
				holder.i_user_avatar.setImageResource(R.drawable.default_icon);
			}
			
			// The image strip is hidden on every row, and the grid is not filled here.
			holder.linear_image.setVisibility(View.GONE);

			return convertView;
		}

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Post topic = topics.get(position);
			switch (v.getId()) {
			case R.id.action_favorite:
				// Reads the token at click time so a login made after onCreate counts; it writes
				// the activity's field, which addFavorite and removeFavorite then send.
				userToken = PreferenceManager.getDefaultSharedPreferences(
						context).getString("key_user_token",
						null);
				if (userToken == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context, LoginDialogActivity.class);
					startActivity(intent);
				} else {
					// Toggles based on the current flag; nothing here changes isCollected, so the
					// icon stays as it is until topics are reloaded.
					if (topic.isCollected == 1) {
						removeFavorite(topic.id);
					} else {
						addFavorite(topic.id);	
					}					
				}
				break;

			case R.id.action_comment:
				userToken = PreferenceManager.getDefaultSharedPreferences(
						context).getString("key_user_token",
						null);
				if (userToken == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context, LoginDialogActivity.class);
					startActivity(intent);
				} else {
					Log.d("rk","action comment");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context, TopicCommentSendActivity.class);
					// Sends the topic id and its author's uid and utype to the comment screen.
					intent.putExtra("key_topic_id",
							topic.id);
					intent.putExtra("key_reply_to_user_id", topic.uid);
					intent.putExtra("key_reply_to_user_type", topic.utype);
					
					startActivity(intent);
				}
				break;
			}
		}
		private final class ViewHolder {
			TextView tv_topic_name;
			TextView tv_theme_content;
			TextView tv_user_name;
			TextView tv_post_time;
			ImageView i_user_avatar;
			TextView tv_comment_count;
			TextView tv_read_count;
			ImageView action_favorite;
			ImageView action_comment;
			LinearLayout linear_image;
			NestedGridView img_grid;
		}
	}

	/**
	 * Same request as loadTopics(true) but also shows the loading view, and always passes true as
	 * the flag.
	 */
	private final void reloadTopics() {
		Log.d("rk", "all loadAllTopics()");
		showLoading();
		isLastPage = false;
		pageIndex = 1;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", userToken);
		params.put("type", 2);
		params.put("page", pageIndex);
		// 8 rows must match the fewer-than-8 last-page check in parseTopics.
		params.put("rows", 8);
		sendBundleMessage(MotherboxThemeListH2.buildBundle(true, params));
	}

	/**
	 * With refresh true, paging restarts at page 1; otherwise pageIndex already points past the
	 * last loaded page. The refresh value is handed to buildBundle.
	 */
	private final void loadTopics(boolean refresh) {
		Log.d("rk", "all loadAllTopics(autoLoad)" + refresh);
		if (refresh) {
			isLastPage = false;
			pageIndex = 1;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", this.userToken);
		params.put("type", 2);
		params.put("page", pageIndex);
		params.put("rows", 8);
		sendBundleMessage(MotherboxThemeListH2.buildBundle(refresh, params));
	}

	/**
	 * Expects key_received_data as a status string and a JSON body; result becomes true only for
	 * status "200", a non-empty body, code 1 and a "themes" array.
	 */
	private final void parseTopics(Bundle data) {
		Log.d("rk", "all parseTopics");
		boolean result = false;
		boolean append = false;
		final ArrayList<Post> data_topics = new ArrayList<Post>();
		if (data != null) {
			// When key_flag is true, topics is cleared before the new page is added, so the page
			// replaces the list instead of extending it.
			append = data.getBoolean("key_flag");
			String ret[] = data.getStringArray("key_received_data");
			if (ret[0].equals("200") && AppUtils.isNotEmpty(ret[1])) {
				try {
					JSONObject json = new JSONObject(ret[1]);
					final int code = json.getInt("code");
					if (code == 1) {
						if (json.has("themes")) {
							final JSONArray array = json.getJSONArray("themes");
							final int len = array.length();
							for (int i = 0; i < len; i++) {
								// Entries for which fromJson returns null are skipped.
								final Post topic = Post.fromJson(array.getJSONObject(i));
								if (topic != null) {
									data_topics.add(topic);
								}
							}
							result = true;
							// With 8 rows per page, a reply of 5 themes marks the last page and a
							// reply of 8 does not.
							isLastPage = (len < 8);
						}
					}
				} catch (Exception excp) {
					Log.e("rk",
							"can not parse themes: " + excp.getMessage());
				}
			}
		}
		// The loading view is hidden on failure as well as on success.
		hideLoading();
		final int topic_count = data_topics.size();
		Log.d("rk","All parseTopics mTopicCounter="+pageIndex+"size ="+topic_count);
		if (result) {
			Log.d("rk","All parseTopics mTopicCounter="+pageIndex+"size ="+topic_count);
			
			// pageIndex has not yet advanced for this reply, so a value of 2 or more means this
			// was page 2 or later; a short first page shows no toast.
			if (isLastPage && (pageIndex >= 2)) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
						.show();
			}
			if (topic_count > 0) {
				if (append) {
					topics.clear();
				}
				
				// For page 1, stores the first topic's id in preferences under
				// key_the_first_bbs_id.
				if(pageIndex == 1){
					String firstId = data_topics.get(0).id;
					SharedPreferences shared = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = shared.edit();
					editor.putString("key_the_first_bbs_id", firstId);
					editor.commit();
					Log.d("liuyg", "aaaabbsid ="+firstId);
				}
				// Advances only after a successful reply with at least one topic; an empty success
				// leaves the page unchanged.
				pageIndex++;
				Log.d("liuyg", "All parseTopics  mTopicCounter="+pageIndex);

				Log.d("rk","All parseTopics  mTopicCounter++;");
				topics.addAll(data_topics);
				if (topicAdapter != null) {
					topicAdapter.notifyDataSetChanged();
				}
			}
		}
		// Empty list after success shows the empty view, and empty list after failure shows the
		// error view; a non-empty list hides both, even when this request failed, so earlier rows
		// stay.
		if (topics.size() == 0) {
			if (result) {
				if (emptyView!= null && emptyView.getVisibility() != View.VISIBLE) {
					emptyView.setVisibility(View.VISIBLE);
				}
				
				if (errorView != null && errorView.getVisibility() != View.GONE) {
					errorView.setVisibility(View.GONE);
				}
			} else {
				if (emptyView != null && emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}
				if (errorView!= null && errorView.getVisibility() != View.VISIBLE) {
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
	 * When the reply has status "200" and code 1, reloads from page 1 without showing the loading
	 * view.
	 */
	private final void handleCommentSent(Bundle data) {
		boolean result = false;
		if (data != null) {
			String ret[] = data.getStringArray("key_received_data");
			if (ret[0].equals("200") && AppUtils.isNotEmpty(ret[1])) {
				try {
					JSONObject json = new JSONObject(ret[1]);
					final int code = json.getInt("code");
					if (code == 1) {
						result = true;
					}
				} catch (Exception e) {
					Log.e("rk",
							"can not parse send comment: " + e.getMessage());
				}
			}
		}
		if (result) {
			loadTopics(true);
		}
	}

	/**
	 * The first call inflates the stub, which makes it visible; loadingView is then non-null, so
	 * the stub is inflated only once and later calls just toggle visibility.
	 */
	private final void showLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}else if(loadingStub !=null){
			loadingView= (LinearLayout)loadingStub.inflate();
		}
	}

	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the token last read into userToken with the theme id; the reply is not handled in this
	 * method.
	 */
	public void addFavorite(String topicId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", this.userToken);
		params.put("themeId", topicId);
		Bundle bundle = MotherboxCollectsAdd.buildBundle(params);
		sendBundleMessage(bundle);
	}

	/**
	 * Mirrors addFavorite but builds the remove request.
	 */
	public void removeFavorite(String topicId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", this.userToken);
		params.put("themeId", topicId);
		Bundle bundle = MotherboxCollectsRemove.buildBundle(params);
		sendBundleMessage(bundle);
	}
}
