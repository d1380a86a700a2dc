// Stand-in for the WeChat SDK (not served here): app data inside a message.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
}
