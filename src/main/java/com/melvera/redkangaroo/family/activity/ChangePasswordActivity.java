/*
 * Lets the signed-in user change their password. onClick checks the three fields locally, then
 * shows a saving view, disables both buttons and sends the token with the old and new passwords as
 * a bundle message through the bound message service. Replies reach ActivityHandler through
 * replyMessenger, and the matching ones go to handleChangeResult. That method restores the
 * controls and, on success, writes a hash of the new password to the local user row before
 * finishing. onCreate binds and onDestroy unbinds with the same connection, name and message
 * codes, so those three must stay in step.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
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
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Canonical class name passed as the key when binding to and unbinding from the message
     * service.
     */
    public static final String CLASS_NAME = ChangePasswordActivity.class
            .getCanonicalName();

    /**
     * Message codes given to the service connection and passed again on unbind; ActivityHandler
     * acts only on 118.
     */
    private static final int[] messageWhats = { 117, 118, 102, 103 };
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText reenterPasswordInput;
    private Button cancelButton;
    private Button saveButton;
    private Animation shakeAnimation;

    private LinearLayout savingView;

    private ActivityHandler handler;

    /**
     * Created at field initialisation so onCreate binds and onDestroy unbinds the very same
     * instance.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, messageWhats);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        // The handler and replyMessenger are set before binding, so they already exist when the
        // connection is made.
        this.handler = new ActivityHandler(this);
        replyMessenger = new Messenger(handler);
        bindToMessageService(this.serviceConnection);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        savingView = (LinearLayout) findViewById(R.id.saving_view);
        oldPasswordInput = (EditText) findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        reenterPasswordInput = (EditText) findViewById(R.id.reenter_password);
        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.action_save);
        saveButton.setOnClickListener(this);

        // Starts a usage-record task for this screen; with no signed-in user it still runs, with a
        // null user id.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            UserActionTask uat = new UserActionTask(currentUser.userId, "修改密码");
            uat.start();
        } else {
            UserActionTask uat = new UserActionTask(null, "修改密码");
            uat.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(this.serviceConnection, CLASS_NAME,
                messageWhats);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        switch (viewId) {
        case R.id.action_cancel:
            finish();
            break;

        case R.id.action_save:
            // Each check below shakes the failing field, shows a hint and breaks out of the
            // switch, so only the first broken rule is reported and nothing is sent. Inputs are
            // trimmed, so a field holding only spaces counts as empty.
            String oldPassword = oldPasswordInput.getText().toString().trim();
            if (oldPassword == null || oldPassword.length() == 0) {
                oldPasswordInput.startAnimation(shakeAnimation);
                Toast.makeText(ChangePasswordActivity.this,
                        R.string.old_password_hint, Toast.LENGTH_SHORT).show();
                break;
            }

            String newPassword = newPasswordInput.getText().toString().trim();
            if (newPassword == null || newPassword.length() == 0) {
                newPasswordInput.startAnimation(shakeAnimation);
                Toast.makeText(ChangePasswordActivity.this,
                        R.string.new_password_hint, Toast.LENGTH_SHORT).show();
                break;
            }

            // Length is counted after trimming and 6 to 18 characters pass, so "abcde" (5) is
            // rejected and "abcdef" (6) is accepted.
            if (newPassword.length() < 6
                    || newPassword.length() > 18) {
                newPasswordInput.startAnimation(shakeAnimation);
                Toast.makeText(ChangePasswordActivity.this,
                        R.string.password_tips, Toast.LENGTH_SHORT).show();
                break;
            }

            String reenterPassword = reenterPasswordInput.getText().toString()
                    .trim();
            if (reenterPassword == null || reenterPassword.length() == 0) {
                reenterPasswordInput.startAnimation(shakeAnimation);
                Toast.makeText(ChangePasswordActivity.this,
                        R.string.reenter_password_hint, Toast.LENGTH_SHORT).show();
                break;
            }

            // Both values are trimmed first, so trailing spaces in only one field do not cause a
            // mismatch.
            if (!newPassword.equals(reenterPassword)) {
                reenterPasswordInput.startAnimation(shakeAnimation);
                Toast.makeText(ChangePasswordActivity.this,
                        R.string.password_inconsistent, Toast.LENGTH_SHORT)
                        .show();
                break;
            }

            final UserInfo3 currentUser = RedKangaroo.getInstance()
                    .getCurrentUser();
            // With no signed-in user the case just breaks: no request goes out and the controls
            // stay enabled.
            if (currentUser != null) {
                // Showing the saving view and disabling both buttons blocks a second submit or
                // leaving while the request is pending; handleChangeResult reverses all three.
                if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
                    savingView.setVisibility(View.VISIBLE);
                }
                if (cancelButton != null && cancelButton.isEnabled()) {
                    cancelButton.setEnabled(false);
                }
                if (saveButton != null && saveButton.isEnabled()) {
                    saveButton.setEnabled(false);
                }
                // The passwords are sent as typed, trimmed only; hashing happens just for the
                // locally stored copy after success.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", currentUser.token);
                params.put("oldpswd", oldPassword);
                params.put("newpswd", newPassword);
    
                // The API helper turns the parameter map into a request bundle that the message
                // service carries out.
                sendBundleMessage(ApiRequests.UserApi.UserChangePassword
                        .buildBundle(params));
            }

            break;
        }
    }

    /**
     * Static with a weak reference, so a queued message does not keep a destroyed activity alive;
     * once the activity is gone, messages are dropped.
     */
    private static final class ActivityHandler extends Handler {

        private final WeakReference<ChangePasswordActivity> activityRef;

        public ActivityHandler(ChangePasswordActivity activity) {
            activityRef = new WeakReference<ChangePasswordActivity>(
                    activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChangePasswordActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // A missing key reads as 0, which never equals the expected request code.
                int requestCode = data
                        .getInt("key_request_code");
                switch (msg.what) {
                case 118:
                    // Only replies carrying this request code reach handleChangeResult; other
                    // replies under 118 are ignored.
                    if (requestCode == 106) {
                        activity.handleChangeResult(data);
                    }
                    break;

                // Other message codes fall back to the default Handler behaviour.
                default:
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Decides success from the service reply, then restores the controls whatever the outcome, and
     * either stores the new password and finishes or shows a failure toast.
     */
    private final void handleChangeResult(Bundle data) {
        boolean isSuccess = false;
        String message = null;
        if (data != null) {
            // The reply holds the HTTP status as text at index 0 and the body at index 1; the body
            // is parsed only when the status equals "200" and the body is not empty.
            String[] httpResult = data
                    .getStringArray("key_received_data");
            String code = httpResult[0];

            if (code.equals(HttpURLConnection.HTTP_OK + "")
                    && AppUtils.isNotEmpty(httpResult[1])) {
                String responseString = httpResult[1];
                try {
                    JSONObject result = new JSONObject(responseString);
                    int resultCode = result
                            .getInt("code");
                    // Code 1 means success; code 0 brings a server message that is appended to the
                    // failure toast; any other code, or a JSON error, gives the plain failure
                    // toast.
                    switch (resultCode) {
                    case 0:
                        message = result.optString("message");
                        break;

                    // 改密码成功
                    case 1:
                        isSuccess = true;
                        break;

                    default:
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse change password: " + e.getMessage());
                }

            }
        }

        // Runs on every outcome, including a null bundle or unparsable body, so the form is usable
        // again.
        if (savingView != null && savingView.getVisibility() != View.GONE) {
            savingView.setVisibility(View.GONE);
        }
        if (cancelButton != null && !cancelButton.isEnabled()) {
            cancelButton.setEnabled(true);
        }
        if (saveButton != null && !saveButton.isEnabled()) {
            saveButton.setEnabled(true);
        }
        if (isSuccess) {
            UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
            if (currentUser != null) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                // The hash is taken from the new-password field as it reads now, trimmed as when
                // sending, and written to the row whose u_user_id equals the current user's id.
                values.put(
                        "u_password",
                        AppUtils.hashPassword(newPasswordInput.getText().toString().trim()));
                resolver.update(FamilyContract.User.CONTENT_URI, values,
                        "u_user_id=?",
                        new String[] { currentUser.userId });
            }
            
            Toast.makeText(ChangePasswordActivity.this,
                    R.string.change_password_success,
                    Toast.LENGTH_SHORT).show();
            // Finishing only on success keeps the typed values on screen after a failure so the
            // user can retry.
            ChangePasswordActivity.this.finish();
        } else {
            if (message != null) {
                Toast.makeText(
                        ChangePasswordActivity.this,
                        getResources().getString(R.string.change_password_failed)
                                + message, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ChangePasswordActivity.this,
                        R.string.change_password_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
