package com.dratedor.yijian.mymap.Baidu;
import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.dratedor.yijian.Database.LocationDB;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.NumberSeekBar;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyMapStatus;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MyTrack;
import com.dratedor.yijian.mymap.RouteInfoLayout;
import com.dratedor.yijian.server.StaticLocation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

// Baidu implementation of the map view layout.
public class BaiduMapViewLayout extends MyMapViewLayout
{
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
    /**
     * Minimum spacing, in milliseconds, between reverse-geocoding requests; 10000 means at most
     * one address lookup every 10 seconds.
     */
    private final long MIN_REVERSE_GEO_INTERVAL = 10000 ;
    private final String MARKED_PT = "MarkedPt" ;
    private final String CHOOSE_DEST = "ChooseDest" ;


    private final Typedef.MAP_TYPE mMapType = Typedef.MAP_TYPE.MAP_BAIDU;  //地图类型

    /**
     * Coordinate system identifier used for points on this map.
     */
    private final int mCoordinateType = 4 ; //坐标系 百度
    private ItemType mCurPopupType = ItemType.None ;  //显示气泡系统

    private MyMapViewLayout.MAP_WIDGET_TYPE mCurMapType ;  //当前地图控件类型

    private Context mContext = null;
    private MainApplication app = null;
    private ItemsManager mItemsMgr = null;
    private UserManager mUserMgr = null;
    private MyLocationDB myLocationDB = null;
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

    private Timer mTimerForStopRecordBtn = null;
    private TimerTask mTimerTaskForStopRecordBTn = null;

    // 个人信息
    private LinearLayout mMyInfoLayout;
    private LinearLayout mMyInfoBtn;

    private LinearLayout mMyInfoView;
    private RouteInfoLayout mRouteInfoLayout;
    /**
     * -1 marks that no touch-down position has been recorded yet.
     */
    private float mDownX = -1;
    private float mCurrentX = -1;

    /**
     * Recent speed samples keyed by timestamp; SPEED_MAX_MARGIN_TIME and MAX_SPEED_NO bound how
     * old and how many samples are considered.
     */
    private Map<Long, Float> mMySpeeds = new HashMap<Long, Float>();  //key:value=时间:速度
    /**
     * 10 * 60 * 1000 = 600000 ms, a ten-minute window; this fits in an int.
     */
    private final int SPEED_MAX_MARGIN_TIME = 10 * 60 * 1000;
    private final int MAX_SPEED_NO = 20;
    private MyLocationFragmentCallback mMyFragmentListener = null;

    private boolean isHasLocBtn = false;  //是否显示定位按钮
    private boolean isHasDestBtn = false;   //搜索目的地按钮
    private boolean isHasShowPathBtn = false;   //路径按钮 隐藏或显示所有人
    private boolean isHasShowAllBtn = false;  //全选按钮 全选和全不选切换点击按钮
    private boolean isHasChangeViewButton = false;  //是否显示更换视图button
    private boolean isOverlookingGesturesEnabled = true;  //是否开启倾斜手势
    private boolean isBuiltInZoomControlsEnabled = true;  //是否显示内置放大缩小按钮

    private boolean isInitMapView = false;
    private boolean isShowPath = false;
    private boolean isShowTrackPath = false;
    private boolean isShowRecordTrack = false;
    private boolean isHalfScreenMode = false;
    private boolean isShowRoute = false;

    private float mCurSpeed = 0;
    private MyLocation mCurTouchPoint = null;
    /**
     * Starting zoom level, 15, before any map status is applied.
     */
    private float mCurZoomLevel = 15 ;

    /**
     * Timestamps of the last reverse-geocoding requests for my location and for friend locations,
     * tracked separately so each is throttled against MIN_REVERSE_GEO_INTERVAL on its own.
     */
    private long mLastReqRevMyLocAddrTime = 0 ;
    private long mLastReqRevFriendLocAddrTime = 0 ;
    /**
     * Starts at -2, outside any valid node index.
     */
    private int nodeIndex =  -2 ;
    private MyPoiInfo desPoiInfo = null;   /*长按目的地地点信息*/

    private View mUserLocDetailView = null;
    private StaticLocation mStaticLoc = null;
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
    private Marker myOverlayItem = null;   //用户位置overlayItem
    private Marker myDestOverlayItem = null;   //用户目标位置overlayItem  需要更改才能显示不同人的目的地
    private Marker mChosenPoiMarker = null ;
    /**
     * Friend location markers keyed by user ID; at most one marker per user, so adding again for
     * the same ID replaces the map entry.
     */
    private HashMap<String,Marker> mFriendOverlayMap = new HashMap<String,Marker>();  //HashMap<用户ID，得到的是OverlayItem对象>
    private HashMap<String,Marker> mFriendDestOverlayMap = new HashMap<String, Marker>();
    /**
     * Keyed by MyPoiInfo, so lookups depend on that class's equals and hashCode.
     */
    private HashMap<MyPoiInfo,Marker> mMarkedPtOverlayMap = new HashMap<MyPoiInfo,Marker>();
    private Marker mStaticLocDetailMarker = null ;
    private BitmapDescriptor mChosenPoiBD = null ;
    private BitmapDescriptor mGreenFlagBD = null ;

