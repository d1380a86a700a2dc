package com.dratedor.yijian.mymap.Baidu;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.dratedor.yijian.BaseActivity;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.Database.LocationDB;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyLocalAccount;
import com.dratedor.yijian.NumberSeekBar;
import com.dratedor.yijian.R;
import com.dratedor.yijian.StringFormatUtil;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapStatus;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import com.dratedor.yijian.mymap.MyTrack;
import com.dratedor.yijian.mymap.RouteInfoLayout;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserInfo;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

// Baidu implementation of the map view layout.
@SuppressWarnings("deprecation")
public class BaiduMapViewLayout extends MyMapViewLayout
{
    /**
     * Kind of item whose detail popup or bottom menu is current, stored in mCurPopupType.
     * ShowItemDetailMenu fills the menu for MyLocDetail, FriendLocDetail, MarkedPtDetail,
     * MyDestDetail and FriendDestDetail; any other value reaches its final else and returns
     * without showing anything. MarkClickListener reads the two location kinds to decide whether
     * an unmatched marker tap hides the popup, and MySearchListener reads them to decide whether
     * an address reply refreshes the menu.
     */
    private enum ItemType  //标记地图界面上弹出的点系统
    {
        None ,   //啥都没有
        ChosenDest ,  //起点终点
        MyLocDetail ,  //我的位置按钮
        FriendLocDetail ,  //好友的位置按钮
        MyDestDetail ,   //我的目的地按钮
        FriendDestDetail ,  //好友目的地按钮
        StaticLocDetail  ,   //地图上添加的一些地点、公共汽车站等信息
        MarkedPtDetail     //自己在地图上加的点、或者是好友在地图上加的点
    }

    private final String TAG = "BaiduMapViewLayout";
    private final long MIN_REVERSE_GEO_INTERVAL = 10000 ;
    private final String MARKED_PT = "MarkedPt" ;
    private final String CHOOSE_DEST = "ChooseDest" ;


    /**
     * Stamped into every MyMapStatus built by GetMapViewStatus, so a saved status records which
     * map backend produced it.
     */
    private final Typedef.MAP_TYPE mMapType = Typedef.MAP_TYPE.MAP_BAIDU;  //地图类型

    private final int mCoordinateType = Typedef.CoorType_BD09 ; //坐标系 百度
    /**
     * Set by ShowItemDetailMenu (for the two location kinds), ShowChosenPoiOverlay,
     * ShowStaticLocOverlay and the marked-point and history popups. It is reset to None by
     * HidePopupOverlay, HideChosenPoiOverlay and plain map clicks.
     */
    private ItemType mCurPopupType = ItemType.None ;  //显示气泡系统

    /**
     * Fixed in init from the constructor argument or the XML attribute. It decides the button set,
     * starting zoom, gesture options and sensor registration, and how taps, long presses and
     * address replies are handled.
     */
    private MyMapViewLayout.MAP_WIDGET_TYPE mCurMapType ;  //当前地图控件类型

    private Context mContext = null;
    /**
     * Application object holding the shared managers, the locator, the cached own location
     * (app.mMyLocation), the track manager and the route cache used throughout this class.
     */
    private MainApplication app = null;
    private ItemsManager mItemsMgr = null;
    private UserManager mUserMgr = null;
    /**
     * Own location history. It is read for the latest point (distance figures and the fallback
     * position in UpdateMyOverlay) and for the point lists between two times that make up paths
     * and tracks.
     */
    private MyLocationDB myLocationDB = null;
    /**
     * Friends' location history, read by share id for the latest point and by user id for path
     * points.
     */
    private LocationDB mFriendLocDB = null;

    private LayoutInflater mInflater = null;
    private LinearLayout mLayoutMapButton = null;
    private LinearLayout mLinTrackInfo = null;
    private Button mRequestLocButton = null;  //定位按钮
    private Button mBtnDest = null ;  //搜索目的地按钮
    private Button mBtnShowPath = null; //路径按钮 隐藏或显示所有人
    private Button mBtnShowAll = null ; //全选按钮 全选和全不选切换点击按钮
    private Button mBtnChangeView = null ; //更换视图
    private Button mBtnRecordTrack = null ; //记录足迹按钮：记录自己行走的足迹（Track）
    private Button mBtnStopRecord = null ;  //停止记录足迹按钮
    private Button mBtnTrack = null ;
    private NumberSeekBar mseekbar;
    private LinearLayout mLayoutItemDetailMenu = null;  //点击点地图上点出现的menu

    /**
     * Daemon timer and task that blink the stop-record button. Both are null while no blinking is
     * scheduled, and StartTimerForStopRecordBtn uses that as its guard.
     */
    private Timer mTimerForStopRecordBtn = null;
    private TimerTask mTimerTaskForStopRecordBTn = null;

    // 个人信息
    private LinearLayout mMyInfoLayout;
    /**
     * Handle that toggles mMyInfoLayout through MyInfoClickListener; init makes it visible in
     * MY_LOCATION mode.
     */
    private LinearLayout mMyInfoBtn;

    /**
     * Container of the own-info panel. ShowRoute hides it while a route is shown and restores it
     * when the route is cleared.
     */
    private LinearLayout mMyInfoView;
    /**
     * Route summary panel placed over this layout. It receives the button listener in
     * setOnButtonClickListener and the route cache in ShowRoute.
     */
    private RouteInfoLayout mRouteInfoLayout;
    /**
     * Swipe tracking for the destination row in ShowMyInfo: the x at ACTION_DOWN and the latest x.
     * The initial -1 fails the mDownX > 0 test, so a move with no recorded press cannot open the
     * delete text.
     */
    private float mDownX = -1;
    private float mCurrentX = -1;

    /**
     * Recent own speeds keyed by the System.currentTimeMillis() of each setMySpeed call.
     * setMySpeed keeps at most 20 entries by evicting the smallest key, and getSpeed averages the
     * entries younger than ten minutes and deletes the rest. Two speeds recorded in the same
     * millisecond share a key, so the later one replaces the earlier.
     */
    private Map<Long, Float> mMySpeeds = new HashMap<Long, Float>();  //key:value=时间:速度
    private final int SPEED_MAX_MARGIN_TIME = 10 * 60 * 1000;
    private final int MAX_SPEED_NO = 20;
    /**
     * Host callbacks for record, stop-record and destination selection. Every use checks for null,
     * so with no listener set those controls do nothing.
     */
    private MyLocationFragmentCallback mMyFragmentListener = null;

    /**
     * Button flags set per widget type in init. A flag left false hides its button at the end of
     * init, and setVisibility only touches buttons whose flag is true.
     */
    private boolean isHasLocBtn = false;  //是否显示定位按钮
    private boolean isHasDestBtn = false;   //搜索目的地按钮
    private boolean isHasShowPathBtn = false;   //路径按钮 隐藏或显示所有人
    private boolean isHasShowAllBtn = false;  //全选按钮 全选和全不选切换点击按钮
    private boolean isHasChangeViewButton = false;  //是否显示更换视图button
    /**
     * Read once by InitMapView into BaiduMapOptions, so they must be set before InitMapView runs;
     * changing them later does not affect the created MapView.
     */
    private boolean isOverlookingGesturesEnabled = true;  //是否开启倾斜手势
    private boolean isBuiltInZoomControlsEnabled = true;  //是否显示内置放大缩小按钮

    /**
     * Becomes true in the map's loaded callback and false in onDestroy. Until it is true,
     * SetMapViewStatus defers its status, GetMapViewStatus returns null, and the click, route,
     * POI-clearing and marked-point paths return early.
     */
    private boolean isInitMapView = false;
    /**
     * While true, location updates also extend the path polylines. The path button,
     * ShowPathOverlay, ShowTrackButton and restored statuses set it, and the update methods check
     * it before drawing.
     */
    private boolean isShowPath = false;
    /**
     * Decides whether the track button stays visible after init.
     */
    private boolean isShowTrackPath = false;
    /**
     * True only for MY_LOCATION. It shows the record button or the stop-record button, depending
     * on whether a track is already being recorded.
     */
    private boolean isShowRecordTrack = false;
    /**
     * In half-screen mode ShowItemDetailMenu returns without showing anything, and SetMapMode
     * turns a visible menu invisible.
     */
    private boolean isHalfScreenMode = false;
    /**
     * True while ShowRoute displays a driving, transit or walking line. While set, the detail menu
     * and long presses are blocked, and onResume redraws the route from the app route cache.
     */
    private boolean isShowRoute = false;

    /**
     * Latest own speed, seeded from app.mMyLocation and replaced by setMySpeed. It is shown in the
     * detail menu, on the own marker bitmap and in the info panel.
     */
    private float mCurSpeed = 0;
    /**
     * WGS84 point waiting for a reverse-geocode reply: either the long-pressed position or a copy
     * of a history point. MySearchListener reads it when a MarkedPt or ChooseDest reply arrives,
     * so it must be set before such a request is sent.
     */
    private MyLocation mCurTouchPoint = null;
    /**
     * Minimum zoom for the centring calls. They zoom in to this level only when the map is further
     * out; otherwise they pan at the current zoom. init uses 15 by default, 18 for MY_LOCATION and
     * TRACK, and 17 for STATIC_LOCATION.
     */
    private float mCurZoomLevel = 15 ;

    /**
     * Times of the last own and friend reverse-geocode requests sent from ShowItemDetailMenu; a
     * new request goes out only after more than 10000 ms. HidePopupOverlay resets both to 0, so
     * the next menu asks straight away.
     */
    private long mLastReqRevMyLocAddrTime = 0 ;
    private long mLastReqRevFriendLocAddrTime = 0 ;
    private int nodeIndex =  -2 ;
    /**
     * Last point passed to ShowChosenPoiOverlay; the chosen marker's position and title come from
     * it.
     */
    private MyPoiInfo desPoiInfo = null;   /*长按目的地地点信息*/

    private View mUserLocDetailView = null;
    private StaticLocation mStaticLoc = null;
    /**
     * InfoWindows shown through mMap.showInfoWindow for a saved marked point, a long-pressed point
     * and a track history point. HidePopupOverlay hides the window and drops all three references.
     */
    private InfoWindow mMarkPtDetailPopup = null;
    private InfoWindow mHistoryPt = null;
    private InfoWindow mTempOverlayItem = null;

    //========================================================================
    private MapView mMapView = null;
    private BaiduMap mMap = null;
    private MyMapViewLayout.MyMapTouchListener mMyMapTouchListener = null;
    private MyMapViewLayout.MyMapButtonClickListener mMyMapButtonClickListener = null;
    private MyMapViewLayout.MyMapOverlayTapListener mMyMapOverlayTapListener = null;
    private MyMapViewLayout.MyMarkedPtStateListener mMyMarkedPtStateListener = null;
    private MyMapViewLayout.MapLoadedListener mapLoadedListener = null;
    private PoiOverlay poiOverlay = null;
    /**
     * Own marker, drawn only in MY_FRIEND mode; every other mode shows the own position through
     * the SDK location layer.
     */
    private Marker myOverlayItem = null;   //用户位置overlayItem
    /**
     * Marker for the own share destination or the cached last selected destination. The
     * destination methods move it in place, and RemoveMyDestinationOverlay removes it and recycles
     * its icon.
     */
    private Marker myDestOverlayItem = null;   //用户目标位置overlayItem  需要更改才能显示不同人的目的地
    /**
     * The single marker for a chosen point, reused by ShowChosenPoiOverlay and removed by
     * HideChosenPoiOverlay.
     */
    private Marker mChosenPoiMarker = null ;
    private HashMap<String,Marker> mFriendOverlayMap = new HashMap<String,Marker>();  //HashMap<用户ID，得到的是OverlayItem对象>
    /**
     * Friend destination markers keyed by user id.
     */
    private HashMap<String,Marker> mFriendDestOverlayMap = new HashMap<String, Marker>();
    /**
     * One marker per marked point, keyed by its MyPoiInfo. Lookups go through the key's equals and
     * hashCode, and MarkClickListener walks this map to find the tapped point.
     */
    private HashMap<MyPoiInfo,Marker> mMarkedPtOverlayMap = new HashMap<MyPoiInfo,Marker>();
    /**
     * Marker for the location shown by ShowStaticLocOverlay, titled with the location name;
     * mStaticLoc keeps the source data.
     */
    private Marker mStaticLocDetailMarker = null ;
    /**
     * Icons kept so they can be recycled. The chosen-point icon is remade each time that marker is
     * created. The green flag icon is shared by every marked-point marker and is recycled only in
     * ReleaseMemory.
     */
    private BitmapDescriptor mChosenPoiBD = null ;
    private BitmapDescriptor mGreenFlagBD = null ;

    /**
     * Overlays for the three route kinds, created in InitMapView. Each Show...RouteLine method
     * removes all three before adding one, so at most one route is on the map.
     */
    DrivingRouteOverlay mDrivingRouteOverlay;
    TransitRouteOverlay mTransitRouteOverlay;
    WalkingRouteOverlay mWalkingRouteOverlay;
    /**
     * Track passed to ShowMyTrack, and the bounds of its points built in ShowOneTrack;
     * MoveMyTrackToCenter needs both to be non-null.
     */
    private MyTrack mTrack;
    private LatLngBounds mTrackBound;

    private MyMapManager myMapManager = null;
    private MyLocator myLocator = null ;
    private MyLocation mMyLocation = null;

    private MyMapSearchUtility mMapSearchUtility = null;
    /**
     * Friend ids added by AddOneFriendOverlay. An id stays here even when no marker could be made,
     * so path toggles and restored statuses revisit it. UpdateMyPathOverlay takes the first entry
     * as the user whose request supplies the own path's start time.
     */
    private List<String> mFriendUserIDlst = new ArrayList<String>();  //好友地址id列表
    /**
     * Each new segment starts from the stored point, so consecutive polylines join. The key
     * "myself" holds the own path's last point.
     */
    private HashMap<String,MyGeoPoint> mPathLatestPointMap = new HashMap<String, MyGeoPoint>() ; //存放了最后一个点 path最后一个点
    /**
     * Last point drawn for the recorded track and the start of the next UpdateMyTrack query; null
     * means drawing starts from the track's creation time.
     */
    private MyGeoPoint mLatestMyTrackPoint = null;
    /**
     * Own path and track polylines, removed together by HidePathOverlay.
     */
    private List<Polyline> mMyPathLineList = new ArrayList<Polyline>();
    private HashMap<String, List<Polyline>> mFriendPathLine = new HashMap<String, List<Polyline>>(); //每个好友有一个列表文件，包含好友路线   HashMap<好友ID，存放的是PathLine> 外面加了列表
    /**
     * Id the camera follows: "myself" or a friend user id. Position updates for that id pan the
     * map to the new point. A touch on the map, or the show-all or track button, clears it.
     */
    private String mStrCurrentFocusUser = null;  //那个好友聚焦
    /**
     * Id whose detail menu is refreshed when its position changes: "myself" or a friend user id,
     * null when no location menu is open.
     */
    private String mStrCurrentShowDetailUser = null ;
    /**
     * True while some friend has a share id. In MY_FRIEND mode it turns long presses into
     * marked-point popups and enables the three-argument ShowMarkedPtDetailPopup. It is cleared
     * when the last friend marker is removed.
     */
    private boolean bSetMarkedPtAvailable = false ;

    /**
     * A status passed to SetMapViewStatus before the map loaded; the loaded callback replays it
     * and then clears both fields.
     */
    private boolean bResetMapStatus = false ;
    private MyMapStatus myMapStatus = null ;

    /**
     * Path colours are set in init; own and friend paths are both 11 px wide.
     */
    private int mMyPathColor = 0;
    private int mMyPathWidth = 11;
    private int mFriendPathColor = 0;
    private int mFriendPathWidth = 11;
    private int mRouteLineColor = 0 ;

    /**
     * State of the location button: LOC, FOLLOW or COMPASS. Its click handler cycles the state,
     * and most user-driven moves reset it to LOC.
     */
    private LOC_BUTTON_TYPE mCurBtnType = LOC_BUTTON_TYPE.LOC ;

