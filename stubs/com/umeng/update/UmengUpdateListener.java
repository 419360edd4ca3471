/*
 * Stand-in for Umeng's UmengUpdateListener (com.umeng.update), which no registry serves: the end of an
 * update check (status 0 update, 1 no update, 2 no Wi-Fi, 3 time-out).
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
