package com.dratedor.yijian.mymap.Baidu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.StaticLocation;
import java.util.HashMap;
import java.util.Iterator;

public class BaiduMapViewLayout extends MyMapViewLayout{

	private BaiduMap mMap;
	private ItemsManager mItemsMgr;					//引用的共享items管理器
	private MapView mMapView;
	private Context mContext;

	private float mCurZoomLevel;// 当前缩放比例
	private Marker myDestOverlayItem;
	private Marker mStaticLocDetailMarker;				//静态地址详细

	//DetailListener:
	private MyMapViewLayout.MyMarkedPtStateListener mMyMarkedPtStateListener;
	//Controls:
	private InfoWindow mMarkPtDetailPopup;						//标记点详细
	//---
	private InfoWindow mTempOverlayItem;							//弹出扬
	private ItemType mCurPopupType;			//当前点击items
	private boolean isInitMapView = false;

	private HashMap<String, Marker> mFriendOverlayMap;		//键(friend)值(marker)
	private HashMap<String, Marker> mFriendDestOverlayMap;	//键(friend)值(marker)
	//StaticLocation:
	private StaticLocation mStaticLoc;
	private boolean bSetMarkedPtAvailable = false;
	private String mStrCurrentShowDetailUser = null;				//当前的数据通知显示用户

	@Override
	public void MoveMyFriendOverlayToCenter(String strUserID) {
		// Returns with no map change when the user is unknown, so callers may pass any ID,
		// including an empty one.
		if (strUserID == null || strUserID.isEmpty() || !mFriendOverlayMap.containsKey(strUserID))
			return;
		HidePopupOverlay();
		setLocButtonType(LOC_BUTTON_TYPE.LOC);
		Marker friendOverlayItem = mFriendOverlayMap.get(strUserID);
		if (friendOverlayItem != null) {
			LatLng geoPoint = friendOverlayItem.getPosition();
			// Zooms in only when the map is further out than mCurZoomLevel; a user who is already
			// closer keeps their zoom and the map just pans. For example, at zoom 12 with
			// mCurZoomLevel 16 the map moves to 16, while at zoom 18 it stays at 18.
			if (mMap.getMapStatus().zoom < mCurZoomLevel) {
				// 将该好友的详细信息视图在中心位置显示
				MapStatusUpdate newState = MapStatusUpdateFactory.newLatLngZoom(geoPoint, mCurZoomLevel);
				mMap.animateMapStatus(newState);
			} else {
				MapStatusUpdate newState = MapStatusUpdateFactory.newLatLng(geoPoint);
				mMap.animateMapStatus(newState);
			}
			ShowItemDetailMenu(ItemType.FriendLocDetail, strUserID, geoPoint, friendOverlayItem.getTitle());
		}
	}

	private void MoveMyDestOverlayToCenter() {
		if (myDestOverlayItem == null)
			return;
		HidePopupOverlay();
		setLocButtonType(LOC_BUTTON_TYPE.LOC);
		LatLng latLng = myDestOverlayItem.getPosition();
		if (latLng == null)
			return;
		if (mMap.getMapStatus().zoom < mCurZoomLevel) {
			// 将该好友的详细信息视图在中心位置显示
			MapStatusUpdate newState = MapStatusUpdateFactory.newLatLngZoom(latLng, mCurZoomLevel);
			mMap.animateMapStatus(newState);
		} else {
			MapStatusUpdate newState = MapStatusUpdateFactory.newLatLng(latLng);
			mMap.animateMapStatus(newState);
		}
		ShowItemDetailMenu(ItemType.MyDestDetail, null, latLng, myDestOverlayItem.getTitle());
	}

	private void MoveMyFriendDestOverlayToCenter(String strUserID) {
		if (strUserID == null || strUserID.isEmpty() || !mFriendDestOverlayMap.containsKey(strUserID))
			return;
		HidePopupOverlay();
		setLocButtonType(LOC_BUTTON_TYPE.LOC);
		Marker friendDestOverlayItem = mFriendDestOverlayMap.get(strUserID);
		if (friendDestOverlayItem != null) {
			LatLng geoPoint = friendDestOverlayItem.getPosition();
			if (mMap.getMapStatus().zoom < mCurZoomLevel) {
				// 将该好友的详细信息视图在中心位置显示
				MapStatusUpdate newState = MapStatusUpdateFactory.newLatLngZoom(geoPoint, mCurZoomLevel);
				mMap.animateMapStatus(newState);
			} else {
				MapStatusUpdate newState = MapStatusUpdateFactory.newLatLng(geoPoint);
				mMap.animateMapStatus(newState);
			}
			ShowItemDetailMenu(ItemType.FriendDestDetail, strUserID, geoPoint, friendDestOverlayItem.getTitle());
		}
	}

