// Stand-in for the WeChat SDK (not served here): a message shared through WeChat.
package com.tencent.mm.sdk.openapi;

import java.io.Serializable;

public class WXMediaMessage implements Serializable {
	public interface IMediaObject extends Serializable {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
}
