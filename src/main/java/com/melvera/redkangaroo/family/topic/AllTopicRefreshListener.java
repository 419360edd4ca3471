/*
 * Handles both pull-to-refresh gestures on the AllTopicFragment list by setting that fragment's
 * autoLoad flag and then starting a new RefreshTask on it.
 */
package com.melvera.redkangaroo.family.topic;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class AllTopicRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
	final AllTopicFragment owner;
	
	AllTopicRefreshListener(AllTopicFragment owner) {
		this.owner=owner;
	}
	
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        	// The flag is set before the task starts, so it is in place before the task does its
        	// work: true for a pull down, false for a pull up.
        	this.owner.autoLoad = true;
            this.owner.new RefreshTask().execute(new Void[0]);
        }
        
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        	this.owner.autoLoad = false;
            this.owner.new RefreshTask().execute(new Void[0]);
        }
    }
