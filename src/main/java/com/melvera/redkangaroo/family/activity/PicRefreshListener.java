/*
 * Each pull-to-refresh on PicDetailActivity's list creates a new LoadMoreTask bound to that
 * activity instance and executes it; the listener itself keeps no state.
 */
package com.melvera.redkangaroo.family.activity;

import android.util.Log;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PicRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

    private final PicDetailActivity activity;

    PicRefreshListener(PicDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Log.d("rk", " onRefresh");
        activity.new LoadMoreTask().execute();
    }
}
