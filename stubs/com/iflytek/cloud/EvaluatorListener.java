/*
 * Stand-in for iFlytek MSC's EvaluatorListener (com.iflytek.cloud), which no registry serves: the
 * course of an evaluation session.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener {

	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(EvaluatorResult results, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
