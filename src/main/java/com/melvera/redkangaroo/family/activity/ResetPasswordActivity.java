/*
 * Takes an email address, checks it on the device, and sends a reset-password request through the
 * bound message service. The reply arrives as a Message on ResetPasswordHandler and is interpreted
 * in handleResponse. On success it shows a toast, opens LoginActivity and finishes this screen; on
 * any failure it shows a failure toast and stays open for another try. Binding in onCreate and
 * unbinding in onDestroy use the same name and message codes.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    public static final String CANONICAL_NAME = ResetPasswordActivity.class.getCanonicalName();

    /**
     * Only 118 is acted on by the handler; 117 is subscribed but falls into the default branch.
     * This list has no 102, so no message from the service closes this screen.
     */
    private static final int MESSAGE_WHATS[] = new int[]{
            117,
            118
    };

    /**
     * Holds the activity weakly, so a reply that arrives after the activity has been collected is
     * dropped instead of touching a destroyed screen.
     */
    private static final class ResetPasswordHandler extends Handler {

        private final WeakReference<ResetPasswordActivity> activityRef;

        public ResetPasswordHandler(ResetPasswordActivity activity) {
            activityRef = new WeakReference<ResetPasswordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ResetPasswordActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                // A 118 reply carrying any other request code is ignored.
                int requestCode = bundle.getInt("key_request_code");

                switch (msg.what) {
                    case 118:
                        // 103 is the reset password request
                        if (requestCode == 103) {
                            activity.handleResponse(bundle);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ResetPasswordActivity.ResetPasswordHandler handler;

    private ServiceConnection serviceConnection = new MessageServiceConnection(CANONICAL_NAME, MESSAGE_WHATS);

    private Animation shakeAnimation;

    private EditText emailInput;
    private Button resetButton;
    private TextView serviceTermView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_password);

        handler = new ResetPasswordActivity.ResetPasswordHandler(this);

        // replyMessenger wraps the handler before the bind call, so the reply channel exists when
        // the connection is made.
        replyMessenger = new Messenger(handler);

        bindToMessageService(serviceConnection);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        emailInput = (EditText) findViewById(R.id.email);
        resetButton = (Button) findViewById(R.id.reset_password);
        resetButton.setOnClickListener(this);
        serviceTermView = (TextView) findViewById(R.id.service_term);
        serviceTermView.setOnClickListener(this);

        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "重置密码").start();
        } else {
            new UserActionTask(null, "重置密码").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindFromMessageService(serviceConnection, CANONICAL_NAME, MESSAGE_WHATS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password:
                // The email is trimmed before it is checked and sent. An empty or invalid address
                // shakes the field, shows a toast and sends nothing.
                String email = emailInput.getText().toString().trim();
                if (email == null || email.length() == 0) {
                    emailInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.email_null, Toast.LENGTH_SHORT).show();
                    break;
                } else if (!AppUtils.isValidEmail(email)) {
                    emailInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // This screen has only one field, so the keyboard is hidden only if the email
                    // input is the active one.
                    InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    if (manager.isActive(emailInput)) {
                        manager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                    }
                    // The button stays disabled with the in-progress text until handleResponse
                    // restores it, which stops repeated taps from sending duplicate requests.
                    if (resetButton != null) {
                        resetButton.setText(R.string.resetting);
                        if (resetButton.isEnabled()) {
                            resetButton.setEnabled(false);
                        }
                    }

                    // Only the type and the email address are sent. The reply is expected as a 118
                    // message carrying request code 103.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("type", 0);
                    params.put("mailaddress", email);

                    Bundle bundle = ApiRequests.UserApi.UserResetPassword.buildBundle(params);

                    sendBundleMessage(bundle);
                }
                break;
            case R.id.service_term:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ServiceTermActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The button is restored before the outcome is decided, whether the request succeeded or
     * failed. One generic failure toast covers a bad status, an empty body, unparsable JSON, code
     * 0 and unknown codes. A null bundle does nothing at all, so the button keeps its disabled,
     * in-progress state.
     */
    private final void handleResponse(Bundle bundle) {
        if (bundle != null) {
            boolean resetSuccess = false;

            String[] values = bundle.getStringArray("key_received_data");
            String response = values[0];

            // Any status string other than "200" counts as a failure, and the body is not read.
            if (response.equals("200")) {
                response = values[1];
                if (AppUtils.isNotEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only "code" 1 counts as success. A missing or non-numeric code throws
                        // JSONException and is handled as a failure.
                        int code = jsonObject.getInt("code");

                        switch (code) {
                            case 0:
                                resetSuccess = false;
                                break;
                            case 1:
                                resetSuccess = true;
                                break;
                            default:
                                resetSuccess = false;
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parser reset password: " + e.getMessage());
                        resetSuccess = false;
                    }
                } else {
                    resetSuccess = false;
                }
            } else {
                resetSuccess = false;
            }

            if (resetButton != null) {
                resetButton.setText(R.string.reset_password);
                if (!resetButton.isEnabled()) {
                    resetButton.setEnabled(true);
                }
            }

            // Success replaces this screen with LoginActivity, so the user can sign in after the
            // reset.
            if (resetSuccess) {
                Toast.makeText(this, R.string.reset_successful, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);

                finish();
            } else {
                Toast.makeText(this, R.string.reset_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
