/*
 * Single-method callback that HttpEngine calls on the main thread with the response text or an
 * error string.
 */
package com.zs.appstatistics.net;

public interface HttpCallback {
	public abstract void httpFinished(String result);
}
