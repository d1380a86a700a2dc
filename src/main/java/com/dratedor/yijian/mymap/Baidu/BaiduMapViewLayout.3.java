package com.dratedor.yijian.mymap.Baidu;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapStatus;
import com.dratedor.yijian.mymap.MyMapViewLayout;

public class BaiduMapViewLayout extends MyMapViewLayout {
    private MyMapViewLayout.MAP_WIDGET_TYPE mCurMapType;
    DrivingRouteOverlay mDrivingRouteOverlay;
    TransitRouteOverlay mTransitRouteOverlay;
    WalkingRouteOverlay mWalkingRouteOverlay;
    private Context mContext;
    private MainApplication app;
    private LinearLayout mLayoutItemDetailMenu;
    private boolean isOverlookingGesturesEnabled;
    private boolean isBuiltInZoomControlsEnabled;
    private boolean isInitMapView;
    private boolean isHalfScreenMode;
    private float mCurZoomLevel;
    private SensorManager mSensorMgr;
    private Sensor aSensor;
    private Sensor mSensor;
    private MySensorListener mySensorListener;
    private MyLocator myLocator;
    private MapView mMapView;
    private BaiduMap mMap;
    private MyMapViewLayout.MyMapTouchListener mMyMapTouchListener;
    private MyMapViewLayout.MapLoadedListener mapLoadedListener;
    private MyLocation mMyLocation;
    private String mStrCurrentFocusUser;
    private boolean bResetMapStatus;
    private MyMapStatus myMapStatus;

