/*
 * Shows a paged list of comments for a slide (type 3) or book (type 2) named by the intent extras,
 * and posts new comments to it. Every request is a Bundle sent through a bound message service,
 * and replies come back on CommentHandler. Message 141 triggers loadComments. Message 118 is
 * routed by request code: 414 and 611 go to handlePostResult, 413 and 610 go to handleQueryResult.
 * page, lastPage and the comments list shared with the adapter carry the paging state between
 * those calls. A successful post resets that state and reloads from page 1.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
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
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.CommentAdapter2;
import com.melvera.redkangaroo.family.model.Comment2;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Together with messageCodes, this identifies the screen to the message service on both bind
	 * and unbind, so the two calls must pass the same values.
	 */
	public static final String canonicalName = CommentActivity.class
			.getCanonicalName();

	/**
	 * 3 targets a slide and 2 targets a book; for any other value, onClick and loadComments build
	 * no request and send nothing. -1 is the missing-extra marker checked in onCreate.
	 */
	private int targetType;
	private String targetId;

	/**
	 * This list backs the adapter directly. It is only changed in place, by addAll and clear,
	 * followed by notifyDataSetChanged, so the adapter sees each change without being recreated.
	 */
	private final ArrayList<Comment2> comments = new ArrayList<Comment2>();

	/**
	 * One-based number of the next page to request. It advances only after a page returns at least
	 * one comment, and goes back to 1 after a successful post.
	 */
	private int page = 1;
	/**
	 * Set when a page comes back with fewer than 18 entries; while it is true, loadComments sends
	 * nothing.
	 */
	private boolean lastPage = false;

	/**
	 * Null until the first load inflates loadingStub; after that the same view is only shown or
	 * hidden.
	 */
	private LinearLayout loadingView;
	private ViewStub loadingStub;
	private LinearLayout emptyView;
	private Button postButton;
	private EditText commentEdit;
	private PullToRefreshListView commentList;
	private CommentAdapter2 commentAdapter;

	private Animation shakeAnimation;

	/**
	 * Codes registered with the message service for this screen; CommentHandler acts on 141 and
	 * 118.
	 */
	private static final int[] messageCodes = new int[] { 141, 117, 118 };

	private CommentHandler messageHandler;
	/**
	 * Built once per instance, so the same connection object is passed to both bind and unbind.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(
			canonicalName, messageCodes);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comment);

		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		emptyView = (LinearLayout) findViewById(R.id.empty_view);

		postButton = (Button) findViewById(R.id.action_post_comment);
		postButton.setOnClickListener(this);
		commentEdit = (EditText) findViewById(R.id.comment_edit);

		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
		commentList.setOnRefreshListener(this);

		commentAdapter = new CommentAdapter2(this, comments);
		commentList.getRefreshableView().setAdapter(commentAdapter);

		final Intent intent = getIntent();
		// With no intent, targetType keeps its default 0 and targetId stays null, so the check
		// below still ends the screen.
		if (intent != null) {
			targetType = intent.getIntExtra("key_type", -1);
			targetId = intent.getStringExtra("key_id");
		}

		// If either extra is missing, the screen ends before the service is bound, so no request
		// goes out without a target.
		if (targetType == -1 || targetId == null) {
			Toast.makeText(this, R.string.comment_failed, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		// The handler must exist before binding. replyMessenger, a field the base class holds,
		// wraps it so that replies reach CommentHandler.
		messageHandler = new CommentHandler(this);
		replyMessenger = new Messenger(messageHandler);
		bindToMessageService(serviceConnection);

		// Records the visit as a user action; with no current user the id is null.
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
			new UserActionTask(user.userId, "发表评论").start();
		else
			new UserActionTask(null, "发表评论").start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindFromMessageService(serviceConnection, canonicalName, messageCodes);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_post_comment:
			// After trim, an entry of only spaces has length 0 and is treated like an empty one:
			// the field shakes, a hint is shown and nothing is sent.
			String content = commentEdit.getText().toString().trim();
			if (content == null || content.length() == 0) {
				commentEdit.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.comment_content_hint,
						Toast.LENGTH_SHORT).show();
				return;
			}

			InputMethodManager imm = (InputMethodManager) view.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard only when it is currently attached to the comment field.
			if (imm.isActive(commentEdit))
				imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(CommentActivity.this);
			// The token is null if none was ever stored, and it is sent as it is.
			String token = preferences.getString("key_user_token", null);

			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("token", token);
			// As in onCreate, a missing current user is sent as null values.
			UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
			args.put("userid", user != null ? user.userId : null);
			args.put("username", user != null ? user.name : null);
			args.put("content", content);
			args.put("usertype", 0);
			// Only targets 3 and 2 send a request. The result arrives later as a 118 message and
			// is handled in handlePostResult.
			if (targetType == 3) {
				args.put("slideid", targetId);
				Bundle data = ApiRequests.SlideApi.SlideCommentCreate
						.buildBundle(args);
				sendBundleMessage(data);
			} else if (targetType == 2) {
				args.put("bookid", targetId);
				Bundle data = ApiRequests.BookApi.BookCommentCreate
						.buildBundle(args);
				sendBundleMessage(data);
			}
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadComments();
	}

	/**
	 * Requests page number page with 18 rows for the current target; handleQueryResult handles the
	 * reply and advances page. Both pull-to-refresh and message 141 lead here.
	 */
	private final void loadComments() {
		// Once the last page is known, no request is sent, but the refresh spinner is still
		// stopped. The toast appears only if page is above 1.
		if (lastPage) {
			if (page > 1)
				Toast.makeText(CommentActivity.this, R.string.last_page,
						Toast.LENGTH_SHORT).show();
			commentList.onRefreshComplete();
			return;
		}

		// A ViewStub can be inflated only once, so the inflated layout is kept and shown again on
		// later loads.
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE)
				loadingView.setVisibility(View.VISIBLE);
		} else if (loadingStub != null)
			loadingView = (LinearLayout) loadingStub.inflate();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(CommentActivity.this);
		String token = preferences.getString("key_user_token", null);

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("token", token);
		args.put("page", page);
		// Must match the 18 that handleQueryResult uses to decide that a page is the last.
		args.put("rows", 18);
		if (targetType == 3) {
			args.put("slideid", targetId);
			Bundle data = ApiRequests.SlideApi.SlideCommentQueryBySlide
					.buildBundle(args);
			sendBundleMessage(data);
		} else if (targetType == 2) {
			args.put("bookid", targetId);
			Bundle data = ApiRequests.BookApi.BookCommentQueryByBook
					.buildBundle(args);
			sendBundleMessage(data);
		}
	}

	/**
	 * Reads key_received_data as a string array: the first item is the status text and the second
	 * is the body. Only status 200 with a non-empty body is parsed, and its JSON code picks the
	 * outcome for each request code. Unlisted codes do nothing and parse errors are only logged.
	 * Any other status shows the network tip, and a null bundle is ignored.
	 */
	private final void handlePostResult(Bundle receivedData, int requestCode) {
		if (receivedData != null) {
			String[] responseData = receivedData
					.getStringArray("key_received_data");

			if (responseData[0].equals("200")) {
				if (AppUtils.isNotEmpty(responseData[1])) {
					try {
						JSONObject jObject = new JSONObject(responseData[1]);
						int code = jObject.getInt("code");
						switch (requestCode) {
						// Request 414 treats code 1 as success and 115 or 130 as failure; 611
						// below does the same with 113 and 130.
						case 414:
							switch (code) {
							case 1:
								// 发表评论成功
								commentEdit.setText("");
								// lastPage must be cleared before loadComments, or its early
								// return would skip the reload. Clearing comments first keeps the
								// fresh page from being appended after the old list.
								lastPage = false;
								page = 1;
								comments.clear();
								commentAdapter.notifyDataSetChanged();
								loadComments(); // 加载最新发表的评论
								Toast.makeText(this, R.string.comment_success,
										Toast.LENGTH_SHORT).show();
								break;
							case 115:
								Toast.makeText(this, R.string.comment_failed,
										Toast.LENGTH_SHORT).show();
								break;
							case 130:
								Toast.makeText(this, R.string.comment_failed,
										Toast.LENGTH_SHORT).show();
								break;
							}
							break;
						case 611:
							switch (code) {
							case 1:
								// 发表评论成功
								commentEdit.setText("");
								lastPage = false;
								page = 1;
								comments.clear();
								commentAdapter.notifyDataSetChanged();
								loadComments(); // 加载最新发表的评论
								Toast.makeText(this, R.string.comment_success,
										Toast.LENGTH_SHORT).show();
								break;
							case 113:
								Toast.makeText(this, R.string.comment_failed,
										Toast.LENGTH_SHORT).show();
								break;
							case 130:
								Toast.makeText(this, R.string.comment_failed,
										Toast.LENGTH_SHORT).show();
								break;
							}
							break;
						}
					} catch (JSONException e) {
						Log.e("rk",
								"can not parse post comment: " + e.getMessage());
					}
				}
			} else
				Toast.makeText(this, R.string.network_unavailable_tips,
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Parses one page of comments, then updates the list and the loading, refresh and empty views.
	 * hasData turns false only for a non-200 status; getData turns true only when code is 1 and a
	 * comments array is present. Example: page 1 returns 18 entries, so lastPage stays false and
	 * page becomes 2. Page 2 then returns 5, so lastPage becomes true, page becomes 3 and the
	 * last-page toast shows.
	 */
	private final void handleQueryResult(Bundle receivedData, int requestCode) {
		// 为 false 时表示网络不可用
		boolean hasData = true;
		// 返回是否获取到数据
		boolean getData = false;

		// Parsed comments collect here first, so a JSONException partway through the loop keeps
		// the rows already parsed out of the shared list.
		ArrayList<Comment2> tempData = new ArrayList<Comment2>();

		if (receivedData != null) {
			String[] responseData = receivedData
					.getStringArray("key_received_data");

			if (responseData[0].equals("200")) {
				if (AppUtils.isNotEmpty(responseData[1])) {
					try {
						JSONObject jObject = new JSONObject(responseData[1]);
						int code = jObject.getInt("code");
						switch (requestCode) {
						case 413:
							switch (code) {
							// Code 0 leaves getData false, so nothing is added and the empty-view
							// logic below decides what shows.
							case 0:
								break;
							case 1:
								JSONArray jComments = jObject.has("comments") ? jObject
										.getJSONArray("comments") : null;
								if (jComments != null) {
									int len = jComments.length();
									JSONObject jComment;
									Comment2 tempComment;
									for (int i = 0; i < len; ++i) {
										jComment = jComments.getJSONObject(i);
										tempComment = Comment2
												.fromJson(jComment);
										if (tempComment != null)
											tempData.add(tempComment);
									}
									// len counts raw entries, including any that fromJson
									// rejected, so the last-page test follows what the server
									// sent, not what was kept.
									if (len < 18)
										lastPage = true;
									else
										lastPage = false;
									getData = true;
								}
								break;
							}
							break;
						case 610:
							switch (code) {
							case 0:
								break;
							case 1:
								JSONArray jComments = jObject.has("comments") ? jObject
										.getJSONArray("comments") : null;
								if (jComments != null) {
									int len = jComments.length();
									JSONObject jComment;
									Comment2 tempComment;
									for (int i = 0; i < len; ++i) {
										jComment = jComments.getJSONObject(i);
										tempComment = Comment2
												.fromJson(jComment);
										if (tempComment != null)
											tempData.add(tempComment);
									}
									if (len < 18)
										lastPage = true;
									else
										lastPage = false;
									getData = true;
								}
								break;
							}
							break;
						}
					} catch (JSONException e) {
						Log.e("rk", "can not parse QueryComments: "
								+ e.getMessage());
					}
				}
			} else
				hasData = false;
		}

		// Hide loading view if visible
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
		// The spinner is stopped after every query reply, including failed or unparsable ones, so
		// a pull does not stay in the refreshing state.
		commentList.onRefreshComplete();

		if (getData) {
			// An empty successful page does not advance page. Because 0 is below 18, lastPage is
			// already true, so later loads stop.
			if (tempData.size() > 0) {
				page++;
				comments.addAll(tempData);
				if (commentAdapter != null)
					commentAdapter.notifyDataSetChanged();
			}
			// page has already been advanced here, so a short first page with at least one comment
			// (page now 2) also shows the toast, while an empty first page does not.
			if (lastPage && page > 1) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
						.show();
			}
		}

		if (comments.size() > 0) {
			// Has data so, hide empty view if visible
			if (emptyView != null && emptyView.getVisibility() != View.GONE) {
				emptyView.setVisibility(View.GONE);
			}
		} else {
			if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
				emptyView.setVisibility(View.VISIBLE);
			}
			TextView message = (TextView) emptyView
					.findViewById(R.id.no_comment);
			// The network tip appears only for a non-200 status; parse errors and other codes fall
			// back to the no-comment text.
			if (hasData)
				message.setText(R.string.no_comment);
			else
				message.setText(R.string.network_unavailable_tips);
		}
	}

	/**
	 * The handler is static and holds the activity weakly, so pending messages do not keep a
	 * destroyed activity alive. Messages arriving after the activity is collected are dropped.
	 */
	private static final class CommentHandler extends Handler {

		private final WeakReference<CommentActivity> activityRef;

		public CommentHandler(CommentActivity activity) {
			super();
			activityRef = new WeakReference<CommentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final CommentActivity activity = activityRef.get();
			if (activity == null)
				return;

			final Bundle receivedData = msg.getData();
			// getInt yields 0 when key_request_code is absent, and 0 matches no request case
			// below.
			final int requestCode = receivedData.getInt("key_request_code");

			switch (msg.what) {
			// 141 starts a load. onCreate never calls loadComments itself, so the first page is
			// requested from here or by a pull.
			case 141:
				activity.loadComments();
				break;
			case 118:
				// Post replies (611, 414) and query replies (610, 413) go to separate handlers;
				// any other request code is ignored.
				switch (requestCode) {
				case 611:
				case 414:
					activity.handlePostResult(receivedData, requestCode);
					break;
				case 610:
				case 413:
					activity.handleQueryResult(receivedData, requestCode);
					break;
				}
				break;
			}
		}
	}
}
