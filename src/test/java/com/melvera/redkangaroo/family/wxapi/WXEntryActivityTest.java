/*
 * Builds the WeChat entry activity and calls its two WeChat request handlers directly. A plain
 * message request must start SplashActivity, and a shown message carrying a WXAppExtendObject must
 * show its extInfo text as a toast.
 */
package com.melvera.redkangaroo.family.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatOpensTheAppAndShowsItsExtraInformation() {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        activity.onGetMessageFromWXReq(new WXMediaMessage());
        assertEquals("com.melvera.redkangaroo.family.activity.SplashActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WXMediaMessage message = new WXMediaMessage();
        WXAppExtendObject extend = new WXAppExtendObject();
        // Any string works here; the test only matches it back in the toast.
        extend.extInfo = "class c12";
        message.mediaObject = extend;
        activity.onShowMessageFromWXReq(message);
        assertEquals("class c12", ShadowToast.getTextOfLatestToast());
    }
}
