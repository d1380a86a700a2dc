/*
 * Stores, looks up, updates and deletes a user's cared points in the User_CaredPt table through a
 * MyContentResolver. Each row is matched by user ID, coordinate text, address and a destination
 * flag. Writers pass the point through CoordTransform into a WGS84-typed point before storing it.
 * They also pack its notify distances into ten slot columns, sorted ascending, with non-positive
 * values dropped and unused slots padded with -1. Readers rebuild MyNotifyPoint objects through
 * GetNotifyPtFromCursor, which unpacks only the positive slots. The int results use 0 for success,
 * 3 for bad arguments and -1 for a database failure, plus 4 for a duplicate in AddNewPoint and 5
 * for an empty result in GetNotifyPtBasedOnUserID.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;

import java.util.Collections;
import java.util.List;

public class CaredPtDB {
	//保存关注点的表格
	public static final String TABLE_NAME = "User_CaredPt";
	public static final String KEY_ROWID = "Row_ID";
	public static final String KEY_WGSLAT = "WGS_Lat";
	public static final String KEY_WGSLON = "WGS_Lon";
	public static final String KEY_ADDRESS = "Address";
	public static final String KEY_DISTANCE1 = "Notify_Distance1";
	public static final String KEY_DISTANCE2 = "Notify_Distance2";
	public static final String KEY_DISTANCE3 = "Notify_Distance3";
	public static final String KEY_DISTANCE4 = "Notify_Distance4";
	public static final String KEY_DISTANCE5 = "Notify_Distance5";
	public static final String KEY_DISTANCE6 = "Notify_Distance6";
	public static final String KEY_DISTANCE7 = "Notify_Distance7";
	public static final String KEY_DISTANCE8 = "Notify_Distance8";
	public static final String KEY_DISTANCE9 = "Notify_Distance9";
	public static final String KEY_Distance10 = "Notify_Distance10";
	/**
	 * Copied into MyNotifyPoint.mNotitiedType on every read, and used by SetNotifyPtNotifyState as
	 * an extra match key.
	 */
	public static final String KEY_NOTIFIED_TYPE = "Notified_Type";
	public static final String KEY_USERID = "User_ID";
	/**
	 * 1 marks a destination row and 0 a cared point; every lookup, update and delete filters on it
	 * except ClearDB.
	 */
	public static final String KEY_BE_DESTINATION = "Be_Destination";
	
	/* 是否由用户自己设定 */
	public static final String KEY_SET_BYME = "SetByMe";
	
	/**
	 * Slot columns in order: index i holds the (i+1)-th smallest positive distance, and the length
	 * of 10 bounds every packing and unpacking loop.
	 */
	public static final String[] distances = new String[]{KEY_DISTANCE1, KEY_DISTANCE2, KEY_DISTANCE3, KEY_DISTANCE4, KEY_DISTANCE5,
		KEY_DISTANCE6, KEY_DISTANCE7, KEY_DISTANCE8, KEY_DISTANCE9, KEY_Distance10};
	
	/**
	 * Every read and write goes through this resolver, and it also supplies the Context used to
	 * reach the application.
	 */
	private MyContentResolver mContentResolver = null;
	/**
	 * Used only for its mLogPrinter when a database call throws.
	 */
	private MainApplication mApp = null;
	
	private final String TAG = "CaredPtDB"; 
	
	public CaredPtDB(MyContentResolver contentResolver)
	{
		mContentResolver = contentResolver;
		// The application context must be a MainApplication, otherwise the cast throws
		// ClassCastException and construction fails.
		Context context = mContentResolver.getContext();
		mApp = (MainApplication)context.getApplicationContext();
	}
	
	//转义SQL字符串中的单引号，null保持不变
	private static String EscapeSql(String str)
	{
		// Example: O'Hare becomes O''Hare, which stays inside the single-quoted literal the
		// callers build; a null result concatenates as the text null.
		return str == null ? null : str.replace("'", "''");
	}
	
	public static void CreateTableIfNotExist(MyDBAdapter dbAdapter)
	{
		// Row_ID autoincrement gives the insertion order the getters sort by; coordinates are text
		// columns, and Be_Destination and SetByMe default to 0.
		String strTableCreate = "create table User_CaredPt (Row_ID integer primary key autoincrement, " +
				"User_ID text not null, WGS_Lat text, WGS_Lon text, " +
				"Notify_Distance1 integer, Notify_Distance2 integer, Notify_Distance3 integer, " +
				"Notify_Distance4 integer, Notify_Distance5 integer, Notify_Distance6 integer, " +
				"Notify_Distance7 integer, Notify_Distance8 integer, Notify_Distance9 integer, " +
				"Notify_Distance10 integer, Address text not null, Notified_Type integer, " +
				"Be_Destination integer default 0, SetByMe integer default 0);";
			
		// Opens the adapter on demand, so this can run before anything else has opened it.
		if(!dbAdapter.isOpened())
			dbAdapter.openDB();
		dbAdapter.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
	}
	
	/**
	 * Deletes every destination row of the user; returns 3 for a null or empty ID, -1 if the
	 * delete throws, otherwise 0 even when no row matched.
	 */
	public int DeleteDestinationsFromUser(String strUserID)
	{
		//0表示删除成功，否则表示保存失败
		int iResult = 0;
		
		if(strUserID == null || strUserID.isEmpty())
			return 3;
		
		String strWhere = KEY_USERID + " ='" + EscapeSql(strUserID) + "'";
		strWhere += " AND " + KEY_BE_DESTINATION + " = 1";
		
		try
		{
			mContentResolver.delete(TABLE_NAME, strWhere, null);
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			iResult = -1;
		}
		
		
		return iResult;
	}
	
	
	/**
	 * 添加某个用户的关注点
	 * @param strUserID
	 * @param caredPoint
	 * @param bDes
	 * @param bSetByMe
	 * @return int, 0保存成功, 3参数无效, 4点已存在, -1保存失败
	 */
	public synchronized int AddNewPoint(String strUserID, Typedef.MyNotifyPoint caredPoint, boolean bDes, boolean bSetByMe)
	{
		int iResult = 0;
		// These checks must pass first, because the duplicate lookup and the conversion below read
		// mGeoPoint and mStrAddr.
		if(caredPoint == null || strUserID == null || strUserID.isEmpty() || caredPoint.mGeoPoint == null || 
				!caredPoint.mGeoPoint.isValid() || caredPoint.mStrAddr == null || caredPoint.mStrAddr.isEmpty())
			iResult = 3;
		else
		{
			// Runs before the insert and, on a match, also copies the stored notified type into
			// caredPoint; both methods synchronize on this instance, so another AddNewPoint on it
			// cannot run between check and insert.
			if(isPointExist(strUserID, caredPoint, bDes))
			{
				iResult = 4;
			}
			else
			{
				MyGeoPoint WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
				// The converted values are what gets stored, which is why isPointExist converts
				// the same way before comparing.
				CoordTransform.convertGeoPt(caredPoint.mGeoPoint, WGSPt);
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_WGSLAT, WGSPt.dGeoPtLat);
				initialValues.put(KEY_WGSLON, WGSPt.dGeoPtLon);
				if(bDes)
				{
					initialValues.put(KEY_BE_DESTINATION, 1);
				}
				else
				{
					initialValues.put(KEY_BE_DESTINATION, 0);
				}
				if(bSetByMe)
				{
					initialValues.put(KEY_SET_BYME, 1);
				}
				else
				{
					initialValues.put(KEY_SET_BYME, 0);
				}
				initialValues.put(KEY_USERID, strUserID);
				initialValues.put(KEY_ADDRESS, caredPoint.mStrAddr);
				// Sorts the caller's list in place. Example: [300, 0, 100] becomes [0, 100, 300],
				// 0 is skipped, Notify_Distance1 = 100, Notify_Distance2 = 300, and slots 3 to 10
				// get -1 below.
				Collections.sort(caredPoint.mNotifyDistances);
				int iDisIdx = 0;
				// Only the first ten sorted entries are examined, so with more than ten the
				// largest are dropped; iDisIdx never exceeds i, so it stays inside distances.
				for(int i=0; i<caredPoint.mNotifyDistances.size() && i < 10; i++)
				{
					int iDis = caredPoint.mNotifyDistances.get(i);
					if(iDis > 0)
					{
						initialValues.put(distances[iDisIdx], iDis);
						iDisIdx += 1;
					}
				}
				
				// Padding fills all ten slots in every row, which lets isPointExist match unused
				// slots with = -1.
				for(int i=iDisIdx; i<10; i++)
				{
					initialValues.put(distances[i], -1);
				}
				
				initialValues.put(KEY_NOTIFIED_TYPE, caredPoint.mNotitiedType);
				
				
				try
				{
					// Only an insert result of -1 counts as failure here; a thrown exception also
					// gives -1.
					if(mContentResolver.insert(TABLE_NAME, null, initialValues) == -1)
						iResult = -1;
				}
				catch (Exception e) 
				{
					mApp.mLogPrinter.E(TAG, e);
					e.printStackTrace();
					iResult = -1;
				}
			}
		}
		
		
		return iResult;
	}
	
	/**
	 * True only when a row matches user, converted coordinates, address, destination flag and the
	 * exact sorted distance set; on a match the row's Notified_Type is written into caredPt, and
	 * the caller's distance list is sorted in place.
	 */
	public synchronized boolean isPointExist(String strUserID, Typedef.MyNotifyPoint caredPt, boolean bDes)
	{
		boolean bResult = false;
		if(strUserID == null || strUserID.isEmpty() || caredPt == null || caredPt.mGeoPoint == null)
			bResult = false;
		else
		{
			int iType = 0;
			if(bDes)
				iType = 1;
			String[] strProjection = new String[]{KEY_NOTIFIED_TYPE};
			String strSelection = KEY_USERID + " ='" + EscapeSql(strUserID) + "'";
			// The stored row holds WGS coordinates from AddNewPoint. Here the point's
			// coordinates are converted the same way and compared as text against the text column.
			MyGeoPoint WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
			CoordTransform.convertGeoPt(caredPt.mGeoPoint, WGSPt);
			strSelection += " AND " + KEY_WGSLAT + " = " + WGSPt.dGeoPtLat;
			strSelection += " AND " + KEY_WGSLON + " = " + WGSPt.dGeoPtLon;
			// A null address concatenates as the text null and so matches only rows whose address
			// is that text.
			strSelection += " AND " + KEY_ADDRESS + " ='" + EscapeSql(caredPt.mStrAddr) + "'";
			strSelection += " AND " + KEY_BE_DESTINATION + " = " + Integer.toString(iType);
			
			// Same packing as AddNewPoint turned into equality terms: distances [100, 300] require
			// Notify_Distance1 = 100, Notify_Distance2 = 300 and -1 in slots 3 to 10.
			Collections.sort(caredPt.mNotifyDistances);
			//得到各个值的查询条件
			int iDisIdx = 0;
			for(int i=0; i<caredPt.mNotifyDistances.size() && i < 10; i++)
			{
				int iDis = caredPt.mNotifyDistances.get(i);
				if(iDis > 0)
				{
					strSelection += " AND " + distances[iDisIdx] + " = " + iDis;
					iDisIdx += 1;
				}
			}
			
			for(int i=iDisIdx; i<10; i++)
			{
				strSelection += " AND " + distances[i] + " = " + -1;
			}
			
			Cursor curData = null;
			try
			{
				curData = mContentResolver.query(TABLE_NAME, strProjection, strSelection, null, null,null, null);
				// A null cursor is reported as not found rather than as an error.
				if(curData == null)
				{
					bResult = false;
				}
				else
				{
					int iFoundPtCount = curData.getCount();
					if(iFoundPtCount == 0)
					{
						curData.close();
						bResult = false;
					}
					else
					{
						//如果找到了，更新caredPt里面的notifyType
						curData.moveToNext();
						caredPt.mNotitiedType = curData.getInt(curData.getColumnIndex(KEY_NOTIFIED_TYPE));
						curData.close();
						bResult = true;
					}
				}
			}
			catch (Exception e) 
			{
				mApp.mLogPrinter.E(TAG, e);
				e.printStackTrace();
				if(curData != null)
					curData.close();
				bResult = false;
			}
			

		}
		return bResult;
	}
	
	/**
	 * Fills lstCaredPts with the user's destination or non-destination points in insertion order;
	 * returns 0 when at least one point was read, 5 when none matched, and -1 on a null cursor, a
	 * row that fails to read, or an exception.
	 */
	public synchronized int GetNotifyPtBasedOnUserID(String strUserID, List<Typedef.MyNotifyPoint> lstCaredPts, boolean bDes)
	{
		int iResult = 3;
		if(strUserID == null || strUserID.isEmpty() || lstCaredPts == null)
			return 3;
		
		String strWhere = null;
		String strOrderBy = KEY_ROWID;
		if(bDes)
		{
			strWhere = KEY_USERID + " ='" + EscapeSql(strUserID) + "' AND " + 
					KEY_BE_DESTINATION + " = 1";
		}
		else
		{
			strWhere = KEY_USERID + " ='" + EscapeSql(strUserID) + "' AND " +
					KEY_BE_DESTINATION + " = 0";
		}
		
		//查询全部信息！
		Cursor curData = null;
		try
		{
			curData = mContentResolver.query(TABLE_NAME, null, strWhere, null, null, null, strOrderBy);
			if(curData != null)
			{
				// Cleared only once the query returned a cursor, so on a null cursor the caller's
				// list keeps its previous contents.
				lstCaredPts.clear();
				boolean bReadPtFail = false;
				while(curData.moveToNext())
				{
					Typedef.MyNotifyPoint caredPt = new Typedef.MyNotifyPoint();
					// Rows hold WGS coordinates, so the point is created with that coordinate type
					// before being filled.
					caredPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
					int iSubResult = GetNotifyPtFromCursor(curData, caredPt);
					
					if(iSubResult != 0)
					{
						bReadPtFail = true;
						break;
					}
					
					lstCaredPts.add(caredPt);
				}
				
				curData.close();
				
				// One bad row discards the whole result rather than returning a partial list.
				if(bReadPtFail)
				{
					lstCaredPts.clear();
					iResult = -1;
				}
				else
				{
					//如果读到的点至少大于0，则表示成功，否则表示失败
					if(lstCaredPts.size() > 0)
						iResult = 0;
					else
						iResult = 5;
				}
			}
			else
				iResult = -1;
		
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			iResult = -1;
			if(curData != null)
				curData.close();
		}
		
		return iResult;
	}
	
	/**
	 * Same reading loop as GetNotifyPtBasedOnUserID, but over all users and filtered by both the
	 * destination and SetByMe flags; an empty result still returns 0.
	 */
	public synchronized int GetAllNotifyPts(
			List<Typedef.MyNotifyPoint> lstCaredPts, boolean bDes, boolean bSetByMe)
	{
		int iResult = 3;
		if(lstCaredPts == null)
			return iResult;
		
		String strWhere = "";
		if(bDes)
			strWhere = KEY_BE_DESTINATION + " = " + 1;	
		else
			strWhere = KEY_BE_DESTINATION + " = " + 0;
		if(bSetByMe)
			strWhere += " AND " + KEY_SET_BYME + " = " + 1;
		else
			strWhere += " AND " + KEY_SET_BYME + " = " + 0;
		String strOrderBy = KEY_ROWID;
		
		//查询全部信息！
		Cursor curData = null;
		try
		{
			curData = mContentResolver.query(TABLE_NAME, null, strWhere, null, null, null, strOrderBy);
			if(curData != null)
			{
				lstCaredPts.clear();
				boolean bReadPtFail = false;
				while(curData.moveToNext())
				{
					Typedef.MyNotifyPoint caredPt = new Typedef.MyNotifyPoint();
					caredPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
					int iSubResult = GetNotifyPtFromCursor(curData, caredPt);
					
					if(iSubResult != 0)
					{
						bReadPtFail = true;
						break;
					}
					
					lstCaredPts.add(caredPt);
				}
				
				curData.close();
				
				if(bReadPtFail)
				{
					lstCaredPts.clear();
					iResult = -1;
				}
				else
				{
					iResult = 0;
				}
			}
			else
				iResult = -1;
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			iResult = -1;
			if(curData != null)
				curData.close();
		}
		
		return iResult;
	}
	
	/**
	 * 
	 * @param curData
	 * @param caredPt
	 * @return int, 0表示成功，其它表示失败
	 */
	private int GetNotifyPtFromCursor(Cursor curData, Typedef.MyNotifyPoint caredPt)
	{
		int iResult = 0;
		if(caredPt == null || caredPt.mGeoPoint == null || curData == null)
			iResult = 3;
		else
		{
			try
			{
				// Columns are looked up by name, so the query must include them; the getters pass
				// a null projection, which selects all columns. The text coordinates are read with
				// getDouble through SQLite's type conversion.
				caredPt.mGeoPoint.dGeoPtLat = curData.getDouble(curData.getColumnIndex(KEY_WGSLAT));
				caredPt.mGeoPoint.dGeoPtLon = curData.getDouble(curData.getColumnIndex(KEY_WGSLON));
				caredPt.mStrAddr = curData.getString(curData.getColumnIndex(KEY_ADDRESS));
				caredPt.mUserId = curData.getString(curData.getColumnIndex(KEY_USERID));
				
				// Only positive slots are appended, which drops the -1 padding; values are added
				// to whatever mNotifyDistances already holds, so the getters pass a freshly
				// created point.
				for(int i=0; i<10; i++)
				{
					int iDis = curData.getInt(curData.getColumnIndex(distances[i]));
					if(iDis > 0)
					{
						caredPt.mNotifyDistances.add(iDis);
					}
				}
				
				caredPt.mNotitiedType = curData.getInt(curData.getColumnIndex(KEY_NOTIFIED_TYPE));
			}
			catch (Exception e) 
			{
				mApp.mLogPrinter.E(TAG, e);
			    iResult = -1;
				e.printStackTrace();
			}
		}
		return iResult;
	}
	
	/**
	 * Deletes all of the user's rows with the given destination flag; returns 0 whenever the
	 * delete does not throw, whatever the row count.
	 */
	public synchronized int DeletePointsFromUserID(String strUserID, boolean bDes)
	{
		int iResult = 0;
		if(strUserID == null || strUserID.isEmpty())
			iResult = 3;
		else
		{
			String strWhere = KEY_USERID + " ='" + EscapeSql(strUserID) + "'";
			if(bDes)
				strWhere += " AND " + KEY_BE_DESTINATION + " = 1";
			else
				strWhere += " AND " + KEY_BE_DESTINATION + " = 0";
			
			try
			{
				mContentResolver.delete(TABLE_NAME, strWhere, null);
			}
			catch (Exception e) 
			{
				mApp.mLogPrinter.E(TAG, e);
				e.printStackTrace();
				iResult = -1;
			}
		}
		return iResult;
	}
	
	public synchronized int DeleteOnePoint(String strUserID, Typedef.MyNotifyPoint pt, boolean bDes)
	{
		int iResult = 0;
		if(strUserID == null || strUserID.isEmpty() || pt == null || pt.mGeoPoint == null)
			iResult = 3;
		else
		{
			// Coordinates are used as they are, with no conversion; points returned by the getters
			// already carry the stored WGS values, so they match their own rows.
			String strWhere = KEY_USERID + " ='" + EscapeSql(strUserID) + "'";
			strWhere += " AND " + KEY_WGSLAT + " = " + pt.mGeoPoint.dGeoPtLat;
			strWhere += " AND " + KEY_WGSLON + " = " + pt.mGeoPoint.dGeoPtLon;
			// Distances are not part of the match, so every row with the same user, coordinates,
			// address and flag is removed together.
			strWhere += " AND " + KEY_ADDRESS + " ='" + EscapeSql(pt.mStrAddr) + "'";
			if(bDes)
				strWhere += " AND " + KEY_BE_DESTINATION + " = 1";
			else
				strWhere += " AND " + KEY_BE_DESTINATION + " = 0";
			
			try
			{
				mContentResolver.delete(TABLE_NAME, strWhere, null);
			}
			catch (Exception e) 
			{
				mApp.mLogPrinter.E(TAG, e);
				e.printStackTrace();
				iResult = -1;
			}
		}
		return iResult;
	}
	
	/**
	 * Sets Notified_Type to iNotifyType on the rows matching pt; pt itself is left unchanged.
	 */
	public synchronized int SetNotifyPtNotifyState(String strUserID, Typedef.MyNotifyPoint pt, 
			boolean bDes, int iNotifyType)
	{
		int iResult = 0;
		if(strUserID == null || strUserID.isEmpty() || pt == null || pt.mGeoPoint == null)
			iResult = 3;
		else
		{
			ContentValues updateValues = new ContentValues();
			updateValues.put(KEY_NOTIFIED_TYPE, iNotifyType);
			
			String strSelection = KEY_USERID + " ='" + EscapeSql(strUserID) + "'";
			strSelection += " AND " + KEY_WGSLAT + " = " + pt.mGeoPoint.dGeoPtLat;
			strSelection += " AND " + KEY_WGSLON + " = " + pt.mGeoPoint.dGeoPtLon;
			strSelection += " AND " + KEY_ADDRESS + " ='" + EscapeSql(pt.mStrAddr) + "'";
			// The update touches a row only if its stored type still equals pt.mNotitiedType.
			// Example: pt type 0 with iNotifyType 1 turns a stored 0 into 1 but leaves a row
			// already at 2 as it is.
			strSelection += " AND " + KEY_NOTIFIED_TYPE + " = " + pt.mNotitiedType;
			if(bDes)
				strSelection += " AND " + KEY_BE_DESTINATION + " = 1";
			else
				strSelection += " AND " + KEY_BE_DESTINATION + " = 0";
			
			try
			{
				mContentResolver.update(TABLE_NAME, updateValues, strSelection, null);
			}
			catch (Exception e) 
			{
				mApp.mLogPrinter.E(TAG, e);
				e.printStackTrace();
				iResult = -1;
			}
		}
		return iResult;
	}
	
	
	public void ClearDB()
	{
		// The where clause 1 is true for every row, so this removes all users' points of both
		// kinds; exceptions from the delete are not caught here.
		mContentResolver.delete(TABLE_NAME, "1", null);
	}
	
}
