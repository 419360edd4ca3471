/*
 * Starts a new RefreshTask on the fragment for either pull gesture, first setting the fragment's
 * shared autoLoad flag: true when pulled down, false when pulled up.
 */
package com.melvera.redkangaroo.family.topic;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PullRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

    final AllTopicFragment fragment;

    PullRefreshListener2(AllTopicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPullDownToRefresh(
            final PullToRefreshBase<ListView> refreshView) {
        // The flag is written before the task starts, so the task sees the value for this gesture.
        fragment.autoLoad = true;
        fragment.new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(
            final PullToRefreshBase<ListView> refreshView) {
        fragment.autoLoad = false;
        fragment.new RefreshTask().execute();
    }

}
