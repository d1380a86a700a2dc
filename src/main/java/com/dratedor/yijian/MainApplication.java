/*
 * Holds the process-wide objects of the app (database wrappers, managers, the map manager, the
 * locator, the log printer, network receivers) as public fields so other code reaches them through
 * the application. Nothing is built in onCreate: a caller must run initApplication for the full
 * UI-side set, or initPushApplication for a lighter set without map, offline map, locator, track
 * or route cache. Both paths lazily create one background HandlerThread whose Handler is shared by
 * the static location, items and user managers. onTerminate releases what exists, the
 * uncaught-exception handler logs, shows a toast and kills the process, and ClearDB wipes every
 * store.
 */
package com.dratedor.yijian;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dratedor.yijian.Database.DebugInfoDB;
import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.Database.MyLocationOfCell;
import com.dratedor.yijian.Database.UnprocessedItemDB;
import com.dratedor.yijian.Database.UserSettingDB;
import com.dratedor.yijian.manager.ChattingManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.manager.MyTrackManager;
import com.dratedor.yijian.manager.NotifyPointsManager;
import com.dratedor.yijian.manager.StaticLocManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.manager.WakeLockManager;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.OfflineMapManager;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.service.MainServiceManager;
import com.dratedor.yijian.wxapi.Weixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainApplication extends Application {

	/**
	 * NONE means the type has not been determined yet, which is different from NO_NET_WORK, a
	 * determined state with no usable network.
	 */
	public static enum NetWorkType {
		NONE,        //not determined
		NO_NET_WORK, //no valid network
		WIFI,        //wifi
		MOBILE       //mobile 
	}
	public long lTimeDiffWithServer = 0; // time difference with server
	public MainServiceManager mMainServiceMgr = null;
	public MyLocation mMyLocation; // my own location
	public LogPrinter mLogPrinter = null;
	public MyContentResolver mContentResolver = null;
	public User mAccount = null;
	public ItemsManager mItemsMgr = null;
	public UnprocessedItemDB mUnProcessItemDB = null;
	public UserManager mUserMgr = null;
	public ChattingManager mChatMgr = null;
	public StaticLocManager mStaticLocMgr = null;
	public NotifyPointsManager mNotifyPtsMgr = null;
	public MyLocationDB mMyLocationDB = null;
	public MyTrackManager mMyTrackManager = null;
	public MapRouteCacheManager mRouteCacheMgr = null;
	public DebugInfoDB mDebugInfoDB = null;
	public MyLocationOfCell mMyLocationOfCell = null;
	public MyMapManager mMapManager = null;
	public MyLocator mLocator = null;
	public UserSettingDB mUserSettingDB = null;
	public NetWorkType mNetWorkType = NetWorkType.NONE;
	public MyLocator.GpsStatus mGpsStatus = MyLocator.GpsStatus.NONE;
	public MyLocator.WifiStatus mWifiStatus = MyLocator.WifiStatus.NONE;
	/**
	 * Stays WGS84 only until an init method replaces it with the value from
	 * MyMapManager.getCoordinateType.
	 */
	public int mCoordinateType = Typedef.CoorType_WGS84;
	public boolean mIsNeedUpgrade = false;
	/**
	 * Created lazily on a HandlerThread named "mainapplication" by whichever init method runs
	 * first, then passed to several managers so their posted work runs off the main thread;
	 * onTerminate quits its looper.
	 */
	private Handler handler = null;
	public Weixin mWeixin = null;
	/**
	 * A ConcurrentHashMap so different threads can read and write it without extra locking; it
	 * rejects null keys and null values.
	 */
	public Map<String, String> mUserIDs = new ConcurrentHashMap<String, String>();
	private ConnectionChangeReceiver mNetworkStateReceiver; // Network State
															// Receiver
	private ConnectionChangeReceiverForPushService mNetworkStateReceiverForPushService;
	public WakeLockManager mWakeLockManager = null;
	public OfflineMapManager mOfflineMapMgr = null;
	/**
	 * Target that MyofflineMapListener forwards offline map events to; may be null or replaced at
	 * any time through SetOfflineMapListener.
	 */
	private OfflineMapManager.OfflineMapListener mOfflineMapListener = null;

	private static MainApplication mInstance = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A null result from getSystemProperty (read failure or no output) and an empty string both
	 * give false.
	 */
	private boolean IsMIUI() {
		String miuiVersionName = getSystemProperty("ro.miui.ui.version.name");
		if (null != miuiVersionName && !miuiVersionName.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the shell command "getprop <name>" in a child process and returns the first line it
	 * prints, or null when an IOException occurs or the output is empty, since readLine returns
	 * null at end of stream. The finally block closes the reader and destroys the child process on
	 * both paths.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		java.lang.Process p = null;
		try {
			p = Runtime.getRuntime().exec(
					"getprop " + propName);
			input = new BufferedReader(new InputStreamReader(
					p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			Log.e("TEST", "Unable to read sysprop " + propName, ex);
			return null;
		}
		finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("test", "Exception while closing InputStream", e);
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return line;
	}

	@Override
	public void onTerminate() {
		/***
		 * release SDK resources
		 */
		if (mLocator != null) {
			// The locator is stopped before it is destroyed, and each resource is null-checked
			// because either init path may have skipped creating it.
			mLocator.stop();
			mLocator.destroy();
		}
		if (mMapManager != null) {
			mMapManager.destroy();
		}
		if (mLogPrinter != null) {
			mLogPrinter.stop();
		}
		if (mNetworkStateReceiver != null) {
			this.unregisterReceiver(mNetworkStateReceiver);
		}
		if (mWakeLockManager != null) {
			mWakeLockManager.ReleaseWakeLock();
			mWakeLockManager = null;
		}
		if (handler != null) {
			// Quitting the looper ends the shared HandlerThread, so any work still queued for the
			// managers is dropped.
			handler.getLooper().quit();
		}
		if (mOfflineMapMgr != null) {
			mOfflineMapMgr.Destroy();
		}
	}

	/**
	 * Returns at once if mMapManager is already set, and mMapManager is assigned only here, so a
	 * second call does nothing while an earlier initPushApplication does not block this one.
	 * Components already created by that call are reused, not rebuilt.
	 */
	public void initApplication(boolean bStartLocator) {
		if (mMapManager != null) // already init
			return;
		if (mWeixin == null) {
			mWeixin = new Weixin(this);
		}
		if (handler == null) {
			HandlerThread thread = new HandlerThread("mainapplication");
			thread.start();
			handler = new Handler(thread.getLooper());

		}
		if (mLogPrinter == null) {
			mLogPrinter = new LogPrinter(this, 0);
		}
		// Called even when the printer already existed, so the printer is started on every path
		// through this method.
		mLogPrinter.start();
		if (mMapManager == null) {
			mMapManager = new MyMapManager();
			mMapManager.init(this);
			// Passes false here, while the push path passes true.
			mCoordinateType = MyMapManager
					.getCoordinateType(getApplicationContext(), false);
		}

		// init offline map manager
		if (mOfflineMapMgr == null) {
			mOfflineMapMgr = new OfflineMapManager(this,
					new MyofflineMapListener());
		}

		if (mWakeLockManager == null) {
			mWakeLockManager = new WakeLockManager(this);
		}
		if (mMainServiceMgr == null) {
			mMainServiceMgr = new MainServiceManager(this);
		}
		if (mContentResolver == null) {
			mContentResolver = new MyContentResolver(this); // init db
		}
		if (mDebugInfoDB == null) {
			// mContentResolver must exist before any database wrapper, since each wrapper is built
			// on it.
			mDebugInfoDB = new DebugInfoDB(mContentResolver);
		}
		// The account object is always replaced and reloaded from local account storage, even when
		// one existed.
		mAccount = new User(); // get user account info!
		MyLocalAccount acc = new MyLocalAccount();
		acc.GetAccountInfo(this, mAccount, null);
		if (mUserSettingDB == null) {
			mUserSettingDB = new UserSettingDB(mContentResolver);
		}
		if (mUnProcessItemDB == null) {
			mUnProcessItemDB = new UnprocessedItemDB(mContentResolver);
		}
		if (mStaticLocMgr == null) {
			mStaticLocMgr = new StaticLocManager(this, mContentResolver, handler);
		}
		if (mChatMgr == null) {
			// The construction order follows the dependencies: the chat manager needs the static
			// location manager and unprocessed-item DB, the items manager needs the chat manager,
			// and the user manager needs settings, chat, static location and notify points.
			mChatMgr = new ChattingManager(this, mContentResolver,
					mStaticLocMgr, mUnProcessItemDB);
		}
		if (mNotifyPtsMgr == null) {
			mNotifyPtsMgr = new NotifyPointsManager(this, mContentResolver);
		}
		if (mItemsMgr == null) {
			mItemsMgr = new ItemsManager(this, mContentResolver, mChatMgr,
					handler);
		}
		if (mUserMgr == null) {
			mUserMgr = new UserManager(this, mContentResolver, mUserSettingDB,
					mChatMgr, mStaticLocMgr, mNotifyPtsMgr, handler);
		}
		// ItemsManager and UserManager refer to each other, so both are constructed first and then
		// linked through their init calls, followed by the static location manager which needs
		// both.
		mItemsMgr.init(mUserMgr);
		mUserMgr.init(mItemsMgr);
		mStaticLocMgr.init(mUserMgr, mItemsMgr);

		if (mMyLocationDB == null) {
			mMyLocationDB = new MyLocationDB(mContentResolver);
		}
		if (mMyLocationOfCell == null) {
			mMyLocationOfCell = new MyLocationOfCell(mContentResolver);
		}
		if (mMyLocation == null) {
			mMyLocation = new MyLocation();
		}
		// Created without a null check, but the guard at the top means this runs at most once per
		// process.
		mLocator = new MyLocator(this, mContentResolver, mMapManager);
		mLocator.initLocator(mCoordinateType);
		mLogPrinter.P(null, "initApplication->initLocator");
		// The last known location replaces mMyLocation only when one exists, while the city is
		// taken from the locator in either case.
		MyLocation myLastLoc = mLocator.GetLastLocation();
		if (myLastLoc != null) {
			mMyLocation = myLastLoc;
		}
		mMyLocation.city = mLocator.GetCurCity();
		// With bStartLocator false the locator is initialized but produces no updates until
		// started elsewhere.
		if (bStartLocator) {
			mLocator.start();
		}

		// clear old db data
		Date lastCleanTime = CacheFile.GetCleanReqTaskTime(this);
		// Cleanup runs only when a previous clean time is stored and more than 3*24*3600*1000 =
		// 259,200,000 ms have passed. For example, a clean 4 days ago gives 345,600,000 ms, so
		// rows older than now minus 3 days are deleted; a clean 2 days ago gives 172,800,000 ms
		// and nothing is deleted.
		if (lastCleanTime != null) {
			Date now = new Date();
			if ((now.getTime() - lastCleanTime.getTime()) > 3 * 24 * 3600 * 1000) { // 3天未清理过
				Date old = new Date(now.getTime() - 3 * 24 * 3600 * 1000); // 3天前时间
				// clean old data of items
				mItemsMgr.CleanOldRequestInDB();
				// clean old data of location
				mMyLocationDB.DeleteMyOldLocationPoints(old);
				mMyLocationOfCell.DeleteMyOldLocationPoints(old);
				mDebugInfoDB.DeleteOldDebugInfos(old);
			}
		}

		// These are one-time snapshots of the GPS and Wi-Fi state taken during init.
		mGpsStatus = MyLocator.GetGpsStatus(this);
		mWifiStatus = MyLocator.GetWifiState(this);

		// Network State Receiver
		if (mNetworkStateReceiver == null) {
			mNetworkStateReceiver = new ConnectionChangeReceiver(); // network
			// state
			// receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(mNetworkStateReceiver, filter);
		}
		// track manager
		mMyTrackManager = new MyTrackManager(this, mContentResolver,
				mMyLocationDB);
		// route cache manager
		if (mRouteCacheMgr == null) {
			mRouteCacheMgr = new MapRouteCacheManager(this);
		}

	}

	// init offline manager listener
	class MyofflineMapListener implements
			OfflineMapManager.OfflineMapListener {

		@Override
		public void onGetOfflineMapState(int type, int state) {
			if (mOfflineMapListener != null) {
				mOfflineMapListener.onGetOfflineMapState(type, state);
			}
		}
	}

	// set the offline map listener
	public void SetOfflineMapListener(OfflineMapManager.OfflineMapListener listener) {
		mOfflineMapListener = listener;
	}

	/**
	 * Has no already-initialized guard, so each call reloads the account and re-runs the three
	 * manager init calls on the existing objects. It links the user manager before the items
	 * manager, the reverse of initApplication. Its log printer is built with 1 where
	 * initApplication uses 0.
	 */
	public void initPushApplication() {
		if (mLogPrinter == null) {
			mLogPrinter = new LogPrinter(this, 1);
		}
		mLogPrinter.start();
		if (handler == null) {
			HandlerThread thread = new HandlerThread("mainapplication");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		mAccount = new User(); // get user account info!
		MyLocalAccount acc = new MyLocalAccount();
		acc.GetAccountInfo(this, mAccount, null);
		// Passes true, where initApplication passes false.
		mCoordinateType = MyMapManager.getCoordinateType(this, true);
		if (mWakeLockManager == null) {
			mWakeLockManager = new WakeLockManager(this);
		}
		if (mContentResolver == null) {
			mContentResolver = new MyContentResolver(this); // init db
		}
		if (mDebugInfoDB == null) {
			mDebugInfoDB = new DebugInfoDB(mContentResolver);
		}
		if (mUserSettingDB == null) {
			mUserSettingDB = new UserSettingDB(mContentResolver);
		}
		if (mUnProcessItemDB == null) {
			mUnProcessItemDB = new UnprocessedItemDB(mContentResolver);
		}
		if (mStaticLocMgr == null) {
			mStaticLocMgr = new StaticLocManager(this, mContentResolver, handler);
		}
		if (mChatMgr == null) {
			mChatMgr = new ChattingManager(this, mContentResolver,
					mStaticLocMgr, mUnProcessItemDB);
		}
		if (mNotifyPtsMgr == null) {
			mNotifyPtsMgr = new NotifyPointsManager(this, mContentResolver);
		}
		if (mItemsMgr == null) {
			mItemsMgr = new ItemsManager(this, mContentResolver, mChatMgr,
					handler);
		}
		if (mUserMgr == null) {
			mUserMgr = new UserManager(this, mContentResolver, mUserSettingDB,
					mChatMgr, mStaticLocMgr, mNotifyPtsMgr, handler);
		}
		mUserMgr.init(mItemsMgr);
		mItemsMgr.init(mUserMgr);
		mStaticLocMgr.init(mUserMgr, mItemsMgr);
		// Network State Receiver
		if (mNetworkStateReceiverForPushService == null) {
			mNetworkStateReceiverForPushService = new ConnectionChangeReceiverForPushService(); // network
																								// state
			// receiver
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(mNetworkStateReceiverForPushService, filter);
		}

	}

	/**
	 * Replaces the default handler for every thread in the process; TAG is appended to the log tag
	 * so crashes can be traced to the caller that installed it.
	 */
	public void SetUncaughtExceptionHandler(String TAG) {
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtHandler(TAG));
	}

	class MyUncaughtHandler implements Thread.UncaughtExceptionHandler {

		private String mTAG;

		public MyUncaughtHandler(String TAG) {
			mTAG = "UncaughtExceptionHandler_" + TAG;
		}

		/**
		 * A null throwable is ignored. Otherwise the top-level stack and one level of cause frames
		 * go to logcat and, when the printer exists, to the log file; then a toast is shown, the
		 * thread waits 3000 ms, and the process is killed.
		 */
		public void uncaughtException(Thread thread, final Throwable ex) {
			if (ex != null) {
				ex.printStackTrace();

				Log.e(mTAG, ex.toString());
				if (ex.getStackTrace() != null) {
					for (int i = 0; i < ex.getStackTrace().length; ++i) {
						StackTraceElement stEle = ex.getStackTrace()[i];
						Log.e(mTAG, "at " + stEle.toString());
					}
				}
				Throwable ec = ex.getCause();
				if (ec != null && ec.getStackTrace() != null) {
					Log.e(mTAG, "Caused by");
					for (int i = 0; i < ec.getStackTrace().length; ++i) {
						StackTraceElement stEle = ec.getStackTrace()[i];
						Log.e(mTAG, stEle.toString());
					}

				}
				// write log to file
				if (mLogPrinter != null) {
					mLogPrinter.P(mTAG, ex.toString());
					if (ex.getStackTrace() != null) {
						for (int i = 0; i < ex.getStackTrace().length; ++i) {
							StackTraceElement stEle = ex.getStackTrace()[i];
							mLogPrinter.P(mTAG, "at " + stEle.toString());
						}
					}
					if (ec != null && ec.getStackTrace() != null) {
						mLogPrinter.P(mTAG, "Caused by");
						for (int i = 0; i < ec.getStackTrace().length; ++i) {
							StackTraceElement stEle = ec.getStackTrace()[i];
							mLogPrinter.P(mTAG, stEle.toString());
						}

					}
				}
				// display a Toast
				new Thread("mainapplication") {
					public void run() {
						// Toast需要在Looper线程中运行
						Looper.prepare();
						Toast.makeText(
								MainApplication.this,
								MainApplication.this
										.getString(R.string.app_will_quit_by_exception),
								Toast.LENGTH_LONG).show();
						Looper.loop();
					}

				}.start();
				// sleep to wait the toast pop.
				try {
					// Gives the toast time to appear before the process ends.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// kill current process
				android.os.Process
						.killProcess(android.os.Process.myPid());
				// Runs only if killProcess has not already ended the process.
				System.exit(1);
			}
		}
	}

	/**
	 * Dereferences every store without null checks, so it needs initApplication to have run:
	 * mMyLocationDB and mMyLocationOfCell are created only there, and after initPushApplication
	 * alone they are still null. The cache and location-notify-status files are cleared after the
	 * databases.
	 */
	public void ClearDB() {
		mUserMgr.ClearUserDB();
		mItemsMgr.ClearItemsDB();
		mItemsMgr.ClearLocationDB();
		mChatMgr.ClearDB();
		mDebugInfoDB.ClearDB();
		mMyLocationDB.ClearDB();
		mNotifyPtsMgr.ClearDB();
		mMyLocationOfCell.ClearDB();
		mStaticLocMgr.ClearDB();
		mUnProcessItemDB.ClearUnprocessedItems();
		mUserSettingDB.ClearDB();
		// clear cache
		CacheFile.Clear(this);
		UserLocNotifyStatusFile.Clear(this);
	}

}
