/*
 * Builds the list of share targets shown to the user. It asks the PackageManager for activities
 * that accept plain-text ACTION_SEND intents, then keeps only those whose package and activity
 * class both appear in fixed allow lists. The allow lists are copied from the static constants
 * when each manager is constructed. A built-in copy-to-clipboard entry is always appended last.
 */
package com.dratedor.yijian.sendUtility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dratedor.yijian.R;

import java.util.ArrayList;
import java.util.List;

public class T3dAppManager {
    /**
     * These statics are not final, and the arrays below read them at construction time, so
     * reassigning one changes only the managers built after it.
     */
    public static String PKG_QQ = "com.tencent.mobileqq";
    public static String PKG_QQINTER = "com.tencent.mobileqqi";
    public static String PKG_QQLITE = "com.tencent.qqlite";
    public static String PKG_QQ_JP = "com.tencent.qq.kddi";
    public static String PKG_WEIXIN = "com.tencent.mm";

    public static String LAUNCHER_QQ = "com.tencent.mobileqq.activity.JumpActivity";
    public static String LAUNCHER_WEIXIN = "com.tencent.mm.ui.tools.ShareImgUI";


    /**
     * Package allow list, filled in the constructor from the array below so that contains() can be
     * used for filtering.
     */
    private List<String> SendAppPkgWhiteList  = new ArrayList<String>();
    private String[] strArraySendAppsPkg =
            {PKG_QQ, PKG_QQINTER, PKG_QQLITE, PKG_QQ_JP, PKG_WEIXIN};

    /**
     * Activity allow list: a candidate whose package passes must also match one of these class
     * names to be kept.
     */
    private List<String> SendAppLauncherWhiteList  = new ArrayList<String>();
    private String[] strArraySendAppsLauncher =
            {LAUNCHER_QQ, LAUNCHER_WEIXIN};

    public T3dAppManager(){
        for(int i = 0; i < strArraySendAppsPkg.length; i++){
            SendAppPkgWhiteList.add(strArraySendAppsPkg[i]);
        }

        for(int i = 0; i < strArraySendAppsLauncher.length; i++){
            SendAppLauncherWhiteList.add(strArraySendAppsLauncher[i]);
        }
    }

    /**
     * Queries DEFAULT-category activities for ACTION_SEND with type text/plain; the empty list
     * made first is replaced by the query result.
     */
    private List<ResolveInfo> getSendApps(Context context){
        List<ResolveInfo> appList = new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");
        PackageManager packageManager = context.getPackageManager();
        appList = packageManager.queryIntentActivities(intent, 0);
        return appList;
    }

    public List<Contact.AppInfo> getSendAppList(Context context){
        List<Contact.AppInfo> appList = new ArrayList<Contact.AppInfo>();

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> originApps = getSendApps(context);

        if(originApps != null){
            for(ResolveInfo app : originApps){
                Contact.AppInfo curApp = new Contact.AppInfo();
                curApp.setAppPkgName(app.activityInfo.packageName);

                // Filters by package first, so rejected candidates never have their launcher or
                // label read.
                if(!SendAppPkgWhiteList.contains(curApp.getAppPkgName())){
                    continue;
                }

                curApp.setAppLauncherClassName(app.activityInfo.name);
                curApp.setAppIntentType(Intent.ACTION_SEND);

                // Example: an activity in an allowed package whose class is neither listed
                // launcher is dropped here.
                if(SendAppLauncherWhiteList.contains(curApp.getAppLauncherClassName())){
                    // Fixed display names replace the system label for the two known launchers;
                    // otherwise the label is loaded from the PackageManager.
                    if(curApp.getAppPkgName().equals("com.tencent.mm")){
                        curApp.setAppName("微信");
                    }
                    else if(curApp.getAppLauncherClassName().equals(LAUNCHER_QQ)){
                        curApp.setAppName("QQ");
                    }
                    else{
                        curApp.setAppName(app.loadLabel(packageManager).toString());
                    }

                    curApp.setAppIconFromDrawable(app.loadIcon(packageManager));
                    appList.add(curApp);
                }
            }
        }

        // Added even when no app matched, so the returned list always holds at least this entry.
        appList.add(GetCustomClipboardApp(context));

        return appList;
    }

    /**
     * These identifiers are not looked up through the PackageManager; they only tag the entry
     * built below.
     */
    public static final String ClipboardAppPkg = "com.dratedor.clipboard";
    public static final String ClipboardLauncherClassName = "com.dratedor.clipboard.copy";
    private Contact.AppInfo GetCustomClipboardApp(Context context){

        Contact.AppInfo curApp = new Contact.AppInfo();
        curApp.setAppPkgName(ClipboardAppPkg);
        curApp.setAppLauncherClassName(ClipboardLauncherClassName);
        curApp.setAppName(context.getResources().getString(R.string.copy_to_clipboard));
        curApp.setAppIconFromDrawable(context.getResources().getDrawable(R.drawable.clipboard));
        curApp.setAppIntentType(Intent.ACTION_SEND);

        return curApp;
    }
}
