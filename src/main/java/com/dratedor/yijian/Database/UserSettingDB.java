/*
 * Persists per-user map view state and three location-notification switches in the User_Setting
 * table, one row per user ID because that column is unique. Writers call isUserExist first, then
 * either update the existing row or insert a new one. Map-view saves and notification saves
 * therefore fill different columns of the same row. Readers query by user ID and copy columns into
 * a caller-supplied MyMapStatus or return a flag, closing their cursors before returning. Int
 * results use 0 for success, 3 for a rejected argument where checked, and -1 for a failed query,
 * insert or exception.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.dratedor.yijian.mymap.MyMapStatus;

public class UserSettingDB {
	
    /**
     * Column names, also used as ContentValues keys and in the "=?" selections below, so renaming
     * one changes both the schema built by CreateTableIfNotExist and every lookup.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_USERID = "UserID";
    public static final String KEY_ZOOMLEVEL = "ZoomLevel";
    public static final String KEY_OVERLOOKING = "Overlooking";
    public static final String KEY_ROTATE = "Rotate";
    public static final String KEY_TARGETGEOLAT = "TargetGeoLat";
    public static final String KEY_TARGETGEOLON = "TargetGeoLon";
    public static final String KEY_TARGETSCREEN_X = "TargetScreenX";
    public static final String KEY_TARGETSCREEN_Y = "TargetScreenY";
    public static final String KEY_ISSHOWPATH = "isShowPath";
    public static final String KEY_ISFULLSCREEN = "isFullScreen";
    public static final String KEY_ISARRIVEDESTNOTIFY = "isArriveDestNotify";
    public static final String KEY_ISUSERNEARBYNOTIFY = "isUserNearbyNotify";
    public static final String KEY_ISMARKEDPTNEARBYNOTIFY = "isMarkedPtNearbyNotify";
    public static final String KEY_MAPFOCUSUSERID = "mapFocusUserID";
    
    public static final String TABLE_NAME = "User_Setting";
    
    private final static String TAG = "UserSettingDB";
    
    private MyContentResolver mContentResolver = null;
    
    private final Context mCtx;
    private MainApplication mApp = null;
    
    /**
     * The resolver supplies the context, whose application context is cast to MainApplication only
     * to reach mLogPrinter, which every catch block uses.
     */
    public UserSettingDB (MyContentResolver contentResolver)
    {
    	this.mContentResolver = contentResolver;
    	mCtx = contentResolver.getContext();
    	mApp = (MainApplication) mCtx.getApplicationContext(); 
    }
    
	/**
	 * Static so the table can be created before any instance exists; it opens the adapter if
	 * needed, then passes the table name and DDL to the adapter's own CreateTableIfNotExist.
	 */
	public static void CreateTableIfNotExist (MyDBAdapter dbAdapter)
	{
		// UserID is unique and not null, so each user has at most one row; every other column
		// allows NULL, which the readers treat as unset. ZoomLevel and the coordinates are text
		// columns but are read back with getFloat, getDouble and getInt.
		String strTableCreate = "create table "+ TABLE_NAME + 
				" (_id integer primary key autoincrement, "	+
		        KEY_USERID + " text unique not null, "    +
		        KEY_ZOOMLEVEL + " text, "    +
		        KEY_OVERLOOKING + " integer, "    +
		        KEY_ROTATE + " integer, "    +
		        KEY_TARGETGEOLAT + " text, "    +
		        KEY_TARGETGEOLON + " text, "    +
		        KEY_TARGETSCREEN_X + " text, "    +
		        KEY_TARGETSCREEN_Y + " text, "    +
		        KEY_ISSHOWPATH + " integer, "    +
		        KEY_ISFULLSCREEN + " integer, "    +
		        KEY_ISARRIVEDESTNOTIFY + " integer, "    +
		        KEY_ISUSERNEARBYNOTIFY + " integer, "    +
		        KEY_ISMARKEDPTNEARBYNOTIFY + " integer, "    +
		        KEY_MAPFOCUSUSERID + " text" +
		        ");";
		if (!dbAdapter.isOpened())
    	{
    		dbAdapter.openDB();
    	}
    	dbAdapter.CreateTableIfNotExist(UserSettingDB.TABLE_NAME, strTableCreate);
	}
	
	// 保存本人的地图视图信息到数据库（每个本人ID 只有唯一一个地图视图信息表单，每次更新最新的视图）
	public synchronized int SaveOneUserMapStatus (String strUserID, MyMapStatus userMapStatus)
	{
		int nResult = -1;
		
		// A null or empty ID, or a null status, returns 3 before any database access.
		if (strUserID == null || strUserID.isEmpty() || userMapStatus == null)
			return 3;
		// Both branches run under this instance's lock, and isUserExist re-enters it, so another
		// caller of this instance cannot interleave between the existence check and the write.
		if (isUserExist(strUserID))
		{
			nResult = UpdateOneUserMapStatus(strUserID, userMapStatus);
		}
		else
		{
			// The three notify columns are not set here, so a newly inserted row leaves them NULL,
			// which GetUserNotifyState reads as enabled.
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_USERID, strUserID);
			initialValues.put(KEY_ZOOMLEVEL, userMapStatus.zoom);
			initialValues.put(KEY_OVERLOOKING, userMapStatus.overlooking);
			initialValues.put(KEY_ROTATE, userMapStatus.rotate);
			initialValues.put(KEY_TARGETGEOLAT, userMapStatus.targetGeo.dGeoPtLat);
			initialValues.put(KEY_TARGETGEOLON, userMapStatus.targetGeo.dGeoPtLon);
			initialValues.put(KEY_TARGETSCREEN_X, userMapStatus.targetScreen.x);
			initialValues.put(KEY_TARGETSCREEN_Y, userMapStatus.targetScreen.y);
			initialValues.put(KEY_ISSHOWPATH, BtoI(userMapStatus.isShowPath));
			initialValues.put(KEY_ISFULLSCREEN, BtoI(userMapStatus.isFullScreen));
			initialValues.put(KEY_MAPFOCUSUSERID, userMapStatus.focusUserID);
			
			try 
			{
				long lRowId = mContentResolver.insert(TABLE_NAME, null, initialValues);
				if (lRowId == -1)
				{
					return -1;
				}
				nResult = 0;
			} 
			catch (Exception e) {
				mApp.mLogPrinter.E(TAG, e);
				e.printStackTrace();
				nResult = -1;
			}
		}
		return nResult;
	}
	
	// 保存本人的地图视图信息到数据库（每个本人ID 只有唯一一个地图视图信息表单，每次更新最新的视图）
	private int UpdateOneUserMapStatus (String strUserID, MyMapStatus userMapStatus)
	{
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_USERID, strUserID);
		updateValues.put(KEY_ZOOMLEVEL, userMapStatus.zoom);
		updateValues.put(KEY_OVERLOOKING, userMapStatus.overlooking);
		updateValues.put(KEY_ROTATE, userMapStatus.rotate);
		updateValues.put(KEY_TARGETGEOLAT, userMapStatus.targetGeo.dGeoPtLat);
		updateValues.put(KEY_TARGETGEOLON, userMapStatus.targetGeo.dGeoPtLon);
		updateValues.put(KEY_TARGETSCREEN_X, userMapStatus.targetScreen.x);
		updateValues.put(KEY_TARGETSCREEN_Y, userMapStatus.targetScreen.y);
		updateValues.put(KEY_ISSHOWPATH, BtoI(userMapStatus.isShowPath));
		updateValues.put(KEY_ISFULLSCREEN, BtoI(userMapStatus.isFullScreen));
		updateValues.put(KEY_MAPFOCUSUSERID, userMapStatus.focusUserID);

		String strSelectionToUpdate = KEY_USERID + " =?";
		int nResult = 0;
		try 
		{
			mContentResolver.update(TABLE_NAME, updateValues, strSelectionToUpdate, new String[] {strUserID});
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			nResult = -1;
		}
		return nResult;
	}
	
	/**
	 * Removes the whole row, notify flags included, so later GetUserNotifyState calls fall back to
	 * true. String.valueOf turns a null ID into the text "null".
	 */
	public synchronized int DeleteOneUserSettings (String strUserID)
	{
		String strSelection = KEY_USERID + " =?";
		int nResult = 0;
		try
		{
			mContentResolver.delete(TABLE_NAME, strSelection, new String[] {String.valueOf(strUserID)});
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			nResult = -1;
		}
		return nResult;
	}
	
	/**
	 * Copies the current cursor row into userMapStatus, writing into targetGeo and targetScreen in
	 * place, so those objects must already exist. Returns 3 for a null target, 5 when zoom reads
	 * 0, -1 on an exception, and 0 otherwise, including when cursor is null and nothing is copied.
	 */
	private int GetMapStatusFromCursor (Cursor cursor, MyMapStatus userMapStatus)
	{
		int nResult = 0;
		if (userMapStatus == null)
		{
			return 3;
		}
		try 
		{
			if (cursor != null)
			{
				userMapStatus.zoom = cursor.getFloat(cursor.getColumnIndex(KEY_ZOOMLEVEL));
				// Zoom 0 marks a row with no saved view. A row created only by SetUserNotifyState
				// has a NULL ZoomLevel, which reads as 0, so this returns 5 before the remaining
				// fields are touched.
				if (userMapStatus.zoom == (float)0.0)
					return 5;
				userMapStatus.overlooking = cursor.getInt(cursor.getColumnIndex(KEY_OVERLOOKING));
				userMapStatus.rotate = cursor.getInt(cursor.getColumnIndex(KEY_ROTATE));
				userMapStatus.targetGeo.dGeoPtLat = cursor.getDouble(cursor.getColumnIndex(KEY_TARGETGEOLAT));
				userMapStatus.targetGeo.dGeoPtLon = cursor.getDouble(cursor.getColumnIndex(KEY_TARGETGEOLON));
				userMapStatus.targetScreen.x = cursor.getInt(cursor.getColumnIndex(KEY_TARGETSCREEN_X));
				userMapStatus.targetScreen.y = cursor.getInt(cursor.getColumnIndex(KEY_TARGETSCREEN_Y));
				// Stored 0/1 integers become booleans through ItoB.
				userMapStatus.isShowPath = ItoB(cursor.getInt(cursor.getColumnIndex(KEY_ISSHOWPATH)));
				userMapStatus.isFullScreen = ItoB(cursor.getInt(cursor.getColumnIndex(KEY_ISFULLSCREEN)));
				userMapStatus.focusUserID = cursor.getString(cursor.getColumnIndex(KEY_MAPFOCUSUSERID));
			}
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			nResult = -1;
		}
		
		return nResult;
	}
	
	// 根据用户ID 从数据库获取上次保存的地图视图参数
	public synchronized int GetUserMapStatus (String strUserID, MyMapStatus userMapStatus)
	{
		int nResult = 0;
		
		if (strUserID == null || strUserID.isEmpty() || userMapStatus == null)
			return 3;
		
		String strSelection = KEY_USERID + " =?";
		Cursor cursor = null;
		try 
		{
    		cursor = mContentResolver.query(TABLE_NAME, null, strSelection, new String[] {strUserID}, null, null, null);
    		
    		if (cursor == null)
    		{
    			return -1;
    		}
    		// The unique UserID allows only 0 or 1 rows, so any count other than 1 means no saved
    		// view.
    		if (cursor.getCount() != 1)
    		{
    			cursor.close();
    			return -1;
    		}
    		
    		// The cursor starts before the first row, so this step lands on the single match
    		// before any column is read.
    		cursor.moveToNext();
    		
    		int nTemp = GetMapStatusFromCursor(cursor, userMapStatus);
    		if (nTemp != 0)
    		{
    			cursor.close();
    			return -1;
    		}
    		cursor.close();
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			nResult = -1;
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return nResult;
	}
	
	// 判断表 User_Setting 中某用户是否存在
	public synchronized boolean isUserExist (String strUserID)
	{
		boolean bResult = false;
		
		if (strUserID == null || strUserID.isEmpty())
		{
			return bResult;
		}
		
		String[] strProjection = {"COUNT(*)"};
		String strSelection = KEY_USERID + " =?";
		Cursor cursor = null;
		try 
		{
    		cursor = mContentResolver.query(TABLE_NAME, strProjection, strSelection, new String[] {strUserID}, null, null, null);
    		
    		if (cursor == null)
    		{
    			return bResult;
    		}
    		
    		cursor.moveToNext();
    		int nNumber = cursor.getInt(0);
    		if (nNumber == 0)
    		{
    			cursor.close();
    			return false;
    		}
    		
    		cursor.close();
    		bResult = true;
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			bResult = false;
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return bResult;
	}
	
	// 基于保存的设置信息，设置【xx人抵达】 【关注点附近有xx人】 【地图标记点附近有xxx】通知消息状态
	public synchronized int SetUserNotifyState (String strUserID, LocationNotifyMgr.LocNotifyType locNotifyType, boolean bNotifyState)
	{
		if (strUserID == null || strUserID.isEmpty())
		{
			return 3;
		}

		ContentValues contentValues = new ContentValues(); 
		// The column is chosen before any database call, so an unhandled type returns 3 without
		// touching the table.
		switch (locNotifyType) 
	    {
	        case ARRIVE_DEST:
	        	contentValues.put(KEY_ISARRIVEDESTNOTIFY, BtoI(bNotifyState));
	        	break;
	        case CARED_PT_NEARBY:
	        	contentValues.put(KEY_ISUSERNEARBYNOTIFY, BtoI(bNotifyState));
	        	break;
	        case MARKED_PT_NEARBY:
	        	contentValues.put(KEY_ISMARKEDPTNEARBYNOTIFY, BtoI(bNotifyState));
	        	break;
	        default:
	        	return 3;
	    }
		
		try
		{
			if (isUserExist(strUserID))
			{
				String strSelection = KEY_USERID + " =?";
				mContentResolver.update(TABLE_NAME, contentValues, strSelection, new String[] {strUserID});
			}
			else
			{
				// UserID is added only for the insert; the update branch selects on it instead.
				contentValues.put(KEY_USERID, strUserID);
				if (mContentResolver.insert(TABLE_NAME, null, contentValues) == -1)
				{
					return -1;
				}
			}
		} 
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	// 获取保存的设置信息，判断 【xx人抵达】 【关注点附近有xx人】 【地图标记点附近有xxx】的状态
	public synchronized boolean GetUserNotifyState (String strUserID, LocationNotifyMgr.LocNotifyType locNotifyType)
	{
		if (strUserID == null || strUserID.isEmpty())
		{
			return false;
		}
	
		if (!isUserExist(strUserID))
		{
			// 如果数据库中没有该用户的设置信息，则给出默认值为 true
			return true;
		}
		String strSelection = KEY_USERID + " =?";
		Cursor cursor = null;
		boolean bResult = true;
		try 
		{
    		cursor = mContentResolver.query(TABLE_NAME, null, strSelection, new String[] {strUserID}, null, null, null);
    		
    		if (cursor == null)
    		{
    			return false;
    		}
    		// A count of 0 here means the row disappeared after isUserExist; this returns false,
    		// not the default true.
    		if (cursor.getCount() == 0)
    		{
    			cursor.close();
    			return false;
    		}
    		
    		cursor.moveToNext();
    		
    		switch (locNotifyType) 
    	    {
    	        case ARRIVE_DEST:
    	        	// Reading the column as a string first catches NULL and maps it to the default
    	        	// true; getInt alone would read it as 0, which ItoB turns into false.
    	        	String strTempValue = cursor.getString(cursor.getColumnIndex(KEY_ISARRIVEDESTNOTIFY));
    	    		if (strTempValue == null || strTempValue.isEmpty())
    	    		{
    	    			cursor.close();
    	    			return true;
    	    		}
    	    		bResult = ItoB(cursor.getInt(cursor.getColumnIndex(KEY_ISARRIVEDESTNOTIFY)));
    	        	break;
    	        case CARED_PT_NEARBY:
    	        	strTempValue = cursor.getString(cursor.getColumnIndex(KEY_ISUSERNEARBYNOTIFY));
    	    		if (strTempValue == null || strTempValue.isEmpty())
    	    		{
    	    			cursor.close();
    	    			return true;
    	    		}
    	    		bResult = ItoB(cursor.getInt(cursor.getColumnIndex(KEY_ISUSERNEARBYNOTIFY)));
    	        	break;
    	        case MARKED_PT_NEARBY:
    	        	strTempValue = cursor.getString(cursor.getColumnIndex(KEY_ISMARKEDPTNEARBYNOTIFY));
    	    		if (strTempValue == null || strTempValue.isEmpty())
    	    		{
    	    			cursor.close();
    	    			return true;
    	    		}
    	    		bResult = ItoB(cursor.getInt(cursor.getColumnIndex(KEY_ISMARKEDPTNEARBYNOTIFY)));
    	        	break;
    	        default:
    	        	cursor.close();
    	        	return false;
    	    }
    		
    		cursor.close();
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			bResult = false;
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return bResult;
	}
	
	/**
	 * The selection "1" is true for every row, so all users' settings are deleted. Unlike the
	 * other methods there is no try/catch, so exceptions from delete reach the caller.
	 */
	public void ClearDB ()
	{
		mContentResolver.delete(TABLE_NAME, "1", null);
	}
	
    /**
     * Maps booleans to the 0/1 integers stored in the flag columns.
     */
    private int BtoI (boolean bValue)
    {
    	if (bValue)
    		return 1;
    	else
    		return 0;
    }
    
    /**
     * Inverse of BtoI, except that any non-zero value, for example 2, also reads as true.
     */
    private boolean ItoB (int nValue)
    {
    	if (nValue == 0)
    		return false;
    	else
    		return true;
    }
}
