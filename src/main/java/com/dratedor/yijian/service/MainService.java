/*
 * Keeps the app's background work going: it logs in on a worker thread, binds a push service and
 * turns that service's socket callbacks into in-process local broadcasts. It also takes location
 * fixes, filters them and batches them for upload through the push service. A long-lived worker
 * thread wakes every 60 seconds to expire shares and requests, and it parks on a monitor whenever
 * the thread status says wait. State is shared by several threads: the reload thread, the worker,
 * binder callbacks, the location listener and a one-thread scheduler. onCreate wires up the
 * listeners and calls Reload. Uploads and push calls work only after onServiceConnected has set
 * mPushService.
 */
package com.dratedor.yijian.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;

import com.dratedor.yijian.BaseActivity;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.ChatMessage;
import com.dratedor.yijian.Constants;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyItem;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.AccountManager;
import com.dratedor.yijian.manager.DataLinkManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.manager.UploadPtListManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.SocketClient;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;
import com.dratedor.yijian.server.UserInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The one live instance is published through getInstance once onCreate has run. Its fields are
 * read and written by the worker thread, the reload thread, binder threads, timer threads and the
 * scheduler, so several methods run off the main thread.
 */
public class MainService extends Service {
	private final static String TAG = "MainService";
	/**
	 * NONE means healthy. SetFailType writes NETWORK whenever there is no network. It records
	 * SOCKET only while the state is NONE, so a socket error never overwrites a service or network
	 * failure.
	 */
	enum FailType {SERVICE, SOCKET, NETWORK, NONE};
	private static MainService instance = null;
	
	/**
	 * These values arrive as the "thread_status" intent extra and are persisted by
	 * SetThreadStatus. Any value other than 0 or 1 is treated as exit.
	 */
	public static final int THREAD_STATUS_WORK = 0;	
	public static final int THREAD_STATUS_WAIT = 1;
	public static final int THREAD_STATUS_EXIT = 2;
	/**
	 * bExit ends the worker's inner 60-second loop so it parks on mLocker. bRealExit also ends the
	 * outer loop, which lets the thread finish.
	 */
	private boolean bExit = false;	//线程是否退出
	private boolean bRealExit = false;	//线程是否彻底退出
	/**
	 * The worker waits on this monitor. SetThreadStatus notifies it to resume the work loop or to
	 * let the thread end.
	 */
	private Object mLocker = new Object();
	private Thread mWorkerThread = null;
	/**
	 * True from onCreate until onDestroy. Both worker loops test it, so clearing it stops the
	 * worker.
	 */
	private boolean bAlive = false;
	/**
	 * Static, so the current failure kind can be read without the service instance. SetFailType
	 * and Reload write it.
	 */
	public 	static FailType mFailType = FailType.NONE;
	
	private MainApplication mApp = null;
	private MyLocationListenerInSrv myLocationListener = null;
	private ItemsManager.DeleteShareFromServerListener myDelShareFromSvrListener = null;
	private ItemsManager.DeleteRequestFromServerListener myDelRequestFromSvrListener = null;

	/**
	 * Runs RunUploadLocTask. A null future means no upload task is scheduled, and the location
	 * listener then creates one.
	 */
	ScheduledExecutorService mScheduledExecutorService = Executors.newScheduledThreadPool(1);
	ScheduledFuture<?> mUploadLocScheduledFuture = null;
	
	/**
	 * The first value is the fixed upload period of 10 s. After 45 s with no upload, the timer
	 * task re-sends the last fix, and the listener forces a share update.
	 */
	private static final int MIN_UPLOAD_LOC_INTERVAL	= 10 * 1000;
	private static final int MAX_UPLOAD_LOC_INTERVAL	= 45 * 1000;
	/**
	 * A last fix older than 90 s is too stale to re-send as a fallback point. The last constant is
	 * 180000 ms, three minutes.
	 */
	private static final int MAX_VALID_LOC_TIME_INTERVAL= 90 * 1000;
	private static final long MAX_OFFLINE_LOC_REM_TIME = 180000;
	
	/**
	 * Set when the push service connects and cleared when it disconnects. Callers check it for
	 * null before each remote call.
	 */
	public IPushService mPushService = null;
	private PushServiceConnection mPushServiceConn = null;
    /**
     * True from BindPushService until UnbindPushService. Reload uses it to choose between binding
     * and asking the bound service to Restart.
     */
    private boolean mBindingPushService = false;
    
    
    private LocalBroadcastManager lbm;
	/**
	 * Created lazily by RestartSchedule. Restart and onDestroy cancel it and set it to null,
	 * because a cancelled Timer cannot schedule again.
	 */
	private Timer mTimer;
	/**
	 * Wall-clock time of the last share-location update. UpdateMyLocForShareAndNotify uses it to
	 * run at most once every 30 s.
	 */
	private long	mCurUpdateMyLocInShareTime = 0;
	/**
	 * Holds points waiting for upload and points already sent but not acknowledged. onCreate
	 * refills it from the database.
	 */
	private UploadPtListManager mUploadPtMgr = null;
	/**
	 * Time points were last handed to the push service. It starts at 0, so the first 45-second
	 * staleness check always passes.
	 */
	private long	mLastUploadTime = 0;
	
	private BroadcastReceiver mNetWorkBC;
	private DataLinkManager dataLinkMgr=null;
	
	/**
	 * The last accepted fix. Later fixes are measured against it, and it serves as the fallback
	 * upload point. RefreshLocatorState resets it when there are no shares with requests.
	 */
	private MyLocation myLastLocation = null;
	
	/**
	 * Set while an UploadNotifyPtRunnable drains the pending user IDs. The location listener
	 * starts a new one only while this is false.
	 */
	private boolean bUploading = false;
	
	/**
	 * Re-registers the location listener and re-evaluates the locator whenever a client binds. It
	 * returns null, so binding clients get no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		mApp.mLogPrinter.P(TAG, "onBind");
		mApp.mDebugInfoDB.P(TAG, "onBind");
		mApp = (MainApplication) getApplication();
		
		// Unregistering under the same tag first keeps the listener from being registered twice.
		mApp.mLocator.UnRegisterMyLocationListener(TAG);
		mApp.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
		RefreshLocatorState();
		return null;
	}
	
	@Override
	public void onCreate() {
		// The application and the local broadcast manager must be set before anything below uses
		// them. Setting instance early lets other components reach the service during the rest of
		// onCreate.
		mApp = (MainApplication) getApplication();
		lbm = LocalBroadcastManager.getInstance(this);
		instance = this;
		bAlive = true;

	    mApp.initApplication(false);
		mApp.SetUncaughtExceptionHandler(TAG);
		
		Log.i(TAG, "onCreate");
		mApp.mLogPrinter.P(TAG, "onCreate");
		mApp.mDebugInfoDB.P(TAG, "onCreate");
		// Server deletion of an expired share reports back here. On any non-zero error, the share
		// is still dropped from the local active set so it does not linger. Success needs no local
		// action here.
		myDelShareFromSvrListener = new ItemsManager.DeleteShareFromServerListener()
		{
			@Override
			public void onReceiveDeleteShareStatus(int error, String strShareID)
			{
				if (error != 0)
				{
					Log.e(TAG, "Delete share " + strShareID + " from server failed with error " + error + ".");
					Share shareDel = mApp.mItemsMgr.GetShareFromShareID(strShareID);
					if (shareDel != null)
					{
						if (!mApp.mItemsMgr.RemoveOneActivatedShare(shareDel, null))
						{
							Log.e(TAG, "Remove activated share " + strShareID + " failed.");
						}
					}
					else
					{
						Log.e(TAG, "Get share info by ID " + strShareID + " failed.");
					}
				}
			}
		};
		// Mirrors the share listener: a failed server delete of a request still removes the
		// request locally.
		myDelRequestFromSvrListener = new ItemsManager.DeleteRequestFromServerListener()
		{
			@Override
			public void onReceiveDeleteRequestStatus(int error, String strRequestID)
			{
				if (error != 0)
				{
					Log.e(TAG, "Delete request " + strRequestID + " from server failed with error " + error + ".");
					Request requestDel = mApp.mItemsMgr.GetRequestFromRequestID(strRequestID);
					if (requestDel != null)
					{
						if (!mApp.mItemsMgr.RemoveOneActivatedRequest(requestDel, null))
						{
							Log.e(TAG, "Remove activated request " + strRequestID + " failed.");
						}
					}
					else
					{
						Log.e(TAG, "Get request info by ID " + strRequestID + " failed.");
					}
				}
			}
		};
		
		//网络类型改变时广播通知
		IntentFilter filter=new IntentFilter();
		// This action is delivered through LocalBroadcastManager, so only broadcasts sent inside
		// this process reach the receiver.
		filter.addAction("android.intent.action.networkchanged");
		
		// The data link manager must exist before the receiver is registered, because the receiver
		// pushes the new network type into it.
		dataLinkMgr = new DataLinkManager(mApp, mApp.mNetWorkType, mApp.mItemsMgr);

		mNetWorkBC = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent) {
				String strAction = intent.getAction();
				if (strAction != null && strAction.equals("android.intent.action.networkchanged")) {
					dataLinkMgr.SetNetWorkType(mApp.mNetWorkType);
				
					// After updating the link type, a network change restarts the service through
					// the application's service manager, with a tag marking its source.
					mApp.mMainServiceMgr.Restart(TAG + "0");
				}
			}
			
		};
		lbm.registerReceiver(mNetWorkBC, filter);
        mUploadPtMgr = new UploadPtListManager(this, "Upload");
       
        // Points recorded after the last acknowledged upload are reloaded so they are sent again.
        // With no stored time, null or empty, the upload list starts empty.
        String strLastUpSuccessTime = mApp.mMyLocationDB.GetLastUploadSucceedTime();
        if (strLastUpSuccessTime != null && !strLastUpSuccessTime.isEmpty())
        {
        	mUploadPtMgr.GetUploadListFromDB(strLastUpSuccessTime);
        }
        myLocationListener = new MyLocationListenerInSrv();
		mApp.mLocator.UnRegisterMyLocationListener(TAG);
		mApp.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
		RefreshLocatorState();
		// Login runs on its own thread, so onCreate returns without waiting for the server.
		Reload();
		super.onCreate();
	}
	
	/**
	 * Records failure state and tells the UI. With no network, it stores NETWORK and sends
	 * nothing. SERVICE schedules a Restart 30 s later and broadcasts serverError with beSocket
	 * false. SOCKET is stored and broadcast with beSocket true only when the state was NONE, so
	 * repeated socket errors broadcast once. NONE broadcasts serverSuccess. An explicit NETWORK
	 * while the network is up is stored silently.
	 */
	public void SetFailType(FailType failType)
	{
		if(mApp.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK)
		{
			mFailType = FailType.NETWORK;
		}
		else
		{
			if (failType == FailType.SERVICE)
			{
				mFailType = failType;
				// Restart calls Reload, which sets SERVICE again if login still fails, so failed
				// logins are retried every 30 s.
				RestartSchedule(30 * 1000);
				SendServerErrorMsg(false);
			}
			else if (failType == FailType.SOCKET)
			{
				if (mFailType == FailType.NONE)
				{
					mFailType = failType;
					SendServerErrorMsg(true);
				}
			}
			else if(failType == FailType.NONE)
			{
				mFailType = failType;
				SendServerSuccessMsg();
			}
			else 
			{
				mFailType = failType;
			}
		}
		
	}
	
