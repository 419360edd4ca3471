/*
 * An image view that brightens its drawable while it is pressed and restores it on release or
 * cancel, passing every event on to ImageView.
 */
package com.melvera.redkangaroo.family.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * TOUCH时改变图片的亮度
 *
 */
public class TopicImageView extends ImageView {

    /**
     * Set while the brighter filter is on; it stops a second finger from applying the filter
     * again.
     */
    private boolean mFilterFlag = false;

    /**
     * A color matrix that adds 28 to red, green and blue; the next one is the identity matrix.
     */
    private static final float[] BT_SELECTED = new float[]{1, 0, 0, 0, 28, 0, 1, 0, 0, 28, 0, 0, 1, 0, 28, 0, 0, 0, 1, 0};

    private static final float[] BT_NOT_SELECTED = new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};

    public TopicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Made clickable so the view keeps receiving the gesture after ACTION_DOWN.
        setClickable(true);
    }

    public TopicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public TopicImageView(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mFilterFlag) {
                    getDrawable().setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
                    invalidate();
                    mFilterFlag = true;
                }
                break;
            // ACTION_MOVE matches no case, so the highlight stays during a drag; lifting any one
            // finger (pointer up) already clears it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mFilterFlag) {
                    getDrawable().clearColorFilter();
                    getDrawable().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
                    invalidate();
                    mFilterFlag = false;
                }
                break;
        }
        return super.onTouchEvent(e);
    }
}
