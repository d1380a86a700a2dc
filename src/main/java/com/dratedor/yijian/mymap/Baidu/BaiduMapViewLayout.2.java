package com.dratedor.yijian.mymap.Baidu;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.Database.LocationDB;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.NumberSeekBar;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.RouteInfoLayout;
import java.util.List;

/**
 * Map widget whose buttons, gestures and overlays are chosen by the MAP_WIDGET_TYPE passed to
 * init.
 */
public class BaiduMapViewLayout extends MyMapViewLayout {

	private MAP_WIDGET_TYPE mCurMapType;
	private Context mContext;
	private BaiduMap mMap;
	private RouteInfoLayout mRouteInfoLayout;
	private LayoutInflater mInflater;
	private LinearLayout mLayoutMapButton;
	private LinearLayout mLayoutItemDetailMenu;
	private LinearLayout mMyInfoLayout;
	private LinearLayout mMyInfoView;
	private LinearLayout mMyInfoBtn;
	private MainApplication app;
	private UserManager mUserMgr;
	private ItemsManager mItemsMgr;
	private Button mRequestLocButton;
	private Button mBtnDest;
	private Button mBtnShowPath;
	private Button mBtnShowAll;
	private Button mBtnChangeView;
	private Button mBtnTrack;
	private Button mBtnStopRecord;
	private Button mBtnRecordTrack;
	private LOC_BUTTON_TYPE mCurBtnType;
	private MyLocation mMyLocation;
	private float mCurSpeed;
	private MyLocationDB myLocationDB;
	private LocationDB mFriendLocDB;
	private List<String> mFriendUserIDlst;
	private NumberSeekBar mseekbar;
	private LinearLayout mLinTrackInfo;
	private MyLocationFragmentCallback mMyFragmentListener;
	private String mStrCurrentFocusUser;
	private String mStrCurrentShowDetailUser;
	
	private boolean isHasLocBtn;
	private boolean isHasDestBtn;
	private boolean isHasShowPathBtn;
	private boolean isHasShowAllBtn;
	private boolean isHasChangeViewButton;
	private boolean isOverlookingGesturesEnabled;
	private boolean isBuiltInZoomControlsEnabled;
	private boolean isShowPath;
	private boolean isShowTrackPath;
	private boolean isShowRecordTrack;
	private boolean isHalfScreenMode;
	private float mCurZoomLevel;
	private int mMyPathColor;
	private int mFriendPathColor;
	private int mRouteLineColor;
	private SensorManager mSensorMgr;
	private Sensor aSensor; 
	private Sensor mSensor; 
	private MySensorListener mySensorListener;
	private MyMapManager myMapManager;
    private MyLocator myLocator;
    private MyMapSearchUtility mMapSearchUtility;
	
