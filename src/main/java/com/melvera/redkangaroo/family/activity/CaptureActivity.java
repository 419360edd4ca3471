/*
 * Scans a QR code with the camera and returns the id it encodes to the caller. The camera opens
 * only once a preview surface exists: onResume either opens it at once or waits for
 * surfaceCreated. initCamera then creates a CaptureHandler, and decoding reports back through
 * handleDecode. handleDecode beeps and vibrates, shows the decoded image and parses the text as
 * JSON with id, name and teacher. OK returns the id with RESULT_OK, while cancel hides the result
 * and starts a new CaptureHandler. onPause quits the handler and closes the camera, so each resume
 * opens it afresh.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.camera.CameraManager;
import com.melvera.redkangaroo.family.decode.CaptureHandler;
import com.melvera.redkangaroo.family.decode.InactivityTimer;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Applied to both the left and right channels of the beep player.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_MILLIS = 200;

    private CaptureHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists; it decides whether onResume can open the camera
     * directly or must wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Reset to null on every resume and passed unchanged to each new CaptureHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer beepPlayer;
    private boolean playBeep;
    private boolean vibrate;

    private LinearLayout resultView;
    private ImageView qrCodeView;
    private TextView resultText;

    private Button cancelButton;
    private Button okButton;

    /**
     * Set only by a successful parse in handleDecode; null means OK returns no result.
     */
    private String scannedId;
    private String resultFormat;

    private final MediaPlayer.OnCompletionListener beepListener = new CaptureLoopListener(this);

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.scan_qr_code);
        // Set up as the default result, so leaving by back or by OK without a scanned id reports a
        // cancel.
        setResult(RESULT_CANCELED);
        // Initialised before any CameraManager.getInstance call in onResume, onPause or
        // initCamera.
        CameraManager.init(getApplication());

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        resultView = (LinearLayout)findViewById(R.id.result_view);
        qrCodeView = (ImageView)findViewById(R.id.qr_code);
        resultText = (TextView)findViewById(R.id.qr_text);

        cancelButton = (Button)findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        okButton = (Button)findViewById(R.id.action_ok);
        okButton.setOnClickListener(this);

        // Filled with the id, name and teacher in that order when a code is decoded.
        resultFormat = getResources().getString(R.string.class_qr_detail);

        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if (user != null) {
            // Records a visit to this screen under a fixed action label, with the user id or with
            // null when no user is signed in.
            new UserActionTask(user.userId, "\u626b\u7801").start();
        } else {
            new UserActionTask(null, "\u626b\u7801").start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

        // The beep plays only in normal ringer mode; silent and vibrate modes turn it off, while
        // vibration stays on in every mode.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // The player is created once and kept across resumes; later calls do nothing while it
        // exists.
        initBeep();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // The handler is quit before the camera closes and set to null, so initCamera on the
            // next resume creates a new one.
            handler.quit();
            handler = null;
        }
        CameraManager.getInstance().close();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * If the camera fails to open, the method returns without a handler, leaving the preview with
     * no decoding until a later resume succeeds.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().open(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (handler == null) {
            handler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume installs the callback and waits for a new surface.
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Null while the camera is closed or failed to open.
     */
    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     * 
     * @param rawResult
     *            The contents of the barcode.
     * @param barcode
     *            The decoded image to show, or null.
     */
    public void handleDecode(com.google.zxing.Result rawResult, Bitmap barcode) {
        // Resets the inactivity countdown on each decode.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        if (resultView != null) {
            if (resultView.getVisibility() != View.VISIBLE) {
                resultView.setVisibility(View.VISIBLE);
            }
        }
        if (barcode != null) {
            BitmapDrawable bd = new BitmapDrawable(barcode);
            qrCodeView.setImageDrawable(bd);
        } else {
            // Resource id 0 clears the image when no decoded bitmap is supplied.
            qrCodeView.setImageResource(0);
        }
        try {
            JSONObject json = new JSONObject(rawResult.getText());
            // If any field is missing, the parse stops: the text keeps its earlier value and
            // scannedId is cleared, so OK reports a cancel.
            String id = json.getString("id");
            String name = json.getString("name");
            String teacher = json.getString("teacher");
            scannedId = id;
            resultText.setText(String.format(resultFormat, scannedId, name, teacher));
        } catch (JSONException e) {
            scannedId = null;
            Log.e("rk", "can not parse qr detail: " + e.getMessage());
        }
    }

    /**
     * Prepares the {@link #beepPlayer} object to play the BEEP sound
     * when beeping is enabled.
     */
    private void initBeep() {
        if (playBeep && beepPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepListener);

            // On IOException the player is set to null, so playBeepAndVibrate skips the sound but
            // still vibrates.
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        // Beeping needs both the ringer check from onResume and a player that prepared
        // successfully.
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_MILLIS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_cancel:
            if (resultView != null) {
                if (resultView.getVisibility() != View.GONE) {
                    resultView.setVisibility(View.GONE);
                }
            }

            // A handler exists only if the camera opened. Quitting it and creating a new one
            // restarts decoding for the next scan.
            if (handler != null) {
                handler.quit();
                handler = new CaptureHandler(CaptureActivity.this, decodeFormats, characterSet);
            }
            break;

        case R.id.action_ok:
            // With no parsed id, the screen finishes with the RESULT_CANCELED set in onCreate.
            if (scannedId != null) {
                Intent result = new Intent();
                result.putExtra("key_id", scannedId);
                setResult(RESULT_OK, result);
            }
            finish();
            break;
        }
    }
}
