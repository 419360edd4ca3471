/*
 * A vertical scroll view that stops intercepting a gesture once it has moved farther sideways than
 * up or down, leaving horizontal swipes to its children.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 项目的公共ScrollView类，主要用于当横向滑动时，拦截掉不必要的判断，解决左右滑动冲突
 *
 */
public class RedKangarooScrollView extends ScrollView {

    public RedKangarooScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RedKangarooScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedKangarooScrollView(Context context) {
        super(context);
    }

    /**
     * The totals are reset on each ACTION_DOWN and grow with every move, so they cover the whole
     * gesture so far.
     */
    private float xDistance, yDistance, lastX, lastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();

                xDistance += Math.abs(curX - lastX);
                yDistance += Math.abs(curY - lastY);
                lastX = curX;
                lastY = curY;

                // For example, moves of (10, 3) and then (8, 4) give x 18 and y 7, so the child
                // keeps the events; a tie falls through to ScrollView's own check.
                if (xDistance > yDistance) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

}
