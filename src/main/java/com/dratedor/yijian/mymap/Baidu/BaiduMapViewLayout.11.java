package com.dratedor.yijian.mymap.Baidu;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Baidu map view layout. Holds the map listeners and inner classes that handle
 * map status changes, reverse geocode and POI results, compass-based map
 * rotation from sensors, and POI overlay taps.
 */
public class BaiduMapViewLayout extends  MyMapViewLayout  {
	private Context	mContext;
	
	private MainApplication app;
    private ItemsManager mItemsMgr;
    
    private Marker  myOverlayItem;
        
	
    private MAP_WIDGET_TYPE mCurMapType;
    
    private ItemType mCurPopupType;
   

    private enum ItemType {
    	None,
        ChosenDest,
        MyLocDetail,
        FriendLocDetail,
        MyDestDetail,
        FriendDestDetail,
        StaticLocDetail,
        MarkedPtDetail
    }
    
    private HashMap<String, Marker>  mFriendOverlayMap;

    private String mStrCurrentShowDetailUser;
    
    private MyLocation mCurTouchPoint;
        
    private float currentDegrees;
    
    private LOC_BUTTON_TYPE mCurBtnType;
    
    private long mapRotateBySensorTime;
    
    private BaiduMap mMap;
        
    private MyLocation mMyLocation;
    
	private MyMapOverlayTapListener mMyMapOverlayTapListener;

    class MapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {
    	private MapStatus mOrigStatus = null;
    	
		@Override
		public void onMapStatusChangeStart(MapStatus status) {
			mOrigStatus = status;
		}
		
		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
			// This condition is true when only the map center moved between start and finish, with
			// zoom, overlook and rotate all unchanged.
			if ( mOrigStatus != null && status != null &&
					mOrigStatus.zoom == status.zoom 
					&& mOrigStatus.overlook == status.overlook 
					&& mOrigStatus.rotate == status.rotate )
			{
			}
		}

