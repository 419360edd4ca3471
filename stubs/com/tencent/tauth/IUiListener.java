/*
 * Stand-in for Tencent's IUiListener (com.tencent.tauth) of the QQ Open SDK, which no registry serves:
 * how a QQ request reports its answer (a JSONObject), an error or a cancel.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
