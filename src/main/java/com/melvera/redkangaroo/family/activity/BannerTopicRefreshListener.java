/*
 * On each pull-to-refresh, reloads BannerTopicDetailActivity by running a fresh RefreshTask.
 */
package com.melvera.redkangaroo.family.activity;

import android.util.Log;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class BannerTopicRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
	final BannerTopicDetailActivity activity;

	BannerTopicRefreshListener(BannerTopicDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		Log.d("rk", " onRefresh");
		// A new task instance is needed each time because an AsyncTask can be executed only once.
		activity.new RefreshTask().execute();

	}
}
