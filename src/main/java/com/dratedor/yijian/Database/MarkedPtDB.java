/*
 * Stores marked points for remote users in the User_MarkedPt table, reached through
 * MyContentResolver rather than a direct database handle. Points come in as MyPoiInfo in any
 * coordinate type, are converted to WGS84 by AddNewPoint, and are read back, matched, updated and
 * deleted in WGS84. A row is identified by user ID, exact latitude, exact longitude and address
 * description, and isMarkedPointExist, DeleteOnePoint and SetMarkedPtNotifyState all build that
 * same filter. Public methods return int codes: 0 for success, 3 for bad arguments, 4 for a
 * duplicate point, -1 for other failures. The table must exist, via CreateTableIfNotExist, before
 * any instance method touches it.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;

import java.util.List;

public class MarkedPtDB {
	private final String TAG = "MarkedPtDB";

	public static final String KEY_ROWID = "_id";// 主键
	public static final String KEY_USERID = "UserID"; // remote user ID.
	public static final String KEY_WGSLAT = "WGS_Lat"; //  WGS Latitude 84
	public static final String KEY_WGSLON = "WGS_Lon"; //  WGS Longitude 84
	
	public static final String KEY_DISTANCE = "DistanceTo"; // distance to marked Pt.
	public static final String KEY_ADDRDESCR = "AddrDescr"; // address description.
	public static final String KEY_BENOTIFIED = "beNotified"; // 是否已经Notify过，如果触发过Notify，设置为1，该点永远不再产生Notification.
	public static final String KEY_SET_BYME = "SetByMe";  // 是否是user主动设置的Marked Point，还是由别人发过来来的记录。
	
	public static final String TABLE_NAME="User_MarkedPt";

	private MainApplication mApp = null;
	private MyContentResolver mContentResolver = null;
	
	public MarkedPtDB(MyContentResolver resolver) {
		super();
		mContentResolver = resolver;

		// The application object is reached through the resolver's context, so the resolver must
		// already have a context when this runs; it is kept only for its error logger.
		Context context = mContentResolver.getContext();
		
		mApp = (MainApplication) context.getApplicationContext();
	}
	
	/**
	 * Opens the adapter first if it is closed, because the adapter's create call needs an open
	 * database; SetByMe defaults to 0, so rows inserted without it read as received from someone
	 * else.
	 */
	public static void CreateTableIfNotExist(MyDBAdapter db)
	{
		String strTableCreate = "create table "+TABLE_NAME+" ("
				+ KEY_ROWID + " integer primary key autoincrement, "
				+ KEY_USERID
				+" text not null, "
				+ KEY_WGSLAT
				+ " text, "
				+ KEY_WGSLON
				+ " text, "
				+ KEY_DISTANCE
				+ " integer, "
				+ KEY_ADDRDESCR
				+ " text, "
				+ KEY_BENOTIFIED
				+ " integer, "
				+ KEY_SET_BYME
				+ " integer default 0"
				+");";
		// 如果表不存在，那么Create Table.
		if(!db.isOpened())
		{
			db.openDB();
		}
		db.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
	}
