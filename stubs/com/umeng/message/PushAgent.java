/*
 * Stand-in for Umeng's push (com.umeng.message.PushAgent), which no registry serves: there is no push
 * service here, so no message is ever pushed.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static final PushAgent INSTANCE = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return INSTANCE;
	}

	public void enable() {
	}

	public void onAppStart() {
	}
}
