/*
 * A variant of MyMapViewLayout whose constructors only pass the context to the superclass and
 * whose public methods draw nothing. Void methods have empty bodies, GetMapViewStatus and
 * GetMapViewBitMap return null, and isRequestLoc returns false. The listener setters do not store
 * their argument, so registered listeners are never called back. The class declares its own nested
 * enums and interfaces, and its MAP_WIDGET_TYPE is separate from MyMapViewLayout.MAP_WIDGET_TYPE,
 * which is the type the third constructor accepts.
 */
package com.dratedor.yijian.mymap.Google;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;

import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyMapStatus;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.StaticLocation;

import java.util.List;

public class GoogleMapViewLayout extends MyMapViewLayout {
    public GoogleMapViewLayout(Context context) {
        super(context);
    }

    public GoogleMapViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static final String TAG = "MyMapViewLayout";
    private static final int nMaxPoiNum = 20;
    public enum LOC_BUTTON_TYPE {
        LOC,
        COMPASS,
        FOLLOW
    }

    public interface MapLoadedListener{
        void onMapLoaded();
    }

    public enum SEARCH_TYPE {
        WALK,
        DRIVING,
        BUS
    }

    /**
     * Values of this enum cannot be passed where MyMapViewLayout.MAP_WIDGET_TYPE is expected, and
     * the reverse holds too.
     */
    public enum MAP_WIDGET_TYPE {
        DEFAULT,
        MY_LOCATION,
        MY_FRIEND,
        SEARCH_DESTINATION,
        STATIC_LOCATION
    }
    /**
     * The widget type argument is neither stored nor used; only the context reaches the
     * superclass.
     */
    public GoogleMapViewLayout(Context context, MyMapViewLayout.MAP_WIDGET_TYPE type) {
        super(context);



    }

    public interface MyMapOverlayTapListener{
        void onPoiOverlayTap(MyPoiInfo chosenPoiInfo);
        void onMyLocationOverlayDispatchTap();
    }
    public interface MyMarkedPtStateListener{
        void onAddMarkedPt(MyPoiInfo chosenMarkedPtInfo);
        void onDeleteMarkedPt(MyPoiInfo chosenMarkedPtInfo);
    }

    /**
     * Interface
     */
    public void AddOneFriendOverlay(String strUserID) {

    }
    public void ClearAllMarkedPtOverlay() {

    }
    public void UpdateMyOverlay(){

    }
    public void onDestroy(){
    }
    /**
     * Returns null, so a caller that saves and later restores the map status through
     * SetMapViewStatus only passes null along.
     */
    public MyMapStatus GetMapViewStatus() {
        return null;
    }
    public void MoveMyFriendOverlayToCenter(String strUserID) {

    }
    public void MoveMyOverlayToCenter() {

    }
    public void UpdateOneFriendOverlay(String strUserID, float azimuth, MyGeoPoint myGeoPoint) {

    }
    public boolean isRequestLoc() {
        return false;
    }
    public void setOnMarkedPtStateListener(MyMarkedPtStateListener myMarkedPtStateListener) {
    }
    public void setOnOverlayTapListener(MyMapOverlayTapListener myMapOverlayTapListener) {
    }
    public void AddOneMarkedPtOverlay(MyPoiInfo addMyPoiInfo) {

    }
    /**
     * Returns null whatever point is given, so callers must check for null before drawing or
     * saving the bitmap.
     */
    public Bitmap GetMapViewBitMap(MyGeoPoint myGeoPoint) {
        return null;
    }
    public void DeleteOneMarkedPtOverlay(MyPoiInfo myPoiInfo) {

    }
    public void MoveDestOverlayToCenter() {

    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause(){

    }
    public void onResume(){

    }
    public void SetMapViewStatus(MyMapStatus myMapStatus) {
    }
    /**
     * This overload takes a Baidu search PoiResult and is distinct from the List<MyPoiInfo>
     * overload below; both ignore their argument.
     */
    public void ShowPoiResult(PoiResult poiResult) {

    }
    public void ShowPoiResult(List<MyPoiInfo> desPoiInfos) {

    }
    public void SetMapLoadedCallback(MapLoadedListener mapLoadedListener){

    }
    public void setMySpeed(float speed) {



    }
    public void ShowMyLocationOverlay(MyLocation myLocation) {

    }
    public void setLocButtonType(LOC_BUTTON_TYPE btnType){

    }
    public void SetCurrentStingUser(String userName) {
    }
    public void ClearPoiResult(){

    }
    public void ShowStaticLocOverlay(StaticLocation staticLocation) {

    }
    public void ShowChosenDesPopupOverlay(MyPoiInfo chosenDesPoiInfo) {
    }
    public void HideChosenDesPopupOverlay() {
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }
    public void animateTo(MyLocation myLocation) {
    }
}
