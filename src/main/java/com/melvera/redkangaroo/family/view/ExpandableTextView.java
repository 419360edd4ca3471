/*
 * TextView that hands each size change to a single optional listener.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExpandableTextView extends TextView {
    private OnSizeChangeListener mSizeChangeListener;

    public interface OnSizeChangeListener{
        /**
         * The callback is invoked as (this, w, h, oldw, oldh), so top receives the new width,
         * bottom the new height, right the old width and left the old height.
         */
        void onSizeChanged(TextView view, int top, int bottom, int right, int left);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTextView(Context context) {
        super(context);
    }

    public void setOnSizeChangedListener(OnSizeChangeListener listener) {
        // Replaces any previous listener; null stops the callbacks.
        mSizeChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangeListener != null) {
            mSizeChangeListener.onSizeChanged(this, w, h, oldw, oldh);
        }

    }
}
