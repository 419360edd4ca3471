/*
 * A ViewPager that does not take over a horizontal drag when it starts on a horizontal scroll view
 * or a gallery.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;

/**
 * ViewPager左右滑动冲突解决
 *
 */
public class RedKangarooViewPager extends ViewPager {

    public RedKangarooViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedKangarooViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // These children are reported as scrollable for any dx and position, so the pager leaves
        // the drag to them; other views get the normal check.
        if (v instanceof HorizontalScrollView || v instanceof Gallery) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
