package com.melvera.redkangaroo.family.activity;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull down and pull up both run TopicRefreshTask; autoLoad tells the task which one it is.
 */
class AllTopicRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
	final AllTopicActivity activity;

	AllTopicRefreshListener(AllTopicActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The flag is set before the task starts, because the task reads it when it runs.
		activity.autoLoad = true;
		activity.new TopicRefreshTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		activity.autoLoad = false;
		activity.new TopicRefreshTask().execute();
	}
}
