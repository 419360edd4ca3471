/*
 * Stand-in for Umeng's feedback (com.umeng.fb.FeedbackAgent), which no registry serves: there is no
 * feedback service here, so there are no replies to sync and no conversation screen to open.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}
