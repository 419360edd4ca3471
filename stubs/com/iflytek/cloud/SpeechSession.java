/*
 * Part of the iFlytek MSC stand-in (com.iflytek.cloud), which no registry serves: what the recognizer
 * and the evaluator share. A session plays on the main thread: speech begins, a volume, speech ends,
 * then the result or the error the caller or a test configured; with neither, nothing was heard.
 * Cancelling drops what is still to come.
 */
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

abstract class SpeechSession {

	/** Code of the error a session reports when nothing was heard. */
	static final int NO_SPEECH = 10118;

	private final Handler handler = new Handler(Looper.getMainLooper());

	SpeechSession(final InitListener listener) {
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
	}

	/** A session plays what is configured: no language, time-out or audio file changes it. */
	public boolean setParameter(String key, String value) {
		return true;
	}

	/** Plays a session that answers result, the text of its result, or else reports error. */
	final void play(final String result, final SpeechError error) {
		handler.removeCallbacksAndMessages(null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				begin();
				// One fixed volume per session here, where MSC reports the volume again and again
				// while it records.
				volume(12);
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				end();
				if (result != null) {
					result(result);
				} else {
					error(error != null ? error : new SpeechError(NO_SPEECH, "no speech heard"));
				}
			}
		});
	}

	final void stop() {
		handler.removeCallbacksAndMessages(null);
	}

	abstract void begin();

	abstract void volume(int volume);

	abstract void end();

	abstract void result(String result);

	abstract void error(SpeechError error);
}
