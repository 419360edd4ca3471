/*
 * Looks up a class by a typed or scanned identifier and enrolls one of the user's children in it,
 * working through a bound message service instead of calling the network itself. Requests leave as
 * bundles through sendBundleMessage, and replies come back to ActivityHandler, which routes them
 * by message what and key_request_code to handleClassDetail, handleChildrenList or the join
 * completion. handleClassDetail enables the join button on success and disables it on failure. A
 * join request disables the button and shows the saving overlay until message 103 arrives. Message
 * 141 starts the children fetch that fills the spinner.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.ChildInfo;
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

public class JoinClassActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Request code matched in onActivityResult to recognize the scanner's result.
     */
    private static final int REQUEST_SCAN = 0;

    /**
     * Identifies this activity to the message service; onCreate and onDestroy pass it together
     * with HANDLED_MESSAGES, so the bind and unbind match.
     */
    public static final String CLASS_NAME = JoinClassActivity.class.getCanonicalName();

    // handled messages
    private static final int[] HANDLED_MESSAGES = { 141, 117, 118, 102, 103 };

    /**
     * loadingView starts null and is inflated from this stub on the first lookup; later lookups
     * only show it again.
     */
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout savingView;

    private EditText identifierInput;
    private Button queryButton;
    private Button scanButton;

    private TextView classNameText;
    private Spinner childSpinner;
    private ImageView avatarView;
    private ImageView qrCodeView;

    private Button cancelButton;
    private Button joinButton;

    private ArrayAdapter<ChildInfo> childAdapter;
    private Animation shakeAnimation;

    /**
     * Class from the last successful lookup; its id is sent with the join request.
     */
    private Organization classInfo;
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Backs the spinner adapter and is refilled in place by handleChildrenList.
     */
    private final ArrayList<ChildInfo> children = new ArrayList<ChildInfo>();

    private ServiceConnection serviceConnection;
    private ActivityHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.join_class);

        serviceConnection = new MessageServiceConnection(CLASS_NAME, HANDLED_MESSAGES);

        handler = new ActivityHandler(this);
        // Messages sent to replyMessenger land on handler, which was created on the main thread,
        // so the handle methods can touch views.
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        loadingStub = (ViewStub) findViewById(R.id.loading_stub);
        savingView = (LinearLayout) findViewById(R.id.saving_view);

        identifierInput = (EditText) findViewById(R.id.class_identifier);
        queryButton = (Button) findViewById(R.id.action_query);
        queryButton.setOnClickListener(this);
        scanButton = (Button) findViewById(R.id.action_scan);
        scanButton.setOnClickListener(this);

        classNameText = (TextView) findViewById(R.id.class_name);
        avatarView = (ImageView) findViewById(R.id.class_avatar);
        qrCodeView = (ImageView) findViewById(R.id.qr_code);

        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        joinButton = (Button) findViewById(R.id.action_join);
        joinButton.setOnClickListener(this);

        // init child spinner
        childSpinner = (Spinner) findViewById(R.id.spinner_childname);
        // ArrayAdapter renders each ChildInfo through its toString.
        childAdapter = new ArrayAdapter<ChildInfo>(this, android.R.layout.simple_spinner_item, children);
        childAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        childSpinner.setAdapter(childAdapter);
        childSpinner.setOnItemSelectedListener(this);

        UserInfo3 userInfo = RedKangaroo.getInstance().getCurrentUser();
        if(userInfo != null) {
            new UserActionTask(userInfo.userId, "加入班级").start();
        } else {
            new UserActionTask(null, "加入班级").start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds with the same name and message list that were used to bind in onCreate.
        unbindFromMessageService(serviceConnection, CLASS_NAME, HANDLED_MESSAGES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                finish();

                break;
            case R.id.action_join:
                int position = childSpinner.getSelectedItemPosition();
                // An empty spinner reports an invalid position such as -1, so no request is sent
                // and a toast is shown instead.
                if (position < 0 || position >= children.size()) {
                    Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The saving overlay stays up until the handler receives message 103.
                if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
                    savingView.setVisibility(View.VISIBLE);
                }
                disableJoinButton();
                disableJoin();

                // The position was checked above against the children list.
                ChildInfo child = children.get(position);

                // get token
                String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);

                // The token may be null when none is stored; it is still sent along with the class
                // and child ids.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                params.put("classId", classInfo.id);
                params.put("childId", child.id);

                // The outcome arrives later on the handler: what 103 restores the button, what 102
                // closes the screen.
                sendBundleMessage(ApiRequests.ChildrenApi.ChildrenEnterClass.buildBundle(params, null));

                break;
            case R.id.action_query:
                // Trimming makes whitespace-only input count as empty, which shakes the field
                // instead of querying.
                String classId = identifierInput.getText().toString().trim();
                if (classId == null || classId.length() == 0) {
                    identifierInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.class_identifier_hint, Toast.LENGTH_SHORT).show();
                } else {
                    queryClass(classId);
                }

                break;

            case R.id.action_scan:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, CaptureActivity.class);
                // The scanner's answer comes back in onActivityResult under REQUEST_SCAN.
                startActivityForResult(intent, REQUEST_SCAN);

                break;
                
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SCAN:
                if (resultCode == RESULT_OK && data != null) {
                    // get id from data
                    String identifier = data.getStringExtra("key_id");
                    // A missing or empty key_id is ignored; otherwise the field shows the id with
                    // the cursor at its end and the lookup runs as if it had been typed.
                    if (identifier != null && identifier.length() > 0) {
                        identifierInput.setText(identifier);
                        identifierInput.setSelection(identifier.length());

                        queryClass(identifier);
                    }
                }
                break;
        }
    }

    /**
     * Shows the loading overlay and sends the class lookup; the handler passes replies carrying
     * request code 202 to handleClassDetail.
     */
    private final void queryClass(final String classId) {
        // The first call inflates the stub, which also makes the inflated layout visible; later
        // calls only re-show the kept view.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingStub != null) {
            loadingView = (LinearLayout) loadingStub.inflate();
        }

        // get token
        String token = PreferenceManager.getDefaultSharedPreferences(JoinClassActivity.this).getString("key_user_token", null);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("id", classId);

        sendBundleMessage(ApiRequests.ClassApi.ClassGet.buildBundle(params));
    }

    private final void fetchChildren() {
        // get token
        String token = PreferenceManager.getDefaultSharedPreferences(JoinClassActivity.this).getString("key_user_token", null);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);

        sendBundleMessage(ApiRequests.ChildrenApi.ChildrenQueryByPid.buildBundle(params));
    }

    /**
     * key_received_data holds a status string and a body. Success needs status "200", a non-empty
     * body, JSON code 1 and a clazz object; for example {"code":1,"clazz":{...}} fills classInfo,
     * while {"code":0} leaves succ false so the toast shows and join is disabled.
     */
    private final void handleClassDetail(final Bundle data) {
        boolean succ = false;
        if (data != null) {
            String[] array = data.getStringArray("key_received_data");

            String code = array[0];
            if (code.equals("200") && AppUtils.isNotEmpty(array[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(array[1]);
                    switch (jsonObject.getInt("code")) {
                        case 1:
                            if (jsonObject.has("clazz")) {
                                JSONObject clazz = jsonObject.getJSONObject("clazz");
                                classInfo = Organization.fromJsonDetail(clazz);

                                succ = true;
                            }

                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse class detail: " + e.getMessage());
                }
            }
        }

        // The loading overlay is hidden whatever the outcome of the lookup.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

        if (succ) {
            // initialize views
            if (classInfo != null) {
                classNameText.setText(classInfo.name);
                // A cover that is null or the text "null" is skipped, leaving whatever the view
                // already shows; the QR code follows the same rule.
                if (classInfo.cover != null && !classInfo.cover.equals("null")) {
                    imageLoader.displayImage(classInfo.cover, avatarView);
                }
                if (classInfo.qrCode != null && !classInfo.qrCode.equals("null")) {
                    imageLoader.displayImage(classInfo.qrCode, qrCodeView);
                }
            }

            enableJoin();
        } else {
            // fetch class data error, inform user
            Toast.makeText(JoinClassActivity.this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
            disableJoin();
        }
    }

    /**
     * Uses the same status and body layout as handleClassDetail. The list is replaced only for
     * JSON code 1 with a children array; entries that parse to null are dropped. A bad status,
     * another code or a JSONException partway through the loop leaves the current list untouched,
     * because clearing happens only after the loop.
     */
    private final void handleChildrenList(final Bundle data) {
        final ArrayList<ChildInfo> fetchedChildren = new ArrayList<ChildInfo>();
        if (data != null) {
            String[] array = data.getStringArray("key_received_data");

            String code = array[0];
            if (code.equals("200") && AppUtils.isNotEmpty(array[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(array[1]);
                    switch (jsonObject.getInt("code")) {
                        case 1:
                            if (jsonObject.has("children")) {
                                JSONArray fetchedChildrenArray = jsonObject.getJSONArray("children");
                                for (int i = 0, j = fetchedChildrenArray.length(); i < j; i++) {
                                    ChildInfo child = ChildInfo.fromJson(fetchedChildrenArray.getJSONObject(i));
                                    if (child != null) {
                                        fetchedChildren.add(child);
                                    }
                                }

                                // Refilled in place so the spinner adapter stays bound to the same
                                // list.
                                children.clear();
                                children.addAll(fetchedChildren);
                                if (childAdapter != null) {
                                    childAdapter.notifyDataSetChanged();
                                }
                            }

                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse classes: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The checks skip redundant setEnabled calls and tolerate a missing button.
     */
    private final void enableJoin() {
        if (joinButton != null && !joinButton.isEnabled()) {
            joinButton.setEnabled(true);
        }
    }

    private final void disableJoin() {
        if (joinButton != null && joinButton.isEnabled()) {
            joinButton.setEnabled(false);
        }
    }

    private final void enableJoinButton() {
        if (joinButton != null && !joinButton.isEnabled()) {
            joinButton.setEnabled(true);
        }
    }

    private final void disableJoinButton() {
        if (joinButton != null && joinButton.isEnabled()) {
            joinButton.setEnabled(false);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        parent.getId();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Static with a weak reference, so pending replies do not keep a closed activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static final class ActivityHandler extends Handler {

        private final WeakReference<JoinClassActivity> activityRef;

        public ActivityHandler(JoinClassActivity activity) {
            activityRef = new WeakReference<JoinClassActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            JoinClassActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = message.getData();
                // The request code in the bundle tells apart replies that share the same what
                // value.
                int requestCode = data.getInt("key_request_code");

                switch (message.what) {
                    // What 118 carries replies to both lookups: 202 goes to the class detail and
                    // 302 to the children list; other request codes are ignored.
                    case 118:
                        if (requestCode == 202) {
                            activity.handleClassDetail(data);
                        } else if (requestCode == 302) {
                            activity.handleChildrenList(data);
                        }

                        break;
                    // Hides the saving overlay and re-enables join so the user can try again.
                    case 103:
                        if (activity.savingView != null && activity.savingView.getVisibility() != View.GONE) {
                            activity.savingView.setVisibility(View.GONE);
                        }
                        activity.enableJoinButton();
                        activity.enableJoin();

                        break;
                    // Triggers the children fetch whose reply returns as what 118 with request
                    // code 302.
                    case 141:
                        // fetch children
                        activity.fetchChildren();

                        break;
                    // Closes the screen.
                    case 102:
                        activity.finish();

                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        }

    }
}
