/*
 * Stand-in for the "service core" SDK's ResultCallback (com.service.core.api), which no registry
 * serves: how ServiceClient.fetchAsync hands back what it fetched.
 */
package com.service.core.api;

public interface ResultCallback {

	void onResult(String result);
}
