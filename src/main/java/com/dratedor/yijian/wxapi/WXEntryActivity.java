/*
 * Receives intents from WeChat, hands them to the shared Weixin helper, and acts on the resulting
 * callbacks as an IWXAPIEventHandler. Both onCreate and onNewIntent go through
 * mApp.mWeixin.HandleIntent, which calls back onReq or onResp. For a show-message request, the
 * message text is scanned for URLs. An id found there may open StaticLocationActivity; otherwise
 * leftover ids and URLs are cached through CacheFile and MainActivity is opened. Each handled
 * callback ends with finish().
 */
package com.dratedor.yijian.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dratedor.yijian.BaseActivity;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.MainActivity;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.StaticLocationActivity;
import com.dratedor.yijian.UrlParse;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * Kept as a field because onNewIntent and GetItemFromMessage read it after onCreate has
     * assigned it.
     */
    private MainApplication mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        mApp = (MainApplication) getApplication();
        mApp.initApplication(false);

        mApp.mWeixin.HandleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new intent must be handled here, since getIntent() still returns the one that first
        // created the activity.
        mApp.mWeixin.HandleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            case 3: // get message from WeChat
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                finish();
            break;
            case 4: // show message from WeChat
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                finish();
            break;
        }
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        // The Send methods in Weixin put the shared URL into extInfo of a WXAppExtendObject, so
        // that field carries the text parsed below.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

        GetItemFromMessage(obj.extInfo);
    }

    /**
     * idAndUrl maps each parsed id to its URI string. Example: ids "lA" (known), "lB" (unknown)
     * and "x9" in that order open StaticLocationActivity with "A" and cache nothing. If "lA" were
     * unknown, "lA" and "lB" would go to the unprocessed static location list and "x9" with its
     * URL to the unprocessed URLs.
     */
    private void GetItemFromMessage(String msg) {
        Map<String, String> idAndUrl = new HashMap<>();
        if (msg != null) {
            Set<String> urlsFromApp = UrlParse.GetUrlsFromString(msg);
            List<String> strIds = new ArrayList<>();
            if (urlsFromApp != null) {
                // Copied to a list only to allow indexed iteration; the order follows the set's
                // iteration order.
                List<String> urls = new ArrayList<String>(urlsFromApp);
                for (int i = 0; i < urls.size(); i++) {
                    Uri uri = Uri.parse(urls.get(i));
                    String id = UrlParse.ParseUri(this, uri);
                    if (id == null || id.isEmpty()) {
                        continue;
                    }

                    strIds.add(id);
                    // A repeated id is added to strIds again and its map entry takes the later
                    // URL.
                    idAndUrl.put(id, uri.toString());
                }
            }

            if (strIds.size() > 0) {
                List<String> lvStaticLocId = new ArrayList<>();
                for (int i = 0; i < strIds.size(); i++) {
                    String strId = strIds.get(i);
                    // Null and empty ids were already skipped above, so in practice this drops
                    // one-character ids, which have nothing after the prefix.
                    if (strId == null || strId.isEmpty() || strId.length() < 2) {
                        if (strId != null) {
                            idAndUrl.remove(strId);
                        }
                        continue;
                    }

                    // ids of static locations start with "l"
                    String head = strId.substring(0, 1);
                    if (!head.equals("l")) {
                        continue;
                    }

                    String itemId = strId.substring(1);
                    // The first known location wins and the method returns before the CacheFile
                    // calls, so nothing from this message is cached.
                    if (mApp.mStaticLocMgr != null && mApp.mStaticLocMgr.isStaticLocationExist(itemId)) {
                        Intent intent = new Intent();
                        intent.setClass(this, StaticLocationActivity.class);
                        intent.putExtra("location_id", itemId);
                        intent.putExtra("return_user", true);
                        startActivity(intent);
                        finish();
                        return;
                    } else {
                        // Unknown static location ids are kept for later and removed from
                        // idAndUrl, so they are not also saved as plain URLs.
                        lvStaticLocId.add(strId);
                        idAndUrl.remove(strId);
                    }
                }

                // Reached only when no id matched a known static location; ids without the "l"
                // prefix remain in idAndUrl.
                CacheFile.SetUnprocessedStaticLocationIds(this, lvStaticLocId);
                CacheFile.SetUnprocessedUrls(this, idAndUrl);
            }
        }

        // Fallback for a null message, no usable ids, or no matching static location.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Every response, whatever its errCode, just closes the activity.
        switch (resp.errCode) {
            default:
            break;
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
