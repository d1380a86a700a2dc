/*
 * Shows the list of friends in a fragment and keeps each visible row current as broadcasts arrive.
 * Local broadcasts registered in onResume reach RefreshItemsReceiver, which turns them into
 * messages for mainHandler. The handler reloads the list from app.mUserMgr, rewrites one row's
 * location, speed, update time and distance, or routes an incoming chat message to badges and chat
 * broadcasts. Location broadcasts also start a throttled reverse geocode whose result returns
 * through MyMapSearchListener as a SET_POSITION_INFO message carrying the address text. Public
 * methods let the host activity start chats, shares, requests and share edits, delete friends, and
 * forward error and network notices.
 */
package com.dratedor.yijian;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocator;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import com.dratedor.yijian.sendUtility.Sending;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFragment extends Fragment {
	private final String TAG = "UserFragment；";
	/**
	 * Message codes handled by mainHandler; each value must stay distinct from the others, because
	 * the handler's switch picks its case by msg.what alone.
	 */
	public static final int EXIT = 4;
	public static final int REFRESH_USER_LIST = 6;
	public static final int HANDLERMSG_START_CHAT_ACTIVITY = 7;
	public static final int HANDLERMSG_USER_DELETED = 11;
	private Sending mSend;
	/**
	 * Set when a chat is opened from this list. An empty value means no chat has been opened, and
	 * UpdateNotificationOfChat compares incoming sender IDs against it.
	 */
	public String mCurChatUserID = "";
	public final int HANDLERMSG_RECVED_CHAT_INFO = 8;
	public final int REFRESH_LOCATION = 9;
	public final int HANDLERMSG_GPS_CHANGED = 13;
	public final int HANDLERMSG_WIFI_CHANGED = 14;

	private final int SET_POSITION_INFO = 16;
	private ErrorInfoLayout mErrinfoLayout = null;
	private ErrorServerLayout mErrSrvLayout = null;
	private ErrorGpsLayout mErrGpsLayout = null;
	
	private ListView mUsersListView = null;
	private UserAdapter mUserAdapter = null;

	private MainApplication app;
	private      Activity mActivity;
	
	public Handler mainHandler;
	private MyMapSearchUtility myMapSearchUtility = null;
	private MyMapSearchListener myMapSearchListener = null;
	private RefreshItemsReceiver mReceiver;
	/**
	 * Maps a user ID to the time in milliseconds of its last reverse-geocode request. It is filled
	 * only by SearchUserAddr, and MyMapSearchListener ignores friend results whose ID is not a key
	 * here.
	 */
	private Map<String, Long> mUserAddrRevTimeMap = new HashMap<String, Long>();
	private ArrayList<UserInfo> mUsersList = null;
	
	private Handler mThreadHandler = null;
	private OnUserFragmentListener mListener;

	public static UserFragment newInstance() {
		UserFragment fragment = new UserFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public UserFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mActivity is read below. It is set in onAttach, which the fragment lifecycle runs before
		// onCreateView.
		View view = inflater.inflate(R.layout.fragment_user, container, false);
		
		app = (MainApplication) mActivity.getApplication();
		app.initApplication(true);
		app.SetUncaughtExceptionHandler(TAG);
		
		// Every UI change in this fragment goes through this handler, so it must exist before
		// Sending, the adapter and the receivers that are given it.
		mainHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SET_POSITION_INFO:
					Bundle bundlePos = msg.getData();
					String userID = bundlePos.getString("UserID");
					String addr = bundlePos.getString("Addr");
					// Messages for "myself" and messages without an address are skipped. The
					// message posted by the "myself" branch of the reverse-geocode listener
					// carries no Addr, so it changes no row.
					if ((null != userID) && !userID.equals("myself") && !userID.isEmpty() && null != addr && !addr.isEmpty()) {
						// Converts the adapter position into a child index of the ListView, which
						// holds only the visible rows. For example, adapter position 12 with first
						// visible position 9 gives child 3. A result below 0 or at or above
						// getChildCount means the row is off screen and is not touched.
						int iPos = mUserAdapter.GetPosAccordToUserID(userID) - mUsersListView.getFirstVisiblePosition();
						
						if ((iPos >= 0) && (iPos < mUsersListView.getChildCount())) {
							View userView = mUsersListView.getChildAt(iPos);
							if (null != userView) {
								UserInfo userInfo = new UserInfo();
								if (!app.mUserMgr.GetUserInfoFromUserID(userID, userInfo)) {
									Log.e(TAG, "Get user info for user ID " + userID + " failed.");
									break;
								}

								// Only users with a share have a location area in their row, so
								// rows of users without one are left as they are.
								if (null != userInfo.share) {
									RelativeLayout RlCurLoc = (RelativeLayout)userView.findViewById(R.id.relative_user_current_loc);
									TextView loc = (TextView)userView.findViewById(R.id.txt_current_loc);
									if ((null != loc) && addr != null && addr.length() != 0) {
										String strAddress = addr;
										loc.setText(strAddress);
										RlCurLoc.setVisibility(View.VISIBLE);
										loc.setVisibility(View.VISIBLE);
									}
									userView.invalidate();
								}
							}
						}
					}
					break;

				case REFRESH_USER_LIST:
					// Reloads every user from the manager and rebinds the adapter. Other cases
					// post this message whenever the row set may have changed.
					mUsersList = app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
					mUserAdapter.setUsersInfo(mUsersList);
					mUserAdapter.notifyDataSetChanged();
					break;
					
				case HANDLERMSG_START_CHAT_ACTIVITY: {
					String strUserID = msg.obj.toString();
					mCurChatUserID = strUserID;
					Intent intentChat = new Intent(mActivity, ChatActivity.class);
					intentChat.putExtra("ChatObjID", strUserID);

					// Request code USER is also used by ModifyShare, so the activity result handler
					// cannot tell the two apart by code alone.
					mActivity.startActivityForResult(intentChat, Constants.USER);
					break;
				}

				case HANDLERMSG_RECVED_CHAT_INFO:
					try {
						// This list is used only for its size. If the count differs from the
						// adapter's, the rows are stale, so the whole list is refreshed and the
						// chat message itself is not processed here.
						ArrayList<UserInfo> users = app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
						int iUserNo = 0;
						if (null != users) {
							iUserNo = users.size();
							users.clear();
						}

						if (iUserNo != mUserAdapter.getCount()) {
							mainHandler.sendEmptyMessage(REFRESH_USER_LIST);
							break;
						}

						Bundle bundle = msg.getData();
						String strRecvID = bundle.getString("user_id");
						int iMsgType = bundle.getInt("msg_type");
						String strRecvMsg = bundle.getString("msg");

						// Decides between updating the open chat screen, sending an in-app notice,
						// and refreshing the row badges.
						UpdateNotificationOfChat(strRecvID, strRecvMsg, iMsgType);

						// The true flag is passed through to the adapter's last-message reader so
						// that it fetches the newest message for this sender.
						mUserAdapter.lastChatMessageReader.GetLastChatMsg(strRecvID, true);

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case REFRESH_LOCATION:
					// The same bundle also drove the reverse geocode started by
					// RefreshItemsReceiver. Only the user ID and the speed are read from it below.
					Bundle bundle = msg.getData();
					
					String strUserID = bundle.getString("userId");
					double dLatitude = bundle.getDouble("latitude");
					double dLongitude = bundle.getDouble("longitude");
					int iRadius = bundle.getInt("radius");
					float fSpeed = bundle.getFloat("speed");
					
					if (null == strUserID) {
						break;
					} else if (strUserID.isEmpty()) {
						break;
					}
					
					// Uses the same visible-row mapping as SET_POSITION_INFO, and skips users
					// whose rows are off screen.
					int iPos = mUserAdapter.GetPosAccordToUserID(strUserID) - mUsersListView.getFirstVisiblePosition();
					if ((iPos < 0) || (iPos >= mUsersListView.getChildCount())) {
						break;
					}
					
					View userView = mUsersListView.getChildAt(iPos);
					if (null == userView) {
						break;
					}

					UserInfo userInfo = new UserInfo();
					if (!app.mUserMgr.GetUserInfoFromUserID(strUserID, userInfo)) {
						Log.e(TAG, "Get user info for user ID " + strUserID + " failed.");
						break;
					}
					
					if (null == userInfo.share) {
						break;
					}
					
					RelativeLayout RlCurLoc = (RelativeLayout)userView.findViewById(R.id.relative_user_current_loc);
					TextView loc = (TextView)userView.findViewById(R.id.txt_current_loc);
					CharSequence Cs = loc.getText();
					// Shows the locating text until a reverse-geocode address has been written
					// into the row, then keeps the existing address.
					if (0 == Cs.length()) {
						loc.setText(getResources().getString(R.string.locating));
					} else {
						loc.setText(Cs);
					}
					
					TextView speed = (TextView) userView.findViewById(R.id.txt_speed);
					if (null != speed) {
						// Formats with one decimal before the unit string, so a speed of 3.456
						// becomes "3.5" followed by the unit.
						String strSpeed = String.format("%1.1f", fSpeed) + getResources().getString(R.string.Speed_unit);
						speed.setText(strSpeed);
					}

					// The update time comes from the stored share, not from the broadcast. A null
					// result hides the label.
					String strUpdateTime = StringFormatUtil.convertUpdateTimeToString(mActivity, userInfo.share.mLocUpdateTime.getTime());
					TextView TxtUpdateTime = (TextView) userView.findViewById(R.id.txt_user_share_update_time);
					if (null != strUpdateTime) {
						TxtUpdateTime.setVisibility(View.VISIBLE);
						TxtUpdateTime.setText(strUpdateTime);
					} else {
						TxtUpdateTime.setVisibility(View.GONE);
					}
					
					// The distance label is updated only for shares that have a destination name.
					if (null != userInfo.share.mDestName) {
						TextView TxtDistanceToDes = (TextView) userView.findViewById(R.id.txt_distance_to_des);
						String strDistance = StringFormatUtil.convertDistanceToShowString(mActivity, userInfo.share.mDistanceToDes, true);
						if (null != strDistance) {
							TxtDistanceToDes.setVisibility(View.VISIBLE);
							TxtDistanceToDes.setText(strDistance);
						} else {
							TxtDistanceToDes.setVisibility(View.GONE);
						}
					}
					
					userView.invalidate();
					
					break;

				case HANDLERMSG_GPS_CHANGED:
					// Redraws the GPS error bar from the status that the application keeps.
					mErrGpsLayout.show(app.mGpsStatus);
					break;

				case HANDLERMSG_WIFI_CHANGED:
					if (app.mWifiStatus == MyLocator.WifiStatus.CLOSED) {
					}
					break;

				case HANDLERMSG_USER_DELETED:
					// A deleted friend is handled by a full reload rather than by removing a
					// single row.
					mainHandler.sendEmptyMessage(REFRESH_USER_LIST);

					break;
				}

			}
		};
		
		// Sending is bound to the host activity, which must be a BaseActivity, and reports back
		// through mainHandler.
		mSend = new Sending((BaseActivity) mActivity, mainHandler, Constants.USER_ATART_APP);
		
		myMapSearchUtility = new MyMapSearchUtility(app.mMapManager, mActivity);
		myMapSearchListener = new MyMapSearchListener();
		// Reverse-geocode results for this fragment arrive at MyMapSearchListener through this
		// registration.
		myMapSearchUtility.SetOnMySearchUtilityListener(myMapSearchListener);
		
		mErrinfoLayout = (ErrorInfoLayout) view.findViewById(R.id.errorinfo_layout);
		mErrSrvLayout = (ErrorServerLayout) view.findViewById(R.id.errorserver_layout);
		mErrGpsLayout = (ErrorGpsLayout) view.findViewById(R.id.error_gps_layout);
		
		mUsersListView = (ListView)view.findViewById(R.id.listView_users);
		if (null == mUsersListView) {
			Log.e(TAG, "Users list view not found.");
		}
		
		if (null == app.mUserMgr) {
			Log.e(TAG, "Users manager is null.");
		}

		mUserAdapter = new UserAdapter(mActivity, app, app.mUserMgr, mainHandler);
		// Photos, parent shares and last chat messages are loaded through listeners that hold the
		// list view, so they can update rows after the adapter has bound them.
		mUserAdapter.setListener(new GetPhotoListener(mActivity, mUsersListView),
				new GetParentShareListener(mActivity, mUsersListView),
				new GetLastChatListener(mActivity, mUsersListView, mUserAdapter));
		mUsersListView.setAdapter(mUserAdapter);

		// Shows the GPS bar for the current status right away, instead of waiting for the next
		// gpschanged broadcast.
		mErrGpsLayout.show(app.mGpsStatus);
		
		return view;
	}

	public void StopCommunicate(String strUserID, View view, String strNickName) {
		mUserAdapter.StopCommunicate(strUserID, view, strNickName);
	}

	public void SendViaAppDone() {
		mSend.SendViaAppDone();
	}
	
	public void StartShareTask(String userId,Class<?> cls) {
		// Stores this user as the current share selection before the share screen is opened with
		// request code 19.
		CacheFile.SetShareCurSelectedFriends(mActivity, userId, app.mUserMgr);
		Intent intent = new Intent();
		intent.putExtra("clickable", false);
		intent.setClass(mActivity, cls);
		mActivity.startActivityForResult(intent, 19);
	}
	
	public void CreateRequest(String userId) {
		// Stores this user as the current request selection, which the request sent by mSend then
		// uses.
		CacheFile.SetReqCurSelectedFriends(mActivity, userId, app.mUserMgr);
		mSend.SendRequest(true, true);
	}

	public void DeleteOneFriend(String userId) {
		// Failure is reported on two paths: a false return here means the removal did not start,
		// and a non-zero error in the callback means it failed later. Both show the same toast
		// with the user ID.
		boolean bRet = app.mUserMgr.RemoveOneUnactivatedUser(userId, new UserManager.DeleteUnactivatedUserStatusListener() {
			
			@Override
			public void onReceiveDeleteUnactivatedUserStatus(int error, String strUserID) {
				if (0 != error) {
					Toast.makeText(mActivity, 
							String.format(getResources().getString(R.string.User_delete_Error) , strUserID), Toast.LENGTH_SHORT).show();
				} else {
					// On success, shares of deleted friends are removed first, and then the list
					// is reloaded through HANDLERMSG_USER_DELETED.
					BaseActivity.RemoveShareWhoseFriendsDeleted(mActivity, app.mUserMgr);
					Message message = mainHandler.obtainMessage(HANDLERMSG_USER_DELETED, strUserID);
					if (!mainHandler.sendMessage(message)) {
						Log.e(TAG, "Send user deleted message failed.");
					}
				}
			}
		});
		
		if (!bRet) {
			Toast.makeText(mActivity, String.format(getResources().getString(R.string.User_delete_Error) , userId), Toast.LENGTH_SHORT).show();
		}
	}

	public void ModifyShare(String shareId) {
		// A null or empty ID opens nothing.
		if (null == shareId || shareId.isEmpty()) {
			return;
		}
		
		Intent modifyIntent = new Intent();
		modifyIntent.putExtra("shareId", shareId);
		modifyIntent.setClass(app, ModifyActivity.class);
		mActivity.startActivityForResult(modifyIntent, Constants.USER);
	}
	
	public void UpdateShareUI(Intent data) {
		String shareId = data.getStringExtra("shareId");
		// Only shares known to the items manager can be updated, so unknown IDs end the method.
		Share share = app.mItemsMgr.GetShareFromShareID(shareId);
		if (null == share) {
			return;
		}

		// 360.0 is used when a coordinate extra is absent.
		double dLat = data.getDoubleExtra("latitude", 360.0);
		double dLon = data.getDoubleExtra("longitude", 360.0);
		String des = data.getStringExtra("destination");
		String strAddr = data.getStringExtra("destination_addr");
		int iExpireTime = data.getIntExtra("share_time", 0);
		// The share is changed and sent to the server only when a positive share_time came back.
		// Otherwise every extra is ignored.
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

	public void LoadData() {
		// onRun fetches the full user list and onResult passes it to the adapter and redraws the
		// rows.
		new CsqBackgroundTask<ArrayList<UserInfo>>(mActivity) {
			protected ArrayList<UserInfo> onRun() {
				return app.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true);
			}

			protected void onResult(ArrayList<UserInfo> result) {
				mUsersList = result;
				mUserAdapter.setUsersInfo(mUsersList);
				mUserAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
	
	public void OnReceiveErrorNotity(Context context, Intent intent) {
		String strAction = intent.getAction();
		if (null == strAction) {
			return;
		} 
		
		// The server error bar is shown with 0 when the error came from the socket and with 30
		// otherwise.
		if (strAction.equals("android.intent.action.serverError")) {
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
			// With no network, the network bar replaces the server bar, and both cannot be visible
			// at once from this path.
			if (app.mNetWorkType == MainApplication.NetWorkType.NO_NET_WORK) {
				mErrinfoLayout.Show();
				mErrSrvLayout.setVisibility(View.GONE);
			} else {
				mErrinfoLayout.Gone();
			}
			// The network change is broadcast only after a chat has been opened from this list.
			if(!mCurChatUserID.isEmpty()){
				NotifyNettypeChange();
			}

		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver lives from onResume to onStop, and the list is reloaded each time the
		// fragment resumes.
		RegisterRefreshItemReceiver();
		LoadData();
	}

	@Override
	public void onStop() {
		super.onStop();
		UnregistRefreshItemReceiver();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (null != mUserAdapter) {
			// The adapter is released here, when the fragment leaves its activity, rather than
			// when its view is destroyed.
			mUserAdapter.Release();
		}
		// Stops the looper of the background handler, if one was set.
		if (null != mThreadHandler) {
			mThreadHandler.getLooper().quit();
		}
	}

	public interface OnUserFragmentListener {
		void onFragmentInteraction(Uri uri);
	}
	
	private void UpdateNotificationOfChat(String strRecvID, String strRecvMsg, int iMsgType) {
		// bNotify becomes false when a chat with a different user is already open. Example: with
		// mCurChatUserID "7", a message from "9" goes out as an in-app notice instead of updating
		// the chat screen.
		boolean bNotify = true;
		// the friend's screen in this version is ChatActivity
		boolean bMapActivityShow = BaseActivity.IsChatActivityShown(mActivity);
		boolean bBackGround = BaseActivity.IsBackground(mActivity);
		boolean bAppShowing = false;
		bAppShowing = isApplicationShowing("com.dratedor.yijian", mActivity);

		// A message from the open chat partner refreshes the chat screen when it is visible. While
		// the app is in front this ends the method; in the background the code goes on to the row
		// badges.
		if (bAppShowing) {
			if (strRecvID.equals(mCurChatUserID)) {
				if (bMapActivityShow && !bBackGround) {
					UpdateChatUI();
				}
				return;
			} else if (!mCurChatUserID.isEmpty()) {
				bNotify = false;
			}
		} else {
			if (strRecvID.equals(mCurChatUserID)) {
				if (bMapActivityShow && !bBackGround) {
					UpdateChatUI();
				}
			} else if (!mCurChatUserID.isEmpty()) {
				bNotify = false;
			}
		}
		
		User user = app.mUserMgr.GetUserFromID(strRecvID);
		String strNickName = null;
		// Falls back to "UserID_" plus the ID when there is no user or no nickname, so sender "42"
		// is shown as "UserID_42".
		if ((null != user) && (!user.mUserNickName.isEmpty())) {
			strNickName = user.mUserNickName;
		} else {
			strNickName = "UserID_";
			strNickName += strRecvID;
		}

		if (!bNotify) {
			// Info-type messages are not shown as notices. When the app is in front, the method
			// stops after the notice and the badges are left unchanged.
			if (iMsgType != ChatMessage.MSG_TYPE_INFO) {
				String strNotify = strNickName + ": " + strRecvMsg;
				NotifyChatUI(strNotify);
			}
			if (bAppShowing) {
				return;
			}
		}

		// Badges are redrawn only while the main activity is shown and not in the background.
		if (BaseActivity.IsMainActivityShown(mActivity) && !bBackGround) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Rows are found by tags built from the user ID, so this depends on the
					// adapter tagging its badge views with the "_newMsg" and "_sysMsg" suffixes.
					TextView loc = (TextView) mUsersListView.findViewWithTag(strRecvID + "_newMsg");
					TextView sysMsg = (TextView) mUsersListView.findViewWithTag(strRecvID + "_sysMsg");
					if (null != loc && sysMsg != null) {
						// An unread chat count takes priority: it shows the number and hides the
						// system marker. With no unread chat but unread system messages only the
						// marker shows, and otherwise both are hidden.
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
	 * The three broadcasts below go through the activity's local broadcast manager, so only
	 * receivers registered with it in the same process get them.
	 */
	private void UpdateChatUI() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.updatechateui");

		((BaseActivity) mActivity).lbm.sendBroadcast(intent);
	}

	private void NotifyChatUI(String strNotify) {
		Intent intent = new Intent();
		intent.putExtra("msg", strNotify);
		intent.setAction("android.intent.action.notify");

		((BaseActivity) mActivity).lbm.sendBroadcast(intent);
	}

	private void NotifyNettypeChange() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.nettypeChanged");

		((BaseActivity) mActivity).lbm.sendBroadcast(intent);
	}

	/**
	 * Scans the running processes for one whose name equals packageName. The first match decides
	 * the result: true if it is visible or foreground, otherwise false. A missing service, a null
	 * list or no match also gives false.
	 */
	public boolean isApplicationShowing(String packageName, Context context) {
		boolean result = false;  

		ActivityManager am = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		if (null == am) {
			Log.e(TAG, "Active service not found.");
			return result;
		}
		
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (null == appProcesses) {
			return result;
		}
		
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {
			if (runningAppProcessInfo.processName.equals(packageName)) {
				int status = runningAppProcessInfo.importance;
				if (status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
						||
						status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					result = true;
				}
				break;
			}
		}

		return result;
	}
	
	// 注册更新listview UI的广播
	private void RegisterRefreshItemReceiver() {
		// Drops any earlier receiver first, so repeated onResume calls never leave two receivers
		// registered.
		UnregistRefreshItemReceiver();

		mReceiver = new RefreshItemsReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.refreshItems.user");
		filter.addAction("android.intent.action.showLocation.user");
		filter.addAction("android.intent.action.refreshStatus.user");
		filter.addAction("android.intent.action.handlemsg");
		
		((BaseActivity) (mActivity)).lbm.registerReceiver(mReceiver, filter);
	
	}

	private void UnregistRefreshItemReceiver() {
		if (null != mReceiver) {
			((BaseActivity) mActivity).lbm.unregisterReceiver(mReceiver);

			// Cleared so that a second unregister call does nothing.
			mReceiver = null;
		}
	}
	
	/**
	 * Receives reverse-geocode results. Element 0 of the ID list is the user ID, and element 1,
	 * when present, is the radius as text.
	 */
	private class MyMapSearchListener implements MyMapSearchUtility.MySearchUtilityListener {

		@Override
		public void onReceiveReverseGeocode(String strAddr, String strCity, int error, ArrayList<String> strUserID) {
			if (error != 0) {
				return;
			}
			
			if ((null == strUserID) || (strUserID.size() <= 0)) {
				return;
			}
			
			String strUserId = strUserID.get(0);
			if (null == strUserId) {
				return;
			} else if (strUserId.equals("myself")) {
				// For "myself", the city is saved only when it is new or has changed, and the
				// address is stored with an accuracy suffix only when the radius is over 10.
				if (null != app.mMyLocation) {
					Log.i(TAG, "Receive reverse search result");
					if (null == app.mMyLocation.city || app.mMyLocation.city.isEmpty() || !app.mMyLocation.city.equals(strCity)) {
						app.mMyLocation.city = strCity;
						app.mLocator.SaveCurCity(strCity);
					}
					app.mMyLocation.addrStr = strAddr;
					
					if ((null != strAddr) && (app.mMyLocation.Radius > 10.0F)) {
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
			} else if (mUserAddrRevTimeMap.containsKey(strUserId)) {
				Log.i(TAG, "Receive friend reverse search result");
				int iRadius = 0;
				if ((strUserID.size() >= 2) && (null != strUserID.get(1))) {
					try {
						iRadius = Integer.parseInt(strUserID.get(1));
					} catch (NumberFormatException e) {
					}
				}
				
				if (iRadius > 10) {
					String strRadius = String.format(getString(R.string.accuracy), iRadius);
					strAddr += strRadius;
				}
				
				// The address is stored with the items manager before the row is updated, so later
				// rebinds can show it too.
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
		public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> suggestionInfos, int error) {
			
		}

		@Override
		public void onReceivePoiResult(ArrayList<MyPoiInfo> poiResult, int error) {
			
		}

		@Override
		public void onReceivePoiResult(PoiResult poiResult) {
			
		}

	}
	
	/**
	 * The radius is sent as text beside the user ID, and the listener reads it back as element 1.
	 */
	private void SearchUserAddr(String strUserID, MyGeoPoint myGeoPoint, int iRadius) {
		ArrayList<String> userInfo = new ArrayList<String>();
		userInfo.add(strUserID);
		userInfo.add(Integer.toString(iRadius));
		long lCurTime = System.currentTimeMillis();

		// Reverse geocode each user at most once every 30 seconds
		if (mUserAddrRevTimeMap.containsKey(strUserID)) {
			long lLastTime = mUserAddrRevTimeMap.get(strUserID);
			// Example: a request at 100000 ms blocks a second one at 125000 ms (a gap of 25000),
			// but one at 131000 ms (a gap of 31000) runs and stores the new time.
			if ((lCurTime - lLastTime) > 30000L) {
				mUserAddrRevTimeMap.put(strUserID, lCurTime);
				myMapSearchUtility.reverseGeocode(myGeoPoint, userInfo);
			}
		} else {
			mUserAddrRevTimeMap.put(strUserID, lCurTime);
			myMapSearchUtility.reverseGeocode(myGeoPoint, userInfo);
		}
	}

	/**
	 * Translates each action registered in RegisterRefreshItemReceiver into a mainHandler message.
	 * Both the refreshItems and refreshStatus actions reload the full list.
	 */
	public class RefreshItemsReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (null == strAction) {
				return;
			}
			
			if(strAction.equals("android.intent.action.refreshItems.user")){
				mainHandler.sendEmptyMessage(REFRESH_USER_LIST);
			} else if(strAction.equals("android.intent.action.handlemsg")){
				Message msg = new Message();
				msg.what = HANDLERMSG_RECVED_CHAT_INFO;
				msg.setData(intent.getExtras());
				// handleMessage is called directly here, so the chat message is handled
				// synchronously inside onReceive rather than queued.
				mainHandler.handleMessage(msg);

			} else if(strAction.equals("android.intent.action.showLocation.user")){
				Bundle bundle = intent.getExtras();
				if (null != bundle) {
					Message msg = mainHandler.obtainMessage();
					msg.what = REFRESH_LOCATION;
					msg.setData(bundle);
					
					String strUserID = bundle.getString("userId");
					double dLatitude = bundle.getDouble("latitude");
					double dLongitude = bundle.getDouble("longitude");
					int iRadius = bundle.getInt("radius");
					MyGeoPoint myGeoPoint = new MyGeoPoint(dLatitude, dLongitude, Typedef.CoorType_WGS84);
					// The reverse geocode starts before the row update is queued. The address
					// arrives later as a separate SET_POSITION_INFO message.
					SearchUserAddr(strUserID, myGeoPoint, iRadius);

					mainHandler.sendMessage(msg);
				}
			} else if(strAction.equals("android.intent.action.refreshStatus.user")){
				mainHandler.sendEmptyMessage(REFRESH_USER_LIST);
			}
		}
	}
}
