/*
 * Lets the user pick a start and an end point and compare driving, transit and walking routes
 * between them, then hands the chosen route back through the application's route cache. The
 * endpoints come from the launching intent, the route cache or a location-picker activity. Each is
 * converted to the coordinate type in mCurCoorType and shown in two text views. Three fragments
 * share one screen, and only the mode in iShowType is visible. A route search for a mode is sent
 * the first time that mode is shown for a given pair of points, and its reply arrives through
 * OnGetRouteResultListener, which refreshes the fragment and the status text. When a fragment
 * reports a chosen line, its listener stores the result, the line and both endpoints in the route
 * cache manager, writes the history files and finishes.
 */
package com.dratedor.yijian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.mymap.Baidu.BaiduRoute;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;

public class SelectRouteActivity extends BaseActivity {

    private final String TAG = "SelectRouteActivity";
    /**
     * Every endpoint this activity stores is first converted into this coordinate type, so both
     * points handed to BaiduRoute share one type.
     */
    final int mCurCoorType = Typedef.CoorType_BD09;

    MainApplication mApp = null;


    private TextView mTxtFrom;
    private TextView mTxtTo;
    private ImageView mImgSwap;

    private BaiduRoute mBaiduRoute;

    public MyPoiInfo mFromPoiInfo;
    public MyPoiInfo mToPoiInfo;

    /**
     * Per-mode request state for driving. It is true once a search has been sent, or a cached
     * result loaded, for the current pair of points, which stops SearchDriving from sending
     * another. It is cleared when the points change, when a reply has no lines, or when another
     * mode's reply arrives before this one's.
     */
    boolean bSearchedDrivingRoute = false;

    MenuItem drivingMenuItem;
    MenuItem transitMenuItem;
    MenuItem walkingMenuItem;

    /**
     * Same meaning as bSearchedDrivingRoute, for walking and transit.
     */
    boolean bSearchedWalkingRoute = false;
    boolean bSearchedTransitRoute = false;
    TextView mSearchState = null;
    /**
     * Set by GetPoiInfoFromIntent when the launching intent asks for the cached route; onCreate
     * then preloads the cached result instead of searching.
     */
    boolean bFromCache = false;

    DrivingFragment mDrivingFragment;
    TransitFragment mTransitFragment;
    WalkingFragment mWalkingFragment;

    /**
     * Set only by the Show*Fragment methods; RefreshMenu and RefreshFragment act on it and do
     * nothing while it is 0.
     */
    int iShowType = 0; //0:no one,1:driving, 2:transit,3:walking

    /**
     * Records which endpoint the location picker was opened for, so onActivityResult knows whether
     * to update mFromPoiInfo or mToPoiInfo.
     */
    boolean bSelectStartPos = true;
    /**
     * True once a reply for that mode has arrived since its last request. When the fragment is
     * empty, it decides between the waiting text and the no-result text.
     */
    boolean bDrivingReturned=false;
    boolean bTransitReturned=false;
    boolean bWalkingReturned=false;

