/*
 * Plays the video named by the uri, id and name extras in a VideoView with a MediaController, and
 * reports watching through the message service. The result stays RESULT_CANCELED unless playback
 * reaches the end, where onCompletion sets RESULT_OK and finishes; an error also finishes. onPause
 * saves the playback position and onResume restores it. A type-141 message sends a watch-start
 * request, a reply with request code 1400 stores watchId, and onDestroy sends a watch-end request
 * carrying that id.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.EbookDetailTask;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoPlayer extends BaseActivity implements
		OnCompletionListener, OnErrorListener {

	public static final String PLAYER_NAME = "VideoPlayer";
	public static final String CLASS_NAME = VideoPlayer.class.getCanonicalName();
	/**
	 * These message types are given both to the service connection and to the unbind in onDestroy;
	 * handleMessage reacts to 141 and 118.
	 */
	private static final int[] MESSAGE_TYPES = { 141, 117, 118 };

	/**
	 * Holds the player weakly so a queued message does not keep a destroyed activity reachable.
	 */
	private static final class VideoPlayerHandler extends Handler {
		private final WeakReference<VideoPlayer> playerRef;

		public VideoPlayerHandler(VideoPlayer player) {
			this.playerRef = new WeakReference<VideoPlayer>(player);
		}

		@Override
		public void handleMessage(Message msg) {
			final VideoPlayer player = playerRef.get();
			if (player != null) {
				final Bundle data = msg.getData();
				// A message without a Bundle gets request code 0 and is ignored by the 118 branch.
				final int requestCode = data == null ? 0 : data.getInt("key_request_code");
				switch (msg.what) {
				case 118:
				if(requestCode == 1400){
					Log.d("rk","recordVideo respond");
					player.parseWatchId(data);
				}
				break;
				case 141:
					player.sendRecordVideoStart();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}

	private VideoView videoView;
	private Uri videoUri;
	private MediaController mediaController;
	private VideoPlayerHandler handler;
	/**
	 * Playback position in milliseconds, saved in onPause; 0 means play from the beginning.
	 */
	private int savedPosition = 0;
	ImageView loadingImage;
	AnimationDrawable loadingAnimation;
	private String videoId;
	private String videoName;

	private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME, MESSAGE_TYPES);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_layout);

		// The result stays RESULT_CANCELED unless onCompletion runs, so the caller sees RESULT_OK
		// only when the video played to the end.
		setResult(Activity.RESULT_CANCELED);

		handler = new VideoPlayerHandler(this);
		replyMessenger = new Messenger(handler);
		
		bindToMessageService(serviceConnection);

		videoView = (VideoView) findViewById(R.id.video_view);
		loadingImage = (ImageView) findViewById(R.id.img_loading);
		loadingImage.setImageResource(R.drawable.anim_visual_loading);
		loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
		loadingAnimation.start();
		Bundle extras = getIntent().getExtras();
		// The caller must supply the extras with a non-null "uri" string, since both are
		// dereferenced here.
		videoUri = Uri.parse(extras.getString("uri"));
		videoId = extras.getString("id");
		videoName = extras.getString("name");
		Log.d("rk", videoUri.toString());

		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(new VideoPlayerPreparedListener(this));

		// Starts a UserActionTask and an EbookDetailTask with the signed-in user's id, or with
		// null when getCurrentUser returns nobody.
		UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
		if (currentUser != null) {
			new UserActionTask(currentUser.userId,"视频播放").start();
		} else {
			new UserActionTask(null,"视频播放").start();
		}
		
		if (currentUser != null) {
			new EbookDetailTask(currentUser.userId, videoName, videoUri
					.toString(), videoId).start();
		} else {
			new EbookDetailTask(null, videoName, videoUri.toString(), videoId)
					.start();
		}

		// Setting the URI begins preparation; the prepared listener set above runs once the video
		// is ready.
		videoView.setVideoURI(videoUri);
		Log.d("rk", "onCreate");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Seeks back to the position saved in onPause. On the first resume after onCreate that
		// position is 0, and the start call below begins playback.
		if (savedPosition > 0) {
			videoView.seekTo(savedPosition);
		}
		videoView.start();
		Log.d("rk", "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved before pausing so onResume can seek back: leaving at 42000 ms resumes at 42000 ms.
		savedPosition = videoView.getCurrentPosition();
		videoView.pause();
		Log.d("rk", "onPause");
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true skips the default error handling, so the completion listener does not
		// run and the result stays RESULT_CANCELED.
		Log.d("rk", "onError what=" + what + " extra=" + extra);
		finish();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("rk", "onCompletion");
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The watch-end request goes out before the unbind; watchId is still null if no start
		// reply has been parsed.
		sendRecordVideoEnd();
		unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_TYPES);
		videoView.stopPlayback();
		Log.d("rk", "onDestroy");
	}
	
	/**
	 * Sends the watch-start request for videoId with the stored token; the handler passes replies
	 * with request code 1400 to parseWatchId.
	 */
	private final void sendRecordVideoStart() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		params.put("id", videoId);
		params.put("token", token);
		params.put("type", 1);
		Log.d("rk", "recordVideo");
		sendBundleMessage(ApiRequests.ResVideoApi.ResVideoWatch
				.buildBundle(params));
	}

	/**
	 * Set by parseWatchId from a code-1 reply and sent with the watch-end request; it stays null
	 * until then.
	 */
	private String watchId;
	/**
	 * Keeps the watch_id from a reply whose receivedData[0] is "200", whose body is non-empty and
	 * whose code is 1. Any parse failure is logged and leaves watchId unchanged.
	 */
	private final void parseWatchId(Bundle data) {
		if (data != null) {
			String[] receivedData = data.getStringArray("key_received_data");

			if (receivedData[0].equals("200")) {
				if (AppUtils.isNotEmpty(receivedData[1])) {
					try {
						JSONObject jsonObject = new JSONObject(receivedData[1]);
						switch (jsonObject.getInt("code")) {
						case 1:
							watchId = jsonObject.getString("watch_id");

						default:
							break;
						}
					} catch (Exception e) {
						Log.e("rk", "can not parse send comment: " + e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Sends only watch_id and token, without the video id.
	 */
	private final void sendRecordVideoEnd() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		params.put("watch_id", watchId);
		params.put("token", token);
		Log.d("rk", "recordVideo");
		sendBundleMessage(ApiRequests.ResVideoApi.ResVideoWatchEnd
				.buildBundle(params));
	}
	
}
