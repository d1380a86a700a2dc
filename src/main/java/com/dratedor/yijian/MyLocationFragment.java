/*
 * Shows the user's position on a map, overlays any cached route, and runs a timed track recording.
 * Location updates, the map-loaded callback and a one-second background timer all send messages to
 * mainHandler. mainHandler does the UI work on the main thread: it moves the position overlay,
 * checks whether the current track's end time has passed, stops an expired track and rebuilds the
 * options menu. The route cache, track manager, locator and GPS status are shared through
 * MainApplication. onAttach must run before onCreateView, which creates mainHandler; onDetach sets
 * it to null, and RefreshRouteMode needs it non-null.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.manager.MyTrackManager;
import com.dratedor.yijian.mymap.Baidu.BaiduMapViewLayout;
import com.dratedor.yijian.mymap.Google.GoogleMapViewLayout;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.service.MainService;

public class MyLocationFragment extends Fragment {
    /**
     * Creates the fragment with an empty argument bundle; onCreate reads nothing from it.
     */
    public static MyLocationFragment newInstance() {
        MyLocationFragment fragment = new MyLocationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MyLocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    private Activity mActivity;
    final String TAG = "MyLocationFragment";
    private MainApplication app = null;
    private MyMapViewLayout mMapViewLayout = null;
    private ErrorGpsLayout mErrGpsLayout = null;

    private GpsChangedReceiver mGpsChangedReceiver = null;
    private MyLocationListener myLocationListener = null;

    private MyTrackManager mTrackMgr;
    private MyLocation mCurLocation = null;
    private CreateMyTrackPopup mCreateMyTrackPopup;
    private MyLocationMoreSettingPopup moreSettingPopup = null;

    private RelativeLayout mTrackLayout;
    private TextView mtxtRemainTime;

    /**
     * bThreadExit ends the timer loop. bTimerStarted is set by the timer thread while its loop
     * runs, and StartTimer checks it so that no second loop starts while one is running.
     */
    private boolean bThreadExit = false;
    private boolean bTimerStarted = false;
    public boolean bShowActionbar = true;
    private Thread mThread;

    /**
     * Message id used only inside this fragment. It re-checks the track without first re-asserting
     * recording on the map.
     */
    private final int REFRESH_TRACK_LAYOUT = 1;
    public Handler mainHandler;
    private OnMyLocationListener mListener;

    public interface OnMyLocationListener {
        void SetVisibilityOfSupportActionBar(boolean bShow);
        void OnSelectMyDestination();
    }

    /**
     * Handed to the map layout. It forwards destination selection to the host listener, opens the
     * create-track popup, and ends a recording.
     */
    public MyMapViewLayout.MyLocationFragmentCallback myinfoListener = new MyMapViewLayout.MyLocationFragmentCallback() {
        @Override
        public void onSelectMyDestination() {
            if (mListener != null)
                mListener.OnSelectMyDestination();
        }

        @Override
        public void onCreateTrack() {
            mCreateMyTrackPopup.Show();
        }

        @Override
        public void stopRecord() {
            // Relies on a current track existing, because mCurMyTrack is dereferenced before it is
            // cleared.
            mTrackMgr.StopOneMyTrack(mTrackMgr.mCurMyTrack.id);
            mMapViewLayout.StopRecord();
            mTrackMgr.mCurMyTrack = null;
            // With the track now null, REFRESH_TRACK_LAYOUT sets bThreadExit, so the timer loop
            // ends after its next sleep.
            mainHandler.sendEmptyMessage(REFRESH_TRACK_LAYOUT);
            // REFRESH_MENU is sent after the track is cleared, so the rebuilt menu sees no track.
            mainHandler.sendEmptyMessage(Constants.REFRESH_MENU);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_mylocation, container, false);

        // mActivity was set in onAttach, which runs before onCreateView.
        app = (MainApplication)mActivity.getApplication();
        app.initApplication(true);
        mTrackMgr = app.mMyTrackManager;

        RelativeLayout layout_map = (RelativeLayout) view.findViewById(R.id.layout_mapview);
        // Google and Baidu each get their own layout subclass, and both are created in MY_LOCATION
        // mode.
        Typedef.MAP_TYPE mapType = MyMapManager.getUsedMap(app, false);
        if (mapType == Typedef.MAP_TYPE.MAP_GOOGLE) {
            mMapViewLayout = new GoogleMapViewLayout(mActivity, MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION);
        }
        else if (mapType == Typedef.MAP_TYPE.MAP_BAIDU) {
            mMapViewLayout = new BaiduMapViewLayout(mActivity, MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION);
        }
        else if (mapType == Typedef.MAP_TYPE.MAP_GAODE) {

        }
        layout_map.addView(mMapViewLayout);
        mMapViewLayout.SetMapLoadedCallback(new MyMapLoadedListener());
        mMapViewLayout.setOnButtonClickListener(new MyMapButtonClickListenerInMyLoc());
        mMapViewLayout.setMyFragmentListener(myinfoListener);

        mErrGpsLayout = (ErrorGpsLayout)view.findViewById(R.id.error_gps_layout);
        mErrGpsLayout.show(app.mGpsStatus);

        mCreateMyTrackPopup = new CreateMyTrackPopup(mActivity);

        // A recording may still be active when the view is rebuilt. A null remaining-time string,
        // or one equal to the Empty_time text, means its end time has passed, so it is stopped
        // here; otherwise the one-second timer resumes.
        if (mTrackMgr.mCurMyTrack != null) {
            String str = StringFormatUtil.convertExpireTimeToStringSecond(mActivity,
                    mTrackMgr.mCurMyTrack.endTime.getTime());
            if (null == str || str.equals(getString(R.string.Empty_time))) {
                mTrackMgr.StopOneMyTrack(mTrackMgr.mCurMyTrack.id);
                mTrackMgr.mCurMyTrack = null;
                mMapViewLayout.StopRecord(); // the map was built showing the stop button
            }
            else {
                StartTimer();
            }
        }

        // Created on the main thread, so handleMessage and any posted runnables run there.
        mainHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                // A tick the timer thread sent while the fragment detached is dropped.
                if (mainHandler != this)
                    return;
                switch (msg.what)
                {
                    // Timer tick: keep recording, then refresh the track state below
                    case Constants.UPDATE_TRACK_LAYOUT:
                    {
                        // Each tick re-asserts recording on the map and then falls through into
                        // the REFRESH_TRACK_LAYOUT check.
                        if (mTrackMgr.mCurMyTrack != null)
                            mMapViewLayout.StartRecord();
                    }
                    case REFRESH_TRACK_LAYOUT:
                    {
                        // No track remains, so the timer loop is told to stop and the menu is
                        // rebuilt to show the non-recording state.
                        if (mTrackMgr.mCurMyTrack == null)
                        {
                            bThreadExit = true;
                            mainHandler.sendEmptyMessage(Constants.REFRESH_MENU);
                        }
                        else
                        {
                            String str = StringFormatUtil.convertExpireTimeToStringSecond(mActivity,
                                    mTrackMgr.mCurMyTrack.endTime.getTime());
                            // Expiry path. The exit flag is set first so the loop stops.
                            // StopOneMyTrack runs before mCurMyTrack is cleared because it needs
                            // the track id. The service is then asked to refresh its locator
                            // state.
                            if (null==str || str.equals(getString(R.string.Empty_time))) {
                                bThreadExit = true;
                                mainHandler.sendEmptyMessage(Constants.REFRESH_MENU);
                                mTrackMgr.StopOneMyTrack(mTrackMgr.mCurMyTrack.id);
                                mTrackMgr.mCurMyTrack = null;
                                mMapViewLayout.StopRecord();

                                MainService service = MainService.getInstance();
                                if (service!= null)
                                    service.RefreshLocatorState();
                            }
                            else {
                                // The track is still running. The exit flag is cleared, and
                                // StartTimer only starts a new loop if none is running
                                // (bTimerStarted false). A new track therefore gets a timer the
                                // first time this message arrives.
                                if (bThreadExit)
                                    bThreadExit = false;
                                StartTimer();
                            }
                        }
                        break;
                    }
                    // Location updated
                    case Constants.REFRESH_MY_LOC:
                    {
                        // Speed is only set when a location is known, but UpdateMyOverlay is still
                        // called with a null location.
                        if (mCurLocation != null && mMapViewLayout != null)
                            mMapViewLayout.setMySpeed(mCurLocation.speed);

                        if (mMapViewLayout != null)
                            mMapViewLayout.UpdateMyOverlay(mCurLocation);
                        break;
                    }
                    // Track started or stopped: rebuild the options menu
                    case Constants.REFRESH_MENU:
                        // Invalidating makes the host activity rebuild its options menu, which
                        // reflects the current track state.
                        mActivity.invalidateOptionsMenu();
                        break;
                    default: break;
                }
            }
        };

        RefreshRouteMode(0);
        return view;
    }

    public boolean GetActionbarVisibility() {
        return bShowActionbar;
    }

    /**
     * The action bar is hidden while any route type is selected and shown otherwise, and the host
     * listener is told. Drawing the route is posted to mainHandler after the given delay; 0 runs
     * it once the current main-thread work is done. mainHandler must already exist, so this works
     * only between onCreateView and onDetach.
     */
    public void RefreshRouteMode(int delayMilliSecond) {
        if (app.mRouteCacheMgr.GetSelectedRouteType() != MapRouteCacheManager.RouteType.Type_None) {
            bShowActionbar = false;
        }
        else {
            bShowActionbar = true;
        }

        if (mListener != null)
            mListener.SetVisibilityOfSupportActionBar(bShowActionbar);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMapViewLayout.ShowRoute(app.mRouteCacheMgr);
            }
        }, delayMilliSecond);
    }

    private void StartTimer() {
        if (!bTimerStarted) {
            // Any earlier thread object is stopped and dropped before a new one is made;
            // exceptions from stop are printed and ignored.
            if (mThread != null) {
                try {
                    mThread.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mThread = null;
            }
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ticks once per second with message UPDATE_TRACK_LAYOUT until bThreadExit is
                    // set or the sleep is interrupted.
                    bTimerStarted = true;
                    while (!bThreadExit) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            bThreadExit = true;
                        }

                        // Read once into a local: onDetach may set mainHandler to null from the
                        // main thread between the check and the send.
                        Handler handler = mainHandler;
                        if (handler != null)
                            handler.sendEmptyMessage(Constants.UPDATE_TRACK_LAYOUT);
                    }
                    bTimerStarted = false;
                }
            });
            mThread.start();
        }
    }

    /**
     * Unregisters first, so calling this on every onResume never leaves two receivers registered.
     * It listens only for the gpschanged action through the activity's lbm.
     */
    public void RegisterReceiver() {
        UnRegisterReceiver();
        mGpsChangedReceiver = new GpsChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.gpschanged");
        ((BaseActivity)mActivity).lbm.registerReceiver(mGpsChangedReceiver, intentFilter);
    }

    /**
     * Opens route selection starting from the current position. Because the activity's
     * startActivityForResult is called, the result for request code 8 reaches the activity, not
     * this fragment.
     */
    public void OnOptionsMenuRouteClicked()
    {
        Intent intent = new Intent();
        intent.putExtra("from_mylocation", true);
        intent.setClass(mActivity, SelectRouteActivity.class);
        mActivity.startActivityForResult(intent, 8);
    }

    public void OnOptionsMenuSearchClicked()
    {
        Intent intent = new Intent();
        intent.setClass(mActivity, SearchLocationActivity.class);
        mActivity.startActivityForResult(intent, 8);
    }

    /**
     * Acts only if a receiver has been created. The field is kept, so the next RegisterReceiver
     * unregisters it again before replacing it.
     */
    public void UnRegisterReceiver() {
        if (mGpsChangedReceiver != null) {
            ((BaseActivity)mActivity).lbm.unregisterReceiver(mGpsChangedReceiver);
        }
    }

    public void SetCallback(OnMyLocationListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only once per fragment instance, keyed by TAG; onDetach unregisters with the
        // same key.
        if (myLocationListener == null) {
            myLocationListener = new MyLocationListener();
            if (app.mLocator != null)
                app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
        }
        mErrGpsLayout.show(app.mGpsStatus);
        RegisterReceiver();

        // The route and action-bar state is refreshed only while the fragment is visible.
        if (isVisible()) {
            RefreshRouteMode(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so GPS broadcasts are not handled while the
        // fragment is stopped.
        UnRegisterReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
        // Stops the timer loop. A tick still queued, or posted before the thread exits, is dropped
        // with the handler, so it never reaches this detached fragment.
        bThreadExit = true;
        // Clearing the queue before dropping the handler also discards pending ShowRoute runnables
        // posted by RefreshRouteMode.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        if (mMapViewLayout != null)
            mMapViewLayout.onDestroy();
        if (app.mLocator != null)
            app.mLocator.UnRegisterMyLocationListener(TAG);
    }

    /**
     * Once the map is ready, it takes the locator's current location, posts REFRESH_MY_LOC to draw
     * it, and redraws the route state on the loaded map.
     */
    class MyMapLoadedListener implements MyMapViewLayout.MapLoadedListener {
        @Override
        public void onMapLoaded() {
            if (app.mLocator != null) {
                mCurLocation = app.mLocator.requestLocation();
                mainHandler.sendEmptyMessage(Constants.REFRESH_MY_LOC);
            }

            RefreshRouteMode(0);
        }
    }

    public void UpdateMyinfo() {
        mMapViewLayout.ShowMyInfo(null);
    }

    /**
     * On each gpschanged broadcast, it re-shows the error layout for the current app.mGpsStatus.
     * The null check guards intents without an action.
     */
    private class GpsChangedReceiver extends BroadcastReceiver {
        public GpsChangedReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if (strAction != null && strAction.equals("android.intent.action.gpschanged")) {
                mErrGpsLayout.show(app.mGpsStatus);
            }
        }
    }

    private class MyLocationListener implements MyLocator.MyLocationListener {


        @Override
        public void onReceiveLocation(MyLocation location) {
            // Null locations are ignored, so the last known location stays in mCurLocation. No
            // message is sent after onDetach has set the handler to null.
            if (location != null) {
                mCurLocation = location;

                if (mainHandler != null)
                    mainHandler.sendEmptyMessage(Constants.REFRESH_MY_LOC);
            }
        }

        @Override
        public void onReceivePoi(MyLocation poiLocation) {

        }
    }

    /**
     * Turns map button clicks into SelectRouteActivity launches; endpoints are passed as intent
     * extras.
     */
    private class MyMapButtonClickListenerInMyLoc implements MyMapViewLayout.MyMapButtonClickListener
    {
        @Override
        public void onRouteButtonClick(MyPoiInfo srcPt, MyPoiInfo destPt)
        {
            Intent intent = new Intent();
            // A null endpoint means the current position, so a flag replaces the address and
            // coordinate extras.
            if (srcPt != null) {
                intent.putExtra("from_addr", srcPt.address);
                intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
                intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
                intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
            }
            else {
                intent.putExtra("from_mylocation", true);
            }
            if (destPt != null) {
                intent.putExtra("to_addr", destPt.address);
                intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
                intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
                intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
            }
            else {
                intent.putExtra("to_mylocation", true);
            }
            intent.setClass(mActivity, SelectRouteActivity.class);
            mActivity.startActivityForResult(intent, 8);
        }

        /**
         * An endpoint counts as the current position when it is null or named with the my_location
         * string. If either end is the current position, the other end is sent explicitly.
         * Example: from "My location" to "Station" gives from_mylocation=true plus to_addr
         * "Station" and its lat, lon and coordinate type. If neither end is the current position,
         * only from_cache is sent, so the cached route is reused.
         */
        @Override
        public void onRouteSumClick()
        {
            boolean bFromMyLoc = false;
            boolean bToMyLoc = false;
            MyPoiInfo srcPt = app.mRouteCacheMgr.mFromLoc;
            MyPoiInfo destPt = app.mRouteCacheMgr.mToLoc;
            if (srcPt == null || srcPt.name.equals(getString(R.string.my_location)))
                bFromMyLoc = true;
            if (destPt == null || destPt.name.equals(getString(R.string.my_location)))
                bToMyLoc = true;

            Intent intent = new Intent();
            if (bFromMyLoc == true || bToMyLoc == true) {
                if (bFromMyLoc == false) {
                    intent.putExtra("from_addr", srcPt.name);
                    intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
                    intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
                    intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
                }
                else {
                    intent.putExtra("from_mylocation", true);
                }
                if (bToMyLoc == false) {
                    intent.putExtra("to_addr", destPt.name);
                    intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
                    intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
                    intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
                }
                else {
                    intent.putExtra("to_mylocation", true);
                }
            }
            else {
                intent.putExtra("from_cache", true);
            }
            intent.setClass(mActivity, SelectRouteActivity.class);
            mActivity.startActivityForResult(intent, 8);
        }

        @Override
        public void onRouteClose()
        {
            // The cache is cleared first, so RefreshRouteMode sees Type_None, shows the action bar
            // again and redraws the map without a route.
            app.mRouteCacheMgr.Clear();
            RefreshRouteMode(0);
        }

        @Override
        public void onRouteDetailClick() {
            // The popup receives the selected Baidu transit, driving and walking lines from the
            // route cache.
            LineDetailPopup routeDetailPopup = new LineDetailPopup(mActivity);
            app.mRouteCacheMgr.GetSelectedRouteType();
            routeDetailPopup.Show(app.mRouteCacheMgr.BaiduGetSelectedTransitLine(),
                    app.mRouteCacheMgr.BaiduGetSelectedDrivingLine(),
                    app.mRouteCacheMgr.BaiduGetSelectedWalkingLine(),
                    mActivity);
        }
    }

}