	private void MoveItemToCenter(ItemType itemType, LatLng latLng, String address) {
		if (latLng == null)
			return;
		HidePopupOverlay();
		setLocButtonType(LOC_BUTTON_TYPE.LOC);
		if (mMap.getMapStatus().zoom < mCurZoomLevel) {
			// 将该好友的详细信息视图在中心位置显示
			MapStatusUpdate newState = MapStatusUpdateFactory.newLatLngZoom(latLng, mCurZoomLevel);
			mMap.animateMapStatus(newState);
		} else {
			MapStatusUpdate newState = MapStatusUpdateFactory.newLatLng(latLng);
			mMap.animateMapStatus(newState);
		}
		ShowItemDetailMenu(itemType, null, latLng, address);
	}

	private void RemoveMyDestinationOverlay() {
		if (myDestOverlayItem != null) {
			myDestOverlayItem.remove();
			// The marker is removed before its icon bitmap is recycled, so the map does not draw a
			// recycled bitmap. The reference is then cleared so the next update builds a new
			// marker instead of moving the one just removed.
			myDestOverlayItem.getIcon().recycle();
			myDestOverlayItem = null;
		}
	}

	private void RemoveMyFriendDestinationOverlay() {
		Iterator<Marker> iterator = mFriendDestOverlayMap.values().iterator();
		Marker marker;
		while (iterator.hasNext()) {
			marker = iterator.next();
			if (marker != null) {
				marker.remove();
				marker.getIcon().recycle();
			}
		}
		// The markers have already been removed from the map, so clearing the map of entries keeps
		// it in step with what is shown and makes later updates add new markers.
		mFriendDestOverlayMap.clear();
	}