/*
0：表示插入成功。
3：表示参数错误。
4：表示Point已经存在。
else : 其他的数据库错误。
 */	
	public synchronized int AddNewPoint(String strTargetUserIDOnServer, MyPoiInfo ptInfo, boolean bSetByMe)
	{
		// Stays -1 when the insert throws or returns -1, so only a real row ID yields 0.
		int iRet = -1;
		
		// Rejects a null or empty user ID and a missing or invalid point with code 3.
		if( strTargetUserIDOnServer != null && !strTargetUserIDOnServer.isEmpty() && ptInfo.PoiPt !=null && ptInfo.PoiPt.isValid())
		{
			// 数据库处理。
			MyPoiInfo wgsInfo = new MyPoiInfo();
			// The point is converted before the duplicate check because stored coordinates are
			// WGS84 and the filter compares them for exact equality; comparing unconverted values
			// would never find the stored row.
			wgsInfo.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
			CoordTransform.convertGeoPt(ptInfo.PoiPt, wgsInfo.PoiPt);
			wgsInfo.name = ptInfo.name;
			if(isMarkedPointExist(strTargetUserIDOnServer, wgsInfo))
			{
				// isMarkedPointExist has written the stored notify flag into wgsInfo, and it is
				// copied back so the caller learns whether the existing point has already fired.
				ptInfo.beNotified = wgsInfo.beNotified;
				return 4;
			}

			{
				MyGeoPoint WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
				
				CoordTransform.convertGeoPt(ptInfo.PoiPt, WGSPt);
				
				
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_WGSLAT, WGSPt.dGeoPtLat);
				initialValues.put(KEY_WGSLON, WGSPt.dGeoPtLon);
				initialValues.put(KEY_USERID, strTargetUserIDOnServer);
				initialValues.put(KEY_ADDRDESCR, ptInfo.name);
				// The flag is stored as the caller supplied it, so a new point that arrives
				// already marked notified will never be picked up by the unnotified-only queries.
				initialValues.put(KEY_BENOTIFIED, ptInfo.beNotified);
				initialValues.put(KEY_SET_BYME, BtoI(bSetByMe));
				
				try
				{
					long rowID = mContentResolver.insert(TABLE_NAME, null, initialValues);
					if(rowID != -1)
					{
						iRet = 0;
					}
				}
				catch (Exception e) {
					mApp.mLogPrinter.E(TAG, e);
					e.printStackTrace();
				}
			}
		}
		else
		{
			iRet = 3;
		}

		return iRet;
	}

	
	public synchronized int GetMarkedPtBasedOnUserID( String strUserID,
			boolean	bOnlyGetUnNotified, List<MyPoiInfo> lstMarkedPt) {

		int nRet = -1;
		// A null list is rejected because the method fills the caller's list rather than returning
		// one.
		if( strUserID == null || strUserID.isEmpty() || lstMarkedPt == null){
			return 3;
		}
		
		String strSelection = KEY_USERID + " = ?";
		
		if(bOnlyGetUnNotified)
		{
			// A notify value of 0 means not yet notified; any row with a value above 0 is
			// excluded.
			strSelection += " AND " + KEY_BENOTIFIED + " = 0";
		}

		Cursor cursor = null;
		// Sorting by the autoincrement key returns points in the order they were inserted.
		String strSort = KEY_ROWID;
		try
		{
			cursor = mContentResolver.query(TABLE_NAME, 
					null, 
					strSelection, 
					new String[] { strUserID }, null, null, strSort);

			
			if ( cursor != null )
			{
				// The list is cleared only once a cursor exists; if the query returns null, the
				// caller's list is left untouched and -1 is returned.
				lstMarkedPt.clear();
				while (cursor.moveToNext()) 
				{
					MyPoiInfo ptInfo = new MyPoiInfo();
					ptInfo.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
					int iGetRet = GetMarkedPtFromCursor(cursor, ptInfo);
					if(iGetRet != 0)
					{
						// One unreadable row empties the list, so the caller never receives a
						// partial result alongside a failure code.
						lstMarkedPt.clear();
						cursor.close();
						return -1;
					}
					
					lstMarkedPt.add(ptInfo);
				}
				cursor.close();
				nRet = 0;
			}
		}
		catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if(cursor!=null)
			{
				cursor.close();
			}
		}
		
		return nRet;
	}
	
	public synchronized int GetAllMarkedPts(boolean bOnlyGetUnNotified, List<MyPoiInfo> lstMarkedPt, boolean bSetByMe)
	{
		int nRet = -1;
		if(lstMarkedPt == null){
			return 3;
		}
		
		// There is no user filter here, so points for every user come back; only the SetByMe value
		// 1 or 0 and, optionally, the notify state narrow the result.
		String strSelection = "";
		if(bSetByMe)
		{
			strSelection += KEY_SET_BYME + " = 1";
		}
		else
		{
			strSelection += KEY_SET_BYME + " = 0";
		}
		
		if(bOnlyGetUnNotified)
		{
			strSelection += " AND " + KEY_BENOTIFIED + " = 0";
		}

		Cursor cursor = null;
		String strSort = KEY_ROWID;
		try
		{
			cursor = mContentResolver.query(TABLE_NAME, 
					null, 
					strSelection, 
					null, null, null, strSort);

			
			if ( cursor != null )
			{
				lstMarkedPt.clear();
				while (cursor.moveToNext()) 
				{
					MyPoiInfo ptInfo = new MyPoiInfo();
					ptInfo.PoiPt = new MyGeoPoint(Typedef.CoorType_WGS84);
					int iGetRet = GetMarkedPtFromCursor(cursor, ptInfo);
					if(iGetRet != 0)
					{
						lstMarkedPt.clear();
						cursor.close();
						return -1;
					}
					
					lstMarkedPt.add(ptInfo);
				}
				cursor.close();
				nRet = 0;
			}
		}
		catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if(cursor!=null)
			{
				cursor.close();
			}
		}
		
		return nRet;
	}
		
	/**
	 * Fills an existing ptInfo whose PoiPt the caller has already created as a WGS84 point;
	 * returns 3 for null inputs and -1 when a column can't be read.
	 */
	private int GetMarkedPtFromCursor(Cursor cursor, MyPoiInfo ptInfo)
	{
		if( ptInfo == null || ptInfo.PoiPt == null || cursor == null ){
			return 3;
		}
		
		try
		{
			ptInfo.PoiPt.dGeoPtLat = cursor.getDouble(cursor.getColumnIndex(KEY_WGSLAT));
			ptInfo.PoiPt.dGeoPtLon = cursor.getDouble(cursor.getColumnIndex(KEY_WGSLON));
			ptInfo.name = cursor.getString( cursor.getColumnIndex(KEY_ADDRDESCR));
			// Any stored value above 0 reads as notified, matching the "= 0" test the queries use
			// for unnotified rows.
			ptInfo.beNotified = (cursor.getInt(cursor.getColumnIndex(KEY_BENOTIFIED)) > 0);
			ptInfo.uid = cursor.getString( cursor.getColumnIndex(KEY_USERID));
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}		
		return 0;
	}

	public synchronized int DeletePointsFromUserID(String strTargetUserIDOnServer) {
		int iRet = -1;
		
		if( strTargetUserIDOnServer == null || strTargetUserIDOnServer.isEmpty() ){
			return 3;
		}
		
		String strSelection = KEY_USERID + " = ?";
		try
		{
			mContentResolver.delete(TABLE_NAME, strSelection, new String[] { strTargetUserIDOnServer });
			// Returns 0 even when no row matched, since the delete count is ignored.
			iRet = 0;
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
		}
		
		return iRet;
	}
	
	public synchronized int DeleteOnePoint(String strTargetUserIDOnServer, MyPoiInfo ptInfo)
	{
		int iRet = -1;

		if( strTargetUserIDOnServer == null 
				|| strTargetUserIDOnServer.isEmpty() 
				|| ptInfo == null
				|| ptInfo.PoiPt == null ){
			return 3;
		}
		
		// Coordinates are written into the SQL as literal doubles and must equal the stored WGS84
		// values exactly, so callers should pass a point read back from this table. A null name
		// needs "IS NULL" because "= NULL" never matches in SQL.
		String strSelection = KEY_USERID + " = ?" + " AND "
				+ KEY_WGSLAT + " = "+ptInfo.PoiPt.dGeoPtLat + " AND "
				+ KEY_WGSLON + " = " + ptInfo.PoiPt.dGeoPtLon
				+ " AND " + KEY_ADDRDESCR + (ptInfo.name == null ? " IS NULL" : " = ?");
		try
		{
			// The argument array must have one entry per "?": one when the name is null, two
			// otherwise.
			mContentResolver.delete(TABLE_NAME, strSelection,
					ptInfo.name == null ? new String[] { strTargetUserIDOnServer }
							: new String[] { strTargetUserIDOnServer, ptInfo.name });
			iRet = 0;
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
		}

		
		return iRet;
	}
	
	public synchronized int SetMarkedPtNotifyState( String strTargetUserIDOnServer, MyPoiInfo ptInfo, boolean bNotified )
	{
		int iRet = -1;
		
		if( strTargetUserIDOnServer == null 
				|| strTargetUserIDOnServer.isEmpty() 
				|| ptInfo == null
				|| ptInfo.PoiPt == null ){
			return 3;
		}
		
		ContentValues updateValues = new ContentValues();
		// Setting the flag to 1 removes the point from every unnotified-only query.
		updateValues.put(KEY_BENOTIFIED, BtoI(bNotified));
		
		String strSelection = KEY_USERID + " = ?" + " AND "
				+ KEY_WGSLAT + " = "+ptInfo.PoiPt.dGeoPtLat + " AND "
				+ KEY_WGSLON + " = " + ptInfo.PoiPt.dGeoPtLon
				+ " AND " + KEY_ADDRDESCR + (ptInfo.name == null ? " IS NULL" : " = ?");
		try
		{
			mContentResolver.update(TABLE_NAME, updateValues, strSelection,
					ptInfo.name == null ? new String[] { strTargetUserIDOnServer }
							: new String[] { strTargetUserIDOnServer, ptInfo.name });
			iRet = 0;
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
		}

		return iRet;
	}
	
	public synchronized boolean isMarkedPointExist(String strTargetUserIDOnServer, MyPoiInfo ptInfo) 
	{
		boolean bRet = false;
		if( strTargetUserIDOnServer == null 
				|| strTargetUserIDOnServer.isEmpty() 
				|| ptInfo == null
				|| ptInfo.PoiPt == null ){
			return bRet;
		}
			
		// Only the notify column is fetched, because existence plus that flag is all the caller
		// needs.
		String[] result = { KEY_BENOTIFIED, }; 
		
		String strWhere = KEY_USERID + " = ?" + " AND "
				+ KEY_WGSLAT + " = "+ptInfo.PoiPt.dGeoPtLat + " AND "
				+ KEY_WGSLON + " = "+ ptInfo.PoiPt.dGeoPtLon + " AND "
				+ KEY_ADDRDESCR + (ptInfo.name == null ? " IS NULL" : " = ?");
		
		
		Cursor cursor = null;
		try
		{
			cursor = mContentResolver.query(
					TABLE_NAME, result,strWhere ,
					ptInfo.name == null ? new String[] { strTargetUserIDOnServer }
							: new String[] { strTargetUserIDOnServer, ptInfo.name }, null, null, null);
			
			if ( cursor != null )
			{
				int iCount = cursor.getCount();
				if(iCount == 0)
				{
					bRet = false;
					cursor.close();
				}
				else
				{
					cursor.moveToNext();
					// When several rows match, only the first one's flag is reported, and it is
					// written into the caller's ptInfo as a side effect that AddNewPoint relies
					// on.
					ptInfo.beNotified = (cursor.getInt(cursor.getColumnIndex(KEY_BENOTIFIED)) > 0);
					bRet = true;
					cursor.close();
				}
			}
		}
		catch (Exception e) 
		{
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if(cursor!=null)
			{
				cursor.close();
			}
		}
		return bRet;
	}

	public void ClearDB(){
		// The selection "1" is true for every row, so the whole table is emptied.
		String strSelection = "1";
		mContentResolver.delete(TABLE_NAME, strSelection, null);
	}

	private int BtoI(boolean b){
		return b?1:0;
	}
	private boolean ItoB(int n){
		return n!=0?true:false;
	}	
}
