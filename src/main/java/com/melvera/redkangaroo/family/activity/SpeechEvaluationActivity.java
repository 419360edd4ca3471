/*
 * Shows a text for the user to read aloud, evaluates the reading with the iFlytek SpeechEvaluator
 * and plays an audio file. The launching intent supplies the text, which is required, plus the
 * orientation and the audio path. The speech button configures the evaluator and starts evaluating
 * into pcmPath, with evaluatorListener receiving the callbacks. The play button toggles a
 * MediaPlayer, starting each new playback through AudioPlayTask. onDestroy cancels evaluation and
 * releases the player.
 */
package com.melvera.redkangaroo.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.File;
import java.io.IOException;

public class SpeechEvaluationActivity extends Activity implements MediaPlayer.OnCompletionListener,
        View.OnClickListener {

    private SpeechEvaluator evaluator;
    private String text;
    /**
     * Recording file the evaluator writes to; onCreate removes it so a file from an earlier
     * session does not remain.
     */
    private String pcmPath;
    private String audioPath;
    private String orientation;

    private TextView evaluationText;
    ImageButton speechButton;
    private ImageButton playButton;
    private MediaPlayer mediaPlayer;
    private ImageView loadingImage;
    ImageView speechingImage;
    ImageView mIseResultImg;
    /**
     * Reassigned to whichever animation was started last, either the speech indicator or the
     * playback loading indicator.
     */
    AnimationDrawable mAnimationDrawable;

    private EvaluatorListener evaluatorListener = new SpeechEvaluatorListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.speech_evaluation);
        // The second argument, an init listener, is null, so no initialisation callback is
        // received.
        evaluator = SpeechEvaluator.createEvaluator(this, null);

        Intent intent = getIntent();
        if (intent != null) {
            this.text = intent.getStringExtra("text");
            this.orientation = intent.getStringExtra("orientation");
            this.audioPath = intent.getStringExtra("audio");
        }

        // The text is the only required extra; orientation and audio may be absent.
        if (this.text == null) {
            finish();
            return;
        }

        // Any orientation value other than "landscape", including null, locks the screen to
        // portrait. The request is made only when it differs from the current orientation.
        if (this.orientation != null
                && this.orientation.equals("landscape")) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        initViews();

        // A fixed file under the external storage root, so every session writes its recording to
        // the same path.
        this.pcmPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/msc/en_us_redkagroo.pcm";

        File tempFile = new File(this.pcmPath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    private void initViews() {
        this.evaluationText = (TextView)findViewById(R.id.ise_eva_text);
        this.mIseResultImg = (ImageView)findViewById(R.id.ise_result_img);
        this.evaluationText.setText(this.text);

        loadingImage = (ImageView)findViewById(R.id.img_loading);
        loadingImage.setImageResource(R.drawable.anim_audio2_loading);

        playButton = (ImageButton)findViewById(R.id.action_play);
        playButton.setOnClickListener(this);

        speechingImage = (ImageView)findViewById(R.id.img_speeching);
        speechingImage.setImageResource(R.drawable.anim_speeching);
        speechButton = (ImageButton)findViewById(R.id.action_speech);
        speechButton.setOnClickListener(this);
    }

    /**
     * Called before every startEvaluating, so each run uses this fixed set of parameters,
     * including the save path in pcmPath.
     */
    private void configureEvaluator() {
        // 设置评测语言
        // 设置需要评测的类型
        evaluator.setParameter("language", "en_us");
        evaluator.setParameter("category", "read_sentence");
        // 设置字符编码格式
        evaluator.setParameter("text_encoding", "utf-8");

        // 设置语音前端点超时时间
        evaluator.setParameter("vad_bos", "5000");
        // 设置停顿时间
        evaluator.setParameter("vad_eos", "1800");
        evaluator.setParameter("speech_timeout", "-1");
        evaluator.setParameter("result_level", "complete");
        // 设置语音数据保存路径
        evaluator.setParameter("ise_audio_path", pcmPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_play:
            // A press while playing only pauses. The next press runs AudioPlayTask, which resets
            // the player, so playback starts from the beginning rather than resuming.
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();

                playButton.setBackgroundResource(R.drawable.btn_play_selector);
                return;
            }

            playButton.setBackgroundResource(R.drawable.btn_pause_selector);
            new AudioPlayTask(this.audioPath).execute();
            break;
        case R.id.action_speech:
            // While a new evaluation runs, the result image goes back to the tip and the animated
            // indicator replaces the hidden speech button.
            mIseResultImg.setImageResource(R.drawable.speech_tip);
            if (evaluator != null) {
                speechButton.setVisibility(View.GONE);
                speechingImage.setVisibility(View.VISIBLE);
                mAnimationDrawable = (AnimationDrawable)speechingImage.getDrawable();
                mAnimationDrawable.start();
                // The text is read back from the view, which initViews filled from the intent's
                // "text" extra.
                String evaText = evaluationText.getText().toString();
                configureEvaluator();

                evaluator.startEvaluating(evaText, null, evaluatorListener);
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出时释放连接
        if (evaluator != null) {
            evaluator.cancel(false);
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // The field is set to null after release, so a later AudioPlayTask finds no player and
            // skips playback.
            mediaPlayer = null;
        }
    }

    /**
     * Restores the play icon when playback reaches the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playButton.setBackgroundResource(R.drawable.btn_play_selector);
    }

    /**
     * Resets and restarts the shared mediaPlayer with the given path off the main thread, showing
     * a loading animation meanwhile.
     */
    private final class AudioPlayTask extends AsyncTask<Void, Void, Boolean> {
        private final String audioPath;

        public AudioPlayTask(String audioPath) {
            Log.d("rk", "maudio =" + audioPath);
            this.audioPath = audioPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("rk", "onPreExecute maudio =" + audioPath);

            playButton.setVisibility(View.GONE);
            loadingImage.setVisibility(View.VISIBLE);
            mAnimationDrawable = (AnimationDrawable)loadingImage.getDrawable();
            mAnimationDrawable.start();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Log.d("rk", "doInBackground maudio =" + audioPath);

            boolean result = true;

            try {
                if (mediaPlayer != null) {
                    // reset() returns the player to its idle state, so setDataSource can be called
                    // again after an earlier playback.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioPath);
                    Log.d("rk", "mMediaPlayer.setDataSource");
                    // prepare() blocks until the source is ready, which is why it runs in
                    // doInBackground; any exception is logged and makes the result false.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
            } catch (IllegalArgumentException e) {
                Log.d("rk", "IllegalArgumentException =", e);
                result = false;
            } catch (SecurityException e) {
                Log.d("rk", "SecurityException =", e);
                result = false;
            } catch (IllegalStateException e) {
                Log.d("rk", "IllegalStateException =", e);
                result = false;
            } catch (IOException e) {
                Log.d("rk", "IOException =", e);
                result = false;
            } catch (Exception e) {
                Log.d("rk", "Exception =", e);
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showPlaybackResult(result);
        }

        /**
         * Hides the loading image, stops the current animation and shows the play button with the
         * pause icon; result is only logged.
         */
        protected void showPlaybackResult(Boolean result) {
            Log.d("rk", "onPostExecute result =" + result);

            loadingImage.setVisibility(View.GONE);
            if (mAnimationDrawable.isRunning()) {
                mAnimationDrawable.stop();
            }

            playButton.setBackgroundResource(R.drawable.btn_pause_selector);
            playButton.setVisibility(View.VISIBLE);
        }
    }
}