    /**
     * Builds the UI, wires the three fragments to their save callbacks, loads the endpoints and
     * then opens the route mode chosen earlier. Fragment lookup and SetCallback must come before
     * the switch at the end, because the Show*Fragment calls there run transactions on all three
     * fragments and may start a search.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp=(MainApplication)getApplication();
        mApp.initApplication(true);

        ActionBarManager.SetMyActionBar(this);
        // The up button leaves without choosing a route. Result code SELECT_ROUTE is the same code
        // returned after a route is saved, here with an empty intent.
        ActionBarManager.SetDisplayHomeAsUpEnabled(this, true, new ActionBarManager.OnBackButtonClickListener() {
            @Override
            public void onClicked() {
                Intent intent = new Intent();
                setResult(Constants.SELECT_ROUTE, intent);
                finish();
            }
        });
        ActionBarManager.SetTitle(this, R.string.title_select_route);
        ActionBarManager.SetTextColor(this, R.color.black);
        setContentView(R.layout.activity_selectroute);
        // The keyboard stays hidden on entry, and the layout resizes when it does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // One BaiduRoute serves all three modes; every reply arrives in the same
        // OnGetRouteResultListener.
        mBaiduRoute = new BaiduRoute(new OnGetRouteResultListener());
        mSearchState = (TextView) findViewById(R.id.text_search_state);

        mTxtFrom = (TextView) findViewById(R.id.textview_from);
        mTxtTo = (TextView) findViewById(R.id.textview_to);

        // Opens the picker for the destination. The extras describe the current destination, with
        // has_pos false when there is none. They also set mylocation_selected when the start point
        // is the my_location entry, which is matched by its display name.
        mTxtTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bSelectStartPos = false;
                Intent intent = new Intent();
                intent.putExtra("start_position", false);
                if (mFromPoiInfo != null && mFromPoiInfo.name.equals(getString(R.string.my_location))) {
                    intent.putExtra("mylocation_selected", true);
                }
                if (mToPoiInfo != null && mToPoiInfo.PoiPt != null) {
                    intent.putExtra("has_pos",true);
                    intent.putExtra("address", mToPoiInfo.name);
                    intent.putExtra("latitude", mToPoiInfo.PoiPt.dGeoPtLat);
                    intent.putExtra("longitude", mToPoiInfo.PoiPt.dGeoPtLon);
                    intent.putExtra("coortype", mToPoiInfo.PoiPt.coorType);
                }
                else
                {
                    intent.putExtra("has_pos",false);
                }


                intent.setClass(SelectRouteActivity.this, SelectRouteLocationActivity.class);
                startActivityForResult(intent, Constants.SELECT_ROUTE);
            }
        });

        // Mirror of the destination handler with the roles swapped. bSelectStartPos must be set
        // before the picker starts, because onActivityResult reads it to know which endpoint to
        // replace.
        mTxtFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bSelectStartPos = true;
                Intent intent = new Intent();
                intent.putExtra("start_position", true);
                if (mToPoiInfo != null && mToPoiInfo.name.equals(getString(R.string.my_location))) {
                    intent.putExtra("mylocation_selected", true);
                }
                if (mFromPoiInfo != null && mFromPoiInfo.PoiPt != null) {
                    intent.putExtra("has_pos",true);
                    intent.putExtra("address", mFromPoiInfo.name);
                    intent.putExtra("latitude", mFromPoiInfo.PoiPt.dGeoPtLat);
                    intent.putExtra("longitude", mFromPoiInfo.PoiPt.dGeoPtLon);
                    intent.putExtra("coortype", mFromPoiInfo.PoiPt.coorType);
                }
                else
                {
                    intent.putExtra("has_pos",false);
                }


                intent.setClass(SelectRouteActivity.this, SelectRouteLocationActivity.class);
                startActivityForResult(intent, Constants.SELECT_ROUTE);
            }
        });

        mImgSwap = (ImageView) findViewById(R.id.img_swap);
        // Swapping makes every mode's result stale, because each was searched in the old
        // direction. With a missing endpoint, all fragments are emptied and the status is hidden.
        // Otherwise only the visible mode searches again at once, through RefreshFragment. The
        // other modes search when their tab is next shown, since their flags are now false.
        mImgSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPoiInfo tempPoi = mFromPoiInfo;
                mFromPoiInfo = mToPoiInfo;
                mToPoiInfo = tempPoi;
                ShowAimedPos();
                ShowStartPos();
                if (mToPoiInfo == null || mFromPoiInfo == null) {
                    if(mWalkingFragment!=null)
                    {
                        mWalkingFragment.Refresh(null); // clear result
                    }
                    if(mTransitFragment!=null)
                    {
                        mTransitFragment.Refresh(null); // clear result
                    }
                    if(mDrivingFragment!=null)
                    {
                        mDrivingFragment.Refresh(null); // clear result
                    }
                    bSearchedTransitRoute=false;
                    bSearchedWalkingRoute=false;
                    bSearchedDrivingRoute=false;
                    bDrivingReturned=false;
                    bTransitReturned=false;
                    bWalkingReturned=false;
                    mSearchState.setVisibility(View.GONE);
                } else {
                    bSearchedTransitRoute=false;
                    bSearchedWalkingRoute=false;
                    bSearchedDrivingRoute=false;
                    bDrivingReturned=false;
                    bTransitReturned=false;
                    bWalkingReturned=false;
                    RefreshFragment();
                }
            }
        });

        // These fragments come from the layout by id and are treated as present from here on;
        // SearchDriving and its siblings call them without null checks.
        mDrivingFragment = (DrivingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_driving);
        mDrivingFragment.SetCallback(new MyDrivintFragmentListener());
        mTransitFragment = (TransitFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_transit);
        mTransitFragment.SetCallback(new MyTransitFragmentListener());
        mWalkingFragment = (WalkingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_walking);
        mWalkingFragment.SetCallback(new MyWalkingFragmentListener());

         Intent intent = getIntent();
        GetPoiInfoFromIntent(intent);
        // The mode to open is the one the route cache manager reports as selected. When it reports
        // Type_None, the last mode stored in its cache is used instead.
        MapRouteCacheManager.RouteType bDrivingOrTransit = mApp.mRouteCacheMgr.GetSelectedRouteType();
        if(bDrivingOrTransit== MapRouteCacheManager.RouteType.Type_None)
        {
            bDrivingOrTransit = mApp.mRouteCacheMgr.GetLastSelectedRouteTypeFromCache();
        }
        switch(bDrivingOrTransit)
        {
            case Type_Walking:
                // With a cached route, both flags are set before ShowWalkingFragment, so
                // SearchWalking sends no new request and only sets the status from the cached line
                // count. For example, 0 lines gives the no_result text and 2 lines hides the
                // status.
                if (bFromCache) {
                    bSearchedWalkingRoute = true;
                    bWalkingReturned=true;
                    if(mWalkingFragment!=null) {
                        iShowType = 3;
                        mWalkingFragment.Refresh(mApp.mRouteCacheMgr.BaiduGetWalkingResult());
                    }
                }
                ShowWalkingFragment();
                break;
            case Type_Transit:
            if (bFromCache) {
                    bSearchedTransitRoute = true;
                    bTransitReturned=true;
                    if(mTransitFragment!=null) {
                        iShowType = 2;
                        mTransitFragment.Refresh(mApp.mRouteCacheMgr.BaiduGetTransitRouteResult());
                    }
            }
                ShowTransitFragment();
                break;
            // Driving is opened for Type_Driving, Type_None and any other value.
            default:
                if (bFromCache) {
                    bSearchedDrivingRoute = true;
                    bDrivingReturned=true;
                    if(mDrivingFragment!=null) {
                        iShowType = 1;
                        mDrivingFragment.Refresh(mApp.mRouteCacheMgr.BaiduGetBaiduDrivingRouteResult());
                    }
                }
                ShowDrivingFragment();
                break;
        }
    }
    /**
     * Shows the requesting text in the status view; RefreshWaitState later hides it or replaces it
     * once a reply is known.
     */
    private void ShowWaitInfo()
    {
        mSearchState.setVisibility(View.VISIBLE);
        mSearchState.setText(getString(R.string.requesting));
    }
    /**
     * Sends a driving search only when both endpoints have points and none was sent for the
     * current pair. Otherwise the status comes from state already held: an empty fragment with no
     * reply shows the waiting text, an empty fragment after a reply shows no_result, and a
     * fragment with lines hides the status. For example, reopening the driving tab while its
     * request is pending gives GetLineCount 0 and bDrivingReturned false, so the waiting text
     * reappears and no second request is sent.
     */
    private void SearchDriving()
    {
        if (mFromPoiInfo != null && mToPoiInfo != null && mFromPoiInfo.PoiPt != null && mToPoiInfo.PoiPt != null ) {
            if (!bSearchedDrivingRoute) {
                // Old lines are cleared before the request, so the fragment never shows a route
                // for the previous points while waiting.
                mDrivingFragment.Refresh(null); // clear result
                bSearchedDrivingRoute = true;
                bDrivingReturned=false;
                ShowWaitInfo();
                mBaiduRoute.DrivingSearchWithLocation(mFromPoiInfo.PoiPt, mToPoiInfo.PoiPt);
            }
            else
            {
                if(mDrivingFragment.GetLineCount()==0)
                {
                    if(!bDrivingReturned)
                    {
                        ShowWaitInfo();
                    }
                    else {
                        RefreshWaitState(getString(R.string.no_result));
                    }
                }
                else
                {
                    RefreshWaitState(null);
                }
            }
        }
        else
        {
            mSearchState.setVisibility(View.GONE);
        }

    }
    /**
     * Makes driving the current mode, runs the search logic, then shows only the driving fragment.
     * iShowType is set first because RefreshMenu reads it to pick the active icon.
     */
    private void ShowDrivingFragment() {
        iShowType =1;
        SearchDriving();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.show(mDrivingFragment);
        ft.hide(mTransitFragment);
        ft.hide(mWalkingFragment);
        ft.commit();

        RefreshMenu();
    }

