/*
 * Watches network type changes and, when Wi-Fi drops to no network, starts a one-shot five-minute
 * timer. When the timer fires and ItemsManager reports activated shares with requests, a
 * notification is posted if the app is in the background, and a local show-datalink broadcast is
 * sent. Any other network change cancels the notification and the timer. ShowAlertDialog
 * separately offers to open the system wireless settings.
 */
package com.dratedor.yijian.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.dratedor.yijian.BaseActivity;
import com.dratedor.yijian.DataLinkNotification;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MainApplication.NetWorkType;
import com.dratedor.yijian.R;

import java.util.Timer;
import java.util.TimerTask;

public class DataLinkManager {

	/**
	 * Created lazily as a daemon timer; a cancelled Timer cannot schedule again, so it is set back
	 * to null after cancel.
	 */
	private Timer mTimer = null;
	private MainApplication.NetWorkType netWorkType = null;
	private Context mContext;
	private ItemsManager itemsManager;
	
	public DataLinkManager(Context context, NetWorkType type, ItemsManager itemsMgr) {
		mContext = context;
		if(netWorkType == null ||netWorkType != type){
			netWorkType = type;
		}
		itemsManager = itemsMgr;
	}
	
	
	/*
	 * timer for handle notification
	 */
	private void StartTimer(){
		
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				
				int nShareCount = itemsManager.GetCountOfActivatedShares(ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ, false);
				
				if(nShareCount > 0){
					if(BaseActivity.IsBackground(mContext)){
						DataLinkNotification.ShowNotification(mContext);
					}	
					
					//发送showdatalink广播
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.show.datalink");
					lbm.sendBroadcast(intent);
				}				
			}
		};
		
		// Locks on the interned string literal, so both blocks that touch mTimer share one lock.
		synchronized ("timer") {
			if(mTimer == null){
				mTimer = new Timer(true);
			}
			// 300000 ms is five minutes; the task runs once.
			mTimer.schedule(task, 300000);
		}
	}
	
	
	public void SetNetWorkType(NetWorkType type){
		if(type == netWorkType){
			return;
		}
		
		if(type == netWorkType){
			return;
		}
		
		// Only the step from WIFI to NO_NET_WORK arms the timer; e.g. NO_NET_WORK back to WIFI
		// cancels it and hides the notification.
		if(netWorkType == NetWorkType.WIFI && type == NetWorkType.NO_NET_WORK){
			StartTimer();
		}else{
			DataLinkNotification.CancelNotification(mContext);
			
			synchronized ("timer") {
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
			}
		}
		
		// Stored last so that the comparisons above use the previous type.
		netWorkType = type;
	}
	
	/*
	 * 
	 * Alert dialog for turn on datalink
	 * 
	 * */
	public static void ShowAlertDialog(final Activity activity){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);  
        
        builder.setMessage( activity.getString(R.string.dialog_content) );  
          
        builder.setTitle( activity.getString(R.string.dialog_title) );  
          
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);  
          
        builder.setPositiveButton( activity.getString(R.string.action_ok), new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int which) {  
                 dialog.dismiss(); 
                 Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                 activity.startActivity(intent);
             }
         });
          
        builder.setNegativeButton( activity.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
             }  
         });         
          
        builder.create().show();  
	}

}
