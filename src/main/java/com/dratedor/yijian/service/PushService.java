package com.dratedor.yijian.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.ChatMessage;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyLocalAccount;
import com.dratedor.yijian.MyNotification;
import com.dratedor.yijian.TimeTickBCReceiverForPushService;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.SocketClient;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.User;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 这里面的debug打印很多,用于出问题时看log
public class PushService extends Service {

    private static final String TAG = "PushService";

    /**
     * Created by the first reLoad and restarted by later ones; SocketListener sets it to null when
     * the last error is mUserNotFound, so the next reLoad builds a new client. The binder methods
     * and onDestroy copy it to a local before the null check, so a concurrent reset cannot slip in
     * between the check and the call.
     */
    private SocketClient mSocketClient;
    /**
     * Only written by startMainService; it holds the intent last used to start MainService,
     * carrying the cached status as the "thread_status" extra.
     */
    private Intent mMainServiceIntent = null;
    private MainApplication mApp = null;

    /**
     * Set to true by onStop and onDestroy; every keeper thread started in onStartCommand loops on
     * it inside synchronized(mLocker), so it must be set before the notifyAll that wakes them.
     */
    private boolean bExit = false;
    /**
     * Static so the registration outlives a single service object and can be removed from the
     * static UnregisterTimeTickBroadcast; while it is non-null no second receiver is registered.
     */
    private static TimeTickBCReceiverForPushService mReceiver;

    /**
     * Monitor shared by the keeper threads (wait) and by onStop/onDestroy (notifyAll); it is
     * created in onCreate, which runs before any onStartCommand that uses it.
     */
    private Object mLocker;

    /**
     * Set in onCreate and not cleared anywhere in this class.
     */
    private static PushService instance = null;

    /**
     * Returns null until onCreate has run in this process.
     */
    public static PushService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent gets no binder, so nothing is bound.
        if (intent == null) {
            return null;
        }

        Log.i(TAG, "onBind");
        mApp.mLogPrinter.P(TAG, "onBind");
        mApp.mDebugInfoDB.P(TAG, "onBind");

        // The same stub object is handed to every client; its methods run on binder threads.
        return mRemotePushService;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true below asks the system to call onRebind when a client binds again later.
        Log.i(TAG, "onUnbind");
        mApp.mLogPrinter.P(TAG, "onUnbind");
        mApp.mDebugInfoDB.P(TAG, "onUnbind");

        // 删除所有监听
        try {
            // beginBroadcast takes a snapshot of the registered listeners, so unregistering while
            // walking it is allowed; the snapshot stays fixed until finishBroadcast. Any exception
            // is swallowed so unbinding always goes on to restart MainService.
            int N = mCallbackList.beginBroadcast();
            for (int i = 0; i < N; i++) {
                mCallbackList.unregister(mCallbackList.getBroadcastItem(i));
            }

            mCallbackList.finishBroadcast();
        }
        catch (Exception e) {
        }

        // Once the client has unbound, MainService is started again if it is not running.
        startMainService();

        Log.i(TAG, "onUnbind end");

