/*
 * Holds app-wide constants: server and map endpoints, storage paths, third-party app IDs, time
 * spans, distance bounds and sentinel values. Also holds the integer codes passed to
 * startActivityForResult and to activity handlers (for example USER_ADD_FRIEND, USER,
 * UPDATE_TRACK_LAYOUT, REFRESH_MENU). Also holds the keyValues table of record durations that
 * CreateMyTrackPopup reads through its seek bar.
 */
package com.dratedor.yijian;

public class Constants {

    public static final boolean VIRTUAL_LOCATION = false;

    /**
     * Key strings for AES; the two fields are kept separately so both a current and an older key
     * can be referred to.
     */
    public static final String AES_SECRET_KEY = "YOUR_AES_SECRET_KEY";

    public static final String AES_OLD_SECRET_KEY = "YOUR_OLD_AES_SECRET_KEY";

    public static final String WEB_CLIENT_ADDRESS_ONWORK = "http://app.example";

    public static final String SERVER_ADDRESS_ONWORK = "http://app.example:8000";

    public static final boolean DEVELOPER_MODE = false;

    public static final String DATABASE_NAME = "HAW";

    public static final String CONTENT_PROVIDER = "com.dratedor.provider.myprovider";

    public static final int DELETE_ONE_ITEM = 2;


    public static final String APP_SDCARD_PATH = "/YiJian";

    public static final String LOG_PATH = "/log";

    public static final String APP_PACKAGE_NAME = "com.dratedor.yijian";

    public static final String APP_DETAIL = "快速、安全的位置分享，让见面更容易！";

    /**
     * 60 × 1000 = 60,000.
     */
    public static final int NETWORK_LOCATOR_SCAN_SPAN = 60*1000;

    /**
     * The 1000L makes the product long arithmetic: 1000 × 60 × 60 × 24 × 7 = 604,800,000.
     */
    public static final long USERTIP_SHOWTIME_SPAN = 1000L * 60 * 60 * 24 * 7;

    public static final int PROFILE_IMAGE_WIDTH = 128;
    public static final int PROFILE_IMAGE_HEIGHT = 128;

    public static final int RECONNECT_INTERVAL = 30000;

    /***** 推送服务 ******/
    // 个推app
    public static final String ANDROID_CLIENT_ID = "YOUR_GETUI_APP_ID";


    /**
     * These codes and the ones below are not all distinct (MODIFY and USER_ID are both 19,
     * DELETE_ONE_ITEM and SELECT_DESTINATION are both 2), so a value is meaningful only together
     * with the context it was sent in.
     */
    public static final int SELECT_FRIEND = 1;
    public static final int SELECT_DESTINATION = 2;
    public static final int UPDATE_PHOTO = 3;
    public static final int SELECT_IMG = 4;
    public static final int IMG_CROP = 5;
    public static final int CAPTURE_IMG = 6;
    public static final int SHARE = 7;
    public static final int MYLOCATION = 8;
    public static final int START_APP = 9;
    public static final int SETTING_ACTIVITY = 10;
    public static final int NICKNAME = 11;
    public static final int USER = 12;
    public static final int ACCEPT = 13;
    public static final int DETAIL = 14;
    public static final int USER_ADD_FRIEND = 15;
    public static final int SHOW_NETWORK_ERRINFO = 16;
    public static final int HIDE_NETWORK_ERRINFO = 17;
    public static final int MAP = 18;
    public static final int MODIFY = 19;
    public static final int CREATE_STATIC_LOCATION = 22;
    public static final int USER_NOTIFY = 23;
    public static final int HISTORY_TRACK = 24;
    public static final int TRACK = 25;
    public static final int SELECT_ROUTE = 26;
    public static final int SEARCH_LOCATION = 27;
    public static final int SELECT_ROUTE_LOCATION = 28;
    public static final int STATIC_LOCATION = 29;
    public static final int SHARE_HISTORY_ATART_APP = 30;
    public static final int USER_ATART_APP = 31;
    /**
     * 21 sits outside the otherwise rising sequence.
     */
    public static final int RESEND_OK = 21;
    //更新MyLocation
    public static final int REFRESH_MY_LOC = 32;
    //更新轨迹layout
    public static final int UPDATE_TRACK_LAYOUT = 33;
    public static final int REFRESH_MENU = 34;

    public static final int USER_ID = 19;


    public static final String STRING_MYSELF = "myself";

    /**
     * Ends with "?" so query parameters can be appended directly.
     */
    public static final String BAIDU_LOC_IMG_FETCH_HOST = "http://api.map.baidu.com/staticimage?";

    public static final int LOC_IMG_ZOOM_LEVEL = 18;

    // 经纬度与速度保留的小数位数
    public static final int RESERVNUM_LAT_LON = 6;
    public static final int RESERVNUM_SPEED = 1;


    /**
     * Computed in int, 1000 × 60 × 60 × 4 = 14,400,000, which fits below Integer.MAX_VALUE before
     * widening to long.
     */
    public static final long REQUEST_LIVE_TIME = 1000 * 60 * 60 * 4;


    public static final String WEIXIN_KEY = "YOUR_WEIXIN_APP_ID";

    public static final String weixin = "微信";

    public static final String weixin_pkg_name = "com.tencent.mm";

    public static final String QQ_KEY = "YOUR_QQ_APP_ID";

    public static final String qq = "QQ";

    public static final String qq_pkg_name = "com.tencent.mobileqq";

    public static final int MAX_NOTIFY_NUMBER = 10;

    public static final int NOTIFY_MAX_RADIUS = 100;

    public static final int MIN_LOCATION_RADIUS = 10;

    public static final int CLEAN_LOG_DAYS_INTERVAL = 30;

    // 几档进入地点范围
    public final static int BOUND_ONE_KILOMETER = 1000;
    // 靠近的范围
    public final static int BOUND_PASS_BY = 500;
    // 靠近的范围
    public final static int BOUND_FIVE_HUNDRED = 500;
    // 到达的范围
    public final static int BOUND_ARRIVAL = 50;

    /**
     * -1 can never be a real distance, so it marks a distance as not available.
     */
    public final static int INVALIDATE_DISTANCE_VALUE = -1;

    /**
     * 360 lies outside both latitude (±90) and longitude (±180) ranges, so it cannot be mistaken
     * for a real coordinate.
     */
    public final static double INVALID_COORDINATE = 360;

    public static final int HISTORY_DESTINATION_SIZE = 10;
    public static final int MAXIMUM_HISTORY_SHARE = 10;

    public static final String GOOGLE_API_KEY_FOR_BROWSER = "YOUR_GOOGLE_API_KEY";
    public static final long MIN_REVERSE_GEO_INTERVAL = 30 * 1000;


    /**
     * 1 × 60 × 1000 = 60,000.
     */
    public static final int REFRESH_ITEMS_INTERVAL = 1 * 60 * 1000;

    public static final String KEFU_ID = "0";

    public static final boolean USE_MSYH = false;

    public static final int MSG_LENGTH = 50;

    public static final int LEAVE_MESSAGE = 3;

    public static final int NICKNAME_LENGTH = 10;
    /**
     * Durations in minutes offered by CreateMyTrackPopup; its seek bar maps position n (1 to 15)
     * to keyValues[n-1] and one extra position to no limit. The array is neither final nor copied,
     * so a change to its length or contents changes the slider.
     */
    public static int[] keyValues= new int[]{5,10,15,20,30,45,60,75,90,105,120,150,180,210,240};

}
