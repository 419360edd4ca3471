/*
 * Stand-in for iFlytek MSC's SpeechEvaluator (com.iflytek.cloud), which no registry serves: speech
 * evaluation, a device service. The scores of what is read are what the caller or a test puts in
 * `answer` (the evaluator's result text), or the error in `failure`; with neither, nothing is heard
 * (see SpeechSession).
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechEvaluator extends SpeechSession {

	/** Stand-in only: the result text of each session. */
	public static String answer;
	/** Stand-in only: the error each session reports when there is no answer. */
	public static SpeechError failure;

	private EvaluatorListener listener;

	private SpeechEvaluator(InitListener listener) {
		super(listener);
	}

	public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
		return new SpeechEvaluator(listener);
	}

	/**
	 * text and params go unused here, unlike MSC, where the reading is scored against text and
	 * params configure the session.
	 */
	public int startEvaluating(String text, String params, EvaluatorListener listener) {
		this.listener = listener;
		play(answer, failure);
		return 0;
	}

	/** Ends the session; what is still to come is dropped. */
	public void cancel(boolean cancelled) {
		stop();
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
		listener.onResult(new EvaluatorResult(result), true);
	}

	@Override
	void error(SpeechError error) {
		listener.onError(error);
	}
}
