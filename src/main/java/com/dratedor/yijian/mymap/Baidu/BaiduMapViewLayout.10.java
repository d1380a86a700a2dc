package com.dratedor.yijian.mymap.Baidu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.dratedor.yijian.R;
import com.dratedor.yijian.StringFormatUtil;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Map widget for the Baidu SDK; routes marker, map, long-press and my-location taps to popups and
 * to the registered listeners, switching behaviour on mCurMapType.
 */
public class BaiduMapViewLayout extends MyMapViewLayout {

	private MAP_WIDGET_TYPE mCurMapType;

	// the overlayitem of me
	private Marker myOverlayItem;
	// the overlayitem of my destination
	private Marker myDestOverlayItem;
	// users I choose to follow
	private HashMap<String, Marker> mFriendOverlayMap;
	private HashMap<String, Marker> mFriendDestOverlayMap;
	private HashMap<MyPoiInfo, Marker> mMarkedPtOverlayMap;

	private Marker mStaticLocDetailMarker;

	private String mStrCurrentShowDetailUser;

	private String mStrCurrentFocusUser;
	// type of the currently shown popup
	private ItemType mCurPopupType;
	// the listeners of mapview
	private MyMapTouchListener mMyMapTouchListener;
	private MyMapOverlayTapListener mMyMapOverlayTapListener;
	private BaiduMap mMap;
	private Context mContext;

	// the information window of my info;

	private LinearLayout mMyInfoBtn;
	private LinearLayout mMyInfoView;
	private LinearLayout mMyInfoLayout;
	private boolean isInitMapView;
	private MyLocation mCurTouchPoint;

	// search utility class
	private MyMapSearchUtility mMapSearchUtility;
	private LinearLayout mLayoutItemDetailMenu;
	private InfoWindow mHistoryPt;
	private boolean isShowRoute;
	private boolean bSetMarkedPtAvailable;

	private enum ItemType {
		None, ChosenDest, MyLocDetail, FriendLocDetail, MyDestDetail, FriendDestDetail, StaticLocDetail, MarkedPtDetail
	};

