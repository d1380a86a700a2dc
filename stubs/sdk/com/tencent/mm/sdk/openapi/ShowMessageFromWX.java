// Stand-in for the WeChat SDK (not served here): WeChat asks the app to show a message it sent.
package com.tencent.mm.sdk.openapi;

public final class ShowMessageFromWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;

		@Override
		public int getType() {
			return 4;
		}
	}
}
