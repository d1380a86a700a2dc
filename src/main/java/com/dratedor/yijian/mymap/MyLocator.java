/*
 * Collects location fixes from a GPS source and a network locator, converts each accepted fix into
 * the coordinate systems selected by a bit mask, and pushes it to listeners registered by tag.
 * start launches both sources plus a repeating two-minute watchdog that restarts GPS. Each GPS fix
 * resets that watchdog, and each non-null fix also stops the network locator and retunes the GPS
 * request interval from speed. A GPS status loss schedules the network locator for 60 s later. The
 * latest accepted fix is kept in mCurReceiveLocation, seeded from the local database by
 * initLocator and handed to each new listener, while a Handler message can instead drive a
 * synthetic track.
 */
package com.dratedor.yijian.mymap;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.Database.MyLocationOfCell;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MyLocator {
    private static final String TAG = "MyLocator";

    private static final int TWO_MINUTES = 2 * 60 * 1000;	//2分钟
    public final int WEAK_GPSNUM = 5;				//有5颗GPS星时
    /**
     * Applied by testIfCurPointValid as distance per second, and only when the two fixes are at
     * most 60 s apart.
     */
    private static final int INVALID_SPEED = 25;			//25m/s的速度认为不可能
    private static final int MAX_RECV_REVGEO_INTERVAL = 20000; // 超过20s未收到反编码结果
    /**
     * Serves as both the first delay and the period of the GPS watchdog, so without a fix the
     * first restart comes 120000 ms after the timer is created.
     */
    private static final int MAX_RECV_GPS_LOC_INTERVAL = TWO_MINUTES; // 超过2分钟未收到Gps点, 认为Gps不可用
    private static final int MAX_DISTANCE_WITH_SAME_ADDRDESC = 20; //相邻轨迹点相差20m以内，不更新地址描述
    /**
     * Used as the GPS request interval at start, on each watchdog restart and in requestLocation,
     * and as the fallback when the optimizer returns 0 or less.
     */
    private static final int MIN_REQ_LOCATION_INTERVAL = 1000; //client端支持最小的请求GPS点的周期
    private static final int INTERVAL_BETWEEN_REQ_REVGEO	= 20000; //20s请求一次反地址描述
    private static final int NUMOF_RECENT_SPEED_FOR_CALC_REQINTERVAL = 1; //取最近1个速度作为计算请求周期的参考
    private static final int DISTANCE_BETWEEN_RECV_LOC	= 0; //距离上一轨迹点的距离阈值
    /**
     * The only message code mHandler reacts to; each such message produces one synthetic fix.
     */
    private static final int FAKE_REQUEST_LOC = 1; //模拟定位

    /**
     * True while stopped; start and stop check and flip it under the object lock, so repeated
     * calls to either are no-ops.
     */
    private boolean bLocatorStop;
    private int mCoorType;	//坐标类型：mCoorType = 0x0001 --- Wgs84
                            // mCoorType = 0x0002 --- Gcj02
                            // mCoorType = 0x0004 --- Bd09
                            // mCoorType = 0x0007 --- 同时计算三种坐标系的坐标

    private long lReqLocInterval; //requestLocation的时间间隔, 按速度调整, 即时起效
    /**
     * Not assigned in this class, so every GPS request passes the default 0f.
     */
    private float fMinDistance; //requestLocation的最小距离
    private long lLastReqReverseCodeTime; //上次请求反编码的时间
    /**
     * Read only to log the gap between GPS fixes; it starts at 0, so the first logged gap equals
     * the current epoch millis.
     */
    private long lLastReceiveGPSLocTime; //上次收GPS点的时间

    private MainApplication mApp;
    private Handler mHandler;	//模拟定位使用的handler

    private GpsLocator mGpsLocator;
    private BaiduNetworkLocator mNetworkLocator;

    private MyGpsLocListener mGPSLocListener;
    private MyNetworkLocListener myNetworkLocListener;
    /**
     * Keyed by caller tag, so registering the same tag again replaces its listener; every entry is
     * called for each broadcast fix.
     */
    private ConcurrentHashMap<String, MyLocationListener> mLocationListenerMap;

    /**
     * Handler on the HandlerThread built by StartReqLocThread; stop and destroy quit its looper
     * and reset it to null.
     */
    private Handler mThreadHandler;

    private MyLocation mCurReceiveLocation; //上一个测位点(无论收GPS还是NETWORK的点都作为上一个点)
    private MyLocationDB myLocationDB;
    private MyLocationOfCell myLocationOfCell;

    /**
     * Counts watchdog restarts since the last GPS fix or stop; at 3 the watchdog gives up and
     * starts network location instead.
     */
    private int nRestartGpsCount; // 重启GPS的次数, 用于GPS "假死"的判断

    private LocatorOptimizer mLocatorOptimizer; // 请求GPS点优化的类
    /**
     * Null when no watchdog is scheduled; created and cleared only inside the "RecvGPSTimer" lock.
     */
    private Timer mRecvGpsLocTimer;
    /**
     * One-shot timer that starts the network locator 60 s after GPS reports itself unavailable.
     */
    private Timer mStartNetWorkTimer;

    private String mCurCity;
    /**
     * Step counter for the synthetic track; its parity picks the speed and its value modulo 4
     * picks the direction.
     */
    private long m_lCount = 0;
    private MyGeoPoint mCurrentMyGeoPoint = new MyGeoPoint(39.095464, 117.136349, Typedef.CoorType_WGS84, null);		// 模拟定位起点

    private MyLocation myLocation = null;

    public String GetCurCity() {
        return mCurCity;
    }
    /**
     * Only persists the name; mCurCity is not changed, so GetCurCity keeps returning the value
     * read in initLocator.
     */
    public void SaveCurCity( String strCity) {if (myLocationDB != null)  myLocationDB.SaveCity(strCity); }
    public MyLocation GetLastLocation() { return mCurReceiveLocation; } //不判断是否有效了

    /**
     * Builds the database helpers and both location sources and wires their callbacks to the inner
     * listeners; nothing runs until start, and mCoorType stays 0, so no coordinates are converted,
     * until initLocator sets it.
     */
    public MyLocator(Context context, MyContentResolver mContentResolver, MyMapManager myMapManager) {
        super();
        mApp = (MainApplication) context.getApplicationContext();

        myLocationDB = new MyLocationDB(mContentResolver);
        myLocationOfCell = new MyLocationOfCell(mContentResolver);
        mLocatorOptimizer = new LocatorOptimizer();
        lReqLocInterval = MIN_REQ_LOCATION_INTERVAL;
        bThreadStop = true;
        bLocatorStop = true;
        mThreadHandler = null;

        mCurReceiveLocation = null;

        //Gps
        mGpsLocator = new GpsLocator(context);
        mGPSLocListener = new MyGpsLocListener();
        mGpsLocator.setOnGPSLocationListener(mGPSLocListener);

        mLocationListenerMap = new ConcurrentHashMap<>();

        //Networkloc
        mNetworkLocator = new BaiduNetworkLocator(context);
        myNetworkLocListener = new MyNetworkLocListener();
        mNetworkLocator.setOnNetworkLocListener(myNetworkLocListener);

        mRecvGpsLocTimer = null;
        mStartNetWorkTimer = null;
        nRestartGpsCount = 0;

        //模拟定位
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FAKE_REQUEST_LOC:
                        fakeRequestLocation();
                        break;
                    default:break;
                }
            }
        };
    }

    /**
     * Passes 60000 to the network locator and stores the coordinate mask used for every later
     * conversion. A nonzero return from GetLatestPoint means no stored point, which leaves
     * mCurReceiveLocation null so new listeners get no initial fix.
     */
    public void initLocator(int CoorSystemType) {
        mNetworkLocator.initLocator(60000);
        mCoorType = CoorSystemType;

        //上一个点和当前轨迹点都从本地数据库取最后的点
        mCurReceiveLocation = new MyLocation();
        if (myLocationDB.GetLatestPoint(mCurReceiveLocation) != 0)
            mCurReceiveLocation = null;
        mCurCity = myLocationDB.GetCity();
    }

    /**
     * Asks both sources for new fixes without waiting and returns the last accepted fix, which may
     * be null; the new fixes arrive later through the listener callbacks.
     */
    public MyLocation requestLocation() {
        if (null != mApp.mLogPrinter)
            mApp.mLogPrinter.P(TAG, "GPS周期" + "_" + MIN_REQ_LOCATION_INTERVAL);

        mGpsLocator.requestLocationUpdates(MIN_REQ_LOCATION_INTERVAL, fMinDistance);
        mNetworkLocator.requestLocation();
        return mCurReceiveLocation;
    }

    /**
     * Schedules the repeating watchdog only if none exists; the second null check inside the lock
     * stops two callers from both creating a timer, though a TimerTask may be built and then
     * discarded.
     */
    private void StartMonitorRecvGPSTimerTask() {
        mApp.mLogPrinter.P(TAG, "Create RecvGps Timer Task");

        if ( mRecvGpsLocTimer == null)
        {
            TimerTask mTask = new TimerTask() {
                @Override
                public void run() {
                    // 重启3次后仍收不到GPS点, 或GPS已关闭, 改用网络定位
                    if (nRestartGpsCount >= 3
                            || mApp.mGpsStatus == GpsStatus.CLOSED) {
                        mApp.mLogPrinter.P(TAG, "Restart GPS for "
                                + nRestartGpsCount + " times, not restart");
                        // cancel ends only this task; mRecvGpsLocTimer stays non-null, so no new
                        // watchdog is scheduled until StopMonitorRecvGPSTimerTask clears it.
                        cancel();
                        nRestartGpsCount = 0;
                        // Example with no GPS fix: restarts at 2, 4 and 6 minutes raise the count
                        // to 3, so at 8 minutes the network locator starts instead.
                        mNetworkLocator.start();
                        return;
                    }

                    if (null != mGpsLocator) {
                        if (null != mApp.mLogPrinter)
                            mApp.mLogPrinter.P(TAG, "重启GPS" + "," + "周期" + "_" + MIN_REQ_LOCATION_INTERVAL);

                        mGpsLocator.Restart(MIN_REQ_LOCATION_INTERVAL, fMinDistance);
                        nRestartGpsCount++;
                        mApp.mLogPrinter.P(TAG, "Restart GPS, count = " + nRestartGpsCount);
                    }
                }
            };
            synchronized ("RecvGPSTimer") {
                if (mRecvGpsLocTimer == null) {
                    mRecvGpsLocTimer = new Timer(true); // daemon
                    mRecvGpsLocTimer.schedule(mTask, MAX_RECV_GPS_LOC_INTERVAL, MAX_RECV_GPS_LOC_INTERVAL);
                }
            }
        }
    }

    /**
     * Also resets the restart count, so the next watchdog counts its restarts from zero.
     */
    private void StopMonitorRecvGPSTimerTask()
    {
        synchronized("RecvGPSTimer")
        {
            if (mRecvGpsLocTimer != null)
            {
                mRecvGpsLocTimer.cancel();
                mRecvGpsLocTimer = null;
            }
            nRestartGpsCount = 0;
        }
    }

    /**
     * Schedules one network-locator start 60 s later unless one is pending; after it fires, the
     * field stays set until StopNetWorkLocatorTimerTask clears it, which blocks further
     * scheduling.
     */
    private void StartNetWorkLocatorTimerTask()
    {
        mApp.mLogPrinter.P(TAG, "Start NetWork locator Timer Task");

        if ( mStartNetWorkTimer == null){
            TimerTask mTask = new TimerTask() {
                @Override
                public void run() {
                    mNetworkLocator.start();
                }
            };

            synchronized ("StartNetWorkLocTimer")
            {
                if (mStartNetWorkTimer == null) {
                    mStartNetWorkTimer = new Timer(true);
                    mStartNetWorkTimer.schedule(mTask, 60*1000); // 60s
                }
            }
        }
    }

    private void StopNetWorkLocatorTimerTask()
    {
        synchronized ("StartNetWorkLocTimer")
        {
            if (mStartNetWorkTimer != null)
            {
                mStartNetWorkTimer.cancel();
                mStartNetWorkTimer = null;
            }
        }
    }

    /**
     * Advances the synthetic point one step and delivers it straight to the listeners, skipping
     * the type filtering in UpdateLocation.
     */
    public void fakeRequestLocation() {
        m_lCount++;		// 1 - infinite

        float fValidSpeed = 50;		// km/h
        double fOutPtRadio = 0.01;

        // 50km/h 与 100km/h 交替
        float fSpeed = fValidSpeed * (m_lCount % 2 + 1);
        // At 100 km/h this is about 0.0278 km; the coordinate shift below is that times 0.01,
        // about 0.000278 degrees.
        float fDistance = fSpeed / 3600;	// 每秒移动的距离, km

        // determine direction
        int nDirection = (int) (m_lCount % 4);
        switch (nDirection) {
            case 0: // south
                mCurrentMyGeoPoint.dGeoPtLat -= fDistance * fOutPtRadio;
                break;
            case 1: // east
                mCurrentMyGeoPoint.dGeoPtLon += fDistance * fOutPtRadio;
                break;
            case 2: // south
                mCurrentMyGeoPoint.dGeoPtLat -= fDistance * fOutPtRadio;
                break;
            case 3: // west
                mCurrentMyGeoPoint.dGeoPtLon -= fDistance * fOutPtRadio;
                break;
            default:
                break;
        }

        //模拟定位点
        myLocation = new MyLocation();
        myLocation.speed = fSpeed;
        myLocation.WGSPt = new MyGeoPoint(mCurrentMyGeoPoint.dGeoPtLat, mCurrentMyGeoPoint.dGeoPtLon, Typedef.CoorType_WGS84, null);
        // CalcCoorBasedOnDiffTypes finds its source point only when coorType equals exactly one
        // flag.
        myLocation.coorType =  myLocation.coorType | Typedef.CoorType_WGS84;

        SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        Date curDate = new Date();
        // Epoch seconds modulo 100000, so ids repeat about every 27.8 hours.
        myLocation.id = (int)(curDate.getTime() / 1000 % 100000);
        // Kilometres to metres, truncated; a 100 km/h step gives 27.
        myLocation.distanceToLastPoint = (long) (fDistance * 1000.0F); // m
        myLocation.locType = 61;
        myLocation.time = sdfDateFormat.format(curDate);
        myLocation.currentReqInterval = lReqLocInterval;

        mCurReceiveLocation = myLocation;
        CalcCoorBasedOnDiffTypes(myLocation, mCoorType);

        for (MyLocationListener mMyLocationListener : mLocationListenerMap.values()) {
            if ( mMyLocationListener != null )
                mMyLocationListener.onReceiveLocation( myLocation );
        }
    }

    public boolean IsLocating() {
        return !bLocatorStop;
    }

    /**
     * Does nothing if already running; otherwise starts GPS at the minimum interval, arms the
     * watchdog and runs network location in parallel until the first non-null GPS fix stops it.
     */
    public synchronized void start() {
        if (bLocatorStop) {
            Log.i(TAG, "Locator Start");
            mApp.mLogPrinter.P(TAG, "Locator Start");

            Log.i(TAG, "Start request GPS location");
            mApp.mLogPrinter.P(TAG, "Start request GPS location");
            if (null != mApp.mLogPrinter)
                mApp.mLogPrinter.P(TAG, "启动GPS" + "," + "周期" + "_" + lReqLocInterval);
            mGpsLocator.start(MIN_REQ_LOCATION_INTERVAL, fMinDistance);
            StartMonitorRecvGPSTimerTask();
            mNetworkLocator.start();
            bLocatorStop = false;
        }
    }

    /**
     * Cancels both timers as well as the sources, so no pending task restarts GPS or network
     * location after stopping.
     */
    public synchronized void stop() {
        if (!bLocatorStop) {
            mGpsLocator.stop();
            StopNetWorkLocatorTimerTask();
            StopMonitorRecvGPSTimerTask();
            mNetworkLocator.stop();
            bLocatorStop = true;
            Log.i(TAG, "Locator Stop");
            mApp.mLogPrinter.P(TAG, "Locator Stop");

            if (mThreadHandler != null) {
                mThreadHandler.getLooper().quit();
                mThreadHandler = null;
            }
        }
    }

    /**
     * Only quits the request thread's looper; the sources and timers keep running unless stop was
     * called.
     */
    public void destroy() {
        if (mThreadHandler != null) {
            mThreadHandler.getLooper().quit();
            mThreadHandler = null;
        }
    }

    /**
     * Accepts only locType 61, 161 and 68; && binds tighter than ||, so the test reads null or
     * (not 61 and not 161 and not 68).
     */
    private void UpdateLocation(MyLocation myLocation) {
        if (myLocation == null || myLocation.locType != 61
                && myLocation.locType != 161
                && myLocation.locType != 68) {
            mApp.mLogPrinter.P(TAG, "Receive invalid location type = " + (myLocation == null ? "null" : myLocation.locType));
            return;
        }

        //A.把点的坐标信息都转换
        CalcCoorBasedOnDiffTypes(myLocation, mCoorType);

        // Overwrites whatever the source set, so every received fix carries -1 as distance and 0
        // as receive interval.
        myLocation.distanceToLastPoint = -1;
        myLocation.currentRecvLocInterval = 0;

        //B.记录位置信息
        // 策略:
        // 1 如果收到GPS点，不管精度多好，都要更新到显示界面上
        // 2 如果收到网络定位的点，根据精度进行处理：
        //      a.	如果精度小于1000m，更新到显示界面上
        //      b. 	如果精度不小于1000m或为0，则不更新到显示界面，只记录到单独的数据库中
        // 3 类型为68的点不更新到显示界面，只记录到单独的数据库中
        if (myLocation.locType == 61) {
            mCurReceiveLocation = myLocation;
        }
        else {
            // Example: a 161 fix with Radius 1500 or 0 goes only to the cell database, while
            // Radius 300 becomes current and is broadcast; type 68 is never broadcast.
            if (myLocation.locType == 68
                    || myLocation.locType == 161 && ((myLocation.Radius >= 1000) || (myLocation.Radius == 0))) {
                mApp.mLogPrinter.P(TAG, "Receive invalid loc, type = " + myLocation.locType + ",Radius = "
                        + myLocation.Radius);
                myLocationOfCell.AddNewPoint(myLocation);
                return;
            }
            mCurReceiveLocation = myLocation;
        }

        for (MyLocationListener mMyLocationListener : mLocationListenerMap.values()) {
            if ( mMyLocationListener != null )
                mMyLocationListener.onReceiveLocation( myLocation );
        }
    }

    /**
     * Checks implied speed only when the fixes are at most 60 whole seconds apart. Example: 600
     * over 20 s is 30, above 25, so false; the same distance over 61 s is not checked and gives
     * true.
     */
    private boolean testIfCurPointValid(Date curLocDate, Date lastLocDate, long diffDistance) {
        //C.判断与上一个轨迹点之间的速度是否合理
        long diffTime = (curLocDate.getTime() - lastLocDate.getTime()) / 1000;
        if (diffTime <= 60 && (float) diffDistance / diffTime > INVALID_SPEED) {
            mApp.mLogPrinter.P(TAG, "Calc cur pt is not valid");
            return false;
        }
        return true;
    }

    /**
     * Enabling counts as OPENED; disabling and unknown count as CLOSED; a missing WifiManager or
     * an unlisted code gives NONE.
     */
    public static WifiStatus GetWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return WifiStatus.NONE;
        }
        int retCode = wifiManager.getWifiState();
        WifiStatus mRetStatus = WifiStatus.NONE;
        switch (retCode) {
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
                mRetStatus = WifiStatus.OPENED;
                break;
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN:
                mRetStatus = WifiStatus.CLOSED;
                break;
            default:
                break;
        }

        return mRetStatus;
    }

    /**
     * NONE when there is no location service or no GPS provider; otherwise the GPS and network
     * enabled flags pick one of four states, so WEAK is never returned here.
     */
    public static GpsStatus GetGpsStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return GpsStatus.NONE;
        }
        List<String> providers = locationManager.getAllProviders();
        if (providers == null || !providers.contains(LocationManager.GPS_PROVIDER)) {
            return GpsStatus.NONE;
        }
        boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean agpsOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        GpsStatus mRetStatus = GpsStatus.CLOSED;
        if (!gpsOn) {
            if (agpsOn) {
                mRetStatus = GpsStatus.A_GPS_ONLY;
            }
            else {
                mRetStatus = GpsStatus.CLOSED;
            }
        }
        else {
            if (agpsOn) {
                mRetStatus = GpsStatus.OPENED;
            }
            else {
                mRetStatus = GpsStatus.GPS_ONLY;
            }
        }

        return mRetStatus;
    }

    /**
     * Sleeps lReqLocInterval per pass, reading the field each time so a new interval applies on
     * the next pass, until bThreadStop is true.
     */
    private class RequestLocationRunnable implements Runnable {
        @Override
        public void run() {
            while (!bThreadStop) {
                try {
                    Thread.sleep(lReqLocInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (bThreadStop) {
                    break;
                }
            }
            // stop quits the looper this runnable runs on; the looper ends once the runnable
            // returns.
            stop();
            bLocatorStop = true; //设置状态
        }
    }

    /**
     * The watchdog compares mApp.mGpsStatus with CLOSED to decide to fall back to network
     * location.
     */
    public enum GpsStatus {
        NONE,			//phone has no gps or can not open gps
        GPS_ONLY,		//only gps service opened
        A_GPS_ONLY,		//only network service opened
        CLOSED,			//neither opened
        OPENED,			//both opened
        WEAK			//we have the gps, but we get little star
    }

    public enum WifiStatus {
        NONE,
        CLOSED,
        OPENED
    }

  	private class MyGpsLocListener implements GpsLocator.GPSLocationListener {
        public void onReceiveGPSLoc(MyLocation location) {
            // Stopping then starting resets the watchdog's two-minute countdown and restart count;
            // this comes before the null check, so even a null fix rearms it.
            StopNetWorkLocatorTimerTask();
            StopMonitorRecvGPSTimerTask();
            StartMonitorRecvGPSTimerTask();

            Log.i(TAG, "Receive GPS location");
            mApp.mLogPrinter.P(TAG, "Receive GPS location");

            if (location == null) {
                mApp.mLogPrinter.P(TAG, "Receive null GPS location");
                return;
            }
            //网络定位停止
             mNetworkLocator.stop();

            mLocatorOptimizer.AddOneSpeedRecord(location.speed, false);

            // Uses the latest speed only; the new interval takes effect at once through the
            // re-request below and is stamped on the fix.
            lReqLocInterval = mLocatorOptimizer.GetNextReqLocInterval(NUMOF_RECENT_SPEED_FOR_CALC_REQINTERVAL);
            if (lReqLocInterval <= 0) { //默认为最小周期, 避免lReqLocInterval = 0
                lReqLocInterval = MIN_REQ_LOCATION_INTERVAL;
            }

            long lNowTime = System.currentTimeMillis();
            long lDiffTime = lNowTime - lLastReceiveGPSLocTime;
            if (null != mApp.mLogPrinter)
                mApp.mLogPrinter.P(TAG, "收到点的速度" + "_" + location.speed + "周期" + "_" + lReqLocInterval + "收点间隔"
                        + "_" + lDiffTime);
            mGpsLocator.requestLocationUpdates(lReqLocInterval, fMinDistance);
            location.currentReqInterval = lReqLocInterval;

            lLastReceiveGPSLocTime = lNowTime; //save last receive gps location time
            UpdateLocation(location);
        }

        /**
         * Either unavailable status disarms the watchdog and schedules network location after 60
         * s; other statuses are ignored, and the watchdog rearms only on the next GPS fix.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status == LocationProvider.OUT_OF_SERVICE || LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    mApp.mLogPrinter.P(TAG, "GPS out of service");
                } else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                    mApp.mLogPrinter.P(TAG, "GPS temporarily unavailable");
                }
                StopMonitorRecvGPSTimerTask();
                StartNetWorkLocatorTimerTask();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            mApp.mLogPrinter.P(TAG, "on GPS Provider Disabled");
        }
    }

    //网络定位
  	private class MyNetworkLocListener implements BaiduNetworkLocator.NetWorkLocationListener {

        /**
         * Null fixes are dropped; others go through the same type and radius filtering as GPS
         * fixes.
         */
        public void onReceiveNetworkLoc(MyLocation loc) {

            if (loc != null) {
                Log.i(TAG, "Receive network location");
                mApp.mLogPrinter.P(TAG, "Receive network location");

                UpdateLocation(loc);
            }
        }

        @Override
        public void onReceiveNetworkPoi(MyLocation arg0) {
        }
    }

    //定位结果回调
    public interface MyLocationListener {
        public void onReceiveLocation(MyLocation location);
        public void onReceivePoi(MyLocation poilocation);
    }

    /**
     * Needs a non-empty tag and non-null listener, else returns false; the listener immediately
     * receives the current fix, if any, on the caller's thread.
     */
    public boolean RegisterMyLocationListener(String strTag, MyLocationListener myLocationListener) {
        if (null != mApp.mLogPrinter)
            mApp.mLogPrinter.P(strTag, "RegisterMyLocationListener");

        if(strTag != null && !strTag.isEmpty() && myLocationListener != null){
            if (mLocationListenerMap.containsKey(strTag))
                mLocationListenerMap.remove(strTag);

            mLocationListenerMap.put(strTag, myLocationListener);

            if (mCurReceiveLocation != null)
                myLocationListener.onReceiveLocation(mCurReceiveLocation);
            return true;
        }

        return false;
    }

    /**
     * Returns true whether or not the tag was registered.
     */
    public boolean UnRegisterMyLocationListener(String strTag) {
        if (null != mApp.mLogPrinter)
            mApp.mLogPrinter.P(strTag, "UnRegisterMyLocationListener");

        if(mLocationListenerMap.containsKey(strTag))
        {
            mLocationListenerMap.remove(strTag);
        }
        return true;
    }

    /**
     * Takes the source point from coorType, then for each flag set in CoorType converts into a
     * fresh point and ORs that flag in. Example: coorType 1 with mask 7 fills all three points and
     * ends with coorType 7.
     */
    private static void CalcCoorBasedOnDiffTypes(MyLocation myLocation, int CoorType)
    {
        MyGeoPoint curPtBasePt = null;
        // A combined value such as 3 matches no case and leaves the source point null.
        switch (myLocation.coorType)
        {
            case Typedef.CoorType_WGS84: {
                curPtBasePt = myLocation.WGSPt;
                break;
            }
            case Typedef.CoorType_GCJ02: {
                curPtBasePt = myLocation.GCJPt;
                break;
            }
            case Typedef.CoorType_BD09: {
                curPtBasePt = myLocation.BDPt;
                break;
            }
            default:
                break;
        }

        //WGSPt
        if( (CoorType & Typedef.CoorType_WGS84) != 0)
        {
            MyGeoPoint mWgsGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
            CoordTransform.convertGeoPt(curPtBasePt, mWgsGeoPoint);
            myLocation.WGSPt = new MyGeoPoint(mWgsGeoPoint.dGeoPtLat, mWgsGeoPoint.dGeoPtLon, Typedef.CoorType_WGS84, null);
            myLocation.coorType |= Typedef.CoorType_WGS84;
        }
        //GCJPt
        if( (CoorType & Typedef.CoorType_GCJ02) != 0)
        {
            MyGeoPoint mGcjGeoPoint = new MyGeoPoint(Typedef.CoorType_GCJ02);
            CoordTransform.convertGeoPt(curPtBasePt, mGcjGeoPoint);
            myLocation.GCJPt = new MyGeoPoint(mGcjGeoPoint.dGeoPtLat, mGcjGeoPoint.dGeoPtLon, Typedef.CoorType_GCJ02, null);
            myLocation.coorType |= Typedef.CoorType_GCJ02;
        }
        //BDPt
        if( (CoorType & Typedef.CoorType_BD09) != 0)
        {
            MyGeoPoint mBdGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
            CoordTransform.convertGeoPt(curPtBasePt, mBdGeoPoint);
            myLocation.BDPt = new MyGeoPoint(mBdGeoPoint.dGeoPtLat, mBdGeoPoint.dGeoPtLon, Typedef.CoorType_BD09, null);
            myLocation.coorType |= Typedef.CoorType_BD09;
        }
    }

    /**
     * Loop condition for RequestLocationRunnable; starts true.
     */
    private boolean bThreadStop = true;
    /**
     * Creates the HandlerThread only while mThreadHandler is null; stop and destroy clear the
     * field, so the next call builds a new thread.
     */
    private void StartReqLocThread() {
        if (null == mThreadHandler) {
            HandlerThread handlerThread = new HandlerThread("locator");
            handlerThread.start();
            mThreadHandler = new Handler(handlerThread.getLooper());
        }

        bLocatorStop = false;
        mThreadHandler.post(new RequestLocationRunnable()); //启动线程
    }

    /**
     * Checks the flags in the order WGS84, GCJ02, BD09 and returns the first point found; for
     * example coorType 6 returns GCJPt, and 0 returns null.
     */
    public static MyGeoPoint GetGpFromLoc(MyLocation curMyLocation) {
        if ((curMyLocation.coorType & Typedef.CoorType_WGS84) != 0)
            return curMyLocation.WGSPt;
        else if ((curMyLocation.coorType & Typedef.CoorType_GCJ02) != 0)
            return curMyLocation.GCJPt;
        else if ((curMyLocation.coorType & Typedef.CoorType_BD09) != 0)
            return curMyLocation.BDPt;

        return null;
    }
}
