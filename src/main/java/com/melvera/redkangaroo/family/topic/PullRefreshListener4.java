/*
 * Starts a new RefreshTask for each pull gesture, after setting the fragment's pullDown flag that
 * the task reads to choose between a reload from page 1 (pull down) and the next page (pull up).
 */
package com.melvera.redkangaroo.family.topic;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PullRefreshListener4 implements PullToRefreshBase.OnRefreshListener2<ListView> {
	final TopicListFragment3 owner;
	
	PullRefreshListener4(TopicListFragment3 owner) {
		this.owner = owner;
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		owner.pullDown=true;
		owner.new RefreshTask().execute(new Void[0]);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		owner.pullDown=false;
		owner.new RefreshTask().execute(new Void[0]);
	}

}
