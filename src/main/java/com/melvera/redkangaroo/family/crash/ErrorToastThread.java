/*
 * Shows the crash message toast on a new thread that has its own Looper.
 */
package com.melvera.redkangaroo.family.crash;

import android.os.Looper;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;

class ErrorToastThread extends Thread {

	final CrashHandler handler;

	ErrorToastThread(CrashHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(handler.context, R.string.exception_message, Toast.LENGTH_LONG).show();
		// Blocks this thread so the toast can stay on screen.
		Looper.loop();
	}
}
