/*
 * Starts a new RefreshTask for each pull gesture, first setting the fragment's pullDown flag that
 * the task reads: true for pull-down, so page 1 is reloaded, and false for pull-up, so the next
 * page is requested.
 */
package com.melvera.redkangaroo.family.topic;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

	final AllTopicsFragment owner;

	RefreshListener(final AllTopicsFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
		owner.pullDown = true;
		AllTopicsFragment.RefreshTask task = owner.new RefreshTask();
		task.execute();
	}

	@Override
	public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
		owner.pullDown = false;
		AllTopicsFragment.RefreshTask task = owner.new RefreshTask();
		task.execute();
	}
}
