/*
 * Stand-in for iFlytek MSC's SpeechUtility (com.iflytek.cloud), which no registry serves. The speech
 * engines are these stand-ins, always present.
 */
package com.iflytek.cloud;

public class SpeechUtility {

	private static final SpeechUtility UTILITY = new SpeechUtility();

	public static SpeechUtility getUtility() {
		return UTILITY;
	}

	public boolean checkServiceInstalled() {
		return true;
	}
}
