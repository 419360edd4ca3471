/*
 * Stand-in for iFlytek MSC's SpeechError (com.iflytek.cloud), which no registry serves: why a speech
 * session failed.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

	private final int errorCode;

	public SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return getMessage();
	}
}
