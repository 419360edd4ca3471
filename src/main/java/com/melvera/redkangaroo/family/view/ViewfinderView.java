package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

/**
 * 盖在预览上的取景框：框外变暗；解码时发现可能的点，框就变色
 */
public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    private static final int POINTS_FOUND_COLOR = 0xFFFFD400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean pointsFound;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int size = Math.min(width, height) * 3 / 4;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + size, paint);
        canvas.drawRect(left + size, top, width, top + size, paint);
        canvas.drawRect(0, top + size, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(pointsFound ? POINTS_FOUND_COLOR : FRAME_COLOR);
        canvas.drawRect(left, top, left + size, top + size, paint);
        pointsFound = false;
    }

    public void drawViewfinder() {
        invalidate();
    }

    /** 由解码线程调用 */
    public void addPossibleResultPoint(ResultPoint point) {
        pointsFound = true;
        postInvalidate();
    }
}
