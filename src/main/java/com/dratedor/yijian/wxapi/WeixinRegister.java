/*
 * Broadcast receiver that, each time it fires, builds a new IWXAPI and registers it under
 * Weixin.WEIXIN_APP_ID, separately from the Weixin helper.
 */
package com.dratedor.yijian.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(Weixin.WEIXIN_APP_ID);
    }
}