		@Override
		public void onMapStatusChange(MapStatus status) {
			
		}
    }
    
    class MySearchListener implements MyMapSearchUtility.MySearchUtilityListener {

		@Override
		public void onReceiveGeocode(MyGeoPoint myGeoPoint, int error) {
			
		}

		@Override
		public void onReceiveReverseGeocode(String strAddr, String strCity, int error, ArrayList<String> tags) {
			// tags.get(0) routes the result. "MarkedPt" and "ChooseDest" mean a point the user
			// touched, "myself" means the user's own location, and any other value is taken as a
			// friend's user ID.
			if ( error == 0 && tags != null 
					&& tags.size() > 0 )
			{
				String strTag = tags.get(0);
				if ( strTag == null )
				{
					return;
				}

				
				if ( strTag.equals("MarkedPt") || strTag.equals("ChooseDest") )
				{
					 	
					MyPoiInfo markedPt = new MyPoiInfo();
					
					if ( strAddr == null || strAddr.isEmpty() )
					{
						// The fallback name is also used in the TRACK branch to tell an unnamed
						// point apart. It must stay the same string resource.
						strAddr = getResources().getString(R.string.point_in_map);
					}
					markedPt.name = strAddr;
					markedPt.PoiPt = new MyGeoPoint(1);
					// The touched point is expected in mCurTouchPoint and is read without a null
					// check. It must be set before the reverse geocode request that leads here.
					CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt,  markedPt.PoiPt);
					
					if ( mCurMapType == MAP_WIDGET_TYPE.SEARCH_DESTINATION )
					{
						ShowChosenPoiOverlay(markedPt);
						if ( mMyMapOverlayTapListener != null )
						{
							mMyMapOverlayTapListener.onPoiOverlayTap(markedPt);
						}
					}
					else if ( mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION
							|| mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION
							|| mCurMapType == MAP_WIDGET_TYPE.STATIC_LOCATION)
					{
						// 标准widget下，tapOverlay行为是显示标记
						ShowChosenPoiOverlay(markedPt);
						
						// 点菜单
						MyGeoPoint BDPt = new MyGeoPoint(4);
                        CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, BDPt);
                        LatLng pt = new LatLng(BDPt.dGeoPtLat, BDPt.dGeoPtLon);
                        ShowItemDetailMenu(ItemType.MarkedPtDetail, null, pt, strAddr);
                        
						if ( mMyMapOverlayTapListener != null )
						{
							mMyMapOverlayTapListener.onPoiOverlayTap(markedPt);
						}
					}
					else if ( mCurMapType == MAP_WIDGET_TYPE.MY_FRIEND )
					{
						// 点弹窗通知外面
						ShowMarkedPtDetailPopup(markedPt, false, true); 

						
						// 点菜单
						MyGeoPoint BDPt = new MyGeoPoint(4);
                        CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, BDPt);
                        LatLng pt = new LatLng(BDPt.dGeoPtLat, BDPt.dGeoPtLon);
                        ShowItemDetailMenu(ItemType.MarkedPtDetail, null, pt, strAddr);

					}
					else if ( mCurMapType == MAP_WIDGET_TYPE.TRACK )
					{
						// 轨迹界面下，也不添加标记
                        
                        // 点菜单
                        if ( !strAddr.equals( getResources().getString(R.string.point_in_map) ) )
                        {
	                        MyLocation airLocation = new MyLocation();
	                        airLocation.addrStr = strAddr;
	                        airLocation.WGSPt = new MyGeoPoint(1);
	                        airLocation.time = mCurTouchPoint.time;
	                        airLocation.speed = mCurTouchPoint.speed;
	                        
	                        CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, airLocation.WGSPt);
                            ShowHistoryPtDetailPopup(airLocation);
                        }
					}
				}
				else 
				{
					if ( strTag.equals("myself") )
					{
						if ( strAddr != null )
						{
							app.mMyLocation.addrStr = strAddr;
							if ( mMyLocation != null )
							{
								mMyLocation.addrStr = strAddr;
							}
						}
						
						// The city is saved when none is stored yet or when a non-null new city
						// differs. Because the empty-city case has no null check on strCity, the
						// stored city can become null.
						if ( app.mMyLocation.city == null || app.mMyLocation.city.isEmpty() 
								|| ( strCity != null && !app.mMyLocation.city.equals(strCity)) )
						{
							app.mMyLocation.city = strCity;
							app.mLocator.SaveCurCity(strCity);
						}
						
						if ( mCurPopupType == ItemType.MyLocDetail )
						{
							if ( myOverlayItem != null )
							{
								myOverlayItem.setTitle(strAddr);
								ShowItemDetailMenu(ItemType.MyLocDetail, null, myOverlayItem.getPosition(), strAddr);
							}
							else if ( mMyLocation != null )
							{
								ShowItemDetailMenu(ItemType.MyLocDetail, null, new LatLng(mMyLocation.BDPt.dGeoPtLat, mMyLocation.BDPt.dGeoPtLon), strAddr);
							}
						}
					}
					else // myFriend case
					{
						String strUserID = strTag;
						
						int accuracy = 0;
						// The optional second tag is the accuracy. If it is missing or cannot be
						// parsed, it stays 0 and no accuracy text is appended.
						if ( tags.size() >= 2 )
						{
							String strAcc = tags.get(1);
							if ( strAcc != null )
							{
								try {
									accuracy = Integer.parseInt(strAcc);
								}
								catch (NumberFormatException e) {
									
								}
							}
						}
						
						// Accuracy text is appended only above 10. For example, 25 adds the
						// formatted R.string.accuracy suffix and 10 adds nothing.
						if ( accuracy > 10 )
						{
							String strExt = String.format(mContext.getString(R.string.accuracy), accuracy);
							strAddr = ( new StringBuilder(strAddr)).append(strExt).toString();
						}
						
						// The friend's detail menu is refreshed only while that same friend's
						// popup is open. Results for other friends are dropped here.
						if (mCurPopupType == ItemType.FriendLocDetail && mStrCurrentShowDetailUser.equals(strUserID)) 
						{
							if (mFriendOverlayMap.containsKey(strUserID)) 
							{
		                        Marker overlayItem = (Marker)mFriendOverlayMap
		                                .get(strUserID);
		                        overlayItem.setTitle(strAddr);
		
		                        ShowItemDetailMenu(ItemType.FriendLocDetail, strUserID, overlayItem.getPosition(), strAddr);
		                        
		                        app.mItemsMgr.UpdateUserAddr(strUserID, strAddr);
		                        	                                    
		                        String strTrack = getResources().getString(R.string.point_in_map);
							}
						}

					}
				}
				
			}
			
		}

		@Override
		public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> suggestionInfos, int error) {
			
		}

		@Override
		public void onReceivePoiResult(ArrayList<MyPoiInfo> poiInfos, int error) {
			
		}

		@Override
		public void onReceivePoiResult(PoiResult result) {
			
		}
    }

    
    public class MyPoiOverlay extends PoiOverlay {

        public MyPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int index) {
            // The base click handling runs first. After that, index must fall inside getAllPoi();
            // an out-of-range index is ignored but still reported as handled.
            super.onPoiClick(index);
            PoiResult poiResult = getPoiResult();
            if ( poiResult == null )
            {
                return false;
            }
            List<PoiInfo> poiInfos = poiResult.getAllPoi();
            if ( poiInfos != null && index < poiInfos.size() )
            {
                PoiInfo info = poiInfos.get(index);
                
                MyPoiInfo pentaPoi = new MyPoiInfo();
                pentaPoi.name = info.name;
                pentaPoi.address = info.address;
                pentaPoi.city = info.city;
                // info.type is dereferenced without a check, so every POI in the result must have
                // a type.
                pentaPoi.ePoiType = info.type.getInt();
                pentaPoi.hasCaterDetails = info.hasCaterDetails;
                pentaPoi.phoneNum = info.phoneNum;
                pentaPoi.postCode = info.postCode;
                pentaPoi.uid = info.uid;
                // The POI location from the SDK is wrapped with coordinate type 4. It is then
                // converted into a type 1 point, matching the points built from
                // mCurTouchPoint.WGSPt.
                MyGeoPoint poiLoc = new MyGeoPoint(info.location.latitude, info.location.longitude,
                        4, null);
                pentaPoi.PoiPt = new MyGeoPoint(1);
                CoordTransform.convertGeoPt(poiLoc, pentaPoi.PoiPt);

                ShowChosenPoiOverlay(pentaPoi);
                if ( mMyMapOverlayTapListener != null )
                {
                    mMyMapOverlayTapListener.onPoiOverlayTap(pentaPoi);
                }
            }
            return true;
        }
    }
    
    public class MySensorListener implements SensorEventListener {

    	/**
    	 * The sensor event's values array is held directly rather than copied, so these fields
    	 * point at the latest event arrays.
    	 */
    	float[] flAccelerometerValues = new float[3]; // store the values for the X, Y and Z axis acceleration.
    	float[] flMagneticFieldValues = new float[3]; // store the values for the X, Y and Z axis geomagnetism.
    	float[] flValues = new float[3];
    	
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] flR = new float[9]; // rotation matrix.
        	float[] flI = new float[9]; //  inclination matrix.

            // Sensor events are ignored unless the location button is in compass mode. This keeps
            // the map from rotating in the other modes.
            if (mCurBtnType == LOC_BUTTON_TYPE.COMPASS) 
            {
            	// Each event carries one sensor's readings, so the array for the other sensor
            	// keeps its last sample. Until both sensors have reported, the matrix is built
            	// from the initial zero-filled array.
            	if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
            	{
            		flAccelerometerValues = event.values;
            	}
            	if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
            	{
            		flMagneticFieldValues = event.values;
            	}
            	// getRotationMatrix returns false and leaves flR unchanged when the two vectors
            	// give no valid orientation. The return value is ignored, so flValues can then
            	// come from a stale or zeroed matrix.
            	SensorManager.getRotationMatrix(flR, flI, flAccelerometerValues, flMagneticFieldValues);
				SensorManager.getOrientation(flR, flValues);
				
                // Azimuth comes back in radians in the range -π..π, so this gives -180..180
                // degrees. For example, π/2 becomes 90.
                currentDegrees = (float) (flValues[0] * 180 / Math.PI); 
                
                // rotate the map at most once every 20ms
                if ( mapRotateBySensorTime == 0 || System.currentTimeMillis() - mapRotateBySensorTime >= 20 )
                {
                    UpdateMyOverlay(mMyLocation);
                    
                    MapStatus.Builder builder = new MapStatus.Builder();
                    MyLocationData locData = mMap.getLocationData();
                    // If there is no location data, only the rotation changes and the map keeps
                    // its current center.
                    if ( locData != null )
                    {
                    	LatLng center = new LatLng(locData.latitude, locData.longitude);
                        builder.target(center);
                    }
                    builder.rotate(currentDegrees);
                    // A 1 ms animation makes the change effectively immediate while still going
                    // through animateMapStatus.
                    mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 1);
                    mapRotateBySensorTime = System.currentTimeMillis();
                }
            }
		}
    }
}
