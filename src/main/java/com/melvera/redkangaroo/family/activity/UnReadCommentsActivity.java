/*
 * The message service drives the screen. When message 141 arrives, the handler requests the unread
 * comments; their reply comes back as message 118 with request code 1311 and fills the list. A
 * successful fill then immediately sends the mark-read request, whose reply the handler ignores.
 * The comments list is shared by the parser, the adapter and the click handler, which all index it
 * by the same positions.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCommentsCheck;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCommentsUnread;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.Reply;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comments on my topics that I have not read yet. Once they are shown they are marked read;
 * tapping one opens its topic.
 */
public class UnReadCommentsActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String CLASS_NAME = UnReadCommentsActivity.class.getCanonicalName();
	/**
	 * Message ids registered with the service on bind and removed on unbind.
	 */
	private static final int[] requestCodes = new int[] { 141, 117, 118 };
	private final ArrayList<Reply> comments = new ArrayList<Reply>();
	private CommentAdapter adapter;
	private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, requestCodes);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unread_comments);
		replyMessenger = new Messenger(new ResultHandler(this));
		bindToMessageService(serviceConnection);
		findViewById(R.id.action_back).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.comment_list);
		adapter = new CommentAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, requestCodes);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(this, BannerTopicDetailActivity.class);
		// The list position indexes comments directly, because the adapter shows comments in the
		// same order.
		intent.putExtra("key_topic_id", comments.get(position).themeId);
		startActivity(intent);
	}

	/**
	 * Sends request 1311 (unread) or 1312 (mark them read) with the stored token.
	 */
	private final void send(boolean check) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null));
		sendBundleMessage(check ? MotherboxCommentsCheck.buildBundle(map) : MotherboxCommentsUnread.buildBundle(map));
	}

	private final void handleComments(Bundle data) {
		String[] arr = data.getStringArray("key_received_data");
		try {
			// A missing array or a failed check throws or skips, and any exception, including JSON
			// errors, is only logged, leaving the list unchanged.
			if (arr[0].equals("200") && AppUtils.isNotEmpty(arr[1])) {
				JSONObject json = new JSONObject(arr[1]);
				// Only code 1 with a comments array updates the list. Otherwise the old list stays
				// and nothing is marked read.
				if (json.getInt("code") == 1 && json.has("comments")) {
					JSONArray array = json.getJSONArray("comments");
					// Cleared just before filling, so an exception inside the loop leaves only the
					// entries parsed so far.
					comments.clear();
					for (int i = 0; i < array.length(); i++) {
						Reply reply = Reply.fromJson(array.getJSONObject(i));
						// Entries that Reply.fromJson returns as null are skipped, so the list can
						// be shorter than the array.
						if (reply != null) comments.add(reply);
					}
					adapter.notifyDataSetChanged();
					// Marks the comments read only after they have been put on screen.
					send(true);
				}
			}
		} catch (Exception e) {
			Log.e("rk", "can not parse unread comments: " + e.getMessage());
		}
	}

	/**
	 * getItem returns null, so callers go to comments by position instead.
	 */
	private final class CommentAdapter extends BaseAdapter {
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
			if (convertView == null) {
				// No holder is kept, so each row looks up its three text views on every bind.
				convertView = View.inflate(UnReadCommentsActivity.this, R.layout.latest_item, null);
			}
			Reply comment = comments.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(comment.user != null ? comment.user.name : comment.uname);
			((TextView) convertView.findViewById(R.id.content)).setText(Html.fromHtml(comment.content));
			((TextView) convertView.findViewById(R.id.date)).setText(DateFormatter.formatTime(comment.replyTime));
			return convertView;
		}
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep a destroyed activity alive; late
	 * messages are dropped.
	 */
	private static final class ResultHandler extends Handler {
		private final WeakReference<UnReadCommentsActivity> activityRef;

		ResultHandler(UnReadCommentsActivity activity) {
			activityRef = new WeakReference<UnReadCommentsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UnReadCommentsActivity activity = activityRef.get();
			if (activity == null) return;
			if (msg.what == 141) {
				activity.send(false);
			} else if (msg.what == 118 && msg.getData().getInt("key_request_code") == 1311) {
				activity.handleComments(msg.getData());
			}
		}
	}
}
