/*
 * Snapshot of a map view's camera and display state.
 */
package com.dratedor.yijian.mymap;

import android.graphics.Point;

import com.dratedor.yijian.Typedef;

public class MyMapStatus {

    public float zoom;          //地图缩放级别
    public int overlooking;     //地图俯视角度
    public int rotate;          //地图旋转角度
    public boolean isShowPath;  //当前是否显示路径计划
    public boolean isFullScreen;//当前是否为全屏操作状态
    public String focusUserID;  //当前显示用户位置的信息

    public MyGeoPoint targetGeo;
    public Point targetScreen;

    /**
     * The coordinate type comes from the map type, so targetGeo matches the provider.
     */
    public MyMapStatus(Typedef.MAP_TYPE enumMapType)
    {
        int coordinateType = MyMapManager.getCoordinateTypeByMapType(enumMapType);
        targetGeo = new MyGeoPoint(coordinateType);
        targetScreen = new Point();
    }
}
