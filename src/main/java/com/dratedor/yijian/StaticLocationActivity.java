/*
 * Shows one saved static location on a Google or Baidu map, along with the user's own position and
 * a GPS status hint. onCreate builds the map layout, registers a GPS-change receiver and a locator
 * listener, and reads the location_id and return_user extras. Location fixes are stored in
 * mCurLocation and go through mainHandler to redraw the own-position overlay. Lifecycle callbacks
 * forward to the map layout and remove or re-add the listener under a fixed key. Every exit path
 * (up button, home item, back key, route result) either just finishes or, when return_user is set,
 * first opens MainActivity. The route button starts SelectRouteActivity for a result.
 */
package com.dratedor.yijian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.dratedor.yijian.manager.ActionBarManager;
import com.dratedor.yijian.mymap.Baidu.BaiduMapViewLayout;
import com.dratedor.yijian.mymap.Google.GoogleMapViewLayout;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.StaticLocation;

public class StaticLocationActivity extends BaseActivity {
	final String TAG = "StaticLocationActivity";
	// get the global application
	private MainApplication app = null;
	
	private GpsChangedReceiver mGpsChangedReceiver = null;
	  /**
	   * Registered through lbm in RegisterReceiver. On the gpschanged action it redraws the GPS
	   * hint from app.mGpsStatus, so the hint follows status changes while the screen exists.
	   */
	  private class GpsChangedReceiver extends BroadcastReceiver {
		  public GpsChangedReceiver() {
		  }
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    // 从 intent 中获取action
		    String strAction = intent.getAction();
		    if ( strAction != null && strAction.equals("android.intent.action.gpschanged") ) {
		      // 设置gps状态
		      mErrGpsLayout.show(app.mGpsStatus);
		    }
		  }
		}

	// 地图页面
	private MyMapViewLayout mMapViewLayout = null;
	// gps提示标签
	private ErrorGpsLayout mErrGpsLayout = null;
	
	// 定位监听器
	private MyLocationListener myLocationListener = null;
	/**
	 * Locator callback that stores each non-null fix and asks mainHandler to redraw, so the map
	 * itself is only touched from the handler.
	 */
	private class MyLocationListener implements MyLocator.MyLocationListener {

		@Override
		public void onReceiveLocation(MyLocation location) {
			if ( null != location ) {
				mCurLocation = location;
				// The redraw message is posted only when mainHandler exists; mCurLocation is
				// updated either way.
				if (mainHandler != null) {
					mainHandler.sendEmptyMessage(REFRESH_MY_LOC);
				}
			}
		}

		@Override
		public void onReceivePoi(MyLocation poiLocation) {
			// POI results are ignored on this screen.
			;
		}
	}
	private final int REFRESH_MY_LOC = 1;
	private MyLocation mCurLocation = null;

	/**
	 * Set from the return_user extra. When true, every exit path opens MainActivity with
	 * ACTION_VIEW before finishing instead of only finishing.
	 */
	private boolean bReturnUser = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_static_location);
		ActionBarManager.SetMyActionBar(this);
		// The up button follows the same exit rule as the home menu item, the back key and the
		// route result.
		ActionBarManager.SetDisplayHomeAsUpEnabled( this, true, new ActionBarManager.OnBackButtonClickListener() {
			@Override
			public void onClicked() {
				if ( bReturnUser ) {
					Intent intent=new Intent(StaticLocationActivity.this,MainActivity.class);
		      // 设置 intent 的 action 属性         
		      intent.setAction(Intent.ACTION_VIEW);
		      // 通过intent对象启动另外一个activity
		      startActivity(intent);
					finish();
				}else{
					finish();
				}
			}
		});
		ActionBarManager.SetTitle( this, R.string.title_activity_static_location );

		// get the global application
		app = (MainApplication)getApplication();
		app.initApplication(true);
		// 初始化地图界面
		RelativeLayout mapViewLayout = (RelativeLayout)findViewById(R.id.layout_mapview);
		
		// getUsedMap picks the provider. Google and Baidu layouts are built in STATIC_LOCATION
		// mode and added to layout_mapview, and all later lifecycle and state calls go to this
		// layout.
		Typedef.MAP_TYPE iMapType = MyMapManager.getUsedMap(
				app, false);
		if (Typedef.MAP_TYPE.MAP_GOOGLE == iMapType) {
			mMapViewLayout = new GoogleMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.STATIC_LOCATION );
		} else if (Typedef.MAP_TYPE.MAP_BAIDU == iMapType) {
			mMapViewLayout = new BaiduMapViewLayout(this, MyMapViewLayout.MAP_WIDGET_TYPE.STATIC_LOCATION );
		} else if (Typedef.MAP_TYPE.MAP_GAODE == iMapType) {
			;
		}
		mapViewLayout.addView(mMapViewLayout);
		// Route requests from the map arrive in onRouteButtonClick below.
		mMapViewLayout.setOnButtonClickListener(new MyMapButtonClickListenerInMyLoc());
		
		// gps提示标签
		mErrGpsLayout = (ErrorGpsLayout)findViewById(R.id.error_gps_layout);
		// 注册receiver
		RegisterReceiver();
		// 设置视图状态
		mErrGpsLayout.show(app.mGpsStatus);
		
		// 注册定位事件
		myLocationListener = new MyLocationListener();
		// The listener is keyed by the string StaticLocationActivity; onPause, onStop and
		// onDestroy remove it by that key, and onResume adds it back.
		if ( app.mLocator != null ) {
			app.mLocator.RegisterMyLocationListener("StaticLocationActivity", myLocationListener);
		}
		// Passes any location the locator returns right now through the same listener, rather than
		// waiting for its next callback.
		MyLocation location = app.mLocator != null ? app.mLocator.requestLocation() : null;
		if ( location != null ) {
			myLocationListener.onReceiveLocation(location);
		}

		// Created in onCreate on the UI thread, so handleMessage runs there, and REFRESH_MY_LOC
		// redraws the own-position overlay from the latest mCurLocation.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH_MY_LOC:
					mMapViewLayout.UpdateMyOverlay(mCurLocation);
					break;
				}
			}
		};

		String strStaticLocID = "";

		// 获取传递过来的参数
		Intent intent = getIntent();
		if (intent != null) {
			strStaticLocID = intent.getStringExtra("location_id");
			bReturnUser = intent.getBooleanExtra("return_user", false);
		}
		// A missing or empty location_id leaves the map without a static location overlay.
		if ( null==strStaticLocID || strStaticLocID.isEmpty()) {
		}else{
			// The id is looked up in app.mStaticLocMgr; the overlay is drawn only when a
			// StaticLocation is found.
			mStaticLoc = app.mStaticLocMgr.GetLocPointFromLocID(strStaticLocID);
			if ( null != mStaticLoc ){
				mMapViewLayout.ShowStaticLocOverlay(mStaticLoc);
			}
		}
	}
	
	private StaticLocation mStaticLoc;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if ( bReturnUser ) {
				Intent intent=new Intent(StaticLocationActivity.this,MainActivity.class);
	      // 设置 intent 的 action 属性         
	      intent.setAction(Intent.ACTION_VIEW);
	      // 通过intent对象启动另外一个activity
	      startActivity(intent);
				finish();
			}else{
			  // 退出该activity
				finish();
			}
			break;
		}
		return true;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bRet = false;
		// Only the first ACTION_DOWN of the back key is handled, so key repeats don't run the exit
		// twice. Returning true stops the default back handling, and all other keys go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			if ( bReturnUser ) {
				Intent intent=new Intent(StaticLocationActivity.this,MainActivity.class);
	      // 设置 intent 的 action 属性         
	      intent.setAction(Intent.ACTION_VIEW);
	      // 通过intent对象启动另外一个activity
	      startActivity(intent);
				finish();
			}else{
			  // 退出该activity
				finish();
			}
			bRet = true;
		} else {
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;
	}
	
	@Override
	protected void onStop() {
		if (app.mLocator != null) {
			app.mLocator.UnRegisterMyLocationListener("StaticLocationActivity");
		}

		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// The map pauses with the activity, and the location listener is removed so no fixes are
		// delivered while the screen is hidden.
		mMapViewLayout.onPause();
		if (app.mLocator != null) {
			app.mLocator.UnRegisterMyLocationListener("StaticLocationActivity");
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Re-adds the listener that onPause removed; on first start this repeats the registration
		// done in onCreate under the same key.
		mMapViewLayout.onResume();
		// 当页面回到前台时重新注册定位监听
		if (app.mLocator != null) {
			app.mLocator.RegisterMyLocationListener("StaticLocationActivity", myLocationListener);
		}
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The null check covers the case where no map layout was created.
		if (mMapViewLayout != null) {
			mMapViewLayout.onDestroy();
		}
		if (app.mLocator != null) {
			app.mLocator.UnRegisterMyLocationListener("StaticLocationActivity");
		}
		
		// 反注册receiver
		UnRegisterReceiver();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map layout writes its state into the same Bundle after the activity's own state.
		mMapViewLayout.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapViewLayout.onRestoreInstanceState(savedInstanceState);
	}
	  
	  /**
		  * 注册receiver
		  */
		 public void RegisterReceiver() {
			// 创建 receicer
			mGpsChangedReceiver = new GpsChangedReceiver();

			// 创建intentfileter
			IntentFilter intentFilter = new IntentFilter();
			// 设置接收广播的类型
			intentFilter.addAction("android.intent.action.gpschanged");

			// Uses lbm for both registration and removal; the filter accepts only the gpschanged
			// action.
			lbm.registerReceiver(mGpsChangedReceiver, intentFilter);
		 }

		 /**
		  * 反注册receiver
		  */
		 public void UnRegisterReceiver() {
			 // Skips removal when RegisterReceiver never created the receiver.
			 if ( mGpsChangedReceiver != null ) {
				 lbm.unregisterReceiver(mGpsChangedReceiver);
			 }
		 }

		private class MyMapButtonClickListenerInMyLoc implements
				MyMapViewLayout.MyMapButtonClickListener {
			@Override
			public void onRouteDetailClick() {
				;
			}

			@Override
			public void onRouteClose() {
				;
			}

			@Override
			public void onRouteSumClick() {
				;
			}

			@Override
			public void onRouteButtonClick(MyPoiInfo srcPt, MyPoiInfo destPt) {
				Intent intent = new Intent();
				// A null point means the user's own position and is sent as a from_mylocation or
				// to_mylocation flag. A non-null point sends its address, latitude, longitude and
				// coordinate type.
				if (srcPt != null) {
					intent.putExtra("from_addr", srcPt.address);
					intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
					intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
					intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
				}else{
					// mylocation
					intent.putExtra("from_mylocation", true);
				}
				if (destPt != null) {
					intent.putExtra("to_addr", destPt.address);
					intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
					intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
					intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
				}else{
					// mylocation
					intent.putExtra("to_mylocation", true);
				}
				intent.setClass(StaticLocationActivity.this,
						SelectRouteActivity.class);
				// Request code 29 lets onActivityResult recognise the reply from
				// SelectRouteActivity.
				startActivityForResult(intent, RouteAcitityReqCode);
			}
		}
		private final int RouteAcitityReqCode = 29;

		@Override
		public void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
			// Only result code SELECT_ROUTE for the route request acts. With return_user set it
			// opens MainActivity; otherwise it returns result SELECT_ROUTE with an empty Intent to
			// this screen's caller. Both branches finish, and any other result leaves the screen
			// open.
			if ( iRequestCode==RouteAcitityReqCode && iResultCode==Constants.SELECT_ROUTE ) {
				if ( bReturnUser ) {
					Intent intent=new Intent(StaticLocationActivity.this,MainActivity.class);
		      // 设置 intent 的 action 属性         
		      intent.setAction(Intent.ACTION_VIEW);
		      // 通过intent对象启动另外一个activity
		      startActivity(intent);
					finish();
				}else{
					Intent intent=new Intent();
					setResult( Constants.SELECT_ROUTE, intent );
				  // 退出该activity
					finish();
				}
			}
		}
}
