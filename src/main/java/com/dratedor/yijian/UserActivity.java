/*
 * Shows the local user's header (photo, nickname, address, speed, route) and a list of friends
 * with their shared locations and unread chat badges, and routes the user to the share, request,
 * accept, nickname, chat and settings screens. Broadcast receivers, the location listener and the
 * reverse-geocode listener turn events into messages on mainHandler, whose switch does the view
 * updates on the UI thread. Incoming links from the launch intent, onNewIntent or the clipboard
 * are first written to CacheFile caches, then handled either by AcceptActivity or by
 * ProcessStaticLocRunnable on a lazily created HandlerThread. The flags bAcceptShown and
 * bNicknameShown keep at most one accept or nickname screen pending, and the nickname screen comes
 * first while the local account has no nickname. onResume re-registers receivers, checks for
 * updates, reloads users and requests addresses, and onPause, onStop and onDestroy undo those
 * steps.
 */
package com.dratedor.yijian;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.Database.UnprocessedItemDB;
import com.dratedor.yijian.manager.AccountManager;
import com.dratedor.yijian.manager.DataLinkManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.manager.VersionManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import com.dratedor.yijian.sendUtility.Sending;
import com.dratedor.yijian.server.AppVersion;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.StaticLocationAPI;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;
import com.dratedor.yijian.server.UserInfo;
import com.dratedor.yijian.service.MainService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserActivity extends BaseActivity
{
    /**
     * Message codes for mainHandler that are public and static, so they can be named without an
     * instance; HANDLERMSG_USER_DELETED is posted by the delete callback in onContextItemSelected.
     */
    public static final int EXIT = 4;
    public static final int HANDLERMSG_START_CHAT_ACTIVITY = 7;
    public static final int HANDLERMSG_USER_DELETED = 11;
    public static final int REFRESH_USER_LIST = 6;

    /**
     * Serves as the log tag, as the key under which mLocListener is registered and unregistered
     * with app.mLocator, and as the label given to the uncaught exception handler.
     */
    private final String TAG = "UserActivity";

    // handler msg type
    public String mCurChatUserID = "";
    private MainApplication app;
    /**
     * Instance message codes for the same mainHandler switch; all codes here and above must stay
     * distinct, because one switch decides on msg.what for every one of them.
     */
    public final int REGIST_NETWORK_LISTENER = 3;
    public final int HANDLERMSG_RECVED_CHAT_INFO = 8;
    public final int REFRESH_LOCATION = 9;
    public final int HANDLERMSG_GPS_CHANGED = 13;
    public final int HANDLERMSG_WIFI_CHANGED = 14;
    private final int SET_MY_SPEED = 15;
    private final int SET_POSITION_INFO = 16;
    private final int REFRESH_MYINFO = 17;
    private final int FORCE_UPGRADE = 18;

    // Error Info
    private ErrorInfoLayout mErrinfoLayout = null;

    /**
     * Status banners found in onCreate; ErrorNotityReceiver shows and hides the server and network
     * ones, and the GPS banner is redrawn from app.mGpsStatus by HANDLERMSG_GPS_CHANGED.
     */
    private ErrorServerLayout mErrSrvLayout = null;
    private ErrorGpsLayout mErrGpsLayout = null;

    /**
     * Self reference assigned in onCreate; inner classes and callbacks read it through this field
     * or getActivity.
     */
    private UserActivity mActivity;

    /**
     * A non-null receiver field means that receiver is registered with lbm; the unregister helpers
     * null the field, which lets the register helpers and REGIST_NETWORK_LISTENER test for null
     * before registering again.
     */
    private ProcessIntentReceiver mIntentReceiver;
    private RefreshItemsReceiver mReceiver;
    private ErrorNotityReceiver mErrorNotifyReceiver;
    private GpsStatusChangeReceiver mGpsStatusChangeReceiver;
    private WifiStatusChangeReciver mWifiStatusChangeRceiver;

    // Users list
    private ListView mUsersListView = null;
    /**
     * Its GetPosAccordToUserID gives the adapter position of a user, which the location and
     * address messages turn into a visible child index of mUsersListView.
     */
    private UserAdapter mUserAdapter = null;

    // My info
    private ImageView mMyPhotoImgView = null;
    /**
     * Header views for the local user, looked up lazily by onCreateUIInfo; setMyPhoto,
     * setMyPositionInfo and setMySpeed write to them and expect that lookup to have run.
     */
    private TextView mMyInfoTextView = null, mMyPosHeaderView = null, mMySpeedTextView = null;
    /**
     * mRouteSumLayout is looked up lazily by OnCreateRouteInfo the first time it runs.
     */
    private LinearLayout mMyInfoLayout = null, mRouteSumLayout = null;

    // Locator
    private MyLocationListener mLocListener = null;

    // More setting popup Window
    private MoreSettingPopupWindow mMoreSettingPopup = null;

    // Create item popup Window
    private CreateItemPopupWindow mCreatePopup = null;

    // Search address of users or myself
    private MyMapSearchUtility myMapSearchUtility = null;
    /**
     * Receives reverse-geocode replies; the parameters list sent with each request carries the
     * user id, or "myself", and for friends the radius, so a reply can be matched to its row.
     */
    private MyMapSearchListener myMapSearchListener = null;
    /**
     * Also acts as the set of friend ids whose replies are accepted: MyMapSearchListener ignores
     * any id that is not a key here.
     */
    private Map<String, Long> mUserAddrRevTimeMap = new HashMap<String, Long>(); // time of last SearchUserAddr call
    /**
     * Starting at 0 means the first fix received while the main activity is shown always passes
     * the interval test.
     */
    private long lLastSearchMyLocTime = 0; // time of last reverse search of my location

    /**
     * Latest snapshot from app.mUserMgr.GetUsers; it is reassigned and handed to the adapter on
     * each refresh.
     */
    private ArrayList<UserInfo> mUsersList = null;

    /**
     * Set in onCreate when there are no items at all or no users; the tip is then shown on the
     * first window focus rather than in onCreate, and mBeFristWindowFocus keeps that to one time
     * per instance.
     */
    private boolean mBeNeedShowUserTip = false;
    private boolean mBeFristWindowFocus = true;

    // tip window
    private UserTipPopup mUserTipPopup;
    private LinearLayout mUserLayout;

    /**
     * Guards against starting the accept or nickname screen twice: each Start method sets its
     * flag, and only result codes 11 and ACCEPT or flags 11 and 13 clear them. Every path that
     * starts AcceptActivity through these guards also checks that bNicknameShown is false.
     */
    private boolean bAcceptShown = false;
    private boolean bNicknameShown = false;

    // handler thread
    private Handler mThreadHandler = null;

    // mSend
    private Sending mSend;

    // force to upgrade which can not be ignored
    private boolean bForceGrade = false;

    /**
     * Current update prompt or null. When a shown prompt has bForceGrade set, dispatchKeyEvent
     * consumes every key except back and onResume only reshows the prompt.
     */
    private UpdatePopup updatePopup;

    /**
     * Order matters here: the popups and mainHandler are built before the adapter, receivers and
     * intent handling that post to it. A link in the launch intent is cached, then leads to the
     * nickname screen if the account has no nickname yet, or to the accept screen, and onCreate
     * returns early; the network receivers and the service restart then wait for
     * REGIST_NETWORK_LISTENER when those screens finish. Without a link, the same nickname test
     * decides between the nickname screen and registering everything at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        getWindow().setBackgroundDrawable(null);

        // MainActivity is started right away from onCreate, so it opens over this list screen.
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MainActivity.class);
        startActivity(mainIntent);

        // A forced upgrade left pending by the last run resets the stored update time to 0; since
        // the current time is always larger, the check in onResume runs at once.
        if (CacheFile.GetIfForceUpdate(this)) {
            CacheFile.SetUpdateTime(this, 0); // check update now
        }

        app = (MainApplication) getApplication();
        app.initApplication(true);
        app.SetUncaughtExceptionHandler(TAG);

		mUserLayout = (LinearLayout) findViewById(R.id.layout_user);
		
		// The add button toggles the create-item popup and moves the tip to step 1; the share
		// button opens ShareActivity with show_user_tip under request code USER, then dismisses
		// the create popup and hides the tip.
		mUserTipPopup = new UserTipPopup(this, new UserTipPopup.OnClickListener()
		{
			
			@Override
			public void OnAddButtonClick() {
				View view = findViewById(R.id.action_share);     // 分享按钮
				mCreatePopup.Show(view, !mCreatePopup.IsShow());
				mUserTipPopup.Show(mUserLayout, 1);
			}
			
			@Override
			public void OnAddShareButtonClick() {
				Intent intentShare = new Intent(mActivity, ShareActivity.class);
                intentShare.putExtra("show_user_tip", true);
                mActivity.startActivityForResult(intentShare, Constants.USER);
                mCreatePopup.Dismiss();
                mUserTipPopup.Hidden();
			}
		});

        // more popup menu
        mMoreSettingPopup = new MoreSettingPopupWindow(this);
        mCreatePopup = new CreateItemPopupWindow(this);

        mActivity = this;
        // Built on the UI thread with no Looper argument, so it is bound to the main looper and
        // every case below may touch views. Cases that return instead of break simply drop that
        // message.
        mainHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // Sent when the nickname or accept screen finishes. A null
                    // mGpsStatusChangeReceiver means onCreate took an early path and never
                    // registered it, so only then is the photo reloaded and the main service
                    // restarted once both receivers are in place. A second delivery finds both
                    // receivers set and does nothing.
                    case REGIST_NETWORK_LISTENER:
                    	boolean bNeedRestart = false;
                        if (mGpsStatusChangeReceiver == null) {
                            // to update the headerView icon
                            mMyPhotoImgView.setImageBitmap(null);
                            setMyPhoto();
                            bNeedRestart = true;
                        }

                        if (mGpsStatusChangeReceiver == null)
                        {
                            mGpsStatusChangeReceiver = new GpsStatusChangeReceiver();
                            IntentFilter filter2 = new IntentFilter();
                            filter2.addAction("android.location.PROVIDERS_CHANGED");
                            lbm.registerReceiver(mGpsStatusChangeReceiver, filter2);
                            // The GPS banner is drawn at once from the stored status rather than
                            // waiting for the next providers-changed broadcast.
                            mErrGpsLayout.show(app.mGpsStatus);
                        }

                        if (mWifiStatusChangeRceiver == null)
                        {
                            mWifiStatusChangeRceiver = new WifiStatusChangeReciver();
                            IntentFilter filter3 = new IntentFilter();
                            filter3.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                            lbm.registerReceiver(mWifiStatusChangeRceiver, filter3);
                        }
                        
                        // Restarts the main service, the same Stop and Start pair onCreate runs at
                        // the end of its normal path.
                        if (bNeedRestart) {
                        	app.mMainServiceMgr.Stop("UserActivity3");
                            app.mMainServiceMgr.Start("UserActivity3");
                        }
                        
                        break;

                    // Quits the process. With no activated items the service is stopped and the
                    // app exits at once. Otherwise the items are scanned: if any is a share, or a
                    // request with at least one share attached, the user must confirm; if none is,
                    // all activated items are removed locally and from the running service and the
                    // app exits without asking. System.exit ends the process right after finish.
                    case EXIT:
                    {
                        ArrayList<MyItem> items = app.mItemsMgr.GetAllItems(true, true, ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED);
                        boolean bShowDialog = false;
                        if (items == null || items.size() == 0) {
                            if (items != null) {
                                items.clear();
                            }
                            app.mMainServiceMgr.Stop("UserActivity0");
                            MyNotification.CancelNotification(app);
                            finish();
                            System.exit(0);
                        }
                        else {
                            for (int i = 0; i < items.size(); i ++) {
                                MyItem myItem = items.get(i);
                                if (myItem.bShare) {
                                    bShowDialog = true;
                                    break;
                                }
                                else {
                                    // A non-share item must hold a Request in mObject; its share
                                    // map is fetched fresh from the items manager before the size
                                    // test.
                                    Request request = (Request)myItem.mObject;
                                    request.mShareMap = app.mItemsMgr.GetShareMap(request.mRequestID);
                                    if (request.mShareMap.size() != 0) {
                                        bShowDialog = true;
                                        break;
                                    }
                                }
                            }

                            if (items != null) {
                                items.clear();
                            }

                            if (!bShowDialog) {
                                // Items are removed from the manager first and then, if the
                                // service instance exists, from the service, before the service is
                                // stopped.
                                app.mItemsMgr.RemoveAllActivatedItems();
                                MainService mainService = MainService.getInstance();
                                if (mainService != null) {
                                    mainService.ItemsDeleteAll(null);
                                }
                                app.mMainServiceMgr.Stop("UserActivity1");
                                MyNotification.CancelNotification(app);
                                finish();
                                System.exit(0);
                                return;
                            }

                            // Choosing cancel does nothing, so the app keeps running with its
                            // items intact.
                            new AlertDialog.Builder(UserActivity.this)
                                    .setMessage(R.string.exit_request)
                                    .setPositiveButton(R.string.action_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which)
                                                {
                                                    app.mItemsMgr.RemoveAllActivatedItems();
                                                    MainService mainService = MainService.getInstance();
                                                    if (mainService != null) {
                                                        mainService.ItemsDeleteAll(null);
                                                    }
                                                    app.mMainServiceMgr.Stop("UserActivity2");
                                                    MyNotification.CancelNotification(app);
                                                    finish();
                                                    System.exit(0);
                                                }
                                            }).setNegativeButton(R.string.action_cancel
                                            ,new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).create().show();
                        }
                        break;
                    }

                    // Reloads all users into the adapter and redraws the list; when the
                    // more-settings popup is open, SetItemNum is called on it too.
                    case REFRESH_USER_LIST:
                    {
                        if (mMoreSettingPopup.IsShow())
                        {
                            mMoreSettingPopup.SetItemNum();
                        }

                        mUsersList = app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
                        mUserAdapter.setUsersInfo(mUsersList);
                        mUserAdapter.notifyDataSetChanged();
                        break;
                    }

                    // msg.obj must carry the user id. Storing it in mCurChatUserID makes
                    // UpdateNotificationOfChat treat messages from that user as the open chat
                    // until result code 18 clears it in onActivityResult.
                    case HANDLERMSG_START_CHAT_ACTIVITY:
                    {
                        String strUserID = msg.obj.toString();
                        mCurChatUserID = strUserID;

                        Intent intentChat = new Intent(UserActivity.this, MapActivity.class);
                        intentChat.putExtra("ChatObjID", strUserID);
                        startActivityForResult(intentChat, Constants.USER);
                        break;
                    }

                    // The deleted id in msg.obj is not read; a full list refresh is posted
                    // instead.
                    case HANDLERMSG_USER_DELETED:
                    {
                        mainHandler.sendEmptyMessage(REFRESH_USER_LIST);
                        break;
                    }

                    // RefreshItemsReceiver calls handleMessage directly for this code, so it runs
                    // inside that receiver's onReceive call rather than from the queue. When the
                    // current user count differs from the adapter's count, a list refresh is
                    // posted and the notification step is skipped; otherwise the sender's badges
                    // and last message are updated. Any exception is printed and the message
                    // dropped.
                    case HANDLERMSG_RECVED_CHAT_INFO:
                        try
                        {
                            ArrayList<UserInfo> list = app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
                            int userNum = 0;
                            if (list != null) {
                                userNum = list.size();
                                list.clear();
                            }
                            
                            if (userNum != mUserAdapter.getCount()) {
                                mainHandler.sendEmptyMessage(REFRESH_USER_LIST);
                                return;
                            }
                            Bundle bundle = msg.getData();
                            String strRecvID = bundle.getString("user_id");
                            int iMsgType = bundle.getInt("msg_type");
                            String strRecvMsg = bundle.getString("msg");

                            UpdateNotificationOfChat(strRecvID, strRecvMsg, iMsgType);
                            mUserAdapter.lastChatMessageReader.GetLastChatMsg(strRecvID, true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        break;

                    // Updates one visible row in place without notifyDataSetChanged. The adapter
                    // position minus getFirstVisiblePosition gives the child index: position 7
                    // with first visible 5 is child 2. Rows scrolled out of view give a negative
                    // or too large index and are skipped.
                    case REFRESH_LOCATION:
                    {
                        Bundle bundle = msg.getData();

                        String strUserID = bundle.getString("userId");
                        double latitude = bundle.getDouble("latitude");
                        double longitude = bundle.getDouble("longitude");

                        float radius = bundle.getInt("radius"), speed = bundle.getFloat("speed");

                        if (strUserID == null || strUserID.isEmpty()) {
                            return;
                        }

                        int iItemId = mUserAdapter.GetPosAccordToUserID(strUserID);
                        iItemId -= mUsersListView.getFirstVisiblePosition();

                        if (iItemId < 0 || iItemId >= mUsersListView.getChildCount())
                            return;

                        View v = mUsersListView.getChildAt(iItemId);
                        if (null == v)
                            return;

                        UserInfo curUser = new UserInfo();
                        if (!app.mUserMgr.GetUserInfoFromUserID(strUserID, curUser)) {
                            Log.e(TAG, "Get user info for user ID " + strUserID + " failed.");
                            return;
                        }

                        // Rows of users who have no share are left untouched.
                        if (curUser.share == null)
                            return;

                        if (curUser.share != null) {
                            RelativeLayout RlCurLoc = (RelativeLayout) v.findViewById(R.id.relative_user_current_loc);
                            TextView Loc = (TextView) v.findViewById(R.id.txt_current_loc);

                            CharSequence Cs = Loc.getText();

                            // An empty address field gets the "locating" text; a filled one is
                            // kept, because the address itself arrives separately through
                            // SET_POSITION_INFO.
                            if (Cs.length() == 0) {
                                String addrLoc = getResources().getString(R.string.locating);
                                Loc.setText(addrLoc);
                            } else {
                                Loc.setText(Cs);
                            }

                            TextView speed_tv = (TextView) v.findViewById(R.id.txt_speed);
                            if (speed_tv != null) {
                                // The %1.1f format keeps one decimal place, so a speed of 3.46
                                // shows as 3.5 followed by the speed unit string.
                                speed_tv.setText(String.format("%1.1f", speed) + getResources().getString(R.string.Speed_unit));
                            }

                            // The update time text comes from the stored share, not from the
                            // broadcast; a null result hides the field.
                            String strUpdateTime = StringFormatUtil.convertUpdateTimeToString(UserActivity.this, curUser.share.mLocUpdateTime.getTime());
                            TextView TxtUpdateTime = (TextView) v.findViewById(R.id.txt_user_share_update_time);
                            if (strUpdateTime != null) {
                                TxtUpdateTime.setVisibility(View.VISIBLE);
                                TxtUpdateTime.setText(strUpdateTime);
                            } else {
                                TxtUpdateTime.setVisibility(View.GONE);
                            }

                            // The distance field is only touched when the share has a destination
                            // name, and it is hidden when the formatter returns null.
                            if (curUser.share.mDestName != null) {
                                TextView TxtDistanceToDes = (TextView) v.findViewById(R.id.txt_distance_to_des);
                                String strDistance = StringFormatUtil.convertDistanceToShowString(UserActivity.this, curUser.share.mDistanceToDes, true);
                                if (strDistance != null)
                                {
                                    TxtDistanceToDes.setVisibility(View.VISIBLE);
                                    TxtDistanceToDes.setText(strDistance);
                                } else {
                                    TxtDistanceToDes.setVisibility(View.GONE);
                                }
                            }

                            v.invalidate();
                        }
                        break;
                    }

                    // Redraws the GPS banner from the status kept on the application object.
                    case HANDLERMSG_GPS_CHANGED:
                        mErrGpsLayout.show(app.mGpsStatus);
                        break;

                    // Only a closed Wi-Fi state acts here: the header address falls back to the
                    // "locating" text.
                    case HANDLERMSG_WIFI_CHANGED:
                        if (app.mWifiStatus == MyLocator.WifiStatus.CLOSED) {
                            setMyPositionInfo(null);
                        }
                        break;

                    // The speed is read from app.mMyLocation when the message is handled, not
                    // taken from the fix that caused it.
                    case SET_MY_SPEED:
                        setMySpeed(app.mMyLocation.speed);
                        break;

                    // For "myself" the text comes from app.mMyLocation.addrWithRadiusStr, which
                    // MyMapSearchListener stores before posting; for a friend the address travels
                    // in the bundle and only a visible row is updated, using the same index rule
                    // as REFRESH_LOCATION.
                    case SET_POSITION_INFO: // update arrived address of one user on his/her list item
                        Bundle bundlePos = msg.getData();
                        String userID = bundlePos.getString("UserID");
                        String addr = bundlePos.getString("Addr");
                        if (userID.equals("myself")) {
                            setMyPositionInfo(app.mMyLocation.addrWithRadiusStr);
                        }
                        else {
                            if (userID == null || userID.isEmpty()
                                    || addr == null || addr.isEmpty())
                                return;

                            int iItemId = mUserAdapter.GetPosAccordToUserID(userID);
                            iItemId -= mUsersListView.getFirstVisiblePosition();

                            if (iItemId < 0
                                    || iItemId >= mUsersListView.getChildCount())
                                return;

                            View UserView = mUsersListView.getChildAt(iItemId);
                            if (null == UserView)
                                return;

                            UserInfo curUser = new UserInfo();
                            if (!app.mUserMgr.GetUserInfoFromUserID(userID, curUser)) {
                                Log.e(TAG, "Get user info for user ID " + userID + " failed.");
                                return;
                            }

                            if (curUser.share == null)
                                return;

                            RelativeLayout RlCurLoc = (RelativeLayout) UserView.findViewById(R.id.relative_user_current_loc);
                            TextView Loc = (TextView) UserView.findViewById(R.id.txt_current_loc);
                            // The row's location area is made visible only when there is a
                            // non-empty address to put in it.
                            if (Loc != null && addr != null && addr.length() != 0) {
                                String strAddress = addr;
                                Loc.setText(strAddress);
                                RlCurLoc.setVisibility(View.VISIBLE);
                                Loc.setVisibility(View.VISIBLE);
                            }

                            UserView.invalidate();
                        }
                        break;

                    // Rebuilds the header from the local account; if the more-settings popup is
                    // open it is closed and reopened at the same anchor so it is drawn again.
                    case REFRESH_MYINFO:
                        onCreateUIInfo();
                        if (mMoreSettingPopup.IsShow()) {
                            View menuItemView = findViewById(R.id.action_more);
                            mMoreSettingPopup.Show(menuItemView, false);
                            mMoreSettingPopup.Show(menuItemView, true);
                        }
                        break;

                    // Posted for the force.upgrade broadcast. Any open prompt is dismissed, and a
                    // version check runs only once the stored update time has passed, where a
                    // stored 0 means now. The reply is handled on the UI thread: the check time is
                    // recorded, versions at or below the ignored one are skipped, and
                    // forceUpgradeBefore at least the installed versionCode, such as 40 against
                    // 38, marks the upgrade forced and resets the time to 0 so the next check runs
                    // at once.
                    case FORCE_UPGRADE:
                    {
                        if (updatePopup != null) {
                            updatePopup.Dismiss();
                            updatePopup = null;
                        }

                        long curTime = System.currentTimeMillis();
                        if (curTime > CacheFile.GetUpdateTime(UserActivity.this)) {
                            final PackageInfo appInfo = VersionManager.GetPackageInfo(UserActivity.this);
                            if (appInfo != null) {
                                VersionManager.CheckUpgrade(UserActivity.this, appInfo,
                                        new VersionManager.CheckUpdateListener() {
                                            @Override
                                            public void OnNewVersion(final AppVersion appVer) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CacheFile.SetUpdateTime(UserActivity.this,
                                                                System.currentTimeMillis());
                                                        if (appVer != null) {
                                                            // if this version has ignored by user, do not let the updatePopup show up
                                                            if (!IfShowUpdatePopup(appVer.versionCode)) {
                                                                return;
                                                            }
                                                            if (appVer.forceUpgradeBefore >= appInfo.versionCode) {
                                                                bForceGrade = true;
                                                                CacheFile.SetUpdateTime(UserActivity.this, 0); // check update now
                                                                CacheFile.SetIfForceUpdate(UserActivity.this, bForceGrade);
                                                            }
                                                            if (updatePopup == null) {
                                                                updatePopup = new UpdatePopup(UserActivity.this, appVer, true, bForceGrade);
                                                            }
                                                            if (!updatePopup.IsShown())
                                                                updatePopup.Show(UserActivity.this);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                            }
                        }
                        break;
                    }
                }
            }
        };

        // The Sending helper reports back through mainHandler. START_APP is the request code that
        // onActivityResult handles with SendViaAppDone.
        mSend = new Sending(this, mainHandler, Constants.START_APP);

        // One search helper serves both the location listener, which tags requests "myself", and
        // SearchUserAddr, which tags them with friend ids; both report to the single
        // MyMapSearchListener.
        myMapSearchUtility = new MyMapSearchUtility(app.mMapManager, this);
        myMapSearchListener = new MyMapSearchListener();
        myMapSearchUtility.SetOnMySearchUtilityListener(myMapSearchListener);

        mErrinfoLayout = (ErrorInfoLayout) findViewById(R.id.errorinfo_layout);
        mErrSrvLayout = (ErrorServerLayout) findViewById(R.id.errorserver_layout);
        mErrGpsLayout = (ErrorGpsLayout) findViewById(R.id.error_gps_layout);

        // Registered under TAG here and again in each onResume; onPause and onDestroy unregister
        // by the same TAG.
        mLocListener = new MyLocationListener();
        if (app.mLocator != null) {
            app.mLocator.RegisterMyLocationListener(TAG, mLocListener);
        }

        // List view of users
        mUsersListView = (ListView) findViewById(R.id.listView_users);
        if (mUsersListView == null) {
            Log.e(TAG, "Users list view not found.");
        }

        if (app.mUserMgr == null) {
            Log.e(TAG, "Users manager is null.");
        }

        // The adapter receives mainHandler and the user manager, and each of the three listeners
        // receives mUsersListView; the list is loaded and attached before onCreateUIInfo builds
        // the header.
        mUserAdapter = new UserAdapter(UserActivity.this, app, app.mUserMgr, mainHandler);
        mUserAdapter.setListener(
                new GetPhotoListener(this, mUsersListView),
                new GetParentShareListener(this, mUsersListView),
                new GetLastChatListener(this, mUsersListView, mUserAdapter));

        mUsersList = app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
        mUserAdapter.setUsersInfo(mUsersList);
        mUsersListView.setAdapter(mUserAdapter);

        onCreateUIInfo();

        // The tip is wanted when there are no items of any type, and also, below, when there are
        // no users.
        ArrayList<MyItem> allItems = app.mItemsMgr.GetAllItems(true, true, ItemsManager.GET_ITEMS_TYPE.GET_ALL);
        if (allItems == null || allItems.size() <= 0) {
            mBeNeedShowUserTip = true;
        }

        if (mUsersList == null || mUsersList.size() == 0) {
            mBeNeedShowUserTip = true;
            // clear lTipInfoLastShowTime in sp, so when the user delete all user,
            // it will refresh the tip info to the sp cache.
            // checked time is one week
            CacheFile.SetTipInfoLastShowTime(mActivity, System.currentTimeMillis() - Constants.USERTIP_SHOWTIME_SPAN);
        }

        // get the info of the screen
        DisplayMetrics metric = new DisplayMetrics();
        // Display metrics are stored through CacheFile; for example a 1080 by 1920 screen at
        // density 3.0 stores 1080, 1920, 3.0 and 480 dpi.
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int mWidthPixels = metric.widthPixels;  // screen width with pixel
        int mHeightPixels = metric.heightPixels;  // screen height with pixel
        float mDensity  = metric.density;  // the ratio of screen Dp to the standard Dpi
        int mDensityDpi = metric.densityDpi;  // screen density with dpi
        CacheFile.SaveDeviceDisplayInfo(this, mWidthPixels, mHeightPixels, mDensity, mDensityDpi);

        // The error receiver is registered before the link handling, so it is in place on every
        // path, including the early returns.
        RegisterErrorNotifyReceiver();

        // accept item if any
        MyLocalAccount localAccount = new MyLocalAccount();
        // A link in the launch intent is cached first, so it is kept even when the nickname screen
        // has to come first; HandleUnprocessedItems in onResume later reads the same caches.
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                SaveUnprocessedUri(this, uri);
                // The token is cached before the nickname test, so it survives the early return
                // below.
                String tokenFrom = UrlParse.ParseKeyword(uri, "token"); // get the token of other Client
                if (tokenFrom != null && !tokenFrom.isEmpty()) {
                    CacheFile.SetAccessTokenFrom(this, tokenFrom);
                }

                // If nickname is empty, there is not the account, so create the account first.
                if (localAccount.GetNickName(this).equals("")) {
                    if (!bNicknameShown) {
                        bNicknameShown = true;
                        // A nick in the link is handed to the nickname screen together with
                        // default set to true.
                        String strNicknameFrom = UrlParse.ParseKeyword(uri, "nick");
                        Intent nicknameIntent = new Intent();
                        if (strNicknameFrom != null && !strNicknameFrom.isEmpty()) {
                            nicknameIntent.putExtra("default", true);
                            nicknameIntent.putExtra("nickname", strNicknameFrom);
                        }
                        nicknameIntent.setClass(this, NicknameActivity.class);
                        startActivityForResult(nicknameIntent, Constants.USER);
                    }
                    // Returns before the GPS and Wi-Fi receivers are registered;
                    // REGIST_NETWORK_LISTENER registers them when the nickname screen reports
                    // result 11.
                    return;
                }

                // send the tokenFrom to service
                if (tokenFrom != null && !tokenFrom.isEmpty()) {
                    MainService.TransferUserInfo(this, app.mAccount.mAccessToken, tokenFrom,
                            app.mItemsMgr, app.mUserMgr, app.lTimeDiffWithServer);
                }
                if (!bAcceptShown && !bNicknameShown) {
                    StartAcceptActivity();
                }
                return;
            }
        }

        // No link in the intent: a missing nickname opens the nickname screen; otherwise the GPS
        // and Wi-Fi receivers, the GPS banner and the service restart are done here, the same work
        // REGIST_NETWORK_LISTENER does for the other paths.
        if (localAccount.GetNickName(this).equals("") && !bNicknameShown) {
            StartNicknameActivity();
        } else {
            mGpsStatusChangeReceiver = new GpsStatusChangeReceiver();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("android.location.PROVIDERS_CHANGED");
            lbm.registerReceiver(mGpsStatusChangeReceiver, filter1);
            mErrGpsLayout.show(app.mGpsStatus);

            mWifiStatusChangeRceiver = new WifiStatusChangeReciver();
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            lbm.registerReceiver(mWifiStatusChangeRceiver, filter2);

            app.mMainServiceMgr.Stop("UserActivity4");
            app.mMainServiceMgr.Start("UserActivity4");
        }
    }

    /**
     * The tip is shown on the first focus gain only, at step 0, and only if onCreate asked for it;
     * afterwards mBeFristWindowFocus stays false for this instance.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mBeFristWindowFocus)
		{
			if (mBeNeedShowUserTip) {
				mUserTipPopup.Show(mUserLayout,0);
			}
			mBeFristWindowFocus = false;
		}
	
    }

    /**
     * Stores a link for later processing. Ids starting with "l" go to the static location cache,
     * and other ids go to the URL cache and return true. Ids of fewer than 2 characters are dropped.
     */
    private boolean SaveUnprocessedUri(Context context, Uri uri) {
        if (uri != null) {
            List<String> lvIds = new ArrayList<String>();
            Map<String, String> urls = new HashMap<String, String>();
            String id = UrlParse.ParseUri(this, uri);
            if (id == null || id.isEmpty() || id.length() < 2) {
            } else if (id.substring(0, 1).equals("l")) {
                lvIds.add(id);
                CacheFile.SetUnprocessedStaticLocationIds(context, lvIds);
            } else {
                urls.put(id, uri.toString());
                CacheFile.SetUnprocessedUrls(context, urls);
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onResume with the application's unprocessed-item database. Pending static
     * location ids take priority: they are processed on the worker thread and the accept screen is
     * not started in that call, even if shares, requests or URLs also wait. Otherwise any pending
     * share, request or URL opens the accept screen when neither guard is set; for example 2 URLs,
     * 1 share and no static ids give iItems 3 and start AcceptActivity.
     */
    public void HandleUnprocessedItems(Context context, UnprocessedItemDB unprocessedItemDB) {
        if (unprocessedItemDB != null) {
            List<Share> shares = new ArrayList<Share>();
            unprocessedItemDB.GetAllUnprocessedShare(shares, true);

            List<Request> requests = new ArrayList<Request>();
            unprocessedItemDB.GetAllUnprocessedRequest(requests, true);

            Map<String, String> urls = CacheFile.GetUnprocessedUrls(context, Typedef.URL_TYPE.URL_ALL);

            List<String> staticLocIds = new ArrayList<String>();
            staticLocIds.addAll(CacheFile.GetUnprocessedStaticLocationIds(context));

            int iItems = urls.size() + shares.size() + requests.size();
            int iStaticLoc = staticLocIds.size();

            if (iStaticLoc > 0) {
                // The runnable copies the cached static id list in its constructor, so ids cached
                // after this point are handled only by a later run.
                ProcessStaticLocRunnable getInfoRunnable = new ProcessStaticLocRunnable();

                // The worker thread is created on first need and shared with the profile update in
                // onActivityResult; onDestroy quits its looper. Posting here keeps the server
                // calls in ProcessStaticLocRunnable off the UI thread.
                if (mThreadHandler == null) {
                    HandlerThread thread = new HandlerThread("accept_staticloc");
                    app.mLogPrinter.P("user", "new HandlerThread_accept_staticloc");
                    thread.start();

                    mThreadHandler = new Handler(thread.getLooper());
                }
                mThreadHandler.post(getInfoRunnable);
            } else {
                if (iItems > 0) {
                    if (!bAcceptShown) {
                        if (!bNicknameShown) {
                            StartAcceptActivity();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads plain text from the clipboard, through the newer ClipboardManager on API 11 and above
     * or the older text one below, extracts URLs and keeps those for which ParseUri yields an id.
     * If at least one id is found and neither guarded screen is pending, the user is asked and
     * true is returned; either dialog button clears the clipboard. In every other case the method
     * returns false without touching the clipboard.
     */
    public boolean ProcessClipboard() {
        String strText = null;
        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager.getPrimaryClipDescription() != null &&
                    clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData cd = clipboardManager.getPrimaryClip();
                // Only the first item of the primary clip is read.
                ClipData.Item item = cd.getItemAt(0);
                if (item != null && item.getText() != null) {
                    strText = item.getText().toString();
                }
            }
        } else {
            android.text.ClipboardManager clipboardManager =
                    (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager.hasText()) {
                strText = clipboardManager.getText().toString();
            }
        }

        // Declared final because the dialog's OK handler edits it after this method has returned.
        final Map<String, String> idAndUrl = new HashMap<String, String>();
        if (strText != null) {
            Set<String> urlsFromClipboard = UrlParse.GetUrlsFromString(strText);
            final List<String> strIds = new ArrayList<String>();
            if (urlsFromClipboard != null) {
                List<String> urls = new ArrayList<String>(urlsFromClipboard);
                for (int i = 0; i < urls.size(); i++) {
                    Uri uri = Uri.parse(urls.get(i));
                    String id = UrlParse.ParseUri(this, uri);
                    if (id == null || id.isEmpty()) {
                    } else {
                        strIds.add(id);
                        idAndUrl.put(id, uri.toString());
                    }
                }
            }

            if (strIds.size() > 0) {
            	
            	if (!bAcceptShown) {
            		if (!bNicknameShown) {		
            			AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            // On OK the ids are sorted as SaveUnprocessedUri does: ids
		                            // shorter than two characters are dropped, ids starting with
		                            // "l" move to the static list, and the rest stay in idAndUrl
		                            // as URLs. For example "lA1" and "q9" give one static id and
		                            // one URL; both caches are written before the accept screen
		                            // starts.
		                            List<String> lvStaticLocId = new ArrayList<String>();
		                            for (int i = 0; i < strIds.size(); i++) {
		                                String strId = strIds.get(i);
		                                if (strId == null || strId.isEmpty() || strId.length() < 2) {
		                                    if (strId != null) {
		                                        idAndUrl.remove(strId);
		                                    }
		                                } else if (strId.substring(0, 1).equals("l")) {
		                                    lvStaticLocId.add(strId);
		                                    idAndUrl.remove(strId);
		                                }
		                            }
		
		                            // onResume calls ProcessClipboard every time, so emptying the
		                            // clipboard here keeps the same links from being offered
		                            // again.
		                            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		                            clipboardManager.setText(null); // clean clip board
		                            CacheFile.SetUnprocessedStaticLocationIds(UserActivity.this, lvStaticLocId);
		                            CacheFile.SetUnprocessedUrls(UserActivity.this, idAndUrl);
		                            StartAcceptActivity();
		                        }
		                    });
		
		                    builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		                            clipboardManager.setText(null); // clean clip board
		                        }
		                    });
		                    builder.setMessage(R.string.urls_note);
		                    builder.create().show();
		                    return true;
            				
        				}
        			}  
            	}
            }
        return false;
    }

    private void UnregisterProcessIntentReceiver() {
        if (mIntentReceiver != null) {
            lbm.unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
    }

    /**
     * Lives from onResume to onPause, listening for the process.share and process.request actions.
     */
    private void RegisterProcessIntentReceiver() {
        if (mIntentReceiver == null) {
            mIntentReceiver = new ProcessIntentReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.process.share");
            filter.addAction("android.intent.action.process.request");
            lbm.registerReceiver(mIntentReceiver, filter);
        }
    }

    private void UnregisterErrorNotifyReceiver() {
        if (mErrorNotifyReceiver != null) {
            lbm.unregisterReceiver(mErrorNotifyReceiver);
            mErrorNotifyReceiver = null;
        }
    }

    /**
     * Registered once in onCreate and removed in onDestroy; the null check makes a repeated call
     * do nothing.
     */
    private void RegisterErrorNotifyReceiver() {
        if (mErrorNotifyReceiver == null) {
            mErrorNotifyReceiver = new ErrorNotityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.serverError");
            filter.addAction("android.intent.action.serverSuccess");
            filter.addAction("android.intent.action.gpschanged");
            filter.addAction("android.intent.action.wifichanged");
            filter.addAction("android.intent.action.networkchanged");
            filter.addAction("android.intent.action.show.datalink");
            lbm.registerReceiver(mErrorNotifyReceiver, filter);
        }
    }

    /**
     * The accept screen sets bAcceptShown. It is cleared only by result ACCEPT or flag 13, which
     * prevents duplicate accept screens.
     */
    private void StartAcceptActivity() {
        bAcceptShown = true;
        Intent newIntent = new Intent();
        newIntent.putExtra("flag", 12);
        newIntent.setClass(UserActivity.this, AcceptActivity.class);
        startActivityForResult(newIntent, Constants.USER);
    }

    /**
     * Setting bNicknameShown before starting blocks every guarded accept start until result code
     * 11 or flag 11 clears it.
     */
    private void StartNicknameActivity() {
        bNicknameShown = true;
        Intent nicknameIntent = new Intent();
        nicknameIntent.setClass(UserActivity.this, NicknameActivity.class);
        startActivityForResult(nicknameIntent, Constants.USER);
    }

    /**
     * Compares clipboard URLs with the set saved last time. Equal sizes with every URL present
     * counts as already processed and leaves the cache alone; any other case saves the new set and
     * returns false, so saved {a, b} against {a, c} stores {a, c}.
     */
    private boolean CheckIfProcessed(Set<String> urlsFromClipboard) {
        Set<String> lastProcessedUrls = CacheFile.GetLastProcessedUrlFromClipboard(this);
        if (lastProcessedUrls.size() == urlsFromClipboard.size()) {
            Iterator<String> iter = urlsFromClipboard.iterator();
            while (iter.hasNext()) {
                if (!lastProcessedUrls.contains(iter.next())) {
                    CacheFile.SetLastProcessedUrlFromClipboard(this, new ArrayList<String>(urlsFromClipboard));
                    return false;
                }
            }
            return true;
        } else {
            CacheFile.SetLastProcessedUrlFromClipboard(this, new ArrayList<String>(urlsFromClipboard));
            return false;
        }
    }
    public UserActivity getActivity() {
        return mActivity;
    }

    /**
     * Request codes: USER for general child screens, 19 for share screens started with a
     * preselected friend (send via id), START_APP for sending through another app, and
     * USER_ADD_FRIEND for adding a friend. The result codes choose the follow-up action.
     */
    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent data)
    {
        if (iRequestCode == Constants.USER && iResultCode == Constants.SHARE) {
            ResetAdapter();
            StartSendTask(data, Sending.SEND_TYPE.SHARE, false);
        }
        else if (iRequestCode == 19 && iResultCode == Constants.SHARE) {
            ResetAdapter();
            StartSendTask(data, Sending.SEND_TYPE.SHARE, true);
        }
        else if (iRequestCode == Constants.USER && iResultCode == Constants.SELECT_FRIEND) {
            ResetAdapter();
            StartSendTask(data, Sending.SEND_TYPE.REQUEST, false);
        }
        else if (iRequestCode == Constants.START_APP) {
            ResetAdapter();
            if (mSend != null) {
                mSend.SendViaAppDone();
            }
        }
        else if (iRequestCode == Constants.USER && iResultCode == Constants.SETTING_ACTIVITY) {
            ResetAdapter();
            if (data != null) {
                Bundle extraData = data.getExtras();
                if (extraData != null && extraData.getBoolean("SettingSaved")) {
                    // load account info to init settingPopWindow
                    mMoreSettingPopup.LoadAccountInfo();

                    boolean bNicknameChanged = false;
                    boolean bPhotoChanged = false;

                    if (extraData.containsKey("NicknameSaved")) {
                        bNicknameChanged = extraData.getBoolean("NicknameSaved", false);
                    }
                    if (extraData.containsKey("PhotoSaved")) {
                        bPhotoChanged = extraData.getBoolean("PhotoSaved", false);
                    }

                    MyLocalAccount localAccount = new MyLocalAccount();
                    if (bNicknameChanged) {
                        String nickname = localAccount.GetNickName(this);
                        if (nickname != null && !nickname.isEmpty()) {
                            mMyPosHeaderView.setText(nickname);
                        }
                    }

                    if (bPhotoChanged) {
                        setMyPhoto();
                    }

                    if (bNicknameChanged || bPhotoChanged) {
                        // update user info only when nick name or user photo changed
                        final boolean bImgChanged = bPhotoChanged;
                        if (app.mAccount != null) {
                            if (mThreadHandler == null) {
                                HandlerThread thread = new HandlerThread("update_user");
                                app.mLogPrinter.P("user", "new HandlerThread_update_user");
                                thread.start();

                                mThreadHandler = new Handler(thread.getLooper());
                            }

                            // The runnable reloads the account from local storage into
                            // app.mAccount and calls Update only if that load succeeds; the photo
                            // path is sent only when the photo changed and is null otherwise.
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    if (app.mAccount != null) {
                                        UserAPI userAPI = new UserAPI(CacheFile.GetServiceAdress(),
                                                app.lTimeDiffWithServer);
                                        String strPhotoPath = null;
                                        if (bImgChanged) {
                                            strPhotoPath = MyLocalAccount.GetPhotoPath(getApplicationContext());
                                        }
                                        MyLocalAccount localAccount = new MyLocalAccount();
                                        if (localAccount.GetAccountInfo(UserActivity.this,app.mAccount, null)) {
                                            userAPI.Update(app.mAccount.mAccessToken, app.mAccount.mUserNickName, strPhotoPath, app.mAccount);
                                        }
                                    }
                                }
                            };

                            mThreadHandler.post(run);
                        }
                    }
                }
            }
        } else if (iRequestCode == Constants.USER && iResultCode == 11) {
            ResetAdapter();
            bNicknameShown = false;
            MyLocalAccount localAccount = new MyLocalAccount();
            String nickname = localAccount.GetNickName(this);
            if (nickname != null && !nickname.isEmpty()) {
                mMyPosHeaderView.setText(nickname);
            }
            mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);
        } else if (iRequestCode == Constants.USER && iResultCode == Constants.ACCEPT) {
            ResetAdapter();
            bAcceptShown = false;
            mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);
        } else if (iRequestCode == Constants.USER && iResultCode == 18) {
            ResetAdapter();
            mCurChatUserID = "";
        } else if (iRequestCode == Constants.USER && iResultCode == 22) {
            ResetAdapter();
            StartSendTask(data, Sending.SEND_TYPE.STATIC_LOC, false);
        } else if (iRequestCode == 19 && iResultCode == 22) {
            ResetAdapter();
            StartSendTask(data, Sending.SEND_TYPE.STATIC_LOC, true);
        } else if (iRequestCode == Constants.USER && iResultCode == 19) {
            ResetAdapter();
            if (data != null) {
                boolean ifChanged = data.getBooleanExtra("changed", false);
                if (ifChanged) {
                    String shareId = data.getStringExtra("shareId");
                    final Share share = app.mItemsMgr.GetShareFromShareID(shareId);
                    if (share != null) {
                        double dLat = data.getDoubleExtra("latitude", 360);
                        double dLon = data.getDoubleExtra("longitude", 360);
                        String des = data.getStringExtra("destination");
                        String strAddr = data.getStringExtra("destination_addr");
                        int iExpireTime = data.getIntExtra("share_time", 0);
                        if (iExpireTime > 0) {
                            share.mExpireTime = iExpireTime;
                            share.mDestAddr = strAddr;
                            share.mDestName = des;
                            share.mDestPt.dGeoPtLon = dLon;
                            share.mDestPt.dGeoPtLat = dLat;
                            app.mItemsMgr.UpdateOneShareToServer(share, new ItemsManager.UpdateOneShareOfServerListener() {
                                @Override
                                public void onReceiveUpdateShareStatus(int error, String strShareID) {
                                }
                            });
                        }
                    }
                }
            }
        } else if (iRequestCode == Constants.USER_ADD_FRIEND && iResultCode == Constants.SELECT_FRIEND) {
            ResetAdapter();
            StartSendTask(data, Sending.SEND_TYPE.ADD_FRIEND, false);
        }
    }

    private void ResetAdapter() {
        if (mUserAdapter != null) {
        }
    }

    /**
     * Sends only when the result reports that an app was chosen (app_selected); the type picks the
     * Sending method, bSendViaId is passed through, and the second argument is true in every case.
     * A null Intent sends nothing.
     */
    private void StartSendTask(Intent data, Sending.SEND_TYPE type, boolean bSendViaId) {
        if (data != null) {
            Bundle extraData = data.getExtras();
            boolean bHasAppSelected = extraData.getBoolean("app_selected");
            if (bHasAppSelected) {
                switch (type) {
                    case SHARE:
                        mSend.SendShare(bSendViaId, true);
                        break;
                    case STATIC_LOC:
                        mSend.SendStaticLoc(bSendViaId, true);
                        break;
                    case REQUEST:
                        mSend.SendRequest(bSendViaId, true);
                        break;
                    case ADD_FRIEND:
                        mSend.SendAddFriend(bSendViaId, true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both action items toggle their popup anchored on the menu item's view; any other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_more: {
                View menuItemView = findViewById(R.id.action_more); // 设置按钮
                mMoreSettingPopup.Show(menuItemView, !mMoreSettingPopup.IsShow());
                break;
            }

            case R.id.action_share:
            {
                View view = findViewById(R.id.action_share);     // 分享按钮
                mCreatePopup.Show(view, !mCreatePopup.IsShow());
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates R.menu.main, which supplies the action_more and action_share views used as popup
     * anchors.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    /**
     * While the tip popup shows, every key is reported unhandled and not passed to the superclass.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mUserTipPopup != null && mUserTipPopup.IsShowing())
			return false;
		
		return super.onKeyDown(keyCode, event);

	}

    /**
     * A showing tip popup swallows every key. Otherwise the first back down event moves the whole
     * task to the background instead of finishing this activity. Other events reach the superclass
     * unless a forced update prompt is showing, in which case they are consumed with no action; a
     * first menu down event also toggles the settings popup before being passed on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
		if (mUserTipPopup != null && mUserTipPopup.IsShowing())
			return false;

        boolean ret = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                // when forceGrade, the user can not do anything unless accept to update
                if (updatePopup != null && updatePopup.IsShown() && bForceGrade)
                    return ret;

                // go to setting
                View menuItemView = findViewById(R.id.action_more);
                if (menuItemView != null) {
                    mMoreSettingPopup.Show(menuItemView, !mMoreSettingPopup.IsShow());
                }
            }
            else if (updatePopup != null && updatePopup.IsShown() && bForceGrade)
                return ret;

            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    /**
     * Unregisters any earlier receiver first, so calling this on every onResume never leaves two
     * registered. onStop removes it, so item broadcasts are missed while stopped, and onResume
     * reloads the list to catch up.
     */
    private void RegisterRefreshItemReceiver() {
        UnregistRefreshItemReceiver();
        mReceiver = new RefreshItemsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.force.upgrade");
        filter.addAction("android.intent.action.refreshItems.user.myself");
        filter.addAction("android.intent.action.refreshItems.user");
        filter.addAction("android.intent.action.showLocation.user");
        filter.addAction("android.intent.action.refreshStatus.user");
        filter.addAction("android.intent.action.handlemsg");
        lbm.registerReceiver(mReceiver, filter);
    }

    private void UnregistRefreshItemReceiver() {
        if (mReceiver != null) {
            lbm.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        UnregistRefreshItemReceiver();
    }

    /**
     * Location updates and pending reverse-geocode tasks stop while the screen is hidden; onResume
     * registers the listener and requests addresses again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        app.mLocator.UnRegisterMyLocationListener(TAG);
        myMapSearchUtility.ClearReverseGeoTask();

        UnregisterProcessIntentReceiver();
    }

    /**
     * Runs in a fixed order: users are reloaded and receivers registered, then the update prompt
     * is settled. A forced prompt or a running download is reshown and the method returns early,
     * skipping links, location and list work. Otherwise an update check may start, the banners are
     * refreshed, clipboard and cached links are processed, location listening resumes, and
     * addresses are requested before the route summary and popups are redrawn.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        mUsersList = app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
        mUserAdapter.setUsersInfo(mUsersList);
        mUserAdapter.notifyDataSetChanged();

        RegisterProcessIntentReceiver();

        // 确保能接受到数据库变化的消息
        RegisterRefreshItemReceiver();

        // when update info dialog show, no any process unless ignore
        if (updatePopup != null && updatePopup.IsShown() && bForceGrade) {
            // With a forced prompt up, only the prompt is shown again and nothing else in this
            // activity resumes.
            updatePopup.Show(this);
            return;
        } else if (updatePopup != null && updatePopup.IsDownLoading()) {
            updatePopup.ShowDownLoadDialog();
            return;
        }

        // A non-forced prompt left from before is dismissed; a fresh check decides whether to show
        // a new one.
        if (updatePopup != null) {
            updatePopup.Dismiss();
        }
        updatePopup = null;

        long curTime = System.currentTimeMillis();
        if (curTime > CacheFile.GetUpdateTime(this)) {
            final PackageInfo appInfo = VersionManager.GetPackageInfo(this);
            if (appInfo == null) {
                return;
            }
            VersionManager.CheckUpgrade(this, appInfo, new VersionManager.CheckUpdateListener() {
                @Override
                public void OnNewVersion(final AppVersion appVer) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The force flag is cleared before the check time is recorded; a
                            // forced version below sets the flag again and resets the time to 0.
                            CacheFile.SetIfForceUpdate(UserActivity.this, false);
                            CacheFile.SetUpdateTime(UserActivity.this, System.currentTimeMillis());
                            if (appVer != null) {
                                // if this version has ignored by user, do not let the updatePopup show up
                                if (!IfShowUpdatePopup(appVer.versionCode)) {
                                    return;
                                }
                                if (appVer.forceUpgradeBefore >= appInfo.versionCode) {
                                    bForceGrade = true;
                                    CacheFile.SetUpdateTime(UserActivity.this, 0); // check update now
                                    CacheFile.SetIfForceUpdate(UserActivity.this, bForceGrade);
                                }
                                if (updatePopup == null)
                                    updatePopup = new UpdatePopup(UserActivity.this, appVer, true, bForceGrade);
                                if (!updatePopup.IsShown())
                                    updatePopup.Show(UserActivity.this);
                            }
                        }
                    });
                }
            });
        }

        // Both status messages are posted so Wi-Fi and GPS changes made while paused are shown.
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(HANDLERMSG_WIFI_CHANGED);
            mainHandler.sendEmptyMessage(HANDLERMSG_GPS_CHANGED);
        }

        ProcessClipboard();
        HandleUnprocessedItems(this, app.mUnProcessItemDB);

        app.mLocator.RegisterMyLocationListener(TAG, mLocListener);

        mainHandler.sendEmptyMessage(REFRESH_USER_LIST);

        // The header address is used only if the last fix, stored as text in yyyy-MM-dd HH:mm:ss,
        // is at most 10 minutes old; a fix 11 minutes back gives 660000 ms, above 600000, so
        // "locating" shows. With no time or a parse failure update_date stays at now, the period
        // is about 0 and the address is used.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date update_date = new Date();
        try {
            if (app.mMyLocation != null && app.mMyLocation.time != null) {
                update_date = dateformat.parse(app.mMyLocation.time);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        boolean bAddrAvailable = true;
        if (update_date != null) {
            long period = System.currentTimeMillis() - update_date.getTime();
            if (period > 10 * 60 * 1000) {
                bAddrAvailable = false;
            }
        }
        if (bAddrAvailable) {
            // Here the plain address is used; the address with accuracy suffix is shown only
            // through SET_POSITION_INFO.
            setMyPositionInfo(app.mMyLocation.addrStr);
        } else {
            setMyPositionInfo(null);
        }

        // Each friend with a current location point gets an address request; SearchUserAddr
        // throttles these per user id.
        if (mUsersList != null) {
            for (int i = 0; i < mUsersList.size(); i++) {
                UserInfo userInfo = mUsersList.get(i);
                if (userInfo != null && userInfo.user != null && userInfo.share != null && userInfo.share.mCurLocPt != null) {
                    SearchUserAddr(userInfo.user.mUserID, userInfo.share.mCurLocPt, (int)userInfo.share.mLocationRadius);
                }
            }
        }

        OnCreateRouteInfo();

        // Popups that were open before the pause are dismissed and shown again on the current
        // anchors.
        ReshowPopup();
    }

    /**
     * A pending forced upgrade resets the check time to 0 so the next launch checks at once, then
     * the flag is cleared. Receivers, the chat notification, the location listener, the adapter
     * and the worker looper are released, lbm is nulled, and ExitApplication closes its tracked
     * activities before the superclass runs.
     */
    @Override
    protected void onDestroy()
    {
        // when the activity has destroied, then set FORCE to ignore
        if (CacheFile.GetIfForceUpdate(this)) {
            CacheFile.SetUpdateTime(this, 0); // check update now
        }
        CacheFile.SetIfForceUpdate(this, false);

        if (mGpsStatusChangeReceiver != null) lbm.unregisterReceiver(mGpsStatusChangeReceiver);
        if (mWifiStatusChangeRceiver != null) lbm.unregisterReceiver(mWifiStatusChangeRceiver);
        UnregisterErrorNotifyReceiver();

        UnregisterProcessIntentReceiver();

        MyNotification.CancelNotification(this);

        if (app.mLocator != null) {
            app.mLocator.UnRegisterMyLocationListener(TAG);
        }

        if (mUserAdapter != null) {
            mUserAdapter.Release();
        }

        if (mThreadHandler != null) {
            mThreadHandler.getLooper().quit();
        }

        if (lbm != null) {
            lbm = null;
        }

        ExitApplication.getInstance().exitActivities();
        super.onDestroy();
    }

    /**
     * Looks up the header views once and keeps them in fields, so REFRESH_MYINFO can call this
     * again; each call reloads the photo and nickname, resets the address to "locating" and writes
     * the speed from app.mMyLocation. Missing views are only logged.
     */
    public void onCreateUIInfo()
    {
        // My photo
        if (mMyPhotoImgView == null) {
            mMyPhotoImgView = (ImageView) findViewById(R.id.imgview_myphoto);
        }
        if (mMyPhotoImgView == null) {
            Log.e(TAG, "My photo view not found.");
        }
        setMyPhoto();

        // My position name
        if (mMyPosHeaderView == null) {
            mMyPosHeaderView = (TextView) findViewById(R.id.txtview_mypos_header);
        }
        if (mMyPosHeaderView == null) {
            Log.e(TAG, "My pos header view not found.");
        } else {
            MyLocalAccount localAccount = new MyLocalAccount();
            String nickname = localAccount.GetNickName(this);
            if (nickname != null && !nickname.isEmpty()) {
                mMyPosHeaderView.setText(nickname);
            }
        }

        // My position info
        if (mMyInfoTextView == null) {
            mMyInfoTextView = (TextView) findViewById(R.id.textview_myinfo);
        }
        if (mMyInfoTextView == null) {
            Log.e(TAG, "My info view not found.");
        }
        setMyPositionInfo(null);

        // my speed
        if (mMySpeedTextView == null) {
            mMySpeedTextView = (TextView) findViewById(R.id.txtview_speed);
        }
        if (mMySpeedTextView == null) {
            Log.e(TAG, "My speed text view not found.");
        }
        setMySpeed(app.mMyLocation.speed);

        // layout of my info
        if (mMyInfoLayout == null) {
            mMyInfoLayout = (LinearLayout) findViewById(R.id.layout_myinfo);
        }

        if (mMyInfoLayout == null) {
            Log.e(TAG, "My info layout not found.");
        }

        // A new click listener replaces the previous one on each call; it opens MyLocationActivity
        // with a slide-in animation.
        mMyInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentChat = new Intent(UserActivity.this, MyLocationActivity.class);
                startActivity(intentChat);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    /**
     * A null or recycled photo leaves the current image in place. That is why
     * REGIST_NETWORK_LISTENER clears the view first.
     */
    public void setMyPhoto() {
        Bitmap img = MyLocalAccount.GetPhoto(this);
        if (img != null && !img.isRecycled()) {
            mMyPhotoImgView.setImageBitmap(img);
        }
    }

    /**
     * Null or empty input shows the "locating" string, which is how stale fixes and a closed Wi-Fi
     * state are shown.
     */
    public void setMyPositionInfo(String strInfo) {
        if (strInfo != null && !strInfo.isEmpty()) {
            mMyInfoTextView.setText(strInfo);
        } else {
            mMyInfoTextView.setText(getResources().getString(R.string.locating));
        }
    }

    /**
     * Same one-decimal format as the list rows, so 0 shows as 0.0 followed by the unit.
     */
    public void setMySpeed(float fSpeed) {
        mMySpeedTextView.setText(String.format("%1.1f", fSpeed) + getResources().getString(R.string.Speed_unit));
    }

    /**
     * Fills the route summary from the route cache: hidden for Type_None, otherwise shows the
     * destination name and a car, bus or walk icon. Another route type keeps whatever icon the
     * view already had.
     */
    public void OnCreateRouteInfo() {
        if (mRouteSumLayout == null) {
            mRouteSumLayout = (LinearLayout) findViewById(R.id.layout_route_sum);
        }

        MapRouteCacheManager manager = app.mRouteCacheMgr;
        MapRouteCacheManager.RouteType routeType = manager.GetSelectedRouteType();
        if (routeType == MapRouteCacheManager.RouteType.Type_None) {
            mRouteSumLayout.setVisibility(View.GONE);
        } else {
            ImageView imageViewRouteType = (ImageView)findViewById(R.id.imageview_route_type);
            TextView textViewTo = (TextView)findViewById(R.id.textview_route_to);

            if (manager.mFromLoc != null) {
            }
            if (manager.mToLoc != null) {
                textViewTo.setText(manager.mToLoc.name);
            }

            if (routeType == MapRouteCacheManager.RouteType.Type_Driving) {
                imageViewRouteType.setImageDrawable(getResources().getDrawable(R.drawable.car_active));
            } else if (routeType == MapRouteCacheManager.RouteType.Type_Transit) {
                imageViewRouteType.setImageDrawable(getResources().getDrawable(R.drawable.bus_active));
            } else if (routeType == MapRouteCacheManager.RouteType.Type_Walking) {
                imageViewRouteType.setImageDrawable(getResources().getDrawable(R.drawable.walk_active));
            }
            mRouteSumLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles a relaunch of this activity. A VIEW link is cached as in onCreate and opens the
     * accept screen only for a non-static id when neither guard is set; other intents may carry
     * flag 11 or 13 and then refresh unread badges. Afterwards any guard that is still set starts
     * its screen again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();

            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // False for static "l" ids and unreadable links; cached static ids are picked
                    // up by HandleUnprocessedItems in the onResume that follows.
                    boolean bShowAccept = SaveUnprocessedUri(this, uri);
                    String token = UrlParse.ParseKeyword(uri, "token");
                    if (token != null && !token.isEmpty()) {
                        // Without an account yet the token is kept, as in onCreate, and the
                        // service transfers it after its login.
                        if (app.mAccount != null)
                            MainService.TransferUserInfo(this, app.mAccount.mAccessToken, token, app.mItemsMgr, app.mUserMgr, app.lTimeDiffWithServer);
                        else
                            CacheFile.SetAccessTokenFrom(this, token);
                    }
                    if (bShowAccept) {
                        if (!bAcceptShown) {
                            if (!bNicknameShown) {
                                StartAcceptActivity();
                            }
                        }
                    }
                }
            }
            else {
                int iFlag = intent.getIntExtra("flag", 0);
                // Flag 11 matches result code 11 in onActivityResult, the nickname flow finishing.
                // Flag 13 matches result code ACCEPT, the accept flow finishing.
                if (iFlag == 11) {
                    ResetAdapter();
                    bNicknameShown = false;
                    MyLocalAccount localAccount = new MyLocalAccount();
                    String nickname = localAccount.GetNickName(this);
                    if (nickname != null && !nickname.isEmpty()) {
                        mMyPosHeaderView.setText(nickname);
                    }
                    mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);
                }

                if (iFlag == 13) {
                    ResetAdapter();
                    bAcceptShown = false;
                    mainHandler.sendEmptyMessage(REGIST_NETWORK_LISTENER);
                }

                // With exactly one user holding unread messages, only that user's badge views,
                // tagged userId_newMsg and userId_sysMsg, are updated; with several the whole list
                // is redrawn. Chat count wins over system messages: 2 chat and 1 system shows "2"
                // and hides the system badge.
                Map<String, Integer> users = new HashMap<String, Integer>();
                app.mUserMgr.GetHasUnReadMsgUserMap(users);

                if (users.size() > 0) {
                    if (users.size() == 1) {
                        try {
                            String userId = users.keySet().toArray()[0].toString();
                            final User user = app.mUserMgr.GetUserFromID(userId);
                            // onNewIntent runs on the UI thread, so runOnUiThread executes this at
                            // once.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Integer nMsgNum = user.mUnReadChatMsgNum;
                                    Integer nSysMsg = user.mUnReadSysMsgNum;
                                    if (nMsgNum == null)
                                        nMsgNum = 0;
                                    if (nSysMsg == null)
                                        nSysMsg = 0;
                                    TextView TxtNewMsg;
                                    TextView TxtSysMsg;
                                    try {
                                        TxtNewMsg = (TextView) mUsersListView.findViewWithTag(user.mUserID + "_newMsg");
                                        TxtSysMsg = (TextView) mUsersListView.findViewWithTag(user.mUserID + "_sysMsg");
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    if (nMsgNum > 0) {
                                        TxtNewMsg.setText(String.valueOf(nMsgNum));
                                        TxtNewMsg.setVisibility(View.VISIBLE);
                                        TxtSysMsg.setVisibility(View.GONE);
                                    } else if (nSysMsg > 0) {
                                        TxtNewMsg.setVisibility(View.GONE);
                                        TxtSysMsg.setVisibility(View.VISIBLE);
                                    } else {
                                        TxtSysMsg.setVisibility(View.GONE);
                                        TxtNewMsg.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mUserAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Any guard still set restarts its screen here, including one the VIEW branch above has
        // just set.
        if (bNicknameShown) {
            StartNicknameActivity();
        }

        if (bAcceptShown) {
            StartAcceptActivity();
        }
    }

    /**
     * Decides how a received chat message is shown. From the open chat user it broadcasts
     * updatechateui when the map screen is shown and not in the background, and if the app is
     * visible it stops there. While a different chat is open, non-info messages become an in-app
     * notify broadcast of "nickname: text", and a visible app stops there. In the remaining cases
     * the sender's badges and the list are refreshed when the main activity is shown and not in
     * the background.
     */
    private void UpdateNotificationOfChat(final String strRecvID, String strRecvMsg, int iMsgType) {
        Context context = getApplicationContext();
        boolean bMapActivityShow = BaseActivity.IsMapActivityShown(context);
        boolean bBackGround = BaseActivity.IsBackground(context);
        boolean bNotify = true;
        boolean bAppShowing = isApplicationShowing("com.dratedor.yijian", context);
        if (bAppShowing) {
            if (strRecvID.equals(mCurChatUserID)) {
                if (bMapActivityShow && !bBackGround) {
                    UpdateChatUI();
                }
                return;
            } else {
                if (!mCurChatUserID.isEmpty()) {
                    bNotify = false; // if not in chat list, no notify
                }
            }
        } else {
            if (strRecvID.equals(mCurChatUserID)) {
                if (bMapActivityShow && !bBackGround) {
                    UpdateChatUI();
                }
            } else {
                if (!mCurChatUserID.isEmpty()) {
                    bNotify = false; // if not in chat list, no notify
                }
            }
        }

        User user = app.mUserMgr.GetUserFromID(strRecvID);
        String strNickName;
        if (user != null && !user.mUserNickName.isEmpty()) {
            strNickName = user.mUserNickName;
        } else {
            // A user without a nickname is named from its id, so id 42 becomes UserID_42.
            strNickName = "UserID_";
            strNickName += strRecvID;
        }

        if (!bNotify) {
            if (iMsgType != ChatMessage.MSG_TYPE_INFO) {
                final String strNotify = strNickName + ": " + strRecvMsg;
                NotifyChatUI(strNotify);
            }

            if (bAppShowing) {
                return;
            }
        }
        
        // The badge update runs through runOnUiThread and then reloads the full user list into the
        // adapter.
        if (BaseActivity.IsMainActivityShown(context) && !bBackGround) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView loc = (TextView)mUsersListView.findViewWithTag(strRecvID + "_newMsg");
                    TextView sysMsg = (TextView)mUsersListView.findViewWithTag(strRecvID + "_sysMsg");

                    if (loc != null && sysMsg != null) {
                        if (user.mUnReadChatMsgNum > 0) {
                            loc.setText(String.valueOf(user.mUnReadChatMsgNum));
                            loc.setVisibility(View.VISIBLE);
                            sysMsg.setVisibility(View.GONE);
                        } else if (user.mUnReadSysMsgNum > 0) {
                            loc.setVisibility(View.GONE);
                            sysMsg.setVisibility(View.VISIBLE);
                        } else {
                            loc.setVisibility(View.GONE);
                            sysMsg.setVisibility(View.GONE);
                        }
                        loc.invalidate();
                        sysMsg.invalidate();
                    }

                    mUsersList = app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
                    mUserAdapter.setUsersInfo(mUsersList);
                    mUserAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Scans running processes for one named exactly packageName; the first match decides, and only
     * VISIBLE or FOREGROUND importance counts as showing. A null service or process list gives
     * false.
     */
    public boolean isApplicationShowing(String packageName, Context context) {
        boolean result = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) {
            Log.e(TAG, "Active service not found.");
            return result;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();

        if (null != appProcesses) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {
                if (!runningAppProcessInfo.processName.equals(packageName)) {
                    continue;
                }

                int status = runningAppProcessInfo.importance;

                if (status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                        || status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    result = true;
                }
                break;
            }
            return result;
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Redraws every open popup on its current anchor: the send helper reshows itself, the create
     * and settings popups are dismissed and shown again, and the tip is hidden and shown at its
     * saved step.
     */
    public void ReshowPopup() {
		mUserLayout = (LinearLayout) findViewById(R.id.layout_user);
		View menuItemShareView = findViewById(R.id.action_share);    
    	View menuItemView = findViewById(R.id.action_more);

    	if (mSend.IsShow()) {
    		mSend.ReShow(this);
    	}

        if (mCreatePopup != null && mCreatePopup.IsShow()) {
            // hide the pop first, then show the pop
            mCreatePopup.Dismiss();
            mCreatePopup.Show(menuItemShareView, true);
        }

        if (mMoreSettingPopup != null && mMoreSettingPopup.IsShow()) {
            mMoreSettingPopup.Dismiss();
            mMoreSettingPopup.Show(menuItemView, true);
        }

        if (mUserTipPopup != null && mUserTipPopup.IsShowing()) {
            mUserTipPopup.Hidden();
            mUserTipPopup.Show(mUserLayout, mUserTipPopup.GetStep());
        }
    }

    /**
     * This callback runs only when the activity handles the configuration change itself instead of
     * being recreated, so open popups are re-anchored here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ReshowPopup();
    }

    /**
     * The item's Intent must carry userId and nickName. Ids 1, 2 and 5 call StopCommunicate, 3 and
     * 7 open the share or static location screen with the friend preselected, 4 sends a request, 6
     * deletes an unactivated user, 8 opens notify settings and 9 edits a share. Every path returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = item.getIntent();
        String userId = intent.getStringExtra("userId");
        String nickName = intent.getStringExtra("nickName");
        switch (item.getItemId()) {
            case 1:
                mUserAdapter.StopCommunicate(userId, MenuItemCompat.getActionView(item), nickName);
                break;
            case 2:
            case 5:
                mUserAdapter.StopCommunicate(userId, MenuItemCompat.getActionView(item), nickName);
                break;
            case 3:
                StartShareTask(userId, ShareActivity.class);
                break;
            case 4:
                CacheFile.SetReqCurSelectedFriends(this, userId, app.mUserMgr);
                CreateRequest(userId);
                break;

            case 7:
                StartShareTask(userId, CreateStaticLocationActivity.class);
                break;

            case 6:
            {
                // Failure is reported two ways: a false return toasts at once, and a nonzero error
                // in the callback toasts too. On success shares whose friends are gone are removed
                // and the list refresh goes through HANDLERMSG_USER_DELETED, with the id in
                // msg.obj.
                boolean bRet = app.mUserMgr.RemoveOneUnactivatedUser(userId, new UserManager.DeleteUnactivatedUserStatusListener() {
                    @Override
                    public void onReceiveDeleteUnactivatedUserStatus(int error, String strUserID) {
                        if (error != 0) {
                            Toast.makeText(UserActivity.this,
                                    String.format(getResources().getString(R.string.User_delete_Error), strUserID)
                                    , Toast.LENGTH_SHORT).show();
                        } else {
                            RemoveShareWhoseFriendsDeleted(UserActivity.this, app.mUserMgr);
                            Message message = getActivity().mainHandler.obtainMessage(HANDLERMSG_USER_DELETED, strUserID);
                            if (!mainHandler.sendMessage(message)) {
                                Log.e(TAG, "Send user deleted message failed.");
                            }
                        }
                    }
                });
                if (!bRet) {
                    Toast.makeText(UserActivity.this,
                            String.format(getResources().getString(R.string.User_delete_Error), userId)
                            , Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case 8:
            {
                Intent setIntent = new Intent();
                // This opens the notify settings for the userId of the menu row.
                setIntent.putExtra("user_id", userId);
                setIntent.setClass(this, UserNotifyActivity.class);
                startActivityForResult(setIntent, Constants.USER);
                break;
            }

            case 9:
            {
                // Needs a shareId extra; without one the action is consumed and nothing opens.
                String mShareID = intent.getStringExtra("shareId");
                if (mShareID == null || mShareID.isEmpty()) {
                    return true;
                }

                Intent modifyIntent = new Intent();
                modifyIntent.putExtra("shareId", mShareID);
                modifyIntent.setClass(this, ModifyActivity.class);
                startActivityForResult(modifyIntent, Constants.USER);

                break;
            }

            default:
                break;
        }

        return true;
    }

    /**
     * Caches the friend as the current share selection, then opens the screen with clickable false
     * under request code 19, whose SHARE and 22 results send via id in onActivityResult.
     */
    private void StartShareTask(String userId, Class<?> cls) {
        CacheFile.SetShareCurSelectedFriends(this, userId, app.mUserMgr);

        Intent intent = new Intent();
        intent.putExtra("clickable", false);
        intent.setClass(this, cls);
        startActivityForResult(intent, 19);
    }

    /**
     * The friend comes from the selection cached by SetReqCurSelectedFriends just before this
     * call; SendRequest is asked to send via id.
     */
    private void CreateRequest(String userId) {
        mSend.SendRequest(true, true);
    }

    private void UpdateChatUI() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.updatechateui");
        lbm.sendBroadcast(intent);
    }

    private void NotifyChatUI(String strNotify) {
        Intent intent = new Intent();
        intent.putExtra("msg", strNotify);
        intent.setAction("android.intent.action.notify");
        lbm.sendBroadcast(intent);
    }

    /**
     * Sent from the network-change handling only while a chat is open.
     */
    private void NotifyNettypeChange() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.nettypeChanged");
        lbm.sendBroadcast(intent);
    }

    /**
     * Only a strictly newer version shows the prompt: with 40 ignored, version 40 stays hidden and
     * 41 is shown.
     */
    private boolean IfShowUpdatePopup(long iNewVersionCode) {
        long lIgnoredVersion = CacheFile.GetIgnoredVersion(this);

        if (iNewVersionCode > lIgnoredVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns item and user broadcasts into mainHandler messages. force.upgrade is tested on its own
     * and the other actions form one chain. handlemsg is handled synchronously through
     * handleMessage with the intent's extras; showLocation.user also requests the address of the
     * reported point, taken as WGS84, before posting REFRESH_LOCATION.
     */
    public class RefreshItemsReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction == null) {
                return;
            }

            if (strAction.equals("android.intent.action.force.upgrade")) {
                mainHandler.sendEmptyMessage(FORCE_UPGRADE);
            }

            if (strAction.equals("android.intent.action.refreshItems.user")) {
                mainHandler.sendEmptyMessage(REFRESH_USER_LIST);
            } else if (strAction.equals("android.intent.action.refreshItems.user.myself")) {
                mainHandler.sendEmptyMessage(REFRESH_MYINFO);
            } else if (strAction.equals("android.intent.action.handlemsg")) {
                // A new Message is built and handed straight to handleMessage, so it never enters
                // the queue.
                Message msg = new Message();
                msg.what = HANDLERMSG_RECVED_CHAT_INFO;
                msg.setData(intent.getExtras());
                mainHandler.handleMessage(msg);
            } else if (strAction.equals("android.intent.action.showLocation.user")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Message msg = mainHandler.obtainMessage();
                    msg.what = REFRESH_LOCATION;
                    msg.setData(bundle);

                    String strUserID = bundle.getString("userId");
                    double lat = bundle.getDouble("latitude");
                    double lon = bundle.getDouble("longitude");
                    int radius = bundle.getInt("radius");
                    MyGeoPoint myGeoPoint = new MyGeoPoint(lat, lon, Typedef.CoorType_WGS84);

                    SearchUserAddr(strUserID, myGeoPoint, radius);
                    mainHandler.sendMessage(msg);
                }
            }
            else if (strAction.equals("android.intent.action.refreshStatus.user")) {
                mainHandler.sendEmptyMessage(REFRESH_USER_LIST);
            }
        }
    }

    /**
     * A process.share or process.request broadcast opens the nickname screen while no nickname
     * exists, otherwise the accept screen when neither guard is set.
     */
    public class ProcessIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction.equals("android.intent.action.process.share")
                    || strAction.equals("android.intent.action.process.request")) {
                String strNickName;
                MyLocalAccount localAccount = new MyLocalAccount();
                strNickName = localAccount.GetNickName(UserActivity.this);
                // If nickname is null or empty, there is not the account, so create the account.
                // Else the account has been created, keep to process the uri and transfer the item.
                if (strNickName.equals("") && !bNicknameShown) {
                    StartNicknameActivity();
                } else {
                    if (!bAcceptShown) {
                        if (!bNicknameShown) {
                            StartAcceptActivity();
                        }
                    }
                }
            }
        }
    }

    /**
     * For each non-null fix, while the main activity is shown, the address of its WGS84 point is
     * requested tagged "myself", at most once per MIN_REVERSE_GEO_INTERVAL; every non-null fix
     * also posts SET_MY_SPEED.
     */
    public class MyLocationListener implements MyLocator.MyLocationListener
    {
        @Override
        public void onReceiveLocation(MyLocation location)
        {
            if (location != null) {
                long curTime = System.currentTimeMillis();
                if (BaseActivity.IsMainActivityShown(mActivity)) {
                    if (curTime - lLastSearchMyLocTime > Constants.MIN_REVERSE_GEO_INTERVAL) { // set time period of send address search request as 30s
                        Log.i(TAG, "Reverse search my point");
                        lLastSearchMyLocTime = curTime;
                        ArrayList<String> params = new ArrayList<String>();
                        params.add("myself");
                        myMapSearchUtility.reverseGeocode(location.WGSPt, params);
                    }
                }

                if (mainHandler != null)
                    mainHandler.sendEmptyMessage(SET_MY_SPEED);
            }
        }

        @Override
        public void onReceivePoi(MyLocation poiLocation) {
        }
    }

    /**
     * Maps status broadcasts to the banners: serverError shows the server banner with 0 for socket
     * errors and 30 otherwise, serverSuccess hides it, and no network shows the network banner
     * while hiding the server one. GPS and Wi-Fi changes go through mainHandler, and a datalink
     * request shows its dialog only when the main activity is shown.
     */
    public class ErrorNotityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction == null) {
                return;
            }

            if (strAction.equals("android.intent.action.serverError"))
            {
                boolean beSocket = intent.getBooleanExtra("beSocket", false);
                if (beSocket) {
                    mErrSrvLayout.Show(0);
                } else {
                    mErrSrvLayout.Show(30);
                }
            } else if (strAction.equals("android.intent.action.serverSuccess")) {
                mErrSrvLayout.setVisibility(View.GONE);
            } else if (strAction.equals("android.intent.action.gpschanged")) {
                mainHandler.sendEmptyMessage(HANDLERMSG_GPS_CHANGED);
            } else if (strAction.equals("android.intent.action.wifichanged")) {
                mainHandler.sendEmptyMessage(HANDLERMSG_WIFI_CHANGED);
            } else if (strAction.equals("android.intent.action.networkchanged")) {
                if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
                    mErrinfoLayout.Show();
                    mErrSrvLayout.setVisibility(View.GONE);
                } else {
                    mErrinfoLayout.Gone();
                }
                if (!mCurChatUserID.isEmpty()) {
                    NotifyNettypeChange();
                }
            } else if (strAction.equals("android.intent.action.show.datalink")) {
                if (BaseActivity.IsMainActivityShown(context)) {
                    DataLinkManager.ShowAlertDialog(UserActivity.this);
                }
            }
        }
    }

    /**
     * Only reverse geocoding is used; the other callbacks are empty. An error or empty parameter
     * list is ignored. For "myself" the city is saved only when it differs, the address is stored
     * on app.mMyLocation with an accuracy suffix when the radius exceeds 10, and SET_POSITION_INFO
     * is posted; a friend id counts only if SearchUserAddr asked for it.
     */
    private class MyMapSearchListener implements MyMapSearchUtility.MySearchUtilityListener {

        @SuppressWarnings("null")
        @Override
        public void onReceiveReverseGeocode(String strAddr, String strCity, int error, ArrayList<String> parameters) {
            if (error != 0 || parameters == null || parameters.size() <= 0) {
                return;
            }

            String strUserId = parameters.get(0);
            if (strUserId == null) {
                return;
            }

            if (strUserId.equals("myself")) { // my point loc poi search
                if (app.mMyLocation != null) {

                    Log.i(TAG, "Receive reverse search result");
                    if (app.mMyLocation.city == null || app.mMyLocation.city.isEmpty()
                            || !app.mMyLocation.city.equals(strCity)) {
                        app.mMyLocation.city = strCity;
                        app.mLocator.SaveCurCity(strCity);
                    }

                    app.mMyLocation.addrStr = strAddr;

                    // A radius above 10 appends the accuracy text, so radius 25 shows the address
                    // followed by that text for 25, while radius 8 shows the address alone.
                    if (strAddr != null && app.mMyLocation.Radius > 10) {
                        String strRadius = String.format(getString(R.string.accuracy), (int) app.mMyLocation.Radius);
                        app.mMyLocation.addrWithRadiusStr = app.mMyLocation.addrStr + strRadius;
                    } else {
                        app.mMyLocation.addrWithRadiusStr = app.mMyLocation.addrStr;
                    }

                    Message msg = mainHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("UserID", "myself");
                    msg.setData(bundle);
                    msg.what = SET_POSITION_INFO;
                    mainHandler.sendMessage(msg);
                }
            }
            else if (mUserAddrRevTimeMap.containsKey(strUserId)) { // friend id search
                Log.i(TAG, "Receive friend reverse search result");
                // parameters[1] holds the radius as text; a missing or unparsable value leaves 0,
                // so no suffix is added.
                int radius = 0;
                if (parameters.size() >= 2 && parameters.get(1) != null) {
                    try {
                        radius = Integer.parseInt(parameters.get(1));
                    } catch (NumberFormatException e) {}
                }

                if (radius > 10) {
                    String strRadius = String.format(getString(R.string.accuracy), radius);
                    strAddr += strRadius;
                }

                // The address is stored through UpdateUserAddr and also sent in the bundle so a
                // visible row can show it at once.
                app.mItemsMgr.UpdateUserAddr(strUserId, strAddr);

                Message msg = mainHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("UserID", strUserId);
                bundle.putString("Addr", strAddr);
                msg.setData(bundle);
                msg.what = SET_POSITION_INFO;
                mainHandler.sendMessage(msg);
            }
        }

        @Override
        public void onReceiveGeocode(MyGeoPoint myGeoPoint, int error) {
        }

        @Override
        public void onReceiveSuggestionResult(
                ArrayList<MySuggestionInfo> suggestionInfos, int error) {
        }

        @Override
        public void onReceivePoiResult(ArrayList<MyPoiInfo> poiInfos, int error) {
        }

        @Override
        public void onReceivePoiResult(PoiResult poiResult) {
        }
    }

    /**
     * Works through the cached static location ids on the worker thread, head first. Each id is a
     * one-letter action followed by the server id; only "l" is handled, and any other action or a
     * failure removes the id and moves on. A location already known, or one accepted from the
     * server, opens StaticLocationActivity and the loop stops there, so later ids wait for another
     * run. An account init failure returns and keeps the ids cached.
     */
    public class ProcessStaticLocRunnable implements Runnable {
        private List<String> lvIds = new ArrayList<String>();

        /**
         * The cached list is copied when the runnable is built, so the run works from that
         * snapshot.
         */
        public ProcessStaticLocRunnable() {
            lvIds.addAll(CacheFile.GetUnprocessedStaticLocationIds(UserActivity.this));
        }
        @Override
        public void run() {
            String serverAdr = CacheFile.GetServiceAdress();
            while (lvIds.size() > 0) {
                String mId = lvIds.get(0);

                // An id needs at least two characters: a one-letter action prefix plus a body of
                // one or more. Anything shorter is dropped from both the cache and the local list,
                // so it is not retried.
                if (mId == null || mId.length() < 2) {
                    Toast.makeText(UserActivity.this, getResources().getString(R.string.invalid_url), Toast.LENGTH_SHORT).show();
                    RemoveOneItem();
                    continue;
                }

                // For example "lX9" splits into action "l" and server id "X9".
                String strAct = mId.substring(0, 1);
                final String strID = mId.substring(1);
                mId = strID;

                // A missing account is initialised here; both error branches toast and return,
                // leaving the current id cached for a later attempt.
                if (app.mAccount == null) {
                    int errCode = AccountManager.Init(app);
                    if (errCode == ServerApiError.mInternetException) {
                        Toast.makeText(UserActivity.this, getResources().getString(R.string.connect_server_error), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Account init failed with error " + errCode);
                        return;
                    }
                    else if (errCode != ServerApiError.mOK) {
                        Toast.makeText(UserActivity.this, getResources().getString(R.string.connect_server_error), Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Account init failed with error " + errCode);
                        return;
                    }
                }

                // get parameters
                String strAccessToken = app.mAccount.mAccessToken;
                String strUserId = app.mAccount.mUserID;

                // A location already stored locally skips the server and opens straight away.
                if (strAct.equals("l")) {
                    if (app.mStaticLocMgr.isStaticLocationExist(strID) == true) {
                        RemoveOneItem();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(UserActivity.this, StaticLocationActivity.class);
                                intent.putExtra("location_id", strID);
                                intent.putExtra("return_user", true);
                                startActivity(intent);
                            }
                        });
                        break;
                    } else {
                        StaticLocation info = new StaticLocation();
                        StaticLocationAPI staticLocationApi = new StaticLocationAPI(serverAdr, app.lTimeDiffWithServer);
                        if (staticLocationApi.Accept(mId, strAccessToken, info) != 0) {
                            // decode failed
                            Toast.makeText(UserActivity.this, getResources().getString(R.string.invalid_staticLoc), Toast.LENGTH_SHORT).show();
                            RemoveOneItem();
                            continue;
                        }

                        // 判断是否是自己的点
                        if (info.mUser.mUserID.equals(strUserId)) {
                            // that is mine Loc
                            Toast.makeText(UserActivity.this, getResources().getString(R.string.your_share), Toast.LENGTH_SHORT).show();
                            // A location shared by the current user is reported and dropped rather
                            // than added.
                            RemoveOneItem();
                            continue;
                        }

                        // 将解码信息加入到数据库
                        if (app.mStaticLocMgr.AddOneStaticLoc(info)) {
                            // The chat message from the sharing friend is added only when storing
                            // the location succeeds; the id is removed from the cache either way
                            // before the screen opens.
                            app.mChatMgr.AddOneMessageToDB(app.mUserMgr,
                                    info.mUser.mUserID, ChatMessage.OWNER_FRIEND, ChatMessage.MSG_TYPE_LOC, info.mStaticLocID,
                                    System.currentTimeMillis(), ChatMessage.SEND_OK, false, true);
                        }

                        RemoveOneItem();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(UserActivity.this, StaticLocationActivity.class);
                                intent.putExtra("location_id", strID);
                                intent.putExtra("return_user", true);
                                startActivity(intent);
                            }
                        });
                        break;
                    }
                } else {
                    RemoveOneItem();
                }
            }
        }

        /**
         * Removes the head id from both the cache and this run's list, keeping them in step; the
         * while loop depends on it to advance.
         */
        private void RemoveOneItem() {
            if (lvIds.size() > 0) {
                String id = lvIds.get(0);
                CacheFile.RemoveOneStaticLocationId(UserActivity.this, id);
                lvIds.remove(0);
            }
        }
    }

    private void SearchUserAddr(String strUserID, MyGeoPoint myGeoPoint, int radius) {
        ArrayList<String> params = new ArrayList<String>();
        params.add(strUserID);
        params.add(Integer.toString(radius));
        long curTime = System.currentTimeMillis();

        if (mUserAddrRevTimeMap.containsKey(strUserID)) {
            long lastTime = mUserAddrRevTimeMap.get(strUserID);
            if (curTime - lastTime > Constants.MIN_REVERSE_GEO_INTERVAL) { // set time period of send address search request as 30s
                mUserAddrRevTimeMap.put(strUserID, curTime);
                myMapSearchUtility.reverseGeocode(myGeoPoint, params);
            }
        }
        else {
            mUserAddrRevTimeMap.put(strUserID, curTime);
            myMapSearchUtility.reverseGeocode(myGeoPoint, params);
        }
    }
}
