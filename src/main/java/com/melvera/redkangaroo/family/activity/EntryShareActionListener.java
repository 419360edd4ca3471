/*
 * Handles callbacks from the social-sharing platform for EntryActivity. For a user-info action it
 * passes the platform, its stored user id and the returned map to onUserInfoLoaded. On an error it
 * posts message 1 to the activity's messageHandler when the client app is missing or lacks the
 * feature. Other outcomes are only logged.
 */
package com.melvera.redkangaroo.family.activity;

import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

class EntryShareActionListener implements PlatformActionListener {

    private final EntryActivity activity;

    EntryShareActionListener(EntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // The exception is matched by simple class name, so a class with another name, even a
        // subclass, falls through to logging only.
        String expName = throwable.getClass().getSimpleName();
        if ("WechatClientNotExistException".equals(expName)
                || "WechatTimelineNotSupportedException".equals(expName)
                || "WechatFavoriteNotSupportedException".equals(expName)) {
            Log.d("rk", "没有安装客户端");
            activity.messageHandler.sendEmptyMessage(1);
        }
        Log.d("rk", "失败" + throwable);
        Log.d("rk", "失败" + throwable.toString());
        Log.d("rk", "失败" + throwable.getMessage());
        throwable.printStackTrace();
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Other action codes skip the activity and reach only the logging below.
        if (i == Platform.ACTION_USER_INFOR) {
            activity.onUserInfoLoaded(platform, platform.getDb().getUserId(), hashMap);
        }
        Log.d("rk", hashMap.toString());
        Log.d("rk", "------User Gender ---------" + platform.getDb().getUserGender());
        Log.d("rk", "------User Name ---------" + platform.getDb().getUserName());
        Log.d("rk", "------User ID ---------" + platform.getDb().getUserId());
    }

    @Override
    public void onCancel(Platform platform, int i) {
        Log.d("rk", "onCancel()");
    }
}