    private void InitMapView() {
        RelativeLayout view = (RelativeLayout)findViewById(R.id.bd_map);
        // 定义显示界面
        BaiduMapOptions bo = new BaiduMapOptions()
                .zoomControlsEnabled(isBuiltInZoomControlsEnabled)
                .scaleControlEnabled(isBuiltInZoomControlsEnabled)
                .zoomGesturesEnabled(true)
                .scrollGesturesEnabled(true)
                .overlookingGesturesEnabled(isOverlookingGesturesEnabled)
                .compassEnabled(true);
        mMapView = new MapView(mContext, bo);
        view.addView(mMapView);

        View tv = new View(mContext);
        tv.setBackgroundColor(Color.alpha(255));
        view.addView(tv);
        // 给地图上层的透明视图加入touch监听
        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the map switches the location button back to plain locate mode and
                // drops the followed user, so later updates stop recentring on that user.
                setLocButtonType(LOC_BUTTON_TYPE.LOC);
                mStrCurrentFocusUser = null;
                if (mMyMapTouchListener != null)
                    mMyMapTouchListener.onTouch(event);
                // Returning false lets the touch fall through to the map view underneath, so
                // panning and zooming keep working; this overlay only records that the user
                // touched the map.
                return false;
            }
        });
        mMapView.setVisibility(View.VISIBLE);
        mMapView.setFocusableInTouchMode(true);
        mMapView.setFocusable(true);
        mMapView.setClickable(true);

        mMap = mMapView.getMap();
        // 监听地图状态的改变
        mMap.setOnMapStatusChangeListener(new MapStatusChangeListener());
        mMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The map counts as ready only from here on; the my-location click handler ignores
                // taps until this flag is set.
                isInitMapView = true;
                if (mapLoadedListener!= null)
                {
                    mapLoadedListener.onMapLoaded();
                    // Cleared after the first call so the listener fires only once, even if the
                    // map reports loading again.
                    mapLoadedListener = null;
                }
                // A status requested before the map had loaded is applied here, then cleared so it
                // is not applied a second time.
                if (bResetMapStatus && myMapStatus != null)
                {
                    SetMapViewStatus(myMapStatus);
                    bResetMapStatus = false;
                    myMapStatus = null;
                }
            }
        });

        /** 初始化定位当前位置 */
        if (app.mMyLocation.BDPt != null) {
            MapStatus ms = new MapStatus.Builder().overlook(0).rotate(0)
                    .target(new LatLng( app.mMyLocation.BDPt.dGeoPtLat, app.mMyLocation.BDPt.dGeoPtLon))
                    .zoom(mCurZoomLevel).build();
            MapStatusUpdate targetMapVersion = MapStatusUpdateFactory
                    .newMapStatus(ms);
            mMap.setMapStatus(targetMapVersion);
        }
        else {
            // Without a known position, the map keeps the centre it already has and only resets
            // tilt, rotation and zoom.
            MapStatus mCurMapStatus = mMap.getMapStatus();
            MapStatus ms = new MapStatus.Builder().overlook(0).rotate(0)
                    .target(mCurMapStatus.target)
                    .zoom(mCurZoomLevel).build();
            MapStatusUpdate targetMapVersion = MapStatusUpdateFactory
                    .newMapStatus(ms);
            mMap.setMapStatus(targetMapVersion);
        }

        mDrivingRouteOverlay = new DrivingRouteOverlay(mMap);
        mMap.setOnMarkerClickListener(mDrivingRouteOverlay);

        mTransitRouteOverlay = new TransitRouteOverlay(mMap);
        mMap.setOnMarkerClickListener(mTransitRouteOverlay);

        mWalkingRouteOverlay = new WalkingRouteOverlay(mMap);
        mMap.setOnMarkerClickListener(mWalkingRouteOverlay);

        // 开启定位图层
        mMap.setMyLocationEnabled(true);
        // 定位图标的点击事件监听
        mMap.setOnMyLocationClickListener(new MyLocationClickListener());

        // 设置地图上标记的点击监听
        mMap.setOnMarkerClickListener(new MarkClickListener());

        // 设置地图的点击事件监听
        mMap.setOnMapClickListener(new MapClickListener());

        // 设置地图的长点击事件监听
        mMap.setOnMapLongClickListener(new MapLongClickListener());

        // Location and track maps start a location request and listen to both sensors at game
        // rate. The friend map instead draws the stored location. Sensors are registered only when
        // the manager and both sensors exist.
        switch (mCurMapType)
        {
            case MY_LOCATION:
                myLocator.requestLocation();
                if (mSensorMgr != null && aSensor != null && mSensor != null) {
                    mSensorMgr.registerListener(mySensorListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorMgr.registerListener(mySensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                break;
            case MY_FRIEND:
                UpdateMyOverlay(mMyLocation);
                break;
            case TRACK:
                myLocator.requestLocation();
                if (mSensorMgr != null && aSensor != null && mSensor != null) {
                    mSensorMgr.registerListener(mySensorListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorMgr.registerListener(mySensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void SetMapMode(boolean bHalfScreenMode) {
        isHalfScreenMode = bHalfScreenMode;
        if (isHalfScreenMode) {
            // Half-screen mode hides the detail menu with INVISIBLE rather than GONE, so it keeps
            // its layout space. The switch back only restores a menu that is INVISIBLE, so a menu
            // that is GONE stays hidden.
            if (mLayoutItemDetailMenu.getVisibility() == View.VISIBLE)
                mLayoutItemDetailMenu.setVisibility(View.INVISIBLE);
        }
        else {
            if (mLayoutItemDetailMenu.getVisibility() == View.INVISIBLE)
                mLayoutItemDetailMenu.setVisibility(View.VISIBLE);
        }
    }

    class MapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {
        private MapStatus mOrigStatus = null;
        /**
         * 地图状态开始改变
         */
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus)
        {
            // Remembers the status at the start of a gesture, so the finish callback can tell a
            // pure pan from a change in zoom, tilt or rotation.
            mOrigStatus = mapStatus;
        }
        /**
         * 地图状态变化中
         */
        @Override
        public void onMapStatusChange(MapStatus mapStatus)
        {
        }
        /**
         * 地图状态改变结束
         */
        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus)
        {
            // Without both start and end status there is nothing to compare.
            if (mOrigStatus == null || mapStatus == null) return;
            if (mOrigStatus.zoom != mapStatus.zoom || mOrigStatus.overlook != mapStatus.overlook ||
                    mOrigStatus.rotate != mapStatus.rotate)
                return;
        }
    }

    class MyLocationClickListener implements BaiduMap.OnMyLocationClickListener {
        @Override
        public boolean onMyLocationClick() {
            // Returning false before the map has loaded leaves the tap unhandled, because the
            // location data may not be set yet.
            if (!isInitMapView)
                return false;
            // The detail menu uses the coordinates held by the location layer, which may differ
            // from the app's stored location.
            MyLocationData locationData = mMap.getLocationData();
            LatLng geoPoint = new LatLng(locationData.latitude, locationData.longitude);
            ShowItemDetailMenu(ItemType.MyLocDetail, null, geoPoint, null);

            if (mMyMapOverlayTapListener != null)
                mMyMapOverlayTapListener.onMyLocationOverlayTap();
            // True marks the tap as consumed after the detail menu is shown and any listener is
            // told.
            return true;
        }
    }
}
