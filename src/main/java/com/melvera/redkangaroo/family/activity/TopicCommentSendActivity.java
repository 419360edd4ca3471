/*
 * Bottom-anchored, full-width window for writing a comment on a topic and sending it through a
 * bound message service. onCreate reads the topic and reply target from the intent and finishes if
 * there is no topic id. Otherwise it binds to the service with a Messenger backed by
 * CommentHandler and attaches a CommentTextWatcher to the editor, while the post button starts
 * disabled. sendComment packs the token, topic, reply target and text into a bundle for
 * sendBundleMessage. The reply comes back to CommentHandler, which passes the matching result to
 * handleSendResult. Success closes the window; any other outcome shows a toast and keeps the text
 * for another try.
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class TopicCommentSendActivity extends BaseActivity implements
        View.OnClickListener {
    private String topicId;
    EditText commentEditor;
    Button postButton;
    private Animation shakeAnimation;
    private String replyToUserId;
    private int replyToUserType;
    public static final String CLASS_NAME = TopicCommentSendActivity.class
            .getCanonicalName();
    private CommentHandler messageHandler;
    /**
     * The same codes are given to the connection and to unbindFromMessageService. 118 is also the
     * Message.what that CommentHandler acts on.
     */
    private final int requestCodes[] = {
            117,
            118 };
    /**
     * Created during field initialization with the class name and request codes. onCreate binds it
     * and onDestroy unbinds it.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, requestCodes);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.topic_reply_send);

        // XXX: make dialog look like full screen
        Window window = getWindow();
        // Zero padding, full width and bottom gravity make the window span the screen width at the
        // bottom while its height follows the content.
        window.getDecorView().setPadding(0, 0, 0, 0);
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        Intent intent = getIntent();
        if (intent != null) {
            topicId = intent.getStringExtra("key_topic_id");
            replyToUserId = intent.getStringExtra("key_reply_to_user_id");
            // A missing type defaults to 0 and is sent as is.
            replyToUserType = intent.getIntExtra("key_reply_to_user_type", 0);
            // A comment on the topic itself is addressed to the topic, so it is shown without a
            // "reply to" prefix.
            if (intent.getIntExtra("key_topic_first_comment_flag", 0) == 1) {
                replyToUserId = topicId;
            }
        }

        if (topicId == null || topicId.length() == 0) {
            finish();
        } else {
            messageHandler = new CommentHandler(this);
            // The reply messenger is set before binding, so replies to this activity's requests
            // reach CommentHandler.
            replyMessenger = new Messenger(messageHandler);
            bindToMessageService(serviceConnection);
            shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
            commentEditor = (EditText) this.findViewById(R.id.comment_editor);
            postButton = (Button) this.findViewById(R.id.action_post_comment);
            postButton.setOnClickListener(this);
            // Disabled until the attached text watcher enables it, so an untouched editor can't
            // post.
            postButton.setEnabled(false);
            commentEditor.addTextChangedListener(new CommentTextWatcher(this));

            UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
            if (user != null) {
                new UserActionTask(user.userId, "妈妈社区_发表话题评论").start();
            } else {
                new UserActionTask(null, "妈妈社区_发表话题评论").start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(serviceConnection, CLASS_NAME, requestCodes);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_post_comment:
                // Trimming makes a whitespace-only comment count as empty, which shakes the editor
                // and shows a toast instead of sending.
                String comment = commentEditor.getText().toString().trim();
                if (comment == null || comment.length() == 0) {
                    commentEditor.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.content_not_null,
                            Toast.LENGTH_SHORT).show();
                } else {
                    sendComment(comment);
                }
                break;
        }
    }

    private final void sendComment(String comment) {
        // The token may be null when no user has logged in; it is put into the request as it is.
        String token = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key_user_token", null);
        HashMap<String, Object> bundleData = new HashMap<String, Object>();
        bundleData.put("token", token);
        bundleData.put("themeId", this.topicId);
        bundleData.put("replyToUid", this.replyToUserId);
        bundleData.put("replyToUtype", this.replyToUserType);
        bundleData.put("content", comment);
        // The map keys are the request's field names, and the request builder turns them into the
        // bundle that is sent.
        Bundle b = ApiRequests.MotherboxApi.MotherboxThemeReply.buildBundle(bundleData);
        sendBundleMessage(b);
    }

    /**
     * Succeeds only when key_received_data holds status "200" first and a non-empty body second,
     * and that body's JSON code is 1. For example, {"code":0}, a JSON parse error, another status
     * or a null bundle all end in the failure toast with the window left open.
     */
    private final void handleSendResult(Bundle data) {
        boolean result = false;
        String resultData[] = null;

        if (data != null) {
            resultData = data.getStringArray("key_received_data");
            if (resultData[0].equals("200") && AppUtils.isNotEmpty(resultData[1])) {

                try {
                    JSONObject json = new JSONObject(resultData[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            result = true;
                            break;
                        case 0:
                        default:
                            result = false;
                    }
                } catch (Exception x) {
                    Log.e("rk", "can not parse send comment: " + x.getMessage());
                    result = false;
                }
            } else {
                result = false;
            }
        }

        if (result) {
            finish();
        } else {
            Toast.makeText(this, R.string.review_comment_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static with a weak reference, so a pending reply can't keep a closed comment window alive.
     * Replies that arrive after it is collected are dropped.
     */
    private final static class CommentHandler extends Handler {
        private final WeakReference<TopicCommentSendActivity> activityRef;

        public CommentHandler(TopicCommentSendActivity activity) {
            activityRef = new WeakReference<TopicCommentSendActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TopicCommentSendActivity activity = this.activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                int requestCode = bundle
                        .getInt("key_request_code");
                switch (msg.what) {
                    case 118:
                        Log.d("rk", "handlemesage requestcode =" + requestCode);
                        // Only a message with what 118 and request code 1306 reaches
                        // handleSendResult; every other reply is ignored.
                        if (requestCode == 1306) {
                            activity.handleSendResult(bundle);
                        } else {
                            // ignore
                        }
                        break;
                    default:
                        // ignore
                }
            }
        }
    }
}
