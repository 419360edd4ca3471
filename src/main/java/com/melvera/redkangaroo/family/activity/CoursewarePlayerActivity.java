/*
 * Plays a courseware package as swipeable pages and, when the local package is missing, stale or
 * broken, downloads it again or asks the server for fresh metadata first. onCreate reads the
 * courseware ids from the intent, wires the views and binds to a message service. Replies and
 * download events come back as Messages on ActivityHandler, which routes them to the vote,
 * favorite and courseware response handlers, to refreshDownloadState or to reloadCourseware.
 * LoadCoursewareTask picks one of four outcomes: show the pages, start a download, send a server
 * request, or give up. Before showing pages it extracts the zip into the download directory and
 * parses its pages file. The fields courseware, uuid, serverId, retryCount and refreshRequested
 * are shared by these paths and limit how often a load or server request can repeat.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.RuntimeSettings;
import com.melvera.redkangaroo.family.adapter.PlayerPagerAdapter;
import com.melvera.redkangaroo.family.db.DownloadDao;
import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.download.DownloadManager;
import com.melvera.redkangaroo.family.model.Courseware;
import com.melvera.redkangaroo.family.model.CoursewareDetail;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.view.ContentPlayerLayout;
import com.melvera.redkangaroo.family.view.CoverPlayerLayout;
import com.melvera.redkangaroo.family.view.PlayerLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves every button, and the page-change callbacks keep the page indicator
 * current.
 */
