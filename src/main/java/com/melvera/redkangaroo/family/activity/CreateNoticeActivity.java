/*
 * Lets a user write a notice and send it to one of their classes. onCreate binds to the message
 * service and routes replies through NoticeHandler. When message 141 arrives, the handler asks for
 * the class list. A reply with message 118 and request code 201 is parsed into classList, which
 * backs the spinner adapter. Picking an item sets selectedClassId, which the send request carries.
 * After sending, message 102 closes the screen and message 103 re-enables the send button.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.Organization;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建通知 Activity
 */
public class CreateNoticeActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /** 标记当前 Activity 的类名 */
    public static final String CLASS_NAME = CreateNoticeActivity.class.getCanonicalName();

    /** 标记当前 Activity 支持的消息 */
    private static final int[] MESSAGE_CODES = new int[] { 141, 117, 118, 102, 103 };

    /** 负责处理消息的异步处理器 */
    private NoticeHandler messageHandler;

    /** 通知标题 */
    private EditText titleEditor;

    /** 通知内容 */
    private EditText contentEditor;

    /** 班级列表选择框 */
    private Spinner classSpinner;

    /** 取消按钮 */
    private Button cancelButton;

    /** 发送按钮 */
    private Button sendButton;

    /** 缓存班级列表的容器 */
    private final ArrayList<Organization> classList = new ArrayList<Organization>();

    /** 班级列表数据适配器*/
    private ArrayAdapter<Organization> classAdapter;

    /** 当前选中班级 id */
    private String selectedClassId;

    /** 输入数据无效抖动动画 */
    private Animation shakeAnimation;
    /** 当前 Activity 消息处理接口 */
    @SuppressWarnings("deprecation")
    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, MESSAGE_CODES);

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_notice);
        // The handler holds the activity only weakly. The Messenger wraps it, so any reply sent to
        // replyMessenger is handled by NoticeHandler on this activity's main thread.
        messageHandler = new NoticeHandler(this);
        replyMessenger = new Messenger(messageHandler);
        // The connection was built with the same class name and message codes that onDestroy
        // passes to unbind, so the two calls stay paired.
        bindToMessageService(serviceConnection);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        // 初始化通知标题和内容输入框
        titleEditor = (EditText) findViewById(R.id.notice_title);
        contentEditor = (EditText) findViewById(R.id.notice_content);

        // 初始化班级选择框
        classSpinner = (Spinner) findViewById(R.id.choose_class);

        // 初始化取消和发送按钮
        cancelButton = (Button) findViewById(R.id.action_cancel);
        sendButton = (Button) findViewById(R.id.action_send);

        // 初始化班级列表数据适配器
        classAdapter = new ArrayAdapter<Organization>(this, android.R.layout.simple_spinner_item, classList);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        classSpinner.setAdapter(classAdapter);
        classSpinner.setOnItemSelectedListener(this);

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            // Records the user action and starts it, passing a null user id when nobody is logged
            // in.
            new UserActionTask(user.userId, "创建通知").start();
        } else {
            new UserActionTask(null, "创建通知").start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds with the same name and codes used in onCreate, so this activity stops receiving
        // service messages once it is destroyed.
        unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
    }

    /**
     * 响应按钮UI事件
     * 
     * @param v
     *            被点击的UI
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_cancel: {
            finish();
        }
            break;
        case R.id.action_send: {
            // The text is trimmed, so a title of only spaces counts as empty: the field shakes, a
            // toast shows and nothing is sent.
            String title = titleEditor.getText().toString().trim();
            if (title == null || title.length() == 0) {
                titleEditor.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.title_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            String content = contentEditor.getText().toString().trim();
            if (content == null || content.length() == 0) {
                contentEditor.startAnimation(shakeAnimation);
                Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
                return;
            }
            // The button is disabled before the request goes out, so repeated taps cannot send
            // duplicates. It stays disabled until message 103 calls resetSendButton or message 102
            // finishes the activity.
            showSendingState();

            // The token comes from default shared preferences and is put into the parameters even
            // when it is null because no token is stored.
            String authToken = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token",
                    null);
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("token", authToken);
            paramsMap.put("type", 1);
            paramsMap.put("title", title);
            paramsMap.put("content", content);
            // selectedClassId stays null until the spinner reports a selection, for example while
            // the class list has not arrived yet. A send at that point carries a null cid.
            paramsMap.put("cid", selectedClassId);
            sendBundleMessage(ApiRequests.ClassShareApi.ClassShareCreate.buildBundle(paramsMap));
        }
            break;
        default:
            break;
        }
    }

    /**
     * 选择班级后
     * 
     * @param parent
     *            {@link AdapterView}
     * @param view
     *            选择的 {@link View}
     * @param position
     *            选择班级的位置
     * @param id
     *            选择项的行 id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes classList directly, which is valid because the same list backs the
        // spinner adapter. For example, position 2 gives the id of the third class returned by the
        // server.
        selectedClassId = classList.get(position).id;
    }

    /**
     * 什么都不选
     * 
     * @param parent
     *            {@link AdapterView}
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    /**
     * 请求同班级列表数据
     */
    private final void requestClassList() {

        // 从缓存中获取 User Auth Token
        String authToken = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("token", authToken);
        // The class query carries only the token. Its reply is expected back as message 118 with
        // request code 201.
        sendBundleMessage(ApiRequests.ClassApi.ClassQueryByTid.buildBundle(paramsMap));
    }

    /**
     * 处理返回班级列表结果
     * 
     * @param bundle
     *            响应返回的数据
     */
    private final void handleClassListResponse(Bundle bundle) {
        boolean succeed = false;
        ArrayList<Organization> orgs = new ArrayList<Organization>();
        if (bundle != null) {
            String[] data = bundle.getStringArray("key_received_data");
            // data[0] holds the HTTP status as a string and data[1] the body. A status other than
            // "200" or an empty body returns at once and leaves the current classList untouched.
            if (!data[0].equals("200") || !AppUtils.isNotEmpty(data[1])) {
                return;
            }

            // 处理班级JSON数据
            try {
                JSONObject json = new JSONObject(data[1]);
                // Classes are read only when the body's code is 1 and a "classes" array exists.
                // Otherwise succeed stays false and the list is not changed.
                if (json.getInt("code") == 1 && json.has("classes")) {
                    JSONArray classes = json.getJSONArray("classes");
                    int classNum = classes.length();
                    for (int i = 0; i < classNum; i++) {
                        try {
                            Organization clz = Organization.fromJson(classes.getJSONObject(i));
                            // Entries that Organization.fromJson turns into null are skipped, and
                            // the loop goes on with the next entry.
                            if (clz != null) {
                                orgs.add(clz);
                            }
                        } catch (JSONException e) {
                            // 解析出错时停止，保留已解析的班级
                            break;
                        }
                    }
                    // succeed becomes true even when parsing stopped early. For example, with
                    // three entries where the second is not an object, the loop breaks and orgs
                    // keeps one class.
                    succeed = true;
                }
            } catch (JSONException e) {
                succeed = false;
            }
        }
        // The list is replaced only when at least one class was parsed. An empty "classes" array
        // therefore keeps the classes shown before, and the spinner keeps its old selection
        // source.
        if (succeed && orgs.size() > 0) {
            classList.clear();
            classList.addAll(orgs);
            if (classAdapter != null) {
                classAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * 重置发送按钮
     */
    private final void resetSendButton() {
        if (sendButton != null) {
            sendButton.setText(R.string.send);
            // Checking isEnabled first means setEnabled is called only when the state actually
            // changes. showSendingState does the same in reverse.
            if (!sendButton.isEnabled()) {
                sendButton.setEnabled(true);
            }
        }
    }

    /**
     * 显示发送UI状态
     */
    private final void showSendingState() {
        if (sendButton != null) {
            sendButton.setText(R.string.sending);
            if (sendButton.isEnabled()) {
                sendButton.setEnabled(false);
            }
        }
    }

    /**
     * 负责处理消息的异步处理器
     */
    private static final class NoticeHandler extends Handler {

        /** 创建消息总线的 {@link Activity} 弱引用，防止由于引用对象导致的内存泄露 */
        private final WeakReference<CreateNoticeActivity> activityRef;

        /**
         * 创建一个新的 {@link NoticeHandler}
         * 
         * @param parentActivity
         *            创建当前消息总线的 {@link CreateNoticeActivity}
         */
        public NoticeHandler(CreateNoticeActivity parentActivity) {
            activityRef = new WeakReference<CreateNoticeActivity>(parentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // After the activity has been collected, get() returns null and the message is dropped
            // without effect.
            CreateNoticeActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();

                // 当前返回的请求代码
                int requestCode = data.getInt("key_request_code");

                // Message 141 starts the class list request. Message 118 is treated as a class
                // list only for request code 201. Message 102 finishes the screen, and message 103
                // restores the send button. Message 117 is registered but falls to the default
                // case.
                switch (msg.what) {
                case 141: {
                    activity.requestClassList();
                }
                    break;
                case 118: {
                    if (requestCode == 201) {
                        activity.handleClassListResponse(data);
                    }
                }
                    break;
                case 102: {
                    activity.finish();
                }
                    break;
                case 103: {
                    activity.resetSendButton();
                }
                    break;

                default:
                    break;
                }
            }
        }

    }
}
