/*
 * Shows one submitted work of an event (its description, up to four thumbnails and a running vote
 * total) and lets the signed-in user vote for it. onCreate checks the launching intent's extras,
 * binds a message connection and sends replies to a VoteHandler that holds the activity only
 * weakly. A vote tap sends a WorkVote request when a stored token exists and otherwise opens
 * EntryActivity. Replies are routed by request code to handlers for the user's vote count, the
 * vote itself and login results. The caller gets RESULT_CANCELED unless a vote succeeds, after
 * which it gets RESULT_OK with the number of votes added on this screen.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.RedKangarooImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 活动作品投票界面
 */
public class ActivityVoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to the message connection on both bind and unbind, so both calls identify this screen
     * the same way.
     */
    public static final String className = ActivityVoteActivity.class.getCanonicalName();

    private VoteHandler voteHandler;

    /**
     * A static nested class holding only a WeakReference does not keep the activity reachable, so
     * messages still queued after the screen is destroyed cannot pin it in memory.
     */
    private final static class VoteHandler extends Handler {

        private final WeakReference<ActivityVoteActivity> activityRef;

        public VoteHandler(ActivityVoteActivity activity) {
            activityRef = new WeakReference<ActivityVoteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityVoteActivity activity = activityRef.get();

            // If the activity has already been collected, the message is dropped without any work.
            if (activity == null)
                return;

            Bundle bundle = msg.getData();

            // A reply without this key yields 0 from Bundle.getInt, which matches none of the
            // request codes below, so that reply is ignored.
            int requestCode = bundle.getInt("key_request_code");

            switch (msg.what) {
                // Message 141 refetches the vote count through loadVoteNum2 without looking at the
                // request code.
                case 141:
                    activity.loadVoteNum2();
                    break;

                case 118:
                    Log.d("rk", "Constants.Message.MSG_DATA_RECEIVED" + requestCode);
                    // The request code picks the handler: 1804 goes to the vote-count handler,
                    // 1801 to the vote handler, and 100, 101 and 104 go to the login handler,
                    // which checks the same code again.
                    if (requestCode == 1804) {
                        activity.handleVoteNumResponse(bundle);
                    } else if (1801 == requestCode) {
                        activity.handleVoteResponse(bundle);
                    } else if (requestCode == 104) {
                        activity.handleLoginResponse(requestCode, bundle);
                    } else if (requestCode == 101) {
                        activity.handleLoginResponse(requestCode, bundle);
                    } else if (requestCode == 100) {
                        activity.handleLoginResponse(requestCode, bundle);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Created only after the intent passes validation, so it stays null when onCreate finishes
     * early, and onDestroy checks for that before unbinding.
     */
    private ServiceConnection serviceConnection;
    private ImageButton backButton;
    private Button voteButton;

    private LinearLayout loadingView;
    private ViewStub loadingViewStub;
    private LinearLayout errorView;
    private Button refreshButton;

    private TextView descriptionView;
    private TextView voteNumView;

    /**
     * Format string from resources, filled with voteNum when the screen opens and again after each
     * successful vote.
     */
    private String totalPraiseFormat;

    private ImageLoader imageLoader;
    private String activityId;
    private String workId;
    private String description;
    /**
     * Total shown for the work; seeded from the intent and then raised by one locally per
     * successful vote rather than read back from the server.
     */
    private int voteNum = 0;
    /**
     * Votes the current user has cast, taken from the vote-count reply and raised per successful
     * vote; at 5 or more the vote button is disabled.
     */
    private int userVoteCount = 0;
    /**
     * Votes cast while this screen is open; returned to the caller under key_size.
     */
    private int addedVotes = 0;
    /**
     * Four fixed slots, so any thumbnail URLs beyond the fourth are never shown.
     */
    private RedKangarooImageView[] imageViews = new RedKangarooImageView[4];

    /**
     * imageUrls drives which thumbnail slots are shown, while fullImageUrls is handed whole to the
     * preview screen together with the tapped slot's index.
     */
    public ArrayList<String> imageUrls = new ArrayList<String>();
    public ArrayList<String> fullImageUrls = new ArrayList<String>();
    /**
     * The same array is registered on bind and passed again on unbind.
     */
    private final int[] messageCodes = {141, 117, 118};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);

        // Set first so that leaving without a successful vote reports a cancel; handleVoteResponse
        // overwrites it on success.
        setResult(Activity.RESULT_CANCELED);

        final Intent intent = getIntent();

        if (intent != null) {
            activityId = intent.getStringExtra("key_id");
            workId = intent.getStringExtra("key_work_id");
            imageUrls = intent.getStringArrayListExtra("key_images");
            fullImageUrls = intent.getStringArrayListExtra("key_full_images");
            description = intent.getStringExtra("key_description");
            voteNum = intent.getIntExtra("key_vote_num", 0);
        }

        // A missing activity id, work id or description, or an empty thumbnail list, ends the
        // screen before the connection is bound or any view is touched.
        if (TextUtils.isEmpty(activityId) || TextUtils.isEmpty(description) || TextUtils.isEmpty(workId) || imageUrls == null || imageUrls.size() == 0) {
            Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        serviceConnection = new MessageServiceConnection(className, messageCodes);

        voteHandler = new VoteHandler(this);
        // The handler is created on the main thread here, so replies delivered through this
        // messenger are handled on that thread.
        replyMessenger = new Messenger(voteHandler);

        bindToMessageService(serviceConnection);

        totalPraiseFormat = getResources().getString(R.string.total_praise);
        imageLoader = ImageLoader.getInstance();

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        voteButton = (Button) findViewById(R.id.action_vote);
        voteButton.setOnClickListener(this);

        loadingViewStub = (ViewStub) findViewById(R.id.loading_view_stub);
        descriptionView = (TextView) findViewById(R.id.activity_description);
        voteNumView = (TextView) findViewById(R.id.vote_num);

        errorView = (LinearLayout) findViewById(R.id.error_data_view);
        refreshButton = (Button) findViewById(R.id.action_refresh_detail);
        refreshButton.setOnClickListener(this);

        LinearLayout layout2 = (LinearLayout)findViewById(R.id.view_image2);

        imageViews[0] = (RedKangarooImageView) findViewById(R.id.action_image1);
        imageViews[0].setOnClickListener(this);

        imageViews[1] = (RedKangarooImageView) findViewById(R.id.action_image2);
        imageViews[1].setOnClickListener(this);

        imageViews[2] = (RedKangarooImageView) findViewById(R.id.action_image3);
        imageViews[2].setOnClickListener(this);

        imageViews[3] = (RedKangarooImageView) findViewById(R.id.action_image4);
        imageViews[3].setOnClickListener(this);


        descriptionView.setText(description);

        int size = imageUrls.size();
        // The second image row is made visible only for three or more URLs; with one or two it
        // keeps its layout-defined state.
        if(size >= 3){
            layout2.setVisibility(View.VISIBLE);
        }
        // Bounded by both the list size and the four slots: six URLs fill slots 0 to 3. An empty
        // URL leaves its slot in its layout state.
        for (int i = 0; i < size && i < imageViews.length; i++) {
            if (!TextUtils.isEmpty(imageUrls.get(i)) && imageViews[i] != null) {
                imageViews[i].setVisibility(View.VISIBLE);
                imageLoader.displayImage(imageUrls.get(i), imageViews[i]);
            }
        }


        // For example, a vote_num extra of 12 fills the resource format with 12.
        voteNumView.setText(String.format(totalPraiseFormat, voteNum));

        // Records this visit as a user action, with the user id when someone is logged in and null
        // otherwise.
        RedKangaroo redKangaroo = RedKangaroo.getInstance();
        UserInfo3 user = redKangaroo.getCurrentUser();
        if (user != null) {
            UserActionTask userActionTask = new UserActionTask(user.userId, "活动投票");
            userActionTask.start();
        } else {
            UserActionTask userActionTask = new UserActionTask(null, "活动投票");
            userActionTask.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Skipped when onCreate returned early, because nothing was bound then.
        if (serviceConnection != null) {
            unbindFromMessageService(serviceConnection, className, messageCodes);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            // Each thumbnail opens the preview at its own slot index within the full-size list, so
            // fullImageUrls must line up with imageUrls position by position.
            case R.id.action_image1:
                 intent = new Intent(Intent.ACTION_VIEW);
             	intent.addCategory(Intent.CATEGORY_DEFAULT);
             	intent.setClass(this, PreviewActivity.class);
             	intent.putStringArrayListExtra("key_preview_images", fullImageUrls);
             	intent.putExtra("key_index", 0);
             	intent.putExtra("key_folder", "-");
             	startActivity(intent);
                break;
            case R.id.action_image2:
            	intent = new Intent(Intent.ACTION_VIEW);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.setClass(this, PreviewActivity.class);
            	intent.putStringArrayListExtra("key_preview_images", fullImageUrls);
            	intent.putExtra("key_index", 1);
            	intent.putExtra("key_folder", "-");
            	startActivity(intent);
                break;
            case R.id.action_image3:
            	intent = new Intent(Intent.ACTION_VIEW);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.setClass(this, PreviewActivity.class);
            	intent.putStringArrayListExtra("key_preview_images", fullImageUrls);
            	intent.putExtra("key_index", 2);
            	intent.putExtra("key_folder", "-");
            	startActivity(intent);
                break;
            case R.id.action_image4:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, PreviewActivity.class);
                intent.putStringArrayListExtra("key_preview_images", fullImageUrls);
                intent.putExtra("key_index", 3);
                intent.putExtra("key_folder", "-");
                startActivity(intent);
                break;
            case R.id.action_vote:
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // Only a null token counts as absent here, whereas loadVoteNum2 also treats an
                // empty string as absent.
                String token = pref.getString("key_user_token", null);
                // Without a token the user is sent to EntryActivity; a later login reply handled
                // by handleLoginResponse stores a token and reloads the count.
                if (token == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(this, EntryActivity.class);
                    startActivity(intent);
                } else {
                    HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("token", token);
                    param.put("activity_id", activityId);
                    param.put("work_id", workId);
                    // The reply comes back as request code 1801 and is handled by
                    // handleVoteResponse.
                    sendBundleMessage(ApiRequests.ActivityApi.WorkVote.buildBundle(param));
                }
                break;
            case R.id.action_refresh_detail:
                loadVoteNum2();
                break;

        }
    }

    /**
     * Shows the loading view, hides the error view and requests the user's vote count. A ViewStub
     * can be inflated only once, so the first call inflates it and later calls reuse loadingView.
     * Without a token no request is sent and the loading view is hidden again.
     */
    private final void loadVoteNum2() {
        Log.d("rk", "loadVoteNum()");
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE)
                loadingView.setVisibility(View.VISIBLE);
        } else if (loadingViewStub != null) {
            loadingView = (LinearLayout) loadingViewStub.inflate();
        }

        if (errorView != null) {
            if (errorView.getVisibility() != View.GONE)
                errorView.setVisibility(View.GONE);
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final String token = pref.getString("key_user_token", null);
        if (!TextUtils.isEmpty(token)) {
            Log.d("rk", "loadVoteNum()2");
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("token", token);
            param.put("activity_id", activityId);
            param.put("work_id", workId);
            sendBundleMessage(ApiRequests.ActivityApi.VoteCount.buildBundle(param));
        } else if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE)
                loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The loading view is hidden whatever the outcome. The reply counts as valid only with status
     * "200", a non-empty body and code 1.
     */
    private final void handleVoteNumResponse(Bundle bundle) {
        boolean dataValid = false;

        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE)
                loadingView.setVisibility(View.GONE);
        }

        //json解析
        if (bundle != null) {
            // Element 0 holds the status as a string and element 1 holds the response body, as the
            // checks below compare them.
            String[] data = bundle.getStringArray("key_received_data");

            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                try {
                    JSONObject json = new JSONObject(data[1]);

                    switch (json.getInt("code")) {
                        case 0:
                            dataValid = false;
                            break;
                        case 1:
                            // the response counts as valid even if the vote count cannot be read
                            dataValid = true;
                            userVoteCount = json.getInt("voteNum");
                            // For example, a reply voteNum of 5 disables the button; nothing in
                            // this screen enables it again.
                            if (userVoteCount >= 5) {
                                voteButton.setEnabled(false);
                            }
                            break;
                        default:
                            dataValid = false;
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse vote: " + e.getMessage());
                }
            }
        }

        // A code 0 or other code, a non-200 status or a parse failure all show the error view,
        // whose refresh button calls loadVoteNum2 again, together with a toast.
        if (!dataValid) {
            if (errorView != null) {
                if (errorView.getVisibility() != View.VISIBLE)
                    errorView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(this, R.string.illegal_data, Toast.LENGTH_SHORT).show();
        } else {
            if (errorView != null) {
                if (errorView.getVisibility() != View.GONE)
                    errorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shown total, the session count and the user's count on success, then sets the
     * activity result and shows a toast either way.
     */
    private final void handleVoteResponse(Bundle bundle) {
        boolean voteSuccess = false;

        if (bundle != null) {
            String[] data = bundle.getStringArray("key_received_data");

            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                // Set true first; only a code of 1 keeps it, while code 0, any other code or a
                // parse error clears it. A non-200 status leaves it false.
                voteSuccess = true;
                try {
                    JSONObject json = new JSONObject(data[1]);
                    switch (json.getInt("code")) {
                        case 0:
                            voteSuccess = false;
                            break;
                        case 1:
                            // For example, a shown total of 12 becomes 13, and a user count of 4
                            // becomes 5, which disables the button.
                            voteNum = voteNum + 1;
                            voteNumView.setText(String.format(totalPraiseFormat, voteNum));
                            addedVotes++;

                            userVoteCount++;
                            if (userVoteCount >= 5) {
                                voteButton.setEnabled(false);
                            }
                            break;
                        default:
                            voteSuccess = false;
                            break;
                    }
                } catch (JSONException e) {
                    voteSuccess = false;
                    Log.e("rk", "can not parse vote: " + e.getMessage());
                }
            }
        }

        if (voteSuccess) {
            // Set again after every success so that the latest count wins: after two votes
            // key_size is 2.
            Intent intent = new Intent();
            intent.putExtra("key_size", addedVotes);
            setResult(Activity.RESULT_OK, intent);
            Toast.makeText(this, R.string.vote_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.vote_failed, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The three login request codes are treated alike, and only code 1 counts as success. On
     * success it stores the new user and token, clears cached directories and reloads the vote
     * count.
     */
    private final void handleLoginResponse(int requestCode, Bundle bundle) {
        boolean success = false;

        Log.d("rk", "parselogin");
        JSONObject json = null;

        if (bundle != null) {
            String[] data = bundle.getStringArray("key_received_data");

            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                try {
                    json = new JSONObject(data[1]);
                    switch (requestCode) {
                        case 100:
                            switch (json.getInt("code")) {
                                case 1:
                                    success = true;
                                    break;
                                default:
                                    success = false;
                                    break;
                            }
                            break;

                        case 101:
                            switch (json.getInt("code")) {
                                case 1:
                                    success = true;
                                    break;
                                default:
                                    success = false;
                                    break;
                            }
                            break;

                        case 104:
                            switch (json.getInt("code")) {
                                case 1:
                                    success = true;
                                    break;
                                default:
                                    success = false;
                                    break;
                            }
                            break;

                        default:
                            // Any other request code returns at once without reaching the logging
                            // below.
                            return;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse login: " + e.getMessage());
                    success = false;
                }
            }
        }

        if (success) {
            Log.d("rk", "message service parselogin1");
            // Built from the parsed login body; if it comes back null, nothing is stored and the
            // count is not reloaded.
            final UserInfo3 user = UserInfo3.fromLoginJson(json);
            if (user != null) {
                RedKangaroo.getInstance().setCurrentUser(user);

                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                final SharedPreferences.Editor editor = pref.edit();
                editor.putString("key_default_user_id", user.userId);
                // This stored token is what onClick and loadVoteNum2 read, so the next vote tap
                // sends a request directly.
                editor.putString("key_user_token", user.token);
                // commit writes synchronously, so the token is in place before loadVoteNum2 reads
                // it below.
                editor.commit();

                // Removes the folder named by the user id under the base directory, then four
                // directories that getDirectory resolves from the given numbers.
                AppUtils.deleteDir(new File(AppUtils.getBaseDir(this), user.userId));

                AppUtils.deleteDir(AppUtils.getDirectory(this, 3));
                AppUtils.deleteDir(AppUtils.getDirectory(this, 4));
                AppUtils.deleteDir(AppUtils.getDirectory(this, 5));
                AppUtils.deleteDir(AppUtils.getDirectory(this, 8));

                // Fetches the user's vote count now that a token exists, which may disable the
                // vote button.
                loadVoteNum2();
                Log.d("rk", "message service parselogin2");
            }
        }
        Log.d("rk", "message service parselogin3");
    }
}