    DrivingRouteOverlay mDrivingRouteOverlay;
    TransitRouteOverlay mTransitRouteOverlay;
    WalkingRouteOverlay mWalkingRouteOverlay;
    private MyTrack mTrack;
    private LatLngBounds mTrackBound;

    private MyMapManager myMapManager = null;
    private MyLocator myLocator = null ;
    private MyLocation mMyLocation = null;

    private MyMapSearchUtility mMapSearchUtility = null;
    private List<String> mFriendUserIDlst = new ArrayList<String>();  //好友地址id列表
    /**
     * Last drawn point of each user's path, keyed by user ID, so new segments can continue from
     * where the previous one ended.
     */
    private HashMap<String,MyGeoPoint> mPathLatestPointMap = new HashMap<String, MyGeoPoint>() ; //存放了最后一个点 path最后一个点
    private MyGeoPoint mLatestMyTrackPoint = null;
    private List<Polyline> mMyPathLineList = new ArrayList<Polyline>();
    /**
     * Each friend ID maps to its own list of polylines, so one friend's path can be cleared
     * without touching the others.
     */
    private HashMap<String, List<Polyline>> mFriendPathLine = new HashMap<String, List<Polyline>>(); //每个好友有一个列表文件，包含好友路线   HashMap<好友ID，存放的是PathLine> 外面加了列表
    private String mStrCurrentFocusUser = null;  //那个好友聚焦
    private String mStrCurrentShowDetailUser = null ;
    private boolean bSetMarkedPtAvailable = false ;

    private boolean bResetMapStatus = false ;
    private MyMapStatus myMapStatus = null ;

    private int mMyPathColor = 0;
    private int mMyPathWidth = 11;
    private int mFriendPathColor = 0;
    private int mFriendPathWidth = 11;
    private int mRouteLineColor = 0 ;

    private LOC_BUTTON_TYPE mCurBtnType = LOC_BUTTON_TYPE.LOC ;

    //================== Sensor相关 ====================================================
    private SensorManager mSensorMgr = null;
    private Sensor aSensor = null;
    private Sensor mSensor = null;
    private Sensor oriSensor = null;
    private BaiduMapViewLayout.MySensorListener mySensorListener = null;
    private float currentDegrees = 0f;
    /**
     * Time of the last sensor-driven map rotation, used to throttle rotation updates.
     */
    private long mapRotateBySensorTime = 0 ;


    public BaiduMapViewLayout(Context context) {
        super(context);
        // This constructor has no AttributeSet of its own, so it parses the widget_baidumap layout
        // resource to read the same MyMapViewLayout attributes an inflated instance would get.
        XmlPullParser xmlParser = getResources().getXml(R.layout.widget_baidumap);

        AttributeSet   as = Xml.asAttributeSet(xmlParser);
        TypedArray ta = context.obtainStyledAttributes(as, R.styleable.MyMapViewLayout);
        // The styled attribute at index 0 is used directly as an ordinal into MAP_WIDGET_TYPE, so
        // the XML value must stay in range; reordering the enum changes which widget type existing
        // layouts select. A missing attribute falls back to 0, the first constant.
        MAP_WIDGET_TYPE currentMapType = MAP_WIDGET_TYPE.values()[ta.getInt(0, 0)];
        // The TypedArray must be recycled before init runs; it is only needed for the single read
        // above.
        ta.recycle();


        init(context, currentMapType);
    }

    public BaiduMapViewLayout(Context context ,  AttributeSet attrs) {
        super(context,attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyMapViewLayout);
        // Same ordinal lookup as the one-argument constructor, here from the attributes supplied
        // by inflation; out-of-range values throw.
        MAP_WIDGET_TYPE currentMapType = MAP_WIDGET_TYPE.values()[ta.getInt(0, 0)];
        ta.recycle();

        init(context, currentMapType);
    }

    /**
     * Programmatic constructor: the widget type is passed in directly, so no styled attributes are
     * read.
     */
    public BaiduMapViewLayout(Context context , MAP_WIDGET_TYPE mapWidgetType) {
        super(context);
        init(context, mapWidgetType);
    }

}
