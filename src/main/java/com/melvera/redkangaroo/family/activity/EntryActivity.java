/*
 * Shows the entry screen, where the user picks the app's own login screen, QQ or WeChat, and turns
 * a QQ or WeChat sign-in into a login request to the server. A third-party profile is collected
 * into the shared fields platformOpenId, portraitUrl, nickname and gender. submitThirdPartyLogin
 * then packs those fields into a bundle and sends it over the bound message service. The reply
 * comes back through MessageHandler to handleLoginResult, which stores the user in memory, in
 * preferences, in per-user directories and in the user table. If the reply has no usable zsToken,
 * BindZSDialogActivity is started for a result, and onActivityResult resends the login with the
 * entered account details.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DialogHelper;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryActivity extends BaseActivity implements  View.OnClickListener{

    /**
     * Passed both when the connection is built and when unbinding, so both calls register and
     * unregister under the same key.
     */
    public static final String CLASS_NAME = EntryActivity.class.getCanonicalName();

    /**
     * Request code for BindZSDialogActivity; onActivityResult matches on it to read the bind form
     * result.
     */
    public static final int REQUEST_CODE_BIND = 0;

    /**
     * Message what handled by MessageHandler, which shows a toast for it; it is not in
     * messageWhats.
     */
    public static final int WECHAT_NOT_INSTALLED_WHAT = 1;

    /**
     * Message whats given to the service connection and to unbind. MessageHandler acts only on 118
     * among them.
     */
    private static final int[] messageWhats = {
            117,
            118
    };

    /**
     * Created in onCreate and wrapped by replyMessenger, so service replies are delivered on this
     * activity's handler.
     */
    MessageHandler  messageHandler;

    private ServiceConnection serviceConnection;
    private ImageButton zhongShaoLoginButton;
    private ImageButton qqLoginButton;
    private ImageButton wechatLoginButton;
    private TextView serviceTermText;

    private String defaultPassword = "123456";
    /**
     * Platform prefix plus platform user id, for example "QQ_" + openId or "WeChat_" + userId. It
     * is sent as open_id in both login requests.
     */
    private String platformOpenId;
    /**
     * Static, and replaced on every onCreate. Its session state decides whether a QQ click logs in
     * or logs out.
     */
    public static QQAuth qqAuth;
    private Tencent tencent;
    private String portraitUrl;
    private String nickname;
    private long qqAuthTime;
    private long qqExpiresIn;
    private long lastLoginTime;
    /**
     * Set by saveQqToken from the token response and read by parseUserInfo, so the token must be
     * saved before the profile is parsed.
     */
    private String openId;

    private SharedPreferences preferences;

    private UserInfo userInfo = null;
    /**
     * 0 when the platform's gender string matches the fixed value compared in the parsers, 1 for
     * any other value.
     */
    private int gender = 0;

    /**
     * The connection is built here so it already exists when onCreate binds and onDestroy unbinds.
     */
    public EntryActivity() {
        super();
        serviceConnection = new MessageServiceConnection(CLASS_NAME, messageWhats);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry);
        ShareSDK.initSDK(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The handler and the reply messenger are set up before binding, so any reply from the
        // service has a target.
        messageHandler = new MessageHandler(this);
        replyMessenger = new Messenger(messageHandler);
        bindToMessageService(serviceConnection);

        zhongShaoLoginButton = (ImageButton)findViewById(R.id.login_by_zhong_shao);
        zhongShaoLoginButton.setOnClickListener(this);
        qqLoginButton = (ImageButton)findViewById(R.id.login_by_qq);
        qqLoginButton.setOnClickListener(this);
        wechatLoginButton = (ImageButton)findViewById(R.id.login_by_wechat);
        wechatLoginButton.setOnClickListener(this);
        serviceTermText = (TextView)findViewById(R.id.service_term);
        serviceTermText.setOnClickListener(this);
        String appId = "YOUR_QQ_APP_ID";
        // Both QQ objects are created from the same app id. qqAuth is used for the session check
        // and tencent for login and token storage.
        qqAuth = QQAuth.createInstance(appId, this);
        this.tencent = Tencent.createInstance(appId, EntryActivity.this);

        // Records the visit with a null user id, because nobody is logged in on this screen yet.
        UserActionTask task = new UserActionTask(null, "登陆选择界面");
        task.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
        // Unbinds with the same name and whats used in the constructor, so the registration made
        // in onCreate is the one removed.
        unbindFromMessageService(serviceConnection, CLASS_NAME, messageWhats);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.service_term:
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.setClass(this, ServiceTermActivity.class);
                startActivity(intent1);
                break;
            case R.id.login_by_zhong_shao:
                // Finishing before LoginActivity opens takes this screen off the back stack.
                finish();
                Intent intent3 = new Intent(Intent.ACTION_VIEW);
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                intent3.setClass(this, LoginActivity.class);
                startActivity(intent3);
                break;
            case R.id.login_by_qq:
                // Without a valid session, a QQ login starts and QqLoginListener gets the outcome.
                // With a valid session, this click only logs out and starts no login.
                if (!qqAuth.isSessionValid()) {
                    IUiListener listener = new QqLoginListener();
                    tencent.loginWithOEM(this,
                            "all",
                            listener,
                            "10000144",
                            "10000144",
                            "xxxx");
                } else {
                    qqAuth.logout(this);
                }
                break;
            case R.id.login_by_wechat:
                // A new Wechat platform object is made for each click and handed to
                // loginWithWechat.
                Wechat wechat = new Wechat(this);
                loginWithWechat(wechat);
                break;
        }
    }

    /**
     * On success the token is saved and the profile is requested, which leads on to
     * UserInfoListener. Error and cancel only dismiss the progress dialog.
     */
    private class QqLoginListener implements IUiListener {


        @Override
        public void onComplete(Object o) {
            Log.e("rk", "登录成功: " + o.toString());
            requestUserInfo((JSONObject)o);
        }

        /** 登录后获取用户相关信息 */
        protected void requestUserInfo(JSONObject response) {
            // The token and openid must be set on tencent before UserInfo is built from
            // getQQToken, so the profile request carries them.
            saveQqToken(response);
            userInfo = new UserInfo(EntryActivity.this,tencent.getQQToken());
            userInfo.getUserInfo(new UserInfoListener());
        }


        @Override
        public void onError(UiError e) {
            Log.e("rk", "qq login error: " + e.errorDetail);
           DialogHelper.dismissProgressDialog();
        }

        @Override
        public void onCancel() {
            DialogHelper.dismissProgressDialog();
        }
    }
    /**
     * Reads access_token, expires_in and openid, and applies them to tencent only when all three
     * are non-empty. openId is stored in the field as soon as it is read, even if the other two
     * are empty. A JSON exception is caught and leaves tencent unchanged.
     */
    public void saveQqToken(JSONObject obj) {
        try {
            String token = obj.getString("access_token");
            Log.d("devlog", "token received");
            String expires = obj.getString("expires_in");
            openId = obj.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Receives the QQ profile reply. Success parses it and submits the login; error and cancel
     * dismiss the progress dialog.
     */
    private class UserInfoListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            Log.e("rk", "登录成功: " + o.toString());
            parseUserInfo((JSONObject)o);
        }

        /**
         * nickname and gender are required; a JSONException is logged and nothing is submitted.
         * Example: with openId "ABC", platformOpenId becomes "QQ_ABC". portraitUrl stays null
         * unless the response has the key checked below.
         */
        protected void parseUserInfo(JSONObject response) {

            try {
                Log.d("rk", "UserInforUiListener.doComplete"
                        + response.toString());
                String nickname = response.getString("nickname");
                String gender = response.getString("gender");// 性别
                String figureurl_qq_2 = null;
                if (response.has("figureurl")) {
                    figureurl_qq_2 = response.getString("figureurl_qq_2");
                }
                platformOpenId = "QQ_"+openId;
                portraitUrl = figureurl_qq_2;
                EntryActivity.this.nickname = nickname;
                // Only an exact match of the fixed string gives 0; any other gender text,
                // including empty text, gives 1.
                if (gender.equals("女")) {
                    EntryActivity.this.gender = 0;
                } else {
                    EntryActivity.this.gender = 1;
                }
                submitThirdPartyLogin();
            } catch (JSONException e) {
                Log.e("rk", "can not parse qq login response: " + e.getMessage());
            }
        }

        @Override
        public void onError(UiError e) {
            Log.e("rk", "qq login error: " + e.errorDetail);
            DialogHelper.dismissProgressDialog();
        }

        @Override
        public void onCancel() {
            DialogHelper.dismissProgressDialog();
        }
    }

    /* ---------- WX ---------- */
    private void loginWithWechat(Platform plat) {


        // If the platform already holds a valid authorization with a non-empty user id, login
        // reuses the cached data with no network call, and data is passed as null.
        if (plat.isValid()) {
            Log.d("rk", "plat.isValid()");
            String userId = plat.getDb().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                onUserInfoLoaded(plat, userId, null);
                return;
            }
        }

        Log.d("rk", "!plat.isValid()");

        // Without cached data, the outcome of the profile request below goes to
        // EntryShareActionListener.
        plat.setPlatformActionListener(new EntryShareActionListener(this));
        plat.SSOSetting(true);
        plat.showUser(null);
    }

    /**
     * All fields come from the platform's stored data; userId only forms the open id. Example:
     * userId "u1" gives platformOpenId "WeChat_u1".
     */
    void onUserInfoLoaded(Platform platform, String userId,
                                HashMap<String, Object> data) {

        platformOpenId = "WeChat_"+userId;
        portraitUrl = platform.getDb().getUserIcon();
        nickname =  platform.getDb().getUserName();
        if(platform.getDb().getUserGender().equals("女")) {
            gender = 0;
        } else
            gender = 1;
        submitThirdPartyLogin();
    }

    /**
     * Sends a type 0 third-party login with the fields collected by the QQ or WeChat path;
     * portrait may be null. The reply is handled as what 118 with request code 104.
     */
    void submitThirdPartyLogin() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("type", 0);
        data.put("open_id", platformOpenId);
        data.put("portrait", portraitUrl);
        data.put("nickname", nickname);
        data.put("gender", gender);
        Bundle bundle = ApiRequests.UserApi.UserLoginThird.buildBundle(data);
        sendBundleMessage(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("rk", "MainActivity -> onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The bind form's result. OK resends the login together with account details, and any
            // other result closes this screen.
            case REQUEST_CODE_BIND:
                if (resultCode == RESULT_OK) {
                    // Set before sending, so handleLoginResult shows the bind success or failure
                    // toast for this second login.
                    bindRequested = true;
                    String email = data.getStringExtra("mail");
                    String username = data.getStringExtra("username");
                    String password = data.getStringExtra("password");
                    // Same fields as submitThirdPartyLogin, plus name, password and mailaddress
                    // taken from the extras "username", "password" and "mail".
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    dataMap.put("type", 0);
                    dataMap.put("name", username);
                    dataMap.put("open_id", platformOpenId);
                    dataMap.put("password", password);
                    dataMap.put("portrait", portraitUrl);
                    dataMap.put("nickname", nickname);
                    dataMap.put("gender", gender);
                    dataMap.put("mailaddress", email);
                    Bundle bundle = ApiRequests.UserApi.UserLoginThird.buildBundle(dataMap);
                    sendBundleMessage(bundle);
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a destroyed
     * activity alive. Messages that arrive after the activity is collected are dropped.
     */
    static final class MessageHandler extends Handler {

        private final WeakReference<EntryActivity> activityRef;

        public MessageHandler(EntryActivity activity) {
            activityRef = new WeakReference<EntryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EntryActivity activity = activityRef.get();
            if (activity != null) {
                final Bundle bundle = msg.getData();
                // Every message's data bundle is read for a request code before the what is
                // checked.
                int requestCode = bundle.getInt("key_request_code");
                switch (msg.what) {
                    // Only what 118 with request code 104 reaches handleLoginResult; other request
                    // codes under 118 are ignored.
                    case 118: {
                        switch (requestCode) {
                            case 104: {
                                    activity.handleLoginResult(bundle);
                                break;
                            }
                        }
                        break;

                    }
                    case WECHAT_NOT_INSTALLED_WHAT: {
                        Toast.makeText(activity, R.string.wechat_not_installded, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                }
            }
        }
    }
    /**
     * Never reset once set, so it stays true for the rest of this activity's life after the first
     * bind result.
     */
    private boolean bindRequested = false;
    /**
     * receivedData[0] is a status and receivedData[1] a JSON body. Example: {"200",
     * "{\"code\":1,...}"} stores the user and sets isSuccess. Code 0, a parse error or an empty
     * body show login_failed, a status other than "200" shows access_network_failed, and any other
     * code shows nothing. None of these count as success.
     */
    private final void handleLoginResult(Bundle bundle) {
        boolean isSuccess = false;
        String zsToken = "";
        if (bundle != null) {
            String receivedData[] = bundle.getStringArray("key_received_data");
            if (receivedData[0].equals("200")) {
                if (AppUtils.isNotEmpty(receivedData[1])) {
                    try {
                        JSONObject jsonRoot = new JSONObject(receivedData[1]);
                        int code = jsonRoot.getInt("code");
                        switch (code) {
                            case 1: {
                                // If fromLoginJson returns null, isSuccess is still set but
                                // zsToken stays "", so the bind dialog is opened.
                                UserInfo3 user = UserInfo3.fromLoginJson(jsonRoot);
                                if (user != null) {
                                    user.level =  1;
                                    zsToken = user.zsToken;
                                    RedKangaroo.getInstance().setCurrentUser(user);



                                    // Saves the default user id and token under fixed preference
                                    // keys; commit writes them before returning.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("key_default_user_id", user.userId);
                                    editor.putString("key_user_token", user.token);
                                    editor.commit();

                                    File defaultAppDirectory = AppUtils.getBaseDir(this);
                                    // A directory named after the userId is created under the base
                                    // directory, along with the app directories for indices 3, 4,
                                    // 5 and 8.
                                    File defaultUserDirectory = new File(defaultAppDirectory, user.userId);
                                    AppUtils.makeDirectory(defaultUserDirectory);
                                    AppUtils.makeDirectory(AppUtils.getDirectory(this, 3));
                                    AppUtils.makeDirectory(AppUtils.getDirectory(this, 4));
                                    AppUtils.makeDirectory(AppUtils.getDirectory(this, 5));
                                    AppUtils.makeDirectory(AppUtils.getDirectory(this, 8));

                                    ContentResolver resolver = getContentResolver();
                                    boolean queryUserResult = false;
                                    // Looks up any existing row for this user id to choose between
                                    // update and insert. A null cursor counts as no row, so the
                                    // user is inserted.
                                    Cursor cursor = resolver.query(FamilyContract.User.CONTENT_URI,
                                            FamilyContract.User.ID_PROJECTION,
                                            "u_user_id =?",
                                            new String[]{user.userId},
                                            null);
                                    if(cursor != null) {
                                        queryUserResult = cursor.moveToNext();
                                        cursor.close();
                                    }
                                    if(queryUserResult) {
                                        // The update writes the same columns as the insert except
                                        // u_user_id, which the selection already matches.
                                        ContentValues values = new ContentValues();
                                        values.put("u_token", user.token);
                                        values.put("u_token_valid", 1);
                                        values.put("u_password", defaultPassword);
                                        values.put("u_name", user.name);
                                        values.put("u_nick_name", user.nickname);
                                        values.put("u_user_point", user.point);
                                        // A literal "null" string counts as missing. The column is
                                        // then left out, so an update keeps the stored value for
                                        // it.
                                        if(user.headPortrait != null && !(user.headPortrait.equals("null")))
                                            values.put("u_avatar", user.headPortrait);
                                        values.put("u_gender", user.gender);
                                        values.put("u_born_in", user.born);
                                        values.put("u_email", user.mailAddress);

                                        if(user.province != null && !(user.province.equals("null")))
                                            values.put("u_province", user.province);
                                        if(user.city != null && !(user.city.equals("null")))
                                            values.put("u_city", user.city);
                                        if(user.district != null && !(user.district.equals("null")))
                                            values.put("u_district", user.district);
                                        // QQ auth time and expiry are written only when nonzero.
                                        if(qqAuthTime != 0) {
                                            values.put("u_qq_auth_time", qqAuthTime);
                                        }
                                        if(qqExpiresIn!=0) {
                                            values.put("u_qq_expires_in", qqExpiresIn);
                                        }
                                        values.put("u_type", 1);
                                        resolver.update(FamilyContract.User.CONTENT_URI,
                                                values,
                                                "u_user_id=?",
                                                new String[]{user.userId});
                                    } else {
                                        // The new row also sets u_user_id, which the lookup above
                                        // uses.
                                        ContentValues values = new ContentValues();
                                        values.put("u_token", user.token);
                                        values.put("u_token_valid", 1);
                                        values.put("u_user_id", user.userId);
                                        values.put("u_password", defaultPassword);
                                        values.put("u_name", user.name);
                                        values.put("u_nick_name", user.nickname);
                                        values.put("u_user_point", user.point);
                                        if(user.headPortrait != null && !(user.headPortrait.equals("null")))
                                            values.put("u_avatar", user.headPortrait);
                                        values.put("u_gender", user.gender);
                                        values.put("u_born_in", user.born);
                                        values.put("u_email", user.mailAddress);

                                        if(user.province != null && !(user.province.equals("null")))
                                            values.put("u_province", user.province);
                                        if(user.city != null && !(user.city.equals("null")))
                                            values.put("u_city", user.city);
                                        if(user.district != null && !(user.district.equals("null")))
                                            values.put("u_district", user.district);
                                        if(qqAuthTime != 0) {
                                            values.put("u_qq_auth_time", qqAuthTime);
                                        }
                                        if(qqExpiresIn!=0) {
                                            values.put("u_qq_expires_in", qqExpiresIn);
                                        }
                                        values.put("u_type", 1);
                                        resolver.insert(FamilyContract.User.CONTENT_URI, values);
                                    }
                                }
                                isSuccess = true;
                                break;
                            }
                            case 0:
                                Toast.makeText(EntryActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parser login: " + e.getMessage());
                        Toast.makeText(EntryActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(EntryActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(EntryActivity.this, R.string.access_network_failed, Toast.LENGTH_SHORT).show();
            }
        }

        // On success, a zsToken that is non-empty and not "null" closes this screen. Otherwise
        // BindZSDialogActivity opens for a result. Example: zsToken "null" opens the dialog, and
        // also shows bind_zs_failed if a bind was already tried.
        if (isSuccess) {
            if(zsToken != null && !(zsToken.equals("")) && !zsToken.equals("null")) {
                if(bindRequested) {
                    Toast.makeText(EntryActivity.this, R.string.bind_zs_success,Toast.LENGTH_SHORT).show();
                }
                finish();
            } else {
                if(bindRequested) {
                    Toast.makeText(EntryActivity.this, R.string.bind_zs_failed,Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(EntryActivity.this, BindZSDialogActivity.class);
                startActivityForResult(intent, REQUEST_CODE_BIND);
            }
        }
    }
}
