/*
 * Routes pull-to-refresh gestures on a ListView to MyTopicFragment by setting its shared pullDown
 * flag and then starting a new RefreshTask instance of that fragment.
 */
package com.melvera.redkangaroo.family.topic;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PullRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    final MyTopicFragment fragment;

    PullRefreshListener(final MyTopicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
        // The flag is set before the task starts, so it already holds this gesture's direction
        // when the task runs.
        fragment.pullDown = true;
        fragment.new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
        fragment.pullDown = false;
        fragment.new RefreshTask().execute();
    }

}
