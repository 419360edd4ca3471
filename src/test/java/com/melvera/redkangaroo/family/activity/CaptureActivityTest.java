/*
 * Checks the QR scanning screen by feeding preview frames straight to the camera's preview
 * callback. setUp gives media a short duration, starts the activity and tells its surface
 * callbacks that the surface exists. showFrame draws a QR code into a white NV21 frame, and
 * waitForResult pumps the main looper until the result view shows. The tests check the decoded
 * class card and that OK returns its id. They also check that a blank frame or cancel keeps
 * scanning going and that back ends it as canceled.
 */
package com.melvera.redkangaroo.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.camera.CameraManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private ActivityController<CaptureActivity> controller;
    private CaptureActivity activity;

    @Before
    public void setUp() {
        // the beep is a short sound the device plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        activity = controller.get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric never creates the surface itself, so each registered callback is told of it
        // here; showFrame relies on the camera being available afterwards.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The camera shows a preview frame (NV21): the code, or a blank picture. */
    private void showFrame(String code) throws Exception {
        // Reads CameraManager's private camera field to reach the instance whose preview callback
        // the screen registered.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luminance plane followed by half as many chroma bytes, so a 640x480
        // preview needs 307200 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xFF makes every luminance byte white, the quiet background a QR reader needs around the
        // code.
        Arrays.fill(frame, (byte) 0xFF);
        if (code != null) {
            // The code is three quarters of the shorter side and centred: for 640x480 it is 360 px
            // square at left 140, top 60.
            int side = Math.min(size.width, size.height) * 3 / 4;
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - side) / 2;
            int top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (matrix.get(x, y)) {
                        // Only the luminance plane is written, one row of width bytes after
                        // another, with dark modules set to 0.
                        frame[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private View waitForResult() throws InterruptedException {
        View result = activity.findViewById(R.id.result_view);
        // Up to 200 rounds of 20 ms, about 4 s. The view is returned either way, and the caller
        // asserts its visibility.
        for (int i = 0; i < 200 && result.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return result;
    }

    @Test
    public void scanningAClassCardReturnsItsId() throws Exception {
        showFrame("{\"id\":\"c12\",\"name\":\"Sunflower\",\"teacher\":\"Ms Li\"}");
        assertEquals(View.VISIBLE, waitForResult().getVisibility());
        assertEquals("Class c12: Sunflower, teacher Ms Li", ((TextView) activity.findViewById(R.id.qr_text)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_code)).getDrawable());
        View ok = activity.findViewById(R.id.action_ok);
        assertTrue("the OK button is on the screen", ok.getHeight() > 0 && ok.getBottom() <= ((View) ok.getParent()).getHeight());

        activity.findViewById(R.id.action_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("c12", shadowOf(activity).getResultIntent().getStringExtra("key_id"));
    }

    @Test
    public void aFrameWithoutCodeAndCancelKeepScanning() throws Exception {
        showFrame(null);
        // A blank frame produces no result to wait on, so a fixed 300 ms gives any decode time to
        // finish before the check.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.result_view).getVisibility());

        showFrame("{\"id\":\"c7\",\"name\":\"Rose\",\"teacher\":\"Mr Wu\"}");
        assertEquals(View.VISIBLE, waitForResult().getVisibility());
        // Cancel hides the result, and the next frame decoding shows that scanning goes on.
        activity.findViewById(R.id.action_cancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.result_view).getVisibility());

        showFrame("{\"id\":\"c8\",\"name\":\"Lily\",\"teacher\":\"Mr Wu\"}");
        assertEquals(View.VISIBLE, waitForResult().getVisibility());
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
