/*
 * Lets a user activate a gift card by number and password, and ask for an SMS to a phone number.
 * Both requests go out as bundles through a bound message service, and replies arrive on
 * MessageHandler. onCreate binds with CLASS_NAME and MESSAGE_CODES, and onDestroy unbinds with the
 * same pair. Activating locks the form and shows a progress view. Message 102 closes the screen
 * with RESULT_OK, and 103 unlocks the form. An SMS reply (118 with request code 902) goes to
 * handleSmsResult, which on success starts a 30-step, one-second countdown on the send button.
 * Both actions need a token stored under "key_user_token" in the default shared preferences.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  激活礼品卡
 */
public class ActivateGiftCardActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The canonical class name identifies this screen to the message service, both when it binds
	 * and when it unbinds.
	 */
	public static final String CLASS_NAME = ActivateGiftCardActivity.class.getCanonicalName();

	// message codes this screen registers for with the message service
	private static final int[] MESSAGE_CODES = {
			117,
			118,
			102,
			103
	};

	private EditText giftCardIdInput;
	private EditText passwordInput;
	private Button activateButton;
	private Button cancelButton;
	private LinearLayout savingView;
	private EditText phoneNumberInput;
	private Button sendButton;
	private Animation shakeAnimation;
	private SharedPreferences preferences;

	/**
	 * Also wrapped by replyMessenger in onCreate, so service replies and the local countdown ticks
	 * are handled on the same handler.
	 */
	private MessageHandler handler;

	private ServiceConnection connection = new MessageServiceConnection(CLASS_NAME, MESSAGE_CODES);

	/**
	 * Seconds left before the send button can be used again. It is reset to 30 after each
	 * successful send and counted down once per tick.
	 */
	private int countdown = 30;

	/**
	 * A local message code, used only by this activity's own countdown ticks and kept apart from
	 * the service codes.
	 */
	static final int MSG_COUNTDOWN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_gift_card);

		// The result starts as canceled, and only message 102 changes it to OK, so leaving any
		// other way reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		handler = new MessageHandler(this);
		// Messages sent to this Messenger are delivered to handler.handleMessage on the main
		// thread.
		replyMessenger = new Messenger(handler);

		bindToMessageService(connection);

		// One shake animation is shared by all three inputs to mark a failed check.
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		savingView = (LinearLayout) findViewById(R.id.saving_view);
		giftCardIdInput = (EditText) findViewById(R.id.gift_card_id);
		passwordInput = (EditText) findViewById(R.id.gift_card_password);
		cancelButton = (Button) findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(this);
		activateButton = (Button) findViewById(R.id.action_activate);
		activateButton.setOnClickListener(this);

		phoneNumberInput = (EditText) findViewById(R.id.phone_number);
		sendButton = (Button) findViewById(R.id.action_send);
		sendButton.setOnClickListener(this);

		UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
		if (currentUser != null) {
			(new UserActionTask(currentUser.userId, "激活礼品卡")).start();
		} else {
			(new UserActionTask(null, "激活礼品卡")).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(connection, CLASS_NAME, MESSAGE_CODES);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_cancel:
				finish();
				break;

			case R.id.action_activate:
				// Because the input is trimmed, a value made only of spaces counts as empty and is
				// rejected.
				String num = giftCardIdInput.getText().toString().trim();
				if (num == null || num.length() == 0) {
					giftCardIdInput.startAnimation(shakeAnimation);
					Toast.makeText(this, R.string.gift_card_num_hint,
							Toast.LENGTH_SHORT).show();
					return;
				}
				String password = passwordInput.getText().toString().trim();
				if (password == null || password.length() == 0) {
					passwordInput.startAnimation(shakeAnimation);
					Toast.makeText(this, R.string.password_null,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Shows the progress view and disables both buttons so the form cannot be sent or
				// closed while a request is pending. Message 103 undoes all three.
				if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
					savingView.setVisibility(View.VISIBLE);
				}

				if (cancelButton != null && cancelButton.isEnabled()) {
					cancelButton.setEnabled(false);
				}

				if (activateButton != null && activateButton.isEnabled()) {
					activateButton.setEnabled(false);
				}

				// The form is locked and the progress view shown before this token check; with no
				// token it is unlocked again (message 103) while the login dialog opens.
				String token = preferences.getString(
						"key_user_token", null);

				// not login
				if (token == null) {
					// Posted to this activity's own handler, so the form is unlocked on a later
					// main-thread pass while the login dialog starts.
					handler.sendEmptyMessage(103);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(this, LoginDialogActivity.class);
					startActivity(intent);
					return;
				}

				// Sends the token, the card number as "id" and the password. The outcome comes
				// back later as a service message, not as a return value.
				HashMap<String, Object> values = new HashMap<>();
				values.put("token", token);
				values.put("id", num);
				values.put("password", password);
				Bundle data = ApiRequests.CouponApi.CouponActivate.buildBundle(values);
				sendBundleMessage(data);
				break;

			case R.id.action_send:
				String phoneNum = phoneNumberInput.getText().toString().trim();
				if (phoneNum == null || phoneNum.length() == 0) {
					phoneNumberInput.startAnimation(shakeAnimation);
					Toast.makeText(this, R.string.phone_number_hint,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!AppUtils.isPhoneNumber(phoneNum)) {
					phoneNumberInput.startAnimation(shakeAnimation);
					Toast.makeText(this, R.string.error_phone_number_hint,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The button stays disabled, showing the sending text, until handleSmsResult
				// enables it on failure or the countdown ends after a success.
				if (sendButton != null && sendButton.isEnabled()) {
					sendButton.setEnabled(false);
					sendButton.setText(R.string.sending);
				}


				// With no token nothing is sent, and the send button is enabled again as after a
				// failed send.
				token = preferences.getString("key_user_token", null);
				if (token != null) {
					HashMap<String, Object> map = new HashMap<>();
					map.put("token", token);
					map.put("telephone", phoneNum);
					Bundle bundle = ApiRequests.CouponApi.CouponSmsGet.buildBundle(map);
					sendBundleMessage(bundle);
				} else {
					handleSmsResult(null);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Counts as success only when the bundle's "key_received_data" array has "200" at index 0,
	 * non-empty JSON at index 1, and that JSON has a "code" of 1. For example,
	 * ["200","{\"code\":1}"] shows the success toast and starts the countdown. A code of 0 shows
	 * the failure toast. Other codes, JSON errors, a non-200 status or null data show no toast and
	 * only enable the button again.
	 */
	private final void handleSmsResult(Bundle data) {
		boolean success = false;
		if (data != null) {
			String[] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && AppUtils.isNotEmpty(receivedData[1])) {
				try {
					JSONObject obj = new JSONObject(receivedData[1]);
					switch (obj.getInt("code")) {
						case 0:
							Toast.makeText(this, R.string.send_sms_failed, Toast.LENGTH_SHORT).show();
							break;
						case 1:
							Toast.makeText(this, R.string.send_sms_success, Toast.LENGTH_SHORT).show();
							success = true;
							break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse GetBySMS: " + e.getMessage());
				}
			}
		}

		if (success) {
			countdown = 30;
			// The first tick comes one second after success, not at once.
			Message msg = handler.obtainMessage(MSG_COUNTDOWN);
			handler.sendMessageDelayed(msg, 1000);
		} else {
			if (sendButton != null && !sendButton.isEnabled()) {
				sendButton.setEnabled(true);
				sendButton.setText(R.string.sms_send);
			}
		}

	}

	/**
	 * Holds the activity only weakly, so pending delayed messages do not keep a finished activity
	 * alive. Messages that arrive after it has been collected are dropped.
	 */
	private static final class MessageHandler extends Handler {

		private final WeakReference<ActivateGiftCardActivity> activityRef;

		public MessageHandler(ActivateGiftCardActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivateGiftCardActivity activity = activityRef.get();
			// If the activity is gone, a countdown message is not re-posted, so the tick chain
			// ends there.
			if (activity != null) {
				switch (msg.what) {
					case 102:
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
						break;
					case MSG_COUNTDOWN:
						// The button shows the value before it is decremented. Starting from 30 it
						// shows 30, 29, ... 1, one per second. After the tick that shows 1,
						// countdown reaches 0, the send label comes back and the button is enabled
						// again.
						activity.sendButton.setText(activity.countdown + activity.getString(R.string.time_unit));
						activity.countdown--;
						if (activity.countdown > 0) {
							sendMessageDelayed(obtainMessage(MSG_COUNTDOWN), 1000);
						} else {
							activity.sendButton.setText(activity.getString(R.string.sms_send));
							activity.sendButton.setEnabled(true);
						}
						break;
					case 118:
						Bundle data = msg.getData();
						final int requestCode = data.getInt("key_request_code");
						// Only replies with request code 902 are handled here. Replies to other
						// requests with message 118 are ignored.
						switch (requestCode) {
							case 902:
								activity.handleSmsResult(data);
								break;
						}
						break;
					case 103:
						// restore the form so the user can try again
						if (activity.savingView != null && activity.savingView.getVisibility() != View.GONE) {
							activity.savingView.setVisibility(View.GONE);
						}
						if (activity.cancelButton != null && !activity.cancelButton.isEnabled()) {
							activity.cancelButton.setEnabled(true);
						}
						if (activity.activateButton != null && !activity.activateButton.isEnabled()) {
							activity.activateButton.setEnabled(true);
						}
						break;
					default:
						// Any unlisted code, including 117, falls through to the base Handler.
						super.handleMessage(msg);
						break;
				}
			}
		}

	}
}