	private class MyInfoClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// Tapping the info button toggles the panel. Hiding animates it out to the top;
			// showing slides the view in and refreshes its contents.
			if (mMyInfoLayout.isShown()) {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.out_to_top);
				mMyInfoBtn.startAnimation(anim);
				mMyInfoLayout.startAnimation(anim);
				mMyInfoLayout.setVisibility(View.GONE);
			} else {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.in_from_top);
				mMyInfoView.startAnimation(anim);
				mMyInfoLayout.setVisibility(View.VISIBLE);
				// Passing null refreshes the panel from the currently held data.
				ShowMyInfo(null);
			}
		}
	}

	private void init(Context context, MAP_WIDGET_TYPE mapWidgetType) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.widget_baidumap, this);
		mCurMapType = mapWidgetType;
		mContext = context;
		// Path colours use alpha 150 of 255 so the map shows through. The route line uses 255,
		// fully opaque.
		mMyPathColor = Color.argb(150, 0x66, 0x99, 0);
		mFriendPathColor = Color.argb(150, 0x33, 0xb5, 0xe5);
		mRouteLineColor = Color.argb(255, 0x33, 0xb5, 0xe5);
		app = (MainApplication) getContext().getApplicationContext();
		myMapManager = app.mMapManager;
		myLocator = app.mLocator;
		mItemsMgr = app.mItemsMgr;
		mUserMgr = app.mUserMgr;
		myLocationDB = new MyLocationDB(app.mContentResolver);
		mFriendLocDB = new LocationDB(app.mContentResolver);
		mCurSpeed = app.mMyLocation.speed;
		mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		// A device may lack a sensor service or either sensor, so aSensor and mSensor can stay
		// null and must be checked before registering.
		if (mSensorMgr != null) {
			aSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		mySensorListener =  new MySensorListener();
		mMapSearchUtility = new MyMapSearchUtility(myMapManager, app);
		mMapSearchUtility.SetOnMySearchUtilityListener(new MySearchListener());
		
		// 初始化路线信息页面
		mRouteInfoLayout = new RouteInfoLayout(this);
	    
		// 菜单条
		mLayoutItemDetailMenu = (LinearLayout) findViewById(R.id.layout_mapitem_menu);
		mLayoutItemDetailMenu.setOnTouchListener(new OnItemDetailMenuTouchListener());
		
		// 我的信息
		mMyInfoView = (LinearLayout) findViewById(R.id.layout_my_info);
		mMyInfoLayout = (LinearLayout)findViewById(R.id.lin_info);
		mMyInfoBtn = (LinearLayout)findViewById(R.id.lin_btn);
		mMyInfoBtn.setOnClickListener(new MyInfoClickListener());
		
		// 按钮
		mLayoutMapButton = (LinearLayout) findViewById(R.id.layout_map_button);
		
		mBtnChangeView = (Button) findViewById(R.id.btn_change_view);
		mBtnChangeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The label names the view a press will switch to. Leaving satellite shows the
				// satellite label, and leaving normal shows the traffic label.
				if (mMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
					mBtnChangeView.setText(getResources().getString(R.string.satellite_view));
					mBtnChangeView.setTextColor(getResources().getColor(R.color.white));
					mMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				} else {
					mBtnChangeView.setText(getResources().getString(R.string.traffic_view));
					mBtnChangeView.setTextColor(getResources().getColor(R.color.white));
					mMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				}
			}
		});

		mBtnDest = (Button) findViewById(R.id.btn_dest);
		mBtnDest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setLocButtonType(LOC_BUTTON_TYPE.LOC);
				
				MoveDestOverlayToCenter();
			}
		});
		
		mBtnTrack = (Button) findViewById(R.id.btn_track_path);
		mBtnTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Centering on the track clears any followed user and resets the locate button, so
				// following does not pull the camera away again.
				mStrCurrentFocusUser = null;
				setLocButtonType(LOC_BUTTON_TYPE.LOC);
				
				MoveMyTrackToCenter();
			}
		});
		
		mseekbar = (NumberSeekBar) findViewById(R.id.seekbar);
		mseekbar.setTextColor(Color.WHITE);
		mseekbar.setTextSize(25);
		mseekbar.setMyPadding(0, 10, 0, 10);
		mseekbar.setImagePadding(0,0);
		mseekbar.setTextPadding(0,0);
		
		mLinTrackInfo = (LinearLayout)findViewById(R.id.track_layout);
		mLinTrackInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View View, MotionEvent MotionEvent) {
				// Returning true consumes every touch on the track info panel, so drags there do
				// not reach the map beneath it.
				return true;
			}
		});
		
		mBtnShowPath = (Button) findViewById(R.id.btn_show_path);
		// This runs during init, so it reflects whatever isShowPath holds at this point, not a
		// later toggle.
		if (isShowPath) {
			mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));
		} else {
			mBtnShowPath.setTextColor(getResources().getColor(R.color.white));
		}
		mBtnShowPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Turning paths on redraws the user's own path, either the track or the location
				// overlay depending on map type, and then every friend's path. mFriendUserIDlst
				// must be non-null by the time this is clicked.
				if (isShowPath) {
					isShowPath = false;
					HidePathOverlay();
					mBtnShowPath.setTextColor(getResources().getColor(R.color.white));
				} else {
					isShowPath = true;
					if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION 
							|| mCurMapType == MAP_WIDGET_TYPE.TRACK) {
						UpdateMyTrack();
					} else {
						UpdateMyOverlay(mMyLocation);
					}
					for (String strUserID : mFriendUserIDlst) {
						// -1 and null are passed for every friend on this redraw.
						UpdateOneFriendOverlay(strUserID, -1, null);
					}
					mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));
				}
			}
		});

		mBtnRecordTrack = (Button)findViewById(R.id.btn_record_track);
		mBtnRecordTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mMyFragmentListener != null) {
					mMyFragmentListener.onCreateTrack();
				}
			}
		});

		mBtnStopRecord = (Button)findViewById(R.id.btn_stop_record);
		mBtnStopRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mMyFragmentListener != null) {
					mMyFragmentListener.stopRecord();
				}
			}
		});
		
		mBtnShowAll = (Button) findViewById(R.id.btn_show_all);
		mBtnShowAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Show-all drops focus, the popup and the detail menu before fitting all overlays,
				// so the fitted view is not overridden.
				mStrCurrentFocusUser = null;
				setLocButtonType(LOC_BUTTON_TYPE.LOC);
				HidePopupOverlay();
				mLayoutItemDetailMenu.setVisibility(View.GONE);
				ShowAllOverlay();
			}
		});

		mRequestLocButton = (Button) findViewById(R.id.button_locate);
		mRequestLocButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The locate button cycles LOC to FOLLOW, FOLLOW to COMPASS, and COMPASS back to
				// FOLLOW. Only LOC requests a fresh location; the other states just switch mode.
				switch (mCurBtnType) {
					case LOC:
						mMyLocation = myLocator.requestLocation();
						if (mMyLocation != null) {
							UpdateMyOverlay(mMyLocation);
							animateTo(mMyLocation.BDPt.dGeoPtLat, mMyLocation.BDPt.dGeoPtLon);
							setLocButtonType(LOC_BUTTON_TYPE.FOLLOW);
							mStrCurrentFocusUser = "myself";
							ShowItemDetailMenu(ItemType.MyLocDetail, null, 
									new LatLng(mMyLocation.BDPt.dGeoPtLat, mMyLocation.BDPt.dGeoPtLon),
									null);
						}
						// 如果在“我的位置”页面，就清除选择的地点
						if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION
								|| mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION) {
							HideChosenPoiOverlay();
						}
						// Focus and detail are set to "myself" even when requestLocation returned
						// null, so later updates still treat the user as the focused item.
						mStrCurrentFocusUser = "myself";
						mStrCurrentShowDetailUser = "myself";
						break;
					case FOLLOW:
						setLocButtonType(LOC_BUTTON_TYPE.COMPASS);
						break;
					case COMPASS:
						setLocButtonType(LOC_BUTTON_TYPE.FOLLOW);
						// Leaving compass mode levels the camera: overlook and rotation go to 0
						// while target and zoom are copied from the current status, so the view
						// does not jump.
						MapStatus mapStatus = mMap.getMapStatus();
						MapStatus newMapStatus = new MapStatus.Builder()
												.overlook(0)
												.rotate(0)
												.target(mapStatus.target)
												.zoom(mapStatus.zoom)
												.build();
				        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(newMapStatus);
				        mMap.setMapStatus(mapStatusUpdate);
						break;
				}
			}
		});
		
		if (mCurMapType == MAP_WIDGET_TYPE.DEFAULT) {
			isOverlookingGesturesEnabled = true;
			isBuiltInZoomControlsEnabled = true;
			isHasLocBtn = true;
		} else if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) {
			mMyInfoBtn.setVisibility(View.VISIBLE);
			Typedef.HistoryDestination des = CacheFile.GetMyLastSelectedDes(mContext);
			// Show-all is offered on the my-location page only when a previously chosen
			// destination with a non-empty name is cached.
			if (des != null && des.strDesName != null && !des.strDesName.isEmpty()) {
				mBtnShowAll.setVisibility(View.VISIBLE);
			}
			isHasLocBtn = true;
			isShowRecordTrack = true;
			// Zoom 18 is the start level for my-location and track maps; the static location map
			// uses 17.
			mCurZoomLevel = 18;
			isOverlookingGesturesEnabled = true;
			isBuiltInZoomControlsEnabled = false;
		} else if (mCurMapType == MAP_WIDGET_TYPE.TRACK) {
			isShowTrackPath = false;
			isHasLocBtn = false;
			mCurZoomLevel = 18;
			isOverlookingGesturesEnabled = true;
			isBuiltInZoomControlsEnabled = false;
		} else if (mCurMapType == MAP_WIDGET_TYPE.MY_FRIEND) {
			isHalfScreenMode = true;
			isHasShowPathBtn = true;
			isHasShowAllBtn = true;
			isOverlookingGesturesEnabled = false;
			isBuiltInZoomControlsEnabled = false;
		} else if (mCurMapType == MAP_WIDGET_TYPE.SEARCH_DESTINATION) {
			isHasLocBtn = true;
			isOverlookingGesturesEnabled = false;
			isBuiltInZoomControlsEnabled = false;
		} else if (mCurMapType == MAP_WIDGET_TYPE.STATIC_LOCATION) {
			mCurZoomLevel = 17;
			isHasLocBtn = true;
			isHasDestBtn = true;
			isOverlookingGesturesEnabled = false;
			isBuiltInZoomControlsEnabled = false;
		} else if (mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION) {
			isHasLocBtn = true;
			isOverlookingGesturesEnabled = false;
			isBuiltInZoomControlsEnabled = false;
		}
		// Every type but MY_FRIEND drops the button bar's top padding. The other paddings are read
		// back so they stay unchanged.
		if (mCurMapType != MAP_WIDGET_TYPE.MY_FRIEND) {
			mLayoutMapButton.setPadding(mLayoutMapButton.getPaddingLeft(), 0, mLayoutMapButton.getPaddingRight(), mLayoutMapButton.getPaddingBottom());
		}
		// The per-type flags and zoom level must be set before this call and before the visibility
		// checks below. Any flag a branch leaves unset stays false, so that button is hidden.
		InitMapView();
		
		if (!isHasLocBtn) {
			mRequestLocButton.setVisibility(View.GONE);
		}
		if (!isHasDestBtn) {
			mBtnDest.setVisibility(View.GONE);
		}
		if (!isHasShowPathBtn) {
			mBtnShowPath.setVisibility(View.GONE);
		}
		if (!isHasShowAllBtn) {
			mBtnShowAll.setVisibility(View.GONE);
		}
		if (!isHasChangeViewButton) {
			mBtnChangeView.setVisibility(View.GONE);
		}
		// Record and stop are shown as a pair only where recording is allowed. A track already in
		// progress shows stop and hides record.
		if (!isShowRecordTrack) {
			mBtnRecordTrack.setVisibility(View.GONE);
			mBtnStopRecord.setVisibility(View.GONE);
		} else {
			if (app.mMyTrackManager.mCurMyTrack != null) {
				mBtnRecordTrack.setVisibility(View.GONE);
				StartTimerForStopRecordBtn();
			} else {
				mBtnStopRecord.setVisibility(View.GONE);
			}
		}
		if (!isShowTrackPath) {
			mBtnTrack.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Which kind of map item the detail menu is currently describing.
	 */
	private enum ItemType
	{
		None,
		ChosenDest,
		MyLocDetail,
		FriendLocDetail, 
		MyDestDetail, 
		FriendDestDetail, 
		StaticLocDetail, 
		MarkedPtDetail
	}

	/**
	 * Returns false so touches on the detail menu are not consumed here and continue to normal
	 * handling.
	 */
	public class OnItemDetailMenuTouchListener implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent dwEvent) {
			return false;
		}
	}

}
