/*
 * Shows one topic and its replies. onCreate builds the topic header from intent extras (title,
 * HTML body in a WebView, author, time, image grid, counts) and adds it as the header of a
 * pull-to-refresh reply list. Requests go out through sendBundleMessage after
 * bindToMessageService. Replies come back as Messages to ResultHandler, which calls loadComments
 * and reportReadTime on what 141, reloads on 172, and on 118 routes by key_request_code to the
 * reply, favorite or send-comment parsers. The page counter, the lastPage flag and the shared
 * comments list tie loadComments, handleCommentsResult and RefreshCommentsTask together.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
import com.melvera.redkangaroo.family.model.Reply;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.view.NestedGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements OnClickListener {
	public static final String CLASS_NAME = TopicDetailActivity.class.getCanonicalName();
	private static final int REQUEST_NONE = 0;
	/**
	 * The same array is passed to MessageServiceConnection and to unbindFromMessageService in
	 * onDestroy. ResultHandler acts only on 118, 141 and 172; any other value falls through to its
	 * default case.
	 */
	private static final int[] requestCodes = new int[]{ 141, 117, 118, 172 };
	private ResultHandler handler;
	private ImageButton backButton, favoriteButton, commentButton;
	private Button refreshButton;
	
	String topicId;
	private String topicName;
	private String topicContent;
	String authorId;
	private String authorName;
	private String authorPortrait;
	int userType;	
	private int commentNum;
	private String currentUserId;
	private int readNum;
	private  int favorited;
	private long createTime;
	public ArrayList<String> previewImages;
	String userToken;
	/**
	 * Built when the field is initialised, from CLASS_NAME and requestCodes, so it is ready before
	 * onCreate binds with it.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, requestCodes);
	private LayoutInflater inflater;
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout errorView;
	private PullToRefreshListView commentList;
	//评论请求页码
	private int page = 1;
	//是否已到评论最后一页
	private boolean lastPage = false;
	/**
	 * CommentAdapter holds this same list instance, so the list changes by clearing or adding to
	 * it and then calling notifyDataSetChanged. Assigning a new list here would leave the adapter
	 * showing the old one.
	 */
	private final ArrayList<Reply> comments = new ArrayList<Reply>();
	private CommentAdapter commentAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView commentNumView, readNumView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_detail);
		//获取话题入参及页面数据
		Intent starter = getIntent();
		if (starter != null) {
			topicId = starter.getStringExtra("key_topic_id");
			favorited = starter.getIntExtra("key_topic_iscollect",0);
			commentNum = starter.getIntExtra("key_topic_comment_num", 0);
			readNum = starter.getIntExtra("key_topic_read_num", 0);
			authorName = starter.getStringExtra("key_topic_author_name");
			authorPortrait = starter.getStringExtra("key_topic_author_portrait");
			topicName = starter.getStringExtra("key_topic_name");
			topicContent = starter.getStringExtra("key_topic_content");
			createTime = starter.getLongExtra("key_topic_create_time", 0L);
			authorId = starter.getStringExtra("key_topic_user_id");
			userType = starter.getIntExtra("key_topic_user_type", 0);
			previewImages = starter.getStringArrayListExtra("key_preview_images");
		}
		// Every request built later needs the topic id, so without one the activity finishes
		// before binding or inflating anything.
		if (topicId == null || topicId.length() == 0) {
			finish();
			return;
		}
		//绑定请求消息
		handler = new ResultHandler(this);
		// The messenger is created before bindToMessageService, so it exists when the binding is
		// made.
		replyMessenger = new Messenger(handler);
		bindToMessageService(serviceConnection);
		//页面元素注册
		TextView titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(topicName);
		inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		//评论列表头部话题内容
		LinearLayout topicBox = (LinearLayout)inflater.inflate(R.layout.topic_comment_head, null, false);
		TextView topicNameTextView = (TextView) topicBox.findViewById(R.id.topic_name);
		WebView contentWebview = (WebView) topicBox.findViewById(R.id.content);
		TextView userNameTextView = (TextView) topicBox.findViewById(R.id.user_name);
		TextView createTimeTextView = (TextView) topicBox.findViewById(R.id.create_time);
		ImageView portraitImageView = (ImageView) topicBox.findViewById(R.id.headportrait);
		LinearLayout imageBox = (LinearLayout) topicBox.findViewById(R.id.imageview);
		NestedGridView gridView = (NestedGridView)topicBox.findViewById(R.id.image_grid);
		// previewImages may be null when the extra is absent; the image box is then hidden just
		// below.
		ThemeActionHelper gridAdapter=new ThemeActionHelper(this, previewImages);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new TopicImageClickListener(this));
		//判断话题中图片数，0个：不显示图片
		if (previewImages != null && previewImages.size() > 0) {
			imageBox.setVisibility(View.VISIBLE);
		}
		else {
			imageBox.setVisibility(View.GONE);
		}
		//话题评论总数
		commentNumView = (TextView)topicBox.findViewById(R.id.comment_num);
		// The reply_num resource is filled with the count from the extra, for example 5.
		// handleCommentsResult later overwrites this with the number of replies actually loaded.
		commentNumView.setText(String.format(getResources().getString(R.string.reply_num), commentNum));
		//话题阅读总数
		readNumView = (TextView)topicBox.findViewById(R.id.read_num);
		readNumView.setText(String.format(getResources().getString(R.string.read_num), readNum));
		//注册事件，评论跳转
		commentButton = (ImageButton)topicBox.findViewById(R.id.action_comment);
		// Opens the compose screen aimed at the topic author with key_topic_first_comment_flag set
		// to 1. Unlike the per-reply button in CommentAdapter, it does not check for a stored
		// token first.
		commentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("key_topic_id", topicId);
				intent.putExtra("key_topic_first_comment_flag",1);
				intent.putExtra("key_reply_to_user_id", authorId);
				intent.putExtra("key_reply_to_user_type", userType);
				intent.setClass(TopicDetailActivity.this,TopicCommentSendActivity.class);
				startActivity(intent);
			}
		});		
		ImageButton deleteButton = (ImageButton) topicBox.findViewById(R.id.action_delete);
		//判断话题是否是当前用户写入
		Context mContext = this;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		currentUserId = sharedPreferences.getString("key_default_user_id", null);
		// The delete button shows only when the stored user id equals the topic author id; a
		// missing stored id hides it.
		if(authorId.equals(currentUserId)){
			deleteButton.setVisibility(View.VISIBLE);
		}else{
			deleteButton.setVisibility(View.GONE);
		}
		//话题删除事件
		deleteButton.setOnClickListener(new TopicDeleteClickListener(this));
		//话题及用户头像异步加载
		imageLoader.displayImage(authorPortrait, portraitImageView);				
		userNameTextView.setText(authorName);
		topicNameTextView.setText(topicName);
		
		// The content is passed to loadDataWithBaseURL below with its encoding argument, so the page
		// encoding comes from that argument.
		contentWebview.getSettings().setDefaultTextEncodingName("UTF-8");
		contentWebview.loadDataWithBaseURL(null, topicContent, "text/html", "UTF-8", null);
		createTimeTextView.setText(DateFormatter.formatTime(createTime));
		
		//加载线界面
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		//刷新
		refreshButton = (Button) findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);		
		//添加为常用
		favoriteButton = (ImageButton) findViewById(R.id.action_favorite);
		favoriteButton.setOnClickListener(this);
		//判断常用状态
		if (favorited == 1) {
			favoriteButton.setImageResource(R.drawable.ic_action_favorite);
		}
		else {
			favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
		}
		
		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		//缓存获取用户Token
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// This value is read once here. onClick and CommentAdapter read the token again before
		// acting, so a login made after this screen opened is picked up.
		userToken = preferences.getString("key_user_token", null);
		//页面加载线加载
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		//回复列表设定，PULL刷新显示及脱手操作事件
		commentList = (PullToRefreshListView)findViewById(R.id.comment_list);
		// Passing (false, true) changes only the end (pull-up) loading labels, which matches the
		// pull-up-only mode that loadComments sets.
		commentList.getLoadingLayoutProxy(false,true).setPullLabel("");
		commentList.getLoadingLayoutProxy(false,true).setRefreshingLabel(getString(R.string.loading));
		commentList.getLoadingLayoutProxy(false,true).setReleaseLabel(getString(R.string.release_to_load));
		commentList.setOnRefreshListener(new TopicDetailRefreshListener(this));
		//异常页面加载
		errorView = (LinearLayout)findViewById(R.id.comment_error_view);
		//评论列表适配
		commentAdapter = new CommentAdapter(this, comments);
		
		ListView actualListView = commentList.getRefreshableView();
		// The header is added before setAdapter, which older ListView versions require; it scrolls
		// together with the replies.
		actualListView.addHeaderView(topicBox);
		actualListView.setDivider(getResources().getDrawable(R.drawable.divider));
		actualListView.setSelector(R.drawable.transparent_selector);
		actualListView.setAdapter(commentAdapter);
		// Starts a UserActionTask with a fixed label, using the current user id or null when no
		// user is signed in.
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null) {
			new UserActionTask(user.userId, "\u5988\u5988\u793e\u533a_\u8bdd\u9898\u8be6\u60c5").start();
		}
		else {
			new UserActionTask(null, "\u5988\u5988\u793e\u533a_\u8bdd\u9898\u8be6\u60c5").start();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK closes this screen; every other result is ignored.
		switch (requestCode) {
		case REQUEST_NONE:
			if (resultCode == RESULT_OK) finish();
			break;
		default:
		}
	}
	
	/**
	 * 上报话题阅读记录
	 */
	private final void reportReadTime() {
		Log.d("rk", "readTimeCount begin");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String userToken = sharedPreferences.getString("key_user_token", null);
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("token", userToken);
		map.put("id", topicId);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeRead.buildBundle(map);
		sendBundleMessage(bundle);
		
		Log.d("rk", "readTimeCount end");
		}
	
	/**
	 * 显示加载动画并加载评论列表
	 */
	private final void loadComments() {
		showLoading();
		page = 1;
		commentList.setMode(Mode.PULL_UP_TO_REFRESH);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String userToken = sharedPreferences.getString("key_user_token", null);
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("token", userToken);
		map.put("themeId", topicId);
		map.put("page", page);
		// 18 must stay equal to the page size checked in handleCommentsResult, or lastPage is
		// computed wrongly.
		map.put("rows", 18);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeListReplies.buildBundle(true, map);
		sendBundleMessage(bundle);
	}
	
	/**
	 * 加载评论列表
	 * @param refresh
	 */
	private final void loadComments(boolean refresh) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String userToken = sharedPreferences.getString("key_user_token", null);
		HashMap<String, Object> map = new HashMap<String,Object>();
		if(refresh){
			page = 1;
		}
		map.put("token", userToken);
		map.put("themeId", topicId);
		map.put("page", page);
		map.put("rows", 18);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeListReplies.buildBundle(refresh, map);
		sendBundleMessage(bundle);
	}
	
	/**
	 * 评论加载完成后台回调内容解析
	 * @param data
	 */
	private final void handleCommentsResult(Bundle data) {
		boolean success = false, refresh = false;
		ArrayList<Reply> attentions = new ArrayList<Reply>();
		if (data != null) {
			refresh = data.getBoolean("key_flag");
			String[] arr = data.getStringArray("key_received_data");
			if (arr[0].equals("200") && AppUtils.isNotEmpty(arr[1])) {
				try {
					JSONObject json = new JSONObject(arr[1]);
					switch (json.getInt("code")) {
					case 1:
						if (json.has("comments")) {
							JSONArray jarray = json.getJSONArray("comments");
							final int length = jarray.length();
							for (int i = 0; i < length; i++) {
								Reply comment = Reply.fromJson(jarray.getJSONObject(i));
								// Entries for which Reply.fromJson returns null are skipped but
								// still count in length below. For example, 18 entries with one
								// unparsable add 17 rows and still set lastPage to false.
								if (comment != null) attentions.add(comment);
							}
							success = true;
							//小于页容量表示是最后一页
							lastPage = (length < 18);
						}
						break;
					case 0:
						Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
				catch (Exception error) {
					Log.e("rk", "can not parse review comments: " + error.getMessage());
				}
			}
		}
		int newcomments = attentions.size();
		hideLoading();
		// A refresh clears the list even when parsing failed. A failed reload therefore leaves the
		// list empty, and the error view below is shown.
		if (refresh) this.comments.clear();
		if (newcomments > 0) {
			// page advances only when rows arrived. For example, page 1 returning 18 rows sets
			// page to 2, while an empty response leaves it unchanged.
			page++;
			this.comments.addAll(attentions);
		}		
		if (commentAdapter != null) commentAdapter.notifyDataSetChanged();
		if (success) {
			// page > 2 holds only after at least two non-empty pages in this sequence, so a thread
			// that fits on the first page loads without the last-page toast.
			if (lastPage && page > 2) {
				
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
				if (commentAdapter != null) commentAdapter.notifyDataSetChanged();
			}
			if (lastPage) commentList.setMode(Mode.DISABLED);
			if(comments.size() == 0){
				commentList.setMode(Mode.DISABLED);
			}
			if (errorView != null && errorView.getVisibility() != View.GONE) {
				errorView.setVisibility(View.GONE);
			}
			//页面改为实际评论总数
			commentNumView.setText(String.format(getResources().getString(R.string.reply_num), comments.size()));
		}
		else if (comments.size() == 0) {
			if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
				errorView.setVisibility(View.VISIBLE);
			}
		}
		if (!refresh && commentAdapter != null) {
			commentAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 收藏与取消收藏结果解析
	 * @param what
	 * @param data
	 */
	private final void handleFavoriteResult(final int what, Bundle data) {
		Log.d("rk", "parse favorite");
		if (data != null) {
			String[] arr = data.getStringArray("key_received_data");
			if (arr[0].equals("200") && AppUtils.isNotEmpty(arr[1])) {
				try {
					JSONObject json = new JSONObject(arr[1]);
					int code = json.getInt("code");
					switch (what) {
					case 1303:
						switch (code) {
						case 1:
							favorited = 1;
							favoriteButton.setImageResource(R.drawable.ic_action_favorite);
							Log.d("rk", "set ic_action_favorite");
							break;
						default:
							break;
						}
						break;
					case 1304:
						switch (code) {
						case 1:
							favorited = 0;
							favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
							Log.d("rk", "set ic_action_unfavorite");
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
				}
				catch (JSONException error) {
					Log.e("rk", "can not parse collection: " + error.getMessage());
				}
			}
		}
		enableFavoriteButton();
		Log.d("rk", "enableFavoriteButton");
	}
	
	/**
	 * 评论发布结果解析
	 * @param data
	 */
	private final void handleSendCommentResult(Bundle data) {
		boolean success = false;
		if (data != null) {
			String[] arr = data.getStringArray("key_received_data");
			if (arr[0].equals("200") && AppUtils.isNotEmpty(arr[1])) {
				try {
					JSONObject json = new JSONObject(arr[1]);
					switch (json.getInt("code")) {
					case 1:
						success = true;
						break;
					default:
						break;
					}
				}
				catch (Exception error) {
					Log.e("rk", "can not parse send comment: " + error.getMessage());
				}
			}
		}
		//重新加载回复记录
		if (success) {
			loadComments(true);
		}
	}
	
	/**
	 * 加载中动画
	 */
	private final void showLoading() {
		if (this.loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		else if (loadingStub != null) {
			this.loadingView = (LinearLayout)loadingStub.inflate();
		}
	}
	
	/**
	 * 隐藏加载中动画图标
	 */
	private final void hideLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Unbinds with the same connection, name and codes that were used when binding in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, requestCodes);
	}
	
	/**
	 * Renders rows from the activity's shared comments list and handles the reply and delete
	 * buttons of every row. getItem returns null and the item id is the position, so rows are only
	 * found through the position stored in view tags.
	 */
	public class CommentAdapter extends BaseAdapter implements OnClickListener{
		
		private final Context context;
		private final ArrayList<Reply> comments;
		private final ImageLoader imageLoader = ImageLoader.getInstance();
		
		public CommentAdapter(Context context, ArrayList<Reply> comments) {
			super();
			this.context = context;
			this.comments = comments;
		}

		@Override
		public int getCount() {
			return comments.size();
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
			CommentViewHolder holder;
			if(convertView != null){
				holder = (CommentViewHolder)convertView.getTag();
			}else{
				convertView = View.inflate(context,R.layout.topic_comment_item, null);
				holder = new CommentViewHolder();
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.userName = (TextView)convertView.findViewById(R.id.user_name);
				holder.createTime = (TextView)convertView.findViewById(R.id.create_time);
				holder.portrait = (ImageView)convertView.findViewById(R.id.headportrait);
				holder.commentButton = (ImageView)convertView.findViewById(R.id.action_comment);
				holder.deleteButton = (ImageView)convertView.findViewById(R.id.action_delete);
				convertView.setTag(holder);
			}
			Reply comment = comments.get(position);
			//评论样式显示
			if(comment.replyToUid.equals(comment.themeId)){
				holder.content.setText(Html.fromHtml(comment.content));
			}else{
				if(comment.replyUser != null && comment.replyUser.name != null){
					holder.content.setText(context.getString(R.string.reply) +comment.replyUser.name+":  "+Html.fromHtml(comment.content));
				}else{
					holder.content.setText(context.getString(R.string.reply) +comment.replyToUname+":  "+Html.fromHtml(comment.content));
				}
			}
			//评论人
			if(comment.user != null && comment.user.name != null){
				holder.userName.setText(comment.user.name);
			}else{
				holder.userName.setText(comment.uname);
			}
			//评论时间
			holder.createTime.setText(DateFormatter.formatTime(comment.replyTime));
			//评论动作
			holder.commentButton.setTag(position);
			holder.commentButton.setOnClickListener(this);
			
			//删除动作
			if(comment.uid.equals(currentUserId)){
				holder.deleteButton.setVisibility(View.VISIBLE);
			}else{
				holder.deleteButton.setVisibility(View.GONE);
			}			
			holder.deleteButton.setTag(position);
			holder.deleteButton.setOnClickListener(this);
			// A portrait value equal to the string "null" counts as no portrait, and the image
			// load is skipped.
			if(comment.user != null &&!comment.user.portrait.equals("null")){
				imageLoader.displayImage(comment.user.portrait, holder.portrait);
			}
			return convertView;
		}
		
		private final class CommentViewHolder {
			TextView content;
			TextView userName;
			TextView createTime;
			ImageView portrait;
			ImageView commentButton;
			ImageView deleteButton;
		}

		@Override
		public void onClick(View v) {
			// Replying needs a stored token; without one the login dialog opens instead. The reply
			// targets this row's author through uid and utype. Delete opens DeleteActivity with
			// key_type 11 and the reply's server id.
			int position = (Integer) v.getTag();
			Reply comment = comments.get(position);
			switch (v.getId()) {
			case R.id.action_comment:
				Log.d("rk", "action comment");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TopicDetailActivity.this);
				userToken = preferences.getString("key_user_token", null);				
				if(userToken == null){
					Intent loginIntent = new Intent(Intent.ACTION_VIEW);
					loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loginIntent.setClass(TopicDetailActivity.this, LoginDialogActivity.class);
					startActivity(loginIntent);
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context,TopicCommentSendActivity.class);
					intent.putExtra("key_topic_id", comment.themeId);
					intent.putExtra("key_reply_to_user_id", comment.uid);
					intent.putExtra("key_reply_to_user_type", comment.utype);
					startActivity(intent);
				}
				break;
			case R.id.action_delete:
				Log.d("rk", "action delete");
				Intent delete = new Intent(Intent.ACTION_VIEW);
				delete.addCategory(Intent.CATEGORY_DEFAULT);
				delete.putExtra("key_type", 11);
				delete.putExtra("key_server_id", comment.id);
				delete.setClass(TopicDetailActivity.this, DeleteActivity.class);
				startActivity(delete);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * doInBackground calls loadComments(false) on a worker thread, which only sends the request,
	 * and then waits 500 ms. onPostExecute then ends the pull indicator using the lastPage value
	 * held at that moment.
	 */
	class RefreshCommentsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return refreshComments(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onRefreshFinished(result);
		}
		
		protected String refreshComments(Void... params) {
			loadComments(false);
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException error) {}
			return "";
		}
		
		protected void onRefreshFinished(String result) {
			if (lastPage) Toast.makeText(TopicDetailActivity.this, R.string.last_page, Toast.LENGTH_SHORT).show();

			commentList.onRefreshComplete();
			// Paging is turned off after a pull once the last page has loaded. Only loadComments()
			// turns pull-up paging back on.
			if (lastPage) commentList.setMode(Mode.DISABLED);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Static with a WeakReference, so a pending message does not keep a destroyed activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static final class ResultHandler extends Handler {
		private final WeakReference<TopicDetailActivity> activityRef;
		
		public ResultHandler(TopicDetailActivity activity) {
			this.activityRef = new WeakReference<TopicDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message reply) {
			TopicDetailActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = reply.getData();
				// The request code is read for every message but used only when what is 118.
				final int requestCode = data.getInt("key_request_code");
				switch (reply.what) {
				//按请求码分发请求结果
				case 118:
					if (requestCode == 1305){
						activity.handleCommentsResult(data);
					}
					else if(requestCode == 1303){
						activity.handleFavoriteResult(requestCode,data);
					}else if(requestCode == 1304){
						activity.handleFavoriteResult(requestCode,data);
					}else if(requestCode == 1306){
						activity.handleSendCommentResult(data);
					}
					break;
				//加载评论并上报阅读记录
				case 141:
					activity.loadComments();
					activity.reportReadTime();
					break;
				//重新加载评论
				case 172:
					activity.loadComments(true);
					break;
				default:
					break;
				}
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
			loadComments();
			break;
		// 添加常用话题
		case R.id.action_favorite:
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			userToken = preferences.getString("key_user_token",null);
			if (userToken == null) {
				Intent loginIntent = new Intent(Intent.ACTION_VIEW);
				loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loginIntent.setClass(this, LoginDialogActivity.class);
				startActivity(loginIntent);
				break;
			}
			if (favorited == 0) {
				addFavorite(topicId);
			} else {
				removeFavorite(topicId);
			}
			disableFavoriteButton();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 添加常用话题
	 * @param id
	 */
	public void addFavorite(String id) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("token", userToken);
		map.put("themeId", id);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxCollectsAdd.buildBundle(map);
		sendBundleMessage(bundle);
	}

	/**
	 * 取消常用话题
	 * @param id
	 */
	public void removeFavorite(String id) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("token", userToken);
		map.put("themeId", id);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxCollectsRemove
				.buildBundle(map);
		sendBundleMessage(bundle);
	}

	/**
	 * 启用常用图标按钮
	 */
	private final void enableFavoriteButton() {
		// Both enable and disable check for null and change the state only when it differs.
		if (favoriteButton != null && !favoriteButton.isEnabled()) {
			favoriteButton.setEnabled(true);
		}
	}

	/**
	 * 禁用常用图标按钮
	 */
	private final void disableFavoriteButton() {
		if (favoriteButton != null && favoriteButton.isEnabled()) {
			favoriteButton.setEnabled(false);
		}
	}

}
