/*
 * Shows an ebook's pages in a pager and plays each page's audio in turn. onCreate reads the "id",
 * "name" and "orientation" extras, binds to the message service and prepares the player. When
 * PlaybackHandler gets message 141, the detail request and the read record are sent. A 118 reply
 * with request code 1702 goes to handleEbookResponse, which fills pages, builds the pager and
 * starts an AudioTask for page 0. When a page finishes, onCompletion moves the pager on while
 * autoPlay is set, and the playbackFinished and playerReset flags decide how the pause button
 * restarts audio.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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
import com.melvera.redkangaroo.family.adapter.EbookPagerAdapter;
import com.melvera.redkangaroo.family.model.Course;
import com.melvera.redkangaroo.family.model.CoursewarePage;
import com.melvera.redkangaroo.family.model.TextSegment;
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
 * 电子书详情
 * <p>
 */
public class EbookDetailActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Passed with messageCodes both to the service connection and to unbindFromMessageService, so
     * binding and unbinding use the same key.
     */
    public static final String className = EbookDetailActivity.class.getCanonicalName();

    // message codes this activity listens for
    private static final int[] messageCodes = {141, 117, 118};

    private String orientation;
    private String bookId;
    private String bookName;
    private Course ebook;
	/**
	 * Filled only by handleEbookResponse; a position in this list matches the pager position read
	 * by AudioTask, onCompletion and the speech button.
	 */
	ArrayList<CoursewarePage> pages = new ArrayList<CoursewarePage>();

    private ImageButton backButton;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private Button refreshButton;
    private ImageButton buyButton;
    private ImageButton pauseButton;
    private ImageButton speechButton;
    
    ViewPager pager;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;
    private EbookPagerAdapter pagerAdapter;
    CirclePageIndicator pageIndicator;
    private ServiceConnection serviceConnection = new MessageServiceConnection(className, messageCodes);
    private PlaybackHandler handler;

    /**
     * Set by onCompletion after the last page; the next play press then restarts from page 0.
     */
    private boolean playbackFinished = false;
    /**
     * Set when the speech button resets a player that was not playing; cleared by
     * AudioTask.onPreExecute or when play reloads the shown page.
     */
    private boolean playerReset = false;
    /**
     * Read by AudioTask.onCancelled so that a task cancelled from onDestroy releases the player
     * itself.
     */
    private boolean destroyed = false;
	/**
	 * onCompletion turns the page only while this is true; play sets it, while pause, speech and
	 * reaching the last page clear it.
	 */
	boolean autoPlay = true;
	/**
	 * Most recently started task; onDestroy checks its status to decide whether it or the task
	 * releases the player.
	 */
	AudioTask audioTask;
	MediaPlayer mediaPlayer;//播放多媒体 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebook_detail);

		final Intent intent = getIntent();
		if (intent != null) {
			bookId = intent.getStringExtra("id");
			bookName = intent.getStringExtra("name");
			orientation = intent.getStringExtra("orientation");
		}

		// Without an id nothing is set up and the activity closes; the views, handler and player
		// stay null.
		if (bookId == null) {
			finish();
		} else {
			// Any other value, null included, locks the screen to portrait.
			if (orientation != null && orientation.equals("landscape")) {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}

			// handler & service
			this.handler = new PlaybackHandler(this);
			// Replies from the service arrive through this Messenger at PlaybackHandler; it is
			// assigned before the bind call.
			super.replyMessenger = new Messenger(this.handler);
			super.bindToMessageService(serviceConnection);

			// 初始化界面控件
			backButton = (ImageButton) findViewById(R.id.action_back);
			backButton.setOnClickListener(this);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(bookName);

			pager = (ViewPager) findViewById(R.id.preview_pager);
			pageIndicator = (CirclePageIndicator) findViewById(R.id.preview_indicator);

			loadingStub = (ViewStub) findViewById(R.id.loading_stub);
			emptyView = (LinearLayout) findViewById(R.id.empty_view);

			refreshButton = (Button) findViewById(R.id.action_refresh);
			refreshButton.setOnClickListener(this);

			RedKangaroo application = RedKangaroo.getInstance();
			final UserInfo3 user = application.getCurrentUser();
			if (user != null) {
				new UserActionTask(user.userId, "英文电子书详情").start();
			} else {
				new UserActionTask(null, "英文电子书详情").start();
			}
			
            if (user != null) {
                // Started with the same user id, or null, as the action record above, alongside
                // the request sent on message 141.
                new EbookDetailTask(user.userId, bookName, null, bookId).start();
            } else {
                new EbookDetailTask(null, bookName, null, bookId).start();
            }

			// The loading animation runs from creation until an AudioTask succeeds or the speech
			// button is pressed.
			loadingImage = (ImageView) findViewById(R.id.img_loading);
			loadingImage.setImageResource(R.drawable.anim_audio_loading);
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
            loadingAnimation.start();
            pauseButton = (ImageButton) findViewById(R.id.action_pause);
			pauseButton.setOnClickListener(this);
			speechButton = (ImageButton) this.findViewById(R.id.action_speech);
			speechButton.setOnClickListener(this);
			buyButton = (ImageButton) findViewById(R.id.action_buy);
			buyButton.setOnClickListener(this);
			// Created once here; every AudioTask resets and reuses this same player for its page.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindFromMessageService(serviceConnection, className, messageCodes);
		destroyed = true;
		// Null when onCreate finished early without an id, or when a cancelled task already
		// released it.
		if (mediaPlayer != null) {
			if (audioTask != null && audioTask.getStatus() != AsyncTask.Status.FINISHED) {
				// The task still uses the player off the UI thread; it releases it once cancelled.
				audioTask.cancel(true);
			} else {
				// With no unfinished task, nothing else touches the player, so it is stopped and
				// released here.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		// Sends the detail request again, showing the loading view and hiding the empty view.
		case R.id.action_refresh:
			requestEbookDetail();
			break;
			
		case R.id.action_buy:
			Intent buyIntent = new Intent(Intent.ACTION_VIEW);
			// ebook is only set after a good response, so buy does nothing before that point.
			if (ebook == null) {
				break;
			}
			buyIntent.setData(Uri.parse(ebook.buyUrl));
			startActivity(buyIntent);
			break;
		case R.id.action_pause:
			// While audio is playing this only pauses it; otherwise one of three restart paths
			// below is taken.
			if (mediaPlayer!=null&&mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				pauseButton.setBackgroundResource(R.drawable.btn_audio_play_selector);
				autoPlay = false;
			}else{
				pauseButton.setBackgroundResource(R.drawable.btn_audio_pause_selector);
				autoPlay = true;
				// After the last page, play returns to page 0 and loads its audio with a fresh
				// task.
				if (playbackFinished) {
					playbackFinished = false;
					pager.setCurrentItem(0);
					if(audioTask != null && !audioTask.isCancelled()){
		            	audioTask.cancel(true);
		          }
                  if (pages.size() > 0) {
                    audioTask = new AudioTask(pages.get(0).audio);
                    audioTask.execute();
                  }
				}else if (playerReset) {
					// The player was left idle, so the shown page is loaded again.
					playerReset = false;
					if (pages.size() > 0) {
						audioTask = new AudioTask(pages.get(pager.getCurrentItem()).audio);
						audioTask.execute();
					}
				}else{
					// A plain pause needs no reload; start resumes from the paused position.
					if (mediaPlayer!=null)
						mediaPlayer.start();
				}
			}
				
			break;
		case R.id.action_speech:
			// Stops automatic page turns and leaves the player paused or reset before opening the
			// speech screen.
			autoPlay = false;
			loadingImage.setVisibility(View.GONE);
            if (loadingAnimation.isRunning()) {
                loadingAnimation.stop();
            }
			pauseButton.setVisibility(View.VISIBLE);
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				pauseButton.setBackgroundResource(R.drawable.btn_audio_play_selector);
				pauseButton.setVisibility(View.VISIBLE);
			}else if (mediaPlayer != null) {
				// reset drops the player to idle, so pause cannot resume afterwards; play after
				// this loads the shown page again.
				mediaPlayer.reset();
				playerReset = true;
				pauseButton.setVisibility(View.VISIBLE);
				pauseButton.setBackgroundResource(R.drawable.btn_audio_play_selector);
			}
			if (pages.size() > 0) {
				int currentItem = pager.getCurrentItem();
	            CoursewarePage page = pages.get(currentItem);
				Intent intent = new Intent(Intent.ACTION_VIEW); // 跳转到指定页面
				StringBuffer cotent = new StringBuffer();
				for(TextSegment segment :page.content){
					cotent.append(segment.text).append(" ");
				}
				intent.setClass(this, SpeechEvaluationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("text", cotent.toString()); 
				bundle.putString("audio", page.audio);
				bundle.putString("orientation", orientation);//passed to the SpeechEvaluation
				intent.putExtras(bundle);
				
				startActivity(intent);
			}
			break;
		}
	}
	
	/**
	 * A ViewStub can be inflated only once, so the first call inflates it and later calls reuse
	 * loadingView. The EbookGet bundle then goes out through the message service, and its reply
	 * comes back as message 118.
	 */
	private final void requestEbookDetail() {
		// 加载动画
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}

		// 关闭背后无网络显示
		if (emptyView != null && emptyView.getVisibility() != View.GONE) {
			emptyView.setVisibility(View.GONE);
		}

		// Null when no token has been stored, and it is sent that way.
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
		HashMap<String, Object> urlParams = new HashMap<String, Object>();
		urlParams.put("token", token);
		urlParams.put("id", bookId);

		final Bundle parameters = ApiRequests.EbookApi.EbookGet.buildBundle(urlParams);
		sendBundleMessage(parameters);
	}
	
	/**
	 * key_received_data holds the status in slot 0 and the body in slot 1. Success needs status
	 * "200", a non-empty body, code 1, an "ebooks" object and a non-null parsed Course; every
	 * other case, including code 0 and a parse error, ends with the empty view shown.
	 */
	private final void handleEbookResponse(final Bundle responseData) {
		boolean result = false;
		if (responseData != null) {
			String[] transferredData = responseData.getStringArray("key_received_data");
			if (transferredData[0].equals("200") && AppUtils.isNotEmpty(transferredData[1])) {
				try {
					JSONObject jObject = new JSONObject(transferredData[1]);
					switch (jObject.getInt("code")) {
						case 1:
							JSONObject ebookJson = null;
							if (jObject.has("ebooks")) {
								ebookJson = jObject.getJSONObject("ebooks");
								Course ebook = Course.fromJsonWithPages(ebookJson);
								if (ebook != null) {
									result = true;
									this.ebook = ebook;
								}
							}
							break;
						case 0:
							break;
					}
				} catch (JSONException e) {
					// A parse error leaves result false, so the empty view is shown below.
					Log.e("rk", "can not parse book category: " + e.getMessage());
				}
			}
		}

		// The loading view is hidden on both success and failure.
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}

		if (!result) {
			if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			if (ebook.pages.size() >0) {
				Log.d("rk", "mEbook.mEbookPages.size()="+ebook.pages.size());
				// Appended, not replaced; the adapter and every later page lookup read this list.
				pages.addAll(ebook.pages);
	            ArrayList<ImageView> images = new ArrayList<ImageView>();
	            // One placeholder ImageView per page, e.g. 4 pages give 4 views showing
	            // default_icon until the adapter fills them.
	            int count = (pages == null ? 0 : pages.size());
	            for (int i = 0; i < count; i++) {
	            	ImageView imageView = new ImageView(this);
	                imageView.setImageResource(R.drawable.default_icon);
	                images.add(imageView);
	            }
				pagerAdapter = new EbookPagerAdapter(bookName, images,pages);
				pager.setAdapter(pagerAdapter);
				// The listener is given to the indicator, which then passes page changes on from
				// the pager it is attached to.
				pageIndicator.setOnPageChangeListener(new EbookPageChangeListener(this));
				pageIndicator.setViewPager(pager);
				pageIndicator.setCurrentItem(0);

		        // Any earlier task is cancelled so only the page 0 task drives the player.
		        if(audioTask != null && !audioTask.isCancelled()){
		            audioTask.cancel(true);
		        }
				audioTask = new AudioTask(pages.get(0).audio);
                audioTask.execute();
			}
		}
	}

	/***
	 * Load AudioTask
	 */
	final class AudioTask extends AsyncTask<Void, Void, Boolean>{
	    /**
	     * Audio location for one page; only values starting with "http" are played.
	     */
	    private final String url;
	    public AudioTask(String url)
	    {
	    	this.url = url;
	    }
	    
	    /**
	     * Runs on the background thread. The player is reset, given the url, prepared
	     * synchronously and started. A url without the "http" prefix counts as success without
	     * playing anything. Any exception makes the result false, and onPlaybackResult then turns
	     * to the next page.
	     */
	    protected Boolean playAudio(Void... params) {
	    	boolean success = false;
	    	Log.d("rk", "maudio ="+url);
	    	 if (url.startsWith("http")) {
	    		 try {
	    			if (mediaPlayer!= null) {
		    			mediaPlayer.reset();
		    			mediaPlayer.setDataSource(url);
		    			Log.d("rk", "mMediaPlayer.setDataSource");
		    			mediaPlayer.prepare();
		                mediaPlayer.start();
	    				}
					success = true;
				} catch (IllegalArgumentException e) {
					Log.d("rk", "IllegalArgumentException =",e);
				}catch (SecurityException e) {
					Log.d("rk", "SecurityException =",e);
				} catch (IllegalStateException e) {
					Log.d("rk", "IllegalStateException =",e);
				}catch (IOException e) {
					Log.d("rk", "IOException =",e);
				} catch (Exception e) {
					Log.d("rk", "Exception =",e);
				}
	     	}else{
	     		success = true;
	     	}
	     	// wait before the caller moves on to the next page
	     	if (success == false) {
	     		// cancel(true) interrupts this thread, so a cancelled task stops waiting early.
	     		try {
	     			Log.d("rk", "Thread.sleep(5000);");
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	     	}
			return success;
		}
	    
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	// Clearing playerReset here means a loaded page is never reloaded twice; the loading
	    	// image replaces the pause button while preparing.
	    	playerReset = false;
			loadingImage.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
            // Re-read because the speech button or an earlier task may have stopped the previous
            // animation.
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
            loadingAnimation.start();
	    }
		@Override
		protected Boolean doInBackground(Void... params) {
			return playAudio(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onPlaybackResult(result);
		}

		@Override
		protected void onCancelled() {
			// Runs on the main thread after the background work ends; the player is released only
			// if the activity is already gone, otherwise the next task reuses it.
			if (destroyed && mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		/**
		 * On success the loading image gives way to the pause icon. On failure the pager moves one
		 * page on, e.g. page 2 of 5 fails and page 3 is shown; on the last page it stays and the
		 * loading image remains.
		 */
		protected void onPlaybackResult(Boolean result) {
			
			if (result){
				loadingImage.setVisibility(View.GONE);
	            if (loadingAnimation.isRunning()) {
	                loadingAnimation.stop();
	            }
				pauseButton.setBackgroundResource(R.drawable.btn_audio_pause_selector);
				pauseButton.setVisibility(View.VISIBLE);
			}else{
				int currentItem = pager.getCurrentItem()+ 1;
		          if (currentItem< pages.size()) {
		        	  pager.setCurrentItem(currentItem);
		        }
			}
 
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("rk", "onCompletion");
        // Example: with 3 pages, finishing index 2 gives 3, which is not below 3, so the finished
        // branch runs.
        int currentItem = pager.getCurrentItem() + 1;
        if (currentItem < pages.size()) {
        	if (autoPlay) {
        		pager.setCurrentItem(currentItem);
			}else{
				// With autoPlay off the page stays and the button shows play.
				pauseButton.setBackgroundResource(R.drawable.btn_audio_play_selector);
			}
        }else{
        	pauseButton.setBackgroundResource(R.drawable.btn_audio_play_selector);
        	autoPlay = false;
        	playbackFinished = true;
        }
	}
	
	/***
	 * 记录学习轨迹
	 */
	private final void recordEbookView() {
		// Sends the EbookRead bundle with the book id and stored token; it is called right after
		// requestEbookDetail when message 141 arrives.
		HashMap<String, Object> urlParams = new HashMap<String, Object>();
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"key_user_token", null);
		urlParams.put("id", bookId);
		urlParams.put("token", token);
		Log.d("rk", "recordEbook");
		final Bundle parameters = ApiRequests.EbookApi.EbookRead.buildBundle(urlParams);
		sendBundleMessage(parameters);
	}
	
	/**
	 * Static with a weak reference, so queued messages do not keep the activity alive; messages
	 * that arrive after it is collected are dropped.
	 */
	private static final class PlaybackHandler extends Handler {

        private final WeakReference<EbookDetailActivity> activityRef;

        public PlaybackHandler(EbookDetailActivity activity) {
            this.activityRef = new WeakReference<EbookDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EbookDetailActivity activity = activityRef.get();
            if (activity != null) {
                Bundle extras = msg.getData();
                // Read for every message but used only in the 118 branch.
                int requestcode = extras.getInt("key_request_code");
                switch (msg.what) {
                    case 141:
                        activity.requestEbookDetail();
                        activity.recordEbookView();
                        break;
                    case 118:
	                       // Only request code 1702 is handled; replies with other codes are
	                       // ignored.
	                       switch (requestcode) {
	                           case 1702:
	                               activity.handleEbookResponse(extras);
	                               break;
	                       }
                    break;
                }
            }
        }
    }
}
