/*
 * Registration screen: it checks the user name, password, repeated password and email entered,
 * then sends a register request through a message service bound in onCreate. The reply comes back
 * through RegisterHandler, which calls handleResponse only for request code 100. On success,
 * handleResponse stores the returned user as current, saves the id and token to preferences,
 * creates per-user directories and inserts or updates that user's row in the User content
 * provider. It then finishes the screen. On failure, it shows a toast and re-enables the register
 * button that onClick disabled. The binding and the reply messenger are set up in onCreate and the
 * binding is released in onDestroy, so requests only work while the activity is alive.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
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

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.db.FamilyContract.User;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Identifies this screen to the message service; the same value is passed when creating the
     * connection and when unbinding, so both calls refer to one registration.
     */
    public static final String CANONICAL_NAME = RegisterActivity.class.getCanonicalName();

    /**
     * Message what codes this screen registers for, passed unchanged to both the connection and
     * unbindFromMessageService. handleMessage acts only on 102 and 118; any other code, 117
     * included, reaches the default branch and does nothing.
     */
    private static final int MESSAGE_WHATS[] = new int[]{
        117,
        118,
        102
    };

    /**
     * Static nested class holding the activity only through a weak reference, so a queued message
     * cannot keep a destroyed activity in memory. Messages that arrive after the activity is
     * collected are dropped.
     */
    private static final class RegisterHandler extends Handler {

        private final WeakReference<RegisterActivity> activityRef;

        public RegisterHandler(RegisterActivity activity) {
            activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegisterActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                // Every message is expected to carry a bundle; getInt returns 0 when the key is
                // absent, which matches no request code checked below.
                int requestCode = bundle.getInt("key_request_code");

                switch (msg.what) {
                    // 102 closes the screen, whatever request code it carries.
                    case 102:
                        activity.finish();
                        break;
                    // 118 carries a response; responses to other requests sharing the service are
                    // ignored here.
                    case 118:
                        // 100 is the register request
                        if (requestCode == 100) {
                            activity.handleResponse(bundle);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created in onCreate on the main thread, so its messages, and therefore handleResponse, run
     * on the UI thread where toasts and view changes are allowed.
     */
    private RegisterActivity.RegisterHandler handler;

    private ServiceConnection serviceConnection = new MessageServiceConnection(CANONICAL_NAME, MESSAGE_WHATS);

    /**
     * Default shared preferences, written on successful registration with the new user's id and
     * token.
     */
    private SharedPreferences preferences;

    /**
     * Shake animation played on whichever input failed validation.
     */
    private Animation shakeAnimation;

    private EditText userNameInput;
    private EditText passwordInput;
    private EditText reenterPasswordInput;
    private EditText emailInput;

    private Button registerButton;
    private TextView serviceTermView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // The handler must exist before the messenger that wraps it, and both are set before
        // binding, so replies have a destination from the start.
        handler = new RegisterActivity.RegisterHandler(this);

        // Messages sent to this Messenger are delivered to handler.handleMessage.
        replyMessenger = new Messenger(handler);

        bindToMessageService(serviceConnection);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        userNameInput = (EditText) findViewById(R.id.user_name);
        passwordInput = (EditText) findViewById(R.id.password);
        reenterPasswordInput = (EditText) findViewById(R.id.reenter_password);
        emailInput = (EditText) findViewById(R.id.email);
        registerButton = (Button) findViewById(R.id.register);
        registerButton.setOnClickListener(this);
        serviceTermView = (TextView) findViewById(R.id.service_term);
        serviceTermView.setOnClickListener(this);

        // Starts a UserActionTask with the signed-in user's id, or with null when no user is
        // current, and passes the same label in both cases.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "用户注册").start();
        } else {
            new UserActionTask(null, "用户注册").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate with the same name and codes, so the service stops
        // delivering to this screen.
        unbindFromMessageService(serviceConnection, CANONICAL_NAME, MESSAGE_WHATS);
    }

    /**
     * Intercepts the Back key on release only; the press-down event still goes to the default
     * handling. On release it opens LoginActivity and closes this screen, and returning true
     * consumes the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keycode = event.getKeyCode();
        if (action == KeyEvent.ACTION_UP && keycode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);

            finish();

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Handles the register button and the service-term link. Register runs a cascade of checks in
     * a fixed order: user name, password, repeated password, email. The first failing field shakes
     * and shows a toast, and break leaves the switch without sending anything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                // All four inputs are trimmed before checking, and the same trimmed values are
                // sent, so surrounding spaces never count toward lengths or comparisons.
                String userName = userNameInput.getText().toString().trim();
                if (userName == null || userName.length() == 0) {
                    userNameInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.user_name_null, Toast.LENGTH_SHORT).show();
                    break;
                } else if (!AppUtils.isValidUserName(userName)) {
                    userNameInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.username_tips, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    String password = passwordInput.getText().toString().trim();
                    if (password == null || password.length() == 0) {
                        passwordInput.startAnimation(shakeAnimation);
                        Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                        break;
                    } else if (password.length() < 6 || password.length() > 18) {
                        passwordInput.startAnimation(shakeAnimation);
                        Toast.makeText(this, R.string.password_tips, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        String rePassword = reenterPasswordInput.getText().toString().trim();
                        if (rePassword == null || rePassword.length() == 0) {
                            reenterPasswordInput.startAnimation(shakeAnimation);
                            Toast.makeText(this, R.string.password_null, Toast.LENGTH_SHORT).show();
                            break;
                        } else if (!password.equals(rePassword)) {
                            reenterPasswordInput.startAnimation(shakeAnimation);
                            Toast.makeText(this, R.string.password_inconsistent, Toast.LENGTH_SHORT).show();
                            break;
                        } else {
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
                                // Hides the keyboard for the first of the four fields that the
                                // input method reports as active; only one hide call is made.
                                InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                                if (manager.isActive(userNameInput)) {
                                    manager.hideSoftInputFromWindow(userNameInput.getWindowToken(), 0);
                                } else if (manager.isActive(passwordInput)) {
                                    manager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                                } else if (manager.isActive(reenterPasswordInput)) {
                                    manager.hideSoftInputFromWindow(reenterPasswordInput.getWindowToken(), 0);
                                } else if (manager.isActive(emailInput)) {
                                    manager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                                }
                                // Disabling the button blocks repeat taps while the request is
                                // outstanding; handleResponse restores the text and the enabled
                                // state when registration fails.
                                if (registerButton != null) {
                                    registerButton.setText(R.string.registering);
                                    if (registerButton.isEnabled()) {
                                        registerButton.setEnabled(false);
                                    }
                                }

                                // Request fields: type is always 0, and the password goes in as
                                // entered, trimmed. ApiRequests turns the map into the bundle that
                                // sendBundleMessage passes to the service.
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("type", 0);
                                params.put("name", userName);
                                params.put("password", password);
                                params.put("mailaddress", email);

                                Bundle bundle = ApiRequests.UserApi.UserRegister.buildBundle(params);

                                sendBundleMessage(bundle);
                            }
                        }
                    }
                }
                break;
            // Opens the terms-of-service screen without closing this one.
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
     * Processes the service reply for a register request. values[0] is a status string and
     * values[1] is the body. Any status other than "200" shows a network-failure toast; an empty
     * body or unparsable JSON shows a register-failed toast. Otherwise the integer "code" field
     * picks the outcome: 1 means success, 0 means failure, and 103 and 104 show the duplicate-name
     * and duplicate-email toasts. Any other code fails with no toast. A null bundle also counts as
     * failure, without a toast.
     */
    private final void handleResponse(Bundle bundle) {

        boolean registerSuccess = false;

        if (bundle != null) {
            String[] values = bundle.getStringArray("key_received_data");
            String response = values[0];
            if (response.equals("200")) {
                response = values[1];
                if (AppUtils.isNotEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getInt throws JSONException when "code" is missing or not numeric, which
                        // lands in the catch below as a failure.
                        int code = jsonObject.getInt("code");

                        switch (code) {
                            case 0:
                                registerSuccess = false;
                                Toast.makeText(this, R.string.register_failed, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // registerSuccess is set after this block whether or not
                                // fromLoginJson returns a user, so a code of 1 always ends in
                                // finish.
                                UserInfo3 userInfo = UserInfo3.fromLoginJson(jsonObject);
                                if (userInfo != null) {
                                    // Becomes the process-wide current user.
                                    RedKangaroo.getInstance().setCurrentUser(userInfo);

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("key_default_user_id", userInfo.userId);
                                    editor.putString("key_user_token", userInfo.token);
                                    // commit writes synchronously, so the id and token are on disk
                                    // before the screen closes.
                                    editor.commit();

                                    File baseDirectory = AppUtils.getBaseDir(this);
                                    // Per-user directory under the base directory, named by the
                                    // user id.
                                    File userDirectory = new File(baseDirectory, userInfo.userId);
                                    AppUtils.makeDirectory(userDirectory);

                                    // Further directories are created from AppUtils.getDirectory
                                    // using types 3, 4, 5 and 8; the variable names show what each
                                    // holds.
                                    File avatarDirectory = AppUtils.getDirectory(this, 3);
                                    AppUtils.makeDirectory(avatarDirectory);

                                    File coverDirectory = AppUtils.getDirectory(this, 4);
                                    AppUtils.makeDirectory(coverDirectory);

                                    File familyImageDirectory = AppUtils.getDirectory(this, 5);
                                    AppUtils.makeDirectory(familyImageDirectory);

                                    File imImageDirectory = AppUtils.getDirectory(this, 8);
                                    AppUtils.makeDirectory(imImageDirectory);

                                    ContentResolver resolver = getContentResolver();

                                    // Upsert by user id: query for an existing row first, then
                                    // update it if one exists or insert a new one otherwise. A
                                    // second registration result for the same id therefore does
                                    // not add a duplicate row.
                                    boolean hasRecord = false;
                                    Cursor cursor = resolver.query(
                                            User.CONTENT_URI,
                                            User.ID_PROJECTION,
                                            "u_user_id =?",
                                            new String[]{userInfo.userId},
                                            null
                                    );
                                    if (cursor != null) {
                                        // A row exists if the cursor has at least one result. A
                                        // null cursor is treated as no row, which leads to an
                                        // insert.
                                        hasRecord = cursor.moveToNext();
                                        cursor.close();
                                    }

                                    if (hasRecord) {
                                        ContentValues values1 = new ContentValues();
                                        values1.put("u_token", userInfo.token);
                                        values1.put("u_token_valid", 1);
                                        // The stored password is a hash of the text still in
                                        // passwordInput, read again at response time rather than
                                        // taken from the request. The field must keep the
                                        // submitted value until the reply arrives.
                                        values1.put("u_password", AppUtils.hashPassword(passwordInput.getText().toString().trim()));
                                        values1.put("u_name", userInfo.name);
                                        values1.put("u_nick_name", userInfo.nickname);
                                        values1.put("u_user_point", userInfo.point);
                                        // Values equal to the literal text "null" or to Java null
                                        // are skipped. On update this leaves the existing avatar,
                                        // province, city and district columns as they were, rather
                                        // than overwriting them.
                                        if (userInfo.headPortrait != null && !userInfo.headPortrait.equals("null")) {
                                            values1.put("u_avatar", userInfo.headPortrait);
                                        }
                                        values1.put("u_gender", userInfo.gender);
                                        values1.put("u_born_in", userInfo.born);
                                        values1.put("u_email", userInfo.mailAddress);
                                        if (userInfo.province != null && !userInfo.province.equals("null")) {
                                            values1.put("u_province", userInfo.province);
                                        }
                                        if (userInfo.city != null && !userInfo.city.equals("null")) {
                                            values1.put("u_city", userInfo.city);
                                        }
                                        if (userInfo.district != null && !userInfo.district.equals("null")) {
                                            values1.put("u_district", userInfo.district);
                                        }

                                        values1.put("u_type", 0);

                                        // The update matches on u_user_id and sets every column
                                        // except the id itself.
                                        resolver.update(
                                                User.CONTENT_URI,
                                                values1,
                                                "u_user_id=?",
                                                new String[]{userInfo.userId}
                                        );
                                    } else {
                                        // The insert builds the same columns as the update plus
                                        // u_user_id, which the new row needs to be found by the
                                        // query above next time.
                                        ContentValues values1 = new ContentValues();
                                        values1.put("u_token", userInfo.token);
                                        values1.put("u_token_valid", 1);

                                        values1.put("u_user_id", userInfo.userId);
                                        values1.put("u_password", AppUtils.hashPassword(passwordInput.getText().toString().trim()));
                                        values1.put("u_name", userInfo.name);
                                        values1.put("u_nick_name", userInfo.nickname);
                                        values1.put("u_user_point", userInfo.point);
                                        if (userInfo.headPortrait != null && !userInfo.headPortrait.equals("null")) {
                                            values1.put("u_avatar", userInfo.headPortrait);
                                        }
                                        values1.put("u_gender", userInfo.gender);
                                        values1.put("u_born_in", userInfo.born);
                                        values1.put("u_email", userInfo.mailAddress);
                                        if (userInfo.province != null && !userInfo.province.equals("null")) {
                                            values1.put("u_province", userInfo.province);
                                        }
                                        if (userInfo.city != null && !userInfo.city.equals("null")) {
                                            values1.put("u_city", userInfo.city);
                                        }
                                        if (userInfo.district != null && !userInfo.district.equals("null")) {
                                            values1.put("u_district", userInfo.district);
                                        }
                                        values1.put("u_type", 0);

                                        resolver.insert(User.CONTENT_URI, values1);
                                    }
                                }
                                registerSuccess = true;
                                break;
                            case 103:
                                registerSuccess = false;
                                Toast.makeText(this, R.string.duplicate_user_name, Toast.LENGTH_SHORT).show();
                                break;
                            case 104:
                                registerSuccess = false;
                                Toast.makeText(this, R.string.duplicate_email, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                registerSuccess = false;
                                break;
                        }
                    } catch (JSONException e) {
                        // A JSON error is logged and reported with the same toast as a server
                        // failure code of 0.
                        Log.e("rk", "can not parser register: " + e.getMessage());
                        registerSuccess = false;

                        Toast.makeText(this, R.string.register_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    registerSuccess = false;

                    Toast.makeText(this, R.string.register_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                registerSuccess = false;

                Toast.makeText(this, R.string.access_network_failed, Toast.LENGTH_SHORT).show();
            }
        }

        // Success closes the screen. Every failure path restores the button that onClick disabled
        // and relabeled, so the user can try again.
        if (registerSuccess) {
            finish();
        } else {

            if (registerButton != null) {
                registerButton.setText(R.string.register);
                if (!registerButton.isEnabled()) {
                    registerButton.setEnabled(true);
                }
            }
        }
    }
}
