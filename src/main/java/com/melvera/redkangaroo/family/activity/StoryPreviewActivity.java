/*
 * Plays a story's audio over a swipeable pager of preview images and closes itself when the audio
 * ends. onCreate reads the images, start index, audio URL, title and audio id from the intent, and
 * finishes at once if the images, URL or title are missing. Otherwise it builds the pager, then
 * starts AudioLoadTask to prepare and start the shared MediaPlayer off the UI thread, and starts
 * two reporting tasks. The player is shared by the task, the pause/play button and onDestroy,
 * which cancels the task and releases the player.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ImagePagerAdapter2;
import com.melvera.redkangaroo.family.transformer.PagerTransformer;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.EbookDetailTask;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;

public class StoryPreviewActivity extends BaseActivity implements
		MediaPlayer.OnCompletionListener, View.OnClickListener {
	private MediaPlayer mediaPlayer;
	private String audioUri;
	private TextView titleView;
	private String title;
	private AudioLoadTask audioTask;
	private ArrayList<String> previewImages;
	/**
	 * First page to show; 0 when the intent has no key_index.
	 */
	private int index = 0;
	private ImageButton pauseButton;
	private ImageButton backButton;
	private ImageView loadingView;
	private AnimationDrawable loadingAnimation;
	/**
	 * Not required to open the screen; it is only passed on to EbookDetailTask and may be null.
	 */
	private String audioId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_preview);
		Intent intent = getIntent();
		if (intent != null) {
			previewImages = intent
					.getStringArrayListExtra("key_preview_images");
			index = intent.getIntExtra("key_index", 0);
			audioUri = intent
					.getStringExtra("key_audio_uri");
			title = intent.getStringExtra("key_title");
			audioId = intent.getStringExtra("key_audio_id");
		}

		// An empty image list counts as missing. audioId is not checked, so a null id still opens
		// the screen.
		if (previewImages == null || previewImages.size() == 0
				|| audioUri == null || title == null) {
			finish();
		} else {
			backButton = (ImageButton) findViewById(R.id.action_back);
			backButton.setOnClickListener(this);

			loadingView = (ImageView) findViewById(R.id.img_loading);
			loadingView.setImageResource(R.drawable.anim_audio_loading);

			loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
			loadingAnimation.start();

			pauseButton = (ImageButton) this.findViewById(R.id.action_pause);
			pauseButton.setOnClickListener(this);

			titleView = (TextView) this.findViewById(R.id.preview_title);
			titleView.setText(title);

			// one placeholder view per preview image
			ArrayList<ImageView> views = new ArrayList<ImageView>();
			// One placeholder view per image URL, each starting with default_icon. The views list
			// and previewImages stay index-aligned and the same size.
			for (int i = 0, size = (previewImages == null ? 0
					: previewImages.size()); i < size; ++i) {
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.default_icon);
				views.add(iv);
			}

			ImagePagerAdapter2 adapter = new ImagePagerAdapter2(null, views,
					previewImages);
			ViewPager pager = (ViewPager) findViewById(R.id.preview_pager);
			pager.setAdapter(adapter);
			pager.setPageTransformer(true, new PagerTransformer());
			CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.preview_indicator);
			indicator.setViewPager(pager);
			// Setting the item on the indicator moves the pager to the start page.
			indicator.setCurrentItem(index);

			// The player is created before the task starts, so doInBackground finds it non-null
			// unless onDestroy has already released it.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audioTask = new AudioLoadTask(audioUri);
			audioTask.execute();

			UserInfo3 ui = RedKangaroo.getInstance().getCurrentUser();
			if (ui != null) {
				// Reports a fixed action label with a null user id when nobody is logged in.
				new UserActionTask(ui.userId, "看图听故事_播放故事").start();
			} else {
				new UserActionTask(null, "看图听故事_播放故事").start();
			}
			EbookDetailTask task = null;
			if (ui != null) {
				// Same null-user rule as the action report. The audio id goes along as received.
				task = new EbookDetailTask(ui.userId, title, audioUri, audioId);
				task.start();
			} else {
				task = new EbookDetailTask(null, title, audioUri, audioId);
				task.start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioTask != null) {
			audioTask.cancel(true);
		}
		if (mediaPlayer != null) {
			// stop is called only while playing. release then frees the player in any state, and
			// the null field makes a still-running doInBackground skip the player.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.action_pause:
			// Toggles playback; the button's background shows the action the next tap will take
			// (play while paused, pause while playing).
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				pauseButton.setBackgroundResource(R.drawable.btn_audio_play_selector);
			} else {
				mediaPlayer.start();
				pauseButton.setBackgroundResource(R.drawable.btn_audio_pause_selector);
			}
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("rk", "onCompletion");
		// Playback reaching its end closes the preview.
		finish();
	}

	private final class AudioLoadTask extends
			AsyncTask<Void, Void, Boolean> {
		private final String audioUrl;

		public AudioLoadTask(String audioUrl) {
			this.audioUrl = audioUrl;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only URLs starting with "http" are loaded; anything else leaves the player idle
			// and reports failure.
			boolean started = false;
			if (audioUrl.startsWith("http")) {
				try {
					if (mediaPlayer != null) {
						mediaPlayer.setDataSource(audioUrl);
						mediaPlayer.prepare();
						mediaPlayer.start();
						started = true;
					}
				} catch (IllegalArgumentException e) {
				} catch (SecurityException e) {
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}

			// false when the audio could not be set, prepared or started.
			return started;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onAudioReady(result);
		}

		protected void onAudioReady(Boolean result) {
			// The loading animation is hidden whatever the result. The pause button appears only
			// when playback actually started, so a failed load leaves no playback control.
			loadingView.setVisibility(View.GONE);
			if (loadingAnimation.isRunning()) {
				loadingAnimation.stop();
			}

			pauseButton.setVisibility(result ? View.VISIBLE : View.GONE);
		}
	}
}
