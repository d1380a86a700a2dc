/*
 * Wraps a single IWXAPI registered under WEIXIN_APP_ID and builds outgoing WeChat messages. Each
 * of the four Send methods puts strUrl into the extInfo of a WXAppExtendObject, fills title and
 * description from its arguments or from string resources, sends the request to a chat session,
 * and broadcasts the outcome through Sending.SendBroadcastReceiver. HandleIntent lets
 * WXEntryActivity pass incoming intents to the same api instance, and the extInfo written here is
 * the text that activity later parses for URLs.
 */
package com.dratedor.yijian.wxapi;

import android.content.Context;
import android.content.Intent;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.sendUtility.Sending;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

public class Weixin {
    /**
     * Package-private so WeixinRegister can register with the same id.
     */
    static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    private IWXAPI api;
    /**
     * Holds the result of the registerApp call made in the constructor; nothing here repeats that
     * call.
     */
    private boolean mBeRegister;

    private MainApplication mApp;

    public Weixin(Context context) {
        // The cast requires the application class to be MainApplication; it supplies the strings,
        // the account and the broadcast context.
        mApp = (MainApplication) context.getApplicationContext();

        api = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID, false);
        mBeRegister = api.registerApp(WEIXIN_APP_ID);
    }

    public boolean IsRegister() { return mBeRegister; }

    public void HandleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        api.handleIntent(intent, eventHandler);
    }

    /**
     * description is appended to msg with no separator: msg "Hi " and description "Park" give "Hi
     * Park". Without msg, the click_to_see and period resources are placed before description.
     */
    public void SendShare(String strUrl, String description, String title, String msg) {
        WXAppExtendObject appdata = new WXAppExtendObject();
        appdata.extInfo = strUrl;

        WXMediaMessage wmsg = new WXMediaMessage();
        if (title != null && !title.isEmpty()) {
            wmsg.title = title;
        } else {
            wmsg.title = mApp.getString(R.string.here_i_am);
        }

        if (msg != null && !msg.isEmpty()) {
            if (description != null && !description.isEmpty()) {
                wmsg.description = msg + description;
            } else {
                wmsg.description = msg;
            }
        } else {
            if (description != null && !description.isEmpty()) {
                wmsg.description = mApp.getString(R.string.click_to_see) + mApp.getString(R.string.period) +
                        description;
            } else {
                wmsg.description = mApp.getString(R.string.click_to_see);
            }
        }

        wmsg.mediaObject = appdata;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag is "appdata" followed by the current milliseconds, so two sends in the same
        // millisecond share a tag.
        req.transaction = buildTransaction("appdata");
        req.message = wmsg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // The boolean from sendReq is broadcast so listeners learn whether handing the request to
        // WeChat succeeded.
        if (api.sendReq(req)) {
            Sending.SendBroadcastReceiver(mApp, true);
        } else {
            Sending.SendBroadcastReceiver(mApp, false);
        }
    }

    /**
     * Unlike SendShare, the description is msg alone, falling back to the click_to_share resource.
     */
    public void SendRquest(String strUrl, String title, String msg) {
        WXAppExtendObject appdata = new WXAppExtendObject();
        appdata.extInfo = strUrl;

        WXMediaMessage wmsg = new WXMediaMessage();
        if (title != null && !title.isEmpty()) {
            wmsg.title = title;
        } else {
            wmsg.title = mApp.getString(R.string.where_a_you);
        }

        if (msg != null && !msg.isEmpty()) {
            wmsg.description = msg;
        } else {
            wmsg.description = mApp.getString(R.string.click_to_share);
        }

        wmsg.mediaObject = appdata;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("appdata");
        req.message = wmsg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        if (api.sendReq(req)) {
            Sending.SendBroadcastReceiver(mApp, true);
        } else {
            Sending.SendBroadcastReceiver(mApp, false);
        }
    }

    public void SendStaticLoc(String locName, String strUrl, String title,
                               String msg) {
        WXAppExtendObject appdata = new WXAppExtendObject();
        appdata.extInfo = strUrl;

        WXMediaMessage wmsg = new WXMediaMessage();
        if (title != null && !title.isEmpty()) {
            wmsg.title = title;
        } else {
            // The location name stands in for an empty title, so a null locName with no title
            // leaves the title null.
            wmsg.title = locName;
        }

        if (msg != null && !msg.isEmpty()) {
            wmsg.description = msg;
        } else {
            wmsg.description = mApp.getString(R.string.it_is_here_for_app);
        }

        wmsg.mediaObject = appdata;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("appdata");
        req.message = wmsg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        if (api.sendReq(req)) {
            Sending.SendBroadcastReceiver(mApp, true);
        } else {
            Sending.SendBroadcastReceiver(mApp, false);
        }
    }

    public void SendAddFriend(String strUrl, String title, String msg) {
        WXAppExtendObject appdata = new WXAppExtendObject();
        appdata.extInfo = strUrl;

        WXMediaMessage wmsg = new WXMediaMessage();
        if (title != null && !title.isEmpty()) {
            wmsg.title = title;
        } else {
            wmsg.title = mApp.getString(R.string.action_invite_friend_title);
        }

        if (msg != null && !msg.isEmpty()) {
            wmsg.description = msg;
        } else {
            // This default reads mApp.mAccount, so an account must be loaded whenever msg is
            // empty.
            wmsg.description = String.format(mApp.getString(R.string.weixin_add_friend_url_head),
                    mApp.mAccount.mUserNickName);
        }

        wmsg.mediaObject = appdata;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("appdata");
        req.message = wmsg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        if (api.sendReq(req)) {
            Sending.SendBroadcastReceiver(mApp, true);
        } else {
            Sending.SendBroadcastReceiver(mApp, false);
        }
    }

    /**
     * Every caller here passes "appdata", so the result is always that prefix plus the time.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
