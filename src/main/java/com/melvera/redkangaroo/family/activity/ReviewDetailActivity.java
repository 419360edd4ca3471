/*
 * Shows one review with its time and text, plus a paged comment list and a box for posting a
 * reply, in a window that spans the screen width. Requests go out as bundles through a bound
 * message service, and replies come back to ActivityHandler, which routes them by request code to
 * the comment or post result handler. The shared comments list, page counter and noMoreData flag
 * carry paging state between requests and results. A comment list request with the reset flag sets
 * page to 1, and the list is cleared when its reply arrives. A successful post starts such a reset
 * reload.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.CommentAdapter;
import com.melvera.redkangaroo.family.model.ReviewComment;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewDetailActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String CLASS_NAME = ReviewDetailActivity.class
			.getCanonicalName();

	private String reviewId;
	private String reviewTime;
	private String reviewContent;

	private ImageButton closeButton;
	private Button refreshButton;
	private ViewStub loadingStub;
	private PullToRefreshListView commentList;
	private EditText commentEditor;
	private Button postButton;
	private TextView timeView;
	private TextView contentView;

	private ActivityHandler handler;
	private CommentAdapter adapter;

	private LinearLayout loadingView;
	private LinearLayout emptyView;
	private LinearLayout errorView;

	private Animation shakeAnimation;
	/**
	 * Number of the next page to request, starting at 1; it only moves forward after a reply that
	 * parsed at least one comment.
	 */
	private int page = 1;
	/**
	 * Set from the size of the last successful reply: true when fewer than the 18 requested rows
	 * came back.
	 */
	private boolean noMoreData = false;

	/**
	 * Shared with the adapter and changed only in place, so the adapter keeps seeing the same
	 * list; each change is followed by notifyDataSetChanged.
	 */
	private final ArrayList<ReviewComment> comments = new ArrayList<ReviewComment>();

	/**
	 * The same array goes to the connection at bind time and to unbindFromMessageService in
	 * onDestroy; the handler only acts on 141 and 118 of these.
	 */
	private final int messageCodes[] = { 141, 117, 118, 128 };

	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CLASS_NAME, messageCodes);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_detail);

		Window window = getWindow();

		// The decor padding is zeroed and the width set to MATCH_PARENT so the window fills the
		// screen width while its height fits the content.
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		Intent intent = getIntent();
		if (intent != null) {
			reviewTime = intent.getStringExtra("key_review_time");
			reviewId = intent.getStringExtra("key_review_id");
			reviewContent = intent.getStringExtra("key_review_content");
		}

		// A missing or empty review id ends the activity before any view, handler or service
		// binding is set up.
		if (reviewId == null || reviewId.length() == 0) {
			finish();
			return;
		}

		handler = new ActivityHandler(this);
		// Messages sent to this Messenger run on ActivityHandler, so it must exist before binding
		// to the service.
		replyMessenger = new Messenger(handler);

		bindToMessageService(serviceConnection);

		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		closeButton = (ImageButton) findViewById(R.id.action_close_review);
		closeButton.setOnClickListener(this);

		refreshButton = (Button) findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);

		contentView = (TextView) findViewById(R.id.review_content);
		contentView.setText(reviewContent);

		timeView = (TextView) findViewById(R.id.review_time);
		timeView.setText(reviewTime);
		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
		// Only the end-side loading layout gets labels (includeStart false, includeEnd true),
		// matching the pull-up-only mode used for paging.
		commentList.getLoadingLayoutProxy(false, true).setPullLabel("");
		commentList.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getString(R.string.loading));
		commentList.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getString(R.string.release_to_load));
		commentList
				.setOnRefreshListener(new ReviewRefreshListener(this));

		emptyView = (LinearLayout) findViewById(R.id.comment_empty_view);
		errorView = (LinearLayout) findViewById(R.id.comment_error_view);
		commentEditor = (EditText) findViewById(R.id.comment_editor);
		postButton = (Button) findViewById(R.id.action_post_comment);
		postButton.setOnClickListener(this);

		adapter = new CommentAdapter(this, comments);

		ListView listView = commentList.getRefreshableView();
		listView.setDivider(getResources().getDrawable(R.drawable.divider));
		listView.setSelector(R.drawable.transparent_selector);
		listView.setAdapter(adapter);
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		// With no current user the action is still recorded, with a null user id.
		if (user != null) {
			new UserActionTask(user.userId, "班级管理_宝宝评论详情").start();
		} else {
			new UserActionTask(null, "班级管理_宝宝评论详情").start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, messageCodes);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_close_review:
			finish();
			break;
		case R.id.action_refresh:
			loadFirstPage();
			break;
		case R.id.action_post_comment:
			// The text is trimmed, so input made only of spaces counts as empty: the editor
			// shakes, a toast shows, and nothing is sent.
			String comment = commentEditor.getText().toString().trim();
			if (comment == null || comment.length() == 0) {
				commentEditor.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.content_not_null,
						Toast.LENGTH_SHORT).show();
			} else {
				postComment(reviewId, comment);
			}
			break;
		}
	}

	private final static class ActivityHandler extends Handler {

		/**
		 * A weak reference, so a message still queued after the activity is gone is dropped
		 * instead of keeping the activity alive.
		 */
		private final WeakReference<ReviewDetailActivity> activityRef;

		public ActivityHandler(ReviewDetailActivity activity) {
			activityRef = new WeakReference<ReviewDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ReviewDetailActivity activity = activityRef.get();
			if (activity != null) {
				Bundle bundle = msg.getData();
				// getInt gives 0 when the key is absent, so such a reply matches neither request
				// code below and is ignored.
				int requestCode = bundle.getInt("key_request_code");
				switch (msg.what) {

				// Message 141 triggers loading the first page of comments.
				case 141:
					activity.loadFirstPage();

					break;

				// response to a request sent through the message service
				case 118:
					Log.d("rk", "handlemesage requestcode =" + requestCode);
					// 1206 replies come from requestComments and 1202 replies from postComment.
					if (requestCode == 1206) {

						activity.handleCommentsResult(bundle);

					} else if (requestCode == 1202) {
						activity.handlePostResult(bundle);
					}
					break;
				}
			}
		}
	}

	/**
	 * Always asks for the first page with the reset flag set, so the returned batch replaces the
	 * list rather than appending.
	 */
	private final void loadFirstPage() {
		showLoading();
		commentList.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		// The reset flag is read back as "key_flag" in handleCommentsResult to decide whether to
		// clear the list.
		requestComments(true);
	}

	private final void requestComments(boolean reset) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (reset) {
			page = 1;
		}
		params.put("token", token);
		params.put("reviewId", reviewId);
		params.put("page", page);
		
		// Rows per page; handleCommentsResult compares the reply size against this same 18 to set
		// noMoreData.
		params.put("rows", 18);

		final Bundle message = ApiRequests.ReviewApi.ReviewQueryComments
				.buildBundle(reset, params);
		sendBundleMessage(message);
	}

	private final void handleCommentsResult(Bundle bundle) {
		List<ReviewComment> comments = new ArrayList<ReviewComment>();
		boolean result = false;
		boolean resetAll = false;
		if (bundle != null) {
			resetAll = bundle.getBoolean("key_flag");

			final String[] data = bundle.getStringArray("key_received_data");
			// The first element is compared with "200" and the second parsed as the JSON body.
			final String resultCode = data[0];
			final String resultContent = data[1];
			// A result counts as success only if the code field is 1 and a reviewcomments array is
			// present. Code 0 shows a failure toast, and any other code just leaves result false.
			if (resultCode.equals("200") && AppUtils.isNotEmpty(resultContent)) {
				try {
					JSONObject json = new JSONObject(resultContent);
					int code = json.getInt("code");

					switch (code) {
					case 1:
						if (json.has("reviewcomments")) {
							JSONArray jsonArray = json
									.getJSONArray("reviewcomments");
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								ReviewComment comment = ReviewComment
										.fromJson(jsonArray.getJSONObject(i));
								if (comment != null) {
									comments.add(comment);
								}
							}
							// Uses the raw array length, so entries that fromJson rejects still
							// count. For example, 18 entries leave noMoreData false and 5 entries
							// set it true.
							noMoreData = len < 18;
							result = true;

						}
						break;
					case 0:

						Toast.makeText(this, R.string.fetch_data_failed,
								Toast.LENGTH_SHORT).show();

						break;
					}
				} catch (Exception e) {
					Log.e("rk",
							"can not parse review comments: " + e.getMessage());
				}
			}
		}
		int size = comments.size();
		hideLoading();
		// On a reset the old list is cleared even when the request failed, so a failed refresh
		// leaves the list empty and shows the error view.
		if (resetAll) {
			this.comments.clear();
		}
		if (size > 0) {
			// Example: the first page returns 5 comments, so page becomes 2 and noMoreData is
			// true. The check below then shows the last-page toast and disables pulling. If the
			// first page returns 0 comments, page stays 1 and only the empty view appears.
			page++;
			this.comments.addAll(comments);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (result) {
			if (noMoreData && page >= 2) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
						.show();
				commentList.setMode(PullToRefreshBase.Mode.DISABLED);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			if (this.comments.size() == 0) {
				if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
					emptyView.setVisibility(View.VISIBLE);
				}

			} else {
				if (emptyView != null && emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}
			}

			if (errorView != null && errorView.getVisibility() != View.GONE) {
				errorView.setVisibility(View.GONE);
			}

		} else {
			// On failure the error view only replaces an empty list; comments already loaded stay
			// visible.
			if (this.comments.size() == 0) {
				if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
					errorView.setVisibility(View.VISIBLE);
				}
				if (emptyView != null && emptyView.getVisibility() != View.GONE) {
					emptyView.setVisibility(View.GONE);
				}
			}

		}
		if (!resetAll) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private final void postComment(String reviewId, String comment) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("reviewId", reviewId);
		// The content is the trimmed text from onClick, so it is never empty here.
		params.put("content", comment);

		final Bundle message = ApiRequests.ReviewApi.ReviewReply
				.buildBundle(params);
		sendBundleMessage(message);
	}

	private final void handlePostResult(Bundle bundle) {
		boolean result = false;
		if (bundle != null) {
			final String[] data = bundle.getStringArray("key_received_data");
			final String resultCode = data[0];
			final String resultContent = data[1];
			if (resultCode.equals("200") && AppUtils.isNotEmpty(resultContent)) {
				try {
					JSONObject json = new JSONObject(resultContent);
					int code = json.getInt("code");

					switch (code) {
					case 1:
						result = true;
						break;
					}
				} catch (Exception e) {
					Log.e("rk",
							"can not parse send comment: " + e.getMessage());
				}
			}

		}

		if (result) {
			commentEditor.setText("");
			Toast.makeText(this, R.string.review_comment_success,
					Toast.LENGTH_SHORT).show();
			// The reload calls requestComments directly rather than loadFirstPage, so the loading
			// view and the pull mode stay as they are.
			page = 1;
			noMoreData = false;
			requestComments(true);
		} else {
			Toast.makeText(this, R.string.review_comment_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	private final void showLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			// A ViewStub can be inflated only once, because it leaves the hierarchy after
			// inflating. The first call therefore inflates and keeps the view, and later calls
			// only toggle its visibility.
			if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}
	}

	private final void hideLoading() {
		// Does nothing before the first showLoading, since loadingView is still null.
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	class ReviewLoadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Asks for the current page without the reset flag, so the reply is appended to the
			// list instead of replacing it.
			requestComments(false);

			try {
				// The reply arrives on its own through the handler. This pause only delays
				// onPostExecute by 500 ms, and the returned empty string is not used.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			onLoadFinished(result);
		}

		protected void onLoadFinished(String result) {
			if (noMoreData) {
				Toast.makeText(ReviewDetailActivity.this, R.string.last_page,
						Toast.LENGTH_SHORT).show();
			}
			// Pull-up stays disabled after each load until loadFirstPage sets the mode again.
			commentList.setMode(PullToRefreshBase.Mode.DISABLED);
			// Ends the pull indicator of the list; without it the refreshing label would stay on
			// screen.
			commentList.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

}
