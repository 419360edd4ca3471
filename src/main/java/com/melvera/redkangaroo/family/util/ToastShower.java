/*
 * A Runnable that cancels any toast held in DialogHelper's shared static field, then shows this
 * message as a new short toast, so the newest replaces the old.
 */
package com.melvera.redkangaroo.family.util;

import android.app.Activity;
import android.widget.Toast;

final class ToastShower implements Runnable{
	
	final Activity activity;
	final String message;
	
	ToastShower(Activity activity,String message){
		this.activity =activity;
		this.message = message;
	}

	@Override
	public void run() {
		if (DialogHelper.toast != null) {
			DialogHelper.toast.cancel();
			DialogHelper.toast = null;
		}
		DialogHelper.toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		DialogHelper.toast.show();	
	}
	
}
