package com.dratedor.yijian.mymap.Baidu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.dratedor.yijian.Database.LocationDB;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.R;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;
import java.util.HashMap;
import java.util.List;

public class BaiduMapViewLayout extends MyMapViewLayout {

    private Context mContext;

    private MAP_WIDGET_TYPE mCurMapType;

    private BaiduMap mMap;
    private MapView mMapView;
    private Marker myOverlayItem;
    private HashMap<String, Marker> mFriendOverlayMap;
    private HashMap<MyPoiInfo, Marker> mMarkedPtOverlayMap;
    private LinearLayout mMyInfoLayout;
    private BitmapDescriptor mGreenFlagBD;
    private List<String> mFriendUserIDlst;

    private String mStrCurrentFocusUser;
    private String mStrCurrentShowDetailUser;      // User in the detail layout

    private boolean bSetMarkedPtAvailable;
    private boolean isShowPath;

    private float currentDegrees;
    private float mCurSpeed;

    private MyLocation mMyLocation;
    private MyLocationDB myLocationDB;
    private LocationDB mFriendLocDB;
    private UserManager mUserMgr;
    private ItemsManager mItemsMgr;

    private MyMapViewLayout.LOC_BUTTON_TYPE mCurBtnType;

    @Override
    public synchronized void UpdateMyOverlay(MyLocation loc) {
        if (mMapView != null) {
            if (loc == null || loc.WGSPt == null) {
                loc = new MyLocation();
                // With no usable fix passed in, the latest stored point stands in for it. A
                // nonzero result means nothing could be read, and the overlay is left as it is.
                if (myLocationDB.GetLatestPoint(loc) != 0) {
                    return;
                }
            }

            // Keeps the last known address when the new fix carries none, so the info panel does
            // not go blank between geocoding results.
            if (mMyLocation != null && loc.addrStr == null) {
                loc.addrStr = mMyLocation.addrStr;
            }
            mMyLocation = loc;

            if ((mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) && mMyInfoLayout.isShown()) {
                ShowMyInfo(null);
            }

            // Fixes arrive in WGS84 and are converted before use, because the map places overlays
            // in its own coordinate system.
            MyGeoPoint ptBaidu = new MyGeoPoint(4);
            CoordTransform.convertGeoPt(loc.WGSPt, ptBaidu);
            final LatLng BDpt = new LatLng(ptBaidu.dGeoPtLat, ptBaidu.dGeoPtLon);

            // Outside the friend view, the map's built-in location layer draws the user. In the
            // friend view, the user is drawn as a labelled marker in the same style as the
            // friends.
            if (mCurMapType != MAP_WIDGET_TYPE.MY_FRIEND) {
                MyLocationData.Builder locData = new MyLocationData.Builder();
                locData.latitude(ptBaidu.dGeoPtLat);
                locData.longitude(ptBaidu.dGeoPtLon);
                locData.accuracy(loc.Radius);
                // In compass mode the arrow follows the device heading in currentDegrees, not the
                // heading reported with the fix.
                if (mCurBtnType != MyMapViewLayout.LOC_BUTTON_TYPE.COMPASS) {
                    locData.direction(loc.direction);
                } else {
                    locData.direction(currentDegrees);
                }
                locData.speed(loc.speed);
                mMap.setMyLocationData(locData.build());
            } else {
                // The label shows mCurSpeed, not loc.speed, so it reflects whatever speed was last
                // stored in that field.
                Drawable myDot = GetFriendViewDrawable(true, null, mCurSpeed);
                if (myDot == null) {
                    return;
                }

                // A marker's icon is built from a fresh bitmap each time, so an existing marker is
                // removed and added again rather than edited in place.
                if (myOverlayItem == null) {
                    MarkerOptions overLayItemOP = new MarkerOptions();
                    overLayItemOP.anchor(0.5f, 0.7f);
                    BitmapDescriptor mDesIcon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) myDot).getBitmap());
                    overLayItemOP.icon(mDesIcon);
                    overLayItemOP.position(BDpt);
                    myOverlayItem = (Marker) mMap.addOverlay(overLayItemOP);
                } else {
                    MarkerOptions overLayItemOP = new MarkerOptions();
                    overLayItemOP.anchor(0.5f, 0.7f);
                    BitmapDescriptor mDesIcon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) myDot).getBitmap());
                    overLayItemOP.icon(mDesIcon);
                    overLayItemOP.position(BDpt);
                    // Carries the old title over so the replacement marker keeps the same title.
                    overLayItemOP.title(myOverlayItem.getTitle());

                    myOverlayItem.remove();
                    myOverlayItem = (Marker) mMap.addOverlay(overLayItemOP);
                }
            }
            // While the map follows "myself", the plain locate button turns into follow mode and
            // the camera is re-centred on every fix.
            if ((mStrCurrentFocusUser != null) && (mStrCurrentFocusUser.equals("myself"))) {
                if (mCurBtnType == MyMapViewLayout.LOC_BUTTON_TYPE.LOC) {
                    setLocButtonType(LOC_BUTTON_TYPE.FOLLOW);
                }
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(BDpt);
                mMap.animateMapStatus(u);
            }
            // Keeps an open detail menu for "myself" pinned to the new position.
            if ((mStrCurrentShowDetailUser != null) && (mStrCurrentShowDetailUser.equals("myself"))) {
                ShowItemDetailMenu(ItemType.MyLocDetail, null, BDpt, null);
            }
            if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) {
                UpdateMyTrack();
            }
            if (isShowPath) {
                if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) {
                    UpdateMyTrack();
                } else {
                    UpdateMyPathOverlay();
                }
            }
        }
    }

    @Override
    public void AddOneFriendOverlay(String strUserID) {
        // The ID is recorded even when no marker can be drawn yet, so later updates still know
        // about this friend. Duplicates are not added.
        if (!mFriendUserIDlst.contains(strUserID)) {
            mFriendUserIDlst.add(strUserID);
        }
        // At most one marker per user. A second call for a user who already has one does nothing.
        if ((mMapView == null) || (mFriendOverlayMap.containsKey(strUserID)))
            return;

        User curUser = mUserMgr.GetUserFromID(strUserID);
        if (curUser == null)
            return;

        if (curUser.mRequestID != null) {
            String strShareID = mItemsMgr.GetParentShareIDFromRequestID(curUser.mRequestID);
            // 更新我的目的地
            UpdateMyDestinationOverlay(strShareID);
        }

        if (curUser.mShareID != null) {
            // Any friend with an active share makes marked points available, even if that friend's
            // position cannot be read below.
            bSetMarkedPtAvailable = true;
            MyGeoPoint WGS84Pt = new MyGeoPoint(4);
            // Only a zero result from the store means a point was read. Otherwise no marker is
            // added, and a later update retries through AddOneFriendOverlay.
            if (mFriendLocDB.GetLatestPointFromShareID(curUser.mShareID, WGS84Pt) == 0) {
                float flFriendSpeed = 0.0f;
                Share myFriendShare = mItemsMgr.GetShareFromShareID(curUser.mShareID);
                if (myFriendShare != null) {
                    flFriendSpeed = myFriendShare.mSpeed;
                }
                Drawable myDot = GetFriendViewDrawable(false, strUserID, flFriendSpeed);
                if (myDot != null) {
                    MarkerOptions overLayItemOP = new MarkerOptions();
                    final LatLng BDpt = new LatLng(WGS84Pt.dGeoPtLat, WGS84Pt.dGeoPtLon);
                    BitmapDescriptor mDesIcon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) myDot).getBitmap());
                    overLayItemOP.icon(mDesIcon);
                    overLayItemOP.position(BDpt);
                    overLayItemOP.anchor(0.5f, 0.7f);
                    Marker curFriendOverlay = (Marker) mMap.addOverlay(overLayItemOP);
                    // Keyed by curUser.mUserID, while lookups elsewhere use strUserID. Both come
                    // from the same lookup of strUserID.
                    mFriendOverlayMap.put(curUser.mUserID, curFriendOverlay);

                    //更新好友的目的地
                    UpdateMyFriendDestinationOverlay(curUser.mShareID, strUserID);
                }
            }
        }
    }

    @Override
    public void ClearAllMarkedPtOverlay() {
        // Also covers the case where the map was never created.
        if ((mMarkedPtOverlayMap == null) || (mMarkedPtOverlayMap.size() == 0)) {
            return;
        }
        for (Marker curOverlayItem : mMarkedPtOverlayMap.values()) {
            if (curOverlayItem != null) {
                curOverlayItem.remove();
            }
        }
        // Markers are taken off the map first, then the map of entries is emptied, so none stays
        // visible without an entry.
        mMarkedPtOverlayMap.clear();
    }

    @Override
    public void AddOneMarkedPtOverlay(MyPoiInfo MarkedPt) {
        // MyPoiInfo is the map key, so its equals and hashCode decide what counts as a duplicate
        // point.
        if ((mMapView == null) || (MarkedPt == null) || (MarkedPt.PoiPt == null) || (mMarkedPtOverlayMap.containsKey(MarkedPt)))
            return;

        Marker curMarkerOverlay;
        MyGeoPoint ptBaidu = new MyGeoPoint(4);
        CoordTransform.convertGeoPt(MarkedPt.PoiPt, ptBaidu);

        MarkerOptions overLayItemOP = new MarkerOptions();
        final LatLng BDpt = new LatLng(ptBaidu.dGeoPtLat, ptBaidu.dGeoPtLon);
        overLayItemOP.position(BDpt);

        // One flag descriptor is created lazily and shared by every marked point.
        if (mGreenFlagBD == null) {
            mGreenFlagBD = BitmapDescriptorFactory.fromResource(R.drawable.flag_green);
        }
        overLayItemOP.icon(mGreenFlagBD);
        overLayItemOP.title(MarkedPt.name);

        curMarkerOverlay = (Marker) mMap.addOverlay(overLayItemOP);
        mMarkedPtOverlayMap.put(MarkedPt, curMarkerOverlay);
    }

    @Override
    public void DeleteOneMarkedPtOverlay(MyPoiInfo MarkedPt) {
        if (mMarkedPtOverlayMap.containsKey(MarkedPt)) {
            Marker curMarkedPtOverlay = mMarkedPtOverlayMap.get(MarkedPt);

            // The entry is removed before the marker, so the map never points at a marker that is
            // already gone.
            mMarkedPtOverlayMap.remove(MarkedPt);
            if (curMarkedPtOverlay != null) {
                curMarkedPtOverlay.remove();
            }
        }
    }

    // flSpeed: -1.0f---Can't get this friend speed
    @Override
    public synchronized void UpdateOneFriendOverlay(String strUserID, float flSpeed, MyGeoPoint FriendPt) {
        // A user with no marker yet takes the add path, which reads the position from the store.
        // FriendPt and flSpeed are not used on that path.
        if (!mFriendOverlayMap.containsKey(strUserID)) {
            if (isShowPath) {
                UpdateOneFriendPathOverlay(strUserID);
            }
            AddOneFriendOverlay(strUserID);
        } else {
            if (isShowPath) {
                UpdateOneFriendPathOverlay(strUserID);
            }
            Marker curFriendOverlay = mFriendOverlayMap.get(strUserID);
            LatLng curFriendPt = null;
            Marker n_curMarkerOverlay;

            User curUser = mUserMgr.GetUserFromID(strUserID);
            if (curUser != null) {
                if (curUser.mRequestID != null) {
                    String strShareID = mItemsMgr.GetParentShareIDFromRequestID(curUser.mRequestID);
                    if ((strShareID != null) && (!strShareID.isEmpty())) {
                        // 更新我的目的地
                        UpdateMyDestinationOverlay(strShareID);
                    } else {
                        RemoveMyDestinationOverlay();
                    }
                } else {
                    RemoveMyDestinationOverlay();
                }

                // A null share means the friend stopped sharing. The marker and its icon are
                // released, and the friend's destination is removed.
                if (curUser.mShareID == null) {
                    if (curFriendOverlay != null) {
                        curFriendOverlay.remove();
                        curFriendOverlay.getIcon().recycle();
                    }
                    mFriendOverlayMap.remove(strUserID);
                    // When no friend marker is left, the marked points are cleared and turned off
                    // with them.
                    if (mFriendOverlayMap.size() == 0) {
                        ClearAllMarkedPtOverlay();
                        bSetMarkedPtAvailable = false;
                    }
                    RemoveMyFriendDestinationOverlay();     // 移除好友的的目的地
                } else {
                    bSetMarkedPtAvailable = true;
                    Drawable myDot;
                    Share myFriendShare = null;
                    // -1 marks an unknown speed, which is then filled from the stored share. When
                    // that lookup fails, the -1 is kept and shown.
                    if (flSpeed == -1.0f) {
                        myFriendShare = mItemsMgr.GetShareFromShareID(curUser.mShareID);
                        if (myFriendShare != null) {
                            flSpeed = myFriendShare.mSpeed;
                        }
                    }
                    myDot = GetFriendViewDrawable(false, strUserID, flSpeed);
                    // A valid point passed in is converted from WGS84. Otherwise the latest stored
                    // point is used. If none can be read, the old marker stays and the focus and
                    // detail updates are skipped.
                    if ((FriendPt != null) && (FriendPt.isValid())) {
                        MyGeoPoint ptBaidu = new MyGeoPoint(4);
                        CoordTransform.convertGeoPt(FriendPt, ptBaidu);
                        curFriendPt = new LatLng(ptBaidu.dGeoPtLat, ptBaidu.dGeoPtLon);


                    } else {
                        MyGeoPoint WGS84Pt = new MyGeoPoint(4);
                        if ((mFriendLocDB.GetLatestPointFromShareID(curUser.mShareID, WGS84Pt) != 0)
                                || (!WGS84Pt.isValid())) {
                            return;
                        }
                        curFriendPt = new LatLng(WGS84Pt.dGeoPtLat, WGS84Pt.dGeoPtLon);

                    }
                    MarkerOptions overLayItemOP = new MarkerOptions();
                    overLayItemOP.position(curFriendPt);
                    // When no drawable could be built, the marker is added without an explicit
                    // icon.
                    if (myDot != null) {
                        BitmapDescriptor mDesIcon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) myDot).getBitmap());
                        overLayItemOP.icon(mDesIcon);
                    }
                    overLayItemOP.anchor(0.5f, 0.7f);
                    // Both the title and the map entry move to the new marker, so callers holding
                    // the key still find it.
                    overLayItemOP.title(curFriendOverlay.getTitle());
                    curFriendOverlay.remove();
                    n_curMarkerOverlay = (Marker) mMap.addOverlay(overLayItemOP);
                    mFriendOverlayMap.remove(strUserID);
                    mFriendOverlayMap.put(strUserID, n_curMarkerOverlay);

                    //更新好友的目的地
                    if ((myFriendShare != null) && ((myFriendShare.mDestName == null) || (myFriendShare.mDestName.isEmpty()))) {
                        RemoveMyFriendDestinationOverlay();
                    } else {
                        UpdateMyFriendDestinationOverlay(curUser.mShareID, strUserID);
                    }

                    if ((mStrCurrentFocusUser != null) && (mStrCurrentFocusUser.equals(strUserID))) {
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(curFriendPt);
                        mMap.animateMapStatus(u);
                    }
                    if ((mStrCurrentShowDetailUser != null) && (mStrCurrentShowDetailUser.equals(strUserID))) {
                        ShowItemDetailMenu(ItemType.FriendLocDetail, strUserID, n_curMarkerOverlay.getPosition(), null);
                    }
                }
            }
        }
    }

    /**
     * Returns null when a friend's user record is missing. Callers must check for null before
     * using the view.
     */
    private View GetDestViewDrawable(boolean bShowMySelf, String strUserID) {
        View myDestOverlayView = null;
        User curUser = null;
        if (!bShowMySelf) {
            curUser = mUserMgr.GetUserFromID(strUserID);
            if (curUser == null) {
                return myDestOverlayView;
            }
        }
        // Inflation goes through the Activity context held in mContext, so this throws if that
        // context is not an Activity.
        myDestOverlayView = LayoutInflater.from((Activity) mContext).inflate(R.layout.overlayitem_destination, null);
        TextView txt = (TextView) myDestOverlayView.findViewById(R.id.overlayitem_txt_nickname);
        ImageView imageView = (ImageView) myDestOverlayView.findViewById(R.id.overlayitem_imgview_destflag);

        if (bShowMySelf) {
            String strShowDest;
            strShowDest = getResources().getString(R.string.me);
            strShowDest += getResources().getString(R.string.show_dest_suffix);
            txt.setText(strShowDest);
            txt.setTextColor(getResources().getColor(R.color.green_for_map));
        } else {
            String strShowDest;
            strShowDest = curUser.mUserNickName;
            strShowDest += getResources().getString(R.string.show_dest_suffix);
            txt.setText(strShowDest);
        }
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.map_marker_red_flag));

        return (myDestOverlayView);
    }

    /**
     * Builds the marker image by rendering a detached layout to a bitmap. It returns null only
     * when a friend's user record is missing.
     */
    private Drawable GetFriendViewDrawable(boolean bShowMySelf, String strUserID, float flSpeed) {
        Drawable myFriendDrawable;
        User curUser = null;
        if (!bShowMySelf) {
            curUser = mUserMgr.GetUserFromID(strUserID);
            if (curUser == null) {
                return null;
            }
        }
        View myPopFriendView = LayoutInflater.from((Activity) mContext).inflate(R.layout.overlayitem_myfriend, null);
        myPopFriendView.setDrawingCacheEnabled(true);
        TextView txtName = (TextView) myPopFriendView.findViewById(R.id.popoverlay_txt_nickname);
        TextView txtSpeed = (TextView) myPopFriendView.findViewById(R.id.popoverlay_txt_speed);

        if (bShowMySelf) {
            txtName.setText(getResources().getString(R.string.me));
            txtSpeed.setText(String.format("%1.1f", mCurSpeed) + getResources().getString(R.string.Speed_unit));
        } else {
            String strNickName = curUser.mUserNickName;
            // Nicknames longer than 8 characters are cut to their first 8 characters plus "...".
            // For example, "abcdefghij" becomes "abcdefgh...".
            if (curUser.mUserNickName.length() > 8) {
                strNickName = curUser.mUserNickName.substring(0, 8) + "...";
            }
            txtName.setText(strNickName);
            txtSpeed.setText(String.format("%1.1f", flSpeed) + getResources().getString(R.string.Speed_unit));
        }
        // A detached view has no size until it is measured and laid out. UNSPECIFIED lets it take
        // its natural size, and without this step the drawing cache would be empty.
        myPopFriendView.measure(View.MeasureSpec.makeMeasureSpec(0,      // any
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        myPopFriendView.layout(0, 0, myPopFriendView.getMeasuredWidth(),
                myPopFriendView.getMeasuredHeight());
        myPopFriendView.buildDrawingCache(true);
        // The bitmap is copied before the drawing cache is turned off, because turning it off can
        // free the cached bitmap.
        Bitmap bmView = Bitmap.createBitmap(myPopFriendView
                .getDrawingCache());
        myPopFriendView.setDrawingCacheEnabled(false);
        myFriendDrawable = new BitmapDrawable(getResources(), bmView);
        return myFriendDrawable;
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
}
