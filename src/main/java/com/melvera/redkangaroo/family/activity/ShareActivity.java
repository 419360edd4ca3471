/*
 * Shares an item, whose type, title and id come from the launching intent, to a chosen class with
 * a written reason. It works through a message service: onCreate binds with a list of registered
 * message codes, and replies arrive on ShareHandler on the main thread. Message 141 makes
 * loadClasses request the class list, and the reply with request code 201 goes to
 * onClassesReceived, which fills the spinner. Pressing share sends a create request built from the
 * fields; message 103 then hides the progress view and message 102 closes the activity. onDestroy
 * unbinds with the same name and codes.
 */
package com.melvera.redkangaroo.family.activity;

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
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * Picture book share activity.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Identifies this activity to MessageServiceConnection and to unbindFromMessageService,
     * together with messageCodes.
     */
    public static final String className = ShareActivity.class.getCanonicalName();

    // Message codes registered with the message service
    private static final int messageCodes[] = new int[] { 141, 117, 118, 102, 103 };

    /**
     * A value of 2 or 3 selects which id key the share request uses; -1 means the intent carried
     * no type.
     */
    private int shareType;
    private String targetId;
    private String title;
    /**
     * Id of the class chosen in the spinner; it stays null until onItemSelected runs.
     */
    private String selectedClassId;

    /**
     * Backing list of classAdapter. It is changed in place, so the adapter keeps pointing at it,
     * and notifyDataSetChanged follows each change.
     */
    private final ArrayList<Organization> classList = new ArrayList<Organization>();
    private ArrayAdapter<Organization> classAdapter;

    private Spinner classSpinner;
    private EditText reasonEdit;

    private Button cancelButton;
    private Button shareButton;
    /**
     * Created lazily by inflating loadingStub the first time loadClasses runs.
     */
    private LinearLayout loadingView;
    /**
     * Progress view shown while a share request is pending.
     */
    private LinearLayout sharingView;

    private ViewStub loadingStub;
    private Animation shakeAnimation;

    /**
     * Holds its activity weakly, so messages still queued after the activity is gone are dropped
     * instead of keeping it in memory.
     */
    private ShareHandler handler;
    private ServiceConnection serviceConnection = new MessageServiceConnection(className, messageCodes);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share);

        Intent intent = getIntent();
        if (intent != null) {
            this.shareType = intent.getIntExtra("key_type", -1);
            this.title = intent.getStringExtra("key_title");
            this.targetId = intent.getStringExtra("key_id");
        }

        // All three extras are required; if any is missing, the activity closes before binding or
        // building views.
        if (this.shareType == -1 || this.title == null || this.targetId == null) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        this.handler = new ShareHandler(this);
        // Messages sent to this messenger are handled by ShareHandler on the main thread.
        replyMessenger = new Messenger(this.handler);

        bindToMessageService(this.serviceConnection);

        classAdapter = new ArrayAdapter<Organization>(this, android.R.layout.simple_spinner_item,
                classList);
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        classSpinner = (Spinner)findViewById(R.id.choose_class);
        classSpinner.setAdapter(classAdapter);
        classSpinner.setOnItemSelectedListener(this);

        reasonEdit = (EditText)findViewById(R.id.reason);

        this.loadingStub = (ViewStub)findViewById(R.id.loading_stub);
        this.sharingView = (LinearLayout)findViewById(R.id.sharing_view);

        this.cancelButton = (Button)findViewById(R.id.action_cancel);
        this.cancelButton.setOnClickListener(this);

        this.shareButton = (Button)findViewById(R.id.action_share);
        this.shareButton.setOnClickListener(this);

        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            new UserActionTask(user.userId, "童书阅读_分享").start();
        }
        else {
            new UserActionTask(null, "童书阅读_分享").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(this.serviceConnection, className, messageCodes);
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs;
        String value;
        String token;
        HashMap<String, Object> params;

        switch (v.getId()) {
        case R.id.action_cancel:
            finish();
            break;
        case R.id.action_share:
            value = this.reasonEdit.getText().toString().trim();
            // The reason is trimmed first, so a reason made only of spaces counts as empty and the
            // request is not sent.
            if (value == null || value.length() == 0) {
                this.reasonEdit.startAnimation(this.shakeAnimation);
                Toast.makeText(this, R.string.recommendation_reason_hint, Toast.LENGTH_SHORT).show();
                return;
            }

            // Shows the progress view; it is hidden again only when message 103 arrives.
            if (this.sharingView != null && this.sharingView.getVisibility() != View.VISIBLE) {
                this.sharingView.setVisibility(View.VISIBLE);
            }

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing token is put into the request as null.
            token = prefs.getString("key_user_token", null);

            params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("title", this.title);
            params.put("cid", this.selectedClassId);
            params.put("reason", value);
            // Type 3 sends the id as "sid" and type 2 as "bid". For example, key_type 2 with
            // key_id "42" adds type 2 and bid "42". Any other type adds neither key.
            if (this.shareType == 3) {
                params.put("type", 3);
                params.put("sid", this.targetId);
            }
            else if (this.shareType == 2) {
                params.put("type", 2);
                params.put("bid", this.targetId);
            }

            sendBundleMessage(ApiRequests.ClassShareApi.ClassShareCreate.buildBundle(params));
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes classList directly, since the adapter shows the objects in that same
        // list.
        this.selectedClassId = classList.get(position).id;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Shows the loading view and requests the classes tied to the stored token. The stub is
     * inflated on the first call only, because a ViewStub can be inflated just once.
     */
    private final void loadClasses() {
        if (this.loadingView != null) {
            if (this.loadingView.getVisibility() != View.VISIBLE) {
                this.loadingView.setVisibility(View.VISIBLE);
            }
        }
        else if (this.loadingStub != null) {
            this.loadingView = (LinearLayout)this.loadingStub.inflate();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = prefs.getString("key_user_token", null);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);

        sendBundleMessage(ApiRequests.ClassApi.ClassQueryByTid.buildBundle(params));
    }

    /**
     * Parses a reply bundle whose "key_received_data" array holds a status string in element 0 and
     * a JSON body in element 1.
     */
    private final void onClassesReceived(Bundle bundle) {
        String[] data = null;
        JSONObject json;
        boolean success = false;
        int jsonCode;

        ArrayList<Organization> classes = new ArrayList<Organization>();

        if (bundle != null) {
            data = bundle.getStringArray("key_received_data");
            if (data[0].equals("200")) {
                this.classList.clear();

                // The body must have "code" 1 and a "classes" array. Any other code, a missing
                // array or a JSON error leaves success false, so the adapter is not notified.
                if (AppUtils.isNotEmpty(data[1])) {
                    try {
                        json = new JSONObject(data[1]);
                        jsonCode = json.getInt("code");
                        switch (jsonCode) {
                        case 1:
                            if (json.has("classes")) {
                                JSONArray classJsonArray = json.getJSONArray("classes");
                                for (int i = 0, count = classJsonArray.length(); i < count; i++) {
                                    // Entries for which Organization.fromJson returns null are
                                    // skipped; for example, a three-element array with one such
                                    // entry yields two classes.
                                    Organization item = Organization.fromJson(classJsonArray.getJSONObject(i));
                                    if (item != null) {
                                        classes.add(item);
                                    }
                                }
                                success = true;
                            }
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse class: " + e.getMessage());
                    }
                }
            }
        }

        // The parsed classes replace the contents of classList in place, so classAdapter, which
        // wraps that list, shows them after notifyDataSetChanged.
        if (success) {
            this.classList.clear();
            this.classList.addAll(classes);

            if (classAdapter != null) {
                classAdapter.notifyDataSetChanged();
            }
        }

        // The loading view is hidden whatever the outcome.
        if (this.loadingView != null && this.loadingView.getVisibility() != View.GONE) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    private static final class ShareHandler extends Handler {

        private final WeakReference<ShareActivity> activityRef;

        public ShareHandler(ShareActivity activity) {
            activityRef = new WeakReference<ShareActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the activity has been garbage collected, and the message
            // is then ignored.
            final ShareActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                // The request code is checked only for message 118, to route the reply with code
                // 201 to onClassesReceived.
                int requestCode = bundle.getInt("key_request_code");

                switch (msg.what) {
                case 141:
                    activity.loadClasses();
                    break;
                case 118:
                    if (requestCode == 201) {
                        activity.onClassesReceived(bundle);
                    }
                    break;
                case 103:
                    if (activity.sharingView != null
                        && activity.sharingView.getVisibility() != View.GONE) {
                        activity.sharingView.setVisibility(View.GONE);
                    }
                    break;
                case 102:
                    activity.finish();
                    break;
                }
            }
        }

    }

}