    //================== Sensor相关 ====================================================
    private SensorManager mSensorMgr = null;
    /**
     * Accelerometer and magnetic field sensors fused by MySensorListener; registration requires
     * both to be non-null.
     */
    private Sensor aSensor = null;
    private Sensor mSensor = null;
    private Sensor oriSensor = null;
    private BaiduMapViewLayout.MySensorListener mySensorListener = null;
    /**
     * Compass heading in degrees from MySensorListener, used as the location direction while the
     * button is in COMPASS mode.
     */
    private float currentDegrees = 0f;
    /**
     * Time of the last sensor-driven map rotation, used to rotate at most once every 20 ms.
     */
    private long mapRotateBySensorTime = 0 ;


    /**
     * Builds the widget without caller attributes. The attribute set comes from the
     * widget_baidumap XML resource, and index 0 of the MyMapViewLayout styleable is read as an
     * ordinal into MAP_WIDGET_TYPE, with 0 when absent. An ordinal outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public BaiduMapViewLayout(Context context) {
        super(context);
        XmlPullParser xmlParser = getResources().getXml(R.layout.widget_baidumap);

        AttributeSet   as = Xml.asAttributeSet(xmlParser);
        TypedArray ta = context.obtainStyledAttributes(as, R.styleable.MyMapViewLayout);
        MAP_WIDGET_TYPE currentMapType = MAP_WIDGET_TYPE.values()[ta.getInt(0, 0)];
        // The TypedArray is returned to the pool before init runs; nothing reads it afterwards.
        ta.recycle();


        init(context, currentMapType);
    }

    /**
     * Inflation constructor. The widget type is the ordinal stored in the layout's MyMapViewLayout
     * attribute, defaulting to 0, the first MAP_WIDGET_TYPE constant.
     */
    public BaiduMapViewLayout(Context context ,  AttributeSet attrs) {
        super(context,attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyMapViewLayout);
        MAP_WIDGET_TYPE currentMapType = MAP_WIDGET_TYPE.values()[ta.getInt(0, 0)];
        ta.recycle();

        init(context, currentMapType);
    }

    /**
     * Programmatic constructor that takes the widget type directly.
     */
    public BaiduMapViewLayout(Context context , MAP_WIDGET_TYPE mapWidgetType) {
        super(context);
        init(context, mapWidgetType);
    }

	/**
	 * Toggles the own-info panel. Hiding slides the panel and its handle out; showing slides the
	 * info view in and refreshes it through ShowMyInfo, so the distance and speed are current.
	 */
	private class MyInfoClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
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

