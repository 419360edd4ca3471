/*
 * Shows one entry, identified by the activity and work ids passed in the intent, with its
 * description, up to four thumbnails and a vote total, and lets a logged-in user vote for it.
 * Requests go to the message service through sendBundleMessage. Replies come back as messages to
 * VoteHandler, which picks a parse method by the reply's request code. Vote-count and vote-submit
 * replies update the shown total and the server count, and the vote button is disabled once the
 * server count reaches 5. A login reply stores the user and token and then fetches the vote count
 * again. Each successful vote sets RESULT_OK with the number of votes cast on this screen.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.RedKangarooImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVoteActivity7 extends BaseActivity implements View.OnClickListener {
	public static final String className = ActivityVoteActivity7.class.getCanonicalName();
	// message codes: gallery info changed, task started, data received
	private static final int[] messageCodes = { 141, 117, 118 };
	/**
	 * The connection registers these message codes with the service under className; onDestroy
	 * passes the same className and array to unbind, so both calls must keep using them.
	 */
	private ServiceConnection serviceConnection = new MessageServiceConnection(className, messageCodes);
	private LinearLayout loadingView; // 加载中
	private ViewStub loadingStub;
	private LinearLayout errorView; // 错误
	private RedKangarooImageView[] imageViews; // 图片
	private TextView descriptionView, voteNumView; // 描述，票数
	private Button refreshButton, voteButton;
	private ImageButton backButton;
	private VoteHandler handler;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	public ArrayList<String> imageUrls = new ArrayList<String>(); // 图片路径
	public ArrayList<String> previewUrls = new ArrayList<String>(); // 预览路径
	private String description, activityId, workId, praiseFormat;
	/**
	 * voteNum is the shown total, seeded from the "key_vote_num" extra; remoteVoteNum starts from
	 * the reply's "voteNum" field and rises by one per successful vote. At 5 or more the vote
	 * button is disabled.
	 */
	private int voteNum = 0, remoteVoteNum = 0;
	/**
	 * Counts the votes that succeeded while this screen was open; it is returned to the caller as
	 * "key_size".
	 */
	private int submittedCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote7);
		imageViews = new RedKangarooImageView[4];
		// Starts as cancelled so that leaving without a successful vote reports RESULT_CANCELED;
		// parseSubmitResult replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		Intent intent = getIntent();
		if (intent != null)
		{
			activityId = intent.getStringExtra("key_id");
			workId = intent.getStringExtra("key_work_id");
			description = intent.getStringExtra("key_description");
			voteNum = intent.getIntExtra("key_vote_num", 0);
			if (intent.getStringArrayListExtra("key_images") != null)
				imageUrls.addAll(intent.getStringArrayListExtra("key_images"));
			if (intent.getStringArrayListExtra("key_full_images") != null)
				previewUrls.addAll(intent.getStringArrayListExtra("key_full_images"));
		}

		// All three extras are required. finish() only asks for the activity to close, so the
		// setup below still runs before it goes, and onDestroy still unbinds.
		if (TextUtils.isEmpty(activityId) || TextUtils.isEmpty(description) || TextUtils.isEmpty(workId))
		{
			Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT).show();
			this.finish();
		}

		// The handler and replyMessenger are created before binding so that replies from the
		// service have a target.
		handler = new VoteHandler(this);
		replyMessenger = new Messenger(handler);
		bindToMessageService(serviceConnection);
		praiseFormat = this.getResources().getString(R.string.total_praise);

		backButton = (ImageButton) this.findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		voteButton = (Button) this.findViewById(R.id.action_vote);
		voteButton.setOnClickListener(this);
		loadingStub = (ViewStub) findViewById(R.id.loading_view_stub);
		descriptionView = (TextView) findViewById(R.id.activity_description);
		voteNumView = (TextView) findViewById(R.id.vote_num);

		errorView = (LinearLayout) this.findViewById(R.id.error_data_view);
		refreshButton = (Button) this.findViewById(R.id.action_refresh_detail);
		refreshButton.setOnClickListener(this);

		LinearLayout twoView = (LinearLayout) findViewById(R.id.view_image2); // 图片
		imageViews[0] = (RedKangarooImageView) this.findViewById(R.id.action_image1);
		imageViews[0].setOnClickListener(this);
		imageViews[1] = (RedKangarooImageView) this.findViewById(R.id.action_image2);
		imageViews[1].setOnClickListener(this);
		imageViews[2] = (RedKangarooImageView) this.findViewById(R.id.action_image3);
		imageViews[2].setOnClickListener(this);
		imageViews[3] = (RedKangarooImageView) this.findViewById(R.id.action_image4);
		imageViews[3].setOnClickListener(this);

		descriptionView.setText(description);
		int lens = imageUrls.size();
		// The second image row is shown only for three or more urls: with 2 urls it stays hidden,
		// with 3 or 4 it is visible.
		if (lens >= 3)
		{
			twoView.setVisibility(View.VISIBLE);

		}

		for (int i = 0; i < lens && i < imageViews.length; i++)
		{
			// imageViews has four slots, so only the first four urls are shown; the loop bound
			// keeps the index inside the array.
			if (!TextUtils.isEmpty(imageUrls.get(i)) && imageViews[i] != null)

			{
				imageViews[i].setVisibility(View.VISIBLE);
				imageLoader.displayImage(imageUrls.get(i), imageViews[i]);
			}
		}
		voteNumView.setText(String.format(praiseFormat, voteNum));
		// The action is recorded with the current user's id, or with null when nobody is logged
		// in.
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
		{
			UserActionTask t = new UserActionTask(user.userId, "活动投票");
			t.start();
		}
		else
		{
			UserActionTask t = new UserActionTask(null, "活动投票");
			t.start();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unbindFromMessageService(serviceConnection, className, messageCodes);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		String token;
		switch (v.getId())
		{
		case R.id.action_back:
			finish();
			break;
		// Each thumbnail opens PreviewActivity on the whole previewUrls list, starting at the
		// tapped slot's index (0 to 3).
		case R.id.action_image1:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class);
			intent.putStringArrayListExtra("key_preview_images", previewUrls);
			intent.putExtra("key_index", 0);
			intent.putExtra("key_folder", "-");
			this.startActivity(intent);
			break;
		case R.id.action_image2:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class);
			intent.putStringArrayListExtra("key_preview_images", previewUrls);
			intent.putExtra("key_index", 1);
			intent.putExtra("key_folder", "-");
			this.startActivity(intent);
			break;
		case R.id.action_image3:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class);
			intent.putStringArrayListExtra("key_preview_images", previewUrls);
			intent.putExtra("key_index", 2);
			intent.putExtra("key_folder", "-");
			this.startActivity(intent);
			break;
		case R.id.action_image4:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(this, PreviewActivity.class);
			intent.putStringArrayListExtra("key_preview_images", previewUrls);
			intent.putExtra("key_index", 3);
			intent.putExtra("key_folder", "-");
			this.startActivity(intent);
			break;
		case R.id.action_vote:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			token = prefs.getString("key_user_token", null);
			// Without a stored token the user is sent to EntryActivity instead of voting. A login
			// reply (request code 100, 101 or 104) later stores the token.
			if (token == null)
			{
				intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(this, EntryActivity.class);
				this.startActivity(intent);
			}
			else
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("token", token);
				map.put("activity_id", activityId);
				map.put("work_id", workId);
				// The vote is sent asynchronously. Its reply arrives with request code 1801 and is
				// handled by parseSubmitResult.
				sendBundleMessage(ApiRequests.ActivityApi.WorkVote.buildBundle(map));
			}
			break;
		case R.id.action_refresh_detail:
			loadVoteNum3();
			break;
		default:
			break;
		}

	}

	private static final class VoteHandler extends Handler {

		private final WeakReference<ActivityVoteActivity7> activityRef;

		public VoteHandler(ActivityVoteActivity7 activity) {
			activityRef = new WeakReference<ActivityVoteActivity7>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ActivityVoteActivity7 activity = activityRef.get();
			if (activity == null)
			{
				// Activity has been destroyed, don't process messages anymore.
				return;
			}
			final Bundle data = msg.getData();
			// The request code tells which request this reply answers; the branches below compare
			// it with fixed codes.
			final int requestCode = data.getInt("key_request_code");
			switch (msg.what)
			{
			case 117: // task started
				break;
			case 118: // data received
				Log.d("rk", "Constants.Message.MSG_DATA_RECEIVED" + requestCode);
				// 1804 goes to the vote-count parser and 1801 to the vote-submit parser. The three
				// login codes share parseLoginResult, which branches on the code again. Other
				// codes are ignored.
				if (requestCode == 1804)
				{
					activity.parseVoteResult(data);
				}
				else if (requestCode == 1801)
				{
					activity.parseSubmitResult(data);
				}
				else if (requestCode == 104)
				{
					activity.parseLoginResult(requestCode, data);
				}
				else if (requestCode == 101)
				{
					activity.parseLoginResult(requestCode, data);
				}
				else if (requestCode == 100)
				{
					activity.parseLoginResult(requestCode, data);
				}
				break;
			case 141: // gallery info changed
				activity.loadVoteNum3();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the loading view and hides the error view, then requests the vote count when a token
	 * is stored. A ViewStub can be inflated only once; assigning loadingView on the first inflate
	 * makes later calls just toggle its visibility. Without a token no request is sent, so the
	 * loading view is hidden again right away.
	 */
	private final void loadVoteNum3()
	{
		Log.d("rk", "loadVoteNum()");
		if (loadingView != null)
		{
			if (loadingView.getVisibility() != View.VISIBLE)
				loadingView.setVisibility(View.VISIBLE);
		}
		else
		{
			// inflate loading view stub
			if (loadingStub != null)
			{
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}
		if (errorView != null)
		{
			if (errorView.getVisibility() != View.GONE)
				errorView.setVisibility(View.GONE);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String token = prefs.getString("key_user_token", null);
		if (!TextUtils.isEmpty(token))
		{
			Log.d("rk", "loadVoteNum()2");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("token", token);
			map.put("activity_id", activityId);
			map.put("work_id", workId);
			sendBundleMessage(ApiRequests.ActivityApi.VoteCount.buildBundle(map));
		}
		else
		{
			if (loadingView != null)
			{
				if (loadingView.getVisibility() != View.GONE)
					loadingView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the loading view first. The result counts as loaded only when the status is "200", the
	 * body is non-empty and the JSON code is 1. For example, code 1 with voteNum 5 disables the
	 * vote button and hides the error view. Any other outcome shows the error view and a toast.
	 */
	private final void parseVoteResult(Bundle data)
	{
		boolean ret = false;
		int code = 0;
		if (this.loadingView != null)
		{
			if (loadingView.getVisibility() != View.GONE)
				loadingView.setVisibility(View.GONE);
		}
		if (data != null)
		{
			String[] response = data.getStringArray("key_received_data");
			// response[0] holds the status as a string and response[1] the body; both are read
			// without a null check.
			if (response[0].equals("200") && AppUtils.isNotEmpty(response[1]))
			{
				try
				{
					JSONObject object = new JSONObject(response[1]);
					code = object.getInt("code");
					switch (code)
					{
					case 0:
						ret = false;
						break;

					case 1:
						// counted as loaded even if voteNum cannot be read
						ret = true;
						remoteVoteNum = object.getInt("voteNum");
						if (remoteVoteNum >= 5)
						{
							voteButton.setEnabled(false);
						}
						break;
					default:
						ret = false;
						break;
					}
				}
				catch (JSONException e)
				{
					Log.e("rk", "can not parse vote: " + e.getMessage());
				}

			}
		}

		if (ret)
		{
			if (errorView != null)
			{
				if (errorView.getVisibility() != View.GONE)
					errorView.setVisibility(View.GONE);
			}
		}
		else
		{
			if (this.errorView != null)
			{
				if (errorView.getVisibility() != View.VISIBLE)
					errorView.setVisibility(View.VISIBLE);
			}
			Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Only a reply with status "200", a body and code 1 counts as a vote. It raises the shown
	 * total, submittedCount and remoteVoteNum by one each. For example, remoteVoteNum 4 becomes 5,
	 * which disables the button. Anything else, including unparsable JSON, shows the failure
	 * toast.
	 */
	private final void parseSubmitResult(Bundle data)
	{
		int code = 0;
		boolean ret = false;
		if (data != null)
		{
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200") && AppUtils.isNotEmpty(response[1]))
			{
				try
				{
					JSONObject object = new JSONObject(response[1]);
					code = object.getInt("code");
					switch (code)
					{
					case 0:
						ret = false;
						break;
					case 1:
						voteNum++;
						voteNumView.setText(String.format(praiseFormat, voteNum));
						submittedCount++;
						remoteVoteNum++;
						if (remoteVoteNum >= 5)
						{
							voteButton.setEnabled(false);
						}
						ret = true;
						break;
					default:
						ret = false;
						break;
					}
				}
				catch (JSONException e)
				{
					Log.e("rk", "can not parse vote: " + e.getMessage());
				}
			}
		}

		if (ret)
		{
			// A new result intent is set after each success, so "key_size" holds the running
			// total: two successful votes return 2.
			Intent it = new Intent();
			it.putExtra("key_size", submittedCount);
			setResult(RESULT_OK, it);
			Toast.makeText(this, R.string.vote_success, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, R.string.vote_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For request codes 100, 101 and 104 the result counts as a login only when the status is
	 * "200" and the JSON code is 1; any other request code returns before anything else happens.
	 * The parsed object is kept so it can be turned into a UserInfo3. On success the user is made
	 * current, the id and token are saved, the user's folders are created and the vote count is
	 * fetched again.
	 */
	private final void parseLoginResult(int requestCode, Bundle data)
	{
		boolean ret = false;
		int code = 0;
		Log.d("rk", "parselogin");
		JSONObject object = null;
		if (data != null)
		{
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200") && AppUtils.isNotEmpty(response[1]))
			{
				try
				{
					object = new JSONObject(response[1]);
					code = object.getInt("code");
					switch (requestCode)
					{
					case 100:
						switch (code)
						{
						case 1: // 登录成功
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						break;

					case 101:
						switch (code)
						{
						case 1: // 登录成功
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						break;

					case 104:
						switch (code)
						{
						case 1: // 登录成功
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						break;

					default:
						return;
					}
				}
				catch (JSONException e)
				{
					Log.e("rk", "can not parse login: " + e.getMessage());
				}

			}
		}

		if (ret)
		{
			Log.d("rk", "message service parselogin1");
			// If fromLoginJson returns null, nothing is stored and the vote count is not fetched
			// again.
			UserInfo3 userInfo = UserInfo3.fromLoginJson(object);
			if (userInfo != null)
			{ // 登录成功
				RedKangaroo.getInstance().setCurrentUser(userInfo);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("key_default_user_id", userInfo.userId);
				editor.putString("key_user_token", userInfo.token);
				// commit() writes the preferences synchronously, before loadVoteNum3 reads the
				// token a few lines below.
				editor.commit();

				AppUtils.makeDirectory(new File(AppUtils.getBaseDir(this), userInfo.userId));
				AppUtils.makeDirectory(AppUtils.getDirectory(this, 3));
				AppUtils.makeDirectory(AppUtils.getDirectory(this, 4));
				AppUtils.makeDirectory(AppUtils.getDirectory(this, 5));
				AppUtils.makeDirectory(AppUtils.getDirectory(this, 8));

				// The token was just stored, so this call now sends the vote-count request instead
				// of hiding the loading view.
				loadVoteNum3();
				Log.d("rk", "message service parselogin2");
			}
		}

		Log.d("rk", "message service parselogin3");
	}
}
