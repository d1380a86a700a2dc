package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.server.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Stores one row per contact in the Users table, keyed by its unique UserID. Return codes: 0 is
 * success, -1 is failure, 3 is bad arguments, 5 is no such user.
 */
public class UserDB {
	private static final String TAG = "UserDB";

	public static final String TABLE_NAME = "Users";

	public static final String KEY_ROWID = "_id";
	public static final String KEY_USERID = "UserID";
	public static final String KEY_NICKNAME = "NickName";
	public static final String KEY_USERNAME = "UserName";
	public static final String KEY_PASSWORD = "Password";
	public static final String KEY_PROFILEIMAGEPATH = "ProfileImagePath";
	public static final String KEY_SHAREID = "ShareID";
	public static final String KEY_REQUESTID = "RequestID";
	public static final String KEY_SHAREID_FORCREATE = "ShareIDForCreate";
	public static final String KEY_REQUESTID_FORCREATE = "RequestIDForCreate";
	public static final String KEY_ISHISTORY = "IsHistory";
	public static final String KEY_ISOFFLINE = "IsOffline";
	public static final String KEY_UNREADCHATMSGNUM = "UnReadChatMsgNum";
	public static final String KEY_UNREADSYSMSGNUM = "UnReadSysMsgNum";
	public static final String KEY_USERTYPE = "UserType";
	public static final String KEY_LASTSHAREENDTIME = "LastShareEndTime";
	public static final String KEY_LASTREQUESTENDTIME = "LastRequestEndTime";
	public static final String KEY_CONTACTTIME = "ContactTime";

	private MyContentResolver mContentResolver = null;

	private final Context mCtx;
	private MainApplication mApp = null;

	public UserDB(MyContentResolver contentResolver) {
		mContentResolver = contentResolver;
		mCtx = contentResolver.getContext();
		mApp = (MainApplication) mCtx.getApplicationContext();
	}

	public static void CreateTableIfNotExist(MyDBAdapter dbAdapter) {
		// Times are stored as milliseconds; 0 stands for a null end time.
		String strTableCreate = "create table " + TABLE_NAME + " ("
				+ KEY_ROWID + " integer primary key autoincrement, "
				+ KEY_USERID + " text unique not null, "
				+ KEY_NICKNAME + " text, "
				+ KEY_USERNAME + " text, "
				+ KEY_PASSWORD + " text, "
				+ KEY_PROFILEIMAGEPATH + " text, "
				+ KEY_SHAREID + " text, "
				+ KEY_REQUESTID + " text, "
				+ KEY_SHAREID_FORCREATE + " text, "
				+ KEY_REQUESTID_FORCREATE + " text, "
				+ KEY_ISHISTORY + " integer default 0, "
				+ KEY_ISOFFLINE + " integer default 0, "
				+ KEY_UNREADCHATMSGNUM + " integer default 0, "
				+ KEY_UNREADSYSMSGNUM + " integer default 0, "
				+ KEY_USERTYPE + " integer default 0, "
				+ KEY_LASTSHAREENDTIME + " integer default 0, "
				+ KEY_LASTREQUESTENDTIME + " integer default 0, "
				+ KEY_CONTACTTIME + " integer default 0);";
		if (!dbAdapter.isOpened()) {
			dbAdapter.openDB();
		}
		dbAdapter.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
	}