	/**
	 * Inflates widget_baidumap into this layout first so every findViewById below resolves, then
	 * wires the buttons, sets the mode flags for the widget type, creates the map in InitMapView
	 * and finally hides the buttons the mode does not use. The flags must be set before
	 * InitMapView because it reads the gesture and zoom-control flags.
	 */
	private void init(Context context, MAP_WIDGET_TYPE mapWidgetType) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.widget_baidumap, this);
		mCurMapType = mapWidgetType;
		mContext = context;
		// Alpha 150 of 255, about 59 percent opaque, for own and friend paths; the route line
		// colour is fully opaque.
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
		// Starting speed for the first marker and info display, used until setMySpeed is called.
		mCurSpeed = app.mMyLocation.speed;
		mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		// A device may lack the sensor service or either sensor, and registration later checks all
		// three for null.
		if (mSensorMgr != null) {
			aSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		mySensorListener =  new MySensorListener();
		mMapSearchUtility = new MyMapSearchUtility(myMapManager, app);
		// Every reverse-geocode reply comes back through MySearchListener, which dispatches on the
		// first tag of the request.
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
				// Flips the base map between satellite and normal and sets the button label for
				// the new state.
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
				// Leaves follow or compass mode first, so location updates do not pull the camera
				// off the destination.
				setLocButtonType(LOC_BUTTON_TYPE.LOC);
				
				MoveDestOverlayToCenter();
			}
		});
		
		mBtnTrack = (Button) findViewById(R.id.btn_track_path);
		mBtnTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dropping the focus user stops location updates from panning away from the fitted
				// track.
				mStrCurrentFocusUser = null;
				setLocButtonType(LOC_BUTTON_TYPE.LOC);
				
				MoveMyTrackToCenter();
			}
		});
		
		// Seek bar for scrubbing through a shown track; ShowOneTrack sets its range and listener.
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
				// Consumes every touch on the track info bar so none reaches the map below.
				return true;
			}
		});
		
		mBtnShowPath = (Button) findViewById(R.id.btn_show_path);
		// isShowPath is still false at this point, so the button starts white; SetMapViewStatus
		// and ShowTrackButton recolour it later.
		if (isShowPath) {
			mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));
		} else {
			mBtnShowPath.setTextColor(getResources().getColor(R.color.white));
		}
		mBtnShowPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isShowPath changes before the update calls because UpdateMyOverlay and
				// UpdateOneFriendOverlay draw paths only while it is true. Modes other than
				// MY_LOCATION and TRACK draw the own path through UpdateMyOverlay, which calls
				// UpdateMyPathOverlay. The speed -1 makes each friend update look its speed up
				// from the share.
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
				// StartRecord and StopRecord swap these two buttons and start or stop the
				// blinking.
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
				// Clears the focus user, any popup and the bottom menu before fitting every marker
				// into view, so no later update recentres on one user.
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
				// The button cycles LOC → FOLLOW → COMPASS → FOLLOW. From LOC a fresh location is
				// drawn and centred and the own detail menu opens. FOLLOW only switches to
				// compass. COMPASS returns to FOLLOW and flattens and unrotates the map, keeping
				// the target and zoom.
				switch (mCurBtnType) {
					case LOC:
						// requestLocation can return null; then nothing is centred, but the focus
						// and detail user are still set to "myself", so the next UpdateMyOverlay
						// pans to the position and opens the menu.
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
							// Removes any chosen point in these two modes, so only the own
							// position stays highlighted.
							HideChosenPoiOverlay();
						}
						mStrCurrentFocusUser = "myself";
						mStrCurrentShowDetailUser = "myself";
						break;
					case FOLLOW:
						setLocButtonType(LOC_BUTTON_TYPE.COMPASS);
						break;
					case COMPASS:
						setLocButtonType(LOC_BUTTON_TYPE.FOLLOW);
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
		
		// Per-mode setup of buttons, zoom and gestures. DEFAULT keeps the SDK zoom controls.
		// MY_LOCATION and TRACK start at zoom 18. MY_FRIEND starts in half-screen mode with the
		// path and show-all buttons. STATIC_LOCATION starts at 17 with the destination button.
		if (mCurMapType == MAP_WIDGET_TYPE.DEFAULT) {
			isOverlookingGesturesEnabled = true;
			isBuiltInZoomControlsEnabled = true;
			isHasLocBtn = true;
		} else if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) {
			mMyInfoBtn.setVisibility(View.VISIBLE);
			// The show-all button appears here only when a destination name is cached; ShowMyInfo
			// later toggles it as the destination changes.
			Typedef.HistoryDestination des = CacheFile.GetMyLastSelectedDes(mContext);
			if (des != null && des.strDesName != null && !des.strDesName.isEmpty()) {
				mBtnShowAll.setVisibility(View.VISIBLE);
			}
			isHasLocBtn = true;
			isShowRecordTrack = true;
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
		// Every mode except MY_FRIEND removes the top padding of the button column.
		if (mCurMapType != MAP_WIDGET_TYPE.MY_FRIEND) {
			mLayoutMapButton.setPadding(mLayoutMapButton.getPaddingLeft(), 0, mLayoutMapButton.getPaddingRight(), mLayoutMapButton.getPaddingBottom());
		}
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
		// When a track is already being recorded, the stop button shows and blinks; otherwise only
		// the record button shows.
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
	 * Returns false, so the menu's touches are not consumed here and its click listeners still
	 * fire.
	 */
	public class OnItemDetailMenuTouchListener implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent dwEvent) {
			return false;
		}
	}

    /**
     * Creates the MapView in code inside bd_map, using options from the mode flags. A transparent
     * view placed over the map sees every touch. The method then registers the map callbacks and
     * sets the starting camera. isInitMapView becomes true only in the loaded callback, so calls
     * that need a loaded map wait for it.
     */
    private void InitMapView() {
        RelativeLayout view = (RelativeLayout)findViewById(R.id.bd_map);
        // 定义显示界面
        BaiduMapOptions bo = new BaiduMapOptions()
                .zoomControlsEnabled(isBuiltInZoomControlsEnabled)
                .scaleControlEnabled(isBuiltInZoomControlsEnabled)
                .zoomGesturesEnabled(true)
                .scrollGesturesEnabled(true)
                .overlookingGesturesEnabled(isOverlookingGesturesEnabled)
                .compassEnabled(true);
        mMapView = new MapView(mContext, bo);
        view.addView(mMapView);

        View tv = new View(mContext);
        // Color.alpha(255) extracts the alpha byte of 0x000000FF, which is 0, so the background
        // colour is 0 and the view is fully transparent.
        tv.setBackgroundColor(Color.alpha(255));
        view.addView(tv);
        // 给地图上层的透明视图加入touch监听
        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the map leaves follow or compass mode and drops the focus user, so
                // the camera stops chasing a position. Returning false leaves the event
                // unconsumed, so the MapView beneath still receives the gesture.
                setLocButtonType(LOC_BUTTON_TYPE.LOC);
                mStrCurrentFocusUser = null;
                if (mMyMapTouchListener != null)
                    mMyMapTouchListener.onTouch(event);
                return false;
            }
        });
        mMapView.setVisibility(View.VISIBLE);
        mMapView.setFocusableInTouchMode(true);
        mMapView.setFocusable(true);
        mMapView.setClickable(true);

        mMap = mMapView.getMap();
        // 监听地图状态的改变
        mMap.setOnMapStatusChangeListener(new MapStatusChangeListener());
        mMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // On load: marks the map ready, fires the one-shot loaded listener and clears it,
                // then replays any status that SetMapViewStatus deferred.
                isInitMapView = true;
                if (mapLoadedListener!= null)
                {
                    mapLoadedListener.onMapLoaded();
                    mapLoadedListener = null;
                }
                if (bResetMapStatus && myMapStatus != null)
                {
                    SetMapViewStatus(myMapStatus);
                    bResetMapStatus = false;
                    myMapStatus = null;
                }
            }
        });

        /** 初始化定位当前位置 */
        if (app.mMyLocation.BDPt != null) {
            // The map starts flat and north-up at mCurZoomLevel, centred on the cached own Baidu
            // point when one exists, otherwise on the SDK's current target.
            MapStatus ms = new MapStatus.Builder().overlook(0).rotate(0)
                    .target(new LatLng( app.mMyLocation.BDPt.dGeoPtLat, app.mMyLocation.BDPt.dGeoPtLon))
                    .zoom(mCurZoomLevel).build();
            MapStatusUpdate targetMapVersion = MapStatusUpdateFactory
                    .newMapStatus(ms);
            mMap.setMapStatus(targetMapVersion);
        }
        else {
            MapStatus mCurMapStatus = mMap.getMapStatus();
            MapStatus ms = new MapStatus.Builder().overlook(0).rotate(0)
                    .target(mCurMapStatus.target)
                    .zoom(mCurZoomLevel).build();
            MapStatusUpdate targetMapVersion = MapStatusUpdateFactory
                    .newMapStatus(ms);
            mMap.setMapStatus(targetMapVersion);
        }

        mDrivingRouteOverlay = new DrivingRouteOverlay(mMap);
        mMap.setOnMarkerClickListener(mDrivingRouteOverlay);

        mTransitRouteOverlay = new TransitRouteOverlay(mMap);
        mMap.setOnMarkerClickListener(mTransitRouteOverlay);

        mWalkingRouteOverlay = new WalkingRouteOverlay(mMap);
        mMap.setOnMarkerClickListener(mWalkingRouteOverlay);

        // 开启定位图层
        mMap.setMyLocationEnabled(true);
        // 定位图标的点击事件监听
        mMap.setOnMyLocationClickListener(new MyLocationClickListener());

        // 设置地图上标记的点击监听
        mMap.setOnMarkerClickListener(new MarkClickListener());

        // 设置地图的点击事件监听
        mMap.setOnMapClickListener(new MapClickListener());

        // 设置地图的长点击事件监听
        mMap.setOnMapLongClickListener(new MapLongClickListener());

        // MY_LOCATION and TRACK ask for a location and register the sensors that drive compass
        // mode. MY_FRIEND draws the own marker at once. mMyLocation is still null at this stage,
        // so that marker comes from the latest stored point.
        switch (mCurMapType)
        {
            case MY_LOCATION:
                myLocator.requestLocation();
                if (mSensorMgr != null && aSensor != null && mSensor != null) {
                    mSensorMgr.registerListener(mySensorListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorMgr.registerListener(mySensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                break;
            case MY_FRIEND:
                UpdateMyOverlay(mMyLocation);
                break;
            case TRACK:
                myLocator.requestLocation();
                if (mSensorMgr != null && aSensor != null && mSensor != null) {
                    mSensorMgr.registerListener(mySensorListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
                    mSensorMgr.registerListener(mySensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Half-screen mode hides a visible detail menu with INVISIBLE. Leaving it restores only an
     * INVISIBLE menu, so a menu that was GONE stays GONE.
     */
    @Override
    public void SetMapMode(boolean bHalfScreenMode) {
        isHalfScreenMode = bHalfScreenMode;
        if (isHalfScreenMode) {
            if (mLayoutItemDetailMenu.getVisibility() == View.VISIBLE)
                mLayoutItemDetailMenu.setVisibility(View.INVISIBLE);
        }
        else {
            if (mLayoutItemDetailMenu.getVisibility() == View.INVISIBLE)
                mLayoutItemDetailMenu.setVisibility(View.VISIBLE);
        }
    }

    class MapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {
        private MapStatus mOrigStatus = null;
        /**
         * 地图状态开始改变
         */
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus)
        {
            // Keeps the status at gesture start so onMapStatusChangeFinish can compare zoom,
            // overlook and rotation with the end status.
            mOrigStatus = mapStatus;
        }
        /**
         * 地图状态变化中
         */
        @Override
        public void onMapStatusChange(MapStatus mapStatus)
        {
        }
        /**
         * 地图状态改变结束
         */
        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus)
        {
            if (mOrigStatus == null || mapStatus == null) return;
            if (mOrigStatus.zoom != mapStatus.zoom || mOrigStatus.overlook != mapStatus.overlook ||
                    mOrigStatus.rotate != mapStatus.rotate)
                return;
        }
    }

    /**
     * Tapping the SDK location icon opens the own detail menu at the layer's current position and
     * notifies the host. Before the map has loaded, the tap is not handled.
     */
    class MyLocationClickListener implements BaiduMap.OnMyLocationClickListener {
        @Override
        public boolean onMyLocationClick() {
            if (!isInitMapView)
                return false;
            MyLocationData locationData = mMap.getLocationData();
            LatLng geoPoint = new LatLng(locationData.latitude, locationData.longitude);
            ShowItemDetailMenu(ItemType.MyLocDetail, null, geoPoint, null);

            if (mMyMapOverlayTapListener != null)
                mMyMapOverlayTapListener.onMyLocationOverlayTap();
            return true;
        }
    }

    /**
     * Fills and shows the bottom detail menu for one item. It runs only in MY_LOCATION, MY_FRIEND,
     * STATIC_LOCATION and SEARCH_LOCATION, outside half-screen mode and while no route is shown. A
     * null strAddr means the address is unknown. For location kinds it can trigger a throttled
     * reverse-geocode request, whose reply calls this method again with the address. For point
     * kinds it shows "locating" and hides the route button.
     */
    private void ShowItemDetailMenu(
            ItemType itemType, String strUserID, LatLng geoPoint, String strAddr){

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


        // Own details: in MY_LOCATION mode the method returns here without changing the menu.
        if (itemType == ItemType.MyLocDetail){
            if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION){
                return;
            }
            layoutInfo.setVisibility(View.VISIBLE);
            layoutPtInfo.setVisibility(View.GONE);
            layoutMenu.setVisibility(View.GONE);
            //get current parent share
            Share currentMyShare = null;
            // Picks the share of the last friend in the list whose request maps to a parent share;
            // earlier matches are overwritten. A null result means no share time and no
            // destination distance are shown.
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
            Bitmap myPhoto = MyLocalAccount.GetPhoto(mContext);
            ImgUserPhoto.setImageBitmap(myPhoto != null && !myPhoto.isRecycled() ? myPhoto : null);
            //display nick name
            TxtUserNickName.setText(getResources().getString(R.string.me));
            //set position title with reverse address
            if (strAddr == null){
                // At most one own reverse-geocode request per 10000 ms: calls at 0 ms and 4000 ms
                // send one request, and a call at 12000 ms sends another. The reply, tagged
                // "myself", stores the address and reopens this menu.
                long lCurTime = System.currentTimeMillis();
                if (lCurTime - mLastReqRevMyLocAddrTime > 10000){
                    mLastReqRevMyLocAddrTime = lCurTime;
                    ArrayList<String> params = new ArrayList<>();
                    params.add("myself");
                    mMapSearchUtility.reverseGeocode(app.mMyLocation.WGSPt,params);
                }
                // Until an address is known, the line reads "locating".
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
                    // The distance stays -1 when the own history has no latest point
                    // (GetLatestPoint returns non-zero). A null from the formatter leaves the
                    // distance text hidden.
                    double DistanceToDes = -1;
                    MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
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
                    // An mExpireAt of 0 leaves the time text as it was. Otherwise the remaining
                    // minutes are shown as HH:mm: 9000000 ms ahead is 150 minutes, shown as
                    // "02:30". A time already past shows the empty-time string.
                    long lCurTime = System.currentTimeMillis();
                    if (currentMyShare.mExpireAt >= lCurTime){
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
                layoutSharetime.setVisibility(View.GONE);;
                TxtShareRemainTime.setText(getResources().getString(R.string.Empty_time));
            }
            //set onclick listener
            mLayoutItemDetailMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the menu recentres on the own position and makes it the focus user.
                    MoveMyOverlayToCenter();
                    SetCurrentFocusUser("myself");
                }
            });
        }
        else if (itemType == ItemType.FriendLocDetail){
            // Friend details need a user id and user info; without either, nothing is shown.
            if (strUserID == null){
                return;
            }
            layoutInfo.setVisibility(View.VISIBLE);
            layoutPtInfo.setVisibility(View.GONE);
            layoutMenu.setVisibility(View.VISIBLE);

            final UserInfo userInfo = new UserInfo();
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
                    // Friend reverse-geocode requests are throttled separately, also at 10000 ms.
                    // The tags carry the user id and the share's location radius as an integer
                    // string, which the reply uses to append accuracy text.
                    if (lCurTime - mLastReqRevFriendLocAddrTime > 10000){
                        mLastReqRevFriendLocAddrTime = lCurTime;
                        ArrayList<String> params = new ArrayList<>();
                        params.add(userInfo.user.mUserID);
                        params.add(Integer.toString((int)userInfo.share.mLocationRadius));
                        mMapSearchUtility.reverseGeocode(userInfo.share.mCurLocPt,params);
                    }
                    // The friend marker's title holds the last resolved address, and the route
                    // button is offered only when an address is known.
                    Marker friendMarker = mFriendOverlayMap.get(strUserID);
                    if ((friendMarker != null) && (friendMarker.getTitle() != null)){
                        TxtCurLocation.setText(friendMarker.getTitle());
                        btnRoute.setVisibility(View.VISIBLE);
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
                    // With a named destination, the share's own distance to that destination is
                    // shown. Otherwise the menu shows the distance from the own latest point to
                    // the friend's current point.
                    String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,userInfo.share.mDistanceToDes,true);
                    if (strDistance != null){
                        TxtDistanceToDes.setVisibility(View.VISIBLE);
                        TxtDistanceToDes.setText(strDistance);
                    }
                }
                else{
                    double DistanceToDes = -1;
                    MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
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
                // The address is copied into a final variable for the listener; this includes an
                // address just taken from the marker title.
                final String fStrAddr = strAddr;
                // Routes to the friend's current point after converting it into a BD09 point.
                btnRoute.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMyMapButtonClickListener !=null){
                            MyPoiInfo poi = new MyPoiInfo();
                            poi.address = fStrAddr;
                            poi.PoiPt = new MyGeoPoint(Typedef.CoorType_BD09);
                            CoordTransform.convertGeoPt(userInfo.share.mCurLocPt,poi.PoiPt);
                            mMyMapButtonClickListener.onRouteButtonClick(null,poi);
                        }
                    }
                });
            }
            else{
                // Without a share, speed and time show empty placeholders and the location line
                // keeps its previous text.
                TxtUserSpeed.setText(getResources().getString(R.string.Empty_content));
                TxtShareRemainTime.setText(getResources().getString(R.string.Empty_time));
            }

            //set onclick listener
            mLayoutItemDetailMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the menu recentres on this friend and makes them the focus user.
                    MoveMyFriendOverlayToCenter(userInfo.user.mUserID);
                    SetCurrentFocusUser(userInfo.user.mUserID);
                }
            });
        }
        else if (itemType == ItemType.MarkedPtDetail){
            if (geoPoint != null){
                layoutInfo.setVisibility(View.GONE);
                layoutPtInfo.setVisibility(View.VISIBLE);
                layoutMenu.setVisibility(View.VISIBLE);

                textPtTitle.setText(getResources().getString(R.string.notify_loc));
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
                MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
                if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                    MyGeoPoint PtDest = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,Typedef.CoorType_BD09);
                    DistanceToDes = MapUtil.getDistance(myGeoPoint, PtDest);
                }
                String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,(long)DistanceToDes,false);
                if (strDistance != null){
                    textDistanceToPt.setText(strDistance);
                }

                final String fStrAddr = strAddr;
                final MyGeoPoint fPoint = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,Typedef.CoorType_BD09);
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
                        // Tapping recentres on the point and rebuilds this menu through
                        // MoveItemToCenter.
                        LatLng pt = new LatLng(fPoint.dGeoPtLat,fPoint.dGeoPtLon);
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
                MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
                if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                    MyGeoPoint PtDest = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,Typedef.CoorType_BD09);
                    DistanceToDes = MapUtil.getDistance(myGeoPoint, PtDest);
                }
                String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,(long)DistanceToDes,false);
                if (strDistance != null){
                    textDistanceToPt.setText(strDistance);
                }

                final String fStrAddr = strAddr;
                final MyGeoPoint fPoint = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,Typedef.CoorType_BD09);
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
                MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
                if (myLocationDB.GetLatestPoint(myGeoPoint) == 0){
                    MyGeoPoint PtDest = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,Typedef.CoorType_BD09);
                    DistanceToDes = MapUtil.getDistance(myGeoPoint, PtDest);
                }
                String strDistance = StringFormatUtil.convertDistanceToShowString(mContext,(long)DistanceToDes,false);
                if (strDistance != null){
                    textDistanceToPt.setText(strDistance);
                }

                final String fStrAddr = strAddr;
                final MyGeoPoint fPoint = new MyGeoPoint(geoPoint.latitude,geoPoint.longitude,Typedef.CoorType_BD09);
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
            // Only the two location kinds record the popup type and detail user here; the point
            // kinds leave them as their callers set them.
            mCurPopupType = ItemType.MyLocDetail;
            mStrCurrentShowDetailUser = "myself";
        }
        else if (itemType == ItemType.FriendLocDetail){
            mCurPopupType = ItemType.FriendLocDetail;
            mStrCurrentShowDetailUser = strUserID;
        }

        // Every mode except MY_FRIEND removes the menu's bottom padding.
        if (mCurMapType != MAP_WIDGET_TYPE.MY_FRIEND){
            mLayoutItemDetailMenu.setPadding(
                    mLayoutItemDetailMenu.getPaddingLeft(),
                    mLayoutItemDetailMenu.getPaddingTop(),
                    mLayoutItemDetailMenu.getPaddingRight(),0);
        }
        mLayoutItemDetailMenu.setVisibility(View.VISIBLE);

    }

	/**
	 * Stored for a single call from the map's loaded callback, which clears it after firing.
	 */
	@Override
	public void SetMapLoadedCallback(MapLoadedListener cb) {
		mapLoadedListener = cb;
	}
	@Override
	public void SetCurrentFocusUser(String strID) {
		mStrCurrentFocusUser = strID;
	}
	/**
	 * Applies a saved camera, path setting and focus user. Before the map has loaded, or for a
	 * null status, the status is stored for the loaded callback to replay. A stored null still
	 * sets the flag, but the replay skips it because it also needs a non-null status.
	 */
	@Override
	public void SetMapViewStatus(MyMapStatus status) {
		if (status != null && isInitMapView) {
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.overlook(status.overlooking);
			builder.rotate(status.rotate);
			builder.zoom(status.zoom);
			builder.targetScreen(new Point(status.targetScreen.x, status.targetScreen.y));
			builder.target(new LatLng(status.targetGeo.dGeoPtLat, status.targetGeo.dGeoPtLon));
			MapStatusUpdate statusupdate = MapStatusUpdateFactory.newMapStatus(builder.build());
			mMap.animateMapStatus(statusupdate);
			// Restores paths the same way the path button does: the recorded track in MY_LOCATION
			// mode, otherwise own and friend paths through the marker updates.
			if (status.isShowPath) {
				isShowPath = true;
				mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));
				if (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) {
					UpdateMyTrack();
				} else {
					UpdateMyOverlay(mMyLocation);
					for (String strID : mFriendUserIDlst) {
						Marker marker = mFriendOverlayMap.get(strID);
						UpdateOneFriendOverlay(strID, -1, null);
					}
				}
			} else {
				isShowPath = false;
				mBtnShowPath.setTextColor(getResources().getColor(R.color.white));
				HidePathOverlay();
			}
			// A friend focus is restored only for an id still in the list whose user has a share.
			// The camera moves to that friend's marker at the saved zoom, and the friend menu
			// opens with the marker title as the address.
			if (status.focusUserID != null) {
				if (!status.focusUserID.isEmpty()) {
					if (!status.focusUserID.equals("myself")) {
						for (String id : mFriendUserIDlst) {
							if (id.equals(status.focusUserID)) {
								User u = mUserMgr.GetUserFromID(id);
								if (u != null && u.mShareID != null) {
									Marker marker = mFriendOverlayMap.get(id);
									if (marker != null) {
										LatLng ll = marker.getPosition();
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
						// Without the own marker (no fix yet) only the focus is restored.
						LatLng ll = myOverlayItem == null ? null : myOverlayItem.getPosition();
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
	/**
	 * Snapshot of the camera plus the path flag and focus user, for a later SetMapViewStatus; null
	 * before the map has loaded. Overlook and rotation are cast to int, dropping fractions: -30.7
	 * becomes -30.
	 */
	@Override
	public MyMapStatus GetMapViewStatus() {
		MyMapStatus status = null;

		if (isInitMapView) {
			MapStatus baiduStatus = mMap.getMapStatus();

			status = new MyMapStatus(mMapType);
			status.zoom = baiduStatus.zoom;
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
	/**
	 * Centres on the location set by ShowStaticLocOverlay and opens its menu with the location
	 * name as the address. The zoom goes up to mCurZoomLevel only when the map is further out: at
	 * zoom 14 with a level of 17 it animates to 17, and at 19 it just pans.
	 */
	@Override
	public void MoveDestOverlayToCenter() {
		if (mStaticLocDetailMarker != null && mStaticLoc != null) {
			MyGeoPoint destPt = new MyGeoPoint(Typedef.CoorType_BD09);
			if (mStaticLoc.mDestPt.isValid()) {
				CoordTransform.convertGeoPt(mStaticLoc.mDestPt, destPt);
				LatLng destLL = null;
				destLL = new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon);
				if (destLL != null) {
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
	/**
	 * Records a speed with the current time and keeps the 20 newest entries: a 21st entry evicts
	 * the smallest timestamp, found by a linear scan of the keys.
	 */
	@Override
	public void setMySpeed(float speed) {
		mCurSpeed = speed;
		mMySpeeds.put(System.currentTimeMillis(), speed);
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
	/**
	 * Uses the location's BD09 point when its coorType has the BD09 bit; otherwise it converts the
	 * WGS84 point. With neither point, the result stays invalid and the camera does not move.
	 */
	@Override
	public void animateTo(MyLocation loc) {
		MyGeoPoint ptAnimation = new MyGeoPoint(Typedef.CoorType_BD09);
		if ((loc.coorType & Typedef.CoorType_BD09) != 0 && loc.BDPt != null) {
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
	/**
	 * Bounds with a diagonal over 500 m are fitted to the screen; smaller bounds only pan to their
	 * centre at the current zoom. A track whose corners are 300 m apart is therefore centred
	 * without zooming.
	 */
	private void animateTo(LatLngBounds latlngBounds) {
		if (mMap != null) {
			LatLng newCenter = latlngBounds.getCenter();
			final LatLng latlngNE = latlngBounds.northeast;
			final LatLng latlngSW = latlngBounds.southwest;
			MyGeoPoint geopointNE = new MyGeoPoint(latlngNE.latitude, latlngNE.longitude, Typedef.CoorType_BD09, null);
			MyGeoPoint geopointSW = new MyGeoPoint(latlngSW.latitude, latlngSW.longitude, Typedef.CoorType_BD09, null);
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
	/**
	 * Fits every own, destination, friend, friend-destination and marked-point marker into view.
	 * In MY_LOCATION mode it also includes mMyLocation's BD09 point, so that point must be set in
	 * that mode.
	 */
	private void ShowAllOverlay() {
		if (mMap != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (myOverlayItem != null) {
				builder.include(myOverlayItem.getPosition());
			}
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
			LatLngBounds ll = builder.build();
			animateTo(ll);
		}
	}
	/**
	 * Switches the SDK location mode and the button icon. LOC also releases a "myself" focus.
	 * COMPASS animates the map to overlook -30 with rotation 0. FOLLOW lets the SDK keep the
	 * location centred.
	 */
	@Override
	public void setLocButtonType(LOC_BUTTON_TYPE btype) {
		switch (btype) {
		case LOC:
			mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
			mRequestLocButton.setBackgroundResource(R.drawable.custom_loc);
			mCurBtnType = LOC_BUTTON_TYPE.LOC;
			if (mStrCurrentFocusUser != null && mStrCurrentFocusUser.equals("myself")) {
				mStrCurrentFocusUser = null;
			}
			break;
		case COMPASS:
			mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.COMPASS, true, null));
			mRequestLocButton.setBackgroundResource(R.drawable.main_icon_compass);
			MapStatus.Builder builder = new MapStatus.Builder();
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
	/**
	 * Host listener for raw touches on the transparent overlay, and for map clicks and long
	 * presses, which it receives as BD09 points.
	 */
	@Override
	public void setOnTouchListener(MyMapTouchListener listen) {
		mMyMapTouchListener = listen;
	}
	@Override
	public void setOnButtonClickListener(MyMapButtonClickListener listen) {
		mMyMapButtonClickListener = listen;
		// The route panel uses the same listener.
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
	/**
	 * Shows one search result set. The overlay is created and made the marker click handler on
	 * first use, and later calls remove the previous markers before loading the new data and
	 * zooming to span it. A null result changes nothing.
	 */
	@Override
	public void ShowPoiResult(PoiResult addr) {
		if (addr != null) {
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
	/**
	 * Removes the search result markers once the map has loaded; before that it does nothing.
	 */
	@Override
	public void ClearPoiResult() {
		if (!isInitMapView) {
			return;
		}
		if (poiOverlay != null) {
			poiOverlay.removeFromMap();
		}
	}
	/**
	 * Moves the single chosen-point marker to info's point, creating it with a fresh icon when
	 * absent, titles it with info's name and animates there at zoom 18. In SEARCH_LOCATION mode
	 * the marked-point menu opens as well. info must be non-null and have a PoiPt, because that
	 * point is converted next.
	 */
	@Override
	public void ShowChosenPoiOverlay(MyPoiInfo info) {
		if (desPoiInfo != info) {
			desPoiInfo = info;
		}
		MyGeoPoint destPt = new MyGeoPoint(Typedef.CoorType_BD09);

		CoordTransform.convertGeoPt(desPoiInfo.PoiPt, destPt);
		if (mChosenPoiMarker != null) {
			mChosenPoiMarker.setPosition(new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon));
			mChosenPoiMarker.setTitle(desPoiInfo.name);
		} else {
			MarkerOptions option = new MarkerOptions();
			option.position(new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon));
			option.title(desPoiInfo.name);
			if (mChosenPoiBD != null) {
				mChosenPoiBD.recycle();
			}
			mChosenPoiBD = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_ball_azure_icon);
			option.icon(mChosenPoiBD);
			mChosenPoiMarker = (Marker)(mMap.addOverlay(option));
		}
		mCurPopupType = ItemType.ChosenDest;
		MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon), 18);
		mMap.animateMapStatus(status);
		if (mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION) {
			ShowItemDetailMenu(ItemType.MarkedPtDetail, null, new LatLng(destPt.dGeoPtLat, destPt.dGeoPtLon), desPoiInfo.name);
		}
	}
	/**
	 * Recycles the icon, removes the marker and resets the popup type; with no chosen marker,
	 * nothing changes.
	 */
	@Override
	public void HideChosenPoiOverlay() {
		if (mChosenPoiMarker != null) {
			mChosenPoiMarker.getIcon().recycle();
			mChosenPoiMarker.remove();
			mChosenPoiMarker = null;
			mCurPopupType = ItemType.None;
		}
	}
	/**
	 * Closes the InfoWindow, forgets all popup references, clears the detail user and resets both
	 * address throttles. The bottom menu is not hidden here; callers that need it hidden do that
	 * themselves.
	 */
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
			mLastReqRevFriendLocAddrTime = 0;
			mLastReqRevMyLocAddrTime = 0;
		}
	}
	/**
	 * Centres on mMyLocation's BD09 point and opens the own menu with its cached address; does
	 * nothing while that point is unknown.
	 */
	@Override
	public void MoveMyOverlayToCenter() {
		setLocButtonType(LOC_BUTTON_TYPE.LOC);
		LatLng ll = null;
		String strAddr = null;
		if (mMyLocation != null && mMyLocation.BDPt != null) {
			ll = new LatLng(mMyLocation.BDPt.dGeoPtLat, mMyLocation.BDPt.dGeoPtLon);
			strAddr = mMyLocation.addrStr;
		}
		if (ll != null) {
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

	/**
	 * Centres on a friend's marker and opens the friend menu with the marker title as the address.
	 * An unknown or empty id returns before any popup is hidden.
	 */
	@Override
	public void MoveMyFriendOverlayToCenter(String strUserID) {
		if (strUserID == null || strUserID.isEmpty() || !mFriendOverlayMap.containsKey(strUserID))
			return;
		HidePopupOverlay();
		setLocButtonType(LOC_BUTTON_TYPE.LOC);
		Marker friendOverlayItem = mFriendOverlayMap.get(strUserID);
		if (friendOverlayItem != null) {
			LatLng geoPoint = friendOverlayItem.getPosition();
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

	/**
	 * Centres on the own destination marker and opens its menu with the marker title as the
	 * address.
	 */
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

	/**
	 * Does the same as MoveMyFriendOverlayToCenter, but for the friend's destination marker.
	 */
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

	/**
	 * Centres on any point and rebuilds the menu for itemType with the given address; a null
	 * address gives the "locating" state.
	 */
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

	/**
	 * Removes the marker, recycles its icon and forgets it, so the next update creates a new one.
	 */
	private void RemoveMyDestinationOverlay() {
		if (myDestOverlayItem != null) {
			myDestOverlayItem.remove();
			myDestOverlayItem.getIcon().recycle();
			myDestOverlayItem = null;
		}
	}

	/**
	 * Removes every friend destination marker, recycles its icon, then empties the map.
	 */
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
		mFriendDestOverlayMap.clear();
	}

	// updat个人的目的地
	private void UpdateMyDestinationOverlay(String strShareID) {
		// Places or moves the own destination marker using a share's destination. A new marker
		// gets an icon rendered from the destination view; an existing one keeps its icon and is
		// only moved and renamed. An invalid destination point leaves everything unchanged.
		if (strShareID == null || strShareID.isEmpty() || mMapView == null)
			return;
		Share share = mItemsMgr.GetShareFromShareID(strShareID);
		if (share == null)
			return;
		View destView = GetDestViewDrawable(true, null);
		if (destView == null)
			return;

		if (myDestOverlayItem == null) {
			MarkerOptions options = new MarkerOptions();
			//---CoordTransform
			if (share.mDestPt == null || !share.mDestPt.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(Typedef.CoorType_BD09);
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
			MyGeoPoint pt = new MyGeoPoint(Typedef.CoorType_BD09);
			CoordTransform.convertGeoPt(share.mDestPt, pt);
			//---end
			myDestOverlayItem.setPosition(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (share.mDestName != null && !share.mDestName.isEmpty())
				myDestOverlayItem.setTitle(share.mDestName);
		}
	}

	/**
	 * Works like UpdateMyDestinationOverlay, but the destination comes from the cached last
	 * selected destination, which must be non-null. ShowMyInfo calls this only when a destination
	 * name is cached.
	 */
	private void ShowMyDestination() {
		if (mMapView == null)
			return;
		View destView = GetDestViewDrawable(true, null);
		if (destView == null)
			return;

		Typedef.HistoryDestination des = CacheFile.GetMyLastSelectedDes(mContext);
		if (myDestOverlayItem == null) {
			MarkerOptions options = new MarkerOptions();
			//---CoordTransform
			if (des.geoPoint == null || !des.geoPoint.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(Typedef.CoorType_BD09);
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
			MyGeoPoint pt = new MyGeoPoint(Typedef.CoorType_BD09);
			CoordTransform.convertGeoPt(des.geoPoint, pt);
			//---end
			myDestOverlayItem.setPosition(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (des.strDesName != null && !des.strDesName.isEmpty())
				myDestOverlayItem.setTitle(des.strDesName);
		}
	}

	// updat好友的目的地
	private void UpdateMyFriendDestinationOverlay(String strShareID, String strUserID) {
		// Friend counterpart of UpdateMyDestinationOverlay, keyed by user id in
		// mFriendDestOverlayMap; an unknown user produces no view and the method returns.
		if (strShareID == null || strUserID == null || strUserID.isEmpty() || strShareID.isEmpty() || mMapView == null)
			return;
		Share share = mItemsMgr.GetShareFromShareID(strShareID);
		if (share == null)
			return;
		View destView = GetDestViewDrawable(false, strUserID);
		if (destView == null)
			return;

		Marker friendDesOverlay = null;
		if (mFriendDestOverlayMap != null)
			friendDesOverlay = mFriendDestOverlayMap.get(strUserID);
		if (friendDesOverlay == null) {
			MarkerOptions options = new MarkerOptions();
			//---CoordTransform
			if (share.mDestPt == null || !share.mDestPt.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(Typedef.CoorType_BD09);
			CoordTransform.convertGeoPt(share.mDestPt, pt);
			//---end
			options.position(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			options.icon(BitmapDescriptorFactory.fromView(destView));
			if (share.mDestName != null && !share.mDestName.isEmpty())
				options.title(share.mDestName);
			else
				options.title("");
			friendDesOverlay = (Marker) mMap.addOverlay(options);
			mFriendDestOverlayMap.put(strUserID, friendDesOverlay);
		} else {
			//---CoordTransform
			if (share.mDestPt == null || !share.mDestPt.isValid())
				return;
			MyGeoPoint pt = new MyGeoPoint(Typedef.CoorType_BD09);
			CoordTransform.convertGeoPt(share.mDestPt, pt);
			//---end
			friendDesOverlay.setPosition(new LatLng(pt.dGeoPtLat, pt.dGeoPtLon));
			if (share.mDestName != null && !share.mDestName.isEmpty())
				friendDesOverlay.setTitle(share.mDestName);
		}
	}

	/**
	 * Replaces the location marker with one whose icon is an inflated view showing the location
	 * name. It stores the location for MoveDestOverlayToCenter and pans to it. mContext must be an
	 * Activity for the inflater cast.
	 */
	@Override
	public void ShowStaticLocOverlay(StaticLocation staticLocation) {
		if (mMapView == null || staticLocation == null || staticLocation.mDestPt == null)
			return;
		mStaticLoc = staticLocation;
		//---CoordTransform
		MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
		if (!staticLocation.mDestPt.isValid())
			return;
		CoordTransform.convertGeoPt(staticLocation.mDestPt, myGeoPoint);
		//---
		LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);

		if (mStaticLocDetailMarker != null) {
			mStrCurrentShowDetailUser = null;
			mStaticLocDetailMarker.remove();
			mStaticLocDetailMarker = null;
		}
		View DetailView = LayoutInflater.from((Activity) mContext).inflate(R.layout.popupoverlay_staticlocdetail, null);
		TextView TxtDestName = (TextView) DetailView.findViewById(R.id.txt_destname);
		TxtDestName.setText(staticLocation.mDestName);
		MarkerOptions options = new MarkerOptions();
		options.position(latLng);
		options.icon(BitmapDescriptorFactory.fromView(DetailView));
		options.title(staticLocation.mDestName);
		mStaticLocDetailMarker = (Marker) mMap.addOverlay(options);
		mCurPopupType = ItemType.StaticLocDetail;
		MapStatusUpdate newState = MapStatusUpdateFactory.newLatLng(latLng);
		mMap.animateMapStatus(newState);
	}

	private void HideStaticLocDetailPopup() {
	}

	/**
	 * Popup for a saved marked point: its name, with a notified suffix when beNotified is set,
	 * plus a delete prompt. Tapping the popup removes the marker and tells the host, but only when
	 * a marked-point listener is set.
	 */
	private void ShowMarkedPtDetailPopup(MyPoiInfo markedPt) {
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
		MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
		CoordTransform.convertGeoPt(markedPt.PoiPt, myGeoPoint);
		//---
		LatLng orignLoc = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
		if (orignLoc != null){
			// 弹窗位置在标记点上方
			Point p = mMap.getProjection().toScreenLocation(orignLoc);
			p.y -= 27;
			LatLng latLng = mMap.getProjection().fromScreenLocation(p);
			if(latLng == null)
				latLng = orignLoc;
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
	 * Popup for a long-pressed point, shown only while marking is available. When bPointExist is
	 * true it offers delete. Otherwise a known address (bShowAddrInfo) offers add, and an unknown
	 * one hides the prompt and shows "locating". Taps act only once the address is known and a
	 * listener is set.
	 */
	private void ShowMarkedPtDetailPopup(MyPoiInfo markedPt, boolean bPointExist, boolean bShowAddrInfo) {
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
		MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
		CoordTransform.convertGeoPt(markedPt.PoiPt, myGeoPoint);
		//---
		LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
		DetailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		mTempOverlayItem = new InfoWindow(DetailView, latLng, 0);
		mMap.showInfoWindow(mTempOverlayItem);
		mCurPopupType = ItemType.MarkedPtDetail;
	}

    /**
     * Draws the own position and runs the follow-up work. A null loc, or one without a WGS84
     * point, falls back to the latest database point, and the method returns when there is none.
     * MY_FRIEND draws a bitmap marker; every other mode feeds the SDK location layer. The focus
     * pan, menu refresh, track and path updates follow. It is synchronized with the other update
     * methods because the sensor listener also calls it.
     */
    @Override
    public synchronized void UpdateMyOverlay(MyLocation loc) {
        if (mMapView != null) {
            if (loc == null || loc.WGSPt == null) {
                loc = new MyLocation();
                if (myLocationDB.GetLatestPoint(loc) != 0) {
                    return;
                }
            }

            // A new location without an address keeps the previous address, so the menu does not
            // fall back to "locating".
            if (mMyLocation != null && loc.addrStr == null) {
                loc.addrStr = mMyLocation.addrStr;
            }
            mMyLocation = loc;

            // An open own-info panel is refreshed with the new distance and speed.
            if ((mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION) && mMyInfoLayout.isShown()) {
                ShowMyInfo(null);
            }

            MyGeoPoint ptBaidu = new MyGeoPoint(Typedef.CoorType_BD09);
            // The position is converted from loc's WGS84 point; any BD09 fields on loc are not
            // read here.
            CoordTransform.convertGeoPt(loc.WGSPt, ptBaidu);
            final LatLng BDpt = new LatLng(ptBaidu.dGeoPtLat, ptBaidu.dGeoPtLon);

            if (mCurMapType != MAP_WIDGET_TYPE.MY_FRIEND) {
                MyLocationData.Builder locData = new MyLocationData.Builder();
                locData.latitude(ptBaidu.dGeoPtLat);
                locData.longitude(ptBaidu.dGeoPtLon);
                locData.accuracy(loc.Radius);
                // In compass mode the heading comes from the sensors (currentDegrees) rather than
                // from the location.
                if (mCurBtnType != MyMapViewLayout.LOC_BUTTON_TYPE.COMPASS) {
                    locData.direction(loc.direction);
                } else {
                    locData.direction(currentDegrees);
                }
                locData.speed(loc.speed);
                mMap.setMyLocationData(locData.build());
            } else {
                // MY_FRIEND draws its own marker from a rendered view showing "me" and mCurSpeed.
                // The marker is removed and re-added on each update with the old title copied, so
                // a resolved address is kept.
                Drawable myDot = GetFriendViewDrawable(true, null, mCurSpeed);
                if (myDot == null) {
                    return;
                }

                if (myOverlayItem == null) {
                    MarkerOptions overLayItemOP = new MarkerOptions();
                    // The point sits at the horizontal centre of the bitmap, 70 percent of the way
                    // down.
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
                    overLayItemOP.title(myOverlayItem.getTitle());

                    myOverlayItem.remove();
                    myOverlayItem = (Marker) mMap.addOverlay(overLayItemOP);
                }
            }
            // With the focus on the own position, LOC is upgraded to FOLLOW and the camera pans to
            // the new point.
            if ((mStrCurrentFocusUser != null) && (mStrCurrentFocusUser.equals("myself"))) {
                if (mCurBtnType == MyMapViewLayout.LOC_BUTTON_TYPE.LOC) {
                    setLocButtonType(LOC_BUTTON_TYPE.FOLLOW);
                }
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(BDpt);
                mMap.animateMapStatus(u);
            }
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

    /**
     * Registers a friend id and, if no marker exists yet, creates one at the friend's latest
     * stored point. It also refreshes the own destination from the parent share of the friend's
     * request, and the friend's destination from their share. A friend whose user is unknown, or
     * who has no stored point, stays registered without a marker.
     */
    @Override
    public void AddOneFriendOverlay(String strUserID) {
        if (!mFriendUserIDlst.contains(strUserID)) {
            mFriendUserIDlst.add(strUserID);
        }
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
            // Having a share enables marking even when no point is stored yet.
            bSetMarkedPtAvailable = true;
            MyGeoPoint bdPt = new MyGeoPoint(Typedef.CoorType_BD09);
            if (mFriendLocDB.GetLatestPointFromShareID(curUser.mShareID, bdPt) == 0) {
                // The speed shown on the marker comes from the share; it is 0 when the share is
                // missing.
                float flFriendSpeed = 0.0f;
                Share myFriendShare = mItemsMgr.GetShareFromShareID(curUser.mShareID);
                if (myFriendShare != null) {
                    flFriendSpeed = myFriendShare.mSpeed;
                }
                Drawable myDot = GetFriendViewDrawable(false, strUserID, flFriendSpeed);
                if (myDot != null) {
                    MarkerOptions overLayItemOP = new MarkerOptions();
                    final LatLng BDpt = new LatLng(bdPt.dGeoPtLat, bdPt.dGeoPtLon);
                    BitmapDescriptor mDesIcon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) myDot).getBitmap());
                    overLayItemOP.icon(mDesIcon);
                    overLayItemOP.position(BDpt);
                    overLayItemOP.anchor(0.5f, 0.7f);
                    Marker curFriendOverlay = (Marker) mMap.addOverlay(overLayItemOP);
                    mFriendOverlayMap.put(curUser.mUserID, curFriendOverlay);

                    //更新好友的目的地
                    UpdateMyFriendDestinationOverlay(curUser.mShareID, strUserID);
                }
            }
        }
    }

    /**
     * Removes every marked-point marker; the shared green flag icon is kept for reuse.
     */
    @Override
    public void ClearAllMarkedPtOverlay() {
        if ((mMarkedPtOverlayMap == null) || (mMarkedPtOverlayMap.size() == 0)) {
            return;
        }
        for (Marker curOverlayItem : mMarkedPtOverlayMap.values()) {
            if (curOverlayItem != null) {
                curOverlayItem.remove();
            }
        }
        mMarkedPtOverlayMap.clear();
    }

    /**
     * Adds a green flag marker titled with the point's name. A point already used as a key, a null
     * point, a missing PoiPt or no map view changes nothing.
     */
    @Override
    public void AddOneMarkedPtOverlay(MyPoiInfo MarkedPt) {
        if ((mMapView == null) || (MarkedPt == null) || (MarkedPt.PoiPt == null) || (mMarkedPtOverlayMap.containsKey(MarkedPt)))
            return;

        Marker curMarkerOverlay;
        MyGeoPoint ptBaidu = new MyGeoPoint(Typedef.CoorType_BD09);
        CoordTransform.convertGeoPt(MarkedPt.PoiPt, ptBaidu);

        MarkerOptions overLayItemOP = new MarkerOptions();
        final LatLng BDpt = new LatLng(ptBaidu.dGeoPtLat, ptBaidu.dGeoPtLon);
        overLayItemOP.position(BDpt);

        if (mGreenFlagBD == null) {
            mGreenFlagBD = BitmapDescriptorFactory.fromResource(R.drawable.flag_green);
        }
        overLayItemOP.icon(mGreenFlagBD);
        overLayItemOP.title(MarkedPt.name);

        curMarkerOverlay = (Marker) mMap.addOverlay(overLayItemOP);
        mMarkedPtOverlayMap.put(MarkedPt, curMarkerOverlay);
    }

    /**
     * Removes the marker stored for this point; an unknown point changes nothing.
     */
    @Override
    public void DeleteOneMarkedPtOverlay(MyPoiInfo MarkedPt) {
        if (mMarkedPtOverlayMap.containsKey(MarkedPt)) {
            Marker curMarkedPtOverlay = mMarkedPtOverlayMap.get(MarkedPt);

            mMarkedPtOverlayMap.remove(MarkedPt);
            if (curMarkedPtOverlay != null) {
                curMarkedPtOverlay.remove();
            }
        }
    }

    // flSpeed: -1.0f---Can't get this friend speed
    @Override
    public synchronized void UpdateOneFriendOverlay(String strUserID, float flSpeed, MyGeoPoint FriendPt) {
        // Refreshes one friend; a friend without a marker goes through AddOneFriendOverlay.
        // Otherwise the own destination follows the friend's request share. A user without a share
        // loses their marker and every friend destination marker; if it was the last friend
        // marker, all marked points and marking go too. A sharing user gets a rebuilt marker at
        // FriendPt or at the latest stored point, followed by the focus pan and the menu refresh.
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

                if (curUser.mShareID == null) {
                    if (curFriendOverlay != null) {
                        curFriendOverlay.remove();
                        curFriendOverlay.getIcon().recycle();
                    }
                    mFriendOverlayMap.remove(strUserID);
                    if (mFriendOverlayMap.size() == 0) {
                        ClearAllMarkedPtOverlay();
                        bSetMarkedPtAvailable = false;
                    }
                    RemoveMyFriendDestinationOverlay();     // 移除好友的的目的地
                } else {
                    bSetMarkedPtAvailable = true;
                    Drawable myDot;
                    Share myFriendShare = null;
                    // -1.0f means the caller had no speed, so the share's speed is used instead;
                    // the share is fetched only in this case.
                    if (flSpeed == -1.0f) {
                        myFriendShare = mItemsMgr.GetShareFromShareID(curUser.mShareID);
                        if (myFriendShare != null) {
                            flSpeed = myFriendShare.mSpeed;
                        }
                    }
                    myDot = GetFriendViewDrawable(false, strUserID, flSpeed);
                    // A valid FriendPt is used directly. Otherwise the latest stored point is
                    // used, and without one the marker is left as it was.
                    if ((FriendPt != null) && (FriendPt.isValid())) {
                        MyGeoPoint ptBaidu = new MyGeoPoint(Typedef.CoorType_BD09);
                        CoordTransform.convertGeoPt(FriendPt, ptBaidu);
                        curFriendPt = new LatLng(ptBaidu.dGeoPtLat, ptBaidu.dGeoPtLon);


                    } else {
                        MyGeoPoint bdPt = new MyGeoPoint(Typedef.CoorType_BD09);
                        if ((mFriendLocDB.GetLatestPointFromShareID(curUser.mShareID, bdPt) != 0)
                                || (!bdPt.isValid())) {
                            return;
                        }
                        curFriendPt = new LatLng(bdPt.dGeoPtLat, bdPt.dGeoPtLon);

                    }
                    MarkerOptions overLayItemOP = new MarkerOptions();
                    overLayItemOP.position(curFriendPt);
                    // When no bitmap could be made, the new marker gets no explicit icon.
                    if (myDot != null) {
                        BitmapDescriptor mDesIcon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) myDot).getBitmap());
                        overLayItemOP.icon(mDesIcon);
                    }
                    overLayItemOP.anchor(0.5f, 0.7f);
                    // The old title carries the last resolved address over to the new marker.
                    overLayItemOP.title(curFriendOverlay.getTitle());
                    curFriendOverlay.remove();
                    n_curMarkerOverlay = (Marker) mMap.addOverlay(overLayItemOP);
                    mFriendOverlayMap.remove(strUserID);
                    mFriendOverlayMap.put(strUserID, n_curMarkerOverlay);

                    //更新好友的目的地
                    if ((myFriendShare != null) && ((myFriendShare.mDestName == null) || (myFriendShare.mDestName.isEmpty()))) {
                        // Every friend destination marker is removed when the share fetched for
                        // the speed has no destination name; in all other cases this friend's
                        // destination is refreshed.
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
     * Inflates the destination label view: "me" plus a suffix in green for self, or the friend's
     * nickname plus the suffix, both with a red flag. Returns null for an unknown friend.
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
     * Renders the marker view to a bitmap: it measures the view with no constraints, lays it out
     * at that size, builds the drawing cache and wraps createBitmap's result in a BitmapDrawable.
     * Nicknames longer than 8 characters are cut, so "abcdefghij" becomes "abcdefgh...". Self
     * markers show mCurSpeed; friend markers show flSpeed, both with one decimal.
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
            if (curUser.mUserNickName.length() > 8) {
                strNickName = curUser.mUserNickName.substring(0, 8) + "...";
            }
            txtName.setText(strNickName);
            txtSpeed.setText(String.format("%1.1f", flSpeed) + getResources().getString(R.string.Speed_unit));
        }
        myPopFriendView.measure(View.MeasureSpec.makeMeasureSpec(0,      // any
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        myPopFriendView.layout(0, 0, myPopFriendView.getMeasuredWidth(),
                myPopFriendView.getMeasuredHeight());
        myPopFriendView.buildDrawingCache(true);
        Bitmap bmView = Bitmap.createBitmap(myPopFriendView
                .getDrawingCache());
        myPopFriendView.setDrawingCacheEnabled(false);
        myFriendDrawable = new BitmapDrawable(getResources(), bmView);
        return myFriendDrawable;
    }

	/**
	 * Extends the recorded-track polyline piece by piece. Without a current track, drawn lines and
	 * the last point are cleared. Otherwise points are fetched from the last drawn point's time
	 * (or the track's creation time) up to the end time, or with no end when none is set. The last
	 * drawn point goes first so the new segment joins the old one, and a line is drawn only with
	 * at least two points.
	 */
	private synchronized void UpdateMyTrack() {
		if (app.mMyTrackManager.mCurMyTrack == null) {
			if (mLatestMyTrackPoint != null) {
				mLatestMyTrackPoint = null;
				for (Polyline line : mMyPathLineList) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				mMyPathLineList.clear();
			}
			return;
		}
		
		List<MyGeoPoint> myGeoPointList = new ArrayList<MyGeoPoint>();

		/* 首先得到起始时间 */
		Date StartTimeOfShowPath = app.mMyTrackManager.mCurMyTrack.createTime;
		MyGeoPoint myLastGeoPoint = null;
		if (mLatestMyTrackPoint != null) {
			StartTimeOfShowPath = mLatestMyTrackPoint.time;
			myLastGeoPoint = mLatestMyTrackPoint;
		}
		
		/* 得到结束时间，可为null */
		Date EndTimeOfShowPath = null;
		if (app.mMyTrackManager.mCurMyTrack.endTime != null) {
			EndTimeOfShowPath = app.mMyTrackManager.mCurMyTrack.endTime;
		}

		app.mLogPrinter.P("test_UpdateMyTrack", "取点开始时间_"+StartTimeOfShowPath+" 取点结束时间_"+EndTimeOfShowPath);
		Log.e("test_UpdateMyTrack", "取点开始时间_"+StartTimeOfShowPath+" 取点结束时间_"+EndTimeOfShowPath);
		
		/* 取到两个时间内的所有点 */
		if (myLocationDB.GetMyGeoPtList(StartTimeOfShowPath, EndTimeOfShowPath, myGeoPointList, Typedef.CoorType_BD09) == 0) {
			int nPointsNum = myGeoPointList.size();

			Log.e("test_UpdateMyTrack", "取到点数_"+nPointsNum);
			app.mLogPrinter.P("test_UpdateMyTrack", "取到点数_"+nPointsNum);
			
			// Example: a last point plus one new point makes two, enough for a joining segment.
			// With no last point and one new point nothing is drawn, and the next call starts
			// again from the creation time.
			if (myLastGeoPoint != null) {
				nPointsNum++;
			}

			if (nPointsNum > 1) {
				List<LatLng> points = new ArrayList<LatLng>();

				/* 如果有最后一个点，则要把最后一个点添加到最前面 */
				if (myLastGeoPoint != null) {
					LatLng latLng = new LatLng(myLastGeoPoint.dGeoPtLat, myLastGeoPoint.dGeoPtLon);
					points.add(latLng);
				}
				
				/* 剩余的点 */
				for (MyGeoPoint pt : myGeoPointList) {
					LatLng latLng = new LatLng(pt.dGeoPtLat, pt.dGeoPtLon);
	                points.add(latLng);
				}

				/* 画出轨迹 */
				OverlayOptions options = new PolylineOptions().color(mMyPathColor).width(mMyPathWidth).points(points);
				Polyline polyline = (Polyline) mMap.addOverlay(options);
				mMyPathLineList.add(polyline);
				
				// The newest fetched point becomes the starting point for the next call.
				mLatestMyTrackPoint = myGeoPointList.get(myGeoPointList.size()-1);
			}
		}
	}

	/**
	 * Draws the whole of mTrack as one polyline, records its bounds, sets up the scrubber when
	 * there are more than three points, and finally fits the track into view. A null track only
	 * hides the info bar.
	 */
	private synchronized void ShowOneTrack() {
		if (mTrack == null) {
			mLinTrackInfo.setVisibility(View.GONE);
			return;
		}
		
		/* 首先得到起始时间 */
		Date StartTimeOfShowPath = mTrack.createTime;
		
		/* 得到结束时间，可为null */
		Date EndTimeOfShowPath = null;
		if (mTrack.endTime != null) {
			EndTimeOfShowPath = mTrack.endTime;
		}

		app.mLogPrinter.P("test_ShowOneTrack", "开始时间_"+mTrack.createTime+"结束时间_"+mTrack.endTime);
		Log.e("test_ShowOneTrack", "开始时间_"+mTrack.createTime+"结束时间_"+mTrack.endTime);
		
		// 限定可视范围
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boolean bHasBound = false;

		/* 取到两个时间内的所有点 */
		List<MyLocation> myLocationList = new ArrayList<MyLocation>();
		if (myLocationDB.GetMyLocationPtListForTrack(
				StartTimeOfShowPath, EndTimeOfShowPath, myLocationList, Typedef.CoorType_BD09, mTrack.id) == 0) {
			int nPointsNum = myLocationList.size();

			Log.e("test", "取到的点_"+nPointsNum);
			app.mLogPrinter.P("test", "取到的点_"+nPointsNum);

			// Only tracks with at least two points are drawn and bounded; with fewer, mTrackBound
			// ends up null and MoveMyTrackToCenter leaves the camera where it is.
			if (nPointsNum > 1) {
				List<LatLng> points = new ArrayList<LatLng>();

				for (MyLocation pt : myLocationList) {
					LatLng latLng = new LatLng(pt.BDPt.dGeoPtLat, pt.BDPt.dGeoPtLon);
	                points.add(latLng);
	                
					boundsBuilder.include(latLng);
					bHasBound = true;
				}

				/* 画出轨迹 */
				OverlayOptions options = new PolylineOptions().color(mMyPathColor).width(mMyPathWidth).points(points);
				Polyline polyline = (Polyline) mMap.addOverlay(options);
				mMyPathLineList.add(polyline);
				
				mLatestMyTrackPoint = myLocationList.get(myLocationList.size()-1).BDPt;
			}
		}
		
		// The seek bar's maximum is the point count. Times are parsed as "yyyy-MM-dd HH:mm:ss",
		// and a parse failure shows the current time instead.
		if (myLocationList != null && myLocationList.size() > 3) {
			mLinTrackInfo.setVisibility(View.VISIBLE);
			mseekbar.setMax(myLocationList.size());
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			try {
				date = format.parse(myLocationList.get(0).time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mseekbar.setProgress(0, StringFormatUtil.formatTimeToTime(date));

			// The popup starts at the first point.
			ShowHistoryPtDetailPopup(myLocationList.get(0));

			mseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
					int ptIdx = progress;
					
					// Progress can reach the maximum, one past the last index; with 10 points,
					// progress 10 selects index 9.
					if (progress >= myLocationList.size()) {
						ptIdx = myLocationList.size()-1;
					}
					
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					try {
						date = format.parse(myLocationList.get(ptIdx).time);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					mseekbar.setProgress(progress, StringFormatUtil.formatTimeToTime(date));

					ShowHistoryPtDetailPopup(myLocationList.get(ptIdx));
				}
			});
			
			TextView textStartTime = (TextView)findViewById(R.id.text_start_time);
			TextView textEndTime = (TextView)findViewById(R.id.text_end_time);
			textStartTime.setText(StringFormatUtil.formatTimeToTime(StartTimeOfShowPath));
			textEndTime.setText(StringFormatUtil.formatTimeToTime(EndTimeOfShowPath));
		} else {
			mLinTrackInfo.setVisibility(View.GONE);
		}

        if (bHasBound) {
        	mTrackBound = boundsBuilder.build();
        } else {
        	mTrackBound = null;
        }
        
		MoveMyTrackToCenter();
	}
	
	/**
	 * A non-null track clears live paths and popups before it is drawn; a null track just hides
	 * the track bar.
	 */
	@Override
	public void ShowMyTrack(MyTrack myTrack)
	{
		mTrack = myTrack;
		if (mTrack != null) {
			HidePathOverlay();
			HidePopupOverlay();
		}
		ShowOneTrack();
	}

	/**
	 * Extends the own shared path. The user of the first registered friend id supplies the
	 * request, whose creation time becomes the start if it is earlier than now. The request's
	 * parent share supplies the end time, which is the arrival time. After the first draw, the
	 * last drawn point's time replaces the start. Without such a share, any lines already drawn
	 * are removed.
	 */
	private synchronized void UpdateMyPathOverlay() {
		Share MyCurrentShare = null;
		/* 首先得到起始时间 */
		Date StartTimeOfShowPath = new Date();

		/* 取得正在共享的 */
		String strUserId = null;
		for (String strUserID : mFriendUserIDlst) {
			strUserId = strUserID;
			break;
		}
		User user = mUserMgr.GetUserFromID(strUserId);
	
		if (null == user) {
			return;
		}
		if (user.mRequestID != null) {
			Request request = mItemsMgr.GetRequestFromRequestID(user.mRequestID);
			if (request != null) {
				// The start is the request's creation time when that lies in the past, otherwise
				// the current time.
				if (request.mCreateTime.before(StartTimeOfShowPath)) {
					StartTimeOfShowPath = request.mCreateTime;
				}
				
				String strShareID = mItemsMgr.GetParentShareIDFromRequestID(user.mRequestID);
				if (strShareID != null && !strShareID.isEmpty()) {
					MyCurrentShare = mItemsMgr.GetShareFromShareID(strShareID);
				}
			}
		}
		List<MyGeoPoint> myGeoPointList = new ArrayList<MyGeoPoint>();

		if (MyCurrentShare != null) {
			/* 加上上次画到的点 */
			MyGeoPoint myGeoPoint = null;
			if (mPathLatestPointMap.containsKey("myself")) {
				myGeoPoint = mPathLatestPointMap.get("myself");
				StartTimeOfShowPath = myGeoPoint.time;
			}
	
			/* 得到结束时间，可为null */
			Date EndTimeOfShowPath = null;
			if (MyCurrentShare.mArriveDestTime != null) {
				EndTimeOfShowPath = MyCurrentShare.mArriveDestTime;
			}
			
			/* 取到两个时间内的所有点 */
			if (myLocationDB.GetMyGeoPtList(StartTimeOfShowPath, EndTimeOfShowPath, myGeoPointList, Typedef.CoorType_BD09) == 0) {
				int nPointsNum = myGeoPointList.size();
				if (myGeoPoint != null) {
					nPointsNum++;
				}
				if (nPointsNum > 1) {
					List<LatLng> points = new ArrayList<LatLng>();

					/* 如果有最后一个点，则要把最后一个点添加到最前面 */
					if (myGeoPoint != null) {
						LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
						points.add(latLng);
					}
					
					/* 剩余的点 */
					for (MyGeoPoint pt : myGeoPointList) {
						LatLng latLng = new LatLng(pt.dGeoPtLat, pt.dGeoPtLon);
		                points.add(latLng);
					}

					/* 画出轨迹 */
					OverlayOptions options = new PolylineOptions().color(mMyPathColor).width(mMyPathWidth).points(points);
					Polyline polyline = (Polyline) mMap.addOverlay(options);
					mMyPathLineList.add(polyline);
					mPathLatestPointMap.put("myself", myGeoPointList.get(myGeoPointList.size()-1));
				}
			}
		} else if (mPathLatestPointMap.containsKey("myself")) {
			// Clears the whole last-point map, friends' entries included, then removes the own
			// lines.
			mPathLatestPointMap.clear();

			for (Polyline line : mMyPathLineList) {
	            if (line != null) {
	                line.remove();
	            }		
			}
			mMyPathLineList.clear();
		}
	}
	
	/**
	 * Extends one friend's path in the same way, from the creation time of the request that
	 * parents the friend's share (or from the last drawn point) up to the newest stored point. A
	 * user without a share loses their lines and their last point.
	 */
	private synchronized void UpdateOneFriendPathOverlay(String strUserID) {
		Request MyCurrentReq = null;
		
		// Each friend gets a polyline list on first use.
		List<Polyline> pathLineList = mFriendPathLine.get(strUserID);
		
		if (pathLineList == null) {
			pathLineList = new ArrayList<Polyline>();
			mFriendPathLine.put(strUserID, pathLineList);
		}

		User user = mUserMgr.GetUserFromID(strUserID);
		
		// For an unknown user, the lines are removed along with the list entry, and the method
		// returns.
		if (user == null) {
			/* 如果已经不正在共享了，则直接去掉，不显示了 */
			if (pathLineList != null) {
				for (Polyline line : pathLineList) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				pathLineList.clear();
				mFriendPathLine.remove(strUserID);
				return;
			} else {
				mPathLatestPointMap.remove(strUserID);
			}
		}
		
		if (user.mShareID != null) {
			String strRequestID = mItemsMgr.GetParentRequestIDFromShareID(user.mShareID);
			if (strRequestID != null && !strRequestID.isEmpty()) {
				MyCurrentReq = mItemsMgr.GetRequestFromRequestID(strRequestID);
			}
		
			List<MyGeoPoint> myFriendGeoPointList = new ArrayList<MyGeoPoint>();

			// When no request is found and nothing has been drawn yet, a null start is passed to
			// the query.
			Date StartTimeOfShowFriendPath = null;
			if (MyCurrentReq != null) {
				StartTimeOfShowFriendPath = MyCurrentReq.mCreateTime;
			}
			
			/* 加上上次画到的点 */
			MyGeoPoint myGeoPoint = null;
			if (mPathLatestPointMap.containsKey(user.mUserID)) {
				myGeoPoint = mPathLatestPointMap.get(user.mUserID);
				StartTimeOfShowFriendPath = myGeoPoint.time;
			}
	
			/* 取到起始时间之后的所有点 */
			if (mFriendLocDB.GetGeoPtListFromUserID(user.mUserID, myFriendGeoPointList, StartTimeOfShowFriendPath, Typedef.CoorType_BD09) == 0) {
				int nPointsNum = myFriendGeoPointList.size();
				if (myGeoPoint != null) {
					nPointsNum++;
				}
				if (nPointsNum > 1) {
					List<LatLng> points = new ArrayList<LatLng>();

					/* 如果有最后一个点，则要把最后一个点添加到最前面 */
					if (myGeoPoint != null) {
						LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
						points.add(latLng);
					}
					
					/* 剩余的点 */
					for (MyGeoPoint pt : myFriendGeoPointList) {
						LatLng latLng = new LatLng(pt.dGeoPtLat, pt.dGeoPtLon);
		                points.add(latLng);
					}

					/* 画出轨迹 */
					OverlayOptions options = new PolylineOptions().color(mFriendPathColor).width(mFriendPathWidth).points(points);
					Polyline polyline = (Polyline) mMap.addOverlay(options);
					pathLineList.add(polyline);
					mPathLatestPointMap.put(user.mUserID, myFriendGeoPointList.get(myFriendGeoPointList.size()-1));

				}
			}
		} else {
			if (pathLineList != null) {
				for (Polyline line : pathLineList) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				pathLineList.clear();
				mFriendPathLine.remove(strUserID);
			}
			
			mPathLatestPointMap.remove(strUserID);
		}
	}

	/**
	 * Turns paths on and redraws them the same way as the path button's on branch.
	 */
	@Override
	public void ShowPathOverlay() {
		isShowPath = true;

		if (mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION ||
				mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.TRACK) {
			UpdateMyTrack();
		} else {
			UpdateMyOverlay(mMyLocation);
		}
		
		for (String strUserID : mFriendUserIDlst) {
			UpdateOneFriendOverlay(strUserID, -1.0f, null);
		}
		
		mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));
	}

	/**
	 * Removes every own and friend polyline and forgets all last points, so the next draw starts
	 * again from the original start times.
	 */
	private void HidePathOverlay() {
		if (mMyPathLineList != null) {
			for (Polyline line : mMyPathLineList) {
	            if (line != null) {
	                line.remove();
	            }		
			}
			mMyPathLineList.clear();
		}

		for (Map.Entry<String, List<Polyline>> entry : mFriendPathLine.entrySet()){   
			List<Polyline> listPolyLine = entry.getValue();
			if (listPolyLine != null) {
				for (Polyline line : listPolyLine) {
		            if (line != null) {
		                line.remove();
		            }		
				}
				listPolyLine.clear();
			}
		}

		mFriendPathLine.clear();
		mPathLatestPointMap.clear();
		mLatestMyTrackPoint = null;
	}
	
	private List<LatLng> ConvertMyGeoPointToBDGeoPoint(List<MyGeoPoint> myGeoPointList) {
		List<LatLng> BDGeoPointList = new ArrayList<LatLng>();
		for (MyGeoPoint myGeoPoint : myGeoPointList) {
			/* 如果大于1000000，则这个点有问题 */
			if (myGeoPoint.dGeoPtLat > 1000000) {
				continue;
			}
			
			LatLng geoPoint = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
			BDGeoPointList.add(geoPoint);
		}

		return BDGeoPointList;
	};
	
	private Polyline drawLine(List<LatLng> lstFriendPathGp, boolean bfriend) {
		OverlayOptions ooPolyline;
		if (bfriend) {
	        ooPolyline = new PolylineOptions().width(mFriendPathWidth)
	        		.color(mFriendPathColor).points(lstFriendPathGp);
		} else {
	        ooPolyline = new PolylineOptions().width(mMyPathWidth)
	        		.color(mMyPathColor).points(lstFriendPathGp);
		}
	 
        return (Polyline) mMap.addOverlay(ooPolyline);
	};
	
	/**
	 * Only the buttons enabled for the mode follow the new visibility; the map view and the layout
	 * itself follow it as well.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (isHasLocBtn) {
			mRequestLocButton.setVisibility(visibility);
		}
		if (isHasShowPathBtn) {
			mBtnShowPath.setVisibility(visibility);
		}
		if (isHasShowAllBtn) {
			mBtnShowAll.setVisibility(visibility);
		}
		if (isHasChangeViewButton) {
			mBtnChangeView.setVisibility(visibility);
		}
		
		mMapView.setVisibility(visibility);
		super.setVisibility(visibility);
	}
		
	/**
	 * In MY_LOCATION mode sensor updates stop while paused, and the MapView is paused along with
	 * the host.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION && mSensorMgr != null) {
			mSensorMgr.unregisterListener(mySensorListener);
		}

		if(mMapView != null) {
			mMapView.onPause();
		}
		
	}

	/**
	 * Mirrors onPause, and redraws a route that was showing, using the app route cache.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mCurMapType == MyMapViewLayout.MAP_WIDGET_TYPE.MY_LOCATION && (mSensorMgr != null) && (aSensor != null) && (mSensor != null)) {
			mSensorMgr.registerListener(mySensorListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
			mSensorMgr.registerListener(mySensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		if (mMapView != null) {
			mMapView.onResume();
		}
		
		if(isShowRoute) {
			ShowRoute(app.mRouteCacheMgr);
		}
	}

	/**
	 * Releases overlays and resources, marks the map as not loaded and empties the map container.
	 */
	@Override
	public void onDestroy() {	
		super.onDestroy();
		ReleaseMemory();
		isInitMapView = false;
		RelativeLayout linearLayout=(RelativeLayout) findViewById(R.id.bd_map);
		linearLayout.removeAllViews();
	}

	/**
	 * Tear-down order: the timer and sensors, the search utility, the own and destination markers
	 * with their icons, every popup and overlay, then the map contents and the MapView, the shared
	 * icons, and finally the host activity, which is finished. mContext must be a BaseActivity.
	 */
	private void ReleaseMemory()
    {
        StopTimerForStopRecordBtn();
        if(mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION || mCurMapType == MAP_WIDGET_TYPE.TRACK)
        {
            if(mSensorMgr != null)
            {
                mSensorMgr.unregisterListener(mySensorListener);
            }
        }
        
        if(mMapSearchUtility != null)
        {
            mMapSearchUtility.destroy();
        }

        if(myOverlayItem != null)
        {
        	myOverlayItem.remove(); 

            BitmapDescriptor bimap = myOverlayItem.getIcon();
            bimap.recycle();
            myOverlayItem = null;
        }

        if(myDestOverlayItem != null)
        {
        	myDestOverlayItem.remove(); 

            BitmapDescriptor bimap = myDestOverlayItem.getIcon();
            bimap.recycle();
            myDestOverlayItem = null;
        }
        
        HidePopupOverlay();        
        ClearAllMarkedPtOverlay();
        ClearPoiResult();
        HideChosenPoiOverlay();
        HidePathOverlay();  
        HideStaticLocDetailPopup();
        ClearFriendDesOverlay();
        ClearFriendOverlay();
        

		if(mMap != null)
		{
			mMap.clear();
		}       
        
        if(mMapView != null)
        {
            mMapView.removeAllViews();
            mMapView.onDestroy();
            mMapView = null;
        }
        
        if(mChosenPoiBD != null)
        {
            mChosenPoiBD.recycle();
            mChosenPoiBD = null;
        }
        
        if(mGreenFlagBD != null)
        {
            mGreenFlagBD.recycle();
            mGreenFlagBD = null;
        }

        if(mContext != null)
        {
            ((BaseActivity)mContext).finish();
            mContext = null;
        }        

        if(myLocator != null)
        {
            myLocator = null;
        }
    }       

	/**
	 * Removes every friend destination marker, recycles its icon, then empties the map.
	 */
	private void ClearFriendDesOverlay()
	{
		if( mFriendDestOverlayMap != null )
		{        
    		for(Marker marker : mFriendDestOverlayMap.values()) 
    		{  
				if( marker != null )
				{
	    	        marker.remove(); 

	                BitmapDescriptor bimap = marker.getIcon();
	                bimap.recycle();
				}
    		}   				 
    		
    		mFriendDestOverlayMap.clear();
		}
    	
	}

	/**
	 * Removes every friend marker, recycles its icon, then empties the map.
	 */
	private void ClearFriendOverlay()
	{
		if( mFriendOverlayMap != null )
		{
    		for(Marker marker : mFriendOverlayMap.values()) 
    		{  		 
				if( marker != null )
				{
	    	        marker.remove(); 

	                BitmapDescriptor bimap = marker.getIcon();
	                bimap.recycle();
				}
    		}   				 
    		
    		mFriendOverlayMap.clear();
		}
    	
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
	}    
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {    	
    	super.onRestoreInstanceState(savedInstanceState);
    }
	

    /**
     * Showing the path button also turns paths on and draws them; hiding it turns paths off and
     * removes every path.
     */
    @Override
	public void ShowTrackButton(boolean bShow)
    {

    	if(bShow)
    	{
    		mBtnShowPath.setVisibility(VISIBLE);
	        isShowPath = true;
			mBtnShowPath.setTextColor(getResources().getColor(R.color.green_for_map));  
			
			if(mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION)
			{
				UpdateMyTrack();
			}
			else
			{
                UpdateMyOverlay(mMyLocation);				
				
				for(String strUserID : mFriendUserIDlst)
				{
					Marker marker = mFriendOverlayMap.get(strUserID);
					
					UpdateOneFriendOverlay(strUserID, -1, null);
				} 

					
			}
    	}
    	else
    	{
			mBtnShowPath.setVisibility(GONE);
    		mBtnShowPath.setTextColor(getResources().getColor(R.color.white));  
            HidePathOverlay();            
            isShowPath = false;
    	}

    }
    

    /**
     * Fits the shown track into view; nothing happens until ShowOneTrack has built the bounds.
     */
    private void MoveMyTrackToCenter()
    {
    	if(mTrackBound != null && mTrack != null)
    	{
			animateTo(mTrackBound);
    	}
    }

    /**
     * Shows the route selected in the cache, or clears the routes when none is selected. Showing a
     * route hides the own info view, popups and the menu (and the chosen point in MY_LOCATION
     * mode), then draws the matching route kind. Before the map has loaded, nothing happens.
     */
    @Override
	public void ShowRoute(MapRouteCacheManager mapRouteCacheManager)
    {
    	if(!isInitMapView)
    	{
    		return;
    	}

		if(mapRouteCacheManager != null)
		{
			
		    MapRouteCacheManager.RouteType selectedRouteType = mapRouteCacheManager.GetSelectedRouteType();			

			// No route selected: all route overlays come off and the own info view returns.
			if(selectedRouteType == MapRouteCacheManager.RouteType.Type_None)
			{
				
	            mDrivingRouteOverlay.removeFromMap();
	            mTransitRouteOverlay.removeFromMap();
	            mWalkingRouteOverlay.removeFromMap();
				isShowRoute = false;				
				
				mRouteInfoLayout.ShowRoute(mapRouteCacheManager);								
				mMyInfoView.setVisibility(View.VISIBLE);	
				ShowMyInfo(null);
					 
			}
			else
			{
				isShowRoute = true;
				mMyInfoView.setVisibility(View.GONE);	
				ShowMyInfo(null); // This will handle the destination related information 
				HidePopupOverlay();
				if(mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION)
				{
					HideChosenPoiOverlay();
				}
				mLayoutItemDetailMenu.setVisibility(View.GONE);	
				
				mRouteInfoLayout.ShowRoute(mapRouteCacheManager);
				if(selectedRouteType == MapRouteCacheManager.RouteType.Type_Driving)
				{
					DrivingRouteLine drivingResult = mapRouteCacheManager.BaiduGetSelectedDrivingLine();
					ShowDrivingRouteLine(drivingResult);					
				}
				else if(selectedRouteType == MapRouteCacheManager.RouteType.Type_Transit)
				{
					TransitRouteLine transitResult = mapRouteCacheManager.BaiduGetSelectedTransitLine();
					ShowTransitRouteLine(transitResult);					
				}
				else if(selectedRouteType == MapRouteCacheManager.RouteType.Type_Walking)
				{
					WalkingRouteLine walkingResult = mapRouteCacheManager.BaiduGetSelectedWalkingLine();
					ShowWalkingRouteLine(walkingResult);					
				}
			}
			
		}
		

    }
           

	/**
	 * All three route overlays are cleared first, so at most one route is on the map; then the
	 * line is drawn and the camera spans it.
	 */
	private void ShowDrivingRouteLine(DrivingRouteLine drivingRouteLine)
	{
		if(mMap != null && isInitMapView)
		{
           mDrivingRouteOverlay.removeFromMap();
            mTransitRouteOverlay.removeFromMap();
            mWalkingRouteOverlay.removeFromMap();
		
		    mDrivingRouteOverlay.setData(drivingRouteLine); 
		    mDrivingRouteOverlay.addToMap();

			mDrivingRouteOverlay.zoomToSpan();
		}
	}
	

	private void ShowTransitRouteLine(TransitRouteLine transitRouteLine)
	{
		if(mMap != null && isInitMapView)
		{
            mDrivingRouteOverlay.removeFromMap();
            mTransitRouteOverlay.removeFromMap();
            mWalkingRouteOverlay.removeFromMap();

			mTransitRouteOverlay.setData(transitRouteLine);		
			mTransitRouteOverlay.addToMap();

			mTransitRouteOverlay.zoomToSpan();
			
		}
	}
	
	private void ShowWalkingRouteLine(WalkingRouteLine walkingRouteLine)
	{
		if(mMap != null && isInitMapView)
		{
            mDrivingRouteOverlay.removeFromMap();
            mTransitRouteOverlay.removeFromMap();
            mWalkingRouteOverlay.removeFromMap();

			mWalkingRouteOverlay.setData(walkingRouteLine);
			mWalkingRouteOverlay.addToMap();

			mWalkingRouteOverlay.zoomToSpan();
		}
	}
    

    /**
     * Refreshes the own info panel: the current speed, the cached destination with tap and
     * swipe-to-delete handling, and the distance and estimated time to that destination. Without a
     * destination, the destination marker is removed and tapping the row asks the host to pick
     * one.
     */
    @Override
	public void ShowMyInfo(String strAddr)
    {

		LinearLayout linDes = (LinearLayout)findViewById(R.id.lin_des);
		TextView txtDes = (TextView)findViewById(R.id.txt_des_name);
		final TextView txtDel = (TextView)findViewById(R.id.txt_delete);		
		txtDel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				CacheFile.SetMyCurSelectedDes(mContext, null, null);
				txtDel.setVisibility(View.GONE);

				ShowMyInfo(null);
			}
		});
		
		TextView txtDistance = (TextView)findViewById(R.id.txt_distance);
		TextView txtSpeed = (TextView)mMyInfoView.findViewById(R.id.txt_speed); // the detail menu has a txt_speed too
		TextView txtTime_Hour = (TextView)findViewById(R.id.txt_time_hour);
		TextView txtTime_Min = (TextView)findViewById(R.id.txt_time_min);
		TextView txtDistance_Unit = (TextView)findViewById(R.id.txt_distance_unit);
		TextView txtSpeed_Unit = (TextView)findViewById(R.id.txt_speed_unit);
		TextView txtTime_Hour_Unit = (TextView)findViewById(R.id.txt_time_hour_unit);
		TextView txtTime_Min_Unit = (TextView)findViewById(R.id.txt_time_min_unit);	
		
		// The time estimate uses the ten-minute average from getSpeed, while the speed text shows
		// the latest mCurSpeed.
		float flSpeed = getSpeed();
		String strSpeed = ChangeSpeedToString(mCurSpeed);	
		if(strSpeed != null)
		{
			txtSpeed.setText(strSpeed);
			txtSpeed_Unit.setText(getResources().getString(R.string.speed_unit));
			txtSpeed.setVisibility(View.VISIBLE);
			txtSpeed_Unit.setVisibility(View.VISIBLE);
		}
		else
		{
			txtSpeed.setVisibility(View.GONE);
			txtSpeed_Unit.setVisibility(View.GONE);
		}		
	
		
		Typedef.HistoryDestination lastDes = CacheFile.GetMyLastSelectedDes(mContext);
		if(lastDes == null || lastDes.strDesName == null || lastDes.strDesName.isEmpty())
		{
			RemoveMyDestinationOverlay();
			
			txtDes.setText(mContext.getString(R.string.select_destination));			
			mBtnShowAll.setVisibility(View.GONE);

		    Resources resource = mContext.getResources();				    
            ColorStateList csl = (ColorStateList)resource.getColorStateList(R.color.light_green);
			if(csl !=null)
				txtDes.setTextColor(csl);   
			
			linDes.setOnTouchListener(null);
			linDes.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) 
				{
					if(mMyFragmentListener != null)
					{
						mMyFragmentListener.onSelectMyDestination();
					}
				}
			});
		

			txtDistance.setVisibility(View.GONE);
			txtDistance_Unit.setVisibility(View.GONE);
			txtTime_Hour.setVisibility(View.GONE);
			txtTime_Hour_Unit.setVisibility(View.GONE);
			txtTime_Min.setVisibility(View.GONE);
			txtTime_Min_Unit.setVisibility(View.GONE);		
			
		}
		else
		{
			
			txtDes.setText(lastDes.strDesName);
			mBtnShowAll.setVisibility(View.VISIBLE);
			
			ShowMyDestination();			
				

		    Resources resource = mContext.getResources();				    
            ColorStateList csl = (ColorStateList)resource.getColorStateList(R.color.white);
			if(csl !=null)
				txtDes.setTextColor(csl); 
			// A press that ends within 10 px of where it started counts as a tap and asks the host
			// to pick a destination. A leftward drag of 20 px or more shows the delete text.
			// Returning false lets the row's own touch handling run as well.
			linDes.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch (event.getAction()) 
					{
						case MotionEvent.ACTION_DOWN:
							mDownX = event.getX();
							mCurrentX =mDownX;
							break;

						case MotionEvent.ACTION_UP:
							mCurrentX = event.getX();
							if(Math.abs(mCurrentX - mDownX) <= 10) // If just click 
							{
								if(mMyFragmentListener != null)
								{
									mMyFragmentListener.onSelectMyDestination();
								}
							}
							break;
							
						case MotionEvent.ACTION_MOVE:
							mCurrentX = event.getX();
							float dis = mDownX - mCurrentX;
							// A swipe to the left shows the delete button for 30 seconds
							if(dis >= 20 && mDownX > 0)
							{	

								Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.in_from_right);
								txtDel.startAnimation(anim);
							    txtDel.setVisibility(View.VISIBLE);	
								// Each move event past the threshold posts another hide after
								// 30000 ms.
								Handler handler = txtDel.getHandler();
								handler.postDelayed(new Runnable()
									{
										@Override
										public void run() 
										{
											Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.out_to_right);
											txtDel.startAnimation(anim);	
											txtDel.setVisibility(View.GONE);
										}
									}, 30000);
									
							}
							break;
					}
					return false;
				}
			});
			linDes.setOnClickListener(null);
					

			// A negative distance from MapUtil hides every distance and time field and ends the
			// method here.
			long lDistance = MapUtil.getDistance(app.mMyLocation.WGSPt, lastDes.geoPoint);		
		
			if(lDistance < 0)
				{
					txtDistance.setVisibility(View.GONE);
					txtDistance_Unit.setVisibility(View.GONE);
					txtTime_Hour.setVisibility(View.GONE);
					txtTime_Hour_Unit.setVisibility(View.GONE);
					txtTime_Min.setVisibility(View.GONE);
					txtTime_Min_Unit.setVisibility(View.GONE);

					return;
				}
			
			// The array holds the number and its unit; fewer than two entries hides the fields.
			String[] strArrDistance = StringFormatUtil.ConvertDistanceToStringArray(mContext, lDistance);
			if(strArrDistance == null || strArrDistance.length < 2)
			{
				txtDistance.setVisibility(View.GONE);
				txtDistance_Unit.setVisibility(View.GONE);
				txtTime_Hour.setVisibility(View.GONE);
				txtTime_Hour_Unit.setVisibility(View.GONE);
				txtTime_Min.setVisibility(View.GONE);
				txtTime_Min_Unit.setVisibility(View.GONE);
			}
			else
			{
				txtDistance.setVisibility(View.VISIBLE);				
				txtDistance.setText(strArrDistance[0]);
				txtDistance_Unit.setVisibility(View.VISIBLE);
				txtDistance_Unit.setText(strArrDistance[1]);
				
				// With the distance in metres and the speed in km/h, lDistance*3.6/flSpeed gives
				// seconds: 1000 m at 36 km/h gives 100. A zero average hides the time.
				if(flSpeed > 0)
				{
					long lTime = (long)(lDistance * 3.6 / flSpeed);
					String[] strArrForLocTime = StringFormatUtil.formatTime(lTime, mContext);

					txtTime_Hour.setText(strArrForLocTime[0]);
					txtTime_Hour_Unit.setText(strArrForLocTime[1]);
					txtTime_Min.setText(strArrForLocTime[2]);
					txtTime_Min_Unit.setText(strArrForLocTime[3]);

					txtTime_Hour.setVisibility(View.VISIBLE);
					txtTime_Hour_Unit.setVisibility(View.VISIBLE);
					txtTime_Min.setVisibility(View.VISIBLE);
					txtTime_Min_Unit.setVisibility(View.VISIBLE);
				}
				else
				{
					txtTime_Hour.setVisibility(View.GONE);
					txtTime_Hour_Unit.setVisibility(View.GONE);
					txtTime_Min.setVisibility(View.GONE);
					txtTime_Min_Unit.setVisibility(View.GONE);
				}
			}
		}
    }
    
    // Average of the speeds recorded in the last 10 minutes; older entries are dropped
    private float getSpeed()
    {
    	float flSpeed = 0;
		if(mMySpeeds.size() == 0)
		{
		    flSpeed = 0;
		}
		else
		{
			flSpeed = 0;
			List<Long> overSpeedTimesLst = new ArrayList<Long>();
			long lCurTime = System.currentTimeMillis();
			int iTotalNo = 0;
			// Example: entries of 10 and 20 within the window average 15. If every entry is older
			// than ten minutes, all are deleted and 0 is returned. A zero sum returns 0, which
			// also avoids dividing by zero when no entry is recent.
			for(Long lTime : mMySpeeds.keySet())
			{
				if(lCurTime - lTime > 10*60*1000)
				{
					overSpeedTimesLst.add(lTime);
				}
				else
				{    				    
					flSpeed += mMySpeeds.get(lTime);
                    iTotalNo++;
				}
			}
			for(int i =0; i < overSpeedTimesLst.size(); i++)
			{
				mMySpeeds.remove(overSpeedTimesLst.get(i));
			}
		    
			if(flSpeed == 0)
			{
			    flSpeed = 0;
			}
            else
            {
	            flSpeed = flSpeed/iTotalNo;
            }
		}   
		return flSpeed;
		
    }

    /**
     * Negative speeds give null, which hides the speed fields; 0 gives "0"; any other value gets
     * one decimal, so 12.34 gives "12.3".
     */
    private String ChangeSpeedToString(float speed)
    {
	    if(speed < 0)
        {
            return null;
        }
        
		if(speed == 0)
		{
			return "0";
		}
		
	    
		return String.format("%1.1f", speed);
    }
       
    @Override
    public void setMyFragmentListener(MyMapViewLayout.MyLocationFragmentCallback aMyFragmentListener) 
    {
    	mMyFragmentListener = aMyFragmentListener;
    }

    /**
     * Swaps to the stop button and starts it blinking.
     */
    @Override
	public void StartRecord()
	{
		mBtnRecordTrack.setVisibility(View.GONE);
		mBtnStopRecord.setVisibility(View.VISIBLE);
		StartTimerForStopRecordBtn();
	}
 
    /**
     * Swaps back to the record button and stops the blinking.
     */
    @Override
	public void StopRecord()
	{
		mBtnRecordTrack.setVisibility(View.VISIBLE);
		mBtnStopRecord.setVisibility(View.GONE);
		StopTimerForStopRecordBtn();
	}

	/**
	 * Blinks the stop button once a second, after a 1000 ms delay, by alternating two backgrounds;
	 * a running timer makes this call a no-op. A daemon timer thread does not keep the process
	 * alive.
	 */
	private void StartTimerForStopRecordBtn()
    {   
        if(mTimerForStopRecordBtn != null)
        {
            return;
        }
		if(mTimerForStopRecordBtn == null)
		{
    		mTimerForStopRecordBtn = new Timer(true);
		}
		if(mTimerTaskForStopRecordBTn == null)
		{
			mTimerTaskForStopRecordBTn = new TimerTask()
			{
				boolean bShowBg2 = true;
				public void run()
				{
					// TimerTask runs on the timer thread, so the background change is posted to
					// the UI thread through the button, attached or not.
					mBtnRecordTrack.post(new Runnable()
					{
						public void run() 
						{
							if(bShowBg2)
							{
								mBtnStopRecord.setBackgroundResource(R.drawable.stop_record2);
								
							}
							else
							{
								mBtnStopRecord.setBackgroundResource(R.drawable.stop_record1);
							}
							bShowBg2 = !bShowBg2;
						}
					});

				}
			};
		}
		 
		mTimerForStopRecordBtn.schedule(mTimerTaskForStopRecordBTn, 1000, 1000);
    }

    /**
     * Both references are cleared because a cancelled Timer cannot schedule again and a TimerTask
     * cannot be scheduled twice; the next start builds new ones.
     */
    private void StopTimerForStopRecordBtn()
    {
        if(mTimerForStopRecordBtn != null)
        {
            mTimerForStopRecordBtn.cancel();
        }
        mTimerForStopRecordBtn = null;
        mTimerTaskForStopRecordBTn = null;
    }

	/**
	 * Track-mode popup for one history point, showing its address, time and speed. A point without
	 * an address shows "locating", is copied into mCurTouchPoint, and triggers a reverse-geocode
	 * request tagged MarkedPt; the reply rebuilds this popup with the address.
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
				mCurTouchPoint.WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
				mCurTouchPoint.coorType = Typedef.CoorType_WGS84;
			}
			CoordTransform.convertGeoPt(myLocation.WGSPt, mCurTouchPoint.WGSPt);
			mCurTouchPoint.speed = myLocation.speed;
			mCurTouchPoint.time = myLocation.time;

			ArrayList<String> params = new ArrayList<String>();
			params.add("MarkedPt");
			mMapSearchUtility.reverseGeocode(mCurTouchPoint.WGSPt, params);
		}

		TextView TxtSetPtInfo = (TextView) DetailView.findViewById(R.id.txt_set_markedpt_state);
		TxtSetPtInfo.setVisibility(View.VISIBLE);
		// A time that does not parse as "yyyy-MM-dd HH:mm:ss" shows the current time.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		try {
			date = simpleDateFormat.parse(myLocation.time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		TxtSetPtInfo.setText(StringFormatUtil.formatTimeToDateForTrackname(date) + " "
				+ ChangeSpeedToStringForHistoryPt(myLocation.speed));

		MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
		CoordTransform.convertGeoPt(myLocation.WGSPt, myGeoPoint);
		LatLng latLng = new LatLng(myGeoPoint.dGeoPtLat, myGeoPoint.dGeoPtLon);
		mHistoryPt = new InfoWindow(DetailView, latLng, 0);
		mMap.showInfoWindow(mHistoryPt);
		mCurPopupType = ItemType.MarkedPtDetail;
	}

	// negative speed means unknown
	private String ChangeSpeedToStringForHistoryPt(float speed) {
		// Gives "--" for negative speeds, "0" for zero and one decimal otherwise, each followed by
		// the unit.
		String strSpeed;
		if (speed < 0.0f) {
			strSpeed = "--";
		} else if (speed == 0.0f) {
			strSpeed = "0";
		} else {
			strSpeed = String.format("%1.1f", speed);
		}
		return strSpeed + getResources().getString(R.string.speed_unit);
	}

	// 标记点击事件
	class MarkClickListener implements BaiduMap.OnMarkerClickListener {

		@Override
		public boolean onMarkerClick(Marker marker) {
			// Finds the tapped marker by exact coordinate equality, checking the own marker, own
			// destination, friends, friend destinations, marked points and the static location, in
			// that order; the first match is handled and consumed. The own marker is handled only
			// when its details are not already showing. A friend marker is handled only when no
			// detail user is set or that friend is the detail user. An unmatched tap hides a
			// location popup and returns false.
			boolean bTapOnPopup = false;
			if (!isInitMapView)
				return false;
			LatLng latLng = marker.getPosition();
			// My location info
			if (myOverlayItem != null && myOverlayItem.getPosition().latitude == latLng.latitude
					&& myOverlayItem.getPosition().longitude == latLng.longitude) {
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
				Set<String> friendDestNames = mFriendDestOverlayMap.keySet();
				for (Iterator<String> it = friendDestNames.iterator(); it.hasNext();) {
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
				Set<MyPoiInfo> markedPts = mMarkedPtOverlayMap.keySet();
				for (Iterator<MyPoiInfo> it = markedPts.iterator(); it.hasNext();) {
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
						MyGeoPoint srcPt = new MyGeoPoint(latLng.latitude, latLng.longitude, Typedef.CoorType_BD09, null);
						MyPoiInfo poi = new MyPoiInfo();
						poi.address = mStaticLocDetailMarker.getTitle();
						poi.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
						CoordTransform.convertGeoPt(srcPt, poi.PoiPt);
						mMyMapOverlayTapListener.onPoiOverlayTap(poi);
					}
					return true;
				}
			}

			if (!bTapOnPopup
					&& (mCurPopupType == ItemType.MyLocDetail || mCurPopupType == ItemType.FriendLocDetail)) {
				HidePopupOverlay();
			}

			return false;
		}
	}

	/**
	 * Plain map taps are ignored in TRACK mode. In other modes they close popups. The bottom menu
	 * closes except in SEARCH_LOCATION, and the chosen point is removed except in SEARCH_LOCATION
	 * and SEARCH_DESTINATION. The host then receives the tap as a BD09 point.
	 */
	class MapClickListener implements BaiduMap.OnMapClickListener {

		@Override
		public void onMapClick(LatLng latLng) {
			if (!isInitMapView)
				return;
			if (mCurMapType == MAP_WIDGET_TYPE.TRACK)
				return;

			HidePopupOverlay();
			mCurPopupType = ItemType.None;
			if (mCurMapType != MAP_WIDGET_TYPE.SEARCH_LOCATION) {
				mLayoutItemDetailMenu.setVisibility(View.GONE);
				if (mCurMapType != MAP_WIDGET_TYPE.SEARCH_DESTINATION) {
					HideChosenPoiOverlay();
				}
			}

			if (mMyMapTouchListener != null) {
				MyGeoPoint pt = new MyGeoPoint(latLng.latitude, latLng.longitude, Typedef.CoorType_BD09);
				mMyMapTouchListener.onMapClick(pt);
			}
		}

		/**
		 * A tap on a base-map POI only closes popups and returns false, leaving the event to the
		 * SDK.
		 */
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

	/**
	 * Long press: stores the pressed position as WGS84 in mCurTouchPoint, shows a marker or popup
	 * depending on the mode, requests the address and centres on the point. No address is known
	 * yet, so the menu opens in the "locating" state until MySearchListener receives the MarkedPt
	 * or ChooseDest reply. Ignored before the map has loaded and while a route is shown.
	 */
	class MapLongClickListener implements BaiduMap.OnMapLongClickListener {

		@Override
		public void onMapLongClick(LatLng latLng) {
			if (!isInitMapView)
				return;
			if (isShowRoute)
				return;

			mCurTouchPoint = new MyLocation();
			mCurTouchPoint.coorType = Typedef.CoorType_WGS84;
			mCurTouchPoint.WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
			MyGeoPoint pt = new MyGeoPoint(latLng.latitude, latLng.longitude, Typedef.CoorType_BD09, null);
			CoordTransform.convertGeoPt(pt, mCurTouchPoint.WGSPt);

			if (mCurMapType == MAP_WIDGET_TYPE.MY_FRIEND) {
				MyPoiInfo markedPt = new MyPoiInfo();
				markedPt.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
				CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, markedPt.PoiPt);
				// In MY_FRIEND mode, an available share makes the press a marked-point candidate
				// popup; otherwise the press only becomes the chosen point.
				if (bSetMarkedPtAvailable)
					ShowMarkedPtDetailPopup(markedPt, false, false);
				else
					ShowChosenPoiOverlay(markedPt);

				ArrayList<String> params = new ArrayList<String>();
				params.add("MarkedPt");
				mMapSearchUtility.reverseGeocode(mCurTouchPoint.WGSPt, params);
				MoveItemToCenter(ItemType.MarkedPtDetail, latLng, markedPt.address);
			} else if ((mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION) || (mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION)
					|| (mCurMapType == MAP_WIDGET_TYPE.STATIC_LOCATION)
			) {

				MyPoiInfo markedPt = new MyPoiInfo();
				markedPt.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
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
				destPt.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
				CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, destPt.PoiPt);
				ShowChosenPoiOverlay(destPt);
				ArrayList<String> params = new ArrayList<String>();
				params.add("ChooseDest");
				mMapSearchUtility.reverseGeocode(mCurTouchPoint.WGSPt, params);
				// ShowItemDetailMenu does not fill ChosenDest, and SEARCH_DESTINATION fails its
				// mode check, so only the camera moves here.
				MoveItemToCenter(ItemType.ChosenDest, latLng, destPt.address);
			}

			if (mMyMapTouchListener != null) {
				MyGeoPoint ptTmp = new MyGeoPoint(latLng.latitude, latLng.longitude, Typedef.CoorType_BD09);
				mMyMapTouchListener.onMapLongClick(ptTmp);
			}
		}
	}

    /**
     * Receives reverse-geocode replies and dispatches on the first tag of the request: MarkedPt
     * and ChooseDest for pressed or history points, "myself" for the own position, and anything
     * else as a friend user id. Replies with an error, no tags or a null first tag are dropped.
     */
    class MySearchListener implements MyMapSearchUtility.MySearchUtilityListener {

		@Override
		public void onReceiveGeocode(MyGeoPoint myGeoPoint, int error) {
			
		}

		@Override
		public void onReceiveReverseGeocode(String strAddr, String strCity, int error, ArrayList<String> tags) {
			if ( error == 0 && tags != null 
					&& tags.size() > 0 )
			{
				String strTag = tags.get(0);
				if ( strTag == null )
				{
					return;
				}

				
				if ( strTag.equals("MarkedPt") || strTag.equals("ChooseDest") )
				{
					 	
					MyPoiInfo markedPt = new MyPoiInfo();
					
					// An empty address falls back to the generic point-in-map string.
					if ( strAddr == null || strAddr.isEmpty() )
					{
						strAddr = getResources().getString(R.string.point_in_map);
					}
					markedPt.name = strAddr;
					markedPt.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
					// The position comes from mCurTouchPoint as it is when the reply arrives.
					CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt,  markedPt.PoiPt);
					
					if ( mCurMapType == MAP_WIDGET_TYPE.SEARCH_DESTINATION )
					{
						ShowChosenPoiOverlay(markedPt);
						if ( mMyMapOverlayTapListener != null )
						{
							mMyMapOverlayTapListener.onPoiOverlayTap(markedPt);
						}
					}
					else if ( mCurMapType == MAP_WIDGET_TYPE.SEARCH_LOCATION
							|| mCurMapType == MAP_WIDGET_TYPE.MY_LOCATION
							|| mCurMapType == MAP_WIDGET_TYPE.STATIC_LOCATION)
					{
						// 标准widget下，tapOverlay行为是显示标记
						ShowChosenPoiOverlay(markedPt);
						
						// 点菜单
						MyGeoPoint BDPt = new MyGeoPoint(Typedef.CoorType_BD09);
                        CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, BDPt);
                        LatLng pt = new LatLng(BDPt.dGeoPtLat, BDPt.dGeoPtLon);
                        ShowItemDetailMenu(ItemType.MarkedPtDetail, null, pt, strAddr);
                        
						if ( mMyMapOverlayTapListener != null )
						{
							mMyMapOverlayTapListener.onPoiOverlayTap(markedPt);
						}
					}
					else if ( mCurMapType == MAP_WIDGET_TYPE.MY_FRIEND )
					{
						// 点弹窗通知外面
						ShowMarkedPtDetailPopup(markedPt, false, true); 

						
						// 点菜单
						MyGeoPoint BDPt = new MyGeoPoint(Typedef.CoorType_BD09);
                        CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, BDPt);
                        LatLng pt = new LatLng(BDPt.dGeoPtLat, BDPt.dGeoPtLon);
                        ShowItemDetailMenu(ItemType.MarkedPtDetail, null, pt, strAddr);

					}
					else if ( mCurMapType == MAP_WIDGET_TYPE.TRACK )
					{
						// 轨迹界面下，也不添加标记
                        
                        // 点菜单
                        if ( !strAddr.equals( getResources().getString(R.string.point_in_map) ) )
                        {
	                        // Reached only with a real address; the generic fallback leaves the
	                        // history popup in the locating state.
	                        MyLocation airLocation = new MyLocation();
	                        airLocation.addrStr = strAddr;
	                        airLocation.WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
	                        airLocation.time = mCurTouchPoint.time;
	                        airLocation.speed = mCurTouchPoint.speed;
	                        
	                        CoordTransform.convertGeoPt(mCurTouchPoint.WGSPt, airLocation.WGSPt);
                            ShowHistoryPtDetailPopup(airLocation);
                        }
					}
				}
				else 
				{
					if ( strTag.equals("myself") )
					{
						if ( strAddr != null )
						{
							// The own address is stored on the app's cached location and on
							// mMyLocation. The city is saved when none was known or when the reply
							// names a different one.
							app.mMyLocation.addrStr = strAddr;
							if ( mMyLocation != null )
							{
								mMyLocation.addrStr = strAddr;
							}
						}
						
						if ( app.mMyLocation.city == null || app.mMyLocation.city.isEmpty() 
								|| ( strCity != null && !app.mMyLocation.city.equals(strCity)) )
						{
							app.mMyLocation.city = strCity;
							app.mLocator.SaveCurCity(strCity);
						}
						
						// The menu is refreshed only if the own details are still showing.
						if ( mCurPopupType == ItemType.MyLocDetail )
						{
							if ( myOverlayItem != null )
							{
								myOverlayItem.setTitle(strAddr);
								ShowItemDetailMenu(ItemType.MyLocDetail, null, myOverlayItem.getPosition(), strAddr);
							}
							else if ( mMyLocation != null )
							{
								ShowItemDetailMenu(ItemType.MyLocDetail, null, new LatLng(mMyLocation.BDPt.dGeoPtLat, mMyLocation.BDPt.dGeoPtLon), strAddr);
							}
						}
					}
					else // myFriend case
					{
						String strUserID = strTag;
						
						// The second tag is the location radius; a value that does not parse stays
						// 0. Above 10 the formatted accuracy text is appended, so a radius of 35
						// adds it and a radius of 10 does not.
						int accuracy = 0;
						if ( tags.size() >= 2 )
						{
							String strAcc = tags.get(1);
							if ( strAcc != null )
							{
								try {
									accuracy = Integer.parseInt(strAcc);
								}
								catch (NumberFormatException e) {
									
								}
							}
						}
						
						if ( accuracy > 10 )
						{
							String strExt = String.format(mContext.getString(R.string.accuracy), accuracy);
							strAddr = ( new StringBuilder(strAddr)).append(strExt).toString();
						}
						
						// When this friend's details are showing, the marker title takes the
						// address so later menus reuse it, and the items manager records it for
						// the user.
						if (mCurPopupType == ItemType.FriendLocDetail && mStrCurrentShowDetailUser.equals(strUserID)) 
						{
							if (mFriendOverlayMap.containsKey(strUserID)) 
							{
		                        Marker overlayItem = (Marker)mFriendOverlayMap
		                                .get(strUserID);
		                        overlayItem.setTitle(strAddr);
		
		                        ShowItemDetailMenu(ItemType.FriendLocDetail, strUserID, overlayItem.getPosition(), strAddr);
		                        
		                        app.mItemsMgr.UpdateUserAddr(strUserID, strAddr);
		                        	                                    
		                        String strTrack = getResources().getString(R.string.point_in_map);
							}
						}

					}
				}
				
			}
			
		}

		@Override
		public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> suggestionInfos, int error) {
			
		}

		@Override
		public void onReceivePoiResult(ArrayList<MyPoiInfo> poiInfos, int error) {
			
		}

		@Override
		public void onReceivePoiResult(PoiResult result) {
			
		}
    }

    
    /**
     * Search-result overlay. It turns a tapped result into a MyPoiInfo with a WGS84 point, marks
     * it as the chosen point and reports it to the host. The tap is consumed whenever a result set
     * exists, even when the index falls outside its list.
     */
    public class MyPoiOverlay extends PoiOverlay {

        public MyPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int index) {
            super.onPoiClick(index);
            PoiResult poiResult = getPoiResult();
            if ( poiResult == null )
            {
                return false;
            }
            List<PoiInfo> poiInfos = poiResult.getAllPoi();
            if ( poiInfos != null && index < poiInfos.size() )
            {
                PoiInfo info = poiInfos.get(index);
                
                MyPoiInfo pentaPoi = new MyPoiInfo();
                pentaPoi.name = info.name;
                pentaPoi.address = info.address;
                pentaPoi.city = info.city;
                pentaPoi.ePoiType = info.type.getInt();
                pentaPoi.hasCaterDetails = info.hasCaterDetails;
                pentaPoi.phoneNum = info.phoneNum;
                pentaPoi.postCode = info.postCode;
                pentaPoi.uid = info.uid;
                MyGeoPoint poiLoc = new MyGeoPoint(info.location.latitude, info.location.longitude,
                        Typedef.CoorType_BD09, null);
                pentaPoi.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
                CoordTransform.convertGeoPt(poiLoc, pentaPoi.PoiPt);

                ShowChosenPoiOverlay(pentaPoi);
                if ( mMyMapOverlayTapListener != null )
                {
                    mMyMapOverlayTapListener.onPoiOverlayTap(pentaPoi);
                }
            }
            return true;
        }
    }
    
    /**
     * Fuses accelerometer and magnetic readings into a compass heading while the location button
     * is in COMPASS mode; events arriving in any other mode are ignored.
     */
    public class MySensorListener implements SensorEventListener {

    	float[] flAccelerometerValues = new float[3]; // store the values for the X, Y and Z axis acceleration.
    	float[] flMagneticFieldValues = new float[3]; // store the values for the X, Y and Z axis geomagnetism.
    	/**
    	 * Orientation output; index 0 is the heading in radians.
    	 */
    	float[] flValues = new float[3];
    	
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] flR = new float[9]; // rotation matrix.
        	float[] flI = new float[9]; //  inclination matrix.

            // Each event updates one stored reading, and the rotation matrix then combines the
            // latest of both.
            if (mCurBtnType == LOC_BUTTON_TYPE.COMPASS) 
            {
            	if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
            	{
            		flAccelerometerValues = event.values;
            	}
            	if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
            	{
            		flMagneticFieldValues = event.values;
            	}
            	SensorManager.getRotationMatrix(flR, flI, flAccelerometerValues, flMagneticFieldValues);
				SensorManager.getOrientation(flR, flValues);
				
                // Converts the heading from radians to degrees, in the range -180..180: π/2
                // becomes 90.
                currentDegrees = (float) (flValues[0] * 180 / Math.PI); 
                
                // rotate the map at most once every 20ms
                if ( mapRotateBySensorTime == 0 || System.currentTimeMillis() - mapRotateBySensorTime >= 20 )
                {
                    // UpdateMyOverlay picks up currentDegrees as the location direction; the map
                    // then rotates about the location layer's point with a 1 ms animation.
                    UpdateMyOverlay(mMyLocation);
                    
                    MapStatus.Builder builder = new MapStatus.Builder();
                    MyLocationData locData = mMap.getLocationData();
                    if ( locData != null )
                    {
                    	LatLng center = new LatLng(locData.latitude, locData.longitude);
                        builder.target(center);
                    }
                    builder.rotate(currentDegrees);
                    mMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 1);
                    mapRotateBySensorTime = System.currentTimeMillis();
                }
            }
		}
    }
}