    /**
     * Re-runs the search for the visible mode only. Callers clear that mode's searched flag first;
     * otherwise the Search call would send no request. Nothing happens while iShowType is 0.
     */
    private void RefreshFragment()
    {
        if(iShowType==1) {
            mDrivingFragment.Refresh(null); // clear result
            SearchDriving();
        }
        if(iShowType==2) {
            mTransitFragment.Refresh(null); // clear result
            SearchTransit();
        }
        if(iShowType==3) {
            mWalkingFragment.Refresh(null); // clear result
            SearchWalking();
        }
    }
    /**
     * Same three-way logic as SearchDriving, for transit. Before the request is sent, an empty
     * start city is filled from mApp.mMyLocation.city; with no city at all no_result is shown.
     */
    private void SearchTransit()
    {
        if (mFromPoiInfo != null && mToPoiInfo != null && mFromPoiInfo.PoiPt != null && mToPoiInfo.PoiPt != null ) {
            if (!bSearchedTransitRoute) {
                if((mFromPoiInfo.city==null || mFromPoiInfo.city.isEmpty()) && mApp.mMyLocation != null)
                    mFromPoiInfo.city = mApp.mMyLocation.city;
                mTransitFragment.Refresh(null); // clear result
                if (mFromPoiInfo.city == null) {
                    RefreshWaitState(getString(R.string.no_result));
                    return;
                }
                bSearchedTransitRoute = true;
                bTransitReturned=false;
                ShowWaitInfo();

                mBaiduRoute.TransitSearchWithLocation(mFromPoiInfo.PoiPt, mToPoiInfo.PoiPt, mFromPoiInfo.city
                );
            }
            else
            {
                if(mTransitFragment.GetLineCount()==0)
                {
                    if(bTransitReturned) {
                        RefreshWaitState(getString(R.string.no_result));
                    }
                    else
                    {
                        ShowWaitInfo();
                    }
                }
                else
                {
                    RefreshWaitState(null);
                }
            }
        }
        else
        {
            mSearchState.setVisibility(View.GONE);
        }

    }
    /**
     * Transit counterpart of ShowDrivingFragment.
     */
    private void ShowTransitFragment() {
        iShowType =2;
        SearchTransit();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mDrivingFragment);
        ft.show(mTransitFragment);
        ft.hide(mWalkingFragment);
        ft.commit();

