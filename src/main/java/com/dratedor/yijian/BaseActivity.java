/*
 * Common base for the app's screens. It registers each activity with ExitApplication, keeps a
 * count of resumed activities in CacheFile so that other code can tell whether the app is in the
 * foreground, and redirects to MainActivity when a forced upgrade is pending. The count rises in
 * onResume and falls in onPause, and IsBackground and the Is...Shown helpers read it back together
 * with ExitApplication.GetLastActivity. A local-broadcast receiver for the force-upgrade action is
 * registered in onResume and removed in onStop, so only screens that are currently visible react
 * to it.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.service.MainService;

public class BaseActivity extends ActionBarActivity{
    
    public Handler mainHandler;
    
    private Activity activity;

    LocalBroadcastManager  lbm; 
    
    /**
     * The counter is static and shared by every subclass, so it counts resumed screens across the
     * whole app.
     */
    private static int iNumOfActivit = 0;
    
    private UpdateReceiver mReceiver = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        activity = this;
        lbm = LocalBroadcastManager.getInstance(this);  
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        
        // Activity A pauses before activity B resumes, so moving from one visible screen to
        // another stores 1, then 0, then 1 again.
        iNumOfActivit ++ ;
        CacheFile.SetActivitiesNo(this, iNumOfActivit);
        MyNotification.CancelNotification(this);
        
        MainService mainService = MainService.getInstance();
        if (mainService != null)
        {
            // The service, if one is running, refreshes its items and locator state here and again
            // in onStop; both calls come after the counter has changed.
            mainService.RefreshItems();
            mainService.RefreshLocatorState();
        }
        
        // MainActivity is exempt from the forced-upgrade redirect. Every other screen with the
        // flag set opens MainActivity and finishes itself.
        if (!activity.getComponentName().getClassName().equals("com.dratedor.yijian.MainActivity") && CacheFile.GetIfForceUpdate(activity))
        {
            Intent mainIntent =new Intent();
            mainIntent.setClass(activity,  MainActivity.class);               
            startActivity(mainIntent);
            finish();
        }
        else
        {
            // The receiver is registered at most once until onStop clears it. It is skipped while
            // MainActivity is the last tracked activity, because the receiver's redirect would
            // only target MainActivity again.
            if (mReceiver == null && !IsMainActivityShown(this))
            {
                mReceiver = new UpdateReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.intent.action.force.upgrade");
                lbm.registerReceiver(mReceiver, intentFilter);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (mReceiver != null)
        {
            lbm.unregisterReceiver(mReceiver); 
            mReceiver= null;
        }
        MainService mainService = MainService.getInstance();
        if (mainService != null)
        {
            mainService.RefreshItems();
            mainService.RefreshLocatorState();
        }
    }
    
    @Override
    protected void onDestroy() {
        ExitApplication.getInstance().remove(this);
        super.onDestroy();
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        iNumOfActivit -- ;
        CacheFile.SetActivitiesNo(this, iNumOfActivit);
    }
    
    public static boolean IsBackground(Context context)
    {
        int iActivityNo = CacheFile.GetActivitiesNo(context);
        
        MainApplication app = (MainApplication)context.getApplicationContext();
        if (app != null && app.mLogPrinter != null)
        {
        }
        
        // A stored count of zero or below means no activity is between onResume and onPause.
        return iActivityNo <= 0;
    }
    
    public static boolean IsMapActivityShown(Context context)
    {
        if (IsBackground(context))
            return false;

        // Like the two helpers around it, this compares the fully qualified class name of
        // ExitApplication's last activity, and it returns false whenever IsBackground is true.
        Activity activity = ExitApplication.GetLastActivity();
        if (activity != null && activity.getComponentName().getClassName().equals("com.dratedor.yijian.MapActivity"))
            return true;
        else
            return false;
    }

    public static boolean IsChatActivityShown(Context context)
    {
        if (IsBackground(context))
            return false;

        Activity activity = ExitApplication.GetLastActivity();
        if (activity != null && activity.getComponentName().getClassName().equals("com.dratedor.yijian.ChatActivity"))
            return true;
        else
            return false;
    }

    public static boolean IsAcceptActivityShown(Context context)
    {
        if (IsBackground(context))
            return false;

        Activity activity = ExitApplication.GetLastActivity();
        if (activity != null && activity.getComponentName().getClassName().equals("com.dratedor.yijian.AcceptActivity"))
            return true;
        else
            return false;
    }
    
    public static boolean IsMainActivityShown(Context context)
    {
        if (IsBackground(context))
            return false;

        Activity activity = ExitApplication.GetLastActivity();
        if (activity != null && activity.getComponentName().getClassName().equals("com.dratedor.yijian.MainActivity"))
            return true;
        else
            return false;
    }
    
    /**
     * A refresh broadcast goes out only when the UserManager reports that it removed something; a
     * null manager does nothing.
     */
    public static void RemoveShareWhoseFriendsDeleted(Context context, UserManager mUserManager)
    {
        if (mUserManager != null)
        {
            boolean bRet = mUserManager.RemoveShareWhoseFriendsDeleted();
            
            if (bRet)
            {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.refreshItems.detail");
                lbm.sendBroadcast(intent);  
            }
        }
    }
    
    /**
     * Handles the force-upgrade broadcast by opening MainActivity and finishing the enclosing
     * activity, unless MainActivity is already the one shown. Other actions and a null intent are
     * ignored.
     */
    class UpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent==null)
                return;
            else
            {
                String strAction = intent.getAction();
                if (strAction != null && strAction.equals("android.intent.action.force.upgrade"))
                {
                    if (!IsMainActivityShown(context))
                    {
                        Intent mainIntent = new Intent();
                        mainIntent.setClass(activity,  MainActivity.class);               
                        startActivity(mainIntent);
                        activity.finish();
                    }
                }
            }
        }
    }
}
