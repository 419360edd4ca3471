/*
 * Asks the user to confirm deleting a topic or comment and sends the deletion to the message
 * service. onCreate reads the type and server id from the intent and shows the matching prompt.
 * The delete button starts disabled until DeleteHandler gets message 141 or 103. Pressing delete
 * shows a progress view and sends message 170 with the id, type and token. Message 102 returns
 * RESULT_OK and closes, and message 103 hides the progress and re-enables the button.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

import java.lang.ref.WeakReference;

/**
 * 删除话题或评论的确认 Activity
 */
public class DeleteActivity extends BaseActivity implements View.OnClickListener {

    /** 标记当前 Activity 的类名 */
    public static final String CLASS_NAME = DeleteActivity.class.getCanonicalName();

    /** 标记当前 Activity 支持的消息 */
    private static final int[] MESSAGE_CODES = new int[] { 141, 117, 118, 102, 103 };

    /** 负责处理消息的异步处理器 */
    private DeleteHandler messageHandler;

    /** 提示信息 */
    private TextView messageView;

    /** 删除操作进度动画 */
    private ViewStub deletingStub;

    /** 显示删除操作进度的视图 */
    private LinearLayout deletingView;

    /** 取消按钮 */
    private Button cancelButton;

    /** 删除按钮 */
    private Button deleteButton;

    /** 当前请求的要删除的对象类型 */
    private int requestType;

    /** 要删除的资源的服务器端ID */
    private String serverId;

    /** 要删除的资源的在本地数据库中的ID */
    private int itemId;

    /** 当前请求的要删除的对象的提示信息 */
    private String message;

    /** 当前 Activity 消息处理接口 */
    @SuppressWarnings("deprecation")
    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, MESSAGE_CODES);

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete);

        // Leaving by cancel or back returns RESULT_CANCELED. Only message 102 changes the result
        // to RESULT_OK.
        setResult(RESULT_CANCELED);
        messageHandler = new DeleteHandler(this);
        // The Messenger wraps DeleteHandler, so service replies for this activity are handled on
        // the main thread through its weak reference.
        replyMessenger = new Messenger(messageHandler);
        bindToMessageService(serviceConnection);

        // 提示信息
        messageView = (TextView) findViewById(R.id.message);

        // 删除操作进度UI存根
        deletingStub = (ViewStub) findViewById(R.id.deleting_stub);

        // 取消按钮
        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);

        // 删除按钮
        deleteButton = (Button) findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(this);

        // 获取请求返回信息
        Intent i = getIntent();
        // finish() does not stop onCreate, so the lines after this branch still run when the
        // intent is null.
        if (i != null) {
            // Type 10 deletes a topic, type 11 a topic comment and type 12 a gallery comment. Any
            // other type leaves serverId null and the message blank.
            requestType = i.getIntExtra("key_type", -1);
            switch (requestType) {
            case 10: {
                serverId = i.getStringExtra("key_server_id");
                messageView.setText(getResources().getString(R.string.delete_topic));
            }
                break;
            case 11:
            case AppConstants.TYPE_GALLERY_COMMENT: {
                itemId = i.getIntExtra("key_id", -1);
                serverId = i.getStringExtra("key_server_id");
                messageView.setText(getResources().getString(R.string.delete_comment));
            }
                break;
            default:
                break;
            }
        } else {
            Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
        // The delete button starts disabled and shows the deleting text. It becomes usable only
        // when the handler receives message 141 or 103 and calls showDeleteIdle.
        showDeleting();
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            new UserActionTask(user.userId, "删除").start();
        } else {
            new UserActionTask(null, "删除").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // 取消删除
        case R.id.action_cancel: {
            finish();
        }
            break;

        // 删除动态
        case R.id.action_delete: {
            // The first tap inflates the ViewStub, which can be inflated only once and is replaced
            // by its layout. Later taps reuse deletingView and make it visible again after a
            // failure hid it.
            if (deletingView != null) {
                if (deletingView.getVisibility() != View.VISIBLE) {
                    deletingView.setVisibility(View.VISIBLE);
                }
            } else if (deletingStub != null) {
                deletingView = (LinearLayout) deletingStub.inflate();
            }
            // The button is disabled before the request, so repeated taps cannot send the deletion
            // twice while it is in progress.
            showDeleting();
            String authToken = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token",
                    null);
            // The bundle carries the server id, the type and the stored token. Any of them may be
            // null, or -1 for the type, when the intent lacked them.
            Bundle data = new Bundle();
            data.putString("key_server_id", serverId);
            data.putInt("key_type", requestType);
            data.putString("key_auth_token", authToken);
            sendMessage(170, data);
        }
            break;
        default:
            break;
        }
    }

    /**
     * 显示删除UI状态
     */
    private final void showDeleteIdle() {
        if (deleteButton != null) {
            deleteButton.setText(R.string.delete);
            if (!deleteButton.isEnabled()) {
                deleteButton.setEnabled(true);
            }
        }
    }

    /**
     * 显示删除中UI状态
     */
    private final void showDeleting() {
        if (deleteButton != null) {
            deleteButton.setText(R.string.deleting);
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * 负责处理消息的异步处理器
     */
    private static final class DeleteHandler extends Handler {

        /** 创建消息总线的 {@link Activity} 弱引用，防止由于引用对象导致的内存泄露 */
        private final WeakReference<DeleteActivity> activityRef;

        /**
         * 创建一个新的 {@link DeleteHandler}
         * 
         * @param parentActivity
         *            创建当前消息总线的 {@link DeleteActivity}
         */
        public DeleteHandler(DeleteActivity parentActivity) {
            activityRef = new WeakReference<DeleteActivity>(parentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeleteActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {

                // 删除成功
                case 102: {
                    // The result is set before finish() so the caller receives RESULT_OK and can
                    // tell that the item is gone.
                    activity.setResult(RESULT_OK);
                    activity.finish();
                }
                    break;
                case 103: {
                    Log.d("rk", "Constants.Message.MSG_FAILED");
                    // 删除操作进度动画
                    if (activity.deletingView != null && activity.deletingView.getVisibility() == View.VISIBLE) {
                        activity.deletingView.setVisibility(View.GONE);
                    }

                    activity.showDeleteIdle();
                }
                    break;
                case 141: {
                    // Message 141 only re-enables the button. It is what turns the initially
                    // disabled button on.
                    activity.showDeleteIdle();
                }
                    break;

                default:
                    break;
                }
            }
        }

    }
}