	/**
	 * Writes the message as a system info line into the chat of every user tied to a share or a
	 * request, then hands it to the chat manager as a received info message.
	 */
	private void SaveNetworkInfo(String msg) {
		ArrayList<UserInfo> users = mApp.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
		if(users != null) {
			for(int i = 0; i < users.size(); i++) {
				UserInfo userInfo = users.get(i);
				if (userInfo != null && (userInfo.share != null || userInfo.request != null) && userInfo.user != null) {
					mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr, userInfo.user.mUserID, ChatMessage.OWNER_SYS
							, ChatMessage.MSG_TYPE_INFO, msg, System.currentTimeMillis(), ChatMessage.SEND_OK, false, false);
					mApp.mChatMgr.HandleReceiveInfo(userInfo.user.mUserID, msg, ChatMessage.MSG_TYPE_INFO);
				}	
			}
		}
	}
	
	/**
	 * Each call starts a new thread. With no network, it only records NETWORK. Otherwise it logs
	 * in through AccountManager.Init, and any result other than mOK becomes a SERVICE failure.
	 * Success refreshes the screens, runs a one-time sync when an upgrade is pending, merges data
	 * from a cached older token, and then binds or restarts the push service.
	 */
	private void Reload() {
		new Thread("reload") {
			public void run() {
				if (mApp.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
					SetFailType(FailType.NETWORK);
				}
				else
				{
					//只有网络连通才会尝试重新登录
					mFailType = FailType.NONE;
					int errCode = AccountManager.Init(mApp);
		
					if (errCode == ServerApiError.mInternetException) {
						SetFailType(FailType.SERVICE);
					}
					else if (errCode != ServerApiError.mOK) {
						SetFailType(FailType.SERVICE);
					}
					else
					{
						Intent intent = new Intent();
						intent.setAction("android.intent.action.refreshItems.user");
						lbm.sendBroadcast(intent);
						
						Intent intent2 = new Intent();
						intent2.setAction("android.intent.action.refreshItems.detail");
						lbm.sendBroadcast(intent2);
						
						if(mApp.mIsNeedUpgrade){
							mApp.mItemsMgr.SyncItemsFromServer();
							mApp.mUserMgr.SyncUsersFromServer();
							// Clearing the flag after both syncs limits the server sync to one run
							// per pending upgrade.
							mApp.mIsNeedUpgrade = false;
						}
						// A token cached from an earlier account. TransferUserInfo returns at once
						// when it is missing or equal to the current token.
						final String tokenFrom = CacheFile.GetAccessTokenFrom(getApplicationContext());
	                	TransferUserInfo(getApplicationContext(), mApp.mAccount.mAccessToken, tokenFrom, mApp.mItemsMgr, mApp.mUserMgr, mApp.lTimeDiffWithServer);
						System.out.println("Service:" + String.valueOf(mApp));
						// The first successful reload binds. Later reloads restart an already
						// connected service. While a bind is pending and not yet connected,
						// nothing is done here, because onServiceConnected calls Restart itself.
						if (!mBindingPushService)
			            {
			            	BindPushService();
			            }
			            else if (mPushService != null)
			            {
			            	try
			            	{
			            		mPushService.Restart();
			            	}
			            	catch (RemoteException e)
			            	{
			            		e.printStackTrace();
			            	}
			            }
					}
				}
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		mApp.mLogPrinter.P(TAG, "onStartCommand");
		mApp.mDebugInfoDB.P(TAG, "onStartCommand");
		if (intent != null)
		{
			// A missing extra defaults to 1, THREAD_STATUS_WAIT, so a bare start intent parks the
			// worker.
			SetThreadStatus(intent.getIntExtra("thread_status", 1));
		}
		
		// Only one worker thread runs at a time. A new one starts only when none is alive.
		if (mWorkerThread == null || !mWorkerThread.isAlive()) {
		// The outer loop lasts until onDestroy or an exit status. The inner loop sleeps 60 s,
		// expires items and broadcasts a refresh. A WAIT status takes effect only after the
		// current sleep and refresh end, so it can lag by about a minute.
		mWorkerThread = new Thread("mainservice_onStartCommand") {
			public void run() {
				while (bAlive && !bRealExit) {
					Log.i(TAG, "thread work");
					mApp.mLogPrinter.P(TAG, "thread work");
					//处理线程所做工作
					while (bAlive && !bExit) {
						try {
							// onDestroy interrupts this sleep. The bAlive check right after it
							// then stops the thread without doing another refresh.
							sleep(60000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!bAlive) {
							break;
						}
						RefreshItems();
						Intent intent = new Intent();
						intent.setAction("android.intent.action.refreshItems.user");
						lbm.sendBroadcast(intent);
						
						Intent intent2 = new Intent();
						intent2.setAction("android.intent.action.refreshItems.detail");
						lbm.sendBroadcast(intent2);
					}
					Log.i(TAG, "thread wait");
					mApp.mLogPrinter.P(TAG, "thread wait");
					//等待线程继续工作
					synchronized (mLocker) {
						try {
							// Checking bAlive first keeps a thread woken during destruction from
							// waiting again. A notify from SetThreadStatus, or the interrupt from
							// onDestroy, wakes it.
							if (bAlive) mLocker.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Log.i(TAG, "thread end");
				mApp.mLogPrinter.P(TAG, "thread end");
			}
		};
		mWorkerThread.start();
		}
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	/**
	 * Persists the status, then changes the flags the worker reads. For example, WAIT sets bExit,
	 * so the inner loop ends and the thread parks. A later WORK clears both flags and notifies, so
	 * the thread runs the loop again. Any other value sets both flags and notifies, and a parked
	 * thread then ends.
	 */
	public void SetThreadStatus(int threadStatus) {
		Log.i(TAG, "SetThreadStatus " + threadStatus);
		CacheFile.SetMainServiceStatus(this, threadStatus);
		if (threadStatus == THREAD_STATUS_WORK) {
			if (bExit || bRealExit) {
				bExit = false;
				bRealExit = false;
				// Notifying only when a flag was set avoids waking a thread that is already
				// working.
				synchronized(mLocker) {
					mLocker.notify();
				}	
			}
		}
		else if (threadStatus == THREAD_STATUS_WAIT) {
			if (!bExit || bRealExit) {
				bExit = true;
				bRealExit = false;
			}
		}
		else {
			bExit = true;
			bRealExit = true;
			//防止在wait情况下退出
			synchronized(mLocker) {
				mLocker.notify();
			}
		}
	}
	
	/**
	 * Moves items from an old account token to the current one on the server, then stores them
	 * locally. It returns at once on a null or empty token, on equal tokens, or on a null items
	 * manager. The work runs on a dedicated HandlerThread, and every branch quits that thread when
	 * it finishes.
	 */
	public static void TransferUserInfo(final Context context, final String strTokenTo, final String strTokenFrom, final ItemsManager itemsMgr, final UserManager userManager, final long lTimeDiffWithServer) {
		if (strTokenFrom == null || strTokenTo == null || itemsMgr == null || strTokenFrom.isEmpty() || strTokenTo.isEmpty() || strTokenFrom.equals(strTokenTo)) {
			return;
		}
		final HandlerThread thread = new HandlerThread("transfer");
		thread.start();
		final Handler handler = new Handler(thread.getLooper());
		Runnable runnable = new Runnable() {
            public void run() {
     		   UserAPI userAPI = new UserAPI(CacheFile.GetServiceAdress(), lTimeDiffWithServer);
     		   if (userAPI == null) {
     			   thread.quit();
     		   }
     		   else {
     			   Map<String, Request> requests = new HashMap<String, Request>();
     			   Map<String, Share> shares = new HashMap<String, Share>();
         		   // The transfer fills the two maps passed in with the requests and shares now
         		   // owned by the current token.
         		   int iErr = userAPI.Transfer(strTokenTo, strTokenFrom, requests, shares);
         		   if (iErr != ServerApiError.mOK) {
         			   thread.quit();
         		   }
         		   else {
         			   // The cached old token is removed as soon as the server accepts the
         			   // transfer, even if nothing came back, so the transfer is not tried again.
         			   CacheFile.RemoveAccessTokenFrom(context);
         			   if (requests.size() + shares.size() == 0) {
             			   thread.quit();
             		   }
         			   else {
         				   // Each request's friend list gets the user ID of every share linked to
         				   // it, and each share's list gets the IDs of its requests. IDs are
         				   // appended to any list already present.
         				   for (Request request : requests.values()) {
         					   if (request.mZhiweiFriends == null) {
         						   request.mZhiweiFriends = new ArrayList<String>();
         					   }
         					   for (Share share : request.mShareMap.values()) {
         						   if (share != null && share.mUser != null && share.mUser.mUserID != null && !share.mUser.mUserID.isEmpty()) {
         							   request.mZhiweiFriends.add(share.mUser.mUserID);
         						   }
         					   }
         					   itemsMgr.UpdateOneRequestFromServer(request, null);
         				   }
         				   for (Share share : shares.values()) {
         					   if (share != null) {
	         					   if (share.mZhiweiFriends == null) {
	      						   share.mZhiweiFriends = new ArrayList<String>();
	      					   }
	         					   for (Request request : share.mRequestMap.values()) {
	         						   if (request != null && request.mUser != null && request.mUser.mUserID != null && !request.mUser.mUserID.isEmpty()) {
	         							   share.mZhiweiFriends.add(request.mUser.mUserID);
	         						   }
	         					   }
	         					   itemsMgr.UpdateOneShareFromServer(share, null);
         					   }
         				   }
         				   
         				// Screens are told to reload only when something was actually transferred.
         				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		           		Intent intent = new Intent();
		       			intent.setAction("android.intent.action.refreshItems.user");				
		       			lbm.sendBroadcast(intent);
		       					
		       			Intent refreshDetailIntent = new Intent();
		       			refreshDetailIntent.setAction("android.intent.action.refreshItems.detail");
		       			lbm.sendBroadcast(refreshDetailIntent);
         				   
             			thread.quit();
             		   }
         		   }
     		   }
            }
        };
        handler.post(runnable);
	}
	
	/**
	 * true stops the worker for good and stops the push service. false only parks the worker. The
	 * locator is stopped in both cases.
	 */
	public void Stop(boolean bRealStop) {
		Log.i(TAG, "Stop " + bRealStop);
		mApp.mLogPrinter.P(TAG, "Stop " + bRealStop);
		mApp.mDebugInfoDB.P(TAG, "Stop " + bRealStop);
		if (bRealStop)
		{
			SetThreadStatus(THREAD_STATUS_EXIT);
			if (mPushService != null)
			{
				try {
					mPushService.Stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			SetThreadStatus(THREAD_STATUS_WAIT);
		}
		
		if(mApp.mLocator != null) {
			mApp.mLocator.stop();
		}
	}
	
	/**
	 * Dropping the timer discards any retry still pending, so this reload is the only one running.
	 * RestartSchedule makes a new timer when one is needed.
	 */
	public void Restart() {
		Log.i(TAG, "onRestart");
		mApp.mLogPrinter.P(TAG, "onRestart");
		mApp.mDebugInfoDB.P(TAG, "onRestart");
		if (mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		Reload();	
	}
	
	/**
	 * One-shot delay in milliseconds. The Timer is a daemon, so it does not keep the process
	 * alive.
	 */
	public void RestartSchedule(int iWaitTime) {
		//延时iWaitTime毫秒后执行一次Restart
		TimerTask task = new TimerTask() {
			public void run() {
				Restart();
			}
		};
		if (mTimer == null) {
			mTimer = new Timer(true);
		}
		mTimer.schedule(task, iWaitTime);
	}
	
	private void SendServerErrorMsg(boolean bSocketError)
	{
		Intent intent = new Intent();
		// beSocket tells receivers whether the push socket or the login/service call failed.
		intent.putExtra("beSocket", bSocketError);
		intent.setAction("android.intent.action.serverError");
		lbm.sendBroadcast(intent);
	}
	
	private void SendServerSuccessMsg()
	{
		Intent intent = new Intent();
		intent.setAction("android.intent.action.serverSuccess");
		lbm.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		mApp.mLogPrinter.P(TAG, "onDestroy");
		mApp.mDebugInfoDB.P(TAG, "onDestroy");
		bAlive = false;
		if (mWorkerThread != null) {
			mWorkerThread.interrupt();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mScheduledExecutorService.shutdownNow();
		mUploadLocScheduledFuture = null;
		if(mApp.mLocator != null) {
			mApp.mLocator.UnRegisterMyLocationListener(TAG);
			mApp.mLocator.stop();
		}
		UnbindPushService();
		if (mNetWorkBC != null)
		{
			lbm.unregisterReceiver(mNetWorkBC);
			mNetWorkBC = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null until the first onCreate.
	 */
	public static MainService getInstance() {
		return instance;
	}
	
	public boolean BeAlive() {
		return bAlive;
	}
	/**
	 * Callbacks from the push service, delivered on binder threads. Each one turns a push event
	 * into item-manager updates and local broadcasts for the screens.
	 */
	private IOnSocketListener mySocketListener = new IOnSocketListener.Stub() {
		@Override
		public void onConnect() {
			// Reconnecting clears only a socket failure. A SERVICE or NETWORK state stays until
			// Reload succeeds.
			if (mFailType == FailType.SOCKET)
			{
				SetFailType(FailType.NONE);
			}
		}

		@Override
		public void onError(String error) {
			SetFailType(FailType.SOCKET);
		}

		@Override
		public void onException(int e) {
			SetFailType(FailType.SOCKET);
		}

		@Override
		public void onDisconnect() {
			SetFailType(FailType.SOCKET);
		}

		@Override
		public void onReconnect() {
			mApp.mLogPrinter.P(TAG, "onReconnect");
			Log.i(TAG, "OnReconnect");
			if (mFailType == FailType.SOCKET)
			{
				SetFailType(FailType.NONE);
			}
		}
		@Override
		public void onMustUpgrade() throws RemoteException {
			// Resetting the update time to 0 and setting the force flag makes the upgrade check
			// run. The broadcast tells open screens at once.
			CacheFile.SetUpdateTime(mApp, 0L);
			CacheFile.SetIfForceUpdate(mApp, true);
			Intent intent = new Intent();
			intent.setAction("android.intent.action.force.upgrade");
			lbm.sendBroadcast(intent);
		}
		
		@Override
		public void onTimeDiffWithServer(long lTimeDiffWithServer) throws RemoteException {
			// The offset is kept on the application, and later server calls pass it along.
			mApp.lTimeDiffWithServer = lTimeDiffWithServer;
		}

		@Override
		public void onShareAddRequest(String shareId, IRequest iRequest)
				throws RemoteException {
			mApp.mLogPrinter.P(TAG, "onUpdateShare: " + shareId);
			// A new request on one of my shares updates that share's distance and rebuilds the
			// active share map. It then expires items and re-evaluates the locator, which starts
			// locating once a share has requests.
			mApp.mItemsMgr.UpdateOneShareDistanceToDes(shareId);
			mApp.mItemsMgr.InitActivatedShareMap();
			
			RefreshItems();
			RefreshLocatorState();
			
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
			
			Intent intent2 = new Intent();
			intent2.setAction("android.intent.action.refreshItems.detail");
			lbm.sendBroadcast(intent2);
		}

		@Override
		public void onShareUpdateRequest(String shareId, IRequest iRequest)
				throws RemoteException {
			mApp.mLogPrinter.P(TAG, "onUpdateShare: " + shareId);
			mApp.mItemsMgr.UpdateOneShareDistanceToDes(shareId);
			mApp.mItemsMgr.InitActivatedShareMap();
			
			RefreshItems();
			RefreshLocatorState();
			
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
			
			Intent intent2 = new Intent();
			intent2.setAction("android.intent.action.refreshItems.detail");
			lbm.sendBroadcast(intent2);
		}

		@Override
		public void onShareRemoveRequest(String shareId, String requestId)
				throws RemoteException {
			mApp.mLogPrinter.P(TAG, "onUpdateShare: " + shareId);
			// Removing a request updates no distance, but the share may now have no requests left,
			// so the locator state is re-evaluated.
			mApp.mItemsMgr.InitActivatedShareMap();
			
			RefreshItems();
			RefreshLocatorState();
			
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
			
			Intent intent2 = new Intent();
			intent2.setAction("android.intent.action.refreshItems.detail");
			lbm.sendBroadcast(intent2);
		}

		@Override
		public void onRequestAddShare(String requestId, IShare iShare)
				throws RemoteException {
			if (iShare != null) {
				// The share is copied out of the binder object only so its ID can be read.
				Share share = new Share();
				iShare.Get(share);
				
				mApp.mItemsMgr.UpdateOneShareDistanceToDes(share.mShareID);
				
				RefreshItems();
				
				Intent intent = new Intent();
				intent.setAction("android.intent.action.refreshItems.user");				
				lbm.sendBroadcast(intent);
				
				Intent intent2 = new Intent();
				intent2.setAction("android.intent.action.refreshItems.detail");
				lbm.sendBroadcast(intent2);
			}
		}

		@Override
		public void onRequestUpdateShare(String requestId, IShare iShare)
				throws RemoteException {
			if (iShare != null) {
				Share share = new Share();
				iShare.Get(share);
				
				mApp.mItemsMgr.UpdateOneShareDistanceToDes(share.mShareID);
				
				RefreshItems();
				
				Intent intent = new Intent();
				intent.setAction("android.intent.action.refreshItems.user");				
				lbm.sendBroadcast(intent);
				
				Intent intent2 = new Intent();
				intent2.setAction("android.intent.action.refreshItems.detail");
				lbm.sendBroadcast(intent2);
			}
		}

		@Override
		public void onRequestRemoveShare(String requestId, String shareId, int delReason)
				throws RemoteException {
			
			RefreshItems();
			
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
			
			Intent intent2 = new Intent();
			intent2.setAction("android.intent.action.refreshItems.detail");
			lbm.sendBroadcast(intent2);
		}

		@Override
		public void onReceiveShare(IShare iShare) throws RemoteException {
			if (iShare != null) {
				Share share = new Share();
				iShare.Get(share);
				
				mApp.mItemsMgr.UpdateOneShareDistanceToDes(share.mShareID);
				
				Intent intent = new Intent();
				intent.setAction("android.intent.action.process.share");
				lbm.sendBroadcast(intent);
			}
		}
		
		@Override
		public void onReceiveRequest(IRequest iRequest) throws RemoteException {
			if (iRequest != null) {
				Request request = new Request();
				// The broadcast carries no extras, so receivers must load the new request
				// themselves.
				iRequest.Get(request);
				
				Intent intent = new Intent();
				intent.setAction("android.intent.action.process.request");
				lbm.sendBroadcast(intent);
			}
		}

		@Override
		public void onAddFriend(IUser user) throws RemoteException {
			RefreshItems();
			
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
		}

		@Override
		public void onUpdateLocation(String userID, List<IMyLocation> lstIMyLoc)
				throws RemoteException {
			if (lstIMyLoc != null && lstIMyLoc.size() != 0)
			{
				mApp.mItemsMgr.UpdateUserLocation(userID, lstIMyLoc);
				
				// The last list element is taken as the newest fix. Speed is multiplied by 3.6,
				// the m/s to km/h factor. The map intent passes radius cast to float, while the
				// user intent passes it as declared.
				IMyLocation myNewestLoc = lstIMyLoc.get(lstIMyLoc.size() - 1);
				
				Intent intent = new Intent();
				intent.putExtra("userId", userID);
				intent.putExtra("latitude", myNewestLoc.lat);
				intent.putExtra("longitude", myNewestLoc.lon);
				intent.putExtra("radius", (float)myNewestLoc.radius);
				intent.putExtra("speed", myNewestLoc.speed * 3.6f);
				intent.setAction("android.intent.action.showLocation.map");
				lbm.sendBroadcast(intent);
				
				Intent showLocationIntent = new Intent();
				showLocationIntent.putExtra("userId", userID);
				showLocationIntent.putExtra("latitude", myNewestLoc.lat);
				showLocationIntent.putExtra("longitude", myNewestLoc.lon);
				showLocationIntent.putExtra("radius", myNewestLoc.radius);
				showLocationIntent.putExtra("speed", myNewestLoc.speed * 3.6f);
				showLocationIntent.setAction("android.intent.action.showLocation.user");
				lbm.sendBroadcast(showLocationIntent);
			}
		}

		@Override
		public void onUserOnlineStatus(String userId, int bOnline) throws RemoteException {
			Intent intent = new Intent();
			intent.putExtra("userId", userId);
			// Any non-zero value counts as online.
			intent.putExtra("isOnline", bOnline != 0 ? true : false);
			intent.setAction("android.intent.action.refreshStatus.user");
			lbm.sendBroadcast(intent);
		}

		@Override
		public void onActivities(Map shareMap, Map requestMap)
				throws RemoteException {
			mApp.mItemsMgr.InitActivatedShareMap();
			
			RefreshItems();
			RefreshLocatorState();
			
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
			
			Intent intent2 = new Intent();
			intent2.setAction("android.intent.action.refreshItems.detail");
			lbm.sendBroadcast(intent2);
		}

		@Override
		public void onFriends(Map iMap) throws RemoteException {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
		}

		@Override
		public void onFriendsOnlineStatus(Map iMap) throws RemoteException {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
		}

		@Override
		public void onDeleteFriend(String userId) throws RemoteException {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");				
			lbm.sendBroadcast(intent);
			
			// After a friend is deleted, shares whose friends are gone are removed.
			BaseActivity.RemoveShareWhoseFriendsDeleted(getApplicationContext(), mApp.mUserMgr);
		}

		@Override
		public void onReciverText(String userId, String msg, int msgType, long dateTime)
				throws RemoteException {
			mApp.mChatMgr.HandleReceiveInfo(userId, msg, msgType);
			// a location alert reaches this process as a system text: the screens showing points refresh
			if (msgType == ChatMessage.MSG_TYPE_INFO)
				lbm.sendBroadcast(new Intent("android.intent.action.location.notified"));
		}

		@Override
		public void onReceiveStaticLocation(IStaticLocation iStaticLocation) throws RemoteException {
			if (iStaticLocation != null) {
				StaticLocation staticLocation = new StaticLocation();
				iStaticLocation.Get(staticLocation);
				// For a static location, the location ID is passed as the message text, with type
				// MSG_TYPE_LOC.
				mApp.mChatMgr.HandleReceiveInfo(staticLocation.mUser.mUserID, staticLocation.mStaticLocID, ChatMessage.MSG_TYPE_LOC);
			}
		}
		
		@Override
		public void onStaticLocationAddFollower(String locationId, IUser iUser)
				throws RemoteException {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.refreshItems.user");
			lbm.sendBroadcast(intent);
		}
		
	};
	
	/**
	 * On connect, it registers the socket listener before restarting the service, so no socket
	 * event after the restart is missed.
	 */
	private class PushServiceConnection implements ServiceConnection 
	{
	  public void onServiceConnected(ComponentName name, IBinder service)
	  {
		mPushService = IPushService.Stub.asInterface(service);
	    if (mPushService != null)
	    {
	    	try
	    	{
	    		mPushService.RegisterSocketListener(mySocketListener);
	    		mPushService.Restart();
	    	}
	    	catch (RemoteException e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	  }
	
	  public void onServiceDisconnected(ComponentName name)
	  {
		  Log.i(TAG, "push service disconnected");
		  if (mApp != null && mApp.mLogPrinter != null) {
			  mApp.mLogPrinter.P(TAG, "push service disconnected");
		  }
		  // Only a connection that was actually live is rebuilt. No rebind is tried after an exit
		  // status.
		  if (mPushService != null)
		  {
			  mPushService = null;
			  // The old connection is unbound first, because BindPushService only binds while
			  // mPushServiceConn is null.
			  if (!bRealExit)
			  {
				  UnbindPushService();
				  BindPushService();
			  }
		  }
	  }
	}
	
	/**
	 * Updates the thread status and expires items. For a share, remainTime = mExpireAt - now. At
	 * -5 min with a network, the server is asked to delete it, and its listener removes it locally
	 * on failure. At -15 min, or with no network, it is removed locally at once and the locator is
	 * re-evaluated. Unexpired shares are left alone.
	 */
	public void RefreshItems() {
		Log.i(TAG, "Refresh items");
		if (mApp.mItemsMgr != null) {
			List<MyItem> lstItems = mApp.mItemsMgr.GetAllActivatedItems(true, true);
			// A null list releases the wake lock. Like an empty list, it parks the worker only
			// when the app is in the background. A non-empty list always keeps it working.
			if (lstItems == null)
			{
				Log.e(TAG, "Get activated shares and requests failed.");
				mApp.mWakeLockManager.ReleaseWakeLock();
				if (BaseActivity.IsBackground(mApp))
				{
					SetThreadStatus(THREAD_STATUS_WAIT);
				}
				else
				{
					SetThreadStatus(THREAD_STATUS_WORK);
				}
			}
			else
			{
				if (lstItems.size() == 0)
				{
					if (BaseActivity.IsBackground(mApp))
					{
						SetThreadStatus(THREAD_STATUS_WAIT);
					}
					else
					{
						SetThreadStatus(THREAD_STATUS_WORK);
					}
				}
				else
				{
					SetThreadStatus(THREAD_STATUS_WORK);
				}
				// The first pass attaches current share and request maps, so the expiry pass below
				// works on fresh links.
				for (MyItem item: lstItems) {
					if (item != null && item.mObject != null) {
						if (item.bShare)
						{
							Share share = (Share) item.mObject;
							share.mRequestMap = mApp.mItemsMgr.GetRequestMap(share.mShareID);
						}
						else
						{
							Request request = (Request) item.mObject;
							request.mShareMap = mApp.mItemsMgr.GetShareMap(request.mRequestID);
						}
					}
				}
				
				for (MyItem item : lstItems) {
					if (item != null && item.mObject != null) {
						if (item.bShare)
						{
							Share share = (Share) item.mObject;
							long currentTime = System.currentTimeMillis();
							long remainTime = share.mExpireAt - currentTime;
							if (remainTime <= 0)
							{
								if (remainTime >= -10 * 60 * 1000 && mApp.mNetWorkType != MainApplication.NetWorkType.NO_NET_WORK)
								{
									if (!mApp.mItemsMgr.DeleteShareFromServer(share.mShareID, mApp.mAccount.mAccessToken, 1, myDelShareFromSvrListener))
									{
										Log.e(TAG, "Delete share " + share.mShareID + " from server failed.");
									}
								}
								else
								{
									if (!mApp.mItemsMgr.RemoveOneActivatedShare(share, null))
									{
										Log.e(TAG, "Remove activated share " + share.mShareID + " failed.");
									}
									else
									{
										Log.i(TAG, "RefreshItems->StopLocator");
										mApp.mLogPrinter.P(TAG, "RefreshItems->StopLocator");
										RefreshLocatorState();
									}
								}
							}
						}
						else
						{
							Request request = (Request) item.mObject;
							if (request.mShareMap != null)
							{
								boolean bShareMapChanged = false;
								// Expired shares are taken out of the request's map through the
								// iterator, which avoids a ConcurrentModificationException. The
								// request is saved only if something was removed.
								Iterator<HashMap.Entry<String, Share>> iter = request.mShareMap.entrySet().iterator();
							
								while (iter.hasNext())
								{
									HashMap.Entry<String, Share> shareMapEntry = iter.next();
									Share share = shareMapEntry.getValue();
							
									long currentTime = System.currentTimeMillis();
									long remainTime = share.mExpireAt - currentTime;
									if (remainTime <= 0)
									{
										iter.remove();
										bShareMapChanged = true;
									}
								}
								
								if (bShareMapChanged && !mApp.mItemsMgr.UpdateOneRequest(request, null, 1, null))
								{
									Log.e(TAG, "Update request " + request.mRequestID + " failed.");
								}
							}
							
							// A create time of 0 marks a request that is dropped as soon as it has
							// no shares. A timed request with no shares waits until
							// REQUEST_LIVE_TIME has passed since creation. A null share map keeps
							// the request in both cases.
							if (0 == request.mCreateTime.getTime()) {
								if (request.mShareMap != null && request.mShareMap.size() == 0)
								{
									// Local removal happens first. The server delete needs a
									// network, and its listener removes the request again if the
									// server refuses.
									if (!mApp.mItemsMgr.RemoveOneActivatedRequest(request, null))
									{
										Log.e(TAG, "Remove activated request " + request.mRequestID + " failed.");
									}
									if (mApp.mNetWorkType != MainApplication.NetWorkType.NO_NET_WORK &&
											!mApp.mItemsMgr.DeleteRequestFromServer(request.mRequestID, mApp.mAccount.mAccessToken, myDelRequestFromSvrListener))
									{
										Log.e(TAG, "Delete request " + request.mRequestID + " from server failed.");
									}
								}
							} else {
								if (request.mShareMap != null && request.mShareMap.size() == 0)
								{
									long lStartTime = request.mCreateTime.getTime();
									long lCurrentTIme = System.currentTimeMillis();
									long lPastTime = lCurrentTIme - lStartTime;
									// REQUEST_LIVE_TIME is 14400000 ms, which is four hours. A
									// timed request with an empty share map survives until that
									// much time has passed since mCreateTime.
									long lLiveTime = Constants.REQUEST_LIVE_TIME;
									if (lPastTime >= lLiveTime)
									{
										if (!mApp.mItemsMgr.RemoveOneActivatedRequest(request, null))
										{
											Log.e(TAG, "Remove activated request " + request.mRequestID + " failed.");
										}
										if (mApp.mNetWorkType != MainApplication.NetWorkType.NO_NET_WORK &&
												!mApp.mItemsMgr.DeleteRequestFromServer(request.mRequestID, mApp.mAccount.mAccessToken, myDelRequestFromSvrListener))
										{
											Log.e(TAG, "Delete request " + request.mRequestID + " from server failed.");
										}
									}
								}
									
							}
						}
					}
				}
				// The list is cleared after both passes have used it.
				lstItems.clear();
			}	
		}
	}
	
    /**
     * The task starts at once and repeats every 10 s. Exceptions are caught inside run because an
     * exception escaping a scheduleAtFixedRate task cancels all later runs.
     */
    private void createUploadLocTimerTask()
    {
    	mApp.mLogPrinter.P(TAG, "Create Timer Task");
    	if (mUploadLocScheduledFuture == null)
    	{
	    	mUploadLocScheduledFuture = mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
	    		public void run() {  
	    			try
	    			{
	    				RunUploadLocTask();
	    			}
	    			catch (Exception e)
	    			{
	    				mApp.mLogPrinter.E(TAG, e);
	    			}
	    		}  
	    	}, 0, MIN_UPLOAD_LOC_INTERVAL, TimeUnit.MILLISECONDS);
    	}
    }
    
    /**
     * Sends pending points through the push service. When none are pending and no upload happened
     * for over 45 s, it re-sends the last fix if that fix is at most 90 s old. For example, with
     * the last upload 50 s ago, a 60-second-old fix is sent and a 100-second-old fix is not.
     */
    private void RunUploadLocTask()
    {
    	mApp.mLogPrinter.P(TAG, "TimerTask run");
    	List<IMyLocation> lstUploadList = mUploadPtMgr.GetUploadList();
    	if (lstUploadList.size() == 0 && System.currentTimeMillis() - mLastUploadTime > MAX_UPLOAD_LOC_INTERVAL)
    	{
    		mApp.mLogPrinter.P(TAG, "no pts receive last long, test if last location available");
    		if (myLastLocation != null)
			{
    			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateLastLoc = new Date();
				try
				{
					// If parsing fails, dateLastLoc keeps the current time, so the age check
					// passes.
					dateLastLoc = simpleDateFormat.parse(myLastLocation.time);
				} catch (ParseException e)
				{
					mApp.mLogPrinter.E(TAG, e);
					e.printStackTrace();
				}
				if (System.currentTimeMillis() - dateLastLoc.getTime() <= MAX_VALID_LOC_TIME_INTERVAL)
				{
					mApp.mLogPrinter.P(TAG, "Last location available");
					
					IMyLocation iMyLoc = UploadPtListManager.ConvertFromLocToILoc(myLastLocation);
					if (iMyLoc != null)
					{
						lstUploadList.add(iMyLoc);
					}
				}
			}
    		else
    		{
    			mApp.mLogPrinter.P(TAG, "Last location is null");
    		}
    	}
    	
    	if(lstUploadList.size() != 0)
        {
    		// The last point's time identifies the batch. On a successful acknowledgement it
    		// becomes the stored last-success time, which onCreate reloads from, and the batch
    		// leaves the sending list.
    		final String UploadLatestPtTime = lstUploadList.get(lstUploadList.size() - 1).time;
        	IAcknowledge iAcknowledge = new IAcknowledge.Stub()
    		{
				@Override
				public void acknowledge(long errCode, String errMsg) throws RemoteException
				{
					if (errCode == ServerApiError.mOK)
        			{
						mApp.mLogPrinter.P(TAG, "TimerTask upload pt successful, last point time = " + UploadLatestPtTime);
        				mApp.mMyLocationDB.SaveLastUploadSucceedTime(UploadLatestPtTime);
        				mUploadPtMgr.RemoveFromSendingList(UploadLatestPtTime);
        			}
					else
        			{
        				Log.e(TAG, "TimerTask upload pt fail, last point time = " + UploadLatestPtTime);
        				mApp.mLogPrinter.P(TAG, "TimerTask upload pt fail, last point time = " + UploadLatestPtTime);
        			}
				}
    		};
        	
        	//调用远程服务LocationUpdate()
        	try
        	{
        		if (mPushService != null)
        		{
        			mPushService.LocationUpdate(lstUploadList, iAcknowledge);
        			mUploadPtMgr.PutPtsToSendingList(lstUploadList);
        			// The upload time moves forward only when the call reached the push service.
        			// Without a connection it stays, so the 45-second fallback keeps firing.
        			mLastUploadTime = System.currentTimeMillis();
        			Log.i(TAG, "TimerTask Upload my location, PtNum:" + lstUploadList.size() + "\nlast point time = " + UploadLatestPtTime);
        			mApp.mLogPrinter.P(TAG, "TimerTask Upload my location, PtNum:" + lstUploadList.size() + "\nlast point time = " + UploadLatestPtTime);
        		}
        		else
        		{
        			mApp.mLogPrinter.P(TAG, "PushService is null, timerTask upload cancel");
        		}
        	}
        	catch(RemoteException e)
        	{
        		Log.w(TAG, "PushService upload pts exception. " + e.toString());
        		mApp.mLogPrinter.P(TAG, "PushService upload pts exception. " + e.toString());
        		// A failed remote call drops the connection and binds again from scratch.
        		UnbindPushService();
	        	BindPushService();
	        	e.printStackTrace();
        	}
        }
    }
    
    /**
     * Runs on the caller's thread. It queues the current location first, and it falls back to the
     * last fix whenever the list is empty, without the 45-second condition of the timer task. The
     * upload and acknowledgement handling match the timer task.
     */
    public void RunUploadLocTaskForAcceptActivity()
    {
    	mApp.mLogPrinter.P(TAG, "TimerTask run");
    	mUploadPtMgr.Start();
    	if (mApp.mMyLocation != null)
    	{
    		mUploadPtMgr.AddPtToSend(mApp.mMyLocation);
    	}
    	
    	List<IMyLocation> lstUploadList = mUploadPtMgr.GetUploadList();
    	if (lstUploadList.size() == 0)
    	{
    		mApp.mLogPrinter.P(TAG, "no pts receive last long, test if last location available");
    		if (myLastLocation != null)
			{
    			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateLastLoc = new Date();
				try
				{
					dateLastLoc = simpleDateFormat.parse(myLastLocation.time);
				} catch (ParseException e)
				{
					mApp.mLogPrinter.E(TAG, e);
					e.printStackTrace();
				}
				if (System.currentTimeMillis() - dateLastLoc.getTime() <= MAX_VALID_LOC_TIME_INTERVAL)
				{
					mApp.mLogPrinter.P(TAG, "Last location available");
					
					IMyLocation iMyLoc = UploadPtListManager.ConvertFromLocToILoc(myLastLocation);
					if (iMyLoc != null)
					{
						lstUploadList.add(iMyLoc);
					}
				}
			}
    		else
    		{
    			mApp.mLogPrinter.P(TAG, "Last location is null");
    		}
    	}
    	
    	if(lstUploadList.size() != 0)
        {
    		final String UploadLatestPtTime = lstUploadList.get(lstUploadList.size() - 1).time;
        	IAcknowledge iAcknowledge = new IAcknowledge.Stub()
    		{
				@Override
				public void acknowledge(long errCode, String errMsg) throws RemoteException
				{
					if (errCode == ServerApiError.mOK)
        			{
						mApp.mLogPrinter.P(TAG, "TimerTask upload pt successful, last point time = " + UploadLatestPtTime);
        				mApp.mMyLocationDB.SaveLastUploadSucceedTime(UploadLatestPtTime);
        				mUploadPtMgr.RemoveFromSendingList(UploadLatestPtTime);
        			}
					else
        			{
        				Log.e(TAG, "TimerTask upload pt fail, last point time = " + UploadLatestPtTime);
        				mApp.mLogPrinter.P(TAG, "TimerTask upload pt fail, last point time = " + UploadLatestPtTime);
        			}
				}
    		};
        	
        	//调用远程服务LocationUpdate()
        	try
        	{
        		if (mPushService != null)
        		{
        			mPushService.LocationUpdate(lstUploadList, iAcknowledge);
        			mUploadPtMgr.PutPtsToSendingList(lstUploadList);
        			mLastUploadTime = System.currentTimeMillis();
        			Log.i(TAG, "TimerTask Upload my location, PtNum:" + lstUploadList.size() + "\nlast point time = " + UploadLatestPtTime);
        			mApp.mLogPrinter.P(TAG, "TimerTask Upload my location, PtNum:" + lstUploadList.size() + "\nlast point time = " + UploadLatestPtTime);
        		}
        		else
        		{
        			mApp.mLogPrinter.P(TAG, "PushService is null, timerTask upload cancel");
        		}
        	}
        	catch(RemoteException e)
        	{
        		Log.w(TAG, "PushService upload pts exception. " + e.toString());
        		mApp.mLogPrinter.P(TAG, "PushService upload pts exception. " + e.toString());
        		UnbindPushService();
	        	BindPushService();
	        	e.printStackTrace();
        	}
        }
    }
    
    /**
     * Filters fixes before storing them. The first fix is always accepted. Two consecutive
     * type-161 fixes under 200 m apart are rejected, as are two zero-speed fixes under 50 m apart.
     * For example, a network fix 120 m from the last network fix is rejected and one 250 m away is
     * accepted. Rejected fixes go to the cell-point store.
     */
    public class MyLocationListenerInSrv implements MyLocator.MyLocationListener{

  	  @Override
  	  public void onReceiveLocation(MyLocation location) { 
  		if (location != null){
  			Log.i(TAG, "Main service receive location.");
		  
  			mApp.mLogPrinter.P(TAG, "Main service receive location.");
  			boolean bPtAvailable = true;
  			if (myLastLocation != null)
  			{
  				location.distanceToLastPoint = MapUtil.getDistance(MyLocator.GetGpFromLoc(myLastLocation), MyLocator.GetGpFromLoc(location));
  				// 161: 网络定位
  				if (location.locType == 161
  						&& myLastLocation.locType == 161)
  				{
  					if (location.distanceToLastPoint < 200)
  					{
  						mApp.mLogPrinter.P(TAG, "Receive networkloc and dis<200, pass");
  						bPtAvailable = false;
  						// A rejected fix still refreshes the time of the last location, which
  						// keeps it inside the 90-second window used by the upload fallback.
  						myLastLocation.time = location.time;
  						mApp.mMyLocation.time = location.time;
  					}
  				}
  				else if (location.speed == 0 && myLastLocation.speed == 0 && location.distanceToLastPoint < 50)
  				{
  					mApp.mLogPrinter.P(TAG, "Receive gpsloc and dis<50, pass");
  					bPtAvailable = false;
  					myLastLocation.time = location.time;
  					mApp.mMyLocation.time = location.time;
  				}
  			}
  			
  			if (bPtAvailable)
  			{
  				mApp.mMyLocation.id = location.id;
  	    		mApp.mMyLocation.isAddrUpdate = location.isAddrUpdate;
  	    		mApp.mMyLocation.locType = location.locType;
  	    		mApp.mMyLocation.time = location.time;
  	    		mApp.mMyLocation.WGSPt = location.WGSPt;
  	    		mApp.mMyLocation.GCJPt = location.GCJPt;
  	    		mApp.mMyLocation.BDPt = location.BDPt;
  	    		mApp.mMyLocation.altitude = location.altitude;
  	    		mApp.mMyLocation.speed = location.speed;
  	    		mApp.mMyLocation.Radius= location.Radius;
  	    		mApp.mMyLocation.satelliteNumber = location.satelliteNumber;
  	    		mApp.mMyLocation.direction = location.direction;
  			
  	    		// Address fields are copied only when the fix has an address string, and city only
  	    		// when non-empty, so a fix without an address keeps the previous address.
  	    		if (location.addrStr != null && location.addrStr.length() > 0)
  	    		{
  	    			mApp.mMyLocation.addrStr = location.addrStr;
  	    			mApp.mMyLocation.province = location.province;
  	    			if (location.city != null && !location.city.isEmpty())
  	    			{
  	    				mApp.mMyLocation.city = location.city;
  	    			}
  	    			mApp.mMyLocation.cityCode = location.cityCode;
  	    			mApp.mMyLocation.district = location.district;
  	    			mApp.mMyLocation.street = location.street;
  	    			mApp.mMyLocation.streetNumber = location.streetNumber;
  	    			mApp.mMyLocation.floor = location.floor;
  	    			mApp.mMyLocation.poiStr = location.poiStr;
  	    		}
  	    		mApp.mMyLocationDB.AddNewPoint(location);
  	    		myLastLocation = location;
  	    		
  	    		//Notify user
  	    		if (!bUploading && mApp.mMyLocation != null && mApp.mMyLocation.Radius < 100 && mApp.mUserIDs.size() > 0)
  	    		{
  	    			new Thread(new UploadNotifyPtRunnable()).start();
  	    		}
  			}
  			else
  			{
  				mApp.mMyLocationOfCell.AddNewPoint(location);
  			}
  	    	
  			// The share update runs for every accepted fix and for any fix once 45 s pass without
  			// an upload. UpdateMyLocForShareAndNotify applies its own 30-second limit.
  			if (System.currentTimeMillis() - mLastUploadTime > MAX_UPLOAD_LOC_INTERVAL || bPtAvailable)
  			{
	  			new Thread(new Runnable() {
			  		  public void run() {
			  			  UpdateMyLocForShareAndNotify(location);
			  		  }
				}).start();
  			}
  			
  			long mCountOfActivatedShares = mApp.mItemsMgr.GetCountOfActivatedShares(ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ, false);
  	    	// Points are queued only while the push service is connected and some activated share
  	    	// has requests. A missing or cancelled upload task is recreated. Otherwise the locator
  	    	// is re-evaluated, which may stop locating and cancel uploads.
  	    	if(mPushService != null && mCountOfActivatedShares > 0)
  	    	{
  	    		if (bPtAvailable)
  	    		{
	  	    		mUploadPtMgr.Start();
	  	    		mUploadPtMgr.AddPtToSend(location);
  	    		}
  	    		if (mUploadLocScheduledFuture == null || mUploadLocScheduledFuture.isCancelled())
  	  	    	{
  	  	    		mUploadLocScheduledFuture = null;
  	  	    		createUploadLocTimerTask();
  	  	    	}
  	    	}
  	    	else
  	    	{
  	    		mApp.mLogPrinter.P(TAG, "no share with req, no upload");
  	    		RefreshLocatorState();
  	    	}
  		}
  	  }
  	  
	  @Override
	  public void onReceivePoi(MyLocation poiLocation) {

		  
	  }
  	}
    
    /**
     * Runs at most once every 30 s. Calls at 0 s, 10 s and 35 s update at 0 s and 35 s. It updates
     * my position in shares, then checks for friends nearby.
     */
    public void UpdateMyLocForShareAndNotify(MyLocation myLocation)
    {
    	if (myLocation != null)
    	{
    		long curTime = System.currentTimeMillis();
	  		if (curTime - mCurUpdateMyLocInShareTime >= 30 * 1000)
	  		{
	  			mCurUpdateMyLocInShareTime = curTime;
	  			mApp.mItemsMgr.UpdateMyLocationInShare(myLocation);
	  			LocationNotifyMgr.FriendAroundLocationNotify(this, mApp.mAccount.mUserNickName, myLocation, mApp.mItemsMgr, mApp.mChatMgr, mApp.mUserMgr, mApp.mNotifyPtsMgr);
	  		}
    	}
    }
    
    /**
     * Synchronized with UnbindPushService on the service object. The binding flag is set on every
     * call, but a new bind starts only when no connection object exists, so repeated calls do not
     * bind twice.
     */
    public synchronized void BindPushService()
	{
    	Log.i(TAG, "BindPushService");
    	mApp.mLogPrinter.P(TAG, "BindPushService");
    	mApp.mDebugInfoDB.P(TAG, "BindPushService");
    	mBindingPushService = true;
    	if (mPushServiceConn == null)
    	{
    		mPushServiceConn = new PushServiceConnection();
    		bindService(new Intent("com.dratedor.service.IPushService").setClass(this, PushService.class), mPushServiceConn, Context.BIND_AUTO_CREATE);
    	}
	}

	/**
	 * Unregisters the socket listener while the service is still reachable, then unbinds. Nulling
	 * the connection lets the next BindPushService bind again.
	 */
	private synchronized void UnbindPushService()
	{
		Log.i(TAG, "UnbindPushService");
		mApp.mLogPrinter.P(TAG, "UnbindPushService");
	    mApp.mDebugInfoDB.P(TAG, "UnbindPushService");
		mBindingPushService = false;
		if(mPushServiceConn != null){
			if (mPushService != null && mySocketListener != null){
				try {
					mPushService.UnRegisterSocketListener(mySocketListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			unbindService(mPushServiceConn);
			mPushServiceConn = null;
		}
	}
    
    /**
     * Drains mApp.mUserIDs one user at a time, and each entry is removed whatever the result, so
     * the loop ends when the map is empty. A user qualifies when the nearby notification is on,
     * the mapped share is shown and not history, and the user's current share is that share. For
     * each one, a notify point at my position is added for the share owner and uploaded.
     */
    private class UploadNotifyPtRunnable implements Runnable
    {

		@Override
		public void run() 
		{
			bUploading = true;
			while (mApp.mUserIDs.size() > 0)
			{
				Iterator<String> iterator = mApp.mUserIDs.keySet().iterator();
				
				if (iterator.hasNext())
				{
					String userid = iterator.next();
					
					String shareid = mApp.mUserIDs.get(userid);
					
					if (!mApp.mUserMgr.GetUserNotifyState(userid, LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY))
					{
						mApp.mUserIDs.remove(userid);
						continue;
					}
					Share share = mApp.mItemsMgr.GetShareFromShareID(shareid);
					if (share == null || !share.bShow || share.bHistory)
					{
						mApp.mUserIDs.remove(userid);
						continue;
					}
					User user = mApp.mUserMgr.GetUserFromID(userid);
					if (user != null && user.mShareID != null && user.mShareID.equals(shareid))
					{
						Typedef.MyNotifyPoint caredPt = new Typedef.MyNotifyPoint();
						// The cared point gets two notify distances, 1000 and 500, in that order.
						caredPt.mNotifyDistances.add(1000);
						caredPt.mNotifyDistances.add(500);
						caredPt.mUserId = share.mUser.mUserID;
						caredPt.mStrAddr = mApp.getString(R.string.my_location);
						caredPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
						CoordTransform.convertGeoPt(mApp.mMyLocation.WGSPt, caredPt.mGeoPoint);
						
						mApp.mNotifyPtsMgr.AddNewNotifyPointSetByMe(share.mUser.mUserID, caredPt, false);
					
						// upload the nearby point
						LocationAPI locApi = new LocationAPI(CacheFile.GetServiceAdress(), mApp);
						if (user.mShareID != null && !user.mShareID.isEmpty())
						{
							locApi.UploadNotifyLocation(TAG, mApp.mAccount.mAccessToken, mApp.mNotifyPtsMgr, mApp.mUserMgr, userid, user.mShareID, mApp.lTimeDiffWithServer);
							mApp.mUserIDs.remove(userid);
						}
						else
						{
							mApp.mUserIDs.remove(userid);
						}
					}
					else
					{
						mApp.mUserIDs.remove(userid);
					}
				}
				else
				{
					// If the map reports entries but yields none, it is cleared so the loop cannot
					// spin.
					mApp.mUserIDs.clear();
				}
			}
			bUploading = false;
		}
    	
    }
	/**
	 * Counts activated shares with requests. A running locator stops only with no such shares, the
	 * app in the background or the screen off, and no track recording. A stopped locator starts
	 * with any share, the app in the foreground, or a track recording. The screen state is not
	 * used for starting. With no shares, upload state is reset and the wake lock released.
	 * Otherwise the wake lock is held.
	 */
	public void RefreshLocatorState()
	{
		long mCountOfActivatedShares = mApp.mItemsMgr.GetCountOfActivatedShares(ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ, false);
	    if (mApp.mLocator.IsLocating())
	    {
	    	boolean bBackGround = BaseActivity.IsBackground(mApp);
		    boolean isScreenOn = isScreenOn(mApp);
		    if(mCountOfActivatedShares <= 0 && (bBackGround || !isScreenOn) && mApp.mMyTrackManager.mCurMyTrack == null)
		    {
		    	Log.i(TAG, "StopMylocationUpdate");
		    	mApp.mLogPrinter.P(TAG, "StopMylocationUpdate"+"__IsBackGround_"+bBackGround);
				mApp.mLocator.stop();
		    }
	    }
	    else
	    {
	    	if(mCountOfActivatedShares > 0 || !BaseActivity.IsBackground(mApp) || mApp.mMyTrackManager.mCurMyTrack != null)
	    	{
	    		Log.i(TAG, "StartMylocationUpdate");
		    	mApp.mLogPrinter.P(TAG, "StartMylocationUpdate");
				mApp.mLocator.start();
	    	}
	    }
	    
	    if (mCountOfActivatedShares <= 0)
	    {
	    	// With nothing to share, the last upload time and last fix are cleared, so pending
	    	// points are not restored and no stale fallback point is re-sent.
	    	mApp.mMyLocationDB.SaveLastUploadSucceedTime(null);
	    	myLastLocation = null;
	    	
	    	if (mUploadLocScheduledFuture != null)
	    	{
	    		//cancel后，之前的任务仍有机会执行
	    		mApp.mLogPrinter.P(TAG, "Cancel upload TimerTask");
		    	mUploadPtMgr.Stop();
		    	if (mUploadLocScheduledFuture != null){
		    		// cancel(false) does not interrupt a run that is already in progress.
		    		mUploadLocScheduledFuture.cancel(false);
		    	}
		    	mUploadLocScheduledFuture = null;
	    	}
	    	
	    	mApp.mWakeLockManager.ReleaseWakeLock();    	
	    }
	    else
	    {
	    	mApp.mWakeLockManager.AcquireWakeLock();	
	    }
	}
	
	
	/**
	 * Formats the system's available memory from ActivityManager as a readable size.
	 */
	private String getAvailMemory() {// 获取android当前可用内存大小
 
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// mi.availMem; 当前系统的可用内存
		return Formatter.formatFileSize(getBaseContext(), mi.availMem);// 将获取的内存大小规格化
	}
 
	/**
	 * Reads the first line of /proc/meminfo, takes its second field in kilobytes, and multiplies
	 * by 1024 to get bytes. It returns "0" if the file cannot be opened. A read error leaves the
	 * total at 0 before formatting.
	 */
	private String getTotalMemory() {
		try
		{
			String strMeminfoPath = "/proc/meminfo";// 系统内存信息文件
			String strFirstLine;
			String[] fields;
			long initial_memory = 0;
			FileReader fileReader = null;
			try {
				
				fileReader = new FileReader(strMeminfoPath);
			} catch (IOException e) {
				if (mApp.mLogPrinter != null)
				{
					mApp.mLogPrinter.E(TAG, e);
				}
				return "0";
			}
			
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(fileReader, 8192);
			
				strFirstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小
				fields = strFirstLine.split("\\s+");
				for (String num : fields) {
					Log.i(strFirstLine, num + "\t");
				}
			
				initial_memory = Integer.valueOf(fields[1]).intValue() * 1024;// 获得系统总内存，单位是KB，乘以1024转换为Byte
			} catch (IOException e) {
				if (mApp.mLogPrinter != null)
				{
					mApp.mLogPrinter.E(TAG, e);
				}
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
					if(fileReader != null) {
						fileReader.close();
					}
				} catch (IOException e) {
					if (mApp.mLogPrinter != null)
					{
						mApp.mLogPrinter.E(TAG, e);
					}
				}
			}
			return Formatter.formatFileSize(getBaseContext(), initial_memory);// Byte转换为KB或者MB，内存大小规格化
		}
		catch (Throwable t)
		{
			throw t;
		}
	}
 
	/**
	 * Sums the private dirty memory, in kilobytes, of every running process whose name contains
	 * this package name, then formats the total in bytes.
	 */
	private String getRunningAppProcessInfo()// 获得当前运行的应用程序进程信息
	{
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessList = mActivityManager.getRunningAppProcesses();// 进程信息
		int iTotal = 0;
		for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessList) {
			int pid = appProcessInfo.pid; // pid
			int uid = appProcessInfo.uid; // uid
			String processName = appProcessInfo.processName; // 进程名
			int[] myMempid = new int[] { pid };
			Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(myMempid);
			int memSize = memoryInfo[0].getTotalPrivateDirty();
			if (processName.contains(getPackageName()))
			{
				iTotal += memSize;
			}
		}
		return Formatter.formatFileSize(this, iTotal * 1024);
	}

	private boolean isScreenOn(Context context) 
	{      
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);      
        return pm.isScreenOn();  
    }  	
	
    /**
     * With no push service, it acknowledges mBadRequest at once. Otherwise the wrapper logs any
     * non-OK result and forwards it later from a binder thread. A remote failure rebinds the
     * service and acknowledges mInvalidParamter.
     */
    public void ChatSendText(long messageId, final String userId, final String msg, final long time, final SocketClient.MyAcknowledge acknowledge)
    {
    	if (mPushService == null)
    	{
    		if (acknowledge != null)
    		{
    			acknowledge.acknowledge(ServerApiError.mBadRequest, null);
    		}
    	}
    	else
    	{
    		IAcknowledge iAcknowledge = new IAcknowledge.Stub()
    		{
				@Override
				public void acknowledge(long errCode, String errMsg) throws RemoteException
				{
					if (errCode != ServerApiError.mOK)
        			{
        				Log.w(TAG, "PushService send chat text fail with " + errCode);
        				mApp.mLogPrinter.P(TAG, "PushService send chat text fail  with " + errCode);
        			}
        			if (acknowledge != null)
        			{
        				acknowledge.acknowledge(errCode, errMsg);
        			}
				}
    		};
    		
    		//调用远程服务ChatSendText()
        	try
        	{
				mPushService.ChatSendText(
        				messageId,
        				userId,
        				msg,
						time,
        				iAcknowledge);
        	}
	        catch(RemoteException e)
	        {
	        	Log.w(TAG, "PushService send chat text exception. " + e.toString());
	        	mApp.mLogPrinter.P(TAG, "PushService send chat text exception. " + e.toString());
	        	UnbindPushService();
	        	BindPushService();
	        	if (acknowledge != null)
    			{
    				acknowledge.acknowledge(ServerApiError.mInvalidParamter, null);
    			}
	        }
    	}
    }
    
    /**
     * Follows the same pattern as ChatSendText: mBadRequest when not connected and
     * mInvalidParamter on a remote failure. This path does not rebind the service.
     */
    public void ItemsDeleteAll(final SocketClient.MyAcknowledge acknowledge)
    {
    	if (mPushService == null)
    	{
    		if (acknowledge != null)
			{
				acknowledge.acknowledge(ServerApiError.mBadRequest, null);
			}
    	}
    	else
    	{
    		IAcknowledge iAcknowledge = new IAcknowledge.Stub()
    		{
				@Override
				public void acknowledge(long errCode, String errMsg) throws RemoteException
				{
        			if (acknowledge != null)
        			{
        				acknowledge.acknowledge(errCode, errMsg);
        			}
				}
    		};
    		
    		//调用远程服务ItemsDeleteAll()
        	try
        	{
        		mPushService.ItemsDeleteAll(iAcknowledge);
        	}
	        catch(RemoteException e)
	        {
	        	if (acknowledge != null)
    			{
    				acknowledge.acknowledge(ServerApiError.mInvalidParamter, null);
    			}
	        }
    	}
    }
}
