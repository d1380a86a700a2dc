/*
 * Keeps the local contact list in UserDB in step with the friendship server and with the share and
 * request items held by ItemsManager. Reads fill UserInfo records, repairing stale share or
 * request links and fetching missing photos as a side effect. Removing a user with a live share or
 * request is asynchronous: a child-request delete is sent first, its callback chains to a
 * child-share delete, and the two ConcurrentHashMaps link the item IDs in each callback back to
 * the user and the pending task. Users without such links are queued in a third map and drained on
 * a handler thread that calls the server and then purges local data. init must be called before
 * any method that touches the items manager.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.Database.LocationDB;
import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.Database.UserDB;
import com.dratedor.yijian.Database.UserSettingDB;
import com.dratedor.yijian.DeleteUserTask;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyItem;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {

	private static final String TAG = "UserManager";
	private UserDB mUserDB = null;
	/**
	 * Stays null until init is called; every path that reads shares or requests, or deletes
	 * through the items manager, depends on it.
	 */
	private ItemsManager mItemsMgr = null;
	private ChattingManager mChatMgr = null;
	private StaticLocManager mStaticLocMgr = null;
	private NotifyPointsManager mNotifyPtsMgr = null;
	private LocationDB mLocationDB = null;
	private UserSettingDB mUserSettingDB = null;
	private FriendShipsAPI mFriendShipsApi = null;
	private MainApplication app = null;
	/**
	 * May be passed in by the constructor; if it is null, a dedicated thread and handler are
	 * created on the first unactivated-user removal.
	 */
	private Handler mDelUserFromSvrHandler = null;
	/**
	 * Activated-user removals in flight, keyed by user ID; while an entry exists, a second removal
	 * for that user returns true without starting new work.
	 */
	ConcurrentHashMap<String, DeleteUserTask> mDelUserMap = new ConcurrentHashMap<String, DeleteUserTask>();
	/**
	 * Pending server-side removals of unactivated users, each with the listener to notify; the
	 * background runnable drains it.
	 */
	ConcurrentHashMap<String, DeleteUnactivatedUserStatusListener> mDelUnactivatedUserMap = new ConcurrentHashMap<String, DeleteUnactivatedUserStatusListener>();
	/**
	 * Maps a request ID or share ID to the user it belongs to, because the ItemsManager callbacks
	 * only report item IDs.
	 */
	ConcurrentHashMap<String, String> mShareAndReqToUserMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * Both listeners are built once in the constructor and shared by every removal in progress, so
	 * they look up per-user state in the maps instead of capturing it.
	 */
	ItemsManager.DeleteChildShareFromServerListener mDeleteChildShareFromServerListener = null;
	ItemsManager.DeleteChildRequestFromServerListener mDeleteChildRequestFromServerListener = null;
	
	Context mCtx = null;
	
	public interface DeleteUnactivatedUserStatusListener{
		/**
		 * iErrorCode is the server API result from RemoveFriend, so success matches
		 * ServerApiError.mOK.
		 */
		void onReceiveDeleteUnactivatedUserStatus(int iErrorCode, String strUserID);
	}
	
	public interface DeleteActivatedUserStatusListener{
		/**
		 * Delivered from the ItemsManager callbacks; 0 means the request and share were both
		 * deleted.
		 */
		void onReceiveDeleteActivatedUserStatus(int iErrorCode, String strUserID);
	}
	
	/**
	 * Passed straight to UserDB.GetUsers to choose which rows the cursor holds.
	 */
	public enum GET_USER_TYPE {
		ALL,
		ONLINE_USER,
		USER_WITH_NEW_MSG,
	}
	
	/**
	 * The server address is read once here, so the FriendShipsAPI keeps the address that was
	 * current when the manager was built.
	 */
	public UserManager(Context ctx, MyContentResolver cr, UserSettingDB userSettingDB, ChattingManager chatMgr, 
			StaticLocManager staticLocMgr, NotifyPointsManager notifyMgr, Handler handler) {
		
		mCtx = ctx;
		mDelUserFromSvrHandler = handler;
		
		app = (MainApplication)mCtx.getApplicationContext();
		mUserDB = new UserDB(cr);
		mUserSettingDB = userSettingDB;
		mLocationDB = new LocationDB(cr);

		mChatMgr = chatMgr;
		mStaticLocMgr = staticLocMgr; 
		mNotifyPtsMgr = notifyMgr;
		
		String strSvrAddress = CacheFile.GetServiceAdress();
		mFriendShipsApi = new FriendShipsAPI(strSvrAddress);
		
		if(mDeleteChildRequestFromServerListener == null) {
			// Runs when a child-request delete finishes. On success it clears the user's request
			// ID, then either chains to deleting the user's share or, if there is none, marks the
			// user as history and completes the task. On failure it ends the task at once.
			mDeleteChildRequestFromServerListener = new ItemsManager.DeleteChildRequestFromServerListener() {
				@Override
				public void onReceiveDeleteChildRequestStatus(int iErrorCode, String strRequestID,
						String strParentShareID) {
					String strUserID = mShareAndReqToUserMap.get(strRequestID);
					// Each item ID is tracked for one callback only, so its mapping is dropped as
					// soon as it is read.
					mShareAndReqToUserMap.remove(strRequestID);
					User user = new User();
					mUserDB.GetUserFromID(strUserID, user);
					DeleteUserTask dut = mDelUserMap.get(strUserID);
					// No task means no removal was registered for this user, so nothing is
					// reported.
					if(dut != null) {
						dut.mStrRequestID = null;
						if(iErrorCode == 0) {
							user.mRequestID = null;
							mUserDB.UpdateOneUser(user, false);
							if(dut.mStrShareID != null) {
								// The share's parent request is looked up now, after the request
								// delete, and the task stays in mDelUserMap so the share callback
								// can find it.
								String strPreRequestID = mItemsMgr.GetParentRequestIDFromShareID(dut.mStrShareID);
								mItemsMgr.DeleteChildShareFromServer(dut.mStrShareID, 
										strPreRequestID, app.mAccount.mAccessToken, mDeleteChildShareFromServerListener);
							}else{
								user.mShareID = null;
								user.mIsHistory = true;
								mUserDB.UpdateOneUser(user, false);	
								// The task is removed before the listener runs, so the listener no
								// longer sees a removal in flight for this user.
								mDelUserMap.remove(strUserID);
								dut.mDelUserListener.onReceiveDeleteActivatedUserStatus(iErrorCode, strUserID);	
							}
						}else{
							if(dut.mStrShareID != null) {
								// No share delete will be sent after a failure, so its pending
								// mapping is dropped as well.
								if(mShareAndReqToUserMap.containsKey(dut.mStrShareID)) {
									mShareAndReqToUserMap.remove(dut.mStrShareID);	
								}
							}
							mDelUserMap.remove(strUserID);
							dut.mDelUserListener.onReceiveDeleteActivatedUserStatus(iErrorCode, strUserID);
						}
					}
				}
				
			};
		}
		
		if(mDeleteChildShareFromServerListener == null) {
			// Runs when a child-share delete finishes, either as the second step after a request
			// delete or as the only step. The task ends whatever the result, and the user is
			// turned into history only on success.
			mDeleteChildShareFromServerListener = new ItemsManager.DeleteChildShareFromServerListener() {
				@Override
				public void onReceiveDeleteChildShareStatus(int iErrorCode, String strShareID, 
						String strPreParentRequestID) {
					String strUserID = mShareAndReqToUserMap.get(strShareID);
					mShareAndReqToUserMap.remove(strShareID);
					User user = new User();
					mUserDB.GetUserFromID(strUserID, user);
					DeleteUserTask dut = mDelUserMap.get(strUserID);
					if(dut != null) {
						dut.mStrShareID = null;
						mDelUserMap.remove(strUserID);
						if(iErrorCode == 0) {
							// Points set by this device for the user are removed before the share
							// link is cleared.
							app.mNotifyPtsMgr.DeletePointsSetByMeFromUserID(strUserID);
							user.mShareID = null;
							user.mIsHistory = true;
							mUserDB.UpdateOneUser(user, false);
						}
				
						dut.mDelUserListener.onReceiveDeleteActivatedUserStatus(iErrorCode, strUserID);
					}
				}
			}; 
		}
		
	}

	public void init(ItemsManager itemsMgr) {
		mItemsMgr = itemsMgr;
	}
	
	public boolean SetUserNotifyState(String strUserID, LocationNotifyMgr.LocNotifyType notifyType, boolean bNeedNotify) {		
		// UserSettingDB reports success as 0; that is turned into true here.
		return (0 == mUserSettingDB.SetUserNotifyState(strUserID, notifyType, bNeedNotify));
	} 
	
	public boolean GetUserNotifyState(String strUserID, LocationNotifyMgr.LocNotifyType notifyType) {
		return mUserSettingDB.GetUserNotifyState(strUserID, notifyType);
	}

	/**
	 * Returns null if the DB gives no cursor, and an empty list if no rows match. If an exception
	 * occurs, the users read so far are returned.
	 */
	public ArrayList<UserInfo> GetUsers(GET_USER_TYPE type, boolean bContainWebUser) {
		
		ArrayList<UserInfo> lstUsers = new ArrayList<UserInfo>();
		
		Cursor cursor = null;
		try {
			cursor = mUserDB.GetUsers(type, bContainWebUser);
			
			if (null == cursor) {
				lstUsers = null;
			}
			else {
				int iCount = cursor.getCount();
				for(int i=0; i<iCount; i++) {
					// Rows the cursor cannot reach are skipped rather than stopping the loop.
					if(cursor.moveToPosition(i) == false) {
						continue;
					}
					
					UserInfo userInfo=new UserInfo();
					// GetUserFromCursor also runs AssignUserInfo, so building the list can update
					// DB rows and queue photo downloads.
					if (true == GetUserFromCursor(cursor, userInfo)) {
						lstUsers.add(userInfo);
					}
				}
				
				cursor.close();
				cursor = null;
			}
		}
		catch (Exception e) {
			app.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			
			if (null != cursor) {
				cursor.close();
			}
		}
		
		return lstUsers;		
	}
	
	public int GetCountOfActivatedUsers() {
		return mUserDB.GetCountOfActivatedUsers();
	}
	
	public User GetUserFromID(String strUserID) {
		
		User user = null;

		// Null or empty IDs return null without touching the DB; so does any nonzero DB code.
		if ((null == strUserID)||(strUserID.isEmpty())) {
			return null;
		}
				
		user = new User();
		int code = mUserDB.GetUserFromID(strUserID, user);
		
		if (0 != code) {
			user = null;
		}
		
		return user;
	}
	
	public String GetUserNickName(String strUserID) {
		return mUserDB.GetUserNickName(strUserID);
	}
	
	public String GetUserIDFromShareID(String strShareID) {
		
		String strUserID = null;
		
		Share share = mItemsMgr.GetShareFromShareID(strShareID);
		
		if ((null != share)&&(null != share.mUser.mUserID)) {
			// The ID is copied into a new String rather than handed back as the same instance.
			strUserID = new String(share.mUser.mUserID);
		}
		
		return strUserID;
	}
	
	public Bitmap GetUserPhoto(String strUserID, int iUserType) {
		
		Bitmap bmPhoto = null;
		
		// A null or empty ID gives a null photo; otherwise UserPhotoManager decides.
		if ((null == strUserID)||(strUserID.isEmpty())) {
			return bmPhoto;
		}
		else {
			bmPhoto = UserPhotoManager.GetUserPhoto(mCtx, strUserID, iUserType);
		}
		
		return bmPhoto;
	}
	
	
	/**
	 * Fills the derived parts of a UserInfo whose user is already loaded and writes back any
	 * repairs. For example, a user with mShareID "s1" whose share no longer exists has mShareID
	 * nulled and saved, which in UpdateOneUser also deletes that user's marked points; if
	 * mRequestID is null as well, the user is then marked history and saved again.
	 */
	private void AssignUserInfo(UserInfo userInfo) {
		
		if(userInfo.user != null)
		{
			if((userInfo.user.mProfileImagePath != null)&&(!userInfo.user.mProfileImagePath.isEmpty())) {
				// A download is queued only when the server has a profile image path and no photo
				// is saved locally yet.
				if(UserPhotoManager.IsUserPhotoExist(mCtx, userInfo.user.mUserID) == false) {
					mItemsMgr.AddGetUserPhotoFromSvrTask(userInfo.user.mUserID, userInfo.user.mProfileImagePath);
				}
			}
			
			userInfo.bmUserPhoto = Bitmap.createBitmap(UserPhotoManager.GetUserPhoto(mCtx, userInfo.user.mUserID, userInfo.user.mUserType));
			
			// Shares and requests already set on the UserInfo are kept; only missing ones are
			// looked up.
			if((userInfo.user.mShareID != null)&&(userInfo.share == null)) {
				userInfo.share = mItemsMgr.GetShareFromShareID(userInfo.user.mShareID);
				if(userInfo.share == null) {
					userInfo.user.mShareID = null;
					UpdateOneUser(userInfo.user, false);
				}
			}
			
			if((userInfo.user.mRequestID != null)&&(userInfo.request == null)) {
				userInfo.request = mItemsMgr.GetRequestFromRequestID(userInfo.user.mRequestID);
				if(userInfo.request == null) {
					userInfo.user.mRequestID = null;
					UpdateOneUser(userInfo.user, false);
				}
			}
			
			if(userInfo.share != null) {
				MyGeoPoint geopt = new MyGeoPoint(Typedef.CoorType_WGS84);
				// The latest stored point for the share replaces its current position only when
				// the lookup returns 0.
				if(0 == mLocationDB.GetLatestPointFromShareID(userInfo.share.mShareID, geopt)) {				
					userInfo.share.mCurLocPt.dGeoPtLat = geopt.dGeoPtLat;
					userInfo.share.mCurLocPt.dGeoPtLon = geopt.dGeoPtLon;
				}
			}
			
			// A user with no share, no request and no history flag is converted to history here.
			if((userInfo.user.mShareID == null) && 
					(userInfo.user.mRequestID == null) &&
					(userInfo.user.mIsHistory == false)) {
				userInfo.user.mIsHistory = true;
				UpdateOneUser(userInfo.user, false);
			}
		}
	}

	public int GetUserCountWithActivatedShares() {
		return mUserDB.GetUserCountWithActivatedShares();
	}
	
	public int GetUserCountWithActivatedRequests() {
		return mUserDB.GetUserCountWithActivatedRequests();
	}
	
	/**
	 * Returns false for a null userInfo or a DB miss. A missing user object is created first, and
	 * AssignUserInfo runs only after a successful read.
	 */
	public boolean GetUserInfoFromUserID(String strUserID, UserInfo userInfo) {
		
		boolean bRet = false;
		
		if (null != userInfo) {
			if (null == userInfo.user) {
				userInfo.user = new User();
			}
			
			int iErrorCode = mUserDB.GetUserFromID(strUserID, userInfo.user);
			if (0 == iErrorCode) {
				bRet = true;
			}
			
			if(bRet == true) {
				AssignUserInfo(userInfo);
			}
		}
		return bRet;
	}	
	
	public boolean GetUserFromCursor(Cursor cur, UserInfo userInfo) {
			
		boolean bRet = false;
		
		if (null != userInfo) {
			if (null == userInfo.user) {
				userInfo.user = new User();
			}
			
			int iErrorCode = mUserDB.GetUserFromCursor(cur, userInfo.user);
			if (0 == iErrorCode) {
				bRet = true;
			}
			
			if(bRet == true) {
				AssignUserInfo(userInfo);
			}
		}
		
		return bRet;		
	} // GetUserFromCursor	
	
	
	
	public boolean isUserExist(String strUserID) {
		return mUserDB.isUserExist(strUserID);
	}
	
	/**
	 * Returns false for a null user or a DB failure. On success, arrive-at-destination,
	 * cared-point and marked-point notifications all start switched on, and a photo is saved only
	 * if one is given.
	 */
	public boolean AddOneUser(User user, Bitmap bmUserPhoto) {
		
		boolean bRet = false;
		
		if (null == user) {
			return bRet;
		}
		else {
			if (0==mUserDB.AddOneUser(user)) {
				bRet = true;
				
				// 设置用户的位置通知为打开状态
				mUserSettingDB.SetUserNotifyState(user.mUserID, 
						LocationNotifyMgr.LocNotifyType.ARRIVE_DEST, true);
				
				mUserSettingDB.SetUserNotifyState(user.mUserID, 
						LocationNotifyMgr.LocNotifyType.CARED_PT_NEARBY, true);
				
				mUserSettingDB.SetUserNotifyState(user.mUserID, 
						LocationNotifyMgr.LocNotifyType.MARKED_PT_NEARBY, true);
				
				if (null != bmUserPhoto) {
					UserPhotoManager.SaveUserPhoto(mCtx, user.mUserID, bmUserPhoto);
				}
			}
		}
		
		return bRet;
	}
	
	public int GetHasUnReadMsgUserMap(Map<String, Integer> mapUserMsgNum) {		
		return mUserDB.GetHasUnReadMsgUserMap(mapUserMsgNum);		
	}
	
	public boolean RemoveOneActivatedUser(String strUserID, DeleteActivatedUserStatusListener listener) {
		// Starts an asynchronous removal of a live user. It returns true when work was started or
		// when a removal for the same user is already in flight. It returns false for bad input,
		// unknown users, users already marked as history, or a link with no parent item here, as
		// nothing can be sent then and the listener would never be called.
		if ((null == strUserID)||(strUserID.isEmpty())||(null == listener)) {
			return false;
		}
		
		// a deletion for this user is already in progress
		if(mDelUserMap.containsKey(strUserID) == true) {
			return true;
		}
		
		boolean bRet = false;
		if(mUserDB.isUserExist(strUserID) == true)
		{
			User userFromDB = new User();
			if(mUserDB.GetUserFromID(strUserID, userFromDB) == 0)
			{
				if(userFromDB.mIsHistory == true)  
				{
					return bRet;
				}
				
				// A request link is handled first, and any share link is chained after the request
				// callback.
				if(userFromDB.mRequestID != null) {
					String strPreShareID = mItemsMgr.GetParentShareIDFromRequestID(userFromDB.mRequestID);
					if((strPreShareID == null)||(strPreShareID.isEmpty())) {
						return false;
					}
					
					// Mappings and the task are stored before the delete is issued, so the
					// callback can always find the user and the task.
					mShareAndReqToUserMap.put(userFromDB.mRequestID, userFromDB.mUserID);
					
					DeleteUserTask dut = new DeleteUserTask();
					dut.mDelUserListener = listener;
					dut.mStrRequestID = userFromDB.mRequestID;
					if(userFromDB.mShareID != null) {
						dut.mStrShareID = userFromDB.mShareID;
						mShareAndReqToUserMap.put(userFromDB.mShareID, userFromDB.mUserID);
					}
					dut.mStrUserID = userFromDB.mUserID;
					dut.mAccessToken = app.mAccount.mAccessToken;
					mDelUserMap.put(userFromDB.mUserID, dut);
					
					mItemsMgr.DeleteChildRequestFromServer(userFromDB.mRequestID, strPreShareID, 
							app.mAccount.mAccessToken, mDeleteChildRequestFromServerListener);
					
				}else if(userFromDB.mShareID != null) {
					mShareAndReqToUserMap.put(userFromDB.mShareID, userFromDB.mUserID);
					
					DeleteUserTask dut = new DeleteUserTask();
					dut.mDelUserListener = listener;
					dut.mStrRequestID = userFromDB.mRequestID;
					dut.mStrShareID = userFromDB.mShareID;
					dut.mStrUserID = userFromDB.mUserID;
					dut.mAccessToken = app.mAccount.mAccessToken;
					mDelUserMap.put(userFromDB.mUserID, dut);
					
					String strPreRequestID = mItemsMgr.GetParentRequestIDFromShareID(userFromDB.mShareID);
					if((strPreRequestID != null)&&(!strPreRequestID.isEmpty())) {
						mItemsMgr.DeleteChildShareFromServer(userFromDB.mShareID, strPreRequestID, 
								app.mAccount.mAccessToken, mDeleteChildShareFromServerListener);	
					} else {
						// no parent request: nothing is sent, so the task is dropped at once
						mDelUserMap.remove(userFromDB.mUserID);
						mShareAndReqToUserMap.remove(userFromDB.mShareID);
						return false;
					}
				}
				
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	
	/**
	 * A second call for a user already queued returns true, and its listener is not stored, so
	 * only the first listener is told.
	 */
	public boolean RemoveOneUnactivatedUser(String strUserID, DeleteUnactivatedUserStatusListener listener) {
		if ((null == strUserID)||(strUserID.isEmpty())||(null == listener)) {
			return false;
		}
		
		if(mDelUnactivatedUserMap.containsKey(strUserID) == false) {
			mDelUnactivatedUserMap.put(strUserID, listener);
			// Each new entry posts another runnable. Since one run empties the whole map, later
			// runs may find it empty and return at once.
			HandleDelUserFromSvrThreadState();
		}
		
		return true;
	}
	
	public boolean RemoveShareWhoseFriendsDeleted() 
	{
		boolean bRet = false;
		
		// Only history items are scanned, and each item's mObject is used as a Share.
		ArrayList<MyItem> items = mItemsMgr.GetAllItems(true, false, ItemsManager.GET_ITEMS_TYPE.GET_HISTORY);
		if((items != null)&&(items.size() > 0)) {
			for(int i=0; i<items.size(); i++)
			{
				MyItem item = items.get(i);
				if(item == null) continue;
				Share share = (Share)item.mObject;
				
				// A share with app info or contacts is kept. A share without them is removed when
				// it has no friend list, or when none of its friends is still in the user DB; for
				// example, friends ["a","b"] with neither stored leads to removal.
				if((share.mAppInfo == null)&&
						((share.mContacts == null)||(share.mContacts.size() == 0))) 
				{
					if(share.mZhiweiFriends == null)
					{
						mItemsMgr.RemoveOneHistoryShare(share);
						bRet = true;
					}else{
						boolean bFriendExist = false;
						for(int j=0; j<share.mZhiweiFriends.size(); j++)
						{
							String strUserID = share.mZhiweiFriends.get(j);
							User user = GetUserFromID(strUserID);
							if(user != null) {
								bFriendExist = true;
							}
						}
						if(!bFriendExist) {
							mItemsMgr.RemoveOneHistoryShare(share);
							bRet = true;
						}
					}
				}
			}
			items.clear();
			items = null;
		}
	
		return bRet;
	}
	
	private void HandleDelUserFromSvrThreadState() {
		if(mDelUserFromSvrHandler == null) {
			HandlerThread desHandlerThread = new HandlerThread("DelUserFromSvrThread");
			desHandlerThread.start();
			mDelUserFromSvrHandler = new Handler(desHandlerThread.getLooper());
		}
		// The runnable runs on the handler's looper, so the server calls below stay off the
		// caller's thread.
		mDelUserFromSvrHandler.post(new DeleteUserFromServerRunnable());	
	}
	
	private class DeleteUserFromServerRunnable implements Runnable {
		@Override
		public void run() {
			
			while (true) {
				// Loops until the queue is empty, one user per pass, so users queued while it runs
				// are picked up in the same run.
				if(mDelUnactivatedUserMap.size()==0) {
					return;
				}			
			
				Iterator<String> iter = mDelUnactivatedUserMap.keySet().iterator();
				if(iter.hasNext())
				{
					String strUserID = iter.next();
					// A blocking server call; local data is purged only when it returns mOK.
					int iRet = mFriendShipsApi.RemoveFriend(app.mAccount.mAccessToken, strUserID);
					if(iRet == ServerApiError.mOK) {
						RemoveOneUserInDB(strUserID);
					}
					DeleteUnactivatedUserStatusListener listener = mDelUnactivatedUserMap.get(strUserID);
					if(listener != null) {
						// The listener gets the raw server code on both success and failure, on
						// the handler thread.
						listener.onReceiveDeleteUnactivatedUserStatus(iRet, strUserID);
					}
					// The entry is removed only after the listener runs, so a repeat request made
					// meanwhile is treated as already queued.
					mDelUnactivatedUserMap.remove(strUserID);
				}
			}
		}
	}
	
	/**
	 * Returns false only for a null or empty ID or a failed DB delete; a user who is not stored
	 * counts as already removed.
	 */
	public boolean RemoveOneUserInDB(String strUserID) {
		if ((null == strUserID)||(strUserID.isEmpty())) {
			return false;
		}
		
		boolean bRet = false;
		if(mUserDB.isUserExist(strUserID) == true)
		{
			User userFromDB = new User();
			if(mUserDB.GetUserFromID(strUserID, userFromDB) != 0)
			{
				return true;
			}			
			
			// Dependent data is purged only after the user row is deleted, so a failed delete
			// leaves everything in place.
			if(mUserDB.DeleteOneUser(strUserID) == 0)
			{
				// 删除用户的所有聊天记录
				mChatMgr.deleteChatMsgByUserID(strUserID);
				
				mStaticLocMgr.DeleteStaticLocsBasedOnUserID(strUserID);
				
				// 删除用户的所有感兴趣点
				mNotifyPtsMgr.DeleteMarkedPointsFromUserID(strUserID);
					
				mUserSettingDB.DeleteOneUserSettings(strUserID);
					
				UserPhotoManager.DeleteUserPhoto(mCtx, strUserID);
					
				if(userFromDB != null) {
					// 删除 ShareID 
					if(userFromDB.mShareID != null) {
						mItemsMgr.DeleteOneShareInDB(userFromDB.mShareID);
					}
					// 删除 RequestID
					if(userFromDB.mRequestID != null) {
						mItemsMgr.DeleteOneRequestInDB(userFromDB.mRequestID);
					}
					// 删除 ShareIDForCreate
					if(userFromDB.mShareIDForCreate != null) {
						Share shareForCreate = mItemsMgr.GetShareFromShareID(userFromDB.mShareIDForCreate);
						if(shareForCreate != null) {
							// The share this user was created for is deleted only when it is
							// hidden and no remaining user still points to it. The user's own row
							// is already gone, so a count of 0 means this user was the last one.
							if((!shareForCreate.bShow)&&
								(mUserDB.GetUserCountFromShareIDForCreate(userFromDB.mShareIDForCreate) == 0)) {
								mItemsMgr.DeleteOneShareInDB(userFromDB.mShareIDForCreate);
							}
						}
					}
					if(userFromDB.mRequestIDForCreate != null) {
						Request requestForCreate = mItemsMgr.GetRequestFromRequestID(userFromDB.mRequestIDForCreate);
						if(requestForCreate != null) {
							if((!requestForCreate.bShow)&&
								(mUserDB.GetUserCountFromRequestIDForCreate(userFromDB.mRequestIDForCreate) == 0)) {
								mItemsMgr.DeleteOneRequestInDB(userFromDB.mRequestIDForCreate);
							}
						}
					}
				}
				bRet = true;
			}
		}else{
			bRet = true;
		}
		return bRet;
	}
	
	
	public boolean UpdateOneUser(User user, boolean isContactTimeChange) {

		// A null user or null nickname is rejected before any change is made.
		if ((null == user)||(null == user.mUserNickName)) {
			return false;
		}
						
		boolean bRet = false;
		
		// A user without a share also loses their marked points, even when the DB update that
		// follows fails.
		if(user.mShareID == null) {
			mNotifyPtsMgr.DeleteMarkedPointsFromUserID(user.mUserID);
		}
		
		if(user.mIsHistory == true) {
		}
			
			if (0 == mUserDB.UpdateOneUser(user, isContactTimeChange)) {
				bRet = true;
			}

		return bRet;		
	}
	
	/**
	 * Treats usersMap as the server's full friend list: stored users found in it get account
	 * fields refreshed, users missing from it are deleted, and new IDs are added. Returns false
	 * only when no cursor is returned; usersMap must not be null.
	 */
	public boolean RefreshUsersFromServer(Map<String, User> usersMap) {
		
		boolean bRet = false;
		
		// 从数据库中，获取所有用户
		Cursor cursor = mUserDB.GetUsers(GET_USER_TYPE.ALL, true);
		if (null != cursor) {
						
			// 更新数据库
			List<String> strDelUserlst = new ArrayList<String>();
			while (cursor.moveToNext()) {
				
				User user = new User();
				if (0 != mUserDB.GetUserFromCursor(cursor, user)) {
					continue;
				}
			
				// Only name, password, nickname, profile path and offline state come from the
				// server; share, request and history fields stay as stored.
				if (usersMap.containsKey(user.mUserID)) {
					
					// 更新数据库
					User tmp = usersMap.get(user.mUserID);
					user.mUserName = tmp.mUserName;
					user.mPassword = tmp.mPassword;
					user.mUserNickName = tmp.mUserNickName;
					user.mProfileImagePath = tmp.mProfileImagePath;
					user.mIsOffline = tmp.mIsOffline;
					
					mUserDB.UpdateOneUser(user, false);
				}
				else {
					// The user with ID "0" is kept even when the server omits it.
					if(!user.mUserID.equals("0")) {
						strDelUserlst.add(user.mUserID);
					}
				}
			}
			cursor.close();
			cursor = null;
			
			// 删除已经被服务器删除的用户
			for (String strUserID : strDelUserlst) {
				RemoveOneUserInDB(strUserID);
			}
			
			// 查看是否有新增用户,添加新用户到数据库
			for (String strUserID : usersMap.keySet()) {
				if (mUserDB.isUserExist(strUserID)) {
					continue;
				}
				
				// 增加新用户
				User user = usersMap.get(strUserID);
				// New entries with mUserType 0 are not added; the others are saved with
				// notifications on and a photo download queued.
				if(user.mUserType != 0) {
					AddOneUser(user, null);
					
					mItemsMgr.AddGetUserPhotoFromSvrTask(strUserID, user.mProfileImagePath);
				}	
			}
			
			bRet = true;
		}
		
		return bRet;		
	} // RefreshUsersFromServer
	
	public void SyncUsersFromServer() {
		Map<String, User> usersMap = new HashMap<String, User>();
		// Runs the server call on the calling thread; on any code other than mOK the local list is
		// left unchanged.
		int code = mFriendShipsApi.getFriends(app.mAccount.mAccessToken, usersMap);		
		
		if (code == ServerApiError.mOK) {	
			RefreshUsersFromServer(usersMap);			
		}
	}
	
	public int GetUserCountFromRequestIDForCreate(String strRequestID) {
		return mUserDB.GetUserCountFromRequestIDForCreate(strRequestID);
	}
	
	public int GetUserCountFromShareIDForCreate(String strShareID) {
		return mUserDB.GetUserCountFromShareIDForCreate(strShareID);
	}
	
	public void ClearUserDB() {
		// Only the user table is cleared here; settings, photos and items are left alone by this
		// method.
		mUserDB.ClearDB();
	}
}
