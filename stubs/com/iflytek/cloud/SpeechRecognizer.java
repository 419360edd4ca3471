/*
 * Stand-in for iFlytek MSC's SpeechRecognizer (com.iflytek.cloud), which no registry serves: dictation,
 * a device service. What is heard is what the caller or a test puts in `answer` (the JSON text of a
 * result), or the error in `failure`; with neither, nothing is heard (see SpeechSession).
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer extends SpeechSession {

	/** Stand-in only: the JSON text of what each session hears. */
	public static String answer;
	/** Stand-in only: the error each session reports when there is no answer. */
	public static SpeechError failure;

	private RecognizerListener listener;

	private SpeechRecognizer(InitListener listener) {
		super(listener);
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		return new SpeechRecognizer(listener);
	}

	public int startListening(RecognizerListener listener) {
		this.listener = listener;
		play(answer, failure);
		return 0;
	}

	/** The speech here ends by itself, and its result still comes. */
	public void stopListening() {
	}

	public void cancel() {
		stop();
	}

	public boolean destroy() {
		stop();
		return true;
	}

	@Override
	void begin() {
		listener.onBeginOfSpeech();
	}

	@Override
	void volume(int volume) {
		listener.onVolumeChanged(volume);
	}

	@Override
	void end() {
		listener.onEndOfSpeech();
	}

	@Override
	void result(String result) {
		// Each session gives one final result here, whereas MSC's dictation may deliver several
		// results with isLast false before the last one.
		listener.onResult(new RecognizerResult(result), true);
	}

	@Override
	void error(SpeechError error) {
		listener.onError(error);
	}
}
