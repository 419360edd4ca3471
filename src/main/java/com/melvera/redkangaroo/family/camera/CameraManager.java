/*
 * Opens the default camera onto a surface, tracks whether preview is running, hands single preview
 * frames to a handler, and maps points found in a frame back onto the preview view. There is one
 * shared instance: init makes it and getInstance returns it. Callers go in order: init, then open
 * with the surface holder, then startPreview, then one requestPreviewFrame per wanted frame, and
 * finally close. The rotated flag fixed by open is what toScreen later uses to swap the frame's
 * axes.
 */
package com.melvera.redkangaroo.family.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.ResultPoint;

import java.io.IOException;

/**
 * 扫码用的摄像头：打开、预览，把一帧预览图(NV21)交给解码
 */
public final class CameraManager {

    /**
     * Null until init runs, so getInstance returns null before that; a second init keeps the first
     * context.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    /**
     * Guards start and stop against double calls; requestPreviewFrame does nothing while this is
     * false.
     */
    private boolean previewing;
    private boolean rotated;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager getInstance() {
        return cameraManager;
    }

    public void open(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() with no id opens the first back-facing camera and gives null when the
            // device has none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
            // The surface is attached before any preview starts, so startPreview has somewhere to
            // draw.
            camera.setPreviewDisplay(holder);
            // 竖屏时预览转正
            rotated = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (rotated) {
                camera.setDisplayOrientation(90);
            }
        }
    }

    public void close() {
        if (camera != null) {
            // Stops preview first so the pending one-shot callback is cleared before the camera is
            // released.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Drops a pending one-shot request so no frame reaches the handler after preview
            // stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * 下一帧预览图以消息 what(宽, 高, 数据) 交给 handler
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        // Each call delivers at most one frame, so the consumer must call again for every further
        // frame.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Width goes to arg1, height to arg2 and the NV21 bytes to obj, matching what
                    // the decode handler unpacks.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * 预览图上的点在铺满 width x height 的预览视图上的位置；摄像头没开时为 null
     */
    public PointF toScreen(ResultPoint point, int width, int height) {
        if (camera == null) {
            return null;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // In portrait the landscape frame is shown turned 90°, so frame y becomes view x measured
        // from the right: with a 640x480 frame, a 1080x1920 view and point (320,120), x =
        // (480-120)*1080/480 = 810 and y = 320*1920/640 = 960.
        if (rotated) {
            return new PointF((size.height - point.getY()) * width / size.height, point.getX() * height / size.width);
        }
        // Landscape scales each axis on its own: point (320,240) in a 640x480 frame on a 1280x960
        // view gives (640,480).
        return new PointF(point.getX() * width / size.width, point.getY() * height / size.height);
    }
}
