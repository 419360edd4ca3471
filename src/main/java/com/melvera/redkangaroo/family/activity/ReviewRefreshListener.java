/*
 * Each pull-to-refresh on ReviewDetailActivity's list creates a new ReviewLoadTask bound to that
 * activity instance and executes it; the listener itself keeps no state.
 */
package com.melvera.redkangaroo.family.activity;

import android.util.Log;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class ReviewRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

    private final ReviewDetailActivity activity;

    ReviewRefreshListener(ReviewDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Log.d("rk", " onRefresh");
        activity.new ReviewLoadTask().execute();
    }
}
