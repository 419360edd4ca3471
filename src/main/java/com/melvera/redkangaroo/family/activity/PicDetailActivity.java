/*
 * Shows one gallery image with its author, time and a paged list of comments, and lets the owner
 * delete the image or their own comments. Image id, creation time, owner id, image URL and author
 * details arrive as intent extras. The activity binds to the message service and sends
 * comment-list requests through it, 18 rows per page. DetailHandler routes the service's replies:
 * list results are merged into the comments list that CommentAdapter renders, while results for
 * request codes 1903 and 1904 trigger a reload from page 1. Pulling up at the bottom loads the
 * next page until a short page marks the end.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.Comment;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片详情
 * 
 */
public class PicDetailActivity extends BaseActivity implements OnClickListener {

	public static final String CLASS_NAME = PicDetailActivity.class
			.getCanonicalName();

	/**
	 * Registered on bind and removed on unbind with the same array. DetailHandler reacts only to
	 * 141, 175, 118 and 174.
	 */
	private static final int[] messageCodes = new int[] { 141, 117, 118, 175,
			174 };

	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CLASS_NAME, messageCodes);

	String imageId;
	private String token;

	/**
	 * Image URI from the "key_data" extra, loaded into the header's image view.
	 */
	String data = "";

	private DetailHandler handler;

	private LayoutInflater inflater;

	private ViewStub loadingStub;

	private LinearLayout loadingView;

	private LinearLayout errorView;

	private PullToRefreshListView listView;

	private CommentAdapter adapter;

	private Button refreshButton;

	private ImageButton backButton;
	
	private ImageButton commentButton;

	private TextView commentCountView;

	private static final int REQUEST_DELETE = 0;

	/**
	 * Defaults to 0 when the "key_create_time" extra is absent.
	 */
	private long createTime;

	private String userId;

	/** 当前登录用户 */
	private String currentUserId;

	/**
	 * Next page to request, starting at 1. handleCommentsResult advances it only when a reply adds
	 * at least one comment, and loadComments(true) resets it to 1.
	 */
	private int page = 1;

	/**
	 * Set when a reply holds fewer than 18 entries; pull-up loading is then turned off.
	 */
	private boolean lastPage = false;

	/**
	 * The activity owns this list and shares it with CommentAdapter by reference. Clearing or
	 * appending here shows in the list after notifyDataSetChanged.
	 */
	private final ArrayList<Comment> comments = new ArrayList<Comment>();

	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private String authorName;
	
	private String authorPortrait;
	
	/**
	 * Never assigned, so the header shows 0 until a successful load replaces it with
	 * comments.size().
	 */
	private int commentCount;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pic_detail);

		Intent intent = getIntent();
		if (intent != null) {
			imageId = intent.getStringExtra("key_id");
			createTime = intent.getLongExtra("key_create_time", 0);
			userId = intent.getStringExtra("key_user_id");
			data = intent.getStringExtra("key_data");
			authorName = intent.getStringExtra("key_author_name");
			authorPortrait = intent.getStringExtra("key_author_portrait");
		}

		if (imageId == null || imageId.length() == 0) {
			finish();
			return;
		}

		handler = new DetailHandler(this);
		replyMessenger = new Messenger(handler);
		bindToMessageService(serviceConnection);

		this.inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header carries the image, author, time, count and action buttons. It is added to the
		// list as a header view so it scrolls together with the comments.
		final LinearLayout headView = (LinearLayout) inflater.inflate(
				R.layout.pic_comment_head, null, false);
		ImageView contentView = (ImageView) headView.findViewById(R.id.content);
		contentView.setOnClickListener(new PicPreviewClickListener(this));
		TextView createTimeView = (TextView) headView
				.findViewById(R.id.create_time);
		TextView userNameView = (TextView) headView.findViewById(R.id.user_name);
		ImageView headportraitView = (ImageView)headView.findViewById(R.id.headportrait);
		Log.d("rk" , "mAuthorPortrait ="+authorPortrait);
		imageLoader.displayImage(authorPortrait, headportraitView);
		Log.d("rk", "mAuthorName ="+authorName);
		userNameView.setText(authorName);
		commentCountView = (TextView) headView.findViewById(R.id.comment_num);
		commentCountView.setText(String.format(getResources().getString(R.string.reply_num),commentCount));
		commentButton = (ImageButton) headView.findViewById(R.id.action_comment);
		commentButton.setOnClickListener(new PicCommentClickListener(this));
		
		ImageButton deleteButton = (ImageButton) headView.findViewById(R.id.action_delete);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		currentUserId = prefs.getString("key_default_user_id", null);
		// The image's delete button appears only when the owner id from the intent equals the
		// logged-in user id saved in preferences.
		if (userId.equals(currentUserId)) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		// Opens DeleteActivity for this image under REQUEST_DELETE; a RESULT_OK reply is handled
		// in onActivityResult.
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("key_type",
						AppConstants.TYPE_GALLERY);
				intent.putExtra("key_server_id", imageId);
				intent.setClass(PicDetailActivity.this, DeleteActivity.class);
				startActivityForResult(intent, REQUEST_DELETE);
			}
		});

		imageLoader.displayImage(data, contentView);
		createTimeView.setText(com.melvera.redkangaroo.family.util.DateFormatter.formatTime(createTime));

		loadingStub = (ViewStub) findViewById(R.id.loading_stub);

		refreshButton = (Button) findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		token = prefs.getString("key_user_token", null);
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		listView = (PullToRefreshListView) findViewById(R.id.comment_list);
		// Only the bottom (pull-up) indicator gets labels, because pulling down does nothing here.
		listView.getLoadingLayoutProxy(false, true).setPullLabel("");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getString(R.string.loading));
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getString(R.string.release_to_load));
		// set a listener to be invoked when the list should be refreshed
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// With no stored token, no further page is requested.
				if (TextUtils.isEmpty(token)) {
					Toast.makeText(PicDetailActivity.this, "为获取到token",
							Toast.LENGTH_SHORT);
					return;
				}
				new LoadMoreTask().execute();
			}
		});

		errorView = (LinearLayout) findViewById(R.id.comment_error_view);
		adapter = new CommentAdapter(this, comments);
		ListView realView = listView.getRefreshableView();
		// The header is added before setAdapter, which older Android versions require for header
		// views.
		realView.addHeaderView(headView);
		realView.setDivider(this.getResources().getDrawable(R.drawable.divider));
		realView.setSelector(R.drawable.transparent_selector);
		realView.setAdapter(adapter);

		this.reportReadTime();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the image-delete request is handled. A successful delete closes this screen because
		// the image it shows is gone.
		switch (requestCode) {
		case REQUEST_DELETE:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		}
	}

	private final void reportReadTime() {

		Log.d("rk", "readTimeCount");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String accessToken = prefs.getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", accessToken);
		params.put("themeId", imageId);
	}

	/**
	 * Called from the refresh button and from service message 141. It shows the loading view,
	 * switches pull-up mode back on after a last page has disabled it, and requests the page held
	 * in page.
	 */
	private final void loadMore() {
		showLoading();

		listView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String accessToken = prefs.getString("key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", accessToken);
		params.put("image_id", imageId);
		params.put("page", page);
		params.put("rows", 18);
		ApiRequests.GalleryApi.GalleryCommentList requestor = null;
		Bundle bundle = requestor.buildBundle(true, params);
		sendBundleMessage(bundle);
	}

	/**
	 * With isReload true, page goes back to 1 and the same flag goes into the request bundle. With
	 * false, the current page is requested. The reply arrives later through DetailHandler, not
	 * here.
	 */
	private final void loadComments(boolean isReload) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String accessToken = prefs.getString("key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		if (isReload) {
			page = 1;

		}
		params.put("token", accessToken);
		params.put("image_id", imageId);
		params.put("page", page);
		params.put("rows", 18);
		ApiRequests.GalleryApi.GalleryCommentList requestor = null;
		Bundle bundle = requestor.buildBundle(isReload, params);
		sendBundleMessage(bundle);
	}

	/**
	 * Handles a comment-list reply. A "200" status, a non-empty body and JSON code 1 with a
	 * "comments" array count as success. Code 0 shows a fetch-failed toast. The "key_flag" value
	 * in the bundle decides whether the existing list is cleared before the new comments are
	 * appended.
	 */
	private final void handleCommentsResult(Bundle bundle) {
		final ArrayList<Comment> mComments = new ArrayList<Comment>();
		boolean success = false;
		boolean flag = false;
		if (bundle != null) {
			flag = bundle.getBoolean("key_flag");
			String[] array = bundle.getStringArray("key_received_data");
			if (array[0].equals("200")
					&& AppUtils.isNotEmpty(array[1])) {
				try {
					JSONObject object = new JSONObject(array[1]);
					int code = object.getInt("code");
					switch (code) {
					case 0:
						success = false;
						Toast.makeText(this, R.string.fetch_data_failed,
								Toast.LENGTH_SHORT).show();
						break;
					case 1:
						if (object.has("comments")) {
							JSONArray list = object
									.getJSONArray("comments");
							int len = list.length();
							for (int i = 0; i < len; i++) {
								Comment comment = Comment.fromJson(list
										.getJSONObject(i));
								// Entries that Comment.fromJson turns into null are dropped, but
								// len still counts them in the last-page test.
								if (comment != null) {
									mComments.add(comment);
								}
							}
							success = true;
							// A reply shorter than the 18 rows requested marks the last page. For
							// example, 18 entries leave paging on, while 7 set lastPage.
							lastPage = len < 18;
						}
						break;
					}
				} catch (Exception e) {
					Log.e("rk",
							"can not parse review comments: " + e.getMessage());
				}
			}
		}

		int size = mComments.size();
		hideLoading();

		if (flag) {
			comments.clear();
		}

		// page advances only when comments were added. Loading page 1 with 18 comments moves page
		// to 2; an empty reply leaves it unchanged.
		if (size > 0) {
			page++;
			comments.addAll(mComments);
		}
		if (this.adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (success) {
			// page > 2 means at least two non-empty pages were added. If everything fits in one
			// short first page, page goes from 1 to 2, the check fails, and no "last page" toast
			// appears.
			if (lastPage && page > 2) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
						.show();
				if (this.adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			if (lastPage) {
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
			}

			// With no comments at all, pull-up is turned off as well, since there is nothing to
			// page through.
			if (comments.size() == 0) {
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
			}

			if (errorView != null && errorView.getVisibility() != View.GONE) {
				errorView.setVisibility(View.GONE);
			}
			// The header count is the number of comments loaded so far, not a server total.
			commentCountView.setText(String.format(getResources().getString(R.string.reply_num),comments.size()));
		} else {
			// On failure the error view appears only when the list is empty, so a failed later
			// page keeps the comments already shown.
			if (comments.size() == 0) {
				if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
					errorView.setVisibility(View.VISIBLE);
				}
			}
		}

		if (!flag && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs for replies with request code 1903. Code 1 reloads the list from page 1; any other
	 * outcome is dropped without a message.
	 */
	private final void handleReloadResult(Bundle bundle) {

		boolean success = false;
		if (bundle != null) {
			String[] array = bundle.getStringArray("key_received_data");
			if (array[0].equals("200")
					&& AppUtils.isNotEmpty(array[1])) {
				try {
					JSONObject object = new JSONObject(array[1]);
					int code = object.getInt("code");
					switch (code) {
					case 0:
						success = false;
						break;
					case 1:
						success = true;
						break;
					}
				} catch (Exception e) {

				}
			}
		}

		if (success) {
			loadComments(true);
		}
	}

	/**
	 * Runs for replies with request code 1904, with the same checks; code 1 reloads the list from
	 * page 1.
	 */
	private final void handleUpdateResult(Bundle bundle) {

		boolean success = false;
		if (bundle != null) {
			String[] array = bundle.getStringArray("key_received_data");
			if (array[0].equals("200")
					&& AppUtils.isNotEmpty(array[1])) {
				try {
					JSONObject object = new JSONObject(array[1]);
					int code = object.getInt("code");
					switch (code) {
					case 0:
						success = false;
						break;
					case 1:
						success = true;
						break;
					}
				} catch (Exception e) {

				}
			}
		}

		if (success) {
			loadComments(true);
		}
	}

	/**
	 * Sends the next-page request and then waits 500 ms before onPostExecute ends the pull-up
	 * refresh. The comments themselves are applied by handleCommentsResult, so lastPage here
	 * reflects whatever reply has arrived by then.
	 */
	class LoadMoreTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			loadComments(false);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			String label = "";
			return label;
		}

		@Override
		protected void onPostExecute(String result) {
			finishLoadMore(result);
		}

		protected void finishLoadMore(String label) {

			if (lastPage) {
				Toast.makeText(PicDetailActivity.this, R.string.last_page,
						Toast.LENGTH_SHORT).show();
			}

			// Hides the pull-up indicator that the list started showing when the pull began.
			listView.onRefreshComplete();
			// Pulling is switched off once the last page has been reached.
			if (lastPage) {
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
			super.onPostExecute(label);
		}
	}

	/**
	 * The first call inflates the ViewStub, which shows the inflated layout and replaces the stub.
	 * Later calls only make the kept view visible again.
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

	private final void hideLoading() {
		// Does nothing before the first showLoading call, because loadingView is still null.
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, messageCodes);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.action_refresh:
			loadMore();
			break;
		case R.id.action_back:
			finish();
			break;
		}
	}

	/**
	 * Holds the activity weakly so late replies cannot keep it alive. Message 141 loads the
	 * current page, 175 closes the screen, 174 reloads from page 1, and 118 is routed by the
	 * request code in its bundle.
	 */
	private static final class DetailHandler extends Handler {
		private final WeakReference<PicDetailActivity> activityRef;

		public DetailHandler(PicDetailActivity activity) {
			activityRef = new WeakReference<PicDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PicDetailActivity activity = activityRef.get();
			if (activity != null) {
				Bundle bundle = msg.getData();
				int reqCode = bundle.getInt("key_request_code");
				switch (msg.what) {
				case 141:
					activity.loadMore();
					break;
				case 175:
					activity.finish();
					break;
				case 118:
					if (reqCode == 1902) { // 列出评论
						activity.handleCommentsResult(bundle);
					} else if (reqCode == 1903) { // 创建评论
						activity.handleReloadResult(bundle);
					} else if (reqCode == 1904) {
						activity.handleUpdateResult(bundle);
					}
					break;
				case 174:
					activity.loadComments(true);
					break;
				}
			}
		}

	}

	/**
	 * Renders the activity's comments list and reuses row views through ViewHolder tags. Each
	 * row's reply and delete icons store their position as a tag, so one onClick can find the
	 * comment.
	 */
	public class CommentAdapter extends BaseAdapter implements
			View.OnClickListener {

		private final class ViewHolder {
			TextView contentView;
			TextView userNameView;
			TextView createTimeView;
			ImageView portraitView;
			ImageView commentButtonView;
			ImageView deleteButtonView;
		}

		private final ArrayList<Comment> comments;
		
		private final ImageLoader imageLoader = ImageLoader.getInstance();

		private final Context context;
		
	

		public CommentAdapter(Context context, ArrayList<Comment> comments) {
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
			ViewHolder holder = null;
			// A recycled row already has its ViewHolder in its tag; only a new row is inflated and
			// has its views looked up.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(context, R.layout.pic_comment_item,
						null);
				holder = new ViewHolder();
				holder.contentView = (TextView) convertView
						.findViewById(R.id.content);
				holder.userNameView = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.createTimeView = (TextView) convertView
						.findViewById(R.id.create_time);
				holder.portraitView =(ImageView)convertView.findViewById(R.id.headportrait);
				holder.commentButtonView=(ImageView)convertView
						.findViewById(R.id.action_comment);
				holder.deleteButtonView = (ImageView)convertView.findViewById(R.id.action_delete);
				convertView.setTag(holder);
			}
			Comment comment = comments.get(position);
			holder.contentView.setText(Html.fromHtml(comment.comment));
			
			if (comment.user != null && comment.user.name != null) {
				holder.userNameView.setText(comment.user.name);
			} else {
				holder.userNameView.setText("");
			}
			holder.createTimeView.setText(DateFormatter
					.formatTime(comment.replyTime));
			holder.commentButtonView.setTag(position);
			holder.commentButtonView.setOnClickListener(this);
			// The delete icon appears only on the current user's own comments. Visibility is set
			// on every bind because a recycled row can carry the previous row's state.
			if(comment.uid.equals(currentUserId)) {
				holder.deleteButtonView.setVisibility(View.VISIBLE);
			} else {
				holder.deleteButtonView.setVisibility(View.GONE);
			}
			holder.deleteButtonView.setTag(position);
			holder.deleteButtonView.setOnClickListener(this);
			// Portraits are skipped when the portrait is the literal text "null".
			if (comment.user != null && comment.user.portrait != null
					&& !comment.user.portrait.equals("null")) {
							
				  imageLoader.displayImage(comment.user.portrait, holder.portraitView);
			} else {
				// Cancelling stops an earlier portrait load for this recycled row from appearing
				// after the view is cleared.
				imageLoader.cancelDisplayTask(holder.portraitView);
				holder.portraitView.setImageDrawable(null);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The position comes from the tag set in getView, so it refers to the row as it was
			// last bound.
			int position = (Integer) v.getTag();
			Comment comment = comments.get(position);
			int id = v.getId();
			switch (id) {
			case R.id.action_comment:
				// The reply icon only logs.
				Log.d("rk", "action comment");
				break;
			case R.id.action_delete:
				Log.d("rk", "action delete");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("key_type", AppConstants.TYPE_GALLERY_COMMENT);
				intent.putExtra("key_server_id", comment.id);
				intent.setClass(PicDetailActivity.this, DeleteActivity.class);
				// Started without a request code, so onActivityResult never sees the outcome of a
				// comment deletion.
				startActivity(intent);
				break;
			}

		}

	}

}
