/*
 * Holds the process-wide map type and coordinate mask in static fields, persists both through
 * CacheFile and initializes the Baidu map SDK. init switches the default map to Baidu, adds the
 * BD09 flag to the mask and registers a receiver for SDK error broadcasts; destroy unregisters it.
 */
package com.dratedor.yijian.mymap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.mapapi.SDKInitializer;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.Typedef;

public class MyMapManager {
    /**
     * Static, so every instance shares the context from the latest init.
     */
    private static Context mContext;

    // 缺省显示Map和缺省坐标系
    private static Typedef.MAP_TYPE mUsedMap = Typedef.MAP_TYPE.MAP_GOOGLE;
    /**
     * init ORs BD09 into this mask, so after init it holds WGS84 and BD09, 1 | 4 = 5.
     */
    private static int mCoordinateType = Typedef.CoorType_WGS84;

    private SDKReceiver mReceiver = null;
    private Context mReceiverContext = null;

    public class SDKReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();

            if (s.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR)) {
                // 联网失败
            } else if (s.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR)) {
                // 当前 appkey 不可用
            } else if (s.equals("error_code")) {

            }
        }
    }

    public void init(Context context) {
        mContext = context;

        // 缺省地图类设置为百度地图
        mUsedMap = Typedef.MAP_TYPE.MAP_BAIDU;
        // OR rather than assignment, so calling init again leaves the mask unchanged.
        mCoordinateType |= Typedef.CoorType_BD09;

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
        iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_NETWORK_ERROR);
        // Unregisters a receiver left by an earlier init, using the context it was registered on,
        // so repeated init leaves a single receiver.
        if (mReceiver != null) {
            mReceiverContext.unregisterReceiver(mReceiver);
        }
        mReceiver = new SDKReceiver();
        mReceiverContext = mContext;
        mContext.registerReceiver(mReceiver, iFilter);

        SDKInitializer.initialize(context);

        CacheFile.SetMapType(context, mUsedMap);
        CacheFile.SetMapCoorType(context, mCoordinateType);
    }

    /**
     * bFromFile reads the persisted value; otherwise the static field, which is MAP_GOOGLE until
     * init runs in this process.
     */
    public static Typedef.MAP_TYPE getUsedMap(Context context, boolean bFromFile) {
        if (bFromFile)
            return CacheFile.GetMapType(context);
        else
            return mUsedMap;
    }

    public static int getCoordinateType(Context context, boolean bFromFile) {
        if (bFromFile)
            return CacheFile.GetMapCoorType(context);
        else
            return mCoordinateType;
    }

    /**
     * Google maps use GCJ02 (2) and Baidu maps use BD09 (4). Any other map type gives CoorType_None
     * (0), which sets no coordinate flag.
     */
    public static int getCoordinateTypeByMapType(Typedef.MAP_TYPE mapType) {
        if (mapType == Typedef.MAP_TYPE.MAP_GOOGLE)
            return Typedef.CoorType_GCJ02;
        else if (mapType == Typedef.MAP_TYPE.MAP_BAIDU)
            return Typedef.CoorType_BD09;

        return Typedef.CoorType_None;
    }

    public Context getContext() {
        return mContext;
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Unregisters with the context the receiver was registered with, so init must have been called first.
     */
    public void destroy() {
        if (mReceiver != null) {
            mReceiverContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
