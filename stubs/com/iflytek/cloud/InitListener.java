/*
 * Stand-in for iFlytek MSC's InitListener (com.iflytek.cloud), which no registry serves: the end of
 * an engine's start-up (0 = ready).
 */
package com.iflytek.cloud;

public interface InitListener {

	void onInit(int code);
}
