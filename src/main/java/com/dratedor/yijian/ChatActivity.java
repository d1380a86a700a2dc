/*
 * Shows one contact's chat together with a map of that contact and of the user, and switches
 * between a map-and-chat view and a chat-only view depending on whether a share or request exists
 * with the contact. onCreate resolves the contact from the "ChatObjID" extra, builds the map
 * widget for the configured provider, wires the map, touch and location listeners and registers a
 * broadcast receiver. Broadcasts, server callbacks and location fixes mostly post messages to
 * mainHandler, whose switch does the view updates. mCurChatUserID is the state most handlers read,
 * and onNewIntent can replace it. Every child screen started here uses request 18 and is answered
 * in onActivityResult, and every setResult here returns 18; unread counters are zeroed on resume,
 * new intent and back, and the map status is saved per contact in onDestroy and restored in
 * onCreate.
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

public class ChatActivity extends BaseActivity {

	static final String TAG = "ChatActivity";

	/**
	 * These are the msg.what values dispatched by the single switch in mainHandler, so every code
	 * in this block and the next must stay distinct; the public static ones can also be named from
	 * other classes.
	 */
	public static final int SEND_REQ_TO_USER = 3;
	public static final int SEND_REQ_SUCCEED = 4;
	public static final int REMOVE_SHARE_OF_USER = 5;
	public static final int REMOVE_REQUEST_OF_USER = 6;
	public static final int REMOVE_USER = 7;
	public static final int REFRESH_USER = 8;
	public static final int UPDATE_CHATUI = 9;
	public static final int NOTIFY_NETTYPE_CHANGE = 10;
	public static final int DELETE_USER = 11;
	public static final int EXIT = 12;
	public static final int UPDATE_MY_LOCATION = 13;
	public static final int UPDATE_NOTIFY_STATE = 14;

	/**
	 * Unlike the block above these are instance fields, so only code holding this activity can
	 * refer to them; they still work as case labels because they are final and set from constants.
	 */
	public final int SEND_SHARE_TO_USER = 1;
	public final int SEND_SHARE_SUCCEED = 2;
	public final int HANDLERMSG_GPS_CHANGED = 15;
	public final int HANDLERMSG_WIFI_CHANGED = 16;
	public final int RESHOW_POPUP = 17;
	private final int REFRESH = 18;
	private final int SHOW_CHAT_MSG_MARK = 19;
	private final int SHOW_SYS_MSG_MARK = 20;
	private final int HIDEN_NEW_MSG_MARK = 21;

	private MainApplication app = null;
	private MainResizeLayout mMainResizeLayout = null;
	private RelativeLayout mMapLayout = null;
	private ChattingLayout mChattingLayout = null;
	private MyMapViewLayout mMapViewLayout = null;
	private LinearLayout mButtonDetail = null;
	private RelativeLayout mDetailButtonLayout = null;

	private NotifyPointsManager mNotifyPtsMgr = null;
	public Handler handler;
	public Runnable runnable;
	private UserManager mUserMgr = null;
	private ItemsManager mItemMgr = null;
	private UserSettingDB mUserSettingDB = null;
	private RelativeLayout myStatusLayout = null;
	private RelativeLayout userStatusLayout = null;
	private OptionPopupWindowInMap optionPopupWindow = null;
	private ImageView aLarmMenu;
	private ImageView imgMyFriendPhoto = null;
	private TextView txtUserNickName = null;
	/**
	 * True when the contact has neither a share nor a request, as set by RefreshUserStatus; while
	 * true the keyboard resize listener leaves the map hidden instead of toggling it.
	 */
	private boolean bHistory = false;
	/**
	 * Last keyboard state reported by the resize listener; RefreshUserStatus reads it so that it
	 * does not show the map while the keyboard is up.
	 */
	private boolean bShowKeyboard = false;
	/**
	 * Set in onCreate and onConfigurationChanged from the current orientation.
	 */
	private boolean isOri_Landscape = false;
	/**
	 * Starts empty and is replaced by the "ChatObjID" extra; the value "0" hides the custom menu
	 * row, and onNewIntent can switch it to another contact.
	 */
	public String mCurChatUserID = "";
	public String mCurCharUserNickname = "";
	public MyLocation mMyLocation = null;
	/**
	 * Contacts whose overlays and status the broadcast receiver refreshes; onCreate adds the
	 * current contact and onNewIntent swaps the old ID for the new one, so it holds one entry.
	 */
	List<String> mlstUserID = new ArrayList<String>();
	private MyLocationListenerInFriendMap myLocationListener = null;
	private ShowLocationReceiver mShowLocationReceiver = null;
	private MarkedPtStateListener myMarkedPtStateListener = null;
	public boolean bAcceptShown = false;
	private ErrorInfoLayout mErrinfoLayout = null;
	private ErrorServerLayout mErrSrvLayout = null;
	private ErrorGpsLayout mErrGpsLayout = null;
	/**
	 * Cached scaled photo of the contact; null or recycled makes RefreshUserStatus load it again,
	 * which is why onNewIntent sets it to null.
	 */
	private Bitmap friendPhoto = null;
	private Bitmap myPhoto = null;
	private TextView mTxtMsg = null;
	private TextView mTxtSysMsg = null;
	private Sending mSend;
	/**
	 * Snapshot of the contact taken in onCreate and renewed in onNewIntent and on a detail tap;
	 * the map and overlay handlers pass it to HideChatLayout for the unread marks.
	 */
	private User mCurChatUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (MainApplication) getApplication();
		// The application is initialised before super.onCreate and before the managers are copied
		// from it below.
		app.initApplication(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// Turned back off once the custom title bar is installed for a known contact.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mUserMgr = app.mUserMgr;
		mItemMgr = app.mItemsMgr;
		mNotifyPtsMgr = app.mNotifyPtsMgr;
		mUserSettingDB= app.mUserSettingDB;
		// 获取layout
		mMainResizeLayout = (MainResizeLayout) findViewById(R.id.main_map);
		// 获取地图控件refer
		mMapLayout = (RelativeLayout) findViewById(R.id.layout_map);
		RelativeLayout mapViewLayout = (RelativeLayout) findViewById(R.id.layout_mapview);
		// 根据地图类型打开地图控件
		Typedef.MAP_TYPE iMapType = MyMapManager.getUsedMap(app, false);
		if (iMapType == Typedef.MAP_TYPE.MAP_GOOGLE) {
			mMapViewLayout = new GoogleMapViewLayout(this,
					MyMapViewLayout.MAP_WIDGET_TYPE.MY_FRIEND);
		} else if (iMapType == Typedef.MAP_TYPE.MAP_BAIDU) {
			mMapViewLayout = new BaiduMapViewLayout(this,
					MyMapViewLayout.MAP_WIDGET_TYPE.MY_FRIEND);
		} else if (iMapType == Typedef.MAP_TYPE.MAP_GAODE) {
		}
		mapViewLayout.addView(mMapViewLayout);
		// Overlay taps and long clicks on the map collapse the chat, and the route button opens
		// route selection; the listeners are inner classes at the end of this activity.
		mMapViewLayout.setOnOverlayTapListener(new MyMapOverlayTapListenerInFriendMap());
		mMapViewLayout.setOnTouchListener(new MyMapTouchListenerInFriendMap());
		mMapViewLayout
				.setOnButtonClickListener(new MyMapButtonClickListenerInFriendMap());
		// 获取用户信息
		myStatusLayout = (RelativeLayout) findViewById(R.id.layout_me);
		userStatusLayout = (RelativeLayout) findViewById(R.id.layout_user);
		// chatting Layout
		mChattingLayout = (ChattingLayout) findViewById(R.id.layout_chatting);
		mDetailButtonLayout = (RelativeLayout) findViewById(R.id.layout_detail_button);
		mButtonDetail = (LinearLayout) findViewById(R.id.button_detail);

		// Error Layout
		mErrinfoLayout = (ErrorInfoLayout) findViewById(R.id.errorinfo_layout);
		mErrSrvLayout = (ErrorServerLayout) findViewById(R.id.errorserver_layout);
		mErrGpsLayout = (ErrorGpsLayout) findViewById(R.id.error_gps_layout);
		mTxtMsg = (TextView) findViewById(R.id.txt_new_msg);
		mTxtSysMsg = (TextView) findViewById(R.id.txt_sys_msg);

		// check for network first time
		if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
			mErrinfoLayout.Show();
		} else {
			mErrinfoLayout.Gone();
		}
		NotifyNettypeChange();

		// 创建并设定Handler
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SEND_REQ_TO_USER:
					SendRequestToUser(mCurChatUserID);
					break;
				// Success codes need no work here.
				case SEND_REQ_SUCCEED:
				case SEND_SHARE_SUCCEED:
					break;
				// Stops the share with the current contact: finds the parent request of the share
				// and asks the server to delete the child share; nothing happens when the contact
				// has no share ID.
				case REMOVE_SHARE_OF_USER:
					final User userCancelShare = mUserMgr
							.GetUserFromID(mCurChatUserID);
					final String strCancelShareID = userCancelShare.mShareID;
					if (strCancelShareID != null) {
						String strRequestID = mItemMgr.GetParentRequestIDFromShareID(strCancelShareID);
						mItemMgr.DeleteChildShareFromServer(strCancelShareID,
								strRequestID, app.mAccount.mAccessToken,
								new ItemsManager.DeleteChildShareFromServerListener() {

									@Override
									public void onReceiveDeleteChildShareStatus(
											int error, String strShareID,
											String strParentRequestID) {
										// Success posts UPDATE_CHATUI before REFRESH_USER, so the
										// chat list is redrawn before the status and overlay;
										// failure shows a toast with the contact's nickname, if
										// the contact is still known.
										if (error == 0) { // success
											mainHandler
													.sendEmptyMessage(UPDATE_CHATUI);
											mainHandler
													.sendEmptyMessage(REFRESH_USER);
										} else {
											User curUser = mUserMgr
													.GetUserFromID(mCurChatUserID);
											if (curUser != null) {
												Toast.makeText(
														ChatActivity.this,
														String.format(
																getResources()
																		.getString(
																				R.string.User_stop_share_error),
																curUser.mUserNickName),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
					}
					break;
				// Mirror of the share case: stops the request with the current contact by deleting
				// the child request and its link to the parent share on the server.
				case REMOVE_REQUEST_OF_USER:
					final User userCancelRequest = mUserMgr
							.GetUserFromID(mCurChatUserID);
					final String strCancelReqID = userCancelRequest.mRequestID;
					if (strCancelReqID != null) {
						String strShareID = mItemMgr.GetParentShareIDFromRequestID(strCancelReqID);
						mItemMgr.DeleteChildRequestFromServer(strCancelReqID,
								strShareID, app.mAccount.mAccessToken,
								new ItemsManager.DeleteChildRequestFromServerListener() {

									@Override
									public void onReceiveDeleteChildRequestStatus(
											int error, String strRequest,
											String strParentShareID) {
										if (error == 0) { // success
											mainHandler
													.sendEmptyMessage(UPDATE_CHATUI);
											mainHandler
													.sendEmptyMessage(REFRESH_USER);
										} else {
											User curUser = mUserMgr
													.GetUserFromID(mCurChatUserID);
											if (curUser != null) {
												Toast.makeText(
														ChatActivity.this,
														String.format(
																getResources()
																		.getString(
																				R.string.User_stop_request_error),
																curUser.mUserNickName),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
					}
					break;
				case REMOVE_USER:
					// The user is read before the async call, so the failure toast uses the
					// nickname as it was when the removal started.
					final User user = mUserMgr.GetUserFromID(mCurChatUserID);
					if (user != null) {
						mUserMgr.RemoveOneActivatedUser(mCurChatUserID,
								new UserManager.DeleteActivatedUserStatusListener() {
									@Override
									public void onReceiveDeleteActivatedUserStatus(
											int error, String userID) {
										if (error == 0) { // success
											mainHandler
													.sendEmptyMessage(REFRESH_USER);
										} else {
											Toast.makeText(
													ChatActivity.this,
													String.format(
															getResources()
																	.getString(
																			R.string.User_stop_Error),
															user.mUserNickName),
													Toast.LENGTH_SHORT).show();
										}
									}
								});
					}
					break;
				// Redraws the status header and the contact's overlay with speed -1.0F and no
				// point, the same pair the refreshItems broadcast passes.
				case REFRESH_USER:
					RefreshUserStatus(mCurChatUserID);
					mMapViewLayout.UpdateOneFriendOverlay(mCurChatUserID,
							-1.0F, null);
					break;
				case UPDATE_CHATUI: // 更新chatting信息
					{
						UpdateChatUI();
					}
					break;
				case EXIT:
					Intent intent = new Intent();
					// Result 18 with an empty intent tells the caller the chat ended normally.
					// Result SELECT_ROUTE below also returns 18, but with a flag set.
					ChatActivity.this.setResult(18, intent);
					ChatActivity.this.finish();
					break;
				// Two failure paths: a false return means the call was refused at once and is
				// reported right away, while an error in the callback is reported there; both
				// toasts use the ID, not the nickname.
				case DELETE_USER:
					boolean bRet = app.mUserMgr.RemoveOneUnactivatedUser(
							mCurChatUserID,
							new UserManager.DeleteUnactivatedUserStatusListener() {
								@Override
								public void onReceiveDeleteUnactivatedUserStatus(
										int error, String userID) {
									if (error != 0) {
										Toast.makeText(
												ChatActivity.this,
												String.format(
														getResources()
																.getString(
																		R.string.User_delete_Error),
														userID),
												Toast.LENGTH_SHORT).show();
									} else {
										// On success, shares whose friends were deleted are
										// removed, then EXIT finishes this screen with result 18.
										BaseActivity.RemoveShareWhoseFriendsDeleted(
												ChatActivity.this,
												app.mUserMgr);
										// 退出当前Activity
										mainHandler.sendEmptyMessage(EXIT);
									}
								}
							});
					if (!bRet) {
						Toast.makeText(
								ChatActivity.this,
								String.format(
										getResources().getString(
												R.string.User_delete_Error),
										mCurChatUserID), Toast.LENGTH_SHORT).show();
					}
					break;
				// mMyLocation is written by the location listener, which only stores the fix and
				// posts this code, so the overlay is always drawn here; the speed is set before
				// the overlay is redrawn.
				case UPDATE_MY_LOCATION:
				    if (mMyLocation!=null) {
				        mMapViewLayout.setMySpeed(mMyLocation.speed);
				        mMapViewLayout.UpdateMyOverlay(mMyLocation);
                    }
				    break;
				// Redisplays the GPS error layout from the application's current GPS status.
				case HANDLERMSG_GPS_CHANGED:
				    mErrGpsLayout.show(app.mGpsStatus);
				    break;
				case NOTIFY_NETTYPE_CHANGE:
					NotifyNettypeChange();
					break;
				case UPDATE_NOTIFY_STATE:
					UpdateUserNotifyStateInMap();
					break;
				// Posted 150 ms after a configuration change; an open popup is closed and reopened
				// so it re-anchors at the action_more view in its new place, and a closed one
				// stays closed.
				case RESHOW_POPUP:
					if (optionPopupWindow.IsShow()) {
						View menuItemView = findViewById(R.id.action_more);
						optionPopupWindow.dismiss();
						optionPopupWindow.Show(menuItemView, mCurChatUserID);
					}
					break;
				// Posted after a share edit reaches the server; it only redraws the chat list.
				case REFRESH:
				    mChattingLayout.NotifyDatasetChanged();
					break;
				// msg.obj holds the unread count boxed as an Integer, so toString gives the digits
				// shown, e.g. 3 gives "3"; the chat and system marks are never visible together.
				case SHOW_CHAT_MSG_MARK:
					mTxtMsg.setText(msg.obj.toString());
					mTxtMsg.setVisibility(View.VISIBLE);
					mTxtSysMsg.setVisibility(View.GONE);
					break;
				case SHOW_SYS_MSG_MARK:
					mTxtSysMsg.setVisibility(View.VISIBLE);
					mTxtMsg.setVisibility(View.GONE);
					break;
				case HIDEN_NEW_MSG_MARK:
					mTxtSysMsg.setVisibility(View.GONE);
					mTxtMsg.setVisibility(View.GONE);
					break;
				default:
					break;

				}
			};
		};

		// A missing bundle or extra leaves mCurChatUserID empty, and it is looked up as it is.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String strID = bundle.getString("ChatObjID");
			if (strID != null) {
				mCurChatUserID = strID;
			}
		}
		User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
		// For an unknown contact the activity finishes and the else branch, which does all
		// remaining setup including the receiver and popup, is skipped.
		if (user == null) {
			finish();
		} else {
		    // A custom title view replaces the default title and shows the contact's nickname in
		    // its title field.
		    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(  
		    		ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);  
		      
		    View viewTitleBar = getLayoutInflater().inflate(R.layout.actionbar_title_formap, null);        
		    getSupportActionBar().setCustomView(viewTitleBar, lp);  
		    getSupportActionBar() .setDisplayHomeAsUpEnabled(false);  
		    getSupportActionBar().setDisplayShowTitleEnabled(false); 
		    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM| ActionBar.DISPLAY_SHOW_CUSTOM);  
		    getSupportActionBar().setDisplayShowCustomEnabled(true);  
		    
		    TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
		    title.setText(user.mUserNickName);

	        // For the contact with ID "0" the whole menu row of the custom title is hidden.
	        if(mCurChatUserID.equals("0"))
				{
					   LinearLayout menu = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.lin_menu);
					   menu.setVisibility(View.GONE);
				}
			// Must run after setCustomView, since it finds the alarm, more and home views inside
			// the custom title.
			CreateMyOptionsMenu();
			
			// MapView Layout
			mlstUserID.add(mCurChatUserID);
			for (String strUserID : mlstUserID) {
				mMapViewLayout.AddOneFriendOverlay(strUserID);
			}
			ImageView imgMyPhoto = (ImageView) myStatusLayout
					.findViewById(R.id.img_user_photo_in_map);
			// Own photo is scaled to a square of photo_width_inmap on each side for the map status
			// tile.
			myPhoto = MyLocalAccount.GetPhoto(this);
			int iWandH = (int) getResources().getDimension(R.dimen.photo_width_inmap);
			myPhoto = ImageProcess
					.CreateScaledBitmap(myPhoto, iWandH, iWandH, true);
			imgMyPhoto.setImageBitmap(myPhoto);

			TextView txtMyNickName = (TextView) myStatusLayout
					.findViewById(R.id.txt_user_nickname_in_map);
			txtMyNickName.setText(getResources().getString(R.string.me));
			
			imgMyFriendPhoto = (ImageView) userStatusLayout
					.findViewById(R.id.img_user_photo_in_map);
			txtUserNickName = (TextView) userStatusLayout
					.findViewById(R.id.txt_user_nickname_in_map);

			// hide the map while the keyboard is shown
			mMainResizeLayout.setOnResizeListener(new MainResizeLayout.OnResizeListener() {
					@Override
					public void onResize(boolean bHorizontal,
							boolean bKeyboardShow, int w, int h) {
						bShowKeyboard = bKeyboardShow;
						if (!bHistory) {
							if (bKeyboardShow) {
								Handler handler = new Handler();
								handler.post(new Runnable() {
									@Override
									public void run() {
										mMapLayout.setVisibility(View.GONE);
										mMainResizeLayout.requestLayout();
									}
								});
							} else {
								Handler handler = new Handler();
								handler.post(new Runnable() {
									@Override
									public void run() {
										mMapLayout.setVisibility(View.VISIBLE);
										mMainResizeLayout.requestLayout();
									}
								});
							}
						}
					}
				});
			// Sets map and chat visibility and loads the contact photo, both of which later setup
			// reads: setCurUserID takes friendPhoto and the saved-status check looks at mMapLayout
			// visibility.
			RefreshUserStatus(mCurChatUserID);
			
			mCurChatUser = app.mUserMgr.GetUserFromID(mCurChatUserID); 
		    // Tapping one's own tile leaves map mode, centres on one's own marker, collapses the
		    // chat and focuses "myself".
		    myStatusLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mMapViewLayout.SetMapMode(false);
					mMapViewLayout.MoveMyOverlayToCenter();
					HideChatLayout(mCurChatUser);
					mMapViewLayout.SetCurrentFocusUser("myself");
				}
		    });
			// Tapping the contact's tile offers the create-request dialog when the contact is not
			// sharing; otherwise it centres on the contact and collapses the chat.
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

			// show list Listener
			mButtonDetail.setOnTouchListener(new DetailTouchListener());

			// error layout
			mErrGpsLayout.show(app.mGpsStatus);

			optionPopupWindow = new OptionPopupWindowInMap(this);
			myLocationListener = new MyLocationListenerInFriendMap();
			// Registered under the tag "ChatActivity"; onResume registers the same tag again and
			// onPause, onStop and onDestroy unregister it.
			if (app.mLocator != null) {
				app.mLocator.RegisterMyLocationListener("ChatActivity",
						myLocationListener);
			}
			myMarkedPtStateListener = new MarkedPtStateListener();
			mMapViewLayout.setOnMarkedPtStateListener(myMarkedPtStateListener);
			
			// 获取并显示“提醒我”点
			if (mUserSettingDB.GetUserNotifyState(mCurChatUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY)
							&& mCurChatUser != null && mCurChatUser.mShareID != null) {
				List<MyPoiInfo> lstMarkedPt = new ArrayList<MyPoiInfo>();
				boolean bRet = mNotifyPtsMgr.GetMarkedPtsSetByMe(mCurChatUserID, lstMarkedPt);
				if (bRet == true) {
					for (MyPoiInfo markedPt : lstMarkedPt) {
						mMapViewLayout.AddOneMarkedPtOverlay(markedPt);
					}
				}
			}

			// Sending class
			mSend = new Sending(this, mainHandler, UPDATE_CHATUI);

			// 获取地图的上一次状态
			MyMapStatus myMapStatus = new MyMapStatus(
					MyMapManager.getUsedMap(app, false));
			// A return of 0 is taken as a saved status for this contact; without one the path
			// overlay is shown and the contact, if sharing, is centred.
			if (mUserSettingDB.GetUserMapStatus(mCurChatUserID, myMapStatus) == 0) {
				if (myMapStatus != null) {
					// A status saved as full screen collapses the chat again only if the map is
					// currently visible; otherwise the chat stays up and the contact's unread
					// counts are cleared and stored.
					if (myMapStatus.isFullScreen && mMapLayout.getVisibility()==View.VISIBLE) {
						HideChatLayout(mCurChatUser);
					} 
					else if (mCurChatUser != null && (mCurChatUser.mUnReadChatMsgNum!=0 || mCurChatUser.mUnReadSysMsgNum!=0)) {
						mCurChatUser.mUnReadChatMsgNum = 0;
						mCurChatUser.mUnReadSysMsgNum = 0;
						app.mUserMgr.UpdateOneUser(mCurChatUser, false);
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

			// Registered only after the handler, the views and mSend exist, since the receiver's
			// actions use all of them.
			RegisterReceiver();
			// Starting in landscape with the map visible collapses the chat; otherwise the chat is
			// forced visible.
			int ori = getResources().getConfiguration().orientation;
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				this.isOri_Landscape = true;
				if (mMapLayout.isShown()) {
					HideChatLayout(mCurChatUser);
				} else {
					ShowChatLayout();
				}
			}
		}
	}
	
	/**
	 * Leaves map mode, pauses the calling thread for 200 ms, hides the chat and then posts an
	 * unread mark; the chat count wins over the system count, and zero counts post nothing.
	 */
	private void HideChatLayout(User curUser) {
		// Notify待显示msg
		mMapViewLayout.SetMapMode(false);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mChattingLayout.setVisibility(View.GONE);
		if (curUser != null) {
			if (curUser.mUnReadChatMsgNum != 0) {
				Message msg = new Message();
				msg.what = SHOW_CHAT_MSG_MARK;
				msg.obj = curUser.mUnReadChatMsgNum;
				mainHandler.sendMessage(msg);
			} else if (curUser.mUnReadSysMsgNum != 0) {
				Message msg = new Message();
				msg.what = SHOW_SYS_MSG_MARK;
				msg.obj = curUser.mUnReadChatMsgNum;
				mainHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Enters map mode and shows the chat with no delay; the caller is the one that hides the
	 * unread marks.
	 */
	private void ShowChatLayout() {
		mMapViewLayout.SetMapMode(true);
		mChattingLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Does nothing for an unknown contact or one without a share ID; otherwise centres and focuses
	 * that contact's overlay.
	 */
	private void MoveUserToCenter(User curUser) {
		if (curUser == null || curUser.mShareID == null) {
			return;
		}
		mMapViewLayout.MoveMyFriendOverlayToCenter(curUser.mUserID);
		mMapViewLayout.SetCurrentFocusUser(curUser.mUserID);
	}

	/**
	 * Handles a reused instance: setIntent makes later getIntent calls see the new extras, and a
	 * different "ChatObjID" switches every per-contact view to the new contact.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String strID = bundle.getString("ChatObjID");
			if (strID != null && !strID.equals(mCurChatUserID)) {
				// The old ID is removed before the new one is added, so the receiver still
				// refreshes just one contact.
				mlstUserID.remove(mCurChatUserID);
				mCurChatUserID = strID;
				mlstUserID.add(mCurChatUserID);
				mMapViewLayout.AddOneFriendOverlay(mCurChatUserID);
				// Clearing the photo makes RefreshUserStatus load the new contact's picture
				// instead of keeping the previous one.
				friendPhoto = null;
				mCurChatUser = app.mUserMgr.GetUserFromID(mCurChatUserID);
				if (mCurChatUser != null) {
					TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);
					title.setText(mCurChatUser.mUserNickName);
					RefreshUserStatus(mCurChatUserID);
				}
			}
			// 清除notify
			User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
			if (user != null && (user.mUnReadChatMsgNum!=0 || user.mUnReadSysMsgNum!=0)) {
				user.mUnReadChatMsgNum = 0;
				user.mUnReadSysMsgNum = 0;
				app.mUserMgr.UpdateOneUser(user, false);
			}

			// Rebinds the chat list to the current ID and photos and installs a fresh detail touch
			// listener.
			mChattingLayout.setCurUserID(mCurChatUserID, friendPhoto, myPhoto);
			// show list Listener
			mButtonDetail.setOnTouchListener(new DetailTouchListener());
		}
	}

	/**
	 * Loads the contact's info and from it sets the view mode, the status tile, the title and the
	 * photo; a failed lookup only logs, leaving every view as it was.
	 */
	private void RefreshUserStatus(String strUserID) {
		UserInfo userInfo = new UserInfo();
		boolean bRet = mUserMgr.GetUserInfoFromUserID(strUserID, userInfo);
		if (!bRet) {
			Log.e("ChatActivity", "Getting user info for mapactivity failed");
		} else {
			User currentUser = userInfo.user;
			if (currentUser != null) {
				boolean bShowMap = false;
				// The map is shown when a share or a request exists; for example a pending request
				// with no share gives bShowMap true, so bHistory is false and the map shows unless
				// the keyboard is up.
				if (userInfo.share != null || userInfo.request != null) {
					bShowMap = true;
				}
				if (!bShowMap) {
					// no share or request: show only the chat
					bHistory = true;
					mMapLayout.setVisibility(View.GONE);
					mChattingLayout.setVisibility(View.VISIBLE);
					mMainResizeLayout.requestLayout();
				} else {
					// waiting or sharing: show the map unless the keyboard is shown
					bHistory = false;
					if (!bShowKeyboard) {
						mMapLayout.setVisibility(View.VISIBLE);
					}
					mMainResizeLayout.requestLayout();
				}
				// user status
				if (currentUser.mUserNickName != null
						&& !currentUser.mUserNickName.isEmpty()) {
					txtUserNickName.setText(currentUser.mUserNickName);
					mCurCharUserNickname = currentUser.mUserNickName;

				} else {
					txtUserNickName.setText("ID: " + currentUser.mUserID);
				}

				// The contact's tile shows while the contact shares, hides when there is only a
				// request, and shows in chat-only mode with neither.
				if (currentUser.mShareID != null) {
					userStatusLayout.setVisibility(View.VISIBLE);
				} else {
					if (bShowMap)
						userStatusLayout.setVisibility(View.GONE);
					else
						userStatusLayout.setVisibility(View.VISIBLE);
				}

				// title
				boolean bIsOffline = currentUser.mIsOffline;

				// The title is the nickname, or "ID :" and the ID, followed by the online or
				// offline string in brackets, e.g. a nickname "nick" while online gives "nick(" +
				// online + ")".
				if (currentUser.mUserNickName != null
						&& !currentUser.mUserNickName.isEmpty()) {

					if (bIsOffline == false)
						getSupportActionBar()
								.setTitle(
										currentUser.mUserNickName
												+ "("
												+ getResources().getString(
														R.string.online) + ")");
					else
						getSupportActionBar()
								.setTitle(
										currentUser.mUserNickName
												+ "("
												+ getResources().getString(
														R.string.offline) + ")");
				} else {
					if (bIsOffline == false)
						getSupportActionBar().setTitle(
								"ID :"
										+ currentUser.mUserID
										+ "("
										+ getResources().getString(
												R.string.online) + ")");
					else
						getSupportActionBar().setTitle(
								"ID :"
										+ currentUser.mUserID
										+ "("
										+ getResources().getString(
												R.string.offline) + ")");
				}
				// friend photo
				if (friendPhoto == null || friendPhoto.isRecycled()) {
					friendPhoto = UserPhotoManager.GetUserPhoto(this,
							mCurChatUserID, currentUser.mUserType);
					int iWandH = (int) getResources()
							.getDimension(R.dimen.user_photo_width);
					friendPhoto = ImageProcess.CreateScaledBitmap(friendPhoto,
							iWandH, iWandH, true);
				}
				// An online contact enables sending and gets a colour photo and green name; an
				// offline contact gets a greyed copy of the photo and a grey name, and sending is
				// not enabled on this path.
				if (bIsOffline == false) {
					mChattingLayout.setSendMsgEnabled();
					imgMyFriendPhoto.setImageBitmap(friendPhoto);
					txtUserNickName.setTextColor(getResources().getColor(
							R.color.green));
				} else {
					imgMyFriendPhoto.setImageBitmap(ImageProcess
							.Grey(friendPhoto));
					txtUserNickName.setTextColor(getResources().getColor(
							R.color.gray));
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
		// The delay gives the new layout time to settle before the popup is re-anchored at
		// action_more.
		mainHandler.sendEmptyMessageDelayed(RESHOW_POPUP, 150);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isOri_Landscape = true;
		} else {
			isOri_Landscape = false;
		}
	}

	@Override
	public void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
		// Every child activity here is started with request 18. The result code tells which one
		// answered: SHARE share, 22 static location, ACCEPT accept, 19 share edit,
		// SELECT_ROUTE go to my location. Request 9 is sending via another app.
		if (iRequestCode == 18 && iResultCode == Constants.SHARE) {
			Bundle bundle = data.getExtras();
			// Result SHARE reads extras without a null check on data, unlike result 22.
			boolean bAppSelected = bundle.getBoolean("app_selected", false);
			if (bAppSelected) {
				mSend.SendShare(true, true);
			}
		} else if ((iRequestCode == 18) && (iResultCode == 22)) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				boolean bHasAppSelected = bundle.getBoolean("app_selected");
				if (bHasAppSelected) {
					mSend.SendStaticLoc(true, true);
				}
			}
		} else if (iRequestCode == 18 && iResultCode == Constants.ACCEPT) {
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
						// Missing coordinates default to 360, outside any valid latitude or
						// longitude, and the edit is applied only when share_time is positive; the
						// fields are written into the local share before it is pushed to the
						// server.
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
							
							mItemMgr.UpdateOneShareToServer(share, new ItemsManager.UpdateOneShareOfServerListener() {
								@Override
								public void onReceiveUpdateShareStatus(int error,
										String strShareID) {
									// The chat list is redrawn once the server answers, whatever
									// the error value.
									mainHandler.sendEmptyMessage(REFRESH);
								}
							});
						}
					}
				}
			} 
		} else if (iRequestCode == 18 && iResultCode == Constants.SELECT_ROUTE) {
			// 关闭当前ChatActivity 并带回Result
			Intent intent = new Intent();
			intent.putExtra("show_mylocation_fragment", true);
			this.setResult(18, intent);
			ChatActivity.this.finish();
		} else if (iRequestCode == 9) {
			if (mSend != null) {
				mSend.SendViaAppDone();
			}
		}
	}

	/**
	 * Used by the SEND_REQ_TO_USER message and by the create-request dialog; it stores this
	 * contact as the selected friend in CacheFile and then has Sending send the request.
	 */
	public void SendRequestToUser(String strUserID) {
		CacheFile.SetReqCurSelectedFriends(this, strUserID, mUserMgr);
		mSend.SendRequest(true, true);
	}

	/**
	 * The alarm and more menus are wired only for a known contact whose type is not 0; the home
	 * view in the title is wired for every contact.
	 */
	private void CreateMyOptionsMenu() {
		User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
		if (user != null && user.mUserType != 0) {
			// alarm 菜单
			  aLarmMenu = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.action_alarm);
			// Opens the notification settings for this contact; the result comes back through
			// onActivityResult with request 18.
			aLarmMenu.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent();
											intent.putExtra("user_id",mCurChatUserID);
											intent.setClass(ChatActivity.this, UserNotifyActivity.class);
											startActivityForResult(intent, 18);
										}
									});

			// more 菜单
			ImageView actionMore = (ImageView) getSupportActionBar()
					.getCustomView().findViewById(R.id.action_more);
			// Toggles the options popup for this contact, anchored at the action_more view.
			actionMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					View menuItemView = findViewById(R.id.action_more);
					if (optionPopupWindow.IsShow()) {
						optionPopupWindow.dismiss();
					} else {
						optionPopupWindow.Show(menuItemView, mCurChatUserID);
					}
				}
			});
		}

			// the title's back closes every chat, the menus above only that of a non-web contact
			View homeView = getSupportActionBar()
					.getCustomView().findViewById(R.id.text_home);
			homeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					ChatActivity.this.setResult(18, intent);
					ChatActivity.this.finish();
				}
			});
	}

	/**
	 * No menu is inflated; all actions live in the custom title view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Offered only for a known contact that is not history and has no share; OK sends a request to
	 * that contact, and Cancel does nothing.
	 */
	public void ShowCreateRequestDialog() {
		final User user = mUserMgr.GetUserFromID(mCurChatUserID);
		if (user == null || user.mIsHistory == true || user.mShareID != null) {
			return;
		}
		
		String strTitle = String.format(getResources().getString( R.string.ask_create_share_for_user ) , user.mUserNickName );
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setMessage(
				strTitle);
		dlgBuilder.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						SendRequestToUser(mCurChatUserID);
					}
				});
		dlgBuilder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		dlgBuilder.show();
	}

	/**
	 * When the chat is hidden, posts the unread mark first, chat count before system count, and
	 * then always redraws the chat list.
	 */
	public void UpdateChatUI() {
		if (mChattingLayout != null) {
			if( mChattingLayout.getVisibility() == View.GONE )
			{
				User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
				if(user != null && (user.mUnReadChatMsgNum!=0 || user.mUnReadSysMsgNum!=0)){
					if (user.mUnReadChatMsgNum != 0) {
						Message msg = new Message();
						msg.what = SHOW_CHAT_MSG_MARK;
						msg.obj = user.mUnReadChatMsgNum;
						mainHandler.sendMessage(msg);
					} else if (user.mUnReadSysMsgNum != 0) {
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

	public void NotifyChatUI(String strNotify) {
		mChattingLayout.ShowNotification(strNotify);
	}

	/**
	 * An empty ID returns at once and an unknown contact is only logged; a contact that has become
	 * history gets a toast and the screen finishes with result 18.
	 */
	public void QuitIfUserUnactivated() {
		if (mCurChatUserID == null || mCurChatUserID.isEmpty()) {
			return;
		}

		User userInfo = app.mUserMgr.GetUserFromID(mCurChatUserID);
		if (userInfo == null) {
			Log.e(TAG, "Can't find user info by ID " + mCurChatUserID);
		} else {
			if (userInfo.mIsHistory == true)
			{
				Toast.makeText(
						app.getApplicationContext(),
						app.getResources().getString(R.string.User_Chat_Quit),
						Toast.LENGTH_LONG).show();
				// 关闭当前ChatActivity 并带回Result
				Intent intent = new Intent();
				this.setResult(18, intent);
				// 退出当前Activity
				ChatActivity.this.finish();
			}
		}

	}

	/**
	 * Called from onCreate, from NOTIFY_NETTYPE_CHANGE and from the networkchanged broadcast; it
	 * only toggles the network error bar.
	 */
	public void NotifyNettypeChange() {
		if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
			mErrinfoLayout.Show();
		} else {
			mErrinfoLayout.Gone();
		}
	}
	
	// 更新“提醒我”点在地图上的显示
	private void UpdateUserNotifyStateInMap()
	{
		// 用于更新地图上显示的提醒点marker集合
		// 先清除所有的提醒点marker
		mMapViewLayout.ClearAllMarkedPtOverlay();
		// 获得当前好友“提醒我”状态
		boolean bMarkedPtNotify = mUserSettingDB.GetUserNotifyState(mCurChatUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY);
		User user = mUserMgr.GetUserFromID(mCurChatUserID);
		// 我是提醒方且好友正在分享位置，需要显示提醒marker
		if (bMarkedPtNotify && user != null && user.mShareID != null) {
			// “提醒我”设置指向当前好友
			List<MyPoiInfo> lstMarkedPt = new ArrayList<MyPoiInfo>();
			boolean bRet = mNotifyPtsMgr.GetMarkedPtsSetByMe(mCurChatUserID,
					lstMarkedPt);
			if (bRet == true) {
				for (MyPoiInfo markedPt : lstMarkedPt) {
					mMapViewLayout.AddOneMarkedPtOverlay(markedPt);
				}
			}
		}
	}

	/**
	 * One receiver handles every action in this filter; it is registered on lbm and removed only
	 * by UnRegisterReceiver from onDestroy.
	 */
	public void RegisterReceiver() {
		{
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
			showLocationFilter
					.addAction("android.intent.action.gpschanged");
			showLocationFilter.addAction("android.intent.action.wifichanged");
			showLocationFilter
					.addAction("android.intent.action.location.notified");
			showLocationFilter.addAction("android.intent.action.process.share");
			showLocationFilter
					.addAction("android.intent.action.process.request");
			showLocationFilter
					.addAction("android.intent.action.networkchanged");

			showLocationFilter.addAction("android.intent.action.serverError");
			showLocationFilter
					.addAction("android.intent.action.serverSuccess");
				
			lbm.registerReceiver(mShowLocationReceiver, showLocationFilter);
		}
	}

	public void UnRegisterReceiver() {
		{
			// The null check covers the case where onCreate finished early, before
			// RegisterReceiver ran.
			if (mShowLocationReceiver != null) {
				lbm.unregisterReceiver(mShowLocationReceiver);
			}
		}
	}

	/**
	 * Dispatches on the action string: some actions change views directly, others post handler
	 * codes, and intents with no action are ignored.
	 */
	public class ShowLocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction != null) {
				if (strAction
						.equals("android.intent.action.refreshItems.user")) {
					// 更新当前User的状态
					for (String strUserID : mlstUserID) {
						RefreshUserStatus(strUserID);
						UpdateChatUI();
						mMapViewLayout.UpdateOneFriendOverlay(strUserID,
								-1.0F, null);
					}
				} else if (strAction
						.equals("android.intent.action.showLocation.map")) {
					// Positions from other contacts are ignored; a tracked contact's point is
					// built as WGS84 from the extras, and any exception from the overlay update is
					// printed, not rethrown.
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						String userId = bundle.getString("userId");
						double latitude = bundle.getDouble("latitude");
						double longitude = bundle.getDouble("longitude");
						float speed = bundle.getFloat("speed");
						if (mlstUserID.contains(userId)) {
							MyGeoPoint pt = new MyGeoPoint(latitude, longitude,
									Typedef.CoorType_WGS84);
							try {
								mMapViewLayout.UpdateOneFriendOverlay(
										userId, speed, pt);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else if (strAction
						.equals("android.intent.action.refreshStatus.user")) {
					// Only the current contact is refreshed; a missing userId extra compares
					// unequal, since equals with null returns false.
					String userId = intent.getStringExtra("userId");
					if (mCurChatUserID.equals(userId)) {
						RefreshUserStatus(userId);
					}
				} else if (strAction
						.equals("android.intent.action.nettypeChanged")) {
					mainHandler.sendEmptyMessage(NOTIFY_NETTYPE_CHANGE);
				} else if (strAction
						.equals("android.intent.action.updatechateui")) {
					mainHandler.sendEmptyMessage(UPDATE_CHATUI);
				} else if (strAction.equals("android.intent.action.notify")) {
					// The notification text comes from the "msg" extra and is shown inside the
					// chat list.
					String msg = intent.getExtras().getString("msg");
					NotifyChatUI(msg);
				} else if (strAction
						.equals("android.intent.action.location.notified")) {
					mainHandler.sendEmptyMessage(UPDATE_NOTIFY_STATE);
				} else if (strAction
						.equals("android.intent.action.process.share")) {
					// bAcceptShown stops a second AcceptActivity from opening while one is already
					// up. It is reset when AcceptActivity returns with result ACCEPT.
					if (bAcceptShown == false) {
						bAcceptShown = true;
						Intent newIntent = new Intent();
						newIntent.setClass(ChatActivity.this,
								AcceptActivity.class);
						startActivityForResult(newIntent, 18);
					}
				} else if (strAction
						.equals("android.intent.action.process.request")) {
					if (bAcceptShown == false) {
						bAcceptShown = true;
						Intent newIntent = new Intent();
						newIntent.setClass(ChatActivity.this,
								AcceptActivity.class);
						startActivityForResult(newIntent, 18);
					}
				} else if (strAction
						.equals("android.intent.action.serverError")) {
					// The "beSocket" extra picks the value passed to the server error layout: 0
					// when it is true, 30 otherwise.
					boolean bShowForSocket = intent.getBooleanExtra(
							"beSocket", false);
					if (bShowForSocket) { // for socket
						mErrSrvLayout.Show(0);
					} else {
						mErrSrvLayout.Show(30);
					}
				} else if (strAction
						.equals("android.intent.action.serverSuccess")) {
					mErrSrvLayout.setVisibility(View.GONE);
				} else if (strAction.equals("android.intent.action.gpschanged")) {
					mainHandler.sendEmptyMessage(HANDLERMSG_GPS_CHANGED);
				} else if (strAction
						.equals("android.intent.action.wifichanged")) {
					mainHandler.sendEmptyMessage(HANDLERMSG_WIFI_CHANGED);
				} else if (strAction
						.equals("android.intent.action.networkchanged")) {
					// With no network the server error layout is hidden and the network bar shown;
					// when an ID is set, NotifyNettypeChange then applies the same network check
					// again.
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
					// The data link dialog is shown only while this chat screen is in front.
					if (BaseActivity.IsChatActivityShown(context)) {
						DataLinkManager.ShowAlertDialog(ChatActivity.this);
					}
				} else if (strAction
						.equals("android.intent.action.handlemsg")) {
					// New messages refresh the chat list only when they belong to the current
					// contact.
					String strUserID = intent.getStringExtra("user_id");
					if (strUserID.equals(mCurChatUserID)) {
					   mainHandler.sendEmptyMessage(UPDATE_CHATUI);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Each context menu item carries an intent with the message text in "msg" and its database
		// row in "rowId", which defaults to -1; item 1 copies, 2 resends and 3 deletes.
		Intent intent = item.getIntent();
		intent.getStringExtra("userId");
		final String msg = intent.getStringExtra("msg");
		final long msgId = intent.getLongExtra("rowId", -1);
		switch (item.getItemId()) {
		case 1:// 拷贝
		{
			// Uses the older text clipboard API, which copies the message as plain text.
			ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			copy.setText(msg);
		}
			break;
		case 2:// 重新发送
		{
			// Resending needs the item's action view; without it nothing happens, otherwise the
			// failure icon is swapped for the progress bar before the message is sent again with
			// its row ID.
			View v = MenuItemCompat.getActionView(item);
			if (v != null) {
				final ImageView state_failed = (ImageView) v
						.findViewById(R.id.img_state_failed);
				final ProgressBar state_wait = (ProgressBar) v
						.findViewById(R.id.progress_state_wait);
				this.runOnUiThread(new Runnable() {
					public void run() {
						state_failed.setVisibility(View.GONE);
						state_wait.setVisibility(View.VISIBLE);
						mChattingLayout.sendMessage(msg, true, msgId);
					}
				});
			}
		}
			break;
		case 3:// 删除
		{
			// Deletes the stored row first and then redraws the list, so the message disappears
			// from view.
			app.mChatMgr.deleteChatMsgByRowID(msgId);
			this.runOnUiThread(new Runnable() {
				public void run() {
					mChattingLayout.NotifyDatasetChanged();
				}
			});
		}
			break;
		}
		return true;
	}
	
	private void UploadNotifyPoints(final String tag)
	{
		// Runs on a new thread so the upload's network work stays off the main thread; the tag is
		// only passed through to UploadNotifyLocation.
		new Thread(
			new Runnable()
		    {
				public void run()
				{
				   LocationAPI locApi = new LocationAPI( CacheFile.GetServiceAdress(), app );
				   
				   User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
				   // Marked points are uploaded only while the contact has a non-empty share ID,
				   // since the share ID is sent with them.
				   if( user.mShareID == null || user.mShareID.isEmpty() )
					   return;
				  
				   locApi.UploadNotifyLocation( tag, app.mAccount.mAccessToken,app.mNotifyPtsMgr, 
														  app.mUserMgr, user.mUserID, user.mShareID, app.lTimeDiffWithServer );
				}
			}
	    ).start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first press of back is handled: unread counts are zeroed and stored, the screen
		// finishes with result 18, and true keeps the event from reaching the default back
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
				// 设置可以清除未阅读消息数
			    User user = app.mUserMgr.GetUserFromID(mCurChatUserID);
				if(user != null && (user.mUnReadChatMsgNum!=0 || user.mUnReadSysMsgNum!=0))
				{
					user.mUnReadChatMsgNum = 0;
					user.mUnReadSysMsgNum = 0;
					app.mUserMgr.UpdateOneUser(user, false);
				}
				// 关闭当前ChatActivity 并带回Result
				Intent intent = new Intent();
				this.setResult(18, intent);
				// 退出当前Activity
				ChatActivity.this.finish();
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			// The menu key toggles the options popup only when the action_more view exists, and
			// the event still goes on to super.
			View menuItemView = this.findViewById(R.id.action_more);
			if(menuItemView != null) {
				if (optionPopupWindow.IsShow()) {
					optionPopupWindow.dismiss();
				} else {
					optionPopupWindow.Show(menuItemView, mCurChatUserID);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStop() {
		// Unregistering in both onPause and onStop keeps the location listener off while the
		// screen is not in front; onResume registers it again under the same tag.
		app.mLocator.UnRegisterMyLocationListener("ChatActivity");
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		app.mLocator.UnRegisterMyLocationListener("ChatActivity");
	    mMapViewLayout.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The listener and the map widget are resumed before super.onResume; then the marked
		// points are rebuilt and any unread messages are shown and zeroed in the stored user.
		app.mLocator.RegisterMyLocationListener("ChatActivity",
				myLocationListener);
	    mMapViewLayout.onResume();
		super.onResume();
		// 更新“提醒我”点的显示
		UpdateUserNotifyStateInMap();
		
		//如果收到新消息更新聊天界面
		User user = mUserMgr.GetUserFromID(mCurChatUserID);
		if( user != null && (user.mUnReadChatMsgNum!=0 || user.mUnReadSysMsgNum!=0))
		{
			mChattingLayout.UpdateUI();
			//更新新消息数并更新数据库
			if(user.mUnReadChatMsgNum!=0 || user.mUnReadSysMsgNum!=0){
				user.mUnReadChatMsgNum = 0;
				user.mUnReadSysMsgNum = 0;
				app.mUserMgr.UpdateOneUser(user, false);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver goes first so that no broadcast reaches views that are about to be
		// destroyed.
		UnRegisterReceiver();
		super.onDestroy();
		// The map status must be read before the map widget is destroyed below; isFullScreen is
		// saved as true when the chat is hidden, so the next onCreate for this contact can
		// collapse the chat again.
		MyMapStatus myMapStatus = mMapViewLayout.GetMapViewStatus();
		if (myMapStatus != null) {
			if (mChattingLayout.getVisibility() == View.VISIBLE) {
				myMapStatus.isFullScreen = false;
			} else {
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

		// The location listener is unregistered once more at the end, here guarded against a
		// missing locator.
		if (app.mLocator != null) {
			app.mLocator.UnRegisterMyLocationListener("ChatActivity");
		}
	}

	/**
	 * Toggles the chat on a tap of the detail button: each touch hides the soft keyboard, and an
	 * up or outside event after a down or move flips between chat shown and chat hidden.
	 */
	public class DetailTouchListener implements View.OnTouchListener {

		boolean mBeActDown = false;

		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mBeActDown = true;
				break;
			case MotionEvent.ACTION_UP:
				if (mBeActDown) {
					// Showing the chat first hides the unread marks; hiding it first renews
					// mCurChatUser so the marks use current counts.
					if (mChattingLayout.getVisibility() == View.GONE) {
						// hidden 待显示Mark
						mainHandler.sendEmptyMessage(HIDEN_NEW_MSG_MARK);
						ShowChatLayout();
					} else {
						mCurChatUser = app.mUserMgr.GetUserFromID(mCurChatUserID);
						HideChatLayout(mCurChatUser);
					}
				}
				mBeActDown = false;
				break;
			// A move counts like a down, so a touch that slides onto the button and is released
			// there still toggles.
			case MotionEvent.ACTION_MOVE:
				if (!mBeActDown) {
					mBeActDown = true;
				}
				break;
			// The outside event toggles the same way, but neither hides the marks nor renews
			// mCurChatUser.
			case MotionEvent.ACTION_OUTSIDE:
				if (mBeActDown) {
					if (mChattingLayout.getVisibility() == View.GONE) {
						ShowChatLayout();
					} else {
						HideChatLayout(mCurChatUser);
					}
				}
				mBeActDown = false;
				break;
			}
			// Returning false lets the button's own touch handling still run.
			return false;
		}

	}
	

	/**
	 * Keeps marked points added or removed on the map in sync with local storage and the server.
	 */
	private class MarkedPtStateListener implements MyMapViewLayout.MyMarkedPtStateListener {

		@Override
		public void onAddMarkedPt(MyPoiInfo myMarkedPt) {
			// 设置“提醒我”状态为有效
			mUserSettingDB.SetUserNotifyState(mCurChatUserID, LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY, true);
			// 添加marked point
			boolean bRet = mNotifyPtsMgr.AddOneMarkedPtSetByMe(mCurChatUserID,
					myMarkedPt);
			if (bRet == true) {
				UploadNotifyPoints("Map_添加一个路过点");
			}
		}

		@Override
		public void onDeleteMarkedPt(MyPoiInfo myMarkedPt) {
			// Deletion uploads the new set only when the local delete succeeded.
			boolean bRet = mNotifyPtsMgr.DeleteOneMarkedPoint(mCurChatUserID,
					myMarkedPt, true);
			if (bRet == true) {
				UploadNotifyPoints("Map_删除一个路过点");
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map widget stores and later restores its own state through the same bundle.
		mMapViewLayout.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapViewLayout.onRestoreInstanceState(savedInstanceState);
	}

	private class MyMapButtonClickListenerInFriendMap implements
			MyMapViewLayout.MyMapButtonClickListener {

		/**
		 * Opens route selection with the chosen points; a null source or destination is sent as a
		 * flag meaning one's own location, and each point carries its coordinate type so the route
		 * screen can read its latitude and longitude correctly.
		 */
		@Override
		public void onRouteButtonClick(MyPoiInfo srcPt, MyPoiInfo destPt) {
			// 跳转到路线选择Activity
			Intent intent = new Intent();
			if (srcPt != null) {
				// 将srcPt封装在intent中, 注意coorType
				intent.putExtra("from_addr", srcPt.address);
				intent.putExtra("from_pt_lat", srcPt.PoiPt.dGeoPtLat);
				intent.putExtra("from_pt_lon", srcPt.PoiPt.dGeoPtLon);
				intent.putExtra("from_pt_coortype", srcPt.PoiPt.coorType);
			} else { // 以自己位置为起点
				intent.putExtra("from_mylocation", true);
			}
			if (destPt != null) {
				// 将destPt封装在intent中, 注意coorType
				intent.putExtra("to_addr", destPt.address);
				intent.putExtra("to_pt_lat", destPt.PoiPt.dGeoPtLat);
				intent.putExtra("to_pt_lon", destPt.PoiPt.dGeoPtLon);
				intent.putExtra("to_pt_coortype", destPt.PoiPt.coorType);
			} else { // 以自己位置为终点
				intent.putExtra("to_mylocation", true);
			}
			intent.setClass(ChatActivity.this, SelectRouteActivity.class);
			// Request 18 here is answered by SELECT_ROUTE in onActivityResult, which closes this
			// screen with the show_mylocation_fragment flag.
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

	private class MyMapTouchListenerInFriendMap implements MyMapViewLayout.MyMapTouchListener {

		@Override
		public void onTouch(MotionEvent event) {

		}

		@Override
		public void onMapClick(MyGeoPoint pt) {

		}

		/**
		 * Of the map gestures only a long click collapses the chat.
		 */
		@Override
		public void onMapLongClick(MyGeoPoint pt) {
			HideChatLayout(mCurChatUser);
		}

	}

	/**
	 * 地图覆盖物点击响应事件监听器
	 * 
	 */
	private class MyMapOverlayTapListenerInFriendMap implements
			MyMapViewLayout.MyMapOverlayTapListener {

		/**
		 * Every overlay and marker tap collapses the chat so that the tapped item on the map is
		 * not covered.
		 */
		@Override
		public void onPoiOverlayTap(MyPoiInfo myPoiInfo) {
			HideChatLayout(mCurChatUser);
		}

		@Override
		public void onMyLocationOverlayTap() {
			HideChatLayout(mCurChatUser);
		}

		@Override
		public void onMyFriendMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		@Override
		public void onMyLocationMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		@Override
		public void onMyDestMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		@Override
		public void onFriendDestMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

		@Override
		public void onNotifyMarkerTap() {
			HideChatLayout(mCurChatUser);
		}

	}

	/**
	 * 定位SDK监听函数
	 */
	private class MyLocationListenerInFriendMap implements
			MyLocator.MyLocationListener {

		/**
		 * Null fixes are dropped; others are stored in mMyLocation and drawn by the
		 * UPDATE_MY_LOCATION handler, and the null check on mainHandler skips the post when no
		 * handler is set.
		 */
		@Override
		public void onReceiveLocation(MyLocation location) {

			if (location == null)
				return;
			
			mMyLocation = location;
			if (mainHandler!=null) {
			    mainHandler.sendEmptyMessage(UPDATE_MY_LOCATION);
            }
		}

		@Override
		public void onReceivePoi(MyLocation poiLocation) {

		}

	}
}
