/*
 * Stand-in for WeChat's app-extend content (cn.sharesdk.wechat.utils.WXAppExtendObject) of ShareSDK,
 * which no registry serves: extra information for the app.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;
}
