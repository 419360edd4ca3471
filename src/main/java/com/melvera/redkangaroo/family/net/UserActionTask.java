/*
 * Records one user action and its data through the statistics object from
 * RedKangaroo.getInstance(), on its own thread, after logging both values.
 */
package com.melvera.redkangaroo.family.net;

import android.util.Log;

import com.melvera.redkangaroo.family.RedKangaroo;

public class UserActionTask extends Thread {
	private String action;
	private String actionData;
	
	public UserActionTask(String actionType, String actionData) {
		this.action = actionType;
		this.actionData = actionData;
	}
	@Override
	public void run() {
		super.run();
		Log.e("rk", "StObjUserActionTask "+ action +"   " + actionData);
		RedKangaroo.getInstance().getStatistics().UserAction(action, actionData);
	}
}