        RefreshMenu();
    }
    /**
     * Walking counterpart of SearchDriving, with the same three outcomes.
     */
    private void SearchWalking()
    {
        if (mFromPoiInfo != null && mToPoiInfo != null && mFromPoiInfo.PoiPt != null && mToPoiInfo.PoiPt != null ) {
            if (!bSearchedWalkingRoute) {
                mWalkingFragment.Refresh(null); // clear result
                ShowWaitInfo();
                bSearchedWalkingRoute = true;
                bWalkingReturned=false;
                mBaiduRoute.WalkingSearchWithLocation(mFromPoiInfo.PoiPt, mToPoiInfo.PoiPt);
            }
            else
            {
                if(mWalkingFragment.GetLineCount()==0)
                {
                    if(bWalkingReturned) {
                        RefreshWaitState(getString(R.string.no_result));
                    }
                    else
                    {
                        ShowWaitInfo();
                    }
                }
                else
                {
                    RefreshWaitState(null);
                }
            }
        }
        else
        {
            mSearchState.setVisibility(View.GONE);
        }

    }

    /**
     * Walking counterpart of ShowDrivingFragment.
     */
    private void ShowWalkingFragment() {
        iShowType =3;
        SearchWalking();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mDrivingFragment);
        ft.hide(mTransitFragment);
        ft.show(mWalkingFragment);
        ft.commit();

        RefreshMenu();
    }
    /**
     * An absent start point empties the field instead of leaving the previous name in it.
     */
    private void ShowStartPos() {
        if (mFromPoiInfo != null) {
            mTxtFrom.setText(mFromPoiInfo.name);
        } else
            mTxtFrom.setText("");
    }

    private void ShowAimedPos() {
        if (mToPoiInfo == null)
            mTxtTo.setText("");
        else
            mTxtTo.setText(mToPoiInfo.name);
    }


    /**
     * Fills both endpoints from the launching intent. With from_cache, the endpoints stored in the
     * route cache manager are reused. Otherwise each endpoint is either the current location
     * (from_mylocation or to_mylocation) or a point given by address and coordinate extras. An
     * endpoint whose point is missing or fails MapUtil.isCoordValid becomes null.
     */
    private void GetPoiInfoFromIntent(Intent intent) {
        if (intent.getBooleanExtra("from_cache", false)) {
            bFromCache = true;
            // A cached endpoint is kept only if it has a point with valid coordinates; it is not
            // converted to mCurCoorType here.
            mToPoiInfo = mApp.mRouteCacheMgr.mToLoc;
            if (mToPoiInfo != null) {
                if (mToPoiInfo.PoiPt != null) {
                    if (!MapUtil.isCoordValid(mToPoiInfo.PoiPt.dGeoPtLat, mToPoiInfo.PoiPt.dGeoPtLon)) {
                        mToPoiInfo = null;
                    }
                } else
                    mToPoiInfo = null;
            }
            mFromPoiInfo = mApp.mRouteCacheMgr.mFromLoc;
            if (mFromPoiInfo != null) {
                if (mFromPoiInfo.PoiPt != null) {
                    if (!MapUtil.isCoordValid(mFromPoiInfo.PoiPt.dGeoPtLat, mFromPoiInfo.PoiPt.dGeoPtLon))
                        mFromPoiInfo = null;
                } else
                    mFromPoiInfo = null;
            }
            ShowStartPos();
            ShowAimedPos();
        } else {

            // The current location's WGSPt is converted into a new point of type mCurCoorType. If
            // there is no location or no WGSPt, there is no start point.
            if (intent.getBooleanExtra("from_mylocation", false)) {
                if (mApp.mMyLocation == null)
                    mFromPoiInfo = null;
                else {
                    mFromPoiInfo = new MyPoiInfo();
                    mFromPoiInfo.name = getString(R.string.my_location);
                    mFromPoiInfo.PoiPt = new MyGeoPoint(mCurCoorType);
                    if(mApp.mMyLocation.WGSPt!=null) {
                        CoordTransform.convertGeoPt(mApp.mMyLocation.WGSPt, mFromPoiInfo.PoiPt);
                        if (!MapUtil.isCoordValid(mFromPoiInfo.PoiPt.dGeoPtLat, mFromPoiInfo.PoiPt.dGeoPtLon))
                            mFromPoiInfo = null;
                    }
                    else
                        mFromPoiInfo = null;
                }
            } else {
                // mFromPoiInfo is still null when this runs from onCreate, so a new object is
                // made. Missing latitude and longitude extras default to 360.0 and a missing
                // coordinate type to 1. The converted point is then judged by isCoordValid.
                if (mFromPoiInfo == null) {
                    mFromPoiInfo = new MyPoiInfo();
                }
                mFromPoiInfo.name = intent.getStringExtra("from_addr");
                mFromPoiInfo.PoiPt = new MyGeoPoint(mCurCoorType);
                double dLat = intent.getDoubleExtra("from_pt_lat", 360.0);
                double dLon = intent.getDoubleExtra("from_pt_lon", 360.0);
                int coortype = intent.getIntExtra("from_pt_coortype", Typedef.CoorType_WGS84);
                MyGeoPoint pt = new MyGeoPoint(dLat, dLon, coortype);
                CoordTransform.convertGeoPt(pt, mFromPoiInfo.PoiPt);
                if (!MapUtil.isCoordValid(mFromPoiInfo.PoiPt.dGeoPtLat, mFromPoiInfo.PoiPt.dGeoPtLon))
                    mFromPoiInfo = null;
            }
            ShowStartPos();
            if (intent.getBooleanExtra("to_mylocation", false)) {
                if (mApp.mMyLocation == null)
                    mToPoiInfo = null;
                else {
                    mToPoiInfo = new MyPoiInfo();
                    mToPoiInfo.name = getString(R.string.my_location);
                    mToPoiInfo.PoiPt = new MyGeoPoint(mCurCoorType);
                    if(mApp.mMyLocation.WGSPt!=null) {
                        CoordTransform.convertGeoPt(mApp.mMyLocation.WGSPt, mToPoiInfo.PoiPt);
                        if (!MapUtil.isCoordValid(mToPoiInfo.PoiPt.dGeoPtLat, mToPoiInfo.PoiPt.dGeoPtLon))
                            mToPoiInfo = null;
                    }
                    else
                        mToPoiInfo = null;
                }

            } else {
                if (mToPoiInfo == null) {
                    mToPoiInfo = new MyPoiInfo();
                }
                mToPoiInfo.name = intent.getStringExtra("to_addr");
                mToPoiInfo.PoiPt = new MyGeoPoint(mCurCoorType);
                double dLat = intent.getDoubleExtra("to_pt_lat", 360.0);
                double dLon = intent.getDoubleExtra("to_pt_lon", 360.0);
                int coortype = intent.getIntExtra("to_pt_coortype", Typedef.CoorType_WGS84);
                MyGeoPoint pt = new MyGeoPoint(dLat, dLon, coortype);
                CoordTransform.convertGeoPt(pt, mToPoiInfo.PoiPt);
                if (!MapUtil.isCoordValid(mToPoiInfo.PoiPt.dGeoPtLat, mToPoiInfo.PoiPt.dGeoPtLon))
                    mToPoiInfo = null;
                // When the destination extras give no usable point, the last destination saved by
                // CacheFile is used instead. Its point and name are taken as stored, without the
                // conversion and isCoordValid check applied above.
                if(mToPoiInfo==null)
                {
                    Typedef.HistoryDestination des=CacheFile.GetMyLastSelectedDes(mApp);
                    if(des!=null)
                    {
                        mToPoiInfo = new MyPoiInfo();
                        mToPoiInfo.PoiPt  = des.geoPoint;
                        mToPoiInfo.name = des.strDesName;
                    }
                }
            }
            ShowAimedPos();
        }
    }

    /**
     * Keeps the three mode items so RefreshMenu can change their icons. onCreate has already
     * chosen a mode before the menu exists, so RefreshMenu is called here to mark it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_route_activity, menu);
        drivingMenuItem = menu.findItem(R.id.action_driving);
        transitMenuItem = menu.findItem(R.id.action_transit);
        walkingMenuItem = menu.findItem(R.id.action_walking);
        RefreshMenu();
        return true;
    }

    /**
     * Marks the current mode's icon active and the other two inactive. Does nothing until
     * onCreateOptionsMenu has found all three items, and leaves the icons unchanged while
     * iShowType is 0.
     */
    private void RefreshMenu() {
        if (drivingMenuItem != null && transitMenuItem != null && walkingMenuItem != null) {
            switch (iShowType) {
                case 1:
                    drivingMenuItem.setIcon(R.drawable.car_active);
                    transitMenuItem.setIcon(R.drawable.bus_inactive);
                    walkingMenuItem.setIcon(R.drawable.walk_inactive);
                    break;
                case 2:
                    drivingMenuItem.setIcon(R.drawable.car_inactive);
                    transitMenuItem.setIcon(R.drawable.bus_active);
                    walkingMenuItem.setIcon(R.drawable.walk_inactive);
                    break;
                case 3:
                    drivingMenuItem.setIcon(R.drawable.car_inactive);
                    transitMenuItem.setIcon(R.drawable.bus_inactive);
                    walkingMenuItem.setIcon(R.drawable.walk_active);
                    break;
            }
        }
    }

    /**
     * Home ends with the same empty result as the up button. The mode items switch tabs, which may
     * send a search for that mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent intent = new Intent();
                setResult(Constants.SELECT_ROUTE, intent);
                finish();
            }
            break;
            case R.id.action_driving:
                ShowDrivingFragment();
                break;
            case R.id.action_transit:
                ShowTransitFragment();
                break;
            case R.id.action_walking:
                ShowWalkingFragment();
                break;
        }
        return true;
    }
    /**
     * A null or empty message hides the status view; any other text is shown in it.
     */
    private void RefreshWaitState(String info)
    {
        if(info==null || info.isEmpty()) {
            mSearchState.setVisibility(View.GONE);
        }
        else
        {
            mSearchState.setVisibility(View.VISIBLE);
            mSearchState.setText(info);
        }
    }
    /**
     * Called by the driving fragment when the user commits a line. ClearMgrCache runs first, so
     * the other modes' results are removed and only the driving result, its chosen line and the
     * two endpoints remain. Then history is written and the activity closes with result
     * SELECT_ROUTE.
     */
    class MyDrivintFragmentListener implements DrivingFragment.OnFragmentInteractionListener
    {

        @Override
        public void SaveResult(DrivingRouteResult result, DrivingRouteLine line) {
            ClearMgrCache();
            mApp.mRouteCacheMgr.BaiduSetDrivingRouteResult(result);
            mApp.mRouteCacheMgr.BaiduSetSelectedDrivingLine(line);
            mApp.mRouteCacheMgr.mFromLoc=mFromPoiInfo;
            mApp.mRouteCacheMgr.mToLoc=mToPoiInfo;
            SaveRelativeInfo();
            setResult(Constants.SELECT_ROUTE);
            finish();
        }

    }
    /**
     * Transit version of the same save sequence, with the same ordering of ClearMgrCache before
     * the new result is stored.
     */
    class MyTransitFragmentListener implements TransitFragment.OnFragmentInteractionListener
    {

        @Override
        public void SaveResult(TransitRouteResult result, TransitRouteLine line) {
            ClearMgrCache();
            mApp.mRouteCacheMgr.BaiduSetTransitRouteResult(result);
            mApp.mRouteCacheMgr.BaiduSetSelectedTransitLine(line);
            mApp.mRouteCacheMgr.mFromLoc=mFromPoiInfo;
            mApp.mRouteCacheMgr.mToLoc=mToPoiInfo;
            SaveRelativeInfo();
            setResult(Constants.SELECT_ROUTE);
            finish();
        }

    }
    /**
     * Walking version of the same save sequence.
     */
    class MyWalkingFragmentListener implements WalkingFragment.OnFragmentInteractionListener
    {

        @Override
        public void SaveResult(WalkingRouteResult result, WalkingRouteLine line) {
            ClearMgrCache();
            mApp.mRouteCacheMgr.BaiduSetWalkingResult(result);
            mApp.mRouteCacheMgr.BaiduSetSelectedWalkingLine(line);
            mApp.mRouteCacheMgr.mFromLoc=mFromPoiInfo;
            mApp.mRouteCacheMgr.mToLoc=mToPoiInfo;
            SaveRelativeInfo();
            setResult(Constants.SELECT_ROUTE);
            finish();
        }

    }
    /**
     * Receives replies for all three modes. Each reply marks its mode as returned. It also clears
     * the searched flag of any other mode that was requested but has not replied, so showing that
     * mode again sends a fresh request instead of waiting. A reply with no lines clears its own
     * searched flag too, so the next visit to that tab searches again.
     */
    class OnGetRouteResultListener implements OnGetRoutePlanResultListener
    {

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

            // Set even for a null or empty reply, so SearchWalking can tell a finished search with
            // no lines from one still pending.
            bWalkingReturned=true;
            if(!bDrivingReturned && bSearchedDrivingRoute)
                bSearchedDrivingRoute=false;
            if(!bTransitReturned && bSearchedTransitRoute)
                bSearchedTransitRoute=false;
            // The status follows this reply whichever tab is visible. For example, a walking reply
            // with no lines writes no_result even while the driving tab is shown.
            if (walkingRouteResult != null && walkingRouteResult.getRouteLines() != null && walkingRouteResult.getRouteLines().size()>0)
            {
                RefreshWaitState(null);
            }
            else
            {
                RefreshWaitState(getString(R.string.no_result));
                bSearchedWalkingRoute = false;
            }
            // The fragment is refreshed even with a null or empty result, which replaces any old
            // lines.
            if (mWalkingFragment != null) {
                mWalkingFragment.Refresh(walkingRouteResult);
            }
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

            bTransitReturned=true;
            if(!bDrivingReturned && bSearchedDrivingRoute)
                bSearchedDrivingRoute=false;
            if(!bWalkingReturned && bSearchedWalkingRoute)
                bSearchedWalkingRoute=false;
            if (transitRouteResult != null && transitRouteResult.getRouteLines() != null && transitRouteResult.getRouteLines().size()>0) {
                RefreshWaitState(null);
            }
            else
            {
                RefreshWaitState(getString(R.string.no_result));
                bSearchedTransitRoute = false;
            }
            if (mTransitFragment != null) {
                mTransitFragment.Refresh(transitRouteResult);
            }

        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
            // Same handling as the walking reply. A driving reply with no lines shows no_result
            // and lets the driving tab search again.
            bDrivingReturned=true;
            if(!bTransitReturned && bSearchedTransitRoute)
                 bSearchedTransitRoute=false;
            if(!bWalkingReturned && bSearchedWalkingRoute)
                bSearchedWalkingRoute=false;

            if (drivingRouteResult != null && drivingRouteResult.getRouteLines() != null && drivingRouteResult.getRouteLines().size()>0)
            {
                RefreshWaitState(null);
            }
            else
            {
                RefreshWaitState(getString(R.string.no_result));
                bSearchedDrivingRoute = false;
            }
            if (mDrivingFragment != null) {
                mDrivingFragment.Refresh(drivingRouteResult);
            }
        }
    }

    /**
     * Applies the picker's answer to the endpoint chosen by bSelectStartPos. Only result code
     * SELECT_ROUTE_LOCATION with data is handled; a missing intent leaves everything unchanged. A
     * selected value of false removes that endpoint. A newly picked point is converted to
     * mCurCoorType, but unlike in GetPoiInfoFromIntent it is not run through isCoordValid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (resultCode == Constants.SELECT_ROUTE_LOCATION) {
            boolean bSelected = data.getBooleanExtra("selected", false);
            if (bSelected) {
                double dLat = data.getDoubleExtra("latitude", 360.0);
                double dLon = data.getDoubleExtra("longitude", 360.0);
                int coortype = data.getIntExtra("coortype", Typedef.CoorType_WGS84);
                String strAdr = data.getStringExtra("address");

                if (bSelectStartPos) {
                    if (mFromPoiInfo == null) {
                        mFromPoiInfo = new MyPoiInfo();
                    }
                    MyGeoPoint pt = new MyGeoPoint(dLat, dLon, coortype);

                    mFromPoiInfo.PoiPt = new MyGeoPoint(mCurCoorType);
                    CoordTransform.convertGeoPt(pt, mFromPoiInfo.PoiPt);
                    mFromPoiInfo.name = strAdr;
                } else {
                    if (mToPoiInfo == null) {
                        mToPoiInfo = new MyPoiInfo();
                    }
                    MyGeoPoint pt = new MyGeoPoint(dLat, dLon, coortype);
                    mToPoiInfo.PoiPt = new MyGeoPoint(mCurCoorType);
                    CoordTransform.convertGeoPt(pt, mToPoiInfo.PoiPt);
                    mToPoiInfo.name = strAdr;
                }

            }
            else {
                if(bSelectStartPos)
                    mFromPoiInfo=null;
                else
                    mToPoiInfo=null;
            }
            ShowStartPos();
            ShowAimedPos();
            // With an endpoint missing, every fragment is emptied and the searched flags are set
            // to true. The Search methods hide the status anyway while a point is missing, and the
            // flags are reset to false once both endpoints are set again.
            if (mToPoiInfo == null || mFromPoiInfo == null) {
                if(mWalkingFragment!=null)
                {
                    mWalkingFragment.Refresh(null); // clear result
                }
                if(mTransitFragment!=null)
                {
                    mTransitFragment.Refresh(null); // clear result
                }
                if(mDrivingFragment!=null)
                {
                    mDrivingFragment.Refresh(null); // clear result
                }
                bSearchedTransitRoute=true;
                bSearchedWalkingRoute=true;
                bSearchedDrivingRoute=true;
            } else {

                        // Both endpoints are present, so every mode is stale. Only the visible
                        // mode searches now; the others search when their tab is shown. The
                        // returned flags are reset by the Search methods when they send a request.
                        bSearchedTransitRoute=false;
                        bSearchedWalkingRoute=false;
                        bSearchedDrivingRoute=false;
                        RefreshFragment();

            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the BaiduRoute search object created in onCreate.
        if (mBaiduRoute != null)
            mBaiduRoute.Destroy();
        if(mDrivingFragment!=null)
            mDrivingFragment.onDetach();
        if(mTransitFragment!=null)
            mTransitFragment.onDetach();
        if(mWalkingFragment!=null)
            mWalkingFragment.onDetach();
    }
    /**
     * Empties every mode's result and chosen line in the route cache manager, so after a save only
     * one mode's data is held.
     */
    private void ClearMgrCache()
    {
        mApp.mRouteCacheMgr.BaiduSetDrivingRouteResult(null);
        mApp.mRouteCacheMgr.BaiduSetSelectedDrivingLine(null);
        mApp.mRouteCacheMgr.BaiduSetWalkingResult(null);
        mApp.mRouteCacheMgr.BaiduSetSelectedWalkingLine(null);
        mApp.mRouteCacheMgr.BaiduSetTransitRouteResult(null);
        mApp.mRouteCacheMgr.BaiduSetSelectedTransitLine(null);
    }
    /**
     * Writes the destination and start point to the history kept by CacheFile and records the
     * destination as the currently selected one.
     */
    private void SaveRelativeInfo()
    {
        CacheFile.SaveRouteHistoryDestination(this, mToPoiInfo);
        CacheFile.SaveRouteHistoryStartPos(this, mFromPoiInfo);
        CacheFile.SetMyCurSelectedDes(mApp, mToPoiInfo, null);
    }
}
