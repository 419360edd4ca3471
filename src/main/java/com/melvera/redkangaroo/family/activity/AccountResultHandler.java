/*
 * On a JSON result, asks the owning AccountActivity to fetch user info and then refresh its bind
 * button.
 */
package com.melvera.redkangaroo.family.activity;

import org.json.JSONObject;

class AccountResultHandler extends AccountActivity.QqResultListener {
	
	final AccountActivity activity;
	
	AccountResultHandler(AccountActivity activity) {
		// QqResultListener is an inner class of AccountActivity, so its constructor needs an
		// enclosing instance, which this qualified super call supplies.
		activity.super();
		this.activity = activity;
	}
	
	@Override
	protected void onJsonResult(JSONObject json) {
		activity.fetchQqUserInfo();

		activity.updateQqBindButton();
	}
}