	/**
	 * Track mode only: shows a history point's address, time and speed. With no address it shows
	 * "locating" and starts a reverse geocode.
	 */
	private void ShowHistoryPtDetailPopup(MyLocation myLocation) {
		if (mCurMapType != MAP_WIDGET_TYPE.TRACK || myLocation == null || myLocation.WGSPt == null)
			return;

		HidePopupOverlay();

		mStrCurrentShowDetailUser = null;

		View DetailView = LayoutInflater.from((Activity) mContext).inflate(R.layout.popupoverlay_markedptdetail, null);
		TextView TxtAddrDescr = (TextView) DetailView.findViewById(R.id.txt_addr_descr);

		if (myLocation.addrStr != null && !myLocation.addrStr.isEmpty()) {
			TxtAddrDescr.setText(myLocation.addrStr);
		} else {
			TxtAddrDescr.setText(mContext.getResources().getString(R.string.locating));
			if (mCurTouchPoint == null) {
				mCurTouchPoint = new MyLocation();
				mCurTouchPoint.WGSPt = new MyGeoPoint(1);
				mCurTouchPoint.coorType = 1;
			}
			// Fills the shared mCurTouchPoint with this point, so the reverse-geocode reply tagged
			// "MarkedPt" is answered for the tapped history point.
			CoordTransform.convertGeoPt(myLocation.WGSPt, mCurTouchPoint.WGSPt);
			mCurTouchPoint.speed = myLocation.speed;
			mCurTouchPoint.time = myLocation.time;

			ArrayList<String> params = new ArrayList<String>();
			params.add("MarkedPt");
			mMapSearchUtility.reverseGeocode(mCurTouchPoint.WGSPt, params);
		}

		TextView TxtSetPtInfo = (TextView) DetailView.findViewById(R.id.txt_set_markedpt_state);
		TxtSetPtInfo.setVisibility(View.VISIBLE);
		// Times are expected as "yyyy-MM-dd HH:mm:ss"; if parsing fails, date keeps the current
		// time, so the popup shows "now" rather than failing.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		try {
			date = simpleDateFormat.parse(myLocation.time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		TxtSetPtInfo.setText(StringFormatUtil.formatTimeToDateForTrackname(date) + " "
				+ ChangeSpeedToStringForHistoryPt(myLocation.speed));

		// The info window is placed in Baidu coordinates (type 4), converted from the stored WGS
		// point (type 1).
		MyGeoPoint myGeoPoint = new MyGeoPoint(4);
		CoordTransform.convertGeoPt(myLocation.WGSPt, myGeoPoint);
		LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
		mHistoryPt = new InfoWindow(DetailView, latLng, 0);
		mMap.showInfoWindow(mHistoryPt);
		mCurPopupType = ItemType.MarkedPtDetail;
	}

	// negative speed means unknown
	private String ChangeSpeedToStringForHistoryPt(float speed) {
		String strSpeed;
		// Example: -1 gives "--", 0 gives "0", 3.456 gives "3.5", each followed by the speed unit
		// string.
		if (speed < 0.0f) {
			strSpeed = "--";
		} else if (speed == 0.0f) {
			strSpeed = "0";
		} else {
			strSpeed = String.format("%1.1f", speed);
		}
		return strSpeed + getResources().getString(R.string.speed_unit);
	}

	private class MyInfoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Toggles the my-info panel; the button and layout slide out together, and showing it
			// again refreshes the contents via ShowMyInfo(null).
			if (mMyInfoLayout.isShown()) {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.out_to_top);
				mMyInfoBtn.startAnimation(anim);
				mMyInfoLayout.startAnimation(anim);
				mMyInfoLayout.setVisibility(View.GONE);

			} else {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.in_from_top);
				mMyInfoView.startAnimation(anim);
				mMyInfoLayout.setVisibility(View.VISIBLE);
				ShowMyInfo(null);
			}
		}

	}

	public class OnItemDetailMenuTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}

	}

	// 标记点击事件
	class MarkClickListener implements BaiduMap.OnMarkerClickListener {

		/**
		 * Markers are identified by comparing exact latitude and longitude, not by object
		 * identity. Two markers on the same spot resolve to the first match in this order: me, my
		 * destination, friends, friend destinations, marked points, static location.
		 */
		@Override
		public boolean onMarkerClick(Marker marker) {
			boolean bTapOnPopup = false;
			if (!isInitMapView)
				return false;
			LatLng latLng = marker.getPosition();
			// My location info
			if (myOverlayItem != null && myOverlayItem.getPosition().latitude == latLng.latitude
					&& myOverlayItem.getPosition().longitude == latLng.longitude) {
				// A second tap on my own marker while its detail is already shown falls through
				// and returns false.
				if ((mStrCurrentShowDetailUser == null || !mStrCurrentShowDetailUser.equals("myself"))) {
					mStrCurrentShowDetailUser = "myself";
					MoveMyOverlayToCenter();
					mStrCurrentFocusUser = "myself";
					if (mMyMapOverlayTapListener != null)
						mMyMapOverlayTapListener.onMyLocationMarkerTap();
					return true;
				}

			} else if (myDestOverlayItem != null && myDestOverlayItem.getPosition().latitude == latLng.latitude
					&& myDestOverlayItem.getPosition().longitude == latLng.longitude) {

				MoveMyDestOverlayToCenter();

				if (mMyMapOverlayTapListener != null) {
					mMyMapOverlayTapListener.onMyDestMarkerTap();
				}
				return true;
			} else // My friends info
			{
				Set<String> iterator = mFriendOverlayMap.keySet();
				for (Iterator<String> it = iterator.iterator(); it.hasNext();) {
					String name = it.next();
					Marker item = mFriendOverlayMap.get(name);

					if (item.getPosition().latitude == latLng.latitude
							&& item.getPosition().longitude == latLng.longitude) {
						// Another friend's marker is handled only when no detail is shown or that
						// same friend's detail is shown; otherwise the loop keeps searching.
						if (mStrCurrentShowDetailUser == null || mStrCurrentShowDetailUser.equals(name)) {
							mStrCurrentShowDetailUser = name;

							MoveMyFriendOverlayToCenter(name);
							mStrCurrentFocusUser = name;
							if (mMyMapOverlayTapListener != null)
								mMyMapOverlayTapListener.onMyFriendMarkerTap();
							return true;
						}

					}
				}
				Set<String> iterator2 = mFriendDestOverlayMap.keySet();
				for (Iterator<String> it = iterator2.iterator(); it.hasNext();) {
					String name = it.next();
					Marker item = mFriendDestOverlayMap.get(name);
					if (item.getPosition().latitude == latLng.latitude
							&& item.getPosition().longitude == latLng.longitude) {
						MoveMyFriendDestOverlayToCenter(name);
						if (mMyMapOverlayTapListener != null) {
							mMyMapOverlayTapListener.onFriendDestMarkerTap();
						}
						return true;
					}
				}

				// tap on the marked point
				Set<MyPoiInfo> iterator3 = mMarkedPtOverlayMap.keySet();
				for (Iterator<MyPoiInfo> it = iterator3.iterator(); it.hasNext();) {
					MyPoiInfo markedPt = it.next();
					Marker marked = mMarkedPtOverlayMap.get(markedPt);
					if (marked != null && marked.getPosition().longitude == latLng.longitude
							&& marked.getPosition().latitude == latLng.latitude) {
						MoveItemToCenter(ItemType.MarkedPtDetail, latLng, marked.getTitle());
						ShowMarkedPtDetailPopup(markedPt);
						if (mMyMapOverlayTapListener != null)
							mMyMapOverlayTapListener.onNotifyMarkerTap();
						return true;
					}
				}

				// static location
				if (mStaticLocDetailMarker != null
						&& mStaticLocDetailMarker.getPosition().latitude == latLng.latitude
						&& mStaticLocDetailMarker.getPosition().longitude == latLng.longitude) {
					MoveDestOverlayToCenter();

					if (mMyMapOverlayTapListener != null) {
						// The marker position is in Baidu coordinates (type 4) and is converted to
						// WGS (type 1) before being passed on as a POI.
						MyGeoPoint srcPt = new MyGeoPoint(latLng.latitude, latLng.longitude, 4, null);
						MyPoiInfo poi = new MyPoiInfo();
						poi.address = mStaticLocDetailMarker.getTitle();
						poi.PoiPt = new MyGeoPoint(1);
						CoordTransform.convertGeoPt(srcPt, poi.PoiPt);
						mMyMapOverlayTapListener.onPoiOverlayTap(poi);
					}
					return true;
				}
			}

			// bTapOnPopup is never set, so any unmatched tap closes an open location-detail popup.
			if (!bTapOnPopup
					&& (mCurPopupType == ItemType.MyLocDetail || mCurPopupType == ItemType.FriendLocDetail)) {
				HidePopupOverlay();
			}

			return false;
		}
	}

	class MyLocationClickListener implements BaiduMap.OnMyLocationClickListener {

		@Override
		public boolean onMyLocationClick() {
			if (!isInitMapView)
				return false;
			// Builds a LatLng from the SDK's current location data; getLocationData() must be
			// non-null here.
			MyLocationData locationData = mMap.getLocationData();
			LatLng latLng = new LatLng(locationData.latitude, locationData.longitude);
			ShowItemDetailMenu(ItemType.MyLocDetail, null, latLng, null);

			if (mMyMapOverlayTapListener != null)
				mMyMapOverlayTapListener.onMyLocationOverlayTap();

			return true;
		}

	}

	class MapClickListener implements BaiduMap.OnMapClickListener {

		@Override
		public void onMapClick(LatLng latLng) {
			if (!isInitMapView)
				return;
			// Track mode ignores plain map taps, so a history-point popup stays open.
			if (mCurMapType == MAP_WIDGET_TYPE.TRACK)
				return;

			HidePopupOverlay();
			mCurPopupType = ItemType.None;
			// Search-location mode keeps the detail menu; search-destination mode also keeps the
			// chosen POI marker.
			if (mCurMapType != MAP_WIDGET_TYPE.SEARCH_LOCATION) {
				mLayoutItemDetailMenu.setVisibility(View.GONE);
				if (mCurMapType != MAP_WIDGET_TYPE.SEARCH_DESTINATION) {
					HideChosenPoiOverlay();
				}
			}

			if (mMyMapTouchListener != null) {
				MyGeoPoint pt = new MyGeoPoint(latLng.latitude, latLng.longitude, 4);
				mMyMapTouchListener.onMapClick(pt);
			}
		}

		@Override
		public boolean onMapPoiClick(MapPoi mapPoi) {
			if (!isInitMapView)
				return false;
			if (mCurMapType == MAP_WIDGET_TYPE.TRACK)
				return false;

			HidePopupOverlay();
			return false;
		}
	}

	class MapLongClickListener implements BaiduMap.OnMapLongClickListener {

		/**
		 * A long press is ignored while a route is displayed. In the other modes it converts the
		 * touch point to WGS and stores it in mCurTouchPoint, shows a chosen or marked point, and
		 * starts a reverse geocode tagged with the purpose.
		 */
		@Override
		public void onMapLongClick(LatLng latLng) {
			if (!isInitMapView)
				return;
			if (isShowRoute)
				return;

			// A new MyLocation is made each time, so an earlier pending geocode result no longer
			// matches the object being filled in.
			mCurTouchPoint = new MyLocation();
			mCurTouchPoint.coorType = 1;
			mCurTouchPoint.WGSPt = new MyGeoPoint(1);
			MyGeoPoint pt = new MyGeoPoint(latLng.latitude, latLng.longitude, 4, null);
			CoordTransform.convertGeoPt(pt, mCurTouchPoint.WGSPt);

			if (mCurMapType == MAP_WIDGET_TYPE.MY_FRIEND) {
				MyPoiInfo markedPt = new MyPoiInfo();
				markedPt.PoiPt = new MyGeoPoint(1);
				CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, markedPt.PoiPt);
				// Whether the marked-point popup or only the chosen-POI marker is shown depends on
				// bSetMarkedPtAvailable.
				if (bSetMarkedPtAvailable)
					ShowMarkedPtDetailPopup(markedPt, false, false);
				else
					ShowChosenPoiOverlay(markedPt);

				ArrayList<String> params = new ArrayList<String>();
				params.add("MarkedPt");
				mMapSearchUtility.reverseGeocode(mCurTouchPoint.WGSPt, params);
				// markedPt.address is still unset here, because the geocode has only just been
				// requested.
				MoveItemToCenter(ItemType.MarkedPtDetail, latLng, markedPt.address);
			} else if ((mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION) || (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION)
					|| (mCurMapType == MAP_WIDGET_TYPE.STATIC_LOCATION)
			) {

				MyPoiInfo markedPt = new MyPoiInfo();
				markedPt.PoiPt = new MyGeoPoint(1);
				CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, markedPt.PoiPt);
				ShowChosenPoiOverlay(markedPt);
				ShowMarkedPtDetailPopup(markedPt, false, false);
				ArrayList<String> params = new ArrayList<String>();
				params.add("MarkedPt");
				mMapSearchUtility.reverseGeocode(mCurTouchPoint.WGSPt, params);
				MoveItemToCenter(ItemType.MarkedPtDetail, latLng, markedPt.address);
			}

			else if (mCurMapType == MAP_WIDGET_TYPE.SEARCH_DESTINATION) {
				MyPoiInfo destPt = new MyPoiInfo();
				destPt.PoiPt = new MyGeoPoint(1);
				CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, destPt.PoiPt);
				ShowChosenPoiOverlay(destPt);
				ArrayList<String> params = new ArrayList<String>();
				// The "ChooseDest" tag lets the geocode result update the destination choice
				// rather than a marked point.
				params.add("ChooseDest");
				mMapSearchUtility.reverseGeocode(mCurTouchPoint.WGSPt, params);
				MoveItemToCenter(ItemType.ChosenDest, latLng, destPt.address);
			}

			if (mMyMapTouchListener != null) {
				// Listeners receive the raw Baidu coordinates (type 4), not the converted WGS
				// point.
				MyGeoPoint ptTmp = new MyGeoPoint(latLng.latitude, latLng.longitude, 4);
				mMyMapTouchListener.onMapLongClick(ptTmp);
			}
		}
	}
}
