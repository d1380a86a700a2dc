/*
 * Layout that gives a map screen one view API. It defines enums for widget kinds, locate-button
 * modes and route-search modes. It also defines listener interfaces for map loading, touches,
 * overlay taps, marked-point changes, route buttons and fragment actions. Every method body here
 * is empty, so setters keep nothing and no listener is ever called. GetMapViewStatus and
 * GetMapViewBitMap return null.
 */
package com.dratedor.yijian.mymap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.server.StaticLocation;

import java.util.List;

//地图视图布局
public class MyMapViewLayout  extends RelativeLayout {
    private static final String TAG = "MyMapViewLayout";

    private static final int nMaxPoiNum = 20;


    public enum MAP_WIDGET_TYPE
    {
        DEFAULT, MY_LOCATION, MY_FRIEND, SEARCH_DESTINATION, STATIC_LOCATION, TRACK, SEARCH_LOCATION
    }

    /**
     * Values accepted by setLocButtonType.
     */
    public enum LOC_BUTTON_TYPE
    {
        LOC, COMPASS, FOLLOW
    }

    /**
     * Route modes walk, driving and bus.
     */
    public enum SEARCH_TYPE
    {
        WALK, DRIVING, BUS
    }

    public MyMapViewLayout(Context context) {
        super(context);
    }

    /**
     * Android uses this two-argument constructor when the layout is inflated from XML.
     */
    public MyMapViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //地图加载监听回调
    public interface MapLoadedListener {
        public void onMapLoaded();
    };

    public void SetMapLoadedCallback(MapLoadedListener mapLoadedListener)
    {

    }


    public void setLocButtonType(LOC_BUTTON_TYPE enumType)
    {

    }

    public void SetMapMode(boolean isFullScreen)
    {

    }

    public void SetMapViewStatus(MyMapStatus mapStatus)
    {

    }

    /**
     * Always returns null, so callers must check before reading fields.
     */
    public MyMapStatus GetMapViewStatus()
    {
        return null;
    }

    public void SetCurrentFocusUser(String id)
    {

    }

    public void setMySpeed(float speed) {

    }

    /**
     * This is an overload, not an override, because the parameter type differs.
     * View.setOnTouchListener(View.OnTouchListener) is still inherited separately.
     */
    public void setOnTouchListener(MyMapTouchListener listener) {

    }

    public void setOnOverlayTapListener(MyMapOverlayTapListener listener) {

    }

    public void setOnMarkedPtStateListener(MyMarkedPtStateListener listener) {

    }

    //设置地图上已标注点/去除已标注点的监听回调
    public interface MyMarkedPtStateListener {
        void onAddMarkedPt(MyPoiInfo myPoiInfo);

        void onDeleteMarkedPt(MyPoiInfo myPoiInfo);
    }

    //地图操作监听回调
    public interface MyMapTouchListener {
        /**
         * Click callbacks get a map position as MyGeoPoint. onTouch gets the raw MotionEvent.
         */
        public void onMapClick(MyGeoPoint pt);

        public void onMapLongClick(MyGeoPoint pt);

        public void onTouch(MotionEvent event);
    }

    //Overlay点击监听
    public interface MyMapOverlayTapListener {
        public void onMyLocationMarkerTap();

        public void onMyLocationOverlayTap();

        public void onMyFriendMarkerTap();

        public void onMyDestMarkerTap();

        public void onPoiOverlayTap(MyPoiInfo poiInfo);

        public void onNotifyMarkerTap();

        public void onFriendDestMarkerTap();
    }

    public void setMyFragmentListener(MyLocationFragmentCallback listener) {

    }

    /**
     * Actions a hosting fragment exposes to the map for track creation, stopping a recording and
     * choosing a destination.
     */
    public interface MyLocationFragmentCallback {
        public void onCreateTrack();
        public void stopRecord();
        public void onSelectMyDestination();
    }

    //按钮监听
    public interface MyMapButtonClickListener {
        void onRouteDetailClick();

        void onRouteSumClick();

        /**
         * Carries both route endpoints as MyPoiInfo.
         */
        void onRouteButtonClick(MyPoiInfo startInfo, MyPoiInfo endInfo);

        void onRouteClose();
    }

    public void setOnButtonClickListener(MyMapButtonClickListener listener) {

    }


    public void ShowTrackButton(boolean bShow) {

    }

    //显示POI查找的结果
    public void ShowPoiResult(List<MyPoiInfo> arrPoiInfo) {

    }

    /**
     * Matches the PoiResult overload of onReceivePoiResult in MyMapSearchUtility. The List
     * overload above matches the MyPoiInfo-list callback.
     */
    public void ShowPoiResult(PoiResult result) {

    }


    public void ClearPoiResult() {

    }

    //显示静态位置
    public void ShowStaticLocOverlay(StaticLocation statLoc) {

    }

    //显示选中的poi
    public void ShowChosenPoiOverlay(MyPoiInfo poi) {

    }

    public void HideChosenPoiOverlay() {

    }

    public void MoveDestOverlayToCenter() {

    }

    public void MoveMyOverlayToCenter() {

    }

    public void MoveMyFriendOverlayToCenter(String id) {

    }

    public void ShowPathOverlay() {

    }

    public void UpdateMyOverlay(MyLocation loc) {

    }

    public void ClearAllMarkedPtOverlay() {

    }

    public void ShowMyInfo(String str) {

    }

    //好友显示函数
    public void AddOneFriendOverlay(String id) {

    }

    /**
     * flSpeed is passed as it stands; its meaning is not set here.
     */
    public void UpdateOneFriendOverlay(String id, float flSpeed, MyGeoPoint pt) {

    }

    public void AddOneMarkedPtOverlay(MyPoiInfo poiInfo) {

    }

    public void DeleteOneMarkedPtOverlay(MyPoiInfo poiInfo) {

    }

    public void ShowRoute(MapRouteCacheManager routeManager) {

    }

    public void animateTo(MyLocation loc) {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy() {


    }

    public void onSaveInstanceState(Bundle state) {

    }

    public void onRestoreInstanceState(Bundle state) {

    }

    /**
     * Always returns null.
     */
    public Bitmap GetMapViewBitMap(MyGeoPoint pt) {
        return null;
    }



    /**
     * Paired with StopRecord below.
     */
    public void StartRecord() {

    }

    //结束记录
    public void StopRecord() {

    }

    //显示我的路径信息
    public void ShowMyTrack(MyTrack track) {

    }
}
