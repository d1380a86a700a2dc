// Stand-in for the WeChat SDK (not served here): receives what WeChat sends to the app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
