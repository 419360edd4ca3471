/*
 * Shows a story preview: an image pager with a page indicator, plus the story's audio played
 * through a MediaPlayer. The activity reads a title and an audio id from its intent and binds to a
 * message service. Replies from that service arrive in PreviewHandler. Code 141 triggers
 * requestStory, and code 118 with request code 1502 carries the story response. A parsed story is
 * passed to showStory, which builds the pages, streams the first audio URL in StoryAudioTask and
 * starts an EbookDetailTask. A failed response shows an error view whose refresh button requests
 * again. When playback completes, the activity finishes, and onDestroy unbinds, cancels the task
 * and releases the player.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ImagePagerAdapter2;
import com.melvera.redkangaroo.family.transformer.PagerTransformer;
import com.melvera.redkangaroo.family.model.MagazineArticle;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.EbookDetailTask;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own completion listener and click listener, so the end of playback and all
 * three buttons call back into this instance.
 */
public class BannerStoryPreviewActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        View.OnClickListener {
    /**
     * This name is passed with HANDLED_CODES to both the bind and unbind calls, which identifies
     * this activity to the message service.
     */
    public static final String CLASS_NAME = BannerStoryPreviewActivity.class.getCanonicalName();

    // message codes this activity registers for with the message service
    private static final int[] HANDLED_CODES = { 141, 117, 118 };

    private ImageButton backButton;
    /**
     * The player is created only in showStory, so it stays null until a story has been parsed;
     * onDestroy and streamAudio check for null before using it.
     */
    private MediaPlayer player;
    /**
     * The first requestStory inflates this stub once; after that, loadingView is reused and only
     * its visibility changes.
     */
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private Button refreshButton;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;
    private ImageButton pauseButton;
    private ServiceConnection serviceConnection;

    private PreviewHandler handler;
    private TextView titleView;
    private StoryAudioTask audioTask;
    private String audioId;
    private String title;

