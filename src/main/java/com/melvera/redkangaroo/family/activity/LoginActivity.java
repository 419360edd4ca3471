/*
 * Runs the sign-in screen. It checks the username/email and password fields, sends a login request
 * through a bound message service, and handles the reply. onCreate binds the service with a
 * Messenger that wraps LoginHandler, so replies are handled on the thread that created the
 * handler. handleMessage sends each reply either to resetLoginButton or to handleLoginResult. On
 * success the user is stored in the RedKangaroo singleton, in the default shared preferences and
 * in the user table, several cache directories are cleared, and the screen finishes. The login
 * button's text and enabled state are shared state, switched by setLoggingIn and resetLoginButton.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener itself, so the four clickable views share one onClick that dispatches
 * on the view id.
 */
public class LoginActivity extends BaseActivity implements android.view.View.OnClickListener {

    /**
     * Identifies this screen to the message service; the connection built below and the unbind
     * call in onDestroy both pass it, so the two must agree.
     */
    public static final String CLASS_TAG = LoginActivity.class.getCanonicalName();

    // message types this screen registers for with the message service
    private static final int[] MESSAGE_CODES = new int[] {
            141,

            117,

            118, };

    private EditText usernameEdit;
    private EditText passwordEdit;

    private TextView serviceTermView;
    private TextView forgetPasswordView;

    private Button loginButton;
    private Button registerButton;

    private Animation shakeAnimation;

    private SharedPreferences preferences;

    /**
     * Kept in a field because replyMessenger wraps it; it holds only a weak reference back to this
     * activity.
     */
    private LoginHandler handler;

    private long timestamp;

