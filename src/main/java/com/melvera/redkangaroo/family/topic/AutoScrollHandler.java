/*
 * Drives the featured banner carousel: each message 113 moves the pager one page and posts itself
 * again 6000 ms later, so the loop runs until someone removes 113. It bounces rather than wraps;
 * with 3 banners the pages go 0, 1, 2, 1, 0, 1, reversing at either end.
 */
package com.melvera.redkangaroo.family.topic;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

class AutoScrollHandler extends Handler {

    final FeaturedFragment fragment;

    AutoScrollHandler(FeaturedFragment featuredFragment) {
        super();
        fragment = featuredFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what 113 is acted on; any other message just falls through to the base handler.
        switch (msg.what) {
            case 113:
                if (fragment.bannerPager != null) {
                    int index = fragment.bannerPager.getCurrentItem();
                    // The end check runs before the zero check, so with a single banner (index 0
                    // is also the last) the zero check wins and the direction stays forward.
                    if (index == fragment.banners.size() - 1) {
                        fragment.scrollForward = false;
                    }

                    if (index == 0) {
                        fragment.scrollForward = true;
                    }

                    if (fragment.scrollForward) {
                        ViewPager pager = fragment.bannerPager;
                        pager.setCurrentItem(index + 1);
                    } else {
                        ViewPager pager = fragment.bannerPager;
                        pager.setCurrentItem(index - 1);
                    }
                }
                // Posted even when bannerPager is null, so the loop keeps ticking until the view
                // exists.
                sendEmptyMessageDelayed(113, 6000);
                break;
        }
        super.handleMessage(msg);
    }
}
