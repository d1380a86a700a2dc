/*
 * Shows a map next to a chat with one friend, picked by the "ChatObjID" extra, and lets the user
 * slide the chat layer over or off the map. onCreate builds a Google or Baidu map widget from the
 * stored map choice, wires views and listeners, and restores the map state saved for that user.
 * Work from server callbacks, broadcasts received by ShowLocationReceiver and location fixes is
 * mostly posted to mainHandler as a message code, so every view change runs on the main thread.
 * RefreshUserStatus decides from the user's share and request whether the map is shown at all.
 * Unread counters on the User are cleared through UserManager.UpdateOneUser whenever the chat
 * becomes visible, and the map layout is saved per user in onDestroy.
 */
package com.dratedor.yijian;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.Database.UserSettingDB;
import com.dratedor.yijian.common.DensityUtil;
import com.dratedor.yijian.manager.DataLinkManager;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.manager.NotifyPointsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.manager.UserPhotoManager;
import com.dratedor.yijian.mymap.Baidu.BaiduMapViewLayout;
import com.dratedor.yijian.mymap.Google.GoogleMapViewLayout;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapManager;
import com.dratedor.yijian.mymap.MyMapStatus;
import com.dratedor.yijian.mymap.MyMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.sendUtility.Sending;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Result code 18 is what this screen hands back when it closes by the back key, the home view, the
 * EXIT message or a history user, and 18 is also the request code for every child screen it
 * starts.
 */
public class MapActivity extends BaseActivity {

	final static String TAG = "MapActivity";
	/**
	 * Message codes read from msg.what by mainHandler; all values 1 to 21 are distinct, so each
	 * case in the switch in onCreate matches exactly one constant.
	 */
	public  static final int SEND_REQ_TO_USER		= 3;
	public static final int SEND_REQ_SUCCEED			= 4;
	public static final int REMOVE_SHARE_OF_USER		= 5;
	public static final int REMOVE_REQUEST_OF_USER		= 6;
	public static final int REMOVE_USER					= 7;
	public static final int REFRESH_USER				= 8;
	public static final int UPDATE_CHATUI				= 9;
	public static final int NOTIFY_NETTYPE_CHANGE		= 10;
	public static final int DELETE_USER					= 11;
	public static final int EXIT						= 12;
	public static final int UPDATE_MY_LOCATION			= 13;
	public static final int UPDATE_NOTIFY_STATE			= 14;
	public final int SEND_SHARE_TO_USER = 1;
	public final int SEND_SHARE_SUCCEED = 2;
	public final int HANDLERMSG_GPS_CHANGED = 15;
	public final int HANDLERMSG_WIFI_CHANGED = 16;
	public final int RESHOW_POPUP = 17;
	private final int REFRESH = 18;
	private final int SHOW_CHAT_MSG_MARK = 19;
	private final int SHOW_SYS_MSG_MARK = 20;
	private final int HIDEN_NEW_MSG_MARK = 21;
	private MainApplication 				app 					= null;
	private MainResizeLayout  mMainResizeLayout=null;
	private RelativeLayout 	mMapLayout          = null;
	private ChattingLayout              mChattingLayout         = null;
	private MyMapViewLayout             mMapViewLayout          = null;
	private LinearLayout				mButtonDetail           = null;
	private RelativeLayout				mDetailButtonLayout     = null;
	private NotifyPointsManager         mNotifyPtsMgr           = null;
	private UserManager 				mUserMgr              = null;
	private ItemsManager        		mItemMgr                = null;
	private UserSettingDB               mUserSettingDB          = null;
	private RelativeLayout myStatusLayout=null;	// 我的状态布局（遮盖mapview）
	private RelativeLayout userStatusLayout=null;	// 对方用户状态布局（遮盖mapview）
	private OptionPopupWindowInMap          optionPopupWindow       = null;
	private ImageView aLarmMenu=null;
	private ImageView imgMyFriendPhoto=null;
	private TextView txtUserNickName=null;
	/**
	 * True when the current user has neither a share nor a request (set in RefreshUserStatus);
	 * while true the map stays hidden and keyboard resizes no longer toggle it.
	 */
	private boolean bHistory=false;
	/**
	 * Last keyboard state reported by onResize; RefreshUserStatus reads it so a refresh does not
	 * bring the map back while the keyboard is up.
	 */
	private boolean bShowKeyboard = false;
	private boolean isOri_Landscape = false;	// 是否是横屏模式
	private Sending mSend;
	/**
	 * Starts empty and is filled from the "ChatObjID" extra; it is the key for every user lookup,
	 * overlay, notify setting and saved map status here.
	 */
	public String mCurChatUserID		= "";
	public String mCurCharUserNickname	= "";
	/**
	 * Cached User for the chat partner; it can be older than the UserManager copy, which is why
	 * the chat toggle in DetailTouchListener looks it up again before hiding the chat.
	 */
	private User    mCurChatUser		= null;
	/**
	 * Latest fix from MyLocationListenerInFriendMap, read on the main thread when
	 * UPDATE_MY_LOCATION is handled.
	 */
	public MyLocation mMyLocation       = null;
	/**
	 * Holds the current chat user's ID; onNewIntent removes the old ID before adding the new one,
	 * so the list keeps a single entry in the shown code.
	 */
	List<String> mlstUserID				= new ArrayList<String>();	// 地图聊天人列表
	private MyLocationListenerInFriendMap
	myLocationListener      = null;
	private ShowLocationReceiver mShowLocationReceiver = null;
	private MarkedPtStateListener myMarkedPtStateListener = null;
	public Handler handler;
	public Runnable runnable;
	public boolean bAcceptShown = false;
	private ErrorInfoLayout               		mErrinfoLayout       	= null;
	private ErrorServerLayout					mErrSrvLayout = null;
	private ErrorGpsLayout						mErrGpsLayout = null;
	/**
	 * Scaled friend photo, loaded lazily by RefreshUserStatus; onNewIntent sets it to null so the
	 * next refresh loads the new friend's photo instead of keeping the old one.
	 */
	private Bitmap friendPhoto = null;
	private Bitmap myPhoto = null;
	private TextView mTxtMsg = null;
	private TextView mTxtSysMsg = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The application and its managers are set up before super.onCreate, so the managers
		// copied into fields below come from an initialised application.
		app=(MainApplication)getApplication();
		app.initApplication(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mUserMgr = app.mUserMgr;
		mItemMgr = app.mItemsMgr;
		mNotifyPtsMgr           = app.mNotifyPtsMgr;
		mUserSettingDB          = app.mUserSettingDB;
		mMainResizeLayout=(MainResizeLayout)findViewById(R.id.main_map);
		mMapLayout          = (RelativeLayout)findViewById(R.id.layout_map);
		RelativeLayout mapViewLayout = (RelativeLayout)findViewById(R.id.layout_mapview);

		// Picks the map widget implementation; both concrete layouts are built in MY_FRIEND mode
		// and then get the same tap, touch and button listeners below.
		Typedef.MAP_TYPE iMapType = MyMapManager.getUsedMap(app, false);
		if (iMapType == Typedef.MAP_TYPE.MAP_GOOGLE)   			// Google地图
		{
			mMapViewLayout  = new GoogleMapViewLayout
					(this, MyMapViewLayout.MAP_WIDGET_TYPE.MY_FRIEND);
		}
		else if (iMapType == Typedef.MAP_TYPE.MAP_BAIDU)   	// 百度地图
		{
			mMapViewLayout  = new BaiduMapViewLayout
					(this, MyMapViewLayout.MAP_WIDGET_TYPE.MY_FRIEND);
		}
		else if (iMapType == Typedef.MAP_TYPE.MAP_GAODE) 	// 高德地图
		{
		}

		mapViewLayout.addView(mMapViewLayout);
		mMapViewLayout.                 setOnOverlayTapListener
				(new MyMapOverlayTapListenerInFriendMap());
		mMapViewLayout.                 setOnTouchListener
				(new MyMapTouchListenerInFriendMap());
		mMapViewLayout.                 setOnButtonClickListener
				(new MyMapButtonClickListenerInFriendMap());
		myStatusLayout=(RelativeLayout)findViewById(R.id.layout_me);
		userStatusLayout=(RelativeLayout)findViewById(R.id.layout_user);
		mChattingLayout=(ChattingLayout)findViewById(R.id.layout_chatting);
		mDetailButtonLayout = (RelativeLayout)findViewById(R.id.layout_detail_button);
		mButtonDetail = (LinearLayout)findViewById(R.id.button_detail);
		mErrinfoLayout = (ErrorInfoLayout)findViewById(R.id.errorinfo_layout);
		mErrSrvLayout = (ErrorServerLayout)findViewById(R.id.errorserver_layout);
		mErrGpsLayout = (ErrorGpsLayout)findViewById(R.id.error_gps_layout);
		mTxtMsg = (TextView)findViewById(R.id.txt_new_msg);
		mTxtSysMsg = (TextView)findViewById(R.id.txt_sys_msg);
		if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
			mErrinfoLayout.Show();
		} else {
			mErrinfoLayout.Gone();
		}