    /**
     * The connection is built once here, so onCreate binds and onDestroy unbinds the same object.
     */
    public BannerStoryPreviewActivity() {
        super();
        serviceConnection = new MessageServiceConnection(CLASS_NAME, HANDLED_CODES);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_preview);

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("key_title");
            audioId = intent.getStringExtra("key_audio_id");
        }

        // Without an audio id there is nothing to request, so the activity closes and the handler
        // and views are never set up.
        if (audioId == null) {
            finish();
        } else {
            handler = new PreviewHandler(this);
            // The messenger sends replies from the message service to PreviewHandler on this
            // thread.
            replyMessenger = new Messenger(handler);
            bindToMessageService(serviceConnection);

            backButton = (ImageButton) findViewById(R.id.action_back);
            backButton.setOnClickListener(this);

            loadingStub = (ViewStub) findViewById(R.id.audio_loading_stub);
            errorView = (LinearLayout) findViewById(R.id.audio_error_view);
            refreshButton = (Button) findViewById(R.id.action_audio_refresh);
            refreshButton.setOnClickListener(this);

            loadingImage = (ImageView) findViewById(R.id.img_loading);
            loadingImage.setImageResource(R.drawable.anim_audio_loading);
            // This loading animation runs from creation until finishLoading stops it; it is
            // separate from the loading view inflated from the stub.
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
            loadingAnimation.start();

            pauseButton = (ImageButton) findViewById(R.id.action_pause);
            pauseButton.setOnClickListener(this);

            titleView = (TextView) findViewById(R.id.preview_title);
            titleView.setText(title);
            // A user action is recorded; if no user is signed in, the same action is sent with a
            // null id.
            UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
            if (user != null) {
                new UserActionTask(user.userId, "\u770b\u56fe\u542c\u6545\u4e8b_\u64ad\u653e\u6545\u4e8b").start();
            } else {
                new UserActionTask(null, "\u770b\u56fe\u542c\u6545\u4e8b_\u64ad\u653e\u6545\u4e8b").start();
            }
        }
    }

    /**
     * One placeholder ImageView is made for each image URL, and the adapter gets the views and
     * URLs in the same order. For example, 3 images give 3 pages and 3 indicator dots, while a
     * null image list gives an empty pager.
     */
    private void showStory(MagazineArticle story) {
        ArrayList<ImageView> views = new ArrayList<ImageView>();
        int size = story.images == null ? 0 : story.images.size();
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.default_icon);
            views.add(imageView);
        }

        ImagePagerAdapter2 adapter = new ImagePagerAdapter2(null, views, story.images);

        ViewPager pager = (ViewPager) findViewById(R.id.preview_pager);
        pager.setAdapter(adapter);
        pager.setPageTransformer(true, new PagerTransformer());

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.preview_indicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(0);

        // The player gets its data source only in the background task, so the pause button stays
        // hidden until prepare and start succeed.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Only the first audio URL is streamed, and that same URL is reported to EbookDetailTask.
        audioTask = new StoryAudioTask(story.audioUrls.get(0));
        audioTask.execute();
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            new EbookDetailTask(user.userId, title, story.audioUrls.get(0), audioId).start();
        } else {
            new EbookDetailTask(null, title, story.audioUrls.get(0), audioId).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(serviceConnection, CLASS_NAME, HANDLED_CODES);
        // Once the task is cancelled, onPostExecute, and so finishLoading, is not delivered to
        // this finishing activity.
        if (audioTask != null) {
            audioTask.cancel(true);
        }
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // The player is released and cleared, so a later null check in the task sees it as
            // gone.
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.d("rk", "onCompletion");
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_back:
            finish();
            break;
        case R.id.action_audio_refresh:
            requestStory();
            break;
        case R.id.action_pause:
            // The button background shows the action the next tap will take: the play image while
            // paused, the pause image while playing.
            if (player.isPlaying()) {
                player.pause();
                pauseButton.setBackgroundResource(R.drawable.btn_audio_play_selector);
            } else {
                player.start();
                pauseButton.setBackgroundResource(R.drawable.btn_audio_pause_selector);
            }
            break;
        }
    }

    /**
     * The loading view is shown and the error view hidden before the request is sent. The reply
     * comes back later through PreviewHandler as code 118 with request code 1502. The token is
     * read from default preferences and is sent even when it is null.
     */
    private final void requestStory() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) loadingView.setVisibility(View.VISIBLE);
        } else if (loadingStub != null) {
            View temp = loadingStub.inflate();
            loadingView = (LinearLayout) temp;
        }
        if (errorView != null) {
            if (errorView.getVisibility() != View.GONE) errorView.setVisibility(View.GONE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = prefs.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("id", audioId);

        sendBundleMessage(ApiRequests.StoryApi.StoryGet.buildBundle(params));
    }

    /**
     * Index 0 of the received array holds the status and index 1 holds the body. A story is
     * produced only when the status is "200", the body is not empty, and the JSON code is 1 with a
     * "story" object. Any other code, a missing key or a parse error leaves story null, which
     * shows the error view so refresh can retry.
     */
    private final void handleStoryResponse(Bundle bundle) {
        MagazineArticle story = null;
        if (bundle != null) {
            String[] response = bundle.getStringArray("key_received_data");
            if (response[0].equals("200") && AppUtils.isNotEmpty(response[1])) {
                try {
                    JSONObject resObj = new JSONObject(response[1]);
                    int resultCode = resObj.getInt("code");
                    switch (resultCode) {
                    case 1:
                        if (resObj.has("story")) {
                            story = MagazineArticle.fromJson(resObj.getJSONObject("story"));
                        }
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse stroies: " + e.getMessage());
                }
            }
        }

        // The loading view is hidden on both success and failure before the result is shown.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

        if (story != null) {
            showStory(story);
        } else {
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The handler is static and holds only a weak reference, so queued messages do not keep a
     * destroyed activity alive; messages that arrive after it is collected are dropped.
     */
    private static final class PreviewHandler extends Handler {

        private final WeakReference<BannerStoryPreviewActivity> activityRef;

        public PreviewHandler(BannerStoryPreviewActivity activity) {
            activityRef = new WeakReference<BannerStoryPreviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BannerStoryPreviewActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // The request code is read for every message but checked only under 118; code 117
                // is registered yet does nothing here.
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
                case 141:
                    activity.requestStory();
                    break;
                case 118:
                    if (requestCode == 1502)
                        activity.handleStoryResponse(data);
                    break;
                }
            }
        }

    }

    /**
     * As an inner class, the task works directly on the outer player, loading image, animation and
     * pause button.
     */
    private final class StoryAudioTask extends AsyncTask<Void, Void, Boolean> {
        private final String audioUrl;

        public StoryAudioTask(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return streamAudio(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishLoading(result);
        }

        /**
         * Runs on a background thread and prepares synchronously, so the UI thread never blocks on
         * the network. URLs not starting with "http" are skipped; the task reports true only when
         * playback started.
         */
        protected Boolean streamAudio(Void... params) {
            boolean started = false;
            if (audioUrl.startsWith("http")) {
                try {
                    // If onDestroy has already released and cleared the player, nothing is played
                    // and the task reports false.
                    if (player != null) {
                        player.setDataSource(audioUrl);
                        player.prepare();
                        player.start();
                        started = true;
                    }
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    // a playback failure leaves started false
                } catch (Exception e) {

                }
            }
            return started;
        }

        /**
         * Runs on the UI thread after streaming is attempted; it always ends the loading animation
         * and shows the pause button only when playback started.
         */
        protected void finishLoading(Boolean status) {
            // This hides the loading image from onCreate, not the stub's loading view, which
            // handleStoryResponse already hid.
            loadingImage.setVisibility(View.GONE);
            if (loadingAnimation.isRunning()) loadingAnimation.stop();
            pauseButton.setVisibility(status ? View.VISIBLE : View.GONE);
        }
    }
}
