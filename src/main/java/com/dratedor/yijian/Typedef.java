/*
 * Holds app-wide integer codes for processing state, client type, share deletion reason and
 * coordinate system, enums for URL kind, map provider and turn kind, and two small data holders.
 * MyNotifyPoint checks its inputs, then stores its point as a new WGS84-typed point and its notify
 * distances sorted ascending; HistoryDestination only groups a point with name, address and
 * message text.
 */
package com.dratedor.yijian;

import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 声明一些类型.
 */
public class Typedef {
    public static final int PROCESS_NONE = 0;
    public static final int PROCESSING = 1;
    public static final int PROCESS_FAIL = 2;
    public static final int PROCESS_ACCEPTED = 3;
    public static final int PROCESS_REJECTED = 4;
    public static final int PROCESS_INVALID = 5;


    public static final int UserType_Web = 0;//网站
    public static final int UserType_Android = 1;//android
    public static final int UserType_IOS = 2;//ios
    public static final int UserType_Kefu = 3;//客服，不是用户，是后台

    public static final int ShareDelete_None = 0;
    public static final int ShareDelete_Timeup = 1;
    public static final int ShareDelete_ArriveDestination = 2;


    public static enum URL_TYPE {
        URL_ALL, URL_SHARE, URL_REQUEST, URL_USER
    }

    public static enum MAP_TYPE {
        MAP_GOOGLE, MAP_BAIDU,
        MAP_GAODE
    }

    /**
     * 点的类型。CoorType_None就是NULL值的点，CoorType_WGS84是GPS点，CoorType_GCJ02是谷歌或高德的点，CoorType_BD09是百度的点
     */
    public static final int CoorType_None = 0;//不适用
    public static final int CoorType_WGS84 = 1;//GPS点
    public static final int CoorType_GCJ02 = 2;//谷歌或高德
    /**
     * The coordinate codes are 0, 1, 2 and 4, skipping 3, so they do not form a dense range.
     */
    public static final int CoorType_BD09 = 4;//百度

    public static enum TURN_TYPE {
        NONE, TURN_LEFT_AHEAD_SMOOTHLY, TURN_LEFT_AHEAD, TURN_LEFT,
        TURN_RIGHT_AHEAD_SMOOTHLY, TURN_RIGHT_AHEAD, TURN_RIGHT,
        STRAIGHT_LEFT_AHEAD, STRAIGHT_RIGHT_AHEAD, STRAIGHT,
        KEEP_LEFT, KEEP_RIGHT, BY_THE_MIDDLE,
        TURN_AROUND, ROUNDABOUT, DESTINATION
    }

    public static class HistoryDestination {
        /**
         * Only the point and its coordinate type are set here; msg, strDesName and strAddr start
         * null.
         */
        public HistoryDestination(int coordinateType) {
            geoPoint = new MyGeoPoint(coordinateType);
        }

        public String msg;
        public String strDesName = null;
        public String strAddr;
        public MyGeoPoint geoPoint;
    }

    /**
     * 通知点的结构.三个要素缺一不可
     */
    public static class MyNotifyPoint {
        public MyGeoPoint mGeoPoint = null;//给的是GPS坐标
        public List<Integer> mNotifyDistances = new ArrayList<>();//距离参数是必填的
        public String mStrAddr;
        public String mUserId = null;//用户id

        /**
         * Starts at Integer.MAX_VALUE, above any int value that mNotifyDistances can hold.
         */
        public int mNotitiedType = Integer.MAX_VALUE;//已经被通知到的距离

        /**
         * Leaves mGeoPoint, mStrAddr and mUserId null and the distance list empty.
         */
        public MyNotifyPoint() {
        }

        public MyNotifyPoint(MyGeoPoint geoPoint, String strAddr, List<Integer> listNotifyDistances) {
            // Any missing or invalid input returns early and leaves the object as the no-argument
            // constructor would: null point, null address, empty distances.
            if (geoPoint == null || strAddr == null || strAddr.isEmpty() || listNotifyDistances == null || listNotifyDistances.size() <= 0)
                return;

            if (!MapUtil.isCoordValid(geoPoint.dGeoPtLat, geoPoint.dGeoPtLon))
                return;

            // The stored point is a new one typed CoorType_WGS84, filled from the given point by
            // CoordTransform.convertGeoPt.
            mGeoPoint = new MyGeoPoint(CoorType_WGS84);
            CoordTransform.convertGeoPt(geoPoint, mGeoPoint);
            mStrAddr = strAddr;
            mNotifyDistances.clear();
            mNotifyDistances.addAll(listNotifyDistances);
            // Sorted ascending, so for example 500, 100, 1000 is stored as 100, 500, 1000;
            // duplicates are kept.
            Collections.sort(mNotifyDistances);
        }
    }
}