	// updat个人的目的地
	private void UpdateMyDestinationOverlay(String strShareID) {
		if (strShareID == null || strShareID.isEmpty() || mMapView == null)
			return;
		Share share = mItemsMgr.GetShareFromShareID(strShareID);
		if (share == null)
			return;
		View destView = GetDestViewDrawable(true, null);
		if (destView == null)
			return;

		// The first call creates the marker; later calls only move it and rename it. When the name
		// becomes empty the old title is kept, not blanked.
		if (myDestOverlayItem == null) {
			MarkerOptions options = new MarkerOptions();
			//---CoordTransform
			if (share.mDestPt == null || !share.mDestPt.isValid())
				return;
			// Target point for CoordTransform.convertGeoPt; the point is converted before it is
			// used as a Baidu LatLng.
			MyGeoPoint pt = new MyGeoPoint(4);
			CoordTransform.convertGeoPt(share.mDestPt, pt);
			//---end
			options.icon(BitmapDescriptorFactory.fromView(destView));
			options.position(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (share.mDestName != null && !share.mDestName.isEmpty())
				options.title(share.mDestName);
			else
				options.title("");
			myDestOverlayItem = (Marker)mMap.addOverlay(options);
		} else {
			//---CoordTransform
			if (share.mDestPt == null || !share.mDestPt.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(4);
			CoordTransform.convertGeoPt(share.mDestPt, pt);
			//---end
			myDestOverlayItem.setPosition(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (share.mDestName != null && !share.mDestName.isEmpty())
				myDestOverlayItem.setTitle(share.mDestName);
		}
	}

	private void ShowMyDestination() {
		if (mMapView == null)
			return;
		View destView = GetDestViewDrawable(true, null);
		if (destView == null)
			return;

		// Reads the last selected destination from the cache, not from a share, so this can show a
		// destination while no share is loaded.
		Typedef.HistoryDestination des = CacheFile.GetMyLastSelectedDes(mContext);
		if (myDestOverlayItem == null) {
			MarkerOptions options = new MarkerOptions();
			//---CoordTransform
			if (des.geoPoint == null || !des.geoPoint.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(4);
			CoordTransform.convertGeoPt(des.geoPoint, pt);
			//---end
			options.icon(BitmapDescriptorFactory.fromView(destView));
			options.position(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (des.strDesName != null && !des.strDesName.isEmpty())
				options.title(des.strDesName);
			else
				options.title("");
			myDestOverlayItem = (Marker)mMap.addOverlay(options);
		} else {
			//---CoordTransform
			if (des.geoPoint == null || !des.geoPoint.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(4);
			CoordTransform.convertGeoPt(des.geoPoint, pt);
			//---end
			myDestOverlayItem.setPosition(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (des.strDesName != null && !des.strDesName.isEmpty())
				myDestOverlayItem.setTitle(des.strDesName);
		}
	}

	// updat好友的目的地
	private void UpdateMyFriendDestinationOverlay(String strShareID, String strUserID) {
		if (strShareID == null || strUserID == null || strUserID.isEmpty() || strShareID.isEmpty() || mMapView == null)
			return;
		Share share = mItemsMgr.GetShareFromShareID(strShareID);
		if (share == null)
			return;
		View destView = GetDestViewDrawable(false, strUserID);
		if (destView == null)
			return;

		// One destination marker is kept per friend, keyed by user ID; a second share for the same
		// user moves the existing marker.
		Marker friendDesOverlay = null;
		if (mFriendDestOverlayMap != null)
			friendDesOverlay = mFriendDestOverlayMap.get(strUserID);
		if (friendDesOverlay == null) {
			MarkerOptions options = new MarkerOptions();
			//---CoordTransform
			if (share.mDestPt == null || !share.mDestPt.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(4);
			CoordTransform.convertGeoPt(share.mDestPt, pt);
			//---end
			options.position(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			options.icon(BitmapDescriptorFactory.fromView(destView));
			if (share.mDestName != null && !share.mDestName.isEmpty())
				options.title(share.mDestName);
			else
				options.title("");
			friendDesOverlay = (Marker) mMap.addOverlay(options);
			// Only created markers are added here; the update branch changes the stored marker in
			// place.
			mFriendDestOverlayMap.put(strUserID, friendDesOverlay);
		} else {
			//---CoordTransform
			if (share.mDestPt == null || !share.mDestPt.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(4);
			CoordTransform.convertGeoPt(share.mDestPt, pt);
			//---end
			friendDesOverlay.setPosition(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (share.mDestName != null && !share.mDestName.isEmpty())
				friendDesOverlay.setTitle(share.mDestName);
		}
	}

	@Override
	public void ShowStaticLocOverlay(StaticLocation staticLocation) {
		if (mMapView == null || staticLocation == null || staticLocation.mDestPt == null)
			return;
		// The location is stored before the validity check, so an invalid point still replaces
		// mStaticLoc even though nothing is drawn.
		mStaticLoc = staticLocation;
		//---CoordTransform
		MyGeoPoint myGeoPoint = new MyGeoPoint(4);
		if (!staticLocation.mDestPt.isValid())
			return;
		CoordTransform.convertGeoPt(staticLocation.mDestPt, myGeoPoint);
		//---
		LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);

		// Only one static-location marker exists at a time; the previous one is removed before a
		// new one is added.
		if (mStaticLocDetailMarker != null) {
			mStrCurrentShowDetailUser = null;
			mStaticLocDetailMarker.remove();
			mStaticLocDetailMarker = null;
		}
		// The whole detail view is rendered into the marker icon, so later changes to this view do
		// not show on the map.
		View DetailView = LayoutInflater.from((Activity) mContext).inflate(R.layout.popupoverlay_staticlocdetail, null);
		TextView TxtDestName = (TextView) DetailView.findViewById(R.id.txt_destname);
		TxtDestName.setText(staticLocation.mDestName);
		MarkerOptions options = new MarkerOptions();
		options.position(latLng);
		options.icon(BitmapDescriptorFactory.fromView(DetailView));
		options.title(staticLocation.mDestName);
		mStaticLocDetailMarker = (Marker) mMap.addOverlay(options);
		// Records the open popup type so later hide or refresh logic knows a static-location
		// detail is showing.
		mCurPopupType = ItemType.StaticLocDetail;
		MapStatusUpdate newState = MapStatusUpdateFactory.newLatLng(latLng);
		mMap.animateMapStatus(newState);
	}

	private void HideStaticLocDetailPopup() {
	}

	private void ShowMarkedPtDetailPopup(MyPoiInfo markedPt) {
		// Does nothing until the map view is initialised, because the projection used below needs
		// a laid-out map.
		if (!isInitMapView)
			return;
		HidePopupOverlay();
		mStrCurrentShowDetailUser = null;
		View DetailView = LayoutInflater.from((Activity) mContext).inflate(R.layout.overlay_markedptdetail, null);
		TextView TxtAddrDescr = (TextView) DetailView.findViewById(R.id.txt_addr_descr);
		if(markedPt.beNotified){
			TxtAddrDescr.setText(markedPt.name + "(" + mContext.getString(R.string.loc_notified) + ")");
		}
		else
			TxtAddrDescr.setText(markedPt.name);

		TextView TxtSetPtInfo = (TextView) DetailView.findViewById(R.id.txt_set_markedpt_state);
		TxtSetPtInfo.setVisibility(View.VISIBLE);
		TxtSetPtInfo.setText(mContext.getResources().getString(R.string.set_delete_marked_pt));
		//---CoordTransform
		MyGeoPoint myGeoPoint = new MyGeoPoint(4);
		CoordTransform.convertGeoPt(markedPt.PoiPt, myGeoPoint);
		//---
		LatLng orignLoc = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
		if (orignLoc != null){
			// 弹窗位置在标记点上方
			Point p = mMap.getProjection().toScreenLocation(orignLoc);
			// Lifts the popup anchor 27 screen pixels above the marked point so the window sits
			// over the marker instead of covering it. The offset is measured at the current zoom,
			// so the same 27 px covers less ground when zoomed in further.
			p.y -= 27;
			LatLng latLng = mMap.getProjection().fromScreenLocation(p);
			if(latLng == null)
				latLng = orignLoc;
			// Clicking the popup always deletes: the point is removed from the map first and then
			// the listener is told. Without a listener the click does nothing.
			DetailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mMyMarkedPtStateListener != null){
						HidePopupOverlay();
						DeleteOneMarkedPtOverlay(markedPt);
						mMyMarkedPtStateListener.onDeleteMarkedPt(markedPt);
					}
				}
			});
			mMarkPtDetailPopup = new InfoWindow(DetailView, latLng, 0);
			mMap.showInfoWindow(mMarkPtDetailPopup);
			mCurPopupType = ItemType.MarkedPtDetail;
		}
	}

	/**
	 * Popup for a point picked on the map. With bPointExist it offers delete; when the address is
	 * known and the point is new it offers add; while the address is still being looked up it
	 * shows a locating text with no action.
	 */
	private void ShowMarkedPtDetailPopup(MyPoiInfo markedPt, boolean bPointExist, boolean bShowAddrInfo) {
		// Does nothing unless marked-point setting is turned on.
		if (!bSetMarkedPtAvailable || markedPt == null || markedPt.PoiPt == null)
			return;
		HidePopupOverlay();
		mStrCurrentShowDetailUser = null;
		View DetailView = LayoutInflater.from((Activity) mContext).inflate(R.layout.popupoverlay_markedptdetail, null);
		TextView TxtAddrDescr = (TextView) DetailView.findViewById(R.id.txt_addr_descr);
		if (bShowAddrInfo)
			TxtAddrDescr.setText(markedPt.name);
		else
			TxtAddrDescr.setText(mContext.getResources().getString(R.string.locating));

		TextView TxtSetPtInfo = (TextView) DetailView.findViewById(R.id.txt_set_markedpt_state);
		if(bPointExist) {
			TxtSetPtInfo.setVisibility(View.VISIBLE);
			TxtSetPtInfo.setText(mContext.getResources().getString(R.string.set_delete_marked_pt));
		}
		else if(bShowAddrInfo) {
			TxtSetPtInfo.setVisibility(View.VISIBLE);
			TxtSetPtInfo.setText(mContext.getResources().getString(R.string.set_add_marked_pt));
		}
		else
			TxtSetPtInfo.setVisibility(View.GONE);
		//---CoordTransform
		MyGeoPoint myGeoPoint = new MyGeoPoint(4);
		CoordTransform.convertGeoPt(markedPt.PoiPt, myGeoPoint);
		//---
		LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
		DetailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the address is still being looked up, so the point
				// cannot be added before it has a name.
				if(bShowAddrInfo && mMyMarkedPtStateListener != null){
					if(bPointExist) {
						HidePopupOverlay();
						DeleteOneMarkedPtOverlay(markedPt);
						mMyMarkedPtStateListener.onDeleteMarkedPt(markedPt);
					}
					else {
						HidePopupOverlay();
						AddOneMarkedPtOverlay(markedPt);
						mMyMarkedPtStateListener.onAddMarkedPt(markedPt);
					}
				}
			}
		});
		// Stored separately from mMarkPtDetailPopup, so the two popup kinds are held in different
		// fields.
		mTempOverlayItem = new InfoWindow(DetailView, latLng, 0);
		mMap.showInfoWindow(mTempOverlayItem);
		mCurPopupType = ItemType.MarkedPtDetail;
	}

	/**
	 * Kinds of popup or detail view that can be open; mCurPopupType holds the current one.
	 */
	private enum ItemType{
		None,
		ChosenDest,
		MyLocDetail,
		FriendLocDetail,
		MyDestDetail,
		FriendDestDetail,
		StaticLocDetail,
        MarkedPtDetail
	}
}
