// Stand-in for the WeChat SDK (not served here): WeChat's answer to a request.
package com.tencent.mm.sdk.openapi;

import java.io.Serializable;

public class BaseResp implements Serializable {
	public int errCode;
}
