/*
 * Shows a paged list of topic posts in a pull-to-refresh list and exchanges requests and replies
 * with a bound message service. Requests are built as bundles and sent with sendBundleMessage, and
 * replyMessenger wraps IncomingHandler, so messages delivered to it are dispatched by message type
 * and request code to a reload, to parseTopics or to onCommentSent. The shared topics list backs
 * ThemeAdapter and is read by ItemClickListener2. The fields page, lastPage and pullDown carry
 * paging state between PullRefreshListener4, RefreshTask, the load methods and parseTopics. Row
 * icons toggle favorites or open the comment screen, and they send the user to a login dialog when
 * no token is stored.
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
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.LoginDialogActivity;
import com.melvera.redkangaroo.family.activity.TopicCommentSendActivity;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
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

public class TopicListFragment3 extends BaseTopicFragment implements View.OnClickListener {
	
	public static final String CLASS_TAG = TopicListFragment3.class
			.getCanonicalName();

	private PullToRefreshListView listView;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout errorView;
	private LinearLayout emptyView;
	private Button refreshButton;
	private ThemeAdapter adapter;
	private IncomingHandler handler;
	// message types this fragment registers for with the service
	private final int[] messageWhats = { 
			141,
			117,
			118,
			172};
	/**
	 * Number of the next page to request; reset to 1 on reloads and advanced only after a
	 * successful reply that holds at least one post.
	 */
	private int page = 1;
	/**
	 * Set by parseTopics when a reply holds fewer than 8 themes, which is the page size sent in
	 * every request.
	 */
	private boolean lastPage = false;
	/**
	 * Written by PullRefreshListener4 before each RefreshTask; true makes the task reload from
	 * page 1.
	 */
	boolean pullDown = false;
	/**
	 * Read from preferences in onCreate and re-read on each row icon click, then sent with every
	 * request.
	 */
	String token;//for user's token
	
	/**
	 * The same list object is handed to ThemeAdapter, so adding to it or clearing it and then
	 * calling notifyDataSetChanged updates the rows; ItemClickListener2 also reads it by position.
	 */
	final ArrayList<Post> topics = new ArrayList<Post>();
	
	/**
	 * Registers under CLASS_TAG for the message types in messageWhats; onDestroy unbinds with the
	 * same tag and array.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CLASS_TAG, messageWhats);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler and its messenger are created before binding, so replyMessenger already
		// exists when the service connection is made.
		handler = new IncomingHandler(this);
		replyMessenger = new Messenger(handler);			

		bindMessageService(getActivity(), serviceConnection);
		
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Null when no token is stored; the row icons treat a null token as logged out.
		token = pref.getString("key_user_token", null);
		
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		// Records the same action either way, passing the current user's id, or null when nobody
		// is logged in.
		if(user != null){
			final UserActionTask actionTask = new UserActionTask(user.userId, "妈妈社区_专家育儿");
			actionTask.start();	
		}else{			
			final UserActionTask actionTask = new UserActionTask(null, "妈妈社区_专家育儿");
			actionTask.start();	
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) View.inflate(getActivity(),
				R.layout.info_topic, null);
		listView = (PullToRefreshListView) view.findViewById(R.id.topic_list);
		listView.setOnRefreshListener(new PullRefreshListener4(this));
		loadingStub = (ViewStub) view.findViewById(R.id.loading_stub);
		errorView = (LinearLayout) view.findViewById(R.id.error_view);
		emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
		refreshButton = (Button) view.findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);
		
		adapter = new ThemeAdapter(getActivity(), topics);
		final ListView lv=listView.getRefreshableView();
		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setSelector(R.drawable.transparent_selector);
		lv.setAdapter(adapter);
		// BOTH enables pull down at the top and pull up at the bottom; the proxies below label the
		// start (true, false) and end (false, true) indicators separately, with blank pull labels.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		
				listView.getLoadingLayoutProxy(true, false).setPullLabel("");
				listView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.down_loading));
				listView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.down_release_to_load));
				listView.getLoadingLayoutProxy(false, true).setPullLabel("");
				listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.up_loading));
				listView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.up_release_to_load));

		listView.setOnItemClickListener(new ItemClickListener2(this));
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindMessageService(getActivity(), serviceConnection, CLASS_TAG,
				messageWhats);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_refresh:
			// Empties the list at once so the old rows disappear while the first page loads;
			// parseTopics then shows the empty or error view if the reply brings nothing.
			topics.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			loadFirstPage();
			break;
		}
	}

	
	/**
	 * Binds each Post in themes to a topic_theme_item row and handles the favorite and comment
	 * icons in those rows; themes is the fragment's topics list itself, not a copy.
	 */
	public class ThemeAdapter extends BaseAdapter implements View.OnClickListener {
		private final Context context;
		private final ArrayList<Post> themes;
		private final ImageLoader imageLoader = ImageLoader.getInstance();
		private ThemeActionHelper actionHelper;

		public ThemeAdapter(Context context, ArrayList<Post> themes) {
			this.context = context;
			
			this.themes = themes;
		}

		@Override
		public int getCount() {
			return themes.size();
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
			// Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(context, R.layout.topic_theme_item,
						null);
				holder = new ViewHolder();
				holder.topicName = (TextView) convertView
						.findViewById(R.id.topic_name);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.userName = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.createTime = (TextView) convertView
						.findViewById(R.id.create_time);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.headportrait);
				holder.commentCount = (TextView) convertView
						.findViewById(R.id.comment_num);
				holder.favoriteIcon = (ImageView) convertView
						.findViewById(R.id.action_favorite);
				holder.commentIcon = (ImageView) convertView
						.findViewById(R.id.action_comment);
				holder.imageContainer=(LinearLayout)convertView.findViewById(R.id.imageview);
				holder.imageGrid=(NestedGridView)convertView.findViewById(R.id.image_grid);
				convertView.setTag(holder);
			}
			
			Post model = themes.get(position);

			// A description equal to the text "null" is treated as missing, just like a real null,
			// and clears the field.
			if (model.description!= null && !model.description.equals("null")) {
				holder.content.setText(Html.fromHtml(model.description));
			} else {
				holder.content.setText("");
			}
			
			holder.userName.setText(model.user != null ? model.user.name : "");
			holder.topicName.setText(model.name);
			holder.createTime.setText(DateFormatter.formatTime(model.createTime));
			holder.commentCount.setText(String.valueOf(model.commentNum));
			// An isCollected value of 1 means the post is a favorite; any other value shows the
			// unfavorite icon.
			if (model.isCollected==1) {
				holder.favoriteIcon
						.setImageResource(R.drawable.ic_action_favorite);
			} else {
				holder.favoriteIcon
						.setImageResource(R.drawable.ic_action_unfavorite);
			}

			// The row position is stored on each icon so onClick can find the Post; it is set
			// again on every bind because rows are reused for other positions.
			holder.favoriteIcon.setTag(position);
			holder.favoriteIcon.setOnClickListener(this);
			holder.commentIcon.setTag(position);
			holder.commentIcon.setOnClickListener(this);

			// The avatar is loaded only when a user is present and its portrait is not the text
			// "null".
			if (model.user != null && !model.user.portrait.equals("null")) {
				imageLoader.displayImage(model.user.portrait,
						holder.avatar);
			}

			// The image area is always hidden in this list; post images are passed on only to the
			// detail screen by ItemClickListener2.
			holder.imageContainer.setVisibility(View.GONE);
			
			return convertView;
		}

		private final class ViewHolder {
			TextView topicName;
			TextView content;
			TextView userName;
			TextView createTime;
			TextView commentCount;
			ImageView avatar;
			ImageView favoriteIcon;
			ImageView commentIcon;
			NestedGridView imageGrid;
			LinearLayout imageContainer;
		}

		@Override
		public void onClick(View v) {
			// The tag holds the position set in getView, which indexes themes directly.
			int position = (Integer) v.getTag();
			Post model = (Post) themes.get(position);
			switch (v.getId()) {
			case R.id.action_comment:
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Re-reading the token on each click picks up a login made after onCreate; a null
				// token opens the login dialog instead.
				token = pref
						.getString("key_user_token", null);
				if (token == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context, LoginDialogActivity.class);
					startActivity(intent);
				} else {
					Log.d("rk", "action comment");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context, TopicCommentSendActivity.class);
					intent.putExtra("key_topic_id", model.id);
					// The comment screen gets the topic id plus the author's id and type as the
					// reply target.
					intent.putExtra("key_reply_to_user_id", model.uid);
					intent.putExtra("key_reply_to_user_type", model.utype);
					startActivity(intent);
				}

				break;
			case R.id.action_favorite:
				SharedPreferences pref2 = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Stored in the shared token field because collectTopic and uncollectTopic send
				// that field, so it must be set before they run.
				token = pref2
						.getString("key_user_token", null);
				if (token == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context, LoginDialogActivity.class);
					startActivity(intent);
				} else {
					// Toggles by sending the request opposite to the current state; nothing in
					// this class updates isCollected or the icon after the request is sent.
					if (model.isCollected==1) {
						uncollectTopic(model.id);
					} else {
						collectTopic(model.id);
					}
				}
				break;
			}
		}
	}

	/**
	 * A raw AsyncTask driven by pull gestures: the background step only sends a page request and
	 * the post step ends the refresh animation, while the topics themselves arrive later through
	 * IncomingHandler and parseTopics.
	 */
	class RefreshTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// execute(new Void[0]) passes that array itself as params, so the cast to Void[]
			// holds.
			return loadTopicsInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishRefresh((String) result);
		}

		protected String loadTopicsInBackground(Void... params) {
			// pullDown true reloads from page 1; false requests the current page value, which is
			// the next page not yet loaded.
			loadTopics(pullDown);
			try {
				// Keeps the refresh indicator up for at least half a second, since the request is
				// only sent here and no reply is awaited; an interrupt just ends the wait early.
				Thread.sleep(500);
			} catch (InterruptedException e) {

			}
			return "";
		}

		protected void finishRefresh(String result) {
			// Runs on the UI thread after the wait, whether or not a reply has been handled yet.
			listView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Starts over from page 1 with the loading view shown and the refresh flag set to true; called
	 * by the refresh button and for message 141.
	 */
	private final void loadFirstPage() {
		Log.d("rk","info loadInfoTopics()");
		showLoading();		
		lastPage=false;
		page=1;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("type", 1);
		params.put("page", page);
		params.put("rows", 8);
		Bundle data = ApiRequests.MotherboxApi.MotherboxThemeListL.buildBundle(true, params);
		sendBundleMessage(data);			  
	}

	/**
	 * autoLoad true resets paging and asks for a refresh; false keeps page and lastPage, so after
	 * pages 1 to 2 were appended a pull up requests page 3.
	 */
	private final void loadTopics(boolean autoLoad) {
		Log.d("rk","info loadInfoTopics(autoLoad)"+autoLoad);
		if (autoLoad) {
			lastPage=false;
			page=1;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("type", 1);
		params.put("page", page);
		params.put("rows", 8);
		Bundle data = ApiRequests.MotherboxApi.MotherboxThemeListL.buildBundle(autoLoad, params);
		sendBundleMessage(data);	
	}

	/**
	 * Expects key_received_data as [status, body]: only status "200" with a non-empty body whose
	 * JSON code is 1 and which has a themes array counts as success. Themes for which
	 * Post.fromJson returns null are skipped, and any parse error is logged and leaves success
	 * false; isRefresh comes from key_flag in the reply.
	 */
	private final void parseTopics(Bundle data) {
		Log.d("rk","info parseTopics");
		ArrayList<Post> posts = new ArrayList<Post>();
		String[] retValue;
		boolean success = false;
		boolean isRefresh = false;
		if (data != null) {
			isRefresh = data
					.getBoolean("key_flag");
			retValue = data
					.getStringArray("key_received_data");
			if (retValue[0].equals("200")
					&& AppUtils.isNotEmpty(retValue[1])) {
				try {
					JSONObject jsonResp = new JSONObject(retValue[1]);
					final int CODE = jsonResp.getInt("code");					
					switch(CODE){
						case 1:
							if(jsonResp.has("themes")){
								JSONArray themes = jsonResp.getJSONArray("themes");
								int len=themes.length();
								for(int i=0;i<len;i++){
									JSONObject object = themes.getJSONObject(i);
									Post post = Post.fromJson(object);
									if(post!=null){
										posts.add(post);
									}
								}
								// Example: 5 themes against 8 rows gives lastPage true; exactly 8
								// gives false, so a later request may come back empty.
								lastPage = len<8;//if themes count less than page capacity, it is the last page.
								success = true;
							}	
							break;
					}
					
				} catch (Exception e) {
					Log.e("rk", "can not parse themes: " + e.getMessage());
				}
			}
		}// end of data!=null
		hideLoading();
		int len=posts.size();
		if (success) {
			Log.d("rk","info parseTopics mTopicCounter="+page);
			// page still holds the number just requested, so the toast appears for a short page 2
			// or later but not for a short first page.
			if (lastPage&&page>=2) {
				Toast.makeText(getActivity(),R.string.last_page,Toast.LENGTH_SHORT).show();
			}
			// An empty successful reply leaves topics and page unchanged, even when isRefresh is
			// set.
			if(len>0){
				if(isRefresh){
					topics.clear();
				}
				// page moves on only after posts are appended; for example a full page 1 makes the
				// next pull up ask for page 2.
				page++;
				Log.d("rk","info parseTopics  mTopicCounter++;");
				topics.addAll(posts);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
		}
		
		// With no rows, success shows the empty view and failure shows the error view; with rows,
		// both are hidden, so a failed load keeps showing the earlier rows.
		if(topics.size()==0){
			if(success){
				if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
					emptyView.setVisibility(View.VISIBLE);
				}

				if (errorView != null && errorView.getVisibility() != View.GONE) {
					errorView.setVisibility(View.GONE);
				}
			}else{
				if (emptyView != null && emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}

				if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
					errorView.setVisibility(View.VISIBLE);
				}
			}
		}else{
			if (emptyView != null && emptyView.getVisibility() != View.GONE) {
				emptyView.setVisibility(View.GONE);
			}

			if (errorView != null && errorView.getVisibility() != View.GONE) {
				errorView.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * A reply with status "200" and JSON code 1 triggers a reload from page 1; any other reply, or
	 * a parse error, leaves the list as it is.
	 */
	private final void onCommentSent(Bundle data) {
		boolean success = false;
		String[] retValue=null;
		if (data != null) {			
			retValue = data
					.getStringArray("key_received_data");
			if (retValue[0].equals("200")
					&& AppUtils.isNotEmpty(retValue[1])) {
				try {
					JSONObject jsonResp = new JSONObject(retValue[1]);
					final int CODE = jsonResp.getInt("code");					
					switch(CODE){
						case 1:							
							success = true;
							break;
					}
					
				} catch (Exception e) {
					Log.e("rk", "can not parse send comment: " + e.getMessage());
				}
			}
		}//end of data!=null
		if(success){
			loadTopics(true);
		}
	}

	/**
	 * The loading layout lives in a ViewStub and is inflated on first use, which also makes it
	 * visible; later calls only show the already inflated view.
	 */
	private final void showLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else if (loadingStub != null) {
			loadingView = (LinearLayout) loadingStub.inflate();
		}
	}

	/**
	 * Does nothing until showLoading has inflated the view.
	 */
	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the token field as last set, so callers must refresh it first, as ThemeAdapter.onClick
	 * does.
	 */
	public void collectTopic(String topicId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("themeId", topicId);
		Bundle data = ApiRequests.MotherboxApi.MotherboxCollectsAdd.buildBundle(params);
		sendBundleMessage(data);
	}

	public void uncollectTopic(String topicId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("themeId", topicId);
		Bundle data = ApiRequests.MotherboxApi.MotherboxCollectsRemove.buildBundle(params);
		sendBundleMessage(data);
	}
	/**
	 * Holds the fragment through a WeakReference so queued messages do not keep it alive; messages
	 * that arrive after it has been collected are dropped.
	 */
	private static final class IncomingHandler extends Handler {
		private final WeakReference<TopicListFragment3> owner;
		
		public IncomingHandler(TopicListFragment3 owner) {
			this.owner = new WeakReference<TopicListFragment3>(owner);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final TopicListFragment3 fragment = owner.get();
			if (fragment != null) {
				Bundle data = msg.getData();
				// Read for every message; Bundle.getInt gives 0 when the key is absent, which
				// matches neither request code below.
				int requestCode = data
						.getInt("key_request_code");
				// Message types not listed below fall through with no action.
				switch (msg.what) {
		
				case 141:
					fragment.loadFirstPage();
					break;
				case 172:
					fragment.loadTopics(true);
					break;
				case 118:
					if (requestCode == 1313) {
						fragment.parseTopics(data);
					} else if (requestCode == 1306) {
						fragment.onCommentSent(data);
					}
					break;
				}
			}
		}
	}
}