public class CoursewarePlayerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /**
     * Key that identifies this activity to the message service; it is passed with messageCodes
     * both when binding and when unbinding.
     */
    public static final String className = CoursewarePlayerActivity.class
            .getCanonicalName();

    /**
     * Codes this activity registers for with the message service. The same array goes to the
     * connection and to unbindFromMessageService, so both sides agree. ActivityHandler has cases
     * for 118, 141, 150 and 156 to 160; 155 and 117 fall through to the default Handler behaviour.
     */
    private static final int[] messageCodes = new int[] {
            150, 155, 156, 158, 157, 160, 159, 141, 117, 118 };

    /**
     * Created in onCreate only when an id was supplied, so it stays null on the early-finish path.
     */
    private ActivityHandler handler;
    /**
     * Built at field initialisation with the same className and messageCodes that onDestroy later
     * passes to unbindFromMessageService.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            className, messageCodes);

    private DownloadManager downloadManager;
    private DownloadDao downloadDao;

    // user
    private String userToken;

    // views
    private ContentResolver contentResolver;
    private LayoutInflater layoutInflater;
    private ImageButton backButton;
    private TextView titleView;
    private ImageButton detailButton;
    private TextView pageIndicator;
    private Chronometer chronometer;
    private ViewPager pager;
    private ImageButton likeButton;
    private ImageButton commentButton;
    private ImageButton favoriteButton;

    // views of download view
    private LinearLayout downloadView;
    private ImageView cover;
    private TextView coursewareTitle;
    private TextView sizeText;
    private TextView authorText;
    private ImageButton deleteButton;
    private TextView percentageText;
    private TextView statusText;
    private ProgressBar progressBar;
    private ImageButton pauseResumeButton;

    // views of loading layout
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private Button refreshButton;

    /**
     * Format with two integer arguments, the current page and the page count, filled in by
     * onPageSelected and handleLoadResult.
     */
    private String pageNumberFormat;
    /**
     * Format with one integer argument, the download progress taken from CoursewareDetail.status.
     */
    private String percentageFormat;

    private PlayerPagerAdapter pagerAdapter;
    /**
     * One layout per page that has a known template. handleLoadResult stops the media players,
     * clears and refills this list, then notifies the adapter that was built from it.
     */
    private ArrayList<PlayerLayout> pageLayouts = new ArrayList<PlayerLayout>();

    private LoadCoursewareTask loadTask;

    /**
     * Counts calls to loadFromLocalOrServer. Nothing shown resets it, so the method does real work
     * at most twice per activity instance and returns RESULT_NONE from the third call on.
     */
    private int retryCount = 0;

    /**
     * Set to position + 1 by onPageSelected; it starts at 0, so the first ready load shows page 1.
     */
    private int currentPage;

    /**
     * Null until LoadCoursewareTask finds a database record or parses a package, or until
     * handleCoursewareResponse replaces it with the server copy. Most click actions do nothing
     * while it is null.
     */
    private Courseware courseware;
    /**
     * Server id from the intent; it is also used as the selection argument when rows are updated
     * by c_server_id.
     */
    private String serverId;
    /**
     * Names the package directory and the uuid.zip file under the download directory. When only
     * serverId was given, it is filled in from the database record or the server response.
     */
    private String uuid;

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set the first time loadFromLocalOrServer falls back to the server, so a broken package
     * triggers at most one refresh request; later failures end in RESULT_NONE.
     */
    private boolean refreshRequested;
    /**
     * Only one DownloadTask is kept; startDownload cancels a running one before starting the next.
     */
    private DownloadTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.courseware_player);

        Intent intent = getIntent();
        if (intent != null) {
            serverId = intent.getStringExtra("key_server_id");
            uuid = intent.getStringExtra("key_uuid");
        }

        Log.e("rk", "mServerId: " + serverId + "  mUuid: " + uuid);
        // At least one of the two ids is needed to find the courseware. Without either the
        // activity shows a toast and finishes before any view or service is set up.
        if (serverId == null && uuid == null) {
            Toast.makeText(this, R.string.courseware_not_found,
                    Toast.LENGTH_SHORT).show();
            // On this path handler and the other fields stay unset, and onDestroy still runs.
            // Messages sent to the Messenger created below are delivered to handler on the main
            // thread.
            finish();
        } else {

            // handler
            handler = new ActivityHandler(this);

            // Create the Messenger object
            replyMessenger = new Messenger(handler);

            // bind message service
            bindToMessageService(serviceConnection);

            // download manager
            downloadManager = DownloadManager.getInstance(this);

            // initialize database
            downloadDao = DownloadDao.getInstance(this);

            // texts
            pageNumberFormat = getResources().getString(R.string.page_number);

            // download view
            percentageFormat = getResources().getString(R.string.percentage);

            // resources
            contentResolver = getContentResolver();

            // system services
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // views
            backButton = (ImageButton) findViewById(R.id.action_back);
            backButton.setOnClickListener(this);
            titleView = (TextView) findViewById(R.id.title);
            detailButton = (ImageButton) findViewById(R.id.action_detail);
            // The detail button stays disabled until a courseware is known, either from a ready
            // load, a cached package or a successful server response.
            if (detailButton.isEnabled()) {
                detailButton.setEnabled(false);
            }

            likeButton = (ImageButton) findViewById(R.id.action_like);
            likeButton.setOnClickListener(this);
            commentButton = (ImageButton) findViewById(R.id.action_comment);
            commentButton.setOnClickListener(this);
            favoriteButton = (ImageButton) findViewById(R.id.action_favorite);
            favoriteButton.setOnClickListener(this);

            detailButton.setOnClickListener(this);

            pageIndicator = (TextView) findViewById(R.id.page_indicator);
            chronometer = (Chronometer) findViewById(R.id.chronometer);
            pager = (ViewPager) findViewById(R.id.pager);
            // Every page change updates the 1-based currentPage and the "page of total" indicator.
            pager.setOnPageChangeListener(this);

            // download view
            downloadView = (LinearLayout) findViewById(R.id.download_view);
            cover = (ImageView) findViewById(R.id.cover);
            coursewareTitle = (TextView) findViewById(R.id.courseware_title);
            sizeText = (TextView) findViewById(R.id.size);
            authorText = (TextView) findViewById(R.id.author);
            deleteButton = (ImageButton) findViewById(R.id.action_delete);
            deleteButton.setOnClickListener(this);
            percentageText = (TextView) findViewById(R.id.percentage);
            statusText = (TextView) findViewById(R.id.status);
            progressBar = (ProgressBar) findViewById(R.id.progress);
            pauseResumeButton = (ImageButton) findViewById(R.id.action_pause_resume);
            pauseResumeButton.setOnClickListener(this);

            // loading layout
            loadingStub = (ViewStub) findViewById(R.id.loading_stub);
            emptyView = (LinearLayout) findViewById(R.id.empty_view);
            refreshButton = (Button) findViewById(R.id.action_refresh);
            refreshButton.setOnClickListener(this);

            // The pager starts with an empty list; pages appear only after handleLoadResult fills
            // pageLayouts.
            pagerAdapter = new PlayerPagerAdapter(pageLayouts);
            pager.setAdapter(pagerAdapter);

            // Read once here for the first load request. The like, comment and favorite handlers
            // read it again, so a login done meanwhile in LoginDialogActivity takes effect without
            // restarting.
            userToken = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("key_user_token", null);

            // user
            UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
            // Records the play action with the current user's id, or with null when no user is
            // signed in.
            if (user != null) {
                new UserActionTask(user.userId, "播放课件").start();
            } else {
                new UserActionTask(null, "播放课件").start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same key and codes as the binding so the service stops delivering to this
        // activity.
        unbindFromMessageService(serviceConnection, className, messageCodes);

        // Cancelling with interruption stops the background load so that onPostExecute does not
        // touch views of a finished activity.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }

        // stop all media player
        for (PlayerLayout pl : pageLayouts) {
            // Every page layout may own a media player; each is stopped so that audio does not
            // keep playing after the activity is gone.
            pl.stopMediaPlayer();
        }

    }

    @Override
    public void onClick(View v) {
        // All buttons share this listener and are told apart by view id.
        switch (v.getId()) {
        case R.id.action_back:

            // cancel background task
            if (loadTask != null && !loadTask.isCancelled()) {
                // Both background tasks are cancelled before finishing, the same cleanup onDestroy
                // does later.
                loadTask.cancel(true);
            }
            if (downloadTask != null && !downloadTask.isCancelled()) {
                downloadTask.cancel(true);
            }
            finish();
            break;

        case R.id.action_detail:
            Intent detailIntent = new Intent(Intent.ACTION_VIEW);
            detailIntent.addCategory(Intent.CATEGORY_DEFAULT);
            detailIntent.setClass(this, CoursewareDetailActivity.class);
            // Either id may be null, so only the ids that are present are forwarded to the detail
            // screen.
            if (uuid != null) {
                detailIntent.putExtra("key_uuid", uuid);
            }
            if (serverId != null) {
                detailIntent.putExtra("key_server_id", serverId);
            }
            startActivity(detailIntent);
            break;
        case R.id.action_like:
            // The token is re-read on every click. Without one the login dialog opens and nothing
            // is sent.
            userToken = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("key_user_token", null);
            if (userToken != null) {
                HashMap<String, Object> requestObject = new HashMap<String, Object>();
                requestObject.put("token", userToken);
                // Nothing is sent until the courseware has been loaded.
                if (courseware == null) {
                    break;
                }
                requestObject.put("materialid", courseware.serverId);
                requestObject.put("type", 1);
                sendBundleMessage(ApiRequests.SlideApi.SlideLike
                        .buildBundle(requestObject));
                // The like button is disabled as soon as the request is sent, so a second tap
                // cannot send a duplicate. handleVoteResponse enables it again if the vote fails.
                disableLikeButton();
            } else {
                // Opening the login dialog leaves the activity running; after a successful login,
                // the next tap finds the token.
                Intent loginIntent = new Intent(Intent.ACTION_VIEW);
                loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loginIntent.setClass(this, LoginDialogActivity.class);
                startActivity(loginIntent);
            }
            break;
        case R.id.action_comment:
            userToken = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("key_user_token", null);
            if (userToken != null) {
                // With a token but no loaded courseware, the tap does nothing. The comment screen
                // gets type 3 and the courseware server id.
                if (courseware != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("key_type", 3);
                    intent.putExtra("key_id", courseware.serverId);
                    intent.setClass(this, CommentActivity.class);
                    startActivity(intent);
                }
            } else {
                Intent loginIntent = new Intent(Intent.ACTION_VIEW);
                loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loginIntent.setClass(this, LoginDialogActivity.class);
                startActivity(loginIntent);
            }
            break;

        case R.id.action_favorite:
            // Unlike the like action, favorite checks for a loaded courseware before the token, so
            // without a courseware even the login dialog is not shown.
            if (courseware != null) {
                userToken = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("key_user_token", null);
                if (userToken != null) {
                    // collected is treated as a two-state flag: 0 sends an add request and 1 sends
                    // a remove request. Any other value sends nothing. handleFavoriteResponse
                    // flips the flag on success.
                    if (courseware.collected == 0) {
                        HashMap<String, Object> requestObject = new HashMap<String, Object>();
                        requestObject.put("token", userToken);
                        requestObject.put("sid", courseware.serverId);
                        sendBundleMessage(ApiRequests.SlideApi.SlideCollectAdd
                                .buildBundle(requestObject));
                    } else if (courseware.collected == 1) {
                        HashMap<String, Object> requestObject = new HashMap<String, Object>();
                        requestObject.put("token", userToken);
                        requestObject.put("sid", courseware.serverId);
                        sendBundleMessage(ApiRequests.SlideApi.SlideCollectRemove
                                .buildBundle(requestObject));
                    }
                } else {
                    Intent loginIntent = new Intent(Intent.ACTION_VIEW);
                    loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loginIntent.setClass(this, LoginDialogActivity.class);
                    startActivity(loginIntent);
                }
            }
            break;

        case R.id.action_delete:
            if (courseware != null) {
                // The download is deleted by its store path, and the in-memory detail is reset to
                // state 0 so that the view shows the plain download state before the activity
                // finishes.
                downloadManager.deleteDownload(courseware.storePath);
                courseware.hasDetail = false;
                if (courseware.detail != null) {
                    courseware.detail.count = 0;
                }
                updateDownloadView();
            }
            // finish runs whether or not a courseware was loaded, so the delete button also closes
            // an empty player.
            finish();
            break;
        case R.id.action_pause_resume:
            if (courseware != null) {
                // Toggles between download states 1 and 2. The view uses the pause icon in state 1
                // and the continue icon in state 2. States 0 and 3 are ignored here.
                switch (courseware.getDetailCount()) {
                case 1:

                    // Cancelling moves the courseware from state 1 to 2 locally, without waiting
                    // for a message from the download manager.
                    downloadManager.cancelDownload(courseware.storePath);

                    courseware.hasDetail = true;
                    if (courseware.detail != null) {
                        courseware.detail.count = 2;
                    }
                    updateDownloadView();

                    break;

                case 2:

                    String localPath = AppUtils
                            .getLocalPath(courseware.storePath);

                    // The state changes to 1 only when the manager reports that it queued the
                    // download. On false the view keeps showing state 2.
                    if (downloadManager.startDownload(
                            courseware.cover,
                            4,
                            courseware.name,
                            3,
                            localPath,
                            courseware.storePath,
                            courseware.size,
                            courseware.md5)) {

                        courseware.hasDetail = true;
                        if (courseware.detail != null) {
                            courseware.detail.count = 1;
                        }
                        updateDownloadView();

                    }
                    break;
                }
            }
            break;

        case R.id.action_refresh:
            // The refresh button sits on the empty view that a failed courseware response shows,
            // and it restarts the whole load.
            reloadCourseware();
            break;
        }
    }

    /**
     * Handles replies to like (411) and dislike (412) requests. Success needs HTTP status 200, a
     * non-empty body and code 1; every other path, including a JSON error, counts as failure. On
     * success the new like and dislike counts are stored.
     */
    private final void handleVoteResponse(int requestCode, Bundle received) {

        boolean voteSuccess = false;

        if (received != null) {

            String[] receivedData = received
                    .getStringArray("key_received_data");

            // status code is success
            if (receivedData[0].equals("200")) {
                // receivedData holds the status code at index 0 and the response body at index 1.
                if (AppUtils
                        .isNotEmpty(receivedData[1])) {

                    try {
                        JSONObject responseJson = new JSONObject(
                                receivedData[1]);
                        int responseCode = responseJson.getInt("code");
                        switch (requestCode) {

                        case 411:
                            switch (responseCode) {
                            case 0:
                                break;

                            case 1:

                                // The server returns the updated like and dislike totals, and they
                                // replace the local counts on both vote kinds.
                                courseware.likeCount = responseJson
                                        .getInt("like");
                                courseware.dislikeCount = responseJson
                                        .getInt("dislike");

                                Toast.makeText(this, R.string.like_add,
                                        Toast.LENGTH_SHORT).show();

                                voteSuccess = true;

                                break;

                            // The response codes 0, 115, 140 and 141 are listed but take no
                            // action, so they end up in the failure branch below.
                            case 115:
                                break;

                            case 140:
                                break;
                            }

                            break;

                        case 412:
                            switch (responseCode) {
                            case 0:
                                break;

                            case 1:

                                courseware.likeCount = responseJson
                                        .getInt("like");
                                courseware.dislikeCount = responseJson
                                        .getInt("dislike");

                                Toast.makeText(this, R.string.dislike_add,
                                        Toast.LENGTH_SHORT).show();

                                voteSuccess = true;

                                break;

                            case 115:
                                break;

                            case 141:
                                break;
                            }
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk",
                                "can not parse dislike or like: "
                                        + e.getMessage());
                    }
                }

            }
        }

        // Success persists the vote. It sets status 1, which makes handleLoadResult disable the
        // like button on later loads, and it writes the counts to the courseware row.
        if (voteSuccess) {
            // save change
            courseware.status = 1;
            ContentValues values = new ContentValues();
            values.put("c_good", courseware.likeCount);
            values.put("c_bad", courseware.dislikeCount);
            values.put("c_vote", courseware.status);
            // The row is matched by the intent's serverId, not by courseware.serverId.
            contentResolver.update(FamilyContract.Courseware.CONTENT_URI,
                    values, "c_server_id=?",
                    new String[] { serverId });

            // update parent
            setResult(RESULT_OK);
        } else {
            // Failure re-enables the like button that onClick disabled, so the user can try again.
            Toast.makeText(this, R.string.action_failed, Toast.LENGTH_SHORT)
                    .show();
            enableLikeButton();
        }
    }

    /**
     * Handles replies to favorite add (407) and remove (408) requests. Code 1 flips
     * courseware.collected to 1 or 0 and shows a confirmation; code 0 shows a failure toast. Other
     * codes and parse errors change nothing and show no toast.
     */
    private final void handleFavoriteResponse(int requestCode, Bundle received) {

        boolean success = false;

        if (received != null) {

            String[] receivedData = received
                    .getStringArray("key_received_data");

            // status code is success
            if (receivedData[0].equals("200")) {
                if (AppUtils
                        .isNotEmpty(receivedData[1])) {

                    try {
                        JSONObject responseJson = new JSONObject(
                                receivedData[1]);
                        int responseCode = responseJson.getInt("code");
                        switch (requestCode) {

                        case 407:
                            switch (responseCode) {
                            case 1:
                                success = true;
                                // An add sets collected to 1, so the next tap on the favorite
                                // button sends a remove request.
                                courseware.collected = 1;
                                Toast.makeText(this,
                                        R.string.favorite_courseware_added,
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case 0:
                                Toast.makeText(
                                        this,
                                        R.string.favorite_courseware_add_failed,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            }

                            break;

                        case 408:
                            switch (responseCode) {
                            case 1:
                                success = true;
                                courseware.collected = 0;
                                Toast.makeText(this,
                                        R.string.favorite_courseware_deleted,
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case 0:
                                Toast.makeText(
                                        this,
                                        R.string.favorite_courseware_delete_failed,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            }

                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk",
                                "can not parse collection: " + e.getMessage());
                    }
                }
            }
        }

        // Only a successful change is saved to the database, reported to the caller through
        // RESULT_OK, and shown on the button icon.
        if (success) {

            // save changes
            ContentValues values = new ContentValues();
            values.put("c_collected", courseware.collected);
            contentResolver.update(FamilyContract.Courseware.CONTENT_URI,
                    values, "c_server_id=?",
                    new String[] { serverId });

            // update parent
            setResult(RESULT_OK);

            // The icon follows the new flag value: unfavorite for 0, favorite for 1.
            if (courseware.collected == 0) {
                if (favoriteButton != null) {
                    favoriteButton
                            .setImageResource(R.drawable.ic_menu_unfavorite);
                }
            } else if (courseware.collected == 1) {
                if (favoriteButton != null) {
                    favoriteButton.setImageResource(R.drawable.ic_menu_favorite);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test. For example, with dir /d/dl, the entry "../x" resolves to /d/x and is
     * rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /d/dl2/f from matching the prefix /d/dl.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        // A file equal to dir itself does not match, because dirPath now ends with a separator.
        return filePath.startsWith(dirPath);
    }

    /**
     * Null-safe and idempotent, so it can be called from both onClick and handleLoadResult.
     */
    private final void disableLikeButton() {
        if (likeButton != null && likeButton.isEnabled()) {
            likeButton.setEnabled(false);
        }
    }

    /**
     * Called only after a failed vote, to undo the disable that onClick applied before sending.
     */
    private final void enableLikeButton() {
        if (likeButton != null && !likeButton.isEnabled()) {
            likeButton.setEnabled(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // ViewPager positions are 0-based; the indicator shows 1-based numbers, so position 2 out
        // of 5 layouts shows 3 and 5.
        currentPage = position + 1;

        // update page indicator
        pageIndicator.setText(String.format(pageNumberFormat, currentPage,
                pageLayouts.size()));

    }

    /**
     * The single entry point for loading. It is called from the refresh button, from handler codes
     * 141 and 157, and after a courseware response whose package did not change.
     */
    private final void reloadCourseware() {

        // Any load still running is cancelled first, so only the newest task delivers a result.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        // An AsyncTask can run only once, so every reload creates a new task.
        loadTask = new LoadCoursewareTask(this);
        loadTask.execute();
    }

    /**
     * Handles the server reply for the courseware (request code 410). On success it saves the
     * metadata, replaces courseware and then either starts a download or reloads. On any failure
     * it shows the empty view with its refresh button.
     */
    private final void handleCoursewareResponse(Bundle received) {

        boolean success = false;
        boolean changed = false;
        boolean autoDownload = false;

        if (received != null) {
            String[] receivedData = received
                    .getStringArray("key_received_data");
            // Both flags come with the reply bundle. key_flag selects update versus insert of the
            // database row; key_auto_load forces a download even when the package is unchanged.
            boolean flag = received.getBoolean("key_flag");
            autoDownload = received.getBoolean("key_auto_load");

            // status code is success
            if (receivedData[0].equals("200")) {
                if (AppUtils
                        .isNotEmpty(receivedData[1])) {
                    try {
                        JSONObject responseJson = new JSONObject(
                                receivedData[1]);
                        int responseCode = responseJson.getInt("code");
                        // Only code 1 with a "slide" object that Courseware.fromJson can parse
                        // counts as success; code 0 and all other codes fall through to the empty
                        // view.
                        switch (responseCode) {
                        case 1:

                            // get current courseware
                            if (responseJson.has("slide")) {

                                Courseware sResult = Courseware
                                        .fromJson(responseJson
                                                .getJSONObject("slide"));

                                if (sResult != null) {

                                    // When the activity was started with only a server id and no
                                    // local record existed, the package name is taken from the
                                    // server's copy.
                                    if (uuid == null) {
                                        uuid = sResult.localPath;
                                    }

                                    success = true;

                                    // Saved as c_check_time, the time of this metadata check.
                                    long checkTime = AppUtils.currentTime();

                                    // update record
                                    if (flag) {

                                        ContentValues values = new ContentValues();
                                        values.put("c_server_id",
                                                sResult.serverId);
                                        values.put("c_uuid",
                                                sResult.localPath);
                                        values.put("c_title",
                                                sResult.name);
                                        values.put("c_tag",
                                                sResult.tag);
                                        values.put("c_category",
                                                sResult.getTopCategoriesJson());
                                        values.put("c_second_category",
                                                sResult.getSecondCategoriesJson());
                                        values.put("c_type",
                                                sResult.type);
                                        values.put("c_cover",
                                                sResult.cover);
                                        values.put("c_abstract",
                                                sResult.abstraction);
                                        values.put("c_share",
                                                sResult.share);
                                        values.put("c_author",
                                                sResult.teacherName);
                                        values.put("c_author_id",
                                                sResult.teacherId);
                                        values.put("c_create_time",
                                                sResult.createTime);
                                        values.put("c_sync_time",
                                                sResult.syncTime);
                                        values.put("c_size",
                                                sResult.size);
                                        values.put("c_url",
                                                sResult.storePath);
                                        values.put("c_md5",
                                                sResult.md5);
                                        values.put("c_collected",
                                                sResult.collected);
                                        values.put("c_good", sResult.likeCount);
                                        values.put("c_bad", sResult.dislikeCount);
                                        values.put("c_check_time",
                                                checkTime);
                                        // With key_flag set, the existing row is updated in place,
                                        // matched by the intent's serverId.
                                        contentResolver
                                                .update(FamilyContract.Courseware.CONTENT_URI,
                                                        values,
                                                        "c_server_id=?",
                                                        new String[] { serverId });

                                        // The download record is looked up by the old courseware's
                                        // store path, because courseware has not yet been replaced
                                        // by sResult.
                                        CoursewareDetail detail = downloadDao
                                                .getDetail(
                                                        courseware.storePath);

                                        // The package counts as unchanged only if the old checksum
                                        // is known, the new checksum equals it, and there is
                                        // either no download record or its status is at least 100.
                                        // For example, equal checksums with a record at status 40
                                        // still give changed = true, so a download starts.
                                        if (courseware.md5 != null
                                                && sResult.md5
                                                        .equals(courseware.md5)
                                                && (detail == null
                                                        || detail.status >= 100)) {
                                            changed = false;
                                        } else {
                                            changed = true;
                                        }

                                    } else {

                                        // Without key_flag, no record was known, so a new row is
                                        // inserted and the package is always downloaded.
                                        ContentValues values = new ContentValues();
                                        values.put("c_server_id",
                                                sResult.serverId);
                                        values.put("c_uuid",
                                                sResult.localPath);
                                        values.put("c_title",
                                                sResult.name);
                                        values.put("c_tag",
                                                sResult.tag);
                                        values.put("c_category",
                                                sResult.getTopCategoriesJson());
                                        values.put("c_second_category",
                                                sResult.getSecondCategoriesJson());
                                        values.put("c_type",
                                                sResult.type);
                                        values.put("c_cover",
                                                sResult.cover);
                                        values.put("c_abstract",
                                                sResult.abstraction);
                                        values.put("c_share",
                                                sResult.share);
                                        values.put("c_author",
                                                sResult.teacherName);
                                        values.put("c_author_id",
                                                sResult.teacherId);
                                        values.put("c_create_time",
                                                sResult.createTime);
                                        values.put("c_sync_time",
                                                sResult.syncTime);
                                        values.put("c_size",
                                                sResult.size);
                                        values.put("c_url",
                                                sResult.storePath);
                                        values.put("c_md5",
                                                sResult.md5);
                                        values.put("c_collected",
                                                sResult.collected);
                                        values.put("c_good", sResult.likeCount);
                                        values.put("c_bad", sResult.dislikeCount);
                                        values.put("c_check_time",
                                                checkTime);
                                        contentResolver
                                                .insert(FamilyContract.Courseware.CONTENT_URI,
                                                        values);

                                        // download it
                                        changed = true;

                                    }

                                    // courseware is replaced only after the change check, which
                                    // needed the previous checksum and store path.
                                    courseware = sResult;
                                }
                            }

                            break;

                        case 0:

                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk",
                                "can not parse courseware: " + e.getMessage());
                    }
                }
            }
        }

        if (success) {

            // A forced request downloads again regardless of the checksum. An unchanged package
            // goes back through reloadCourseware, where retryCount and refreshRequested stop a
            // repeat of request and reload.
            if (autoDownload) {

                // start download
                startDownload(true);
            } else {

                // download the courseware again if its package changed
                if (changed) {

                    // start download
                    startDownload(true);
                } else {

                    // The reload now finds uuid set, so the task goes straight to
                    // loadFromLocalOrServer.
                    reloadCourseware();
                }
            }

            // A successful response means courseware is set, so the detail screen can be opened
            // even before the pages load.
            if (detailButton != null && !detailButton.isEnabled()) {
                detailButton.setEnabled(true);
            }
        } else {
            // The empty view carries the refresh button, which is the way to retry after a failed
            // response.
            if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Requires courseware to be set. It shows the download panel with cover, title, size and
     * author, then runs a DownloadTask for the current uuid. forceDownload true also deletes an
     * existing zip before the download starts.
     */
    private final void startDownload(boolean forceDownload) {

        // try to start downloading courseware package
        Log.e("rk", "downloading: " + courseware.storePath);

        // The panel is made visible even if updateDownloadView later hides it again in state 3.
        if (downloadView != null && downloadView.getVisibility() != View.VISIBLE) {
            downloadView.setVisibility(View.VISIBLE);
        }

        // Courseware without a cover URL keeps whatever image the cover view already shows.
        if (courseware.cover != null) {
            imageLoader.displayImage(courseware.cover, cover);
        }

        // courseware info text views
        coursewareTitle.setText(courseware.name);
        sizeText.setText(AppUtils
                .formatSize(courseware.size));
        authorText.setText(courseware.teacherName);

        // download the courseware asynchronously
        if (downloadTask != null && !downloadTask.isCancelled()) {
            // Only one download task runs at a time; the older one is cancelled before the new one
            // starts.
            downloadTask.cancel(true);
        }
        downloadTask = new DownloadTask(this, uuid, forceDownload);
        downloadTask.execute();

    }

    /**
     * Runs for download events from the message service. It reloads the stored download record
     * into courseware and then redraws the panel; without a record, hasDetail is cleared.
     */
    private final void refreshDownloadState() {
        if (courseware != null) {
            // The record is keyed by the courseware's store path, the same key used by
            // DownloadManager.startDownload, cancelDownload and deleteDownload in this class.
            CoursewareDetail detail = downloadDao.getDetail(
                    courseware.storePath);
            if (detail == null) {
                courseware.hasDetail = false;
                new CoursewareDetail();
            } else {
                courseware.hasDetail = true;
                courseware.detail = detail;
            }
        }
        updateDownloadView();
    }

    /**
     * Shows the panel in one of four states taken from courseware.getDetailCount(). A null
     * courseware is treated as state 0 with progress 0. States 0, 1 and 2 show the panel with
     * progress from detail.status; state 3 hides it.
     */
    private final void updateDownloadView() {
        switch (courseware == null ? 0 : courseware.getDetailCount()) {
        // State 0 shows the continue icon, the "download" label and the progress from any existing
        // record.
        case 0:

            if (downloadView != null
                    && downloadView.getVisibility() != View.VISIBLE) {
                downloadView.setVisibility(View.VISIBLE);
            }

            pauseResumeButton
                    .setImageResource(R.drawable.ic_action_continue);
            statusText.setText(R.string.download);

            // Progress falls back to 0 when courseware or its detail is missing. For example,
            // status 45 gives 45 to both the percentage text and the progress bar.
            int progress0 = courseware == null ? 0
                    : (courseware.detail == null ? 0 : courseware.detail.status);
            percentageText.setText(String.format(percentageFormat, progress0));

            progressBar.setProgress(progress0);

            break;

        // State 1 shows the pause icon, so a tap on the button goes to the cancel branch of
        // onClick.
        case 1:

            if (downloadView != null
                    && downloadView.getVisibility() != View.VISIBLE) {
                downloadView.setVisibility(View.VISIBLE);
            }

            pauseResumeButton
                    .setImageResource(R.drawable.ic_action_pause);
            statusText.setText(R.string.downloading);

            int progress1 = courseware == null ? 0
                    : (courseware.detail == null ? 0 : courseware.detail.status);
            percentageText.setText(String.format(percentageFormat, progress1));

            progressBar.setProgress(progress1);

            break;

        // State 2 shows the continue icon, so a tap on the button restarts the download through
        // onClick.
        case 2:

            if (downloadView != null
                    && downloadView.getVisibility() != View.VISIBLE) {
                downloadView.setVisibility(View.VISIBLE);
            }

            pauseResumeButton
                    .setImageResource(R.drawable.ic_action_continue);
            statusText.setText(R.string.pause);

            int progress2 = courseware == null ? 0
                    : (courseware.detail == null ? 0 : courseware.detail.status);
            percentageText.setText(String.format(percentageFormat, progress2));

            progressBar.setProgress(progress2);

            break;

        // State 3 hides the panel. It is the only state in which LoadCoursewareTask reads the
        // package instead of returning RESULT_CACHED.
        case 3:

            if (downloadView != null
                    && downloadView.getVisibility() != View.GONE) {
                downloadView.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * Decides in the background how the courseware can be shown, then acts on the result on the
     * main thread. It runs with the loading view visible and the empty view hidden. It reads and
     * writes the activity's courseware, uuid and retryCount fields directly.
     */
    private final class LoadCoursewareTask extends
            AsyncTask<Void, Void, Integer> {

        private final Context context;

        /**
         * Outcomes of doInBackground: NONE means give up and finish, READY means pages parsed,
         * REQUEST_SENT means a server reply is awaited, and CACHED means a download is pending.
         */
        private static final int RESULT_NONE = 0;
        private static final int RESULT_READY = 1;
        private static final int RESULT_REQUEST_SENT = 2;
        private static final int RESULT_CACHED = 3;

        public LoadCoursewareTask(Context context) {
            this.context = context;
        }

        /**
         * Shows the loading view and hides the empty view left by an earlier failure.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (loadingView != null) {
                if (loadingView.getVisibility() != LinearLayout.VISIBLE) {
                    loadingView.setVisibility(LinearLayout.VISIBLE);
                }
            } else {
                // A ViewStub can be inflated only once, so the inflated layout is kept in
                // loadingView and only shown again on later runs.
                if (loadingStub != null) {
                    loadingView = (LinearLayout) loadingStub.inflate();
                }
            }

            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Taken once per run and compared with courseware.updateTime to decide whether the
            // local copy needs a fresh check.
            long checkTime = AppUtils.currentTime();
            // With a uuid the package directory is already known, so the record is loaded only for
            // its metadata and the package is read without the sync-time check.
            if (uuid != null) {

                // try to query database
                Cursor cursor = context.getContentResolver().query(
                        FamilyContract.Courseware.CONTENT_URI,
                        FamilyContract.Courseware.PROJECTION,
                        "c_uuid=?",
                        new String[] { uuid }, null);
                // The first matching row is used; if none matches, courseware stays as it was.
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        courseware = Courseware.fromCursor(cursor);
                    }
                    cursor.close();
                }

                // load the files from the local package, requesting it from
                // the server when needed
                return loadFromLocalOrServer();
            } else {

                // Without a uuid, the server id is the only lookup key. If both ids are null, the
                // lookup is skipped and the request path below runs.
                if (serverId != null) {

                    // try to query database
                    Cursor cursor = context.getContentResolver().query(
                            FamilyContract.Courseware.CONTENT_URI,
                            FamilyContract.Courseware.PROJECTION,
                            "c_server_id=?",
                            new String[] { serverId }, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            courseware = Courseware.fromCursor(cursor);
                        }
                        cursor.close();
                    }
                }

                // no local data exist
                if (courseware == null) {

                    // request for the courseware package
                    HashMap<String, Object> requestObject = new HashMap<String, Object>();
                    // No local record: the server is asked for the courseware with false and true
                    // as the two bundle flags, and the reply continues in
                    // handleCoursewareResponse.
                    requestObject
                            .put("token", userToken);
                    requestObject.put("id", serverId);
                    sendBundleMessage(ApiRequests.SlideApi.SlideGet
                            .buildBundle(false, true, requestObject));
                    return RESULT_REQUEST_SENT;
                } else {

                    // A local record exists. Its download record decides whether the package is
                    // still pending or whether its metadata is too old.
                    CoursewareDetail detail = downloadDao
                            .getDetail(
                                    courseware.storePath);
                    // The package directory name comes from the stored record when only the server
                    // id was given.
                    if (uuid == null) {
                        uuid = courseware.localPath;
                    }
                    // Any download state other than 3 returns RESULT_CACHED, which calls
                    // startDownload(false) to continue or redo the download. A missing record
                    // falls through to the sync check.
                    if (detail != null
                            && detail.count != 3) {
                        return RESULT_CACHED;
                    } else {

                        // check the last check time
                        if ((checkTime - courseware.updateTime) > RuntimeSettings.syncIntervalMs) {

                            // request for the courseware package, force to
                            // download
                            HashMap<String, Object> requestObject = new HashMap<String, Object>();
                            // The local copy is older than RuntimeSettings.syncIntervalMs. For
                            // example, with updateTime t and checkTime t + syncIntervalMs + 1, it
                            // is refreshed with flags true and false, and the reply updates the
                            // existing row.
                            requestObject.put("token",
                                    userToken);
                            requestObject.put("id", serverId);
                            sendBundleMessage(ApiRequests.SlideApi.SlideGet
                                    .buildBundle(true, false, requestObject));
                            return RESULT_REQUEST_SENT;
                        } else {

                            // checked recently, start loading
                            return loadFromLocalOrServer();
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleLoadResult(result);
        }

        /**
         * Runs on the main thread. It hides the loading view and then acts on the result;
         * RESULT_REQUEST_SENT does nothing more, because the server reply continues the flow.
         */
        protected void handleLoadResult(Integer result) {

            if (loadingView != null
                    && loadingView.getVisibility() != LinearLayout.GONE) {
                loadingView.setVisibility(LinearLayout.GONE);
            }

            switch (result) {
            case RESULT_READY:
                // courseware is not null here, because loadFromLocalOrServer returns RESULT_READY
                // only after setting it.
                int pages = courseware.pages.size();

                // drop the layouts of an earlier load
                for (PlayerLayout pl : pageLayouts) {
                    // Layouts from an earlier load are stopped before they are dropped, so that
                    // their media players do not keep running.
                    pl.stopMediaPlayer();
                }
                pageLayouts.clear();

                for (int i = 0; i < pages; i++) {
                    Courseware.Page page = courseware.pages.get(i);
                    // Template 0 pages use the cover layout and template 1 pages use the content
                    // layout; pages with any other template get no layout.
                    if (page.template == 0) {
                        CoverPlayerLayout layout = (CoverPlayerLayout) layoutInflater
                                .inflate(R.layout.player_template_0, null,
                                        false);
                        layout.initPage(page);
                        pageLayouts.add(layout);
                    } else if (page.template == 1) {
                        ContentPlayerLayout layout = (ContentPlayerLayout) layoutInflater
                                .inflate(R.layout.player_template_1, null,
                                        false);
                        layout.initPage(page);
                        pageLayouts.add(layout);
                    }
                }
                // The adapter is notified once after the list is refilled, so the pager rebuilds
                // its pages in one pass.
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                titleView.setText(courseware.name);

                if (detailButton != null && !detailButton.isEnabled()) {
                    detailButton.setEnabled(true);
                }

                // Any non-zero vote status, such as the 1 set by handleVoteResponse, means the
                // user has already voted, so the like button stays disabled.
                if (courseware.status != 0) {

                    disableLikeButton();
                }

                // The favorite icon follows collected the same way as in handleFavoriteResponse;
                // other values leave the icon unchanged.
                if (courseware.collected == 0) {
                    if (favoriteButton != null) {
                        favoriteButton
                                .setImageResource(R.drawable.ic_menu_unfavorite);
                    }
                } else if (courseware.collected == 1) {
                    if (favoriteButton != null) {
                        favoriteButton
                                .setImageResource(R.drawable.ic_menu_favorite);
                    }
                }

                // hide like and comment buttons when the sync time is not
                // set
                if (courseware.syncTime == 0) {

                    // likeButton and commentButton are used without null checks here, unlike the
                    // other buttons in this method.
                    likeButton.setVisibility(View.GONE);
                    commentButton.setVisibility(View.GONE);
                } else {

                    likeButton.setVisibility(View.VISIBLE);
                    commentButton.setVisibility(View.VISIBLE);
                }

                // The total is the number of pages in the courseware, and the current page is
                // currentPage + 1, which gives 1 on a first load.
                pageIndicator.setText(String.format(pageNumberFormat,
                        currentPage + 1, pages));

                if (chronometer != null) {
                    if (chronometer.getVisibility() != View.VISIBLE) {
                        chronometer.setVisibility(View.VISIBLE);
                    }
                    // The elapsed-time display restarts from zero on every ready load.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                }

                break;

            // A download is pending. The detail button is enabled, and the panel starts the
            // download without deleting the existing zip.
            case RESULT_CACHED:

                if (detailButton != null && !detailButton.isEnabled()) {
                    detailButton.setEnabled(true);
                }

                // prepare download
                startDownload(false);
                break;

            // Nothing could be loaded or requested, so the user is told and the player closes.
            case RESULT_NONE:

                Toast.makeText(context, R.string.courseware_not_found,
                        Toast.LENGTH_SHORT).show();
                finish();

                break;

            // A request went out; the reply arrives through ActivityHandler, so nothing is done
            // here.
            case RESULT_REQUEST_SENT:

                break;
            }

        }

        /**
         * Hides the loading view when a newer reload or onDestroy cancels this task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (loadingView != null
                    && loadingView.getVisibility() != LinearLayout.GONE) {
                loadingView.setVisibility(LinearLayout.GONE);
            }
        }

        /**
         * Loads the courseware pages from the local package, extracting it
         * when needed, or requests the courseware from the server when the
         * package is missing or broken.
         */
        private final int loadFromLocalOrServer() {

            // The first two calls proceed; every later call returns RESULT_NONE at once, which
            // stops reload loops between this method and handleCoursewareResponse.
            if (retryCount < 2) {
                retryCount++;
            } else {
                return RESULT_NONE;
            }

            int result = RESULT_NONE;
            boolean extract = false;
            boolean retry = false;

            // Packages live in the download directory: uuid.zip is the archive and the uuid
            // directory holds its extracted files.
            File downloadDir = AppUtils.getDirectory(this.context, 3);
            // uuid must be set before this call; both callers make sure of that.
            File slideDir = new File(downloadDir, uuid);
            // directory
            if (slideDir.exists()) {
                // An existing directory is used as is, without extracting again. A plain file with
                // the directory's name is removed and the zip is extracted.
                if (!slideDir.isDirectory()) {
                    AppUtils.deleteDir(slideDir);
                    extract = true;
                }
            } else {
                // The directory is created before extraction. A failed extraction leaves it empty,
                // so the next run finds no pages file and deletes it.
                slideDir.mkdir();
                extract = true;
            }

            if (extract) {

                // try to decompress package
                File slidePackage = new File(downloadDir, uuid + ".zip");

                // check file
                if (!slidePackage.exists()) {

                    // zip file not found
                    retry = true;
                } else {
                    // A directory named like the zip cannot be read as a package, so it is removed
                    // and the server is asked for the courseware again.
                    if (!slidePackage.isFile()) {

                        // not a file, remove it
                        AppUtils.deleteDir(slidePackage);
                        retry = true;
                    } else {

                        BufferedInputStream bis = null;
                        BufferedOutputStream bos = null;
                        try {
                            // A corrupt archive throws ZipException here, which deletes the zip
                            // and asks for it again.
                            ZipFile zipFile = new ZipFile(slidePackage);

                            // de-compress it to the directory
                            Enumeration<? extends ZipEntry> entries = zipFile
                                    .entries();
                            while (entries.hasMoreElements()) {

                                // every single element
                                ZipEntry entry = entries.nextElement();

                                // Entry names are resolved against the download directory, not
                                // slideDir. The pages file is read later from slideDir, so the
                                // archive has to place its files under a folder named like the
                                // uuid.
                                File target = new File(downloadDir,
                                        entry.getName());
                                // Entries that resolve outside the download directory are skipped,
                                // not extracted.
                                if (!isInsideDir(downloadDir, target)) {
                                    continue;
                                }

                                // Entries that are directories only create folders. Parent folders
                                // of file entries are created only if the archive lists them as
                                // entries.
                                if (entry.isDirectory()) {
                                    target.mkdirs();
                                } else {

                                    // prepare buffer
                                    int b;
                                    // Entries are copied in 8 KiB chunks.
                                    byte[] buffer = new byte[1024 * 8];

                                    bis = new BufferedInputStream(
                                            zipFile.getInputStream(entry));

                                    // existed file will be overwritten by
                                    // default
                                    File file = target;

                                    // FileOutputStream truncates an existing file, so files from
                                    // an earlier extraction are replaced.
                                    bos = new BufferedOutputStream(
                                            new FileOutputStream(file));

                                    // write it out
                                    while ((b = bis.read(buffer)) >= 0) {
                                        // read returns -1 at the end of the entry, which ends the
                                        // copy.
                                        bos.write(buffer, 0, b);
                                    }

                                    bos.flush();
                                }
                            }

                            // close zip file
                            zipFile.close();
                        } catch (ZipException e) {
                            // On a read or write error the archive is deleted, so that the retry
                            // downloads a fresh one instead of failing again on the same file.
                            slidePackage.delete();
                            retry = true;
                            Log.e("rk", "[1]zip extract error: "
                                    + e.getMessage());
                        } catch (IOException e) {
                            slidePackage.delete();
                            retry = true;
                            Log.e("rk",
                                    "[2]zip extract error: "
                                            + e.getMessage());
                        } finally {

                            // close it
                            if (bos != null) {
                                // Close errors are ignored, because the outcome has already been
                                // decided by the retry flag.
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                }
                            }

                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }

            // package not available
            if (retry) {

                // Without a server id there is nothing to request, so a broken package ends the
                // load.
                if (serverId != null) {

                    // Only the first broken-package failure sends a request; a second one in the
                    // same activity ends in RESULT_NONE.
                    if (!refreshRequested) {

                        refreshRequested = true;

                        UserInfo3 user = RedKangaroo
                                .getInstance().getCurrentUser();
                        // The request needs a signed-in user's token. With no user,
                        // refreshRequested is still set but nothing is sent, and the result stays
                        // RESULT_NONE.
                        if (user != null) {

                            // get courseware info
                            HashMap<String, Object> requestObject = new HashMap<String, Object>();
                            requestObject
                                    .put("token", user.token);
                            requestObject.put("id", serverId);
                            // The first flag is true when a record was loaded, so the reply
                            // updates that row instead of inserting a new one.
                            sendBundleMessage(ApiRequests.SlideApi.SlideGet
                                    .buildBundle(courseware != null, true,
                                            requestObject));

                            result = RESULT_REQUEST_SENT;
                        }

                    } else {

                        // A refresh was already requested earlier and the package is still
                        // unusable, so the load gives up.
                        result = RESULT_NONE;
                    }

                } else {

                    result = RESULT_NONE;
                }

            } else {

                // load data from file
                File externalPagesFile = new File(slideDir, "pages");
                // A package without a readable pages file is deleted, so that the next attempt
                // extracts it again.
                if (!externalPagesFile.exists() || !externalPagesFile.isFile()) {
                    // it is a error package, we clear it
                    if (slideDir.exists()) {
                        AppUtils.deleteDir(slideDir);
                    }

                    result = RESULT_NONE;
                } else {
                    BufferedReader reader = null;
                    // Collects the file's lines without separators, which is enough for a JSON
                    // definition that has no line breaks inside strings.
                    StringBuffer json = new StringBuffer();
                    try {
                        reader = new BufferedReader(new FileReader(
                                externalPagesFile));
                        String v;
                        // Read errors are swallowed, and whatever text was read by then is used.
                        // An empty result is handled below as a broken package.
                        while ((v = reader.readLine()) != null) {
                            json.append(v);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                            }
                        }
                    }

                    String pagesJson = json.toString();
                    if (AppUtils.isNotEmpty(pagesJson)) {
                        // Pages are parsed with the absolute path of the package directory, so
                        // page media can be resolved against the extracted files.
                        Courseware sResult = Courseware.fromDefinition(
                                slideDir.getAbsolutePath(), pagesJson);

                        // If parsing fails but a database record was loaded, the result is still
                        // RESULT_READY, with the pages the record already had.
                        if (sResult != null) {

                            // we read new pages, we have to refresh the pages
                            // of current courseware
                            if (courseware == null) {
                                // Without a database record, the parsed definition becomes the
                                // courseware, tagged with this activity's uuid and serverId.
                                courseware = sResult;
                                courseware.localPath = uuid;
                                courseware.serverId = serverId;
                            } else {
                                // With a database record, only the pages are replaced, so the
                                // record's metadata such as counts and flags is kept.
                                courseware.pages.clear();
                                courseware.pages.addAll(sResult.pages);
                            }
                        }

                        // RESULT_READY needs a courseware; otherwise the package directory is
                        // deleted so that it can be extracted again.
                        if (courseware != null) {
                            result = RESULT_READY;
                        } else {
                            // it is a error package, we clear it
                            if (slideDir.exists()) {
                                AppUtils
                                        .deleteDir(slideDir);
                            }
                            result = RESULT_NONE;
                        }
                    } else {

                        // it is a error package, we clear it
                        if (slideDir.exists()) {
                            AppUtils.deleteDir(slideDir);
                        }

                        result = RESULT_NONE;
                    }
                } // END check pages file

            } // END check zip file

            // Either READY, REQUEST_SENT or NONE; this method never returns RESULT_CACHED.
            return result;
        }
    }

    /**
     * Prepares the download directory in the background and queues the package with
     * DownloadManager. Progress comes later through handler messages, not through this task's
     * result.
     */
    private final class DownloadTask extends AsyncTask<Void, Void, Integer> {

        private final Context context;
        private final String uuid;
        /**
         * When true, the existing zip is deleted as well, so that the manager fetches a fresh
         * copy.
         */
        private final boolean forceRedownload;

        /**
         * doInBackground always returns RESULT_DONE, and handleDownloadResult takes no action for
         * either value.
         */
        private static final int RESULT_IDLE = 0;
        private static final int RESULT_DONE = 1;

        public DownloadTask(Context context, String uuid,
                boolean forceRedownload) {
            this.context = context;
            this.uuid = uuid;
            this.forceRedownload = forceRedownload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Uses the same download directory as LoadCoursewareTask, with the uuid captured when
            // the task was created.
            File downloadDir = AppUtils.getDirectory(this.context, 3);
            File slideDir = new File(downloadDir, uuid);
            // directory
            if (slideDir.exists() && slideDir.isDirectory()) {
                // The extracted files are always removed, so that the next load extracts the new
                // package instead of reusing old pages.
                AppUtils.deleteDir(slideDir);
            }

            // startDownload passes true from handleCoursewareResponse and false from the cached
            // path, so only a changed or forced package loses its zip.
            if (forceRedownload) {
                File slidePackage = new File(downloadDir, uuid + ".zip");
                if (slidePackage.exists() && slidePackage.isFile()) {
                    slidePackage.delete();
                }
            }

            // start download
            String localPath = AppUtils
                    .getLocalPath(courseware.storePath);

            // startDownload returns false when no task was queued. The courseware state is then left
            // alone, and the result is still RESULT_DONE.
            if (downloadManager.startDownload(
                    courseware.cover,
                    4,
                    courseware.name,
                    3,
                    localPath,
                    courseware.storePath,
                    courseware.size,
                    courseware.md5)) {

                // The courseware is marked as downloading (state 1) right away, so a
                // refreshDownloadState or updateDownloadView call shows the pause state before any
                // progress event.
                courseware.hasDetail = true;
                if (courseware.detail != null) {
                    courseware.detail.count = 1;
                }

            }

            // it is done
            return RESULT_DONE;
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleDownloadResult(result);
        }

        /**
         * Both result codes end here without effect; the download panel is refreshed through
         * handler messages instead.
         */
        protected void handleDownloadResult(Integer result) {

            switch (result) {

            case RESULT_DONE:

                break;
            case RESULT_IDLE:

                break;
            }

        }

        /**
         * Cancellation needs no cleanup here, because the file deletions and the queued download
         * are not undone.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Static, and it holds the activity only weakly, so queued messages do not keep a destroyed
     * activity alive. Messages that arrive after the activity is collected are dropped.
     */
    private static final class ActivityHandler extends Handler {
        /**
         * Cleared by the garbage collector once nothing else references the activity.
         */
        private final WeakReference<CoursewarePlayerActivity> activityRef;

        public ActivityHandler(CoursewarePlayerActivity activity) {
            activityRef = new WeakReference<CoursewarePlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every branch needs the activity, so nothing is done if it is gone.
            CoursewarePlayerActivity activity = activityRef.get();
            if (activity != null) {
                Bundle b = msg.getData();
                // For code 118 the request code in the bundle picks the handler: 410 goes to the
                // courseware response, 411 and 412 to the vote response, and 407 and 408 to the
                // favorite response. Other request codes are ignored.
                int requestCode = b.getInt("key_request_code");
                switch (msg.what) {
                case 118:

                    // get current courseware
                    if (requestCode == 410) {
                        activity.handleCoursewareResponse(b);
                    } else if (requestCode == 412
                            || requestCode == 411) {
                        activity.handleVoteResponse(requestCode, b);
                    } else if (requestCode == 407
                            || requestCode == 408) {
                        activity.handleFavoriteResponse(requestCode, b);
                    }

                    break;
                case 141:

                    // A full reload runs with the same retry and refresh limits as every other
                    // load.
                    activity.reloadCourseware();
                    break;
                case 150:
                    // The player closes without any other cleanup; onDestroy then unbinds and
                    // cancels the tasks.
                    activity.finish();
                    break;
                case 156:

                    // Codes 156, 158 and 160 only redraw the download panel from the stored
                    // download record.
                    activity.refreshDownloadState();
                    break;
                case 157:

                    activity.refreshDownloadState();
                    // The download state is refreshed before the reload, so a package that has
                    // just reached state 3 is read instead of downloaded again.
                    activity.reloadCourseware();
                    break;
                case 158:

                    activity.refreshDownloadState();
                    break;
                case 159:

                    activity.refreshDownloadState();
                    // The download panel is redrawn, and then the player closes.
                    activity.finish();
                    break;
                case 160:

                    activity.refreshDownloadState();
                    break;
                default:
                    // Codes in messageCodes without a case here, such as 155 and 117, reach
                    // Handler's default handling.
                    super.handleMessage(msg);
                }
            }
        }
    }
}