        return true;
    }

    @Override
    public void onCreate() {
        // Set first so getInstance returns this object while the rest of setup runs.
        instance = this;

        // Every later step logs through mApp.mLogPrinter and mApp.mDebugInfoDB, so mApp must be
        // assigned before any of them.
        mApp = (MainApplication) this.getApplication();
        mApp.initPushApplication();
        mApp.SetUncaughtExceptionHandler(TAG);

        // Must exist before onStartCommand starts a keeper thread that synchronizes on it.
        mLocker = new Object();

        // Passing mApp matters: UnregisterTimeTickBroadcast is later called with mApp as well, and
        // a receiver must be unregistered on the same context it was registered on.
        RegisterTimeTickBroadcast(mApp);

        Log.i(TAG, "onCreate");
        mApp.mLogPrinter.P(TAG, "onCreate");
        mApp.mDebugInfoDB.P(TAG, "onCreate");

        super.onCreate();
    }

    /**
     * Replaces mApp.mAccount with a fresh User filled from locally stored account data; other code
     * holding the old object keeps the old values.
     */
    private void reLoad() {
        mApp.mAccount = new User();
        MyLocalAccount localAccount = new MyLocalAccount();
        localAccount.GetAccountInfo(this, mApp.mAccount, null);

        // First call (or after the client was dropped for mUserNotFound) creates the client with
        // the cached server address and starts it with the access token and a new SocketListener;
        // later calls only restart it with the possibly new token, keeping the same listener.
        if (mSocketClient == null) {
            mSocketClient = new SocketClient(CacheFile.GetServiceAdress(), mApp.mLogPrinter);
            mSocketClient.Start(mApp.mAccount.mAccessToken, new SocketListener());
        }
        else {
            mSocketClient.ReStart(mApp.mAccount.mAccessToken);
        }
    }

    /**
     * Does nothing when the cached MainService status equals 2; for any other value it checks the
     * running services and starts MainService only if it is absent. Example: status 0 and no
     * MainService in the list → MainService is started with thread_status 0; status 0 with
     * MainService already listed → nothing happens.
     */
    private void startMainService() {
        Log.i(TAG, "MainService Status " + CacheFile.GetMainServiceStatus(this));

        if (CacheFile.GetMainServiceStatus(this) != 2) {
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            // 获取正在运行的服务
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            boolean isServiceRunning = false;
            for (ActivityManager.RunningServiceInfo runningService : runningServices) {
                // Matches on the full class name; the loop keeps going after a match, which does
                // not change the result.
                if (MainService.class.getName().equals(runningService.service.getClassName())) {
                    isServiceRunning = true;
                }
            }

            if (!isServiceRunning) {
                Log.i(TAG, "start MainService");
                mApp.mLogPrinter.P(TAG, "start MainService");
                mApp.mDebugInfoDB.P(TAG, "start MainService");

                mMainServiceIntent = null;
                mMainServiceIntent = new Intent(PushService.this, MainService.class);
                // The status is read again here and sent so MainService receives the same cached
                // value that was checked above.
                mMainServiceIntent.putExtra("thread_status", CacheFile.GetMainServiceStatus(this));
                this.startService(mMainServiceIntent);

                Log.i(TAG, "Start main service ok");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including a restart by the system after the process was
        // killed.
        Log.i(TAG, "onStartCommand");
        mApp.mLogPrinter.P(TAG, "onStartCommand");
        mApp.mDebugInfoDB.P(TAG, "onStartCommand");

        // 确保主service在运行
        startMainService();

        // Reload happens after MainService is ensured, so the socket restart always uses the
        // account now stored on disk.
        reLoad();

        // This thread only parks on mLocker until bExit is set. A notify wakes every waiter; one
        // that finds bExit still false waits again.
        Thread t1 = new Thread("pushservice_onStartCommand") {
            @Override
            public void run() {
                synchronized (mLocker) {
                    while (!bExit) {
                        try {
                            mLocker.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // Each onStartCommand call starts one more keeper thread; several may be waiting on
        // mLocker at once, and all of them end together once bExit is true and notifyAll runs.
        t1.start();

        // 即便这个service被杀掉也要重启
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * Reached through the binder's Restart; it only reloads the account and restarts the socket,
     * without checking MainService or starting a keeper thread.
     */
    public void onRestart() {
        Log.i(TAG, "onRestart");
        mApp.mLogPrinter.P(TAG, "onRestart");
        mApp.mDebugInfoDB.P(TAG, "onRestart");

        reLoad();
    }

    /**
     * Called over IPC through Stop after the time-tick receiver is removed. It sets the exit flag,
     * wakes the waiting keeper threads and stops the service. The socket is closed in onDestroy.
     */
    public void onStop() {
        Log.i(TAG, "onStop");
        mApp.mLogPrinter.P(TAG, "onStop");
        mApp.mDebugInfoDB.P(TAG, "onStop");

        // Must be true before notifyAll, or woken threads would find it false and wait again.
        bExit = true;

        synchronized (mLocker) {
            // notifyAll wakes every keeper thread that was started.
            mLocker.notifyAll();
        }

        // stopSelf leads to onDestroy, which stops the socket.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mApp.mLogPrinter.P(TAG, "onDestroy");
        mApp.mDebugInfoDB.P(TAG, "onDestroy");

        bExit = true;

        synchronized (mLocker) {
            mLocker.notifyAll();
        }

        // Read once into a local so a concurrent reset by SocketListener cannot turn the check and
        // the call into a null dereference.
        final SocketClient socketClient = mSocketClient;
        if (socketClient != null) {
            socketClient.Stop();
        }

        super.onDestroy();
    }

    // 注册时间变化广播接收器
    public void RegisterTimeTickBroadcast(Context context) {
        // A non-null static receiver means one is already registered in this process, so repeated
        // onCreate calls do not register a second one.
        if (mReceiver == null) {
            Log.i(TAG, "TTAction BC start");

            // Guarded because this method is public and may be called before mApp or its printer
            // exist.
            if (mApp != null && mApp.mLogPrinter != null) {
                mApp.mLogPrinter.P(TAG, "TTAction BC start");
            }

            mReceiver = new TimeTickBCReceiverForPushService();
            // ACTION_TIME_TICK is sent once a minute and is delivered only to receivers registered
            // at runtime, which is why it is registered here rather than declared statically.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            context.registerReceiver(mReceiver, filter);
        }
    }

    // 注销时间变化广播接收器
    public static void UnregisterTimeTickBroadcast(Context context) {
        // Does nothing when no receiver is registered, so calling it twice is harmless.
        if (mReceiver != null) {
            // The application is looked up from the given context only for logging; it can be
            // called without a service instance.
            MainApplication app = (MainApplication) context.getApplicationContext();
            Log.i(TAG, "TTAction BC stop");

            if (app != null && app.mLogPrinter != null) {
                app.mLogPrinter.P(TAG, "TTAction BC stop");
            }

            // Unregisters on the given context; Stop passes mApp, the same context used for
            // registration in onCreate.
            context.unregisterReceiver(mReceiver);
            // Cleared so that a later onCreate registers a new receiver.
            mReceiver = null;
        }
    }

    /**
     * Binder returned by onBind; each method runs on the caller's binder thread and calls back
     * into this service's fields.
     */
    private IPushService.Stub mRemotePushService = new IPushService.Stub() {
        @Override
        public void Restart() {
            // Delegates to onRestart, which reloads the account and restarts the socket.
            onRestart();
        }

        @Override
        public void Stop() {
            // The tick receiver is removed before onStop so no tick arrives after the exit flag is
            // set.
            UnregisterTimeTickBroadcast(mApp);

            onStop();
        }

        @Override
        public void RegisterSocketListener(final IOnSocketListener onSocketListener) {
            Log.i(TAG, "RegisterSocketListener " + onSocketListener);
            mApp.mLogPrinter.P(TAG, "RegisterSocketListener");
            mApp.mDebugInfoDB.P(TAG, "RegisterSocketListener");

            // A null listener is ignored; RemoteCallbackList keys entries by binder, so
            // registering the same listener twice keeps one entry, and it drops an entry when the
            // listener's process dies.
            if (onSocketListener != null) {
                mCallbackList.register(onSocketListener);
            }
        }

        @Override
        public void UnRegisterSocketListener(final IOnSocketListener onSocketListener) {
            Log.i(TAG, "UnRegisterSocketListener " + onSocketListener);
            mApp.mLogPrinter.P(TAG, "UnRegisterSocketListener");
            mApp.mDebugInfoDB.P(TAG, "UnRegisterSocketListener");

            if (onSocketListener != null) {
                mCallbackList.unregister(onSocketListener);
            }
        }

        @Override
        public void ItemsDeleteAll(final IAcknowledge iAcknowledge) {
            final RemoteCallbackList<IAcknowledge> callbackList = new RemoteCallbackList<IAcknowledge>();

            if (iAcknowledge != null) {
                callbackList.register(iAcknowledge);
            }

            final SocketClient socketClient = mSocketClient;
            if (socketClient == null) {
                int N = callbackList.beginBroadcast();
                // N is 0 when no acknowledgement was given or its process has died;
                // finishBroadcast is still called to pair with beginBroadcast.
                if (N == 0) {
                    callbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        callbackList.getBroadcastItem(i).acknowledge(ServerApiError.mBadRequest, null);
                        // Unregistered right after replying so the list releases the binder and
                        // the acknowledgement fires only once.
                        callbackList.unregister(callbackList.getBroadcastItem(i));
                    }
                    catch (RemoteException e) {
                    }
                }

                callbackList.finishBroadcast();
            }
            else {
                socketClient.ItemsDeleteAll(new SocketClient.MyAcknowledge() {
                    @Override
                    public void acknowledge(final long errcode, final String errmsg) {
                        // Runs when SocketClient acknowledges, after this binder method has
                        // already returned, which is why callbackList is final and captured.
                        int N = callbackList.beginBroadcast();
                        if (N == 0) {
                            callbackList.finishBroadcast();
                            return;
                        }

                        for (int i = 0; i < N; i++) {
                            try {
                                callbackList.getBroadcastItem(i).acknowledge(errcode, errmsg);
                                callbackList.unregister(callbackList.getBroadcastItem(i));
                            }
                            catch (RemoteException e) {
                            }
                        }

                        callbackList.finishBroadcast();
                    }
                });
            }
        }

        @Override
        public void LocationUpdate(List<IMyLocation> lstIMyLocation, final IAcknowledge iAcknowledge) {
            final RemoteCallbackList<IAcknowledge> callbackList = new RemoteCallbackList<IAcknowledge>();
            if (iAcknowledge != null) {
                callbackList.register(iAcknowledge);
            }

            final SocketClient socketClient = mSocketClient;
            if (socketClient == null) {
                int N = callbackList.beginBroadcast();
                if (N == 0) {
                    callbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        // Without a socket the caller learns of failure only through this
                        // mBadRequest reply; with a null acknowledgement nothing is reported.
                        callbackList.getBroadcastItem(i).acknowledge(ServerApiError.mBadRequest, null);
                        callbackList.unregister(callbackList.getBroadcastItem(i));
                    }
                    catch (RemoteException e) {
                    }
                }

                callbackList.finishBroadcast();
            }
            else {
                // The same list object received over IPC is passed on; no validation of
                // coordinates happens here.
                socketClient.LocationUpdate(lstIMyLocation, new SocketClient.MyAcknowledge() {
                    @Override
                    public void acknowledge(final long errcode, final String errmsg) {
                        int N = callbackList.beginBroadcast();
                        if (N == 0) {
                            callbackList.finishBroadcast();
                            return;
                        }

                        for (int i = 0; i < N; i++) {
                            try {
                                callbackList.getBroadcastItem(i).acknowledge(errcode, errmsg);
                                callbackList.unregister(callbackList.getBroadcastItem(i));
                            }
                            catch (RemoteException e) {
                            }
                        }

                        callbackList.finishBroadcast();
                    }
                });
            }
        }

        @Override
        public void ChatSendText(final long messageId, String userId, String msg, long time, final IAcknowledge iAcknowledge) {
            final RemoteCallbackList<IAcknowledge> callbackList = new RemoteCallbackList<IAcknowledge>();
            if (iAcknowledge != null) {
                callbackList.register(iAcknowledge);
            }

            final SocketClient socketClient = mSocketClient;
            if (socketClient == null) {
                int N = callbackList.beginBroadcast();
                if (N == 0) {
                    callbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        callbackList.getBroadcastItem(i).acknowledge(ServerApiError.mBadRequest, null);
                        callbackList.unregister(callbackList.getBroadcastItem(i));
                    }
                    catch (RemoteException e) {
                    }
                }

                callbackList.finishBroadcast();
            }
            else {
                // The acknowledgement updates the stored message before replying to the caller, so
                // the stored status is already set when the caller hears back.
                socketClient.ChatSendText(userId, msg, time, new SocketClient.MyAcknowledge() {
                    @Override
                    public void acknowledge(final long errcode, final String errmsg) {
                        // Example: errcode equal to mOK → status 0 for messageId; any other
                        // errcode, such as mBadRequest → status 1.
                        if (errcode == ServerApiError.mOK) {
                            mApp.mChatMgr.UpdateOneMessageStatus(messageId, 0, null);
                        } else {
                            mApp.mChatMgr.UpdateOneMessageStatus(messageId, 1, null);
                        }

                        int N = callbackList.beginBroadcast();
                        if (N == 0) {
                            callbackList.finishBroadcast();
                            return;
                        }

                        for (int i = 0; i < N; i++) {
                            try {
                                callbackList.getBroadcastItem(i).acknowledge(errcode, errmsg);
                                callbackList.unregister(callbackList.getBroadcastItem(i));
                            }
                            catch (RemoteException e) {
                            }
                        }

                        callbackList.finishBroadcast();
                    }
                });
            }
        }
    };

    /**
     * Listeners of all bound clients; every SocketListener callback broadcasts to it.
     * beginBroadcast throws IllegalStateException if another broadcast on this list has not
     * finished, and the outer try/catch around each broadcast absorbs that, in which case that
     * event is not delivered.
     */
    final RemoteCallbackList<IOnSocketListener> mCallbackList = new RemoteCallbackList<IOnSocketListener>();

    /**
     * Instance passed to SocketClient.Start in reLoad. Each callback updates local state first and
     * then fans the event out to mCallbackList, so local stores and notifications are updated even
     * when no client is bound.
     */
    public class SocketListener implements SocketClient.OnSocketListener {
        @Override
        public void onConnect() {
            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    // Each listener has its own try so one dead client does not stop delivery to
                    // the others.
                    try {
                        mCallbackList.getBroadcastItem(i).onConnect();
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onError(final String error) {
            // Once the client has been dropped for mUserNotFound, later errors are not relayed.
            if (mSocketClient == null) {
                return;
            }

            // With mUserNotFound the client is stopped and released; the next reLoad creates a
            // fresh one with the then-stored token. The error is still relayed below.
            if (mSocketClient.GetLastError() == ServerApiError.mUserNotFound) {
                mSocketClient.Stop();
                mSocketClient = null;
            }
            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onError(error);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onException(final Exception ex) {
            if (mSocketClient == null) {
                return;
            }

            // The code is the exception object's hashCode, or 0 for a null exception, so it tells
            // instances apart rather than giving a kind of error.
            int errcode = 0;
            if (ex != null) {
                errcode = ex.hashCode();
            }

            // Same teardown rule as onError: after mUserNotFound the client is stopped and the
            // reference cleared.
            if (mSocketClient.GetLastError() == ServerApiError.mUserNotFound) {
                mSocketClient.Stop();
                mSocketClient = null;
            }
            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onException(errcode);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onDisconnect() {
            if (mSocketClient == null) {
                return;
            }

            // Here the reference is cleared on mUserNotFound without calling Stop on the client.
            if (mSocketClient.GetLastError() == ServerApiError.mUserNotFound) {
                mSocketClient = null;
            }
            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onDisconnect();
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onReconnect() {
            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onReconnect();
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onMustUpgrade() {
            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onMustUpgrade();
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        // 保存与服务器的时间差
        @Override
        public void onTimeDiffWithServer(final long lTimeDiffWithServer) {
            Log.i(TAG, "time diff with server " + lTimeDiffWithServer + "ms");

            // Stored on the application before relaying; UploadNotifyPoints later passes this
            // value to LocationAPI.
            mApp.lTimeDiffWithServer = lTimeDiffWithServer;

            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onTimeDiffWithServer(lTimeDiffWithServer);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onShareAddRequest(final String shareId, Request request) {
            try {
                ChatMessage chatMsg = new ChatMessage();
                if (mApp.mItemsMgr.AddOneRequestInShare(request, shareId, chatMsg)) {
                    if (chatMsg.content != null && !chatMsg.content.isEmpty()) {
                        MyNotification.ShowNotification(getApplicationContext(),
                                mApp.mUserMgr, mApp.mUnProcessItemDB, null, null, null, chatMsg.content, chatMsg.userID);
                    }

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    IRequest iRequest = new IRequest();
                    iRequest.Set(request);

                    for (int i = 0; i < N; i++) {
                        try {
                            // Each listener gets the request event first and then, if there is
                            // attached text, an onReciverText with the message's sender, type and
                            // time.
                            mCallbackList.getBroadcastItem(i).onShareAddRequest(shareId, iRequest);
                        }
                        catch (RemoteException e) {
                        }

                        // 同时转发附带的文本消息
                        if (chatMsg.content != null && chatMsg.content.length() != 0) {
                            try {
                                mCallbackList.getBroadcastItem(i).onReciverText(chatMsg.userID,
                                        chatMsg.content, chatMsg.msgType, chatMsg.time);
                            }
                            catch (RemoteException e) {
                            }
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onShareUpdateRequest(final String shareId, Request request) {
            try {
                ChatMessage chatMsg = new ChatMessage();
                if (mApp.mItemsMgr.UpdateOneRequestInShare(request, shareId, chatMsg)) {
                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    IRequest iRequest = new IRequest();
                    iRequest.Set(request);

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onShareUpdateRequest(shareId, iRequest);
                        }
                        catch (RemoteException e) {
                        }

                        // 同时转发附带的文本消息
                        if (chatMsg.content != null && chatMsg.content.length() != 0) {
                            try {
                                mCallbackList.getBroadcastItem(i).onReciverText(chatMsg.userID,
                                        chatMsg.content, chatMsg.msgType, chatMsg.time);
                            }
                            catch (RemoteException e) {
                            }
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onShareRemoveRequest(final String shareId, final String requestId) {
            try {
                ChatMessage chatMsg = new ChatMessage();
                if (mApp.mItemsMgr.DeleteOneRequestInShare(requestId, shareId, chatMsg)) {
                    if (chatMsg.content != null && !chatMsg.content.isEmpty()) {
                        MyNotification.ShowNotification(getApplicationContext(),
                                mApp.mUserMgr, mApp.mUnProcessItemDB, null, null, null, chatMsg.content, chatMsg.userID);
                    }

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onShareRemoveRequest(shareId, requestId);
                        }
                        catch (RemoteException e) {
                        }

                        // 同时转发附带的文本消息
                        if (chatMsg.content != null && chatMsg.content.length() != 0) {
                            try {
                                mCallbackList.getBroadcastItem(i).onReciverText(chatMsg.userID,
                                        chatMsg.content, chatMsg.msgType, chatMsg.time);
                            }
                            catch (RemoteException e) {
                            }
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onRequestAddShare(final String requestId, Share share) {
            try {
                ChatMessage chatMsg = new ChatMessage();
                if (mApp.mItemsMgr.AddOneShareInRequest(share, requestId, chatMsg)) {
                    if (chatMsg.content != null && !chatMsg.content.isEmpty()) {
                        MyNotification.ShowNotification(getApplicationContext(),
                                mApp.mUserMgr, mApp.mUnProcessItemDB, null, null, null, chatMsg.content, chatMsg.userID);
                    }

                    // 开启了关心点提醒且已知我的地址时，把我的当前位置加为关心的点
                    if (mApp.mUserMgr.GetUserNotifyState(share.mUser.mUserID, LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY)) {
                        if (mApp.mMyLocation != null && mApp.mMyLocation.addrStr != null
                                && !mApp.mMyLocation.addrStr.isEmpty()) {
                            Typedef.MyNotifyPoint caredPt = new Typedef.MyNotifyPoint();
                            // Two notify distances are recorded for this point, 1000 first and
                            // then 500.
                            caredPt.mNotifyDistances.add(1000);
                            caredPt.mNotifyDistances.add(500);
                            caredPt.mUserId = mApp.mAccount.mUserID;
                            caredPt.mStrAddr = mApp.mMyLocation.addrStr;
                            caredPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
                            // Fills caredPt.mGeoPoint, created with CoorType_WGS84, from
                            // mMyLocation.WGSPt through CoordTransform.
                            CoordTransform.convertGeoPt(mApp.mMyLocation.WGSPt, caredPt.mGeoPoint);

                            // Stored under the share owner's user ID, with false as the last
                            // argument, whereas UploadNotifyPoints passes true for its destination
                            // point.
                            mApp.mNotifyPtsMgr.AddNewNotifyPointSetByMe(share.mUser.mUserID, caredPt, false);
                        }
                    }

                    // 无论关心点推送是否打开，都要上传
                    UploadNotifyPoints("Push_service_onRequestAddShare", share);

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    // 通知监听对象
                    IShare iShare = new IShare();
                    iShare.Set(share);
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onRequestAddShare(requestId, iShare);
                        }
                        catch (RemoteException e) {
                        }

                        // 同时转发附带的文本消息
                        if (chatMsg.content != null && chatMsg.content.length() != 0) {
                            try {
                                mCallbackList.getBroadcastItem(i).onReciverText(chatMsg.userID,
                                        chatMsg.content, chatMsg.msgType, chatMsg.time);
                            }
                            catch (RemoteException e) {
                            }
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onRequestUpdateShare(String requestId, Share share) {
            try {
                ChatMessage chatMsg = new ChatMessage();
                if (mApp.mItemsMgr.UpdateOneShareInRequest(share, requestId, chatMsg)) {
                    UploadNotifyPoints("push_service_onRequestUpdateShare", share);

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    IShare iShare = new IShare();
                    iShare.Set(share);

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onRequestUpdateShare(requestId, iShare);
                        }
                        catch (RemoteException e) {
                        }

                        // 同时转发附带的文本消息
                        if (chatMsg.content != null && chatMsg.content.length() != 0) {
                            try {
                                mCallbackList.getBroadcastItem(i).onReciverText(chatMsg.userID,
                                        chatMsg.content, chatMsg.msgType, chatMsg.time);
                            }
                            catch (RemoteException e) {
                            }
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onRequestRemoveShare(String requestId, String shareId, int resultReqFDItem) {
            try {
                ChatMessage chatMsg = new ChatMessage();
                if (mApp.mItemsMgr.DeleteOneShareInRequest(shareId, requestId, resultReqFDItem, chatMsg)) {
                    if (chatMsg.content != null && !chatMsg.content.isEmpty()) {
                        MyNotification.ShowNotification(getApplicationContext(),
                                mApp.mUserMgr, mApp.mUnProcessItemDB, null, null, null, chatMsg.content, chatMsg.userID);
                    }

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onRequestRemoveShare(requestId, shareId, resultReqFDItem);
                        }
                        catch (RemoteException e) {
                        }

                        // 同时转发附带的文本消息
                        if (chatMsg.content != null && chatMsg.content.length() != 0) {
                            try {
                                mCallbackList.getBroadcastItem(i).onReciverText(chatMsg.userID,
                                        chatMsg.content, chatMsg.msgType, chatMsg.time);
                            }
                            catch (RemoteException e) {
                            }
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onReceiveShare(Share share) {
            try {
                int resultErr = mApp.mUnProcessItemDB.AddOneShareNeedPro(share);
                if (resultErr == 0) {
                    // The share goes in the share slot of ShowNotification; the other item slots
                    // are null.
                    MyNotification.ShowNotification(getApplicationContext(),
                            mApp.mUserMgr, mApp.mUnProcessItemDB, share, null, null, null, null);

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    IShare iShare = new IShare();
                    iShare.Set(share);

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onReceiveShare(iShare);
                        }
                        catch (RemoteException e) {
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onReceiveRequest(Request request) {
            try {
                int resultErr = mApp.mUnProcessItemDB.AddOneRequestNeedPro(request);
                if (resultErr == 0) {
                    MyNotification.ShowNotification(getApplicationContext(),
                            mApp.mUserMgr, mApp.mUnProcessItemDB, null, request, null, null, null);

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    IRequest iRequest = new IRequest();
                    iRequest.Set(request);

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onReceiveRequest(iRequest);
                        }
                        catch (RemoteException e) {
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onAddFriend(User user) {
            // A null user or a missing or empty user ID is dropped silently, and nothing is
            // relayed when AddOneUser returns false.
            if (user != null && user.mUserID != null && !user.mUserID.isEmpty()) {
                if (mApp.mUserMgr.AddOneUser(user, null)) {
                    try {
                        int N = mCallbackList.beginBroadcast();
                        if (N == 0) {
                            mCallbackList.finishBroadcast();
                            return;
                        }

                        for (int i = 0; i < N; i++) {
                            try {
                                // A new IUser is built for each listener rather than shared.
                                IUser iUser = new IUser();
                                iUser.Set(user);

                                mCallbackList.getBroadcastItem(i).onAddFriend(iUser);
                            }
                            catch (RemoteException e) {
                            }
                        }

                        mCallbackList.finishBroadcast();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public void onUpdateLocation(final String userId, List<IMyLocation> iMyLocList) {
            if (iMyLocList != null && userId != null) {
                for (IMyLocation iMyLocation : iMyLocList) {
                    if (MapUtil.isCoordValid(iMyLocation.lat, iMyLocation.lon)) {
                        MyGeoPoint myGeoPoint = new MyGeoPoint(iMyLocation.lat, iMyLocation.lon, Typedef.CoorType_WGS84, null);

                        if (mApp != null && mApp.mLogPrinter != null) {
                            mApp.mLogPrinter.P(TAG, "\u7528\u6237ID_" + userId + "_\u7ecf\u5ea6_" + myGeoPoint.dGeoPtLon + "_\u7eac\u5ea6_" + myGeoPoint.dGeoPtLat);
                        }
                    }
                }
            }

            try {
                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onUpdateLocation(userId, iMyLocList);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        // 0:离线1:在线
        @Override
        public void onUserOnlineStatus(String userId, int bOnline) {
            // The local user is updated only if known; listeners are told in any case.
            try {
                User user = mApp.mUserMgr.GetUserFromID(userId);
                if (user != null) {
                    // Any value other than 0 counts as online; example: 1 → mIsOffline false, 0 →
                    // mIsOffline true.
                    user.mIsOffline = (bOnline == 0);
                    mApp.mUserMgr.UpdateOneUser(user, false);
                }

                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onUserOnlineStatus(userId, bOnline);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onActivities(Map<String, Share> shareMap, Map<String, Request> requestMap) {
            try {
                mApp.mItemsMgr.RefreshItemsFromServer(shareMap, requestMap);

                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                Map<String,IShare> iShareMap = new HashMap<String,IShare>();
                for (Share share : shareMap.values()) {
                    IShare iShare = new IShare();
                    iShare.Set(share);
                    iShareMap.put(iShare.mShareID, iShare);
                }

                Map<String,IRequest> iRequestMap = new HashMap<String,IRequest>();
                for (Request request : requestMap.values()) {
                    IRequest iRequest = new IRequest();
                    iRequest.Set(request);
                    iRequestMap.put(iRequest.mRequestID, iRequest);
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onActivities(iShareMap, iRequestMap);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onFriends(Map<String, User> friendsMap) {
            try {
                mApp.mUserMgr.RefreshUsersFromServer(friendsMap);

                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                Map<String,IUser> iFriendsMap = new HashMap<String,IUser>();
                for (String strUserID : friendsMap.keySet()) {
                    User user = friendsMap.get(strUserID);
                    IUser iUser = new IUser();
                    iUser.Set(user);
                    iFriendsMap.put(strUserID, iUser);
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onFriends(iFriendsMap);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onFriendsOnlineStatus(Map<String, Long> friendOnlineMap) {
            try {
                // Each user's online value of 0 marks them offline and any other value online;
                // example: {"a": 0, "b": 3} → a offline, b online. Unknown users are skipped, and
                // listeners get the original map.
                for (String strUserID : friendOnlineMap.keySet()) {
                    Long beOnline = friendOnlineMap.get(strUserID);

                    User user = mApp.mUserMgr.GetUserFromID(strUserID);
                    if (user != null) {
                        user.mIsOffline = (beOnline == 0);
                        mApp.mUserMgr.UpdateOneUser(user, false);
                    }
                }

                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onFriendsOnlineStatus(friendOnlineMap);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onDeleteFriend(String userId) {
            try {
                // The user is removed from the local database before listeners hear of it.
                mApp.mUserMgr.RemoveOneUserInDB(userId);

                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onDeleteFriend(userId);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onReceiveText(String userId, String msg, Date dateTime) {
            // dateTime is read here, outside the try, so it must be non-null.
            Log.i(TAG, "onReceiveText" +dateTime.getTime());

            try {
                // Stored as a text message from a friend with status SEND_OK, using the sender's
                // time in milliseconds.
                mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr, userId, ChatMessage.OWNER_FRIEND,
                        ChatMessage.MSG_TYPE_TEXT, msg, dateTime.getTime(),
                        ChatMessage.SEND_OK, true, true);

                MyNotification.ShowNotification(getApplicationContext(), mApp.mUserMgr,
                        mApp.mUnProcessItemDB, null, null, null, msg, userId);

                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        // Relayed with MSG_TYPE_TEXT and the same millisecond time used for
                        // storage.
                        mCallbackList.getBroadcastItem(i).onReciverText(userId, msg,
                                ChatMessage.MSG_TYPE_TEXT, dateTime.getTime());
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onReceiveStaticLocation(StaticLocation staticLocation) {
            Log.i(TAG, "onReceiveStaticLocation");

            try {
                if (staticLocation != null) {
                    if (mApp.mStaticLocMgr.AddOneStaticLoc(staticLocation)) {
                        mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr, staticLocation.mUser.mUserID,
                                ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_LOC,
                                staticLocation.mStaticLocID, System.currentTimeMillis(),
                                ChatMessage.SEND_OK,
                                true, true);
                    }

                    MyNotification.ShowNotification(getApplicationContext(), mApp.mUserMgr,
                            mApp.mUnProcessItemDB, null, null, staticLocation, null, null);

                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    IStaticLocation iStaticLocation = new IStaticLocation();
                    iStaticLocation.Set(staticLocation);

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onReceiveStaticLocation(iStaticLocation);
                        }
                        catch (RemoteException e) {
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        @Override
        public void onStaticLocationAddFollower(String strLocPointID, User user) {
            Log.i(TAG, "onStaticLocationAddFollower");

            try {
                StaticLocation staticLocation = mApp.mStaticLocMgr.GetLocPointFromLocID(strLocPointID);
                if (staticLocation != null) {
                    User userTmp = mApp.mUserMgr.GetUserFromID(user.mUserID);
                    if (userTmp == null) {
                        mApp.mUserMgr.AddOneUser(user, null);
                    }
                    else {
                        userTmp.mIsOffline = user.mIsOffline;
                        userTmp.mUserNickName = user.mUserNickName;
                        mApp.mUserMgr.UpdateOneUser(userTmp, false);
                    }

                    // The chat entry, owned by me and carrying the location ID with the location's
                    // creation time, is added only if no message for this user and location
                    // exists, so repeated follow events do not add duplicates.
                    if (!mApp.mChatMgr.isStaticLocExistInChatMsg(user.mUserID, staticLocation.mStaticLocID)) {
                        mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr, user.mUserID,
                                ChatMessage.OWNER_ME, ChatMessage.MSG_TYPE_LOC,
                                staticLocation.mStaticLocID, staticLocation.mCreateTime.getTime(),
                                ChatMessage.SEND_OK,
                                false, true);
                    }

                    // 通知监听对象
                    int N = mCallbackList.beginBroadcast();
                    if (N == 0) {
                        mCallbackList.finishBroadcast();
                        return;
                    }

                    IUser iUser = new IUser();
                    iUser.Set(user);

                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onStaticLocationAddFollower(strLocPointID, iUser);
                        }
                        catch (RemoteException e) {
                        }
                    }

                    mCallbackList.finishBroadcast();
                }
            }
            catch (Exception e) {
            }
        }

        // 保存关心的点，需要时把分享的目的地也加为提醒点
        @Override
        public void onReceiveCaredPoints(String userId, String shareId, boolean bAddReceiverDestination,
                                         List<Typedef.MyNotifyPoint> lstCaredPoints, List<MyPoiInfo> lstSystemMarkPoints) {
            Typedef.MyNotifyPoint destination = null;
            if (bAddReceiverDestination) {
                Share share = mApp.mItemsMgr.GetShareFromShareID(shareId);
                if (share != null) {
                    if (share.mDestPt != null && share.mDestName != null && !share.mDestName.isEmpty()) {
                        destination = new Typedef.MyNotifyPoint();
                        // Distances are added as 500 then 1000; mUserId is left unset on this
                        // point.
                        destination.mNotifyDistances.add(500);
                        destination.mNotifyDistances.add(1000);

                        destination.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
                        CoordTransform.convertGeoPt(share.mDestPt, destination.mGeoPoint);
                        destination.mStrAddr = share.mDestName;
                    }
                }
            }

            // Skipped when the notify point manager does not exist.
            if (mApp.mNotifyPtsMgr != null) {
                mApp.mNotifyPtsMgr.AddNotifyPoints(userId, shareId, destination, lstCaredPoints, lstSystemMarkPoints);
            }
        }

        /**
         * With a destination on the share, a WGS84 point for the share owner is built and, if that
         * point already exists, the method returns early with no delete and no upload. Otherwise
         * the point is added, then DeleteDestinationsFromUser runs for the owner and the points
         * are uploaded through a new LocationAPI using the access token and the stored time
         * offset. A share without a destination goes straight to the delete and upload.
         */
        public void UploadNotifyPoints(String strTag, Share share) {
            if (share.mDestPt != null && share.mDestName != null && !share.mDestName.isEmpty()) {
                Typedef.MyNotifyPoint des = new Typedef.MyNotifyPoint();
                des.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
                des.mStrAddr = share.mDestName;
                des.mUserId = share.mUser.mUserID;
                des.mNotifyDistances.add(500);
                des.mNotifyDistances.add(1000);
                CoordTransform.convertGeoPt(share.mDestPt, des.mGeoPoint);

                // The two true flags passed here and the true passed to AddNewNotifyPointSetByMe
                // below are kept as they stand.
                if (mApp.mNotifyPtsMgr.isNotifyPointExist(share.mUser.mUserID, des, true, true)) {
                    return;
                }

                mApp.mNotifyPtsMgr.AddNewNotifyPointSetByMe(share.mUser.mUserID, des, true);
            }

            mApp.mNotifyPtsMgr.DeleteDestinationsFromUser(share.mUser.mUserID, true);
            // A new LocationAPI is built per call with the cached server address.
            LocationAPI locApi = new LocationAPI(CacheFile.GetServiceAdress(), mApp);
            locApi.UploadNotifyLocation(strTag, mApp.mAccount.mAccessToken, mApp.mNotifyPtsMgr,
                    mApp.mUserMgr, share.mUser.mUserID, share.mShareID, mApp.lTimeDiffWithServer);
        }

        @Override
        public void onReceiveLocationNotify(String userId, String msg, long time) {
            if (mApp.mLogPrinter != null) {
                mApp.mLogPrinter.P(TAG, "\u6536\u5230\u4f4d\u7f6e\u63d0\u9192_" + msg);
            }

            try {
                // An exception here, in the notification or in the relay is swallowed, so later
                // steps may be skipped without any report.
                mApp.mChatMgr.AddOneMessageToDB(mApp.mUserMgr, userId, ChatMessage.OWNER_SYS,
                        ChatMessage.MSG_TYPE_INFO, msg, time,
                        ChatMessage.SEND_OK, true, true);

                MyNotification.ShowNotification(getApplicationContext(), mApp.mUserMgr,
                        mApp.mUnProcessItemDB, null, null, null, msg, userId);

                int N = mCallbackList.beginBroadcast();
                if (N == 0) {
                    mCallbackList.finishBroadcast();
                    return;
                }

                for (int i = 0; i < N; i++) {
                    try {
                        mCallbackList.getBroadcastItem(i).onReciverText(userId, msg,
                                ChatMessage.MSG_TYPE_INFO, time);
                    }
                    catch (RemoteException e) {
                    }
                }

                mCallbackList.finishBroadcast();
            }
            catch (Exception e) {
            }
        }
    }
}
