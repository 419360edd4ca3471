/*
 * Starts a RefreshTask for each pull gesture, first setting the fragment's refreshFromTop so that
 * pull-down reloads page 1 and pull-up requests the next page.
 */
package com.melvera.redkangaroo.family.topic;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PullRefreshListener3 implements PullToRefreshBase.OnRefreshListener2<ListView> {
    final FavoriteTopicsFragment fragment;

    PullRefreshListener3(FavoriteTopicsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        this.fragment.refreshFromTop = true;
        this.fragment.new RefreshTask().execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        this.fragment.refreshFromTop = false;
        this.fragment.new RefreshTask().execute();
    }
}
