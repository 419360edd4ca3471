/*
 * Stand-in for iFlytek MSC's RecognizerResult (com.iflytek.cloud), which no registry serves: what the
 * recognizer heard, as its JSON text.
 */
package com.iflytek.cloud;

public class RecognizerResult {

	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
