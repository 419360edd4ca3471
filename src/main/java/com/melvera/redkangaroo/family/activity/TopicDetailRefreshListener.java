/*
 * Handles pull-to-refresh for the list in TopicDetailActivity, using the single-direction refresh
 * callback.
 */
package com.melvera.redkangaroo.family.activity;

import android.util.Log;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A pull-to-refresh always reloads the detail through a new RefreshCommentsTask.
 */
class TopicDetailRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
	final TopicDetailActivity activity;

	TopicDetailRefreshListener(TopicDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		Log.d("rk", " onRefresh");
		// A fresh task is created each time because an AsyncTask instance can run only once.
		// Creating it as an inner-class instance ties it to this activity.
		activity.new RefreshCommentsTask().execute();
	}
}
