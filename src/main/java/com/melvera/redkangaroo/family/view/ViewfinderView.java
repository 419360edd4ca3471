/*
 * Draws a scanning overlay on top of the camera preview: a darkened border around a centered
 * square frame, plus dots for candidate points the decoder reports. A decoding thread adds points
 * to a shared list under a lock and asks for a redraw. onDraw, on the UI thread, maps each point
 * to the view through CameraManager, draws it and then empties the list, so each point shows for
 * one frame only.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.melvera.redkangaroo.family.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 盖在预览上的取景框：框外变暗，画出解码时发现的可能的点
 */
public final class ViewfinderView extends View {

    /**
     * These are ARGB ints as Paint.setColor takes them; the mask's alpha is below full, so the
     * preview stays visible behind it.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int POINT_COLOR = 0xFFFFD400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The frame is a centered square three quarters of the shorter side: a 1080x1920 view
        // gives size 810, left 135 and top 555.
        int size = Math.min(width, height) * 3 / 4;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The four rectangles cover the areas above, left of, right of and below the frame without
        // overlapping, so no area is masked twice.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + size, paint);
        canvas.drawRect(left + size, top, width, top + size, paint);
        canvas.drawRect(0, top + size, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(left, top, left + size, top + size, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(POINT_COLOR);
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                PointF onScreen = CameraManager.getInstance().toScreen(point, width, height);
                // toScreen can give null, and such points are skipped.
                if (onScreen != null) {
                    canvas.drawCircle(onScreen.x, onScreen.y, 6, paint);
                }
            }
            // The list is emptied inside the lock, so a point added during drawing waits and lands
            // after the clear, to be drawn next time.
            possibleResultPoints.clear();
        }
    }

    public void drawViewfinder() {
        invalidate();
    }

    /** 由解码线程调用 */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
        }
        postInvalidate();
    }
}