	private ContentValues GetValuesFromUser(User user) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_USERID, user.mUserID);
		cv.put(KEY_NICKNAME, user.mUserNickName);
		cv.put(KEY_USERNAME, user.mUserName);
		cv.put(KEY_PASSWORD, user.mPassword);
		cv.put(KEY_PROFILEIMAGEPATH, user.mProfileImagePath);
		cv.put(KEY_SHAREID, user.mShareID);
		cv.put(KEY_REQUESTID, user.mRequestID);
		cv.put(KEY_SHAREID_FORCREATE, user.mShareIDForCreate);
		cv.put(KEY_REQUESTID_FORCREATE, user.mRequestIDForCreate);
		cv.put(KEY_ISHISTORY, BtoI(user.mIsHistory));
		cv.put(KEY_ISOFFLINE, BtoI(user.mIsOffline));
		cv.put(KEY_UNREADCHATMSGNUM, user.mUnReadChatMsgNum);
		cv.put(KEY_UNREADSYSMSGNUM, user.mUnReadSysMsgNum);
		cv.put(KEY_USERTYPE, user.mUserType);
		cv.put(KEY_LASTSHAREENDTIME, user.lastShareEndTime == null ? 0 : user.lastShareEndTime.getTime());
		cv.put(KEY_LASTREQUESTENDTIME, user.lastRequestEndTime == null ? 0 : user.lastRequestEndTime.getTime());
		return cv;
	}

	/**
	 * return: 0 added, -1 DB error, 3 bad user
	 */
	public synchronized int AddOneUser(User user) {
		if (user == null || user.mUserID == null || user.mUserID.isEmpty()) {
			return 3;
		}
		ContentValues cv = GetValuesFromUser(user);
		cv.put(KEY_CONTACTTIME, System.currentTimeMillis());
		try {
			if (mContentResolver.insert(TABLE_NAME, null, cv) == -1) {
				return -1;
			}
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Writes every field of the user over its row. isContactTimeChange moves the user to the top
	 * of the list.
	 */
	public synchronized int UpdateOneUser(User user, boolean isContactTimeChange) {
		if (user == null || user.mUserID == null || user.mUserID.isEmpty()) {
			return 3;
		}
		ContentValues cv = GetValuesFromUser(user);
		if (isContactTimeChange) {
			cv.put(KEY_CONTACTTIME, System.currentTimeMillis());
		}
		String strSelection = KEY_USERID + " = ?";
		try {
			mContentResolver.update(TABLE_NAME, cv, strSelection, new String[] {user.mUserID});
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public synchronized int DeleteOneUser(String strUserID) {
		if (strUserID == null || strUserID.isEmpty()) {
			return 3;
		}
		String strSelection = KEY_USERID + " = ?";
		try {
			mContentResolver.delete(TABLE_NAME, strSelection, new String[] {strUserID});
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public synchronized int GetUserFromCursor(Cursor cursor, User user) {
		if (cursor == null || user == null) {
			return 3;
		}
		try {
			user.mUserID = cursor.getString(cursor.getColumnIndex(KEY_USERID));
			user.mUserNickName = cursor.getString(cursor.getColumnIndex(KEY_NICKNAME));
			user.mUserName = cursor.getString(cursor.getColumnIndex(KEY_USERNAME));
			user.mPassword = cursor.getString(cursor.getColumnIndex(KEY_PASSWORD));
			user.mProfileImagePath = cursor.getString(cursor.getColumnIndex(KEY_PROFILEIMAGEPATH));
			user.mShareID = cursor.getString(cursor.getColumnIndex(KEY_SHAREID));
			user.mRequestID = cursor.getString(cursor.getColumnIndex(KEY_REQUESTID));
			user.mShareIDForCreate = cursor.getString(cursor.getColumnIndex(KEY_SHAREID_FORCREATE));
			user.mRequestIDForCreate = cursor.getString(cursor.getColumnIndex(KEY_REQUESTID_FORCREATE));
			user.mIsHistory = ItoB(cursor.getInt(cursor.getColumnIndex(KEY_ISHISTORY)));
			user.mIsOffline = ItoB(cursor.getInt(cursor.getColumnIndex(KEY_ISOFFLINE)));
			user.mUnReadChatMsgNum = cursor.getInt(cursor.getColumnIndex(KEY_UNREADCHATMSGNUM));
			user.mUnReadSysMsgNum = cursor.getInt(cursor.getColumnIndex(KEY_UNREADSYSMSGNUM));
			user.mUserType = cursor.getInt(cursor.getColumnIndex(KEY_USERTYPE));
			long lTime = cursor.getLong(cursor.getColumnIndex(KEY_LASTSHAREENDTIME));
			user.lastShareEndTime = (lTime == 0) ? null : new Date(lTime);
			lTime = cursor.getLong(cursor.getColumnIndex(KEY_LASTREQUESTENDTIME));
			user.lastRequestEndTime = (lTime == 0) ? null : new Date(lTime);
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * return: 0 found, -1 DB error, 3 bad arguments, 5 no such user
	 */
	public synchronized int GetUserFromID(String strUserID, User user) {
		if (strUserID == null || strUserID.isEmpty() || user == null) {
			return 3;
		}
		String strSelection = KEY_USERID + " = ?";
		Cursor cursor = null;
		int nResult = 0;
		try {
			cursor = mContentResolver.query(TABLE_NAME, null, strSelection, new String[] {strUserID}, null, null, null);
			if (cursor == null) {
				return -1;
			}
			if (cursor.moveToNext()) {
				nResult = GetUserFromCursor(cursor, user);
			} else {
				nResult = MyDBAdapter.ERR_RECORD_NO_EXIST;
			}
			cursor.close();
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			nResult = -1;
		}
		return nResult;
	}

	public synchronized String GetUserNickName(String strUserID) {
		User user = new User();
		if (GetUserFromID(strUserID, user) != 0) {
			return null;
		}
		return user.mUserNickName;
	}

	public synchronized boolean isUserExist(String strUserID) {
		if (strUserID == null || strUserID.isEmpty()) {
			return false;
		}
		return GetCount(KEY_USERID + " = ?", new String[] {strUserID}) > 0;
	}

	/**
	 * Returns the row count, or -1 when the query fails.
	 */
	private int GetCount(String strSelection, String[] selectionArgs) {
		String[] strProjection = {"COUNT(*)"};
		Cursor cursor = null;
		int nCount = -1;
		try {
			cursor = mContentResolver.query(TABLE_NAME, strProjection, strSelection, selectionArgs, null, null, null);
			if (cursor == null) {
				return -1;
			}
			if (cursor.moveToNext()) {
				nCount = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			nCount = -1;
		}
		return nCount;
	}

	public synchronized int GetCountOfActivatedUsers() {
		return GetCount(KEY_ISHISTORY + " = 0", null);
	}

	public synchronized int GetUserCountWithActivatedShares() {
		return GetCount(KEY_SHAREID + " IS NOT NULL", null);
	}

	public synchronized int GetUserCountWithActivatedRequests() {
		return GetCount(KEY_REQUESTID + " IS NOT NULL", null);
	}

	public synchronized int GetUserCountFromShareIDForCreate(String strShareID) {
		if (strShareID == null || strShareID.isEmpty()) {
			return 0;
		}
		return GetCount(KEY_SHAREID_FORCREATE + " = ?", new String[] {strShareID});
	}

	public synchronized int GetUserCountFromRequestIDForCreate(String strRequestID) {
		if (strRequestID == null || strRequestID.isEmpty()) {
			return 0;
		}
		return GetCount(KEY_REQUESTID_FORCREATE + " = ?", new String[] {strRequestID});
	}

	/**
	 * Fills the map with user ID -> unread chat and system messages, for users that have any.
	 * Returns the number of such users, or -1 when the query fails.
	 */
	public synchronized int GetHasUnReadMsgUserMap(Map<String, Integer> mapUserMsgNum) {
		if (mapUserMsgNum == null) {
			return 3;
		}
		Cursor cursor = null;
		try {
			cursor = GetUsers(UserManager.GET_USER_TYPE.USER_WITH_NEW_MSG, true);
			if (cursor == null) {
				return -1;
			}
			while (cursor.moveToNext()) {
				mapUserMsgNum.put(cursor.getString(cursor.getColumnIndex(KEY_USERID)),
						cursor.getInt(cursor.getColumnIndex(KEY_UNREADCHATMSGNUM))
						+ cursor.getInt(cursor.getColumnIndex(KEY_UNREADSYSMSGNUM)));
			}
			cursor.close();
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
			return -1;
		}
		return mapUserMsgNum.size();
	}

	/**
	 * The caller closes the cursor. Rows come most recently contacted first.
	 */
	public synchronized Cursor GetUsers(UserManager.GET_USER_TYPE type, boolean bContainWebUser) {
		return GetUsersBaseOnNickNameFilter(type, null, bContainWebUser, true);
	}

	/**
	 * A null or empty filter matches every nickname. Web users (type 0) come only with
	 * bContainWebUser, the service account (type 3) only with bContainKefu.
	 */
	public synchronized Cursor GetUsersBaseOnNickNameFilter(UserManager.GET_USER_TYPE type, String strNickNameFilter,
			boolean bContainWebUser, boolean bContainKefu) {
		ArrayList<String> lstWhere = new ArrayList<String>();
		ArrayList<String> lstArgs = new ArrayList<String>();
		if (type == UserManager.GET_USER_TYPE.ONLINE_USER) {
			lstWhere.add(KEY_ISOFFLINE + " = 0");
		} else if (type == UserManager.GET_USER_TYPE.USER_WITH_NEW_MSG) {
			lstWhere.add("(" + KEY_UNREADCHATMSGNUM + " + " + KEY_UNREADSYSMSGNUM + ") > 0");
		}
		if (!bContainWebUser) {
			lstWhere.add(KEY_USERTYPE + " != ?");
			lstArgs.add(String.valueOf(Typedef.UserType_Web));
		}
		if (!bContainKefu) {
			lstWhere.add(KEY_USERTYPE + " != ?");
			lstArgs.add(String.valueOf(Typedef.UserType_Kefu));
		}
		if (strNickNameFilter != null && !strNickNameFilter.isEmpty()) {
			lstWhere.add(KEY_NICKNAME + " LIKE ?");
			lstArgs.add("%" + strNickNameFilter + "%");
		}
		String strSelection = null;
		for (String strWhere : lstWhere) {
			strSelection = (strSelection == null) ? strWhere : strSelection + " AND " + strWhere;
		}
		String strOrderBy = KEY_CONTACTTIME + " DESC";
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(TABLE_NAME, null, strSelection,
					lstArgs.isEmpty() ? null : lstArgs.toArray(new String[lstArgs.size()]), null, null, strOrderBy);
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}

	public void ClearDB() {
		mContentResolver.delete(TABLE_NAME, "1", null);
	}

	private int BtoI(boolean bValue) {
		return bValue ? 1 : 0;
	}

	private boolean ItoB(int nValue) {
		return nValue != 0;
	}
}
