package com.dratedor.yijian.mymap.Baidu;

import android.graphics.Point;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyMapStatus;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.RouteInfoLayout;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.User;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Baidu map implementation of MyMapViewLayout.
 */
public class BaiduMapViewLayout extends MyMapViewLayout {
	@Override
	public void SetMapLoadedCallback(MapLoadedListener cb) {
		mapLoadedListener = cb;
	}
	@Override
	public void SetCurrentFocusUser(String strID) {
		mStrCurrentFocusUser = strID;
	}
	@Override
	public void SetMapViewStatus(MyMapStatus status) {
		// Requests made before the map view is initialised are not applied; the status is stored
		// with bResetMapStatus set so it can be replayed later. A null status while uninitialised
		// still sets the flag.
		if (status != null && isInitMapView) {
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.overlook(status.overlooking);
			builder.rotate(status.rotate);
			builder.zoom(status.zoom);
			// targetScreen and targetGeo are dereferenced without null checks, so a MyMapStatus
			// passed here must have both populated.
			builder.targetScreen(new Point(status.targetScreen.x, status.targetScreen.y));
			builder.target(new LatLng(status.targetGeo.dGeoPtLat, status.targetGeo.dGeoPtLon));
			MapStatusUpdate statusupdate = MapStatusUpdateFactory.newMapStatus(builder.build());
			mMap.animateMapStatus(statusupdate);
			if (status.isShowPath) {
				isShowPath = true;
				mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));
				// In MY_LOCATION mode only the own track is redrawn; otherwise the own overlay and
				// every friend overlay are refreshed so their paths appear.
				if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) {
					UpdateMyTrack();
				} else {
					UpdateMyOverlay(mMyLocation);
					for (String strID : mFriendUserIDlst) {
						Marker marker = mFriendOverlayMap.get(strID);
						// The looked-up marker is not used; each friend is refreshed by ID alone.
						UpdateOneFriendOverlay(strID, -1, null);
					}
				}
			} else {
				isShowPath = false;
				mBtnShowPath.setTextColor(getResources().getColor(R.color.white));
				HidePathOverlay();
			}
			// A null or empty focusUserID leaves the current focus unchanged. "myself" selects the
			// own marker, and any other value must match an ID in mFriendUserIDlst.
			if (status.focusUserID != null) {
				if (!status.focusUserID.isEmpty()) {
					if (!status.focusUserID.equals("myself")) {
						for (String id : mFriendUserIDlst) {
							if (id.equals(status.focusUserID)) {
								User u = mUserMgr.GetUserFromID(id);
								// A friend is focused only when the user record exists and has a
								// share ID. Without a marker the camera stays put, but the focus
								// is still recorded.
								if (u != null && u.mShareID != null) {
									Marker marker = mFriendOverlayMap.get(id);
									if (marker != null) {
										LatLng ll = marker.getPosition();
										// This second animation uses the restored zoom but
										// recentres on the friend, replacing the target applied
										// above.
										MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLngZoom(ll, status.zoom);
										mMap.animateMapStatus(u2);
										ShowItemDetailMenu(ItemType.FriendLocDetail, id, ll, marker.getTitle());
									}
									SetCurrentFocusUser(id);
								}
								break;
							}
						}
					} else { //myself
						// myOverlayItem is dereferenced before any null check, so the own marker
						// must exist when "myself" is restored.
						LatLng ll = myOverlayItem.getPosition();
						if (ll != null) {
							MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLngZoom(ll, status.zoom);
							mMap.animateMapStatus(u2);
							ShowItemDetailMenu(ItemType.MyLocDetail, null, ll, null);
						}
						SetCurrentFocusUser("myself");
					}
				}
			}
		} else {
			bResetMapStatus = true;
			myMapStatus = status;
		}
	}
	@Override
	public MyMapStatus GetMapViewStatus() {
		// Returns null until the map view is initialised; callers must handle that case.
		MyMapStatus status = null;

		if (isInitMapView) {
			MapStatus baiduStatus = mMap.getMapStatus();

			status = new MyMapStatus(mMapType);
			status.zoom = baiduStatus.zoom;
			// Overlook and rotation are truncated to int, so fractional degrees are lost on a save
			// and restore round trip.
			status.overlooking = (int)baiduStatus.overlook;
			status.rotate = (int)baiduStatus.rotate;
			status.targetGeo.dGeoPtLat = baiduStatus.target.latitude;
			status.targetGeo.dGeoPtLon = baiduStatus.target.longitude;
			status.targetScreen.x = baiduStatus.targetScreen.x;
			status.targetScreen.y = baiduStatus.targetScreen.y;
			status.isShowPath = isShowPath;
			status.focusUserID = mStrCurrentFocusUser;
		}
		return status;
	}
	@Override
	public void MoveDestOverlayToCenter() {
		if (mStaticLocDetailMarker != null && mStaticLoc != null) {
			// Coordinate type 4 is the type this map draws in; the destination is converted into
			// it before display.
			MyGeoPoint destPt = new MyGeoPoint(4);
			if (mStaticLoc.mDestPt.isValid()) {
				CoordTransform.convertGeoPt(mStaticLoc.mDestPt, destPt);
				LatLng destLL = null;
				destLL = new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon);
				if (destLL != null) {
					// The map zooms in to mCurZoomLevel only when the current zoom is lower, so a
					// closer zoom chosen by the user is kept.
					if (mMap.getMapStatus().zoom < mCurZoomLevel) {
						MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(destLL, mCurZoomLevel);
						mMap.animateMapStatus(status);
					} else {
						MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(destLL);
						mMap.animateMapStatus(status);
					}
					ShowItemDetailMenu(ItemType.MarkedPtDetail, null, destLL, mStaticLoc.mDestName);
				}
			}
		}
	}
	@Override
	public void setMySpeed(float speed) {
		mCurSpeed = speed;
		// Speeds are keyed by the millisecond they were reported. Two reports in the same
		// millisecond overwrite each other.
		mMySpeeds.put(System.currentTimeMillis(), speed);
		// Keeps at most 20 samples: once the map holds 21, the oldest timestamp is found by linear
		// scan and dropped.
		if (mMySpeeds.size() > 20) {
			long mintime = Long.MAX_VALUE;
			for (long time : mMySpeeds.keySet()) {
				if (time < mintime) {
					mintime = time;
				}
			}
			mMySpeeds.remove(mintime);
		}
	}
	@Override
	public void animateTo(MyLocation loc) {
		MyGeoPoint ptAnimation = new MyGeoPoint(4);
		// The Baidu point is used directly only when coorType has bit 4 set and the point exists;
		// otherwise the WGS point is converted. If neither is usable, the point stays invalid and
		// no animation happens.
		if ((loc.coorType & 4) != 0 && loc.BDPt != null) {
			ptAnimation.dGeoPtLat = loc.BDPt.dGeoPtLat;
			ptAnimation.dGeoPtLon = loc.BDPt.dGeoPtLon;
		} else {
			if (loc.WGSPt != null) {
				CoordTransform.convertGeoPt(loc.WGSPt, ptAnimation);
			}
		}
		if (ptAnimation.isValid()) {
			animateTo(ptAnimation.dGeoPtLat, ptAnimation.dGeoPtLon);
		}
	}
	private void animateTo(LatLngBounds latlngBounds) {
		if (mMap != null) {
			LatLng newCenter = latlngBounds.getCenter();
			final LatLng latlngNE = latlngBounds.northeast;
			final LatLng latlngSW = latlngBounds.southwest;
			MyGeoPoint geopointNE = new MyGeoPoint(latlngNE.latitude, latlngNE.longitude, 4, null);
			MyGeoPoint geopointSW = new MyGeoPoint(latlngSW.latitude, latlngSW.longitude, 4, null);
			// When the bounds span 500 or less in MapUtil.getDistance units, the map only
			// recentres. This avoids fitting to a tiny or single-point box, which would zoom in
			// excessively.
			double distance = MapUtil.getDistance(geopointNE, geopointSW);
			if (distance > 500.0) {
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(latlngBounds);
				mMap.animateMapStatus(u);
			} else {
				animateTo(newCenter.latitude, newCenter.longitude);
			}
		}
	}
	private void animateTo(double ptLat, double ptLon)
	{
		if (mMap != null) {
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(ptLat, ptLon));
			mMap.animateMapStatus(u);
		}
	}
	private void ShowAllOverlay() {
		if (mMap != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (myOverlayItem != null) {
				builder.include(myOverlayItem.getPosition());
			}
			// In MY_LOCATION mode the current fix is always included, even if the own marker is
			// absent. mMyLocation and its BDPt must be non-null here.
			if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) { //my member always on current location
				LatLng ll = new LatLng(mMyLocation.BDPt.dGeoPtLat, mMyLocation.BDPt.dGeoPtLon);
				builder.include(ll);
			}
			if (myDestOverlayItem != null) {
				builder.include(myDestOverlayItem.getPosition());
			}
			for (Marker overlayItem : mFriendOverlayMap.values()) {
				if (overlayItem != null) {
					builder.include(overlayItem.getPosition());
				}
			}
			for (HashMap.Entry<String, Marker> entry : mFriendDestOverlayMap.entrySet()) {
				Marker overlayItem = entry.getValue();
				if (overlayItem != null) {
					builder.include(overlayItem.getPosition());
				}
			}
			for (Marker overlayItem : mMarkedPtOverlayMap.values()) {
				if (overlayItem != null) {
					builder.include(overlayItem.getPosition());
				}
			}
			// If nothing was included, building the bounds may fail, depending on the SDK's
			// handling of an empty builder.
			LatLngBounds ll = builder.build();
			animateTo(ll);
		}
	}
	@Override
	public void setLocButtonType(LOC_BUTTON_TYPE btype) {
		switch (btype) {
		case LOC:
			mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
			mRequestLocButton.setBackgroundResource(R.drawable.custom_loc);
			mCurBtnType = LOC_BUTTON_TYPE.LOC;
			// Leaving compass or follow mode drops a "myself" focus, because the camera no longer
			// tracks the own position.
			if (mStrCurrentFocusUser != null && mStrCurrentFocusUser.equals("myself")) {
				mStrCurrentFocusUser = null;
			}
			break;
		case COMPASS:
			mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.COMPASS, true, null));
			mRequestLocButton.setBackgroundResource(R.drawable.main_icon_compass);
			MapStatus.Builder builder = new MapStatus.Builder();
			// Compass mode tilts the view and resets rotation to north.
			builder.overlook(-30.0f);
			builder.rotate(0);
			mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			mCurBtnType = LOC_BUTTON_TYPE.COMPASS;
			break;
		case FOLLOW: {
			mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, true, null));
			mRequestLocButton.setBackgroundResource(R.drawable.main_icon_follow);
			mCurBtnType = LOC_BUTTON_TYPE.FOLLOW;
			break;
		}
		default:
			break;
		}
	}
	@Override
	public void setOnTouchListener(MyMapTouchListener listen) {
		mMyMapTouchListener = listen;
	}
	@Override
	public void setOnButtonClickListener(MyMapButtonClickListener listen) {
		mMyMapButtonClickListener = listen;
		mRouteInfoLayout.setOnButtonClickListener(mMyMapButtonClickListener);
	}
	@Override
	public void setOnOverlayTapListener(
			MyMapOverlayTapListener listen) {
		mMyMapOverlayTapListener = listen;
	}
	@Override
	public void setOnMarkedPtStateListener(MyMarkedPtStateListener listen) {
		mMyMarkedPtStateListener = listen;
	}
	@Override
	public void ShowPoiResult(List<MyPoiInfo> addr) {
	}
	@Override
	public void ShowPoiResult(PoiResult addr) {
		if (addr != null) {
			// The overlay is created once and registered as the marker click listener. Later
			// results reuse it after clearing the previous markers.
			if (poiOverlay == null) {
				poiOverlay = new MyPoiOverlay(mMap);
				mMap.setOnMarkerClickListener(poiOverlay);
			} else {
				poiOverlay.removeFromMap();
			}
			poiOverlay.setData(addr);
			poiOverlay.addToMap();
			poiOverlay.zoomToSpan();
		}
	}
	@Override
	public void ClearPoiResult() {
		if (!isInitMapView) {
			return;
		}
		if (poiOverlay != null) {
			poiOverlay.removeFromMap();
		}
	}
	@Override
	public void ShowChosenPoiOverlay(MyPoiInfo info) {
		// desPoiInfo keeps the last chosen POI. A null info dereferences PoiPt and fails.
		if (desPoiInfo != info) {
			desPoiInfo = info;
		}
		MyGeoPoint destPt = new MyGeoPoint(4);

		CoordTransform.convertGeoPt(desPoiInfo.PoiPt, destPt);
		if (mChosenPoiMarker != null) {
			mChosenPoiMarker.setPosition(new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon));
			mChosenPoiMarker.setTitle(desPoiInfo.name);
		} else {
			MarkerOptions option = new MarkerOptions();
			option.position(new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon));
			option.title(desPoiInfo.name);
			// Any previous descriptor is recycled before a new one is created, so only one
			// chosen-POI bitmap is held at a time.
			if (mChosenPoiBD != null) {
				mChosenPoiBD.recycle();
			}
			mChosenPoiBD = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_ball_azure_icon);
			option.icon(mChosenPoiBD);
			mChosenPoiMarker = (Marker)(mMap.addOverlay(option));
		}
		mCurPopupType = ItemType.ChosenDest;
		// Zoom level 18 is fixed for a chosen POI, regardless of mCurZoomLevel.
		MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon), 18);
		mMap.animateMapStatus(status);
		if (mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION) {
			ShowItemDetailMenu(ItemType.MarkedPtDetail, null, new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon), desPoiInfo.name);
		}
	}
	@Override
	public void HideChosenPoiOverlay() {
		if (mChosenPoiMarker != null) {
			// The icon is recycled before the marker is removed. After this call mChosenPoiBD
			// refers to a recycled descriptor.
			mChosenPoiMarker.getIcon().recycle();
			mChosenPoiMarker.remove();
			mChosenPoiMarker = null;
			mCurPopupType = ItemType.None;
		}
	}
	public void HidePopupOverlay() {
		if (mMap != null) {
			mMap.hideInfoWindow();
			mMarkPtDetailPopup = null;
			mTempOverlayItem = null;
			mHistoryPt = null;
			if (mUserLocDetailView != null) {
				mMapView.removeView(mUserLocDetailView);
				mUserLocDetailView = null;
			}
			mStrCurrentShowDetailUser = null;
			mCurPopupType = ItemType.None;
			// Resetting the reverse-geocode request times lets the next popup request an address
			// immediately.
			mLastReqRevFriendLocAddrTime = 0;
			mLastReqRevMyLocAddrTime = 0;
		}
	}
	@Override
	public void MoveMyOverlayToCenter() {
		// Centring on self always returns the location button to plain LOC mode first.
		setLocButtonType(LOC_BUTTON_TYPE.LOC);
		LatLng ll = null;
		String strAddr = null;
		if (mMyLocation != null && mMyLocation.BDPt != null) {
			ll = new LatLng(mMyLocation.BDPt.dGeoPtLat, mMyLocation.BDPt.dGeoPtLon);
			strAddr = mMyLocation.addrStr;
		}
		if (ll != null) {
			// Existing popups are cleared before the own-location detail menu is shown.
			HidePopupOverlay();
			if (mMap.getMapStatus().zoom < mCurZoomLevel) {
				MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(ll, mCurZoomLevel);
				mMap.animateMapStatus(status);
			} else {
				MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(ll);
				mMap.animateMapStatus(status);
			}
			ShowItemDetailMenu(ItemType.MyLocDetail, null, ll, strAddr);
		}
	}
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
	private MapView mMapView;
	private BaiduMap mMap;
	private MyLocation mMyLocation;
	private String mStrCurrentFocusUser;
	private String mStrCurrentShowDetailUser;
	private Marker mChosenPoiMarker;
	private BitmapDescriptor mChosenPoiBD;
	private Marker myOverlayItem;
	private Marker myDestOverlayItem;
	private HashMap<String, Marker> mFriendOverlayMap;
	private HashMap<String, Marker> mFriendDestOverlayMap;
	private HashMap<MyPoiInfo, Marker> mMarkedPtOverlayMap;
	private List<String> mFriendUserIDlst;
	private UserManager mUserMgr;
	private final Typedef.MAP_TYPE mMapType;
	private MAP_WIDGET_TYPE mCurMapType;
	private MyMarkedPtStateListener mMyMarkedPtStateListener;
	private MyMapTouchListener mMyMapTouchListener;
	private MyMapOverlayTapListener mMyMapOverlayTapListener;
	private MyMapButtonClickListener mMyMapButtonClickListener;
	private Button mRequestLocButton;
	private PoiOverlay poiOverlay;
	private MyPoiInfo desPoiInfo;
	private Button mBtnShowPath;
	private boolean isShowPath;
	private boolean bResetMapStatus;
	private boolean isInitMapView;
	private RouteInfoLayout mRouteInfoLayout;
	private MyMapStatus myMapStatus;
	private InfoWindow mHistoryPt;
	private ItemType mCurPopupType;
	private InfoWindow mMarkPtDetailPopup;
	private MapLoadedListener mapLoadedListener;
	private InfoWindow mTempOverlayItem;
	private View mUserLocDetailView;
	private LOC_BUTTON_TYPE mCurBtnType;
	private Map<Long, Float> mMySpeeds;
	private float mCurSpeed;
	private Marker mStaticLocDetailMarker;
	private StaticLocation mStaticLoc;
	private float mCurZoomLevel;
	private long mLastReqRevMyLocAddrTime;
	private long mLastReqRevFriendLocAddrTime;
}
