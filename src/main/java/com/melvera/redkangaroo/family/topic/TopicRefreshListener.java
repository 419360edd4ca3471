/*
 * Handles both pull gestures on the TopicListFragment list by setting its refreshFromTop flag and
 * then starting a RefreshTask.
 */
package com.melvera.redkangaroo.family.topic;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class TopicRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
	final TopicListFragment owner;
	
	TopicRefreshListener(TopicListFragment owner) {
		this.owner=owner;
	}
	
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        	// true makes the task call loadTopics(true), which restarts paging at page 1. A pull
        	// up sets false, so the next page is requested.
        	this.owner.refreshFromTop = true;
            this.owner.new RefreshTask().execute(new Void[0]);
        }
        
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        	this.owner.refreshFromTop = false;
            this.owner.new RefreshTask().execute(new Void[0]);
        }
    }
