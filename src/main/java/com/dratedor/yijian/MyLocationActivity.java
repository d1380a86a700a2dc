/*
 * Shows the user's position on a Google or Baidu map widget, chosen from the app's map setting. It
 * also keeps a countdown for the current personal track and overlays the route cached in
 * app.mRouteCacheMgr. Location callbacks store the latest fix in mCurLocation and post message
 * REFRESH_MY_LOC to mainHandler, which updates the overlay on the main thread. A background timer
 * posts message UPDATE_TRACK_LAYOUT once a second; the handler recomputes the remaining time, and
 * when it expires it stops the track and posts REFRESH_MENU to rebuild the menu. Route buttons
 * open SelectRouteActivity, and any result redraws the route after 500 ms.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

/**
 *
 * 我的位置的地图视图
 *
 */
public class MyLocationActivity extends BaseActivity {
	/**
	 * Key under which the location listener is registered and unregistered with app.mLocator, so
	 * every register and unregister call here must pass this same value.
	 */
	final String TAG = "MyLocationActivity";
	
	private RelativeLayout mTrackLayout;	// 我的轨迹布局
	private TextView mtxtRemainTime;	// 剩余时间
	private CreateMyTrackPopup mCreateMyTrackPopup;	// 创建我的个人足迹pop
	private MyTrackManager mTrackMgr;
	/**
	 * Thread that posts the countdown tick once per second; StartTimer replaces it only when
	 * bTimerStarted is false.
	 */
	private Thread mThread;
	
	private MainApplication app = null;
	private MyMapViewLayout mMapViewLayout = null;
	
