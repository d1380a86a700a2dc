/*
 * Builds the app lists for a share picker and for app stores by asking PackageManager which
 * activities handle a given intent. getSendAppList finds every activity that takes a plain-text
 * ACTION_SEND. It keeps only those whose package and activity class are both in the whitelists the
 * constructor fills, names them, and always appends a built-in clipboard entry. getAppMarketsList
 * returns every app-market activity without filtering.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.dratedor.yijian.R;
import com.dratedor.yijian.sendUtility.Contact;

import java.util.ArrayList;
import java.util.List;

public class T3dAppManager {

    public static final String ClipboardLauncherClassName = "com.dratedor.clipboard.copy";
    public static final String ClipboardAppPkg = "com.dratedor.clipboard";

    public static String PKG_QQ = "com.tencent.mobileqq";
    public static String PKG_QQINTER = "com.tencent.mobileqqi";
    public static String PKG_QQLITE = "com.tencent.qqlite";
    public static String PKG_QQ_JP = "com.tencent.qq.kddi";
    public static String PKG_WEIXIN = "com.tencent.mm";

    public static String LAUNCHER_QQ = "com.tencent.mobileqq.activity.JumpActivity";
    public static String LAUNCHER_WEIXIN = "com.tencent.mm.ui.tools.ShareImgUI";

    /**
     * Filled from strArraySendAppsPkg by the constructor; getSendAppList skips any resolved
     * activity whose package is not in this list.
     */
    private List<String> SendAppPkgWhiteList = new ArrayList<>();
    private String[] strArraySendAppsPkg = { //若有新加入的发布型应用，只需按格式（PKG_*）新建一项，并置于数组中即可。
            PKG_QQ, PKG_QQINTER, PKG_QQLITE, PKG_QQ_JP, PKG_WEIXIN
    };

    /**
     * Second filter after the package check: a whitelisted package still gets dropped unless its
     * activity class equals LAUNCHER_QQ or LAUNCHER_WEIXIN.
     */
    private List<String> SendAppLauncherWhiteList = new ArrayList<>();
    private String[] strArraySendAppsLauncher = {
            LAUNCHER_QQ, LAUNCHER_WEIXIN
    };

    /**
     * Copies both arrays into lists so getSendAppList can use contains() on them; editing the
     * arrays after construction has no effect.
     */
    public T3dAppManager() {
        int i;
        for (i=0; i<strArraySendAppsPkg.length; i++)
            SendAppPkgWhiteList.add(strArraySendAppsPkg[i]);

        for (i=0; i<strArraySendAppsLauncher.length; i++)
            SendAppLauncherWhiteList.add(strArraySendAppsLauncher[i]);
    }

    private List<ResolveInfo> getAppMarkets(Context ctx) {
        List<ResolveInfo> appsList = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_APP_MARKET);
        PackageManager pManager = ctx.getPackageManager();
        appsList = pManager.queryIntentActivities (intent, 0);

        return appsList;
    }

    /**
     * Uses the same intent shape as a plain-text share, so it returns only apps that could
     * actually receive the text.
     */
    private List<ResolveInfo> getSendApps(Context ctx) {
        List<ResolveInfo> appsList = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager pManager = ctx.getPackageManager();
        appsList = pManager.queryIntentActivities(intent, 0);

        return appsList;
    }

    public List<Contact.AppInfo> getSendAppList(Context ctx) {
        List<Contact.AppInfo> appList = new ArrayList<>();

        String appName;
        Contact.AppInfo appInfo;
        Drawable icon;
        PackageManager pm = ctx.getPackageManager();

        List<ResolveInfo> appsList = getSendApps(ctx);
        if (appsList != null) {
            for (ResolveInfo app : appsList) {
                appInfo = new Contact.AppInfo();
                appInfo.setAppPkgName(app.activityInfo.packageName);
                if (!SendAppPkgWhiteList.contains(appInfo.getAppPkgName()))
                    continue;

                appInfo.setAppLauncherClassName(app.activityInfo.name);
                appInfo.setAppIntentType(Intent.ACTION_SEND);
                if (!SendAppLauncherWhiteList.contains(appInfo.getAppLauncherClassName()))
                    continue;

                // The WeChat package gets a fixed name. Otherwise any package whose activity is
                // LAUNCHER_QQ is named "QQ", so QQ variants sharing that class all show as QQ. Any
                // other whitelisted pair uses the system label.
                if (appInfo.getAppPkgName().equals("com.tencent.mm"))
                    appName = "微信";
                else {
                    if (appInfo.getAppLauncherClassName().equals(LAUNCHER_QQ))
                        appName = "QQ";
                    else
                        appName = app.loadLabel(pm).toString();
                }
                appInfo.setAppName(appName);

                icon = app.loadIcon(pm);
                appInfo.setAppIconFromDrawable(icon);

                appList.add(appInfo);
            }
        }
        /***** 添加自定义的复制到剪切板App对象 *****/
        Contact.AppInfo info = GetCustomClipboardApp(ctx);
        appList.add(info);

        return appList;
    }

    public List<Contact.AppInfo> getAppMarketsList(Context ctx) {
        List<Contact.AppInfo> appList = new ArrayList<>();

        String appName;
        Contact.AppInfo appInfo;
        Drawable icon;
        PackageManager pm = ctx.getPackageManager();

        List<ResolveInfo> appsList = getAppMarkets(ctx);
        // Unlike getSendAppList, a null query result is passed on as a null list, so callers must
        // check for null.
        if (appsList == null)
            appList = null;
        else {
            for (ResolveInfo app : appsList) {
                appInfo = new Contact.AppInfo();
                appInfo.setAppPkgName(app.activityInfo.packageName);
                appInfo.setAppLauncherClassName(app.activityInfo.name);
                appInfo.setAppIntentType(Intent.ACTION_SEND);

                appName = app.loadLabel(pm).toString();
                appInfo.setAppName(appName);

                icon = app.loadIcon(pm);
                appInfo.setAppIconFromDrawable(icon);

                appList.add(appInfo);
            }
        }

        return appList;
    }

    /**
     * Builds a synthetic entry from the package and class constants rather than from
     * PackageManager; its name and icon come from this app's own resources.
     */
    private Contact.AppInfo GetCustomClipboardApp(Context ctx) {
        Contact.AppInfo appInfo = new Contact.AppInfo();

        appInfo.setAppPkgName(ClipboardAppPkg);
        appInfo.setAppLauncherClassName(ClipboardLauncherClassName);
        appInfo.setAppName(ctx.getResources().getString(R.string.copy_to_clipboard));
        appInfo.setAppIconFromDrawable(ctx.getResources().getDrawable(R.drawable.clipboard));
        appInfo.setAppIntentType(Intent.ACTION_SEND);

        return appInfo;
    }
}
