/*
 * A ShareSDK WeChat callback activity. A message request from WeChat reopens this app through its
 * launch intent, and a show-message request that carries an app-extend object shows its extra info
 * in a short toast.
 */
package com.melvera.redkangaroo.family.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

/**
 * 微信
 */
public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        //自动跳转到应用界面
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent comes from the package manager for this app's own package.
        startActivity(iLaunchMyself);
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Null messages and other media types are ignored.
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