		NotifyNettypeChange();
		// A Handler built with no Looper binds to the thread that creates it, here the main
		// thread, so every case below may touch views even when posted from a network callback or
		// broadcast.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case UPDATE_CHATUI:
						UpdateChatUI();
						break;
					case SEND_REQ_TO_USER:
						SendRequestToUser(mCurChatUserID);
						break;
					// Stopping a share needs the ID of the request it answers; on success both the
					// chat and the user status are refreshed, on failure a toast names the user by
					// nickname.
					case REMOVE_SHARE_OF_USER:
						User curUser = mUserMgr.GetUserFromID(mCurChatUserID);
						if (curUser.mShareID != null) {
							String strRequestID = mItemMgr.GetParentRequestIDFromShareID(curUser.mShareID);
							mItemMgr.DeleteChildShareFromServer(curUser.mShareID, strRequestID,
									app.mAccount.mAccessToken, new ItemsManager.DeleteChildShareFromServerListener() {
										@Override
										public void onReceiveDeleteChildShareStatus(int error, String strShareID,
																					String strParentRequestID) {
											if (error == 0) {
												mainHandler.sendEmptyMessage(UPDATE_CHATUI);
												mainHandler.sendEmptyMessage(REFRESH_USER);
											} else {
												User user = mUserMgr.GetUserFromID(mCurChatUserID);

												if (user != null) {
													Toast.makeText(MapActivity.this, String.format(getResources().getString(R.string.User_stop_share_error), user.mUserNickName), Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
						}
						break;
					// Mirror of REMOVE_SHARE_OF_USER for a request: the parent share ID is looked
					// up first and passed with the request ID to the server delete.
					case REMOVE_REQUEST_OF_USER:
						User curFriend = mUserMgr.GetUserFromID(mCurChatUserID);
						if (curFriend.mRequestID != null) {
							String strShareID = mItemMgr.GetParentShareIDFromRequestID(curFriend.mRequestID);
							mItemMgr.DeleteChildRequestFromServer(curFriend.mRequestID, strShareID,
									app.mAccount.mAccessToken, new ItemsManager.DeleteChildRequestFromServerListener() {
										@Override
										public void onReceiveDeleteChildRequestStatus(int error, String strRequest,
																					  String strParentShareID) {
											if (error == 0) {
												mainHandler.sendEmptyMessage(UPDATE_CHATUI);
												mainHandler.sendEmptyMessage(REFRESH_USER);
											} else {
												User user = mUserMgr.GetUserFromID(mCurChatUserID);
												if (user != null) {
													Toast.makeText(MapActivity.this, String.format(getResources()
															.getString(R.string.User_stop_request_error), user.mUserNickName), Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
						}
						break;
					// The User is captured as final before the call so the failure toast can still
					// show the nickname after the user is removed from the manager.
					case REMOVE_USER:
						final User curActivatedUser = mUserMgr.GetUserFromID(mCurChatUserID);
						if (curActivatedUser != null) {
							mUserMgr.RemoveOneActivatedUser(mCurChatUserID,
									new UserManager.DeleteActivatedUserStatusListener() {
										@Override
										public void onReceiveDeleteActivatedUserStatus(int error, String strUserID) {
											if (error == 0) {
												mainHandler.sendEmptyMessage(REFRESH_USER);
											} else {
												Toast.makeText(MapActivity.this, String.format(getResources().getString(R.string.User_stop_Error), curActivatedUser.mUserNickName), Toast.LENGTH_SHORT).show();
											}
										}
									});
						}
						break;
					// Passes -1.0f and null, the same arguments the refreshItems.user broadcast
					// uses, instead of a position from a showLocation.map broadcast.
					case REFRESH_USER:
						RefreshUserStatus(mCurChatUserID);
						mMapViewLayout.UpdateOneFriendOverlay(mCurChatUserID, -1.0f, null);
						break;
					case NOTIFY_NETTYPE_CHANGE:
						NotifyNettypeChange();
						break;
					// Two failure paths share one toast: bRet false means the removal could not
					// start, while a non-zero error in the callback means the server refused; only
					// a success removes shares whose friends were deleted and then posts EXIT.
					case DELETE_USER:
						boolean bRet = app.mUserMgr.RemoveOneUnactivatedUser(mCurChatUserID, new UserManager.DeleteUnactivatedUserStatusListener() {
							@Override
							public void onReceiveDeleteUnactivatedUserStatus(int error, String strUserID) {
								if (error != 0)
								{
									Toast.makeText(MapActivity.this, String.format(getResources().getString(R.string.User_delete_Error), strUserID), Toast.LENGTH_SHORT).show();
								}
								else
								{
									RemoveShareWhoseFriendsDeleted(MapActivity.this, app.mUserMgr);
									mainHandler.sendEmptyMessage(EXIT);
								}
							}
						});

						if (!bRet)
							Toast.makeText(MapActivity.this, String.format(getResources().getString(R.string.User_delete_Error), mCurChatUserID), Toast.LENGTH_SHORT).show();
						break;

					case EXIT:
						Intent intent = new Intent();
						setResult(18, intent);
						finish();
						break;
					// mMyLocation stays null until the first fix arrives, so early messages are
					// ignored rather than drawing an empty overlay.
					case UPDATE_MY_LOCATION:
						if (mMyLocation != null) {
							mMapViewLayout.setMySpeed(mMyLocation.speed);
							mMapViewLayout.UpdateMyOverlay(mMyLocation);
						}
						break;
					case UPDATE_NOTIFY_STATE:
						 UpdateUserNotifyStateInMap();
						break;
					case HANDLERMSG_GPS_CHANGED:
						mErrGpsLayout.show(app.mGpsStatus);
						break;
					// Posted 150 ms after a configuration change; dismissing and showing the popup
					// again anchors it to the action_more view of the new layout, and nothing
					// happens if it was closed.
					case RESHOW_POPUP:
						if (optionPopupWindow.IsShow()) {
							View menuItemView = findViewById(R.id.action_more);
							optionPopupWindow.dismiss();
							optionPopupWindow.Show(menuItemView, mCurChatUserID);
						}

						break;
					case REFRESH:
						mChattingLayout.NotifyDatasetChanged();
						break;
					// msg.obj carries the unread chat count as an Integer, so a count of 3 shows
					// "3"; showing this mark hides the system mark, as the two never show
					// together.
					case SHOW_CHAT_MSG_MARK:
						mTxtMsg.setText(msg.obj.toString());
						mTxtMsg.setVisibility(View.VISIBLE);
						mTxtSysMsg.setVisibility(View.GONE);
						break;
					case SHOW_SYS_MSG_MARK:
						mTxtMsg.setVisibility(View.GONE);
						mTxtSysMsg.setVisibility(View.VISIBLE);
						break;
					case HIDEN_NEW_MSG_MARK:
						mTxtSysMsg.setVisibility(View.GONE);
						mTxtMsg.setVisibility(View.GONE);
						break;

				}
			}
		};

		// The chat partner comes from the "ChatObjID" extra; if the lookup below returns null the
		// activity finishes and none of the setup in the else branch runs.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String strID = bundle.getString("ChatObjID");
			if (strID != null)
				mCurChatUserID = strID;

		}
		User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
		if (user == null) {
			finish();
		} else {
			// Replaces the default action bar with a custom title view that fills it and is
			// centred; the title, alarm, more and home views are looked up from this custom view
			// later.
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER );
			View viewTitleBar = getLayoutInflater().inflate(R.layout.actionbar_title_formap, null);
			getSupportActionBar().setCustomView(viewTitleBar , lp);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setDisplayShowCustomEnabled(true);

			TextView title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title);
			title.setText(user.mUserNickName);

			// The action bar buttons are wired here, before the user is added to mlstUserID and
			// gets a friend overlay.
			CreateMyOptionsMenu();
			mlstUserID.add(mCurChatUserID);

			for (String strUserID : mlstUserID) {
				mMapViewLayout.AddOneFriendOverlay(strUserID);
			}

			// My own photo is scaled to a square of photo_width_inmap pixels per side before being
			// shown and handed to the chat layout.
			ImageView imgMyPhoto = (ImageView) myStatusLayout.findViewById(R.id.img_user_photo_in_map);
			myPhoto = MyLocalAccount.GetPhoto(this);
			final int iWandH = (int) getResources().getDimension(R.dimen.photo_width_inmap);
			myPhoto = ImageProcess.CreateScaledBitmap(
					myPhoto, iWandH, iWandH, true);
			imgMyPhoto.setImageBitmap(myPhoto);
			TextView txtMyNickName = (TextView) myStatusLayout.findViewById(R.id.txt_user_nickname_in_map);
			txtMyNickName.setText(getResources().getString(R.string.me));
			imgMyFriendPhoto = (ImageView) userStatusLayout.findViewById(R.id.img_user_photo_in_map);
			txtUserNickName = (TextView) userStatusLayout.findViewById(R.id.txt_user_nickname_in_map);
			// While the soft keyboard is open the map is hidden so the chat gets the space, and it
			// returns when the keyboard closes; posting the change runs it after the resize
			// callback returns, and nothing changes for a history user whose map is already
			// hidden.
			mMainResizeLayout.setOnResizeListener(new MainResizeLayout.OnResizeListener() {
				@Override
				public void onResize(boolean bHorizontal, boolean bKeyboardShow, int w, int h) {
					bShowKeyboard = bKeyboardShow;
					if (!bHistory) {
						if (bKeyboardShow) {
							Handler handler = new Handler();
							handler.post(new Runnable() {
								public void run() {
									mMapLayout.setVisibility(View.GONE);
									mMainResizeLayout.requestLayout();
								}
							});
						} else {
							Handler handler = new Handler();
							handler.post(new Runnable() {
								public void run() {
									mMapLayout.setVisibility(View.VISIBLE);
									mMainResizeLayout.requestLayout();
								}
							});
						}
					}

				}
			});
			// RefreshUserStatus runs before the chat layout is bound at the setCurUserID call, so
			// friendPhoto is already loaded when it is passed there.
			RefreshUserStatus(mCurChatUserID);
			mCurChatUser = app.mUserMgr.GetUserFromID(mCurChatUserID);

			// Tapping my own status focuses the map on me: map mode off, my overlay centred, chat
			// hidden, and focus set to the fixed key "myself".
			myStatusLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mMapViewLayout.SetMapMode(false);
					mMapViewLayout.MoveMyOverlayToCenter();
					HideChatLayout(mCurChatUser);
					mMapViewLayout.SetCurrentFocusUser("myself");
				}
			});
			// Tapping the friend's status centres on them only when they share a location; without
			// a share it offers to send a request instead.
			userStatusLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mMapViewLayout.SetMapMode(false);

					User user = mUserMgr.GetUserFromID(mCurChatUserID);
					if (user != null) {
						if (user.mShareID == null) {
							ShowCreateRequestDialog();
						} else {
							mMapViewLayout.MoveMyFriendOverlayToCenter(user.mUserID);
							HideChatLayout(mCurChatUser);
							mMapViewLayout.SetCurrentFocusUser(user.mUserID);
						}
					}
				}

			});
			mChattingLayout.setCurUserID(mCurChatUserID, friendPhoto, myPhoto);
			mButtonDetail.setOnTouchListener(new DetailTouchListener());


			mErrGpsLayout.show(app.mGpsStatus);
			optionPopupWindow = new OptionPopupWindowInMap(this);

			// The listener is registered under the key "MapActivity"; the same key is used to
			// unregister it in onPause, onStop and onDestroy and to register it again in onResume.
			myLocationListener = new MyLocationListenerInFriendMap();
			if (app.mLocator != null)
				app.mLocator.RegisterMyLocationListener("MapActivity", myLocationListener);
			myMarkedPtStateListener = new MarkedPtStateListener();
			mMapViewLayout.setOnMarkedPtStateListener(myMarkedPtStateListener);

			// Marked points set by me are drawn only when the nearby-point notification is on for
			// this user and the user currently shares a location; UpdateUserNotifyStateInMap
			// repeats this check later.
			if (mUserSettingDB.GetUserNotifyState(mCurChatUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY)) {
				if (mCurChatUser != null && mCurChatUser.mShareID != null) {
					List<MyPoiInfo> lstMarkedPt = new ArrayList<MyPoiInfo>();

					if (mNotifyPtsMgr.GetMarkedPtsSetByMe(mCurChatUserID, lstMarkedPt)) {
						for (MyPoiInfo markedPt : lstMarkedPt) {
							mMapViewLayout.AddOneMarkedPtOverlay(markedPt);
						}
					}
				}
			}

			// Sending reports back through mainHandler with UPDATE_CHATUI, so a finished send
			// refreshes the chat.
			mSend = new Sending(this, mainHandler, UPDATE_CHATUI);

			// A result of 0 means a status saved in onDestroy was found: if the chat was hidden
			// then and the map is visible now, the chat is hidden again, otherwise the chat is
			// visible and the unread counts are cleared; with no saved status the path is shown
			// and the friend centred.
			MyMapStatus myMapStatus = new MyMapStatus(MyMapManager.getUsedMap(app, false));
			if (mUserSettingDB.GetUserMapStatus(mCurChatUserID, myMapStatus) == 0) {
				if (myMapStatus != null) {
					// 如果上次有保留状态的话，就恢复上次退出时的模式
					if (myMapStatus.isFullScreen && mMapLayout.getVisibility() == View.VISIBLE) {
						HideChatLayout(mCurChatUser);
					}
					else {				// 如果没有全屏就要将消息更新掉
						if (mCurChatUser != null && (mCurChatUser.mUnReadChatMsgNum != 0 || mCurChatUser.mUnReadSysMsgNum != 0)) {
							mCurChatUser.mUnReadChatMsgNum = 0;
							mCurChatUser.mUnReadSysMsgNum = 0;
							app.mUserMgr.UpdateOneUser(mCurChatUser, false);
						}
					}
					mMapViewLayout.SetMapViewStatus(myMapStatus);
				} else {
					mMapViewLayout.ShowPathOverlay();
					MoveUserToCenter(mCurChatUser);
				}
			} else {
				mMapViewLayout.ShowPathOverlay();
				MoveUserToCenter(mCurChatUser);
			}

			RegisterReceiver();
			// In landscape the layout shows either the map or the chat, chosen by whether the map
			// layout is currently shown.
			int ori = getResources().getConfiguration().orientation; // 获取屏幕方向
			// 如果是横屏模式，隐藏button和地图
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				isOri_Landscape = true;
				if (mMapLayout.isShown()) {
					HideChatLayout(mCurChatUser);
				} else {
					ShowChatLayout();
				}
			}
		}
	}

	/**
	 * 隐藏聊天层，保留mapview，并显示未读消息标记
	 */
	private void HideChatLayout(User curUser) {
		// Map mode false is the map-only state; ShowChatLayout sets it back to true. After hiding
		// the chat an unread mark is posted, with the chat count taking priority over the system
		// count.
		mMapViewLayout.SetMapMode(false);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mChattingLayout.setVisibility(View.GONE);
		if(curUser != null) {
			if(curUser.mUnReadChatMsgNum != 0) {
				Message msg = new Message();
				msg.what = SHOW_CHAT_MSG_MARK;
				msg.obj = curUser.mUnReadChatMsgNum;
				mainHandler.sendMessage(msg);
			}else if(curUser.mUnReadSysMsgNum != 0) {
				Message msg = new Message();
				msg.what = SHOW_SYS_MSG_MARK;
				msg.obj = curUser.mUnReadChatMsgNum;
				mainHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Reverse of HideChatLayout: puts the map in chat mode and shows the chat layer; it does not
	 * clear the unread mark, so callers post HIDEN_NEW_MSG_MARK themselves where needed.
	 */
	private void ShowChatLayout(){
		// 仅显示消息聊天层
		mMapViewLayout.SetMapMode(true);
		mChattingLayout.setVisibility(View.VISIBLE);
	}


	/**
	 *
	 Map移动到当前朋友的位置
	 */
	private void MoveUserToCenter(User curUser) {
		// Only a friend who shares a location has an overlay position to centre on, so nothing
		// moves when mShareID is null.
		if (curUser != null && curUser.mShareID != null) {
			mMapViewLayout.MoveMyFriendOverlayToCenter(curUser.mUserID);
			mMapViewLayout.SetCurrentFocusUser(curUser.mUserID);
		}
	}

	/**
	 * Handles a relaunch of this running activity with a possibly different chat partner,
	 * switching the screen to that user without rebuilding it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one the
		// activity was first started with.
		setIntent(intent);

		Bundle bundle = intent.getExtras();
		if (bundle !=null) {
			String strID = bundle.getString("ChatObjID");
			// Only a different ID swaps the user; the same ID still clears unread counts and
			// rebinds the chat layout below.
			if (strID != null && !strID.equals(mCurChatUserID)) {
				mlstUserID.remove(mCurChatUserID);
				mCurChatUserID = strID;
				mlstUserID.add(mCurChatUserID);
				mMapViewLayout.AddOneFriendOverlay(mCurChatUserID);
				// Cleared so RefreshUserStatus loads the new friend's photo instead of keeping the
				// previous friend's bitmap.
				friendPhoto = null;
				mCurChatUser = app.mUserMgr.GetUserFromID(mCurChatUserID);
				if (mCurChatUser != null) {
					TextView title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title);
					title.setText(mCurChatUser.mUserNickName);
					RefreshUserStatus(mCurChatUserID);
				}
			}
			User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
			if(user != null && (user.mUnReadChatMsgNum != 0 || user.mUnReadSysMsgNum != 0)) {
				user.mUnReadChatMsgNum = 0;
				user.mUnReadSysMsgNum = 0;
				app.mUserMgr.UpdateOneUser(user, false);
			}
			mChattingLayout.setCurUserID(mCurChatUserID, friendPhoto, myPhoto);
			mButtonDetail.setOnTouchListener(new DetailTouchListener());
		}
	}


	/**
	 * 刷新用户状态
	 */
	private void RefreshUserStatus(String strUserID) {
		// The UserInfo is filled by GetUserInfoFromUserID; a false result only logs and leaves the
		// screen as it was.
		UserInfo userInfo = new UserInfo();
		if (!mUserMgr.GetUserInfoFromUserID(strUserID, userInfo)) {
			Log.e(TAG , "Getting user info for mapactivity failed");
		} else {
			User currentUser = userInfo.user;
			if (currentUser == null)
				return;

			boolean bShowMap = false;
			// The map is shown when the user has a share or a request; with neither the screen
			// becomes chat-only history mode and bHistory is set.
			if (userInfo.share != null || userInfo.request != null) {
				bShowMap = true;
			}

			if (!bShowMap) {
				bHistory = true;
				mMapLayout.setVisibility(View.GONE);
				mChattingLayout.setVisibility(View.VISIBLE);
				mMainResizeLayout.requestLayout();
			} else {
				bHistory = false;
				if (!bShowKeyboard)
					mMapLayout.setVisibility(View.VISIBLE);
				mMainResizeLayout.requestLayout();
			}
			// An empty or null nickname falls back to the user ID, so a user with ID 42 and no
			// nickname shows "ID: 42"; mCurCharUserNickname only changes when a real nickname
			// exists.
			if (currentUser.mUserNickName != null && !currentUser.mUserNickName.isEmpty())
			{
				txtUserNickName.setText(currentUser.mUserNickName);
				mCurCharUserNickname = currentUser.mUserNickName;
			} else {
				txtUserNickName.setText("ID: " + currentUser.mUserID);
			}
			// The friend's status bar shows when they share a location, or in history mode; with
			// only a request (share null, request set) bShowMap is true and the bar is hidden.
			if (currentUser.mShareID != null) {
				userStatusLayout.setVisibility(View.VISIBLE);
			} else {
				if (bShowMap) {
					userStatusLayout.setVisibility(View.GONE);
				} else {
					userStatusLayout.setVisibility(View.VISIBLE);
				}
			}



			// The action bar title appends the online or offline string in parentheses to the
			// nickname, or to "ID :" plus the ID when there is no nickname.
			boolean bIsOffline = currentUser.mIsOffline;
			if (currentUser.mUserNickName != null && !currentUser.mUserNickName.isEmpty()) {
				if (!bIsOffline) {
					getSupportActionBar().setTitle(currentUser.mUserNickName + "("
							+ getResources().getString(R.string.online) + ")");
				} else {
					getSupportActionBar().setTitle(currentUser.mUserNickName + "("
							+ getResources().getString(R.string.offline) + ")");
				}
			} else {
				if (!bIsOffline) {
					getSupportActionBar().setTitle("ID :" + currentUser.mUserID + "("
							+ getResources().getString(R.string.online) + ")");
				} else {
					getSupportActionBar().setTitle("ID :" + currentUser.mUserID + "("
							+ getResources().getString(R.string.offline) + ")");
				}
			}

			// The photo is loaded and scaled to user_photo_width once and reused until it is
			// cleared or recycled.
			if (friendPhoto == null || friendPhoto.isRecycled()) {
				friendPhoto = UserPhotoManager.GetUserPhoto(this, mCurChatUserID, currentUser.mUserType);
				final int iWandH = (int) getResources().getDimension(R.dimen.user_photo_width);
				friendPhoto = ImageProcess.CreateScaledBitmap(
						friendPhoto, iWandH, iWandH, true);
			}

			// Online users get the normal photo, green name and enabled sending; offline users get
			// a grey copy of the photo and a gray name.
			if (!bIsOffline) {
				mChattingLayout.setSendMsgEnabled();
				imgMyFriendPhoto.setImageBitmap(friendPhoto);

				txtUserNickName.setTextColor(getResources().getColor(R.color.green));
			} else {
				imgMyFriendPhoto.setImageBitmap(ImageProcess.Grey(friendPhoto));
				txtUserNickName.setTextColor(getResources().getColor(R.color.gray));
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.i(TAG , "onConfigurationChanged");
		// The popup is re-anchored 150 ms later through RESHOW_POPUP, leaving time for the new
		// layout.
		mainHandler.sendEmptyMessageDelayed(RESHOW_POPUP, 150);

		// 记录新的屏幕方向是否为横屏
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			isOri_Landscape = false;
		} else {
			isOri_Landscape = true;
		}
	}

	@Override
	public void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
		// All child screens are started with request code 18 and report through different result
		// codes: SHARE sends a share, 22 sends a static location, ACCEPT closes the accept screen,
		// 19 edits a share, and SELECT_ROUTE switches to MyLocationActivity. Request code 9 marks
		// the end of a send through another app.
		if(iRequestCode == 18 && iResultCode == Constants.SHARE) {
			// The share is resent only when the child screen reports that an app was selected.
			Bundle bundle = data.getExtras();
			if(bundle.getBoolean("app_selected", false))
				mSend.SendShare(true, true);
		} else if (iRequestCode == 18 && iResultCode == 22) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				boolean bHasAppSelected = bundle.getBoolean("app_selected");
				if (bHasAppSelected)
					mSend.SendStaticLoc(true, true);
			}
		}else if(iRequestCode == 18 && iResultCode == Constants.ACCEPT) {
			bAcceptShown = false;
			mChattingLayout.NotifyDatasetChanged();
			mainHandler.sendEmptyMessage(REFRESH_USER);
		} else if (iRequestCode == 18 && iResultCode == 19) {
			if (data != null) {
				boolean bChanged = data.getBooleanExtra("changed", false);
				if (bChanged) {
					String shareId = data.getStringExtra("shareId");
					Share share = app.mItemsMgr.GetShareFromShareID(shareId);
					if (share != null) {
						// 360 lies outside any valid latitude or longitude; these values are
						// written to the share only when share_time is above 0.
						double dLat = data.getDoubleExtra("latitude", 360);
						double dLon =  data.getDoubleExtra("longitude", 360);
						String des = data.getStringExtra("destination");
						String strAddr = data.getStringExtra("destination_addr");
						int iExpireTime = data.getIntExtra("share_time", 0);
						if (iExpireTime > 0) {
							share.mExpireTime = iExpireTime;
							share.mDestAddr = strAddr;
							share.mDestName = des;
							share.mDestPt.dGeoPtLon = dLon;
							share.mDestPt.dGeoPtLat = dLat;
							// The edited share goes to the server, and the chat list is refreshed
							// through REFRESH whatever error the callback reports.
							mItemMgr.UpdateOneShareToServer(share, new ItemsManager.UpdateOneShareOfServerListener() {
								@Override
								public void onReceiveUpdateShareStatus(int error, String strShareID) {
									mainHandler.sendEmptyMessage(REFRESH);
								}
							});

						}

					}

				}
			}
		}else if (iRequestCode == 18 && iResultCode == Constants.SELECT_ROUTE) {
			// This screen finishes and MyLocationActivity is started in its place with request
			// code 18.
			finish();
			Intent intent = new Intent();
			intent.setClass(this, MyLocationActivity.class);
			startActivityForResult(intent, 18);

		} else if (iRequestCode == 9) {
			if (mSend != null) {
				mSend.SendViaAppDone();
			}
		}
	}

	// 向用户发出请求
	public void SendRequestToUser(String strUserID) {
		// The chosen friend is saved to the cache file first, then the request is sent through
		// Sending with the two flags set to true.
		CacheFile.SetReqCurSelectedFriends(this, strUserID, mUserMgr);
		mSend.SendRequest(true, true);
	}

	/**
	 * The alarm, more and home buttons get listeners only when the user exists and mUserType is
	 * not 0; otherwise they stay unwired here.
	 */
	private  void CreateMyOptionsMenu() {
		User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
		if (user==null||user.mUserType==0) {

		}else {
			aLarmMenu = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_alarm);
			aLarmMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("user_id", mCurChatUserID);
					intent.setClass(MapActivity.this, UserNotifyActivity.class);
					startActivityForResult(intent, 18);
				}
			});
			ImageView actionMore = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_more);
			actionMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View menuItemView = findViewById(R.id.action_more);
					if (optionPopupWindow.IsShow()) {
						optionPopupWindow.dismiss();
					} else {
						optionPopupWindow.Show(menuItemView, mCurChatUserID);
					}
				}
			});

			View homeView = (View) getSupportActionBar().getCustomView().findViewById(R.id.text_home);
			homeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					setResult(18, intent);
					finish();
				}
			});
		}
	}

	/**
	 * The menu is left empty; the actions live in the custom action bar view and the popup window.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return  true;
	}

	// 当前用户不是历史用户并且没有share，弹出是否要创建share的dialog
	public void ShowCreateRequestDialog() {
		// The dialog is offered only for a non-history user without a share; confirming sends a
		// request, and cancel just closes the dialog.
		User user = mUserMgr.GetUserFromID(mCurChatUserID);
		if (user != null && !user.mIsHistory && user.mShareID == null) {
			String strTitle = String.format(getResources().getString(R.string.ask_create_share_for_user), user.mUserNickName);
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setMessage(strTitle);
			dlgBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SendRequestToUser(mCurChatUserID);
				}
			});

			dlgBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlgBuilder.show();
		}
	}

	/**
	 * When the chat is hidden the matching unread mark is posted first (chat count before system
	 * count); the chat layout is refreshed either way.
	 */
	public void UpdateChatUI() {
		if (mChattingLayout != null) {
			if(mChattingLayout.getVisibility() == View.GONE) {
				User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
				if(user != null && (user.mUnReadChatMsgNum != 0 || user.mUnReadSysMsgNum != 0)) {
					if(user.mUnReadChatMsgNum != 0) {
						Message msg = new Message();
						msg.what = SHOW_CHAT_MSG_MARK;
						msg.obj = user.mUnReadChatMsgNum;
						mainHandler.sendMessage(msg);
					}else if(user.mUnReadSysMsgNum != 0) {
						Message msg = new Message();
						msg.what = SHOW_SYS_MSG_MARK;
						msg.obj = user.mUnReadChatMsgNum;
						mainHandler.sendMessage(msg);
					}
				}
			}
			mChattingLayout.UpdateUI();
		}
	}

	public void NotifyChatUI(String strNotify)
	{
		mChattingLayout.ShowNotification(strNotify);
	}

	/**
	 * An empty ID returns at once; a user marked as history gets a toast and the screen closes
	 * with result 18, while an unknown ID is only logged.
	 */
	public void QuitIfUserUnactivated() {
		if (mCurChatUserID == null || mCurChatUserID.isEmpty())
		{
			return;
		}

		User userInfo = app.mUserMgr.GetUserFromID(mCurChatUserID);
		if (userInfo == null) {
			Log.e(TAG , "Can't find user info by ID " + mCurChatUserID);
		} else {
			if (userInfo.mIsHistory) {
				Toast.makeText(app.getApplicationContext(), app.getResources().getString(R.string.User_Chat_Quit), Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				setResult(18, intent);
				finish();
			}
		}
	}

	/**
	 * The error banner shows with no network and hides for any other network type.
	 */
	public void NotifyNettypeChange() {
		if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
			mErrinfoLayout.Show();
		} else {
			mErrinfoLayout.Gone();

		}
	}

	// 刷新通知点的Overlay
	private void UpdateUserNotifyStateInMap() {
		// All markers are cleared first, so turning the notification off or losing the share
		// leaves none on the map.
		mMapViewLayout.ClearAllMarkedPtOverlay();

		boolean bMarkedPtNotify = mUserSettingDB.GetUserNotifyState(mCurChatUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY);
		User user = mUserMgr.GetUserFromID(mCurChatUserID);
		if (bMarkedPtNotify && user != null	&& user.mShareID != null)
		{
			List<MyPoiInfo> lstMarkedPt = new ArrayList<MyPoiInfo>();

			if (mNotifyPtsMgr.GetMarkedPtsSetByMe(mCurChatUserID, lstMarkedPt))
			{
				for (MyPoiInfo markedPt : lstMarkedPt)
				{
					mMapViewLayout.AddOneMarkedPtOverlay(markedPt);
				}
			}
		}
	}

	/**
	 * Registered on lbm in onCreate only when a chat user was found, and unregistered in
	 * onDestroy.
	 */
	public void RegisterReceiver() {
		// 注册地图需要的广播接收者。
		mShowLocationReceiver = new ShowLocationReceiver();

		IntentFilter showLocationFilter = new IntentFilter();
		showLocationFilter.addAction("android.intent.action.handlemsg");
		showLocationFilter.addAction("android.intent.action.show.datalink");
		showLocationFilter.addAction("android.intent.action.showLocation.map");
		showLocationFilter.addAction("android.intent.action.refreshItems.user");
		showLocationFilter.addAction("android.intent.action.refreshStatus.user");
		showLocationFilter.addAction("android.intent.action.notify");
		showLocationFilter.addAction("android.intent.action.updatechateui");
		showLocationFilter.addAction("android.intent.action.nettypeChanged");
		showLocationFilter.addAction("android.intent.action.gpschanged");
		showLocationFilter.addAction("android.intent.action.wifichanged");
		showLocationFilter.addAction("android.intent.action.location.notified");
		showLocationFilter.addAction("android.intent.action.process.share");
		showLocationFilter.addAction("android.intent.action.process.request");
		showLocationFilter.addAction("android.intent.action.networkchanged");
		showLocationFilter.addAction("android.intent.action.serverError");
		showLocationFilter.addAction("android.intent.action.serverSuccess");

		lbm.registerReceiver(mShowLocationReceiver, showLocationFilter);
	}

	/**
	 * The receiver is null when onCreate finished early, so the null check avoids unregistering
	 * one that was never registered.
	 */
	public void UnRegisterReceiver() {
		if (mShowLocationReceiver != null)
			lbm.unregisterReceiver(mShowLocationReceiver);
	}

	/**
	 * Dispatches on the action string: some actions update views directly, others post a code to
	 * mainHandler so the work runs in the handler's order.
	 */
	public class ShowLocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context , Intent intent) {
			String strAction = intent.getAction();

			if (strAction != null) {
				// Every user in mlstUserID gets a status refresh, a chat refresh and an overlay
				// update.
				if (strAction.equals("android.intent.action.refreshItems.user")) {
					// 通知聊天层更新
					for (String strUserID : mlstUserID) {
						RefreshUserStatus(strUserID);
						UpdateChatUI();
						mMapViewLayout.UpdateOneFriendOverlay(strUserID, -1.0f, null);
					}


				} else if (strAction.equals("android.intent.action.showLocation.map")) {
					// Only positions for users in mlstUserID are drawn; the point is built as
					// WGS84, and any exception from the overlay update is printed and swallowed.
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						String userId = bundle.getString("userId");
						double latitude = bundle.getDouble("latitude");
						double longitude = bundle.getDouble("longitude");
						float speed = bundle.getFloat("speed");
						if (mlstUserID.contains(userId)) {
							MyGeoPoint pt = new MyGeoPoint(latitude, longitude , Typedef.CoorType_WGS84);
							try {
								mMapViewLayout.UpdateOneFriendOverlay(userId, speed, pt);
							}catch(Exception e) {
								e.printStackTrace();
							}

						}
					}
				} else if (strAction.equals("android.intent.action.refreshStatus.user")) {
					// Status refreshes for other users are ignored.
					String userId = intent.getStringExtra("userId");
					if (mCurChatUserID.equals(userId))
						RefreshUserStatus(userId);
				} else if (strAction.equals("android.intent.action.nettypeChanged")) {
					mainHandler.sendEmptyMessage(NOTIFY_NETTYPE_CHANGE);
				} else if (strAction.equals("android.intent.action.updatechateui")) {
					mainHandler.sendEmptyMessage(UPDATE_CHATUI);
				} else if (strAction.equals("android.intent.action.notify")) {
					Bundle bundle = intent.getExtras();
					String msg = bundle.getString("msg");
					NotifyChatUI(msg);

				} else  if (strAction.equals("android.intent.action.location.notified")) {
					mainHandler.sendEmptyMessage(UPDATE_NOTIFY_STATE);
				} else if(strAction.equals("android.intent.action.process.share")) {
					// bAcceptShown makes sure only one AcceptActivity opens at a time. It is
					// cleared when that screen returns result ACCEPT.
					if(bAcceptShown == false) {
						bAcceptShown = true;
						Intent newIntent = new Intent();
						newIntent.setClass(MapActivity.this, AcceptActivity.class);
						startActivityForResult(newIntent, 18);
					}
				} else if(strAction.equals("android.intent.action.process.request")) {
					if(bAcceptShown == false) {
						bAcceptShown = true;
						Intent newIntent = new Intent();
						newIntent.setClass(MapActivity.this, AcceptActivity.class);
						startActivityForResult(newIntent, 18);
					}
				} else if(strAction.equals("android.intent.action.serverError")) {
					// The server error banner gets 0 when beSocket is set and 30 otherwise.
					boolean beSocket = intent.getBooleanExtra("beSocket", false);
					if (beSocket)
						mErrSrvLayout.Show(0);
					else
						mErrSrvLayout.Show(30);

				} else if (strAction.equals("android.intent.action.serverSuccess")) {
					mErrSrvLayout.setVisibility(View.GONE);
				} else if (strAction.equals("android.intent.action.gpschanged")) {
					mainHandler.sendEmptyMessage(HANDLERMSG_GPS_CHANGED);
				} else if (strAction.equals("android.intent.action.wifichanged")) {
					mainHandler.sendMessage(mainHandler.obtainMessage(HANDLERMSG_WIFI_CHANGED));
				} else if (strAction.equals("android.intent.action.networkchanged")) {
					// No network shows the network banner and hides the server error banner, as
					// the server error is then moot; otherwise the network banner hides.
					if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK){
						mErrinfoLayout.Show();
						mErrSrvLayout.setVisibility(View.GONE);
					} else
						mErrinfoLayout.Gone();

					if (!mCurChatUserID.isEmpty())
					{
						NotifyNettypeChange();
					}
				} else if  (strAction.equals("android.intent.action.show.datalink")) {
					// The data link dialog appears only while this activity is on screen.
					if (IsMapActivityShown(context))
						DataLinkManager.ShowAlertDialog(MapActivity.this);
				} else if (strAction.equals("android.intent.action.handlemsg")) {
					// Chat refreshes are posted only for messages of the current chat partner.
					String userId = intent.getStringExtra("user_id");
					if(userId.equals(mCurChatUserID)) {
						mainHandler.sendEmptyMessage(UPDATE_CHATUI);
					}
				}
			}
		}
	}

	/**
	 * Context menu on a chat message: item 1 copies the text, 2 resends it, 3 deletes it; rowId
	 * defaults to -1 and true is returned for every item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = item.getIntent();
		intent.getStringExtra("userId");
		final long msgId = intent.getLongExtra("rowId", -1);
		final String msg = intent.getStringExtra("msg");

		switch (item.getItemId()) {
			case 1:
				ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				copy.setText(msg);
				break;
			case 2:
				// The message row's failed icon is hidden and its progress bar shown before the
				// text is sent again with the same row ID.
				View v = MenuItemCompat.getActionView(item);
				if (v != null) {
					final ImageView state_failed = (ImageView) v.findViewById(R.id.img_state_failed);
					final ProgressBar state_wait = (ProgressBar) v.findViewById(R.id.progress_state_wait);
					runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
										state_failed.setVisibility(View.GONE);
										state_wait.setVisibility(View.VISIBLE);
										mChattingLayout.sendMessage(msg,true,msgId);
                                      }
                                  });
				}
				break;
			case 3:
				// The stored message is deleted by row ID first, then the list is refreshed on the
				// UI thread.
				app.mChatMgr.deleteChatMsgByRowID(msgId);

				runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      mChattingLayout.NotifyDatasetChanged();
                                  }
                              });
				break;
		}

		return true;
	}

	// 上传通知点
	private void UploadNotifyPoints(final String tag) {
		// The upload runs on a new thread and only when the user has a non-empty share ID.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocationAPI locApi =
						new LocationAPI(CacheFile.GetServiceAdress(), app);


				User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
				if (user.mShareID != null && !user.mShareID.isEmpty())
					locApi.UploadNotifyLocation(tag,
							app.mAccount.mAccessToken, app.mNotifyPtsMgr, app.mUserMgr, user.mUserID, user.mShareID, app.lTimeDiffWithServer);
			}
		}).start();
	}

	/**
	 * The first back press clears unread counts, returns result 18 and finishes; the menu key
	 * toggles the popup and still passes the event on to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {

			User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
			if(user != null && (user.mUnReadChatMsgNum != 0 || user.mUnReadSysMsgNum != 0)) {
				user.mUnReadChatMsgNum = 0;
				user.mUnReadSysMsgNum = 0;
				app.mUserMgr.UpdateOneUser(user, false);
			}

			Intent intent = new Intent();
			setResult(18, intent);
			finish();
			return true;
		}
		// 按了菜单键，切换popup menu
		else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			View menuItemView = findViewById(R.id.action_more);

			if (menuItemView != null) {
				if (optionPopupWindow.IsShow()) {
					optionPopupWindow.dismiss();
				} else {
					optionPopupWindow.Show(menuItemView, mCurChatUserID);
				}
			}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The location listener is removed whenever the screen stops; onResume registers it again
	 * under the same key.
	 */
	@Override
	protected void onStop() {
		// 取消位置监听
		app.mLocator.UnRegisterMyLocationListener("MapActivity");

		super.onStop();
	}


	/**
	 * Pauses the map widget along with the location updates.
	 */
	@Override
	protected void onPause() {
		// 取消位置监听
		app.mLocator.UnRegisterMyLocationListener("MapActivity");
		mMapViewLayout.onPause();
		super.onPause();
	}

	/**
	 * Location updates and the map widget resume before super.onResume runs.
	 */
	@Override
	protected void onResume() {
		// 注册位置监听
		app.mLocator.RegisterMyLocationListener("MapActivity", myLocationListener);
		mMapViewLayout.onResume();
		super.onResume();

		// Marked points are redrawn in case the notify setting changed in a child screen, then
		// unread counts are shown in the chat and cleared.
		UpdateUserNotifyStateInMap();
		User user = mUserMgr.GetUserFromID(mCurChatUserID);
		if(user != null && (user.mUnReadChatMsgNum != 0 || user.mUnReadSysMsgNum != 0)) {
			mChattingLayout.UpdateUI();
			if(user.mUnReadChatMsgNum != 0 || user.mUnReadSysMsgNum != 0) {
				user.mUnReadChatMsgNum = 0;
				user.mUnReadSysMsgNum = 0;
				app.mUserMgr.UpdateOneUser(user, false);
			}
		}
	}

	/**
	 * The map status is saved with isFullScreen true when the chat is hidden, which onCreate reads
	 * on the next visit; the layouts are destroyed and nulled afterwards.
	 */
	@Override
	protected void onDestroy() {
		UnRegisterReceiver();
		super.onDestroy();

		MyMapStatus myMapStatus = mMapViewLayout.GetMapViewStatus();
		if (myMapStatus != null) {
			if (mChattingLayout.getVisibility() == View.VISIBLE) {
				myMapStatus.isFullScreen = false;
			}
			else {
				myMapStatus.isFullScreen = true;
			}
			mUserSettingDB.SaveOneUserMapStatus(mCurChatUserID, myMapStatus);
		}

		if (mChattingLayout != null) {
			mChattingLayout.onDestroy();
			mChattingLayout = null;
		}

		if (mMapViewLayout != null) {
			mMapViewLayout.onDestroy();
			mMapViewLayout = null;
		}


		if (app.mLocator != null)
			app.mLocator.UnRegisterMyLocationListener("MapActivity");


	}

	/**
	 * The map widget saves and restores its own state alongside the activity's.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapViewLayout.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapViewLayout.onRestoreInstanceState(savedInstanceState);
	}

	// 点击详情自定义监听器
	public class DetailTouchListener implements View.OnTouchListener {
		/**
		 * Set by DOWN or MOVE and cleared after a toggle, so an UP or OUTSIDE without a preceding
		 * press does nothing.
		 */
		boolean mBeActDown = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// Every touch first closes the soft keyboard; the toggle fires on UP (or OUTSIDE), and
			// false is returned so the event still reaches the button.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mBeActDown = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!mBeActDown)
						mBeActDown = true;
					break;
				case MotionEvent.ACTION_UP:
				{
					if (!mBeActDown)
						break;

					// Showing the chat hides the unread mark; hiding it reloads the user so the
					// mark shows current counts.
					if(mChattingLayout.getVisibility() == View.GONE) {
						mainHandler.sendEmptyMessage(HIDEN_NEW_MSG_MARK);
						ShowChatLayout();
					}else{
						mCurChatUser =  app.mUserMgr.GetUserFromID(mCurChatUserID);
						HideChatLayout(mCurChatUser);
					}
					mBeActDown = false;
				}
				break;
				case MotionEvent.ACTION_OUTSIDE:
				{
					if (!mBeActDown)
						break;

					if(mChattingLayout.getVisibility() == View.GONE) {
						ShowChatLayout();
					}else{
						HideChatLayout(mCurChatUser);
					}
					mBeActDown = false;
				}
				break;

				default:
					break;
			}
			return false;
		}
	}

	/**
	 * Map点击自定义监听器（以朋友为中心界面）
	 */
	private class MyMapTouchListenerInFriendMap implements
			MyMapViewLayout.MyMapTouchListener {
		@Override
		public void onTouch(MotionEvent event) {
		}

		@Override
		public void onMapClick(MyGeoPoint pt) {
		}

		/**
		 * Only a long press hides the chat; plain touches and clicks are ignored.
		 */
		@Override
		public void onMapLongClick(MyGeoPoint pt) {
			HideChatLayout(mCurChatUser);
		}
	}


	/**
	 * Map图标点击自定义监听器（以朋友为中心界面）
	 */
	private class MyMapOverlayTapListenerInFriendMap implements
			MyMapViewLayout.MyMapOverlayTapListener {
		/**
		 * Tapping any map overlay, whether POI, marker, destination or notify point, hides the
		 * chat so the map is fully visible.
		 */
		@Override
		public void onPoiOverlayTap(MyPoiInfo myPoiInfo) {

			HideChatLayout(mCurChatUser);
		}

		@Override
		public void onMyLocationOverlayTap() {
			HideChatLayout(mCurChatUser);
		}

		// 朋友当前位置图标点击事件
		@Override
		public void onMyFriendMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		// 我的当前位置图标点击事件
		@Override
		public void onMyLocationMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		// 我的目的地位置
		@Override
		public void onMyDestMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		// 我朋友的目的地位置
		@Override
		public void onFriendDestMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		/**
		 * 通知点被点击时触发
		 */
		@Override
		public void onNotifyMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

	}

	// 路线按钮：打开路线选择界面
	private class MyMapButtonClickListenerInFriendMap implements
			MyMapViewLayout.MyMapButtonClickListener {

		/**
		 * A null source or destination is sent as "from_mylocation" or "to_mylocation" true
		 * instead of coordinates, so the route screen starts or ends at my location.
		 */
		@Override
		public void onRouteButtonClick(MyPoiInfo srcPt, MyPoiInfo destPt) {
			Intent intent = new Intent();
			if (srcPt != null) {
				intent.putExtra("from_addr", srcPt.address);
				intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
				intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
				intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
			} else {
				intent.putExtra("from_mylocation", true);
			}
			if (destPt != null) {
				intent.putExtra("to_addr", destPt.address);
				intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
				intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
				intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
			} else {
				intent.putExtra("to_mylocation", true);
			}
			intent.setClass(MapActivity.this, SelectRouteActivity.class);
			startActivityForResult(intent, 18);
		}

		@Override
		public void onRouteSumClick() {
		}

		@Override
		public void onRouteDetailClick() {
		}

		@Override
		public void onRouteClose() {
		}

	}

	/**
	 * 定位自定义监听器（以朋友为中心界面）
	 */
	private class MyLocationListenerInFriendMap implements MyLocator.MyLocationListener {
		/**
		 * Null fixes are dropped; a valid fix is stored and drawn later on the main thread through
		 * UPDATE_MY_LOCATION.
		 */
		@Override
		public void onReceiveLocation(MyLocation location) {
			if (location != null) {
				mMyLocation = location;
				if (mainHandler != null) {
					mainHandler.sendEmptyMessage(UPDATE_MY_LOCATION);
				}
			}
		}

		@Override
		public void onReceivePoi(MyLocation poiLocation) {
		}
	}

	/**
	 * 通知地址状态监听器
	 */
	private class MarkedPtStateListener implements MyMapViewLayout.MyMarkedPtStateListener {
		/**
		 * Adding a point turns the nearby-point notification on for this user, and uploads the
		 * list only when the point was stored.
		 */
		@Override
		public void onAddMarkedPt(MyPoiInfo myMarkedPt) {
			// 默认设置为true
			mUserSettingDB.SetUserNotifyState(mCurChatUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY, true);
			if (mNotifyPtsMgr.AddOneMarkedPtSetByMe(mCurChatUserID, myMarkedPt)) {
				UploadNotifyPoints("Map_添加一个路过点");
			}
		}

		/**
		 * The point is uploaded again only when the delete succeeded.
		 */
		@Override
		public void onDeleteMarkedPt(MyPoiInfo myMarkedPt) {
			if (mNotifyPtsMgr.DeleteOneMarkedPoint(mCurChatUserID, myMarkedPt, true)) {
				UploadNotifyPoints("Map_删除一个路过点");
			}
		}
	}

}