    /**
     * Built at construction with the same tag and codes that onDestroy passes when unbinding, so
     * registration and unregistration cover the same message types.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_TAG,
            MESSAGE_CODES);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        handler = new LoginHandler(this);
        // Set before binding, so the reply messenger already exists when the connection to the
        // service is made.
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        usernameEdit = (EditText) findViewById(R.id.username_email);

        passwordEdit = (EditText) findViewById(R.id.password);

        registerButton = (Button) findViewById(R.id.register);
        registerButton.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);

        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        forgetPasswordView.setOnClickListener(this);
        serviceTermView = (TextView) findViewById(R.id.service_term);
        serviceTermView.setOnClickListener(this);

        // Starts with the button disabled and showing the logging-in text; onResume runs after
        // onCreate and re-enables it, and a 141 message from the service does the same.
        setLoggingIn();
        // Starts a UserActionTask that records this screen, passing the current user's id when
        // someone is signed in and null otherwise.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "用户登陆界面").start();
        } else {
            new UserActionTask(null, "用户登陆界面").start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the button each time the screen comes back, so a logging-in state left by
        // onCreate or an earlier attempt does not keep it disabled.
        resetLoginButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same connection, tag and codes as onCreate, so the service stops routing these
        // message types to this screen.
        unbindFromMessageService(serviceConnection, CLASS_TAG, MESSAGE_CODES);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCoder = event.getKeyCode();
        // Only the release of Back is intercepted; the key press and all other keys go to the
        // default dispatch.
        if (action == KeyEvent.ACTION_UP && keyCoder == KeyEvent.KEYCODE_BACK) {
            // Back resets the shared date formatter, closes this screen and opens EntryActivity
            // instead of returning to the screen below; returning true consumes the event.
            DateFormatter.reset();
            finish();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, EntryActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login branch fills this map.
        HashMap<String, Object> map = null;

        switch (v.getId()) {
            case R.id.register:
                // The register button closes this screen before opening RegisterActivity, so Back
                // from registration does not return here.
                finish();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                break;

            case R.id.login:
                // The name is trimmed, so a name of only spaces counts as empty; empty input
                // shakes the field, shows a message and breaks without sending anything.
                final String name = usernameEdit.getText().toString().trim();
                if (name == null || name.length() == 0) {
                    usernameEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.username_email_null, Toast.LENGTH_SHORT).show();
                    break;
                }

                // The password is checked the same way, and only after the name has passed.
                String password = passwordEdit.getText().toString().trim();
                if (password == null || password.length() == 0) {
                    passwordEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Hides the keyboard for whichever of the two fields the input method is active
                // on, checking the username field first.
                InputMethodManager speedHwtInputMethodManager = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (speedHwtInputMethodManager.isActive(usernameEdit)) {
                    speedHwtInputMethodManager.hideSoftInputFromWindow(
                            usernameEdit.getWindowToken(), 0);
                } else if (speedHwtInputMethodManager.isActive(passwordEdit)) {
                    speedHwtInputMethodManager.hideSoftInputFromWindow(
                            passwordEdit.getWindowToken(), 0);
                }

                // Disables the button before the request goes out, so further taps cannot send a
                // second login while the reply is pending; the failure path enables it again.
                setLoggingIn();

                // The request bundle carries type 0 with the trimmed name and password;
                // LoginHandler passes the reply to handleLoginResult only when it arrives as
                // message 118 with request code 101.
                map = new HashMap<String, Object>();
                map.put("type", 0);
                map.put("name", name);
                map.put("password", password);
                sendBundleMessage(ApiRequests.UserApi.UserLogin.buildBundle(map));
                break;

            case R.id.service_term:
                // Opens the terms screen without finishing this one, so Back returns to the login
                // form.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setClass(this, ServiceTermActivity.class);
                startActivity(i);
                break;

            case R.id.forget_password:
                // Forgot-password opens WebViewActivity in portrait on a fixed account page,
                // passed in the url extra.
                Intent intent0 = new Intent(Intent.ACTION_VIEW);
                intent0.setClass(this, WebViewActivity.class);
                Bundle extras0 = new Bundle();
                extras0.putString("orientation", "portrait");
                extras0.putString("url", "https://member.bookclub.example/Account/Login");
                intent0.putExtras(extras0);
                startActivity(intent0);
                break;

        }
    }

    /**
     * Parses the reply bundle, shows each failure as a toast and, on success, stores the signed-in
     * user; at the end, result decides whether to finish or to re-enable the login button.
     */
    private final void handleLoginResult(Bundle data) {
        boolean result = false;
        Log.d("rk", "parseResult");
        String zsToken = "";
        if (data != null) {
            // Element 0 holds the status text, which is compared with "200", and element 1 holds
            // the JSON body; any other status is shown as a network failure.
            String[] ret = data.getStringArray("key_received_data");
            if (ret[0].equals("200")) {
                // A status of 200 with an empty body counts as a failed login.
                if (AppUtils.isNotEmpty(ret[1])) {
                    try {
                        JSONObject jsonObject = new JSONObject(ret[1]);
                        int code = jsonObject.getInt("code");
                        // Codes 0 and 100 show only a generic failure, 105 and 106 shake the field
                        // their message names, 1 is success, and any other code leaves result
                        // false with no message.
                        switch (code) {
                            case 0:
                                result = false;
                                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT)
                                        .show();
                                break;

                            case 100:
                                result = false;
                                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT)
                                        .show();
                                break;

                            case 105:
                                result = false;
                                usernameEdit.startAnimation(shakeAnimation);
                                Toast.makeText(this, R.string.invalid_username_email,
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case 106:
                                result = false;
                                passwordEdit.startAnimation(shakeAnimation);
                                Toast.makeText(this, R.string.invalid_password, Toast.LENGTH_SHORT)
                                        .show();
                                break;

                            // result is set before the user is parsed; if fromLoginJson returns
                            // null, nothing below runs, zsToken stays empty, and the web page is
                            // opened before the screen finishes.
                            case 1:
                                result = true;
                                UserInfo3 user = UserInfo3.fromLoginJson(jsonObject);
                                if (user != null) {
                                    // Level is set to 0 for every user who signs in here, and
                                    // zsToken is kept for the check after the switch.
                                    user.level = 0;
                                    zsToken = user.zsToken;
                                    RedKangaroo.getInstance().setCurrentUser(user);

                                    // Stores the id and token under fixed preference keys; commit
                                    // writes synchronously, before the cache cleanup starts.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("key_default_user_id", user.userId);
                                    editor.putString("key_user_token", user.token);
                                    editor.commit();
                                    // Deletes this user's folder under the base directory and the
                                    // directories that getDirectory returns for 3, 4, 5 and 8,
                                    // then calls initDataDir on the singleton once the deletions
                                    // are done.
                                    File userCacheDir = AppUtils.getBaseDir(this);
                                    AppUtils.deleteDir(new File(userCacheDir, user.userId));
                                    AppUtils.deleteDir(AppUtils.getDirectory(this, 3));
                                    AppUtils.deleteDir(AppUtils.getDirectory(this, 4));
                                    AppUtils.deleteDir(AppUtils.getDirectory(this, 5));
                                    AppUtils.deleteDir(AppUtils.getDirectory(this, 8));
                                    RedKangaroo.getInstance().initDataDir();

                                    ContentResolver resolver = getContentResolver();

                                    // Looks up the user id in the user table; exist is true when
                                    // the cursor has at least one row and stays false if the query
                                    // returns null.
                                    boolean exist = false;
                                    Cursor cursor = resolver.query(
                                            FamilyContract.User.CONTENT_URI,
                                            FamilyContract.User.ID_PROJECTION,
                                            "u_user_id =?",
                                            new String[] {
                                                user.userId
                                            }, null);
                                    if (null != cursor) {
                                        exist = cursor.moveToNext();
                                        cursor.close();
                                    }

                                    // An existing row is updated in place; the update sets the
                                    // same columns as the insert below, except u_user_id, which
                                    // serves as the selection key.
                                    if (exist) {
                                        ContentValues values = new ContentValues();
                                        values.put("u_token",
                                                user.token);
                                        values.put("u_token_valid",
                                                1);
                                        // Stores a hash of the password field's current trimmed
                                        // text, not the typed value itself.
                                        values.put("u_password",
                                                AppUtils.hashPassword(passwordEdit.getText().toString().trim()));
                                        values.put("u_name",
                                                user.name);
                                        values.put("u_nick_name", user.nickname);
                                        values.put("u_user_point",
                                                user.point);
                                        // Optional text fields are skipped when they are null or
                                        // the literal string "null", so an update leaves the
                                        // stored column unchanged instead of overwriting it.
                                        if (user.headPortrait != null
                                                && !user.headPortrait.equals("null")) {
                                            values.put("u_avatar",
                                                    user.headPortrait);
                                        }
                                        values.put("u_gender",
                                                user.gender);

                                        values.put("u_born_in",
                                                user.born);

                                        values.put("u_email",
                                                user.mailAddress);

                                        if (user.province != null
                                                && !user.province.equals("null")) {
                                            values.put("u_province",
                                                    user.province);
                                        }
                                        if (user.city != null && !user.city.equals("null")) {
                                            values.put("u_city",
                                                    user.city);
                                        }
                                        if (user.district != null && !user.district.equals("null")) {
                                            values.put(
                                                    "u_district",
                                                    user.district);
                                        }

                                        values.put("u_type", 0);

                                        resolver.update(FamilyContract.User.CONTENT_URI, values,
                                                "u_user_id=?",
                                                new String[] {
                                                    user.userId
                                                });
                                    } else {
                                        // A new row also carries u_user_id, so the lookup above
                                        // finds it at the next login.
                                        ContentValues values = new ContentValues();
                                        values.put("u_token",
                                                user.token);
                                        values.put("u_token_valid",
                                                1);
                                        values.put("u_user_id",
                                                user.userId);
                                        values.put("u_password",
                                                AppUtils.hashPassword(passwordEdit.getText().toString().trim()));
                                        values.put("u_name",
                                                user.name);
                                        values.put("u_nick_name", user.nickname);
                                        values.put("u_user_point",
                                                user.point);
                                        if (user.headPortrait != null
                                                && !user.headPortrait.equals("null")) {
                                            values.put("u_avatar",
                                                    user.headPortrait);
                                        }
                                        values.put("u_gender",
                                                user.gender);

                                        values.put("u_born_in",
                                                user.born);

                                        values.put("u_email",
                                                user.mailAddress);

                                        if (user.province != null
                                                && !user.province.equals("null")) {
                                            values.put("u_province",
                                                    user.province);
                                        }
                                        if (user.city != null && !user.city.equals("null")) {
                                            values.put("u_city",
                                                    user.city);
                                        }
                                        if (user.district != null && !user.district.equals("null")) {
                                            values.put(
                                                    "u_district",
                                                    user.district);
                                        }

                                        values.put("u_type", 0);

                                        resolver.insert(FamilyContract.User.CONTENT_URI, values);

                                    }

                                }

                                break;
                        }
                    } catch (JSONException e) {
                        // A malformed body or a missing code field ends here with the generic
                        // failure toast.
                        result = false;
                        Log.e("rk", "can not parser login: " + e.getMessage());
                        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An empty body takes the same path as a parse failure: generic toast, result
                    // false.
                    result = false;
                    Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                result = false;
                Log.d("rk", "parseResult +result[0]" + ret[0]);
                Toast.makeText(this, R.string.access_network_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null bundle fails with no message and only re-enables the button.
            result = false;
        }

        if (result) {
            Log.d("rk", "2 zsToken present =" + !(zsToken == null || zsToken.equals("")
                    || zsToken.equals("null")));
            // When zsToken is empty, null or the literal "null", the same web page as the
            // forgot-password link opens before this screen finishes; otherwise the screen simply
            // finishes.
            if (zsToken == null || zsToken.equals("") || zsToken.equals("null")) {
                Log.d("rk", "zsToken == null");
                Intent intent0 = new Intent(Intent.ACTION_VIEW);
                intent0.setClass(LoginActivity.this, WebViewActivity.class);
                Bundle extras0 = new Bundle();
                extras0.putString("orientation", "portrait");
                extras0.putString("url", "https://member.bookclub.example/Account/Login");
                intent0.putExtras(extras0);
                startActivity(intent0);
            }
            finish();
        } else {
            // Any failure keeps the screen open and restores the login button's text and enabled
            // state.
            resetLoginButton();
        }
    }

    /**
     * Guards against a null button field; setEnabled is called only when the enabled state
     * actually changes.
     */
    private final void resetLoginButton() {
        if (loginButton != null) {
            loginButton.setText(R.string.login);
            if (!loginButton.isEnabled()) {
                loginButton.setEnabled(true);
            }
        }
    }

    /**
     * Mirror of resetLoginButton: shows the logging-in text and disables the button only if it is
     * currently enabled.
     */
    private final void setLoggingIn() {
        if (loginButton != null) {
            loginButton.setText(R.string.logining);
            if (loginButton.isEnabled()) {
                loginButton.setEnabled(false);
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    private static final class LoginHandler extends Handler {

        private final WeakReference<LoginActivity> activityRef;

        public LoginHandler(LoginActivity activity) {
            this.activityRef = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // Read for every message, but only the 118 branch uses it; request code 101
                // selects the login reply.
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {

                    // 141 only re-enables the login button; other codes, including the registered
                    // 117, fall to the default and are ignored.
                    case 141:
                        activity.resetLoginButton();
                        break;

                    case 118:
                        if (requestCode == 101) {
                            activity.handleLoginResult(data);
                        }
                        break;

                    default:
                        break;
                }

            }
        }
    }

}