	private ErrorGpsLayout mErrGpsLayout = null;
	private GpsChangedReceiver mGpsChangedReceiver = null;
	private MyLocationListener myLocationListener = null;	// 定位监听器
	/**
	 * Latest fix, written by the locator callback or onMapLoaded and read when message
	 * REFRESH_MY_LOC is handled; it can still be null then.
	 */
	private MyLocation mCurLocation = null;
	private MyLocationMoreSettingPopup moreSettingPopup = null;
	/**
	 * Loop flag for the timer thread. Setting it true ends the loop at its next check; it is set
	 * on expiry, on interrupt and in onDestroy.
	 */
	private boolean bThreadExit = false;
	/**
	 * True while the timer thread's loop is running. The thread sets and clears it itself, not
	 * StartTimer.
	 */
	private boolean bTimerStarted = false;
	/**
	 * Set in onDestroy; ticks handled afterwards are ignored.
	 */
	private boolean bDestroyed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mylocation);
		
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
		app = (MainApplication) getApplication();
		app.initApplication(true);
		mTrackMgr = app.mMyTrackManager;
	    
	    setTitle(getResources().getString(R.string.My_Location));
	    
		//获取地图控件引用
		RelativeLayout mapViewLayout = (RelativeLayout)findViewById(R.id.layout_mapview);
		// Only the Google and Baidu types build a layout here, each in MY_LOCATION mode.
		Typedef.MAP_TYPE mapType = MyMapManager.getUsedMap(app, false);
		if(mapType == Typedef.MAP_TYPE.MAP_GOOGLE){
			mMapViewLayout = new GoogleMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION);
		} else if(mapType == Typedef.MAP_TYPE.MAP_BAIDU){
			mMapViewLayout = new BaiduMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION);
		} else if(mapType == Typedef.MAP_TYPE.MAP_GAODE){
		}
		mapViewLayout.addView(mMapViewLayout);
		
		// The load callback requests the first fix and draws the route once the map is ready.
		mMapViewLayout.SetMapLoadedCallback(new MyMapLoadedListener());
		mMapViewLayout.setOnButtonClickListener(new MyMapButtonClickListenerInMyLoc());
		// Delay 0 still posts the drawing to the next pass of the main loop, after the layout has
		// been added.
		RefreshRouteMode(0);
		
	    mErrGpsLayout = (ErrorGpsLayout) findViewById(R.id.error_gps_layout);
	    RegisterReceiver();
	    // Shows the GPS status stored in app; later changes arrive through the gpschanged
	    // broadcast.
	    mErrGpsLayout.show(app.mGpsStatus);
    	
    	// 剩余时间布局
	    mTrackLayout = (RelativeLayout) findViewById(R.id.track_layout);
	    mtxtRemainTime = (TextView) findViewById(R.id.text_remaining_time);
	    mCreateMyTrackPopup = new CreateMyTrackPopup(this);
    	mTrackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCreateMyTrackPopup.Show();
		    }
		});
    	
    	// 设置剩余时间
    	if(mTrackMgr.mCurMyTrack == null){
    		mTrackLayout.setVisibility(View.GONE);
    	}else{
	    	String str = StringFormatUtil.convertExpireTimeToStringSecond(this, mTrackMgr.mCurMyTrack.endTime.getTime());
	    	if(str == null || str.equals(getString(R.string.Empty_time))){
		    	mTrackLayout.setVisibility(View.GONE);
		    	mTrackMgr.StopOneMyTrack(mTrackMgr.mCurMyTrack.id);
		    	mTrackMgr.mCurMyTrack = null;
	    	}else{
	    		mTrackLayout.setVisibility(View.VISIBLE);
		    	mtxtRemainTime.setText(getString(R.string.remained_time) + str);
		    	StartTimer();
	    	}
    	}
        		
        // StartTimer above may already be running; the thread skips posting while mainHandler is
        // null, so ticks before this assignment are dropped.
        mainHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					// Speed is set only when a fix exists, but UpdateMyOverlay is called even with
					// a null location.
					case Constants.REFRESH_MY_LOC:{	// 更新我的位置
						if(mCurLocation != null){
		            		mMapViewLayout.setMySpeed(mCurLocation.speed);
						}
		            	mMapViewLayout.UpdateMyOverlay(mCurLocation);
					
						break;
					}
					case Constants.UPDATE_TRACK_LAYOUT:{	// 更新剩余时间
						if(bDestroyed){
							break;
						}
			    		// The expiry path sets bThreadExit so the timer loop ends, and posts
			    		// REFRESH_MENU so the menu is rebuilt. It also asks a running MainService
			    		// to refresh its locator state after the track stops.
			    		if(mTrackMgr.mCurMyTrack == null){
			    			bThreadExit = true;
				    		mTrackLayout.setVisibility(View.GONE);
					    	mainHandler.sendEmptyMessage(Constants.REFRESH_MENU);
			    		}else{
					    	String str = StringFormatUtil.convertExpireTimeToStringSecond(MyLocationActivity.this, mTrackMgr.mCurMyTrack.endTime.getTime());
					    	if(str == null || str.equals(getString(R.string.Empty_time))){
					    		bThreadExit = true;
						    	mainHandler.sendEmptyMessage(Constants.REFRESH_MENU);
						    	mTrackLayout.setVisibility(View.GONE);
						    	mTrackMgr.StopOneMyTrack(mTrackMgr.mCurMyTrack.id);
						    	mTrackMgr.mCurMyTrack = null;
						    	MainService mainService = MainService.getInstance();
						    	if(mainService != null){
						    		mainService.RefreshLocatorState();
						    	}
					    	}else{
					    		mTrackLayout.setVisibility(View.VISIBLE);
						    	mtxtRemainTime.setText(getString(R.string.remained_time) + str);
						    	// Clearing the flag and calling StartTimer restarts the loop if it
						    	// had ended; while it runs, bTimerStarted makes StartTimer do
						    	// nothing.
						    	if(bThreadExit){ 
						    		bThreadExit = false;
						    	}
						    	StartTimer();
						    	
					    	}
					    }
						break;
						
					}
				
				case Constants.REFRESH_MENU:{
	            	invalidateOptionsMenu();// 去刷新标题栏
	            	
	               	break;
				}
				}
			}
        	
        };
		
		myLocationListener = new MyLocationListener();
        if (app.mLocator != null) {
        	app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
        }
	}
	

	/**
	 * delayTimer is in milliseconds; for example, onActivityResult passes 500. The action bar is
	 * hidden whenever a route type other than Type_None is selected. The Handler is created on the
	 * main thread, so ShowRoute runs there.
	 */
	private void RefreshRouteMode(int delayTimer){
		if(app.mRouteCacheMgr.GetSelectedRouteType() != MapRouteCacheManager.RouteType.Type_None){
			getSupportActionBar().hide();
		}else{
			getSupportActionBar().show();
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMapViewLayout.ShowRoute(app.mRouteCacheMgr);
			}
		}, delayTimer);
	}
	
	@Override  
	 public void onConfigurationChanged(Configuration newConfig) {  
		super.onConfigurationChanged(newConfig);
		// After a configuration change the cached route is drawn again. The null check covers a
		// change arriving before the map layout exists.
		if(mMapViewLayout != null){
			mMapViewLayout.ShowRoute(app.mRouteCacheMgr);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down of BACK is consumed, closing with the same slide animation as
		// the home button. Repeats and key-ups go to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        	finish();
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        	return true;
        }else
        	return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case android.R.id.home:
		        finish();
	        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		        break;
		    // Opens route selection with the user's location as the origin; onActivityResult
		    // redraws whatever route results.
		    case R.id.action_route:{
		    	Intent intent = new Intent();
		    	intent.putExtra("from_mylocation", true);
				intent.setClass(MyLocationActivity.this, SelectRouteActivity.class);
		    	startActivityForResult(intent, 8);
				break;
		    }
	    }
	 
	    // Returns true for every item, including ones not handled above.
	    return true;
	}

	
	/**
	 * Does nothing while a loop is running; otherwise it discards any old thread before starting a
	 * new one.
	 */
	private void StartTimer(){
		if(!bTimerStarted){  
			if(mThread != null){
				try{
					mThread.stop();
				}catch (Exception e){ 
				    e.printStackTrace();
				}
				mThread = null;  
			}
			mThread = new Thread(new Runnable() {  
				@Override
				public void run() {  
					bTimerStarted = true;
			        // The flag is checked before each sleep, so if it is set during a sleep one
			        // more tick UPDATE_TRACK_LAYOUT is still posted.
			        while(!bThreadExit) {  
			            try {
			                Thread.sleep(1000);
			            } catch (InterruptedException e) {
			                e.printStackTrace();  
			                bThreadExit = true;  
			            }  
			            if(mainHandler != null){
			            	mainHandler.sendEmptyMessage(Constants.UPDATE_TRACK_LAYOUT);
			            }  
			        }
			        bTimerStarted = false;  
			    }  
			});
	
			mThread.start();
		}
	}
	
	@Override
	public void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
		// Request and result codes are ignored; the 500 ms delay gives the returning screen time
		// before the route is redrawn.
		RefreshRouteMode(500);
	}
	
	@Override
	protected void onStop() {
		// onPause has already unregistered under the same TAG; this repeats it.
		if (app.mLocator != null) {
			app.mLocator.UnRegisterMyLocationListener(TAG);
		}
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		mMapViewLayout.onPause();// 在activity执行onPause时执行mMapView.onPause();
        if (app.mLocator != null) {
        	app.mLocator.UnRegisterMyLocationListener(TAG);
        }
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		mMapViewLayout.onResume();// 在activity执行onResume时执行mMapView.onResume();
        // Registration is renewed on every resume to match the unregister in onPause. On first
        // start, onCreate has already registered under the same TAG.
        if (app.mLocator != null) {
        	app.mLocator.RegisterMyLocationListener(TAG, myLocationListener);
        }
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Ends the countdown loop before the map and receivers are torn down.
		bThreadExit = true;
		bDestroyed = true;
		if (mMapViewLayout != null) {
			mMapViewLayout.onDestroy();// 在activity执行onDestroy时执行mMapView.onDestroy()
		}
		if (app.mLocator != null) {
        	app.mLocator.UnRegisterMyLocationListener(TAG);
        }
		UnRegisterReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.menu_mylocation, menu);
		
	    return true; 
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapViewLayout.onSaveInstanceState(outState);// 在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapViewLayout.onRestoreInstanceState(savedInstanceState);// 在activity执行onRestoreInstanceState时执行mMapView.onRestoreInstanceState
	}
	
	/**
	 * Registers on lbm for the custom gpschanged action only; onDestroy unregisters it.
	 */
	public void RegisterReceiver() {
		mGpsChangedReceiver = new GpsChangedReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.gpschanged");
		lbm.registerReceiver(mGpsChangedReceiver, intentFilter);
	}
	
	public void UnRegisterReceiver() {
		if (mGpsChangedReceiver != null) {
			lbm.unregisterReceiver(mGpsChangedReceiver);
		}
	}

	/**
	 * Builds the SelectRouteActivity request. A null endpoint is sent as a my-location flag
	 * instead of an address and coordinates.
	 */
	private class MyMapButtonClickListenerInMyLoc implements MyMapViewLayout.MyMapButtonClickListener{
		
		@Override
		public void onRouteButtonClick(MyPoiInfo srcPt, MyPoiInfo destPt) {
	    	Intent intent = new Intent();
	    	if(srcPt != null){
	    		intent.putExtra("from_addr", srcPt.address);
	    		intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
	    		intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
	    		intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
	    	}else{
		    	intent.putExtra("from_mylocation", true);
	    	}
	    	if(destPt != null){
	    		intent.putExtra("to_addr", destPt.address);
	    		intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
	    		intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
	    		intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
	    	}else{
		    	intent.putExtra("to_mylocation", true);
	    	}

			intent.setClass(MyLocationActivity.this, SelectRouteActivity.class);
	    	startActivityForResult(intent, 8);
		}

		@Override
		public void onRouteSumClick() {
			// An endpoint counts as the user's location if it is null or named with the localized
			// my_location string. When neither end is, only from_cache is sent. For example, from
			// a POI named A and to null gives A's name and coordinates, plus to_mylocation true.
			MyPoiInfo srcPt = app.mRouteCacheMgr.mFromLoc;
			MyPoiInfo destPt = app.mRouteCacheMgr.mToLoc;
			boolean bFromMyLoc = false;
			boolean bToMyLoc = false;
			if(srcPt == null || srcPt.name.equals(getString(R.string.my_location))){
				bFromMyLoc = true;
			}
			if(destPt == null || destPt.name.equals(getString(R.string.my_location))){
				bToMyLoc = true;
			}
			
	    	Intent intent = new Intent();
			if(!bFromMyLoc && !bToMyLoc){
		    	intent.putExtra("from_cache", true);
			}else{
				if(!bFromMyLoc){
		    		// Here the POI's name is sent as from_addr, while onRouteButtonClick sends its
		    		// address.
		    		intent.putExtra("from_addr", srcPt.name);
		    		intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
		    		intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
		    		intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
				}else{
			    	intent.putExtra("from_mylocation", true);
				}
				if(!bToMyLoc){
		    		intent.putExtra("to_addr", destPt.name);
		    		intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
		    		intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
		    		intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
				}else{
			    	intent.putExtra("to_mylocation", true);
				}
			}
			
			intent.setClass(MyLocationActivity.this, SelectRouteActivity.class);
	    	startActivityForResult(intent, 8);
		}

		@Override
		public void onRouteClose() {
			// After the cache is cleared, RefreshRouteMode re-evaluates the selected type for the
			// action bar and redraws.
			app.mRouteCacheMgr.Clear();
			RefreshRouteMode(0);
		}

		@Override
		public void onRouteDetailClick() {
			LineDetailPopup routeDetailPopup = new LineDetailPopup(MyLocationActivity.this);
			app.mRouteCacheMgr.GetSelectedRouteType();
			// The popup gets the selected Baidu transit, driving and walking lines together.
			routeDetailPopup.Show(app.mRouteCacheMgr.BaiduGetSelectedTransitLine(), app.mRouteCacheMgr.BaiduGetSelectedDrivingLine(),
					app.mRouteCacheMgr.BaiduGetSelectedWalkingLine(), MyLocationActivity.this);
		}
		
	}
	
	
    class MyMapLoadedListener implements MyMapViewLayout.MapLoadedListener{
    	@Override
    	public void onMapLoaded(){
        	// Once the map is ready, it takes a fresh fix and posts REFRESH_MY_LOC to draw it, then
        	// draws any cached route.
        	if (app.mLocator != null) {
        		mCurLocation = app.mLocator.requestLocation();
                mainHandler.sendEmptyMessage(Constants.REFRESH_MY_LOC);
        	}
        	
        	RefreshRouteMode(0);
    	}
    }
    
	
	private class MyLocationListener implements MyLocator.MyLocationListener {

		@Override
		public void onReceiveLocation(MyLocation location) {
			// Null fixes are ignored, so the last known position stays on the map.
			if (location != null) {
				mCurLocation = location;
				if(mainHandler != null){
					mainHandler.sendEmptyMessage(Constants.REFRESH_MY_LOC);
				}
			}
		}

		@Override
		public void onReceivePoi(MyLocation poiLocation) {
		}

	}
	
	private class GpsChangedReceiver extends BroadcastReceiver {
		public GpsChangedReceiver() {
		}

		@Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            // The current app.mGpsStatus is shown; nothing is read from the intent itself.
            if (strAction != null && strAction.equals("android.intent.action.gpschanged")) {
            	mErrGpsLayout.show(app.mGpsStatus);
            }
        }
	}
}
