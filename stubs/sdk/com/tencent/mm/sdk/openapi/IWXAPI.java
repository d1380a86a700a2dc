// Stand-in for the WeChat SDK (not served here): the app's handle to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/** Hands the request or response the intent carries to the handler; false when it carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
