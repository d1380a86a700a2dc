package com.dratedor.yijian.mymap.Baidu;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyLocalAccount;
import com.dratedor.yijian.R;
import com.dratedor.yijian.StringFormatUtil;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaiduMapViewLayout extends MyMapViewLayout {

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

    private Context mContext;
    private MainApplication app;
    private UserManager mUserMgr;
    private ItemsManager mItemsMgr;
    private MAP_WIDGET_TYPE mCurMapType;

    private MyLocation mMyLocation;
    private float mCurSpeed;
    private long mLastReqRevMyLocAddrTime;
    private long mLastReqRevFriendLocAddrTime;

    private HashMap<String, Marker> mFriendOverlayMap;
    private List<String> mFriendUserIDlst;
    private String mStrCurrentShowDetailUser;

    private LinearLayout mLayoutItemDetailMenu;
    private ItemType mCurPopupType;
    private boolean isHalfScreenMode;
    private boolean isShowRoute;      //如果展示了路线，则不展示详细信息框

    private MyMapSearchUtility mMapSearchUtility;
    private MyLocationDB myLocationDB;

    private MyMapButtonClickListener mMyMapButtonClickListener;



    private void ShowItemDetailMenu(
            ItemType itemType, String strUserID, LatLng geoPoint, String strAddr){

        // The detail menu is shown only in these four map modes, and never in half-screen mode or
        // while a route is displayed; every other case returns before any view is touched.
        if ((mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION  ||
                mCurMapType == MAP_WIDGET_TYPE.MY_FRIEND ||
                mCurMapType == MAP_WIDGET_TYPE.STATIC_LOCATION ||
                mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION ) &&
                !isHalfScreenMode && !isShowRoute){
            //detail menu is only shown in these map modes
        }
        else{
            return;
        }
        LinearLayout layoutInfo =(LinearLayout)findViewById(R.id.layout_info);
        ImageView ImgUserPhoto = (ImageView)findViewById(R.id.img_user_photo);
        TextView TxtUserNickName = (TextView)findViewById(R.id.txt_user_nickname);
        TextView TxtDistanceToDes = (TextView)findViewById(R.id.txt_distance_to_des);
        // The distance line starts hidden on every call and is made visible again only where a
        // distance string is produced, so a stale distance from the previous item never shows.
        TxtDistanceToDes.setVisibility(View.GONE);
        TextView TxtCurLocation = (TextView)findViewById(R.id.txt_current_loc);
        TextView TxtShareRemainTime = (TextView)findViewById(R.id.txt_share_time);
        TextView TxtUserSpeed = (TextView)findViewById(R.id.txt_speed);
        LinearLayout layoutSharetime = (LinearLayout)findViewById(R.id.layout_sharetime);
        LinearLayout layoutPtInfo= (LinearLayout)findViewById(R.id.layout_pt_info);
        TextView textPtTitle = (TextView)findViewById(R.id.txt_pt_title);
        TextView textPtAddress = (TextView)findViewById(R.id.txt_pt_address);
        TextView textDistanceToPt = (TextView)findViewById(R.id.txt_distance_to_pt);
        LinearLayout layoutMenu= (LinearLayout)findViewById(R.id.layout_menu);
        Button btnRoute = (Button)findViewById(R.id.btn_route);


        if (itemType == ItemType.MyLocDetail){
            if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION){
                // In MY_LOCATION mode no detail menu is shown for my own location.
                return;
            }
            layoutInfo.setVisibility(View.VISIBLE);
            layoutPtInfo.setVisibility(View.GONE);
            layoutMenu.setVisibility(View.GONE);
            //get current parent share
            Share currentMyShare = null;
            // Every friend with a request ID that maps to a parent share overwrites
            // currentMyShare, so the share of the last matching friend in the list wins. The
            // result stays null if no friend has one.
            for (String strUserId:mFriendUserIDlst)  {
                User user = mUserMgr.GetUserFromID(strUserId);
                if (user == null ||user.mRequestID == null){
                    continue;
                }
                String strShareId = mItemsMgr.GetParentShareIDFromRequestID(user.mRequestID);
                if (strShareId == null || strShareId.isEmpty()){
                    continue;
                }
                currentMyShare = mItemsMgr.GetShareFromShareID(strShareId);
            }
            //display photo
            ImgUserPhoto.setImageBitmap(MyLocalAccount.GetPhoto(mContext));
            //display nick name
            TxtUserNickName.setText(getResources().getString(R.string.me));
            //set position title with reverse address
            if (strAddr == null){
                long lCurTime = System.currentTimeMillis();
                // Reverse geocoding is throttled to at most one request per 10000 ms. My location
                // and friends' locations keep separate timestamps, so one never delays the other.
                if (lCurTime - mLastReqRevMyLocAddrTime > 10000){
                    mLastReqRevMyLocAddrTime = lCurTime;
                    ArrayList<String> params = new ArrayList<>();
                    // The "myself" tag lets the geocode result be matched back to my own location
                    // rather than to a friend.
                    params.add("myself");
                    // The request uses the application's location, while the text below reads the
                    // address already stored on mMyLocation. Until a result arrives, "locating" is
                    // shown.
                    mMapSearchUtility.reverseGeocode(app.mMyLocation.WGSPt,params);
                }
                if (mMyLocation != null && mMyLocation.addrStr != null){
                    TxtCurLocation.setText(mMyLocation.addrStr);
                }
                else{
                    TxtCurLocation.setText(mContext.getResources().getString(R.string.locating));
                }
            }
            else{
                TxtCurLocation.setText(strAddr);
            }
            //set user speed
            TxtUserSpeed.setText(String.format("%1.1f",mCurSpeed) + getResources().getString(R.string.Speed_unit));
            //set share left time
            if (currentMyShare != null){
                layoutSharetime.setVisibility(View.VISIBLE);;
                //set distance to dest
                if (currentMyShare.mDestName != null && !currentMyShare.mDestName.isEmpty()){
                    // -1 stays as the distance when GetLatestPoint does not return 0. It is then
                    // passed on, cast to long, as -1.
                    double DistanceToDes = -1;
                    MyGeoPoint myGeoPoint = new MyGeoPoint(4);
                    if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                        DistanceToDes = MapUtil.getDistance(myGeoPoint, currentMyShare.mDestPt);
                    }

                    String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,(long)DistanceToDes,true);
                    if (strDistance != null){
                        TxtDistanceToDes.setVisibility(View.VISIBLE);
                        TxtDistanceToDes.setText(strDistance);
                    }
                }

                //set expire time
                if (currentMyShare.mExpireAt != 0){
                    long lCurTime = System.currentTimeMillis();
                    if (currentMyShare.mExpireAt >= lCurTime){
                        // The remaining time is cut down to whole minutes and split into hours and
                        // minutes. For example, 5,430,000 ms gives 90 minutes, shown as "01:30".
                        // Hours are not capped, so 30 hours shows as "30:00".
                        int iMinute = (int)((currentMyShare.mExpireAt - lCurTime)/1000/60);
                        int iHour = iMinute / 60;
                        iMinute = iMinute % 60;
                        String strCurRemainTime = String.format("%02d:%02d",
                                iHour,iMinute);
                        TxtShareRemainTime.setText(strCurRemainTime);
                    }
                    else{
                        TxtShareRemainTime.setText(getResources().getString(R.string.Empty_time));
                    }
                }
            }
            else{
                // Without a share, the share-time row is hidden and the remaining time is reset to
                // the empty-time string.
                layoutSharetime.setVisibility(View.GONE);;
                TxtShareRemainTime.setText(getResources().getString(R.string.Empty_time));
            }
            //set onclick listener
            mLayoutItemDetailMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoveMyOverlayToCenter();
                    SetCurrentFocusUser("myself");
                }
            });
        }
        else if (itemType == ItemType.FriendLocDetail){
            // A friend detail needs a user ID; without one, nothing is shown and the popup state
            // is not updated.
            if (strUserID == null){
                return;
            }
            layoutInfo.setVisibility(View.VISIBLE);
            layoutPtInfo.setVisibility(View.GONE);
            layoutMenu.setVisibility(View.VISIBLE);

            final UserInfo userInfo = new UserInfo();
            // If the user info cannot be loaded, the method returns after the info layouts have
            // already been switched, but before the menu is made visible or the popup state is
            // recorded.
            if (!(mUserMgr.GetUserInfoFromUserID(strUserID,userInfo))){
                return;
            }
            //display photo
            ImgUserPhoto.setImageBitmap(userInfo.bmUserPhoto);
            //display nick name
            TxtUserNickName.setText(userInfo.user.mUserNickName);
            if (userInfo.share != null){
                TxtUserSpeed.setText(String.format("%1.1f",userInfo.share.mSpeed) + getResources().getString((R.string.Speed_unit)));
                //set position title with reverse address
                if (strAddr == null){
                    long lCurTime = System.currentTimeMillis();
                    // This uses the friend timestamp, which is shared by all friends, so within 10
                    // s only the first friend selected triggers a request.
                    if (lCurTime - mLastReqRevFriendLocAddrTime > 10000){
                        mLastReqRevFriendLocAddrTime = lCurTime;
                        ArrayList<String> params = new ArrayList<>();
                        params.add(userInfo.user.mUserID);
                        // The location radius is passed as text after being cut down to an int,
                        // for example 35.8 becomes "35".
                        params.add(Integer.toString((int)userInfo.share.mLocationRadius));
                        mMapSearchUtility.reverseGeocode(userInfo.share.mCurLocPt,params);
                    }
                    // Until a reverse geocode has filled in the marker title, "locating" is shown
                    // and the route button stays hidden, because there is no address to route to.
                    Marker friendMarker = mFriendOverlayMap.get(strUserID);
                    if ((friendMarker != null) && (friendMarker.getTitle() != null)){
                        TxtCurLocation.setText(friendMarker.getTitle());
                        btnRoute.setVisibility(View.VISIBLE);
                        // strAddr takes the marker title so that the route button below sends the
                        // displayed address.
                        strAddr = friendMarker.getTitle();
                    }
                    else{
                        TxtCurLocation.setText(mContext.getResources().getString(R.string.locating));
                        btnRoute.setVisibility(View.GONE);
                    }
                }
                else{
                    TxtCurLocation.setText(strAddr);
                    btnRoute.setVisibility(View.VISIBLE);
                }
                //set distance to dest
                if (userInfo.share.mDestName != null && !userInfo.share.mDestName.isEmpty()){
                    MyGeoPoint myGeoPointDest = new MyGeoPoint(4);
                    CoordTransform.convertGeoPt(userInfo.share.mDestPt,myGeoPointDest);
                    LatLng geoPoint1 = new LatLng(myGeoPointDest.dGeoPtLat, myGeoPointDest.dGeoPtLon);
                    String strDestAddr = userInfo.share.mDestName;
                    // For a friend with a destination, the distance is the value carried on the
                    // share. It is not computed from my latest point, and it is formatted with the
                    // destination flag set to true.
                    String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,userInfo.share.mDistanceToDes,true);
                    if (strDistance != null){
                        TxtDistanceToDes.setVisibility(View.VISIBLE);
                        TxtDistanceToDes.setText(strDistance);
                    }
                }
                else{
                    // With no destination set, the distance shown is from my latest recorded point
                    // to the friend's current location.
                    double DistanceToDes = -1;
                    MyGeoPoint myGeoPoint = new MyGeoPoint(4);
                    if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                        DistanceToDes = MapUtil.getDistance(myGeoPoint, userInfo.share.mCurLocPt);
                    }
                    String strDistance = StringFormatUtil.convertDistanceToShowString(mContext, (long)DistanceToDes,false);
                    if (strDistance != null){
                        TxtDistanceToDes.setVisibility(View.VISIBLE);
                        TxtDistanceToDes.setText(strDistance);
                    }
                }

                //set expire time
                if (userInfo.share.mExpireAt != 0){
                    long lCurTime = System.currentTimeMillis();
                    if (userInfo.share.mExpireAt >= lCurTime){
                        int iMinute = (int)((userInfo.share.mExpireAt - lCurTime)/1000/60);
                        int iHour = iMinute / 60;
                        iMinute = iMinute % 60;
                        String strCurRemainTime = String.format("%02d:%02d",
                                iHour,iMinute);
                        TxtShareRemainTime.setText(strCurRemainTime);
                    }
                    else{
                        TxtShareRemainTime.setText(getResources().getString(R.string.Empty_time));
                    }
                }
                // A final copy is needed because strAddr is reassigned above and the listener
                // captures it.
                final String fStrAddr = strAddr;
                btnRoute.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMyMapButtonClickListener !=null){
                            MyPoiInfo poi = new MyPoiInfo();
                            poi.address = fStrAddr;
                            poi.PoiPt = new MyGeoPoint(4);
                            // The friend's current location is converted only when the button is
                            // clicked, so the latest share point at that moment is used.
                            CoordTransform.convertGeoPt(userInfo.share.mCurLocPt,poi.PoiPt);
                            mMyMapButtonClickListener.onRouteButtonClick(null,poi);
                        }
                    }
                });
            }
            else{
                // Without a share, the speed and remaining time fall back to the empty
                // placeholders. The route button and distance are not changed here.
                TxtUserSpeed.setText(getResources().getString(R.string.Empty_content));
                TxtShareRemainTime.setText(getResources().getString(R.string.Empty_time));
            }

            //set onclick listener
            mLayoutItemDetailMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoveMyFriendOverlayToCenter(userInfo.user.mUserID);
                    SetCurrentFocusUser(userInfo.user.mUserID);
                }
            });
        }
        else if (itemType == ItemType.MarkedPtDetail){
            // Point details need a location; a null geoPoint leaves the menu untouched apart from
            // hiding the distance line.
            if (geoPoint != null){
                layoutInfo.setVisibility(View.GONE);
                layoutPtInfo.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.VISIBLE);

                textPtTitle.setText(getResources().getString(R.string.notify_loc));
                // Until an address is known, the route button is hidden, matching the friend case.
                if (strAddr == null){
                    textPtAddress.setText(mContext.getResources().getString(R.string.locating));
                    btnRoute.setVisibility(View.GONE);
                }
                else{
                    textPtAddress.setText(strAddr);
                    btnRoute.setVisibility(View.VISIBLE);
                }
                //set distance to dest
                double DistanceToDes = -1;
                MyGeoPoint myGeoPoint = new MyGeoPoint(4);
                if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                    MyGeoPoint PtDest = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,4);
                    DistanceToDes = MapUtil.getDistance(myGeoPoint, PtDest);
                }
                String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,(long)DistanceToDes,false);
                if (strDistance != null){
                    textDistanceToPt.setText(strDistance);
                }

                final String fStrAddr = strAddr;
                // The point is copied once here so that the route button and the menu click both
                // use the same coordinates.
                final MyGeoPoint fPoint = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,4);
                btnRoute.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMyMapButtonClickListener !=null){
                            MyPoiInfo poi = new MyPoiInfo();
                            poi.address = fStrAddr;
                            poi.PoiPt = fPoint;
                            mMyMapButtonClickListener.onRouteButtonClick(null,poi);
                        }
                    }
                });

                //set onclick listener
                mLayoutItemDetailMenu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LatLng pt = new LatLng(fPoint.dGeoPtLat,fPoint.dGeoPtLon);
                        // Clicking the menu re-centres on the same point and passes along the
                        // address captured when the menu was shown.
                        MoveItemToCenter(ItemType.MarkedPtDetail,pt,fStrAddr);
                    }
                });
            }
        }
        else if (itemType == ItemType.MyDestDetail){
            if (geoPoint != null){
                layoutInfo.setVisibility(View.GONE);
                layoutPtInfo.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.VISIBLE);
                // The title is made visible explicitly for the destination types; the marked point
                // case relies on it already being visible.
                textPtTitle.setVisibility(View.VISIBLE);

                textPtTitle.setText(getResources().getString(R.string.my_dest));
                if (strAddr == null){
                    textPtAddress.setText(mContext.getResources().getString(R.string.locating));
                    btnRoute.setVisibility(View.GONE);
                }
                else{
                    textPtAddress.setText(strAddr);
                    btnRoute.setVisibility(View.VISIBLE);
                }
                //set distance to dest
                double DistanceToDes = -1;
                MyGeoPoint myGeoPoint = new MyGeoPoint(4);
                if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                    MyGeoPoint PtDest = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,4);
                    DistanceToDes = MapUtil.getDistance(myGeoPoint, PtDest);
                }
                String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,(long)DistanceToDes,false);
                if (strDistance != null){
                    textDistanceToPt.setText(strDistance);
                }

                final String fStrAddr = strAddr;
                final MyGeoPoint fPoint = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,4);
                btnRoute.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMyMapButtonClickListener !=null){
                            MyPoiInfo poi = new MyPoiInfo();
                            poi.address = fStrAddr;
                            poi.PoiPt = fPoint;
                            mMyMapButtonClickListener.onRouteButtonClick(null,poi);
                        }
                    }
                });

                //set onclick listener
                mLayoutItemDetailMenu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MoveMyDestOverlayToCenter();
                    }
                });
            }
        }
        else if (itemType == ItemType.FriendDestDetail){
            if (geoPoint != null){
                layoutInfo.setVisibility(View.GONE);
                layoutPtInfo.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.VISIBLE);
                textPtTitle.setVisibility(View.VISIBLE);

                // If the user is no longer known, a generic "friend" title is used with the same
                // suffix.
                User user = mUserMgr.GetUserFromID(strUserID);
                if (user != null){
                    textPtTitle.setText(user.mUserNickName + getResources().getString(R.string.show_dest_suffix));
                }
                else
                {
                    textPtTitle.setText(getResources().getString(R.string.friend) + getResources().getString(R.string.show_dest_suffix));
                }
                if (strAddr == null){
                    textPtAddress.setText(mContext.getResources().getString(R.string.locating));
                    btnRoute.setVisibility(View.GONE);
                }
                else{
                    textPtAddress.setText(strAddr);
                    btnRoute.setVisibility(View.VISIBLE);
                }
                //set distance to dest
                double DistanceToDes = -1;
                MyGeoPoint myGeoPoint = new MyGeoPoint(4);
                if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                    MyGeoPoint PtDest = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,4);
                    DistanceToDes = MapUtil.getDistance(myGeoPoint, PtDest);
                }
                String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,(long)DistanceToDes,false);
                if (strDistance != null){
                    textDistanceToPt.setText(strDistance);
                }

                final String fStrAddr = strAddr;
                final MyGeoPoint fPoint = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,4);
                btnRoute.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMyMapButtonClickListener !=null){
                            MyPoiInfo poi = new MyPoiInfo();
                            poi.address = fStrAddr;
                            poi.PoiPt = fPoint;
                            mMyMapButtonClickListener.onRouteButtonClick(null,poi);
                        }
                    }
                });

                //set onclick listener
                final String fStrUserID = strUserID;
                mLayoutItemDetailMenu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking a friend's destination re-centres on the friend's own overlay,
                        // not on the destination point.
                        MoveMyFriendOverlayToCenter(fStrUserID);
                    }
                });
            }
        }
        else{
            return;
        }
        //set cur item detail type
        if (itemType == ItemType.MyLocDetail){
            mCurPopupType = ItemType.MyLocDetail;
            // "myself" is the same key used for the geocode request and the focus user, so it must
            // match those places.
            mStrCurrentShowDetailUser = "myself";
        }
        else if (itemType == ItemType.FriendLocDetail){
            mCurPopupType = ItemType.FriendLocDetail;
            mStrCurrentShowDetailUser = strUserID;
        }

        // Outside MY_FRIEND mode the bottom padding is removed; in MY_FRIEND mode the existing
        // padding is kept.
        if (mCurMapType != MAP_WIDGET_TYPE.MY_FRIEND){
            mLayoutItemDetailMenu.setPadding(
                    mLayoutItemDetailMenu.getPaddingLeft(),
                    mLayoutItemDetailMenu.getPaddingTop(),
                    mLayoutItemDetailMenu.getPaddingRight(),0);
        }
        mLayoutItemDetailMenu.setVisibility(View.VISIBLE);

    }
}
