/*
 * Shows a full-width, bottom-anchored dialog-style screen for posting a comment on one image,
 * whose id comes from the "key_id" extra. It binds to the message service in onCreate and unbinds
 * in onDestroy, both times using its class name and messageCodes. The post button stays disabled
 * while the trimmed text is empty. Posting disables it and sends a comment request built from the
 * stored token, the image id and the text. SendCommentHandler passes replies with request code
 * 1903 to handleSendResult. Success closes the screen; failure re-enables the button.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 图片评论发送
 * 
 */
public class PicCommentSendActivity extends BaseActivity implements
		OnClickListener {

	public static final String CLASS_NAME = PicCommentSendActivity.class
			.getCanonicalName();

	/**
	 * Codes registered with the message service. The same array goes to both bind and unbind so
	 * that registration and removal match; only 118 is acted on in SendCommentHandler.
	 */
	private final int[] messageCodes = new int[] { 117, 118 };

	private ServiceConnection serviceConnection = new MessageServiceConnection(
			CLASS_NAME, messageCodes);

	private SendCommentHandler handler;

	private String imageId;

	private Animation shakeAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pic_reply_send);
		// 自定义对话框样式
		final Window window = getWindow();
		// Clearing the decor padding, using MATCH_PARENT width and setting bottom gravity make the
		// window span the screen edge to edge and sit at the bottom like a sheet.
		window.getDecorView().setPadding(0, 0, 0, 0);
		final LayoutParams lp = window.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		window.setGravity(Gravity.BOTTOM);

		Intent intent = getIntent();
		if (intent != null) {
			imageId = intent.getStringExtra("key_id");
		}

		// Without an image id there is nothing to comment on, so the screen closes before binding
		// to the service or setting up views.
		if (imageId == null || imageId.length() == 0) {
			finish();
			return;
		}

		handler = new SendCommentHandler(this);
		// Messages sent to this messenger are delivered to SendCommentHandler on the main thread.
		replyMessenger = new Messenger(handler);
		bindToMessageService(serviceConnection);

		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		commentEditor = (EditText) findViewById(R.id.comment_editor);

		postButton = (Button) findViewById(R.id.action_post_comment);
		postButton.setOnClickListener(this);
		// Starts disabled; the text watcher below enables it once the editor holds non-whitespace
		// text.
		postButton.setEnabled(false);

		commentEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (commentEditor != null) {
					// Trimming keeps whitespace-only input from counting. For example, "   " trims
					// to "" and disables the button, while " hi " trims to "hi" and enables it.
					String content = commentEditor.getText().toString().trim();
					if (content != null && content.length() != 0) {
						postButton.setEnabled(true);
					} else {
						postButton.setEnabled(false);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(serviceConnection, CLASS_NAME, messageCodes);
	}

	EditText commentEditor;

	Button postButton;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.action_post_comment:
			String content = commentEditor.getText().toString().trim();
			if (content != null && content.length() != 0) {
				// Disabled while the request is pending so a second tap cannot post the same
				// comment twice; handleSendResult re-enables it on failure.
				postButton.setEnabled(false);
				sendComment(content);
			} else {
				// Empty input is rejected locally with a shake and a toast, and no request is
				// sent.
				commentEditor.startAnimation(shakeAnimation);
				Toast.makeText(this, R.string.content_not_null,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private final void sendComment(String content) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The token is null when none is stored, and it is still put into the params.
		String accessToken = prefs.getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", accessToken);
		params.put("image_id", imageId);
		params.put("comment", content);
		ApiRequests.GalleryApi.GalleryCommentCreate creator = null;
		Bundle bundle = creator.buildBundle(params);
		sendBundleMessage(bundle);
	}

	private final void handleSendResult(Bundle bundle) {
		// Success requires all of the following: a status string of "200", a non-empty body, and a
		// JSON "code" of 1. Code 0, any other code, or a parse error all leave success false.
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
					Log.e("rk", "can not parse send comment: " + e.getMessage());
				}
			}
		}

		if (success) {
			Toast.makeText(this, R.string.pic_comment_success,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			postButton.setEnabled(true);
			Toast.makeText(this, R.string.pic_comment_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the activity only weakly, so a pending message cannot keep a destroyed activity alive.
	 * Messages that arrive after the activity has been collected are dropped.
	 */
	private static final class SendCommentHandler extends Handler {
		private final WeakReference<PicCommentSendActivity> activityRef;

		public SendCommentHandler(PicCommentSendActivity activity) {
			activityRef = new WeakReference<PicCommentSendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PicCommentSendActivity activity = activityRef.get();
			if (activity != null) {
				Bundle bundle = msg.getData();
				int reqCode = bundle.getInt("key_request_code");
				switch (msg.what) {
				case 118:
					Log.d("rk", "handlemesage requestcode =" + reqCode);
					// Only replies to request code 1903 are handled; the request code is logged
					// for every 118 message.
					if (reqCode == 1903) { // 创建评论
						activity.handleSendResult(bundle);
					}
					break;
				}
			}
		}
	}

}
