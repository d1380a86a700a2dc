// Stand-in for the WeChat SDK (not served here): WeChat counts as present and takes every request (the last one stays in sSent, as WeChat would pass it on); an intent carries a request or response as the serializable extra "_wxapi_req" or "_wxapi_resp".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public final class WXAPIFactory {
	static final String EXTRA_REQ = "_wxapi_req", EXTRA_RESP = "_wxapi_resp";
	public static volatile BaseReq sSent;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				sSent = req;
				return req != null;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || handler == null) {
					return false;
				}
				Object req = intent.getSerializableExtra(EXTRA_REQ);
				Object resp = intent.getSerializableExtra(EXTRA_RESP);
				if (req instanceof BaseReq) {
					handler.onReq((BaseReq) req);
				} else if (resp instanceof BaseResp) {
					handler.onResp((BaseResp) resp);
				} else {
					return false;
				}
				return true;
			}
		};
	}
}
