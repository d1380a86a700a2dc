// Stand-in for the WeChat SDK (not served here): a request to or from WeChat.
package com.tencent.mm.sdk.openapi;

import java.io.Serializable;

public abstract class BaseReq implements Serializable {
	public String transaction;

	public abstract int getType();
}
