/*
 * Stand-in for the WeChat message (cn.sharesdk.wechat.utils.WXMediaMessage) of ShareSDK, which no
 * registry serves: what WeChat hands to the app, with its media object.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

	/** A message's content. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
}
