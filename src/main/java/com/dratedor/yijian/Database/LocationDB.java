/*
 * Stores and reads location points in one SQLite table through a MyContentResolver, with share ID,
 * user ID and upload ID on each row. On write, AddNewPoint converts one point into each coordinate
 * system named in a bit mask, saves each pair in its own columns and records the mask in CoorType.
 * On read, the list and latest-point queries build a quoted selection string, run it through the
 * resolver, and pass each row to GetGeoPointFromCursor. That method copies the requested system
 * directly or converts from the first stored system it finds. All public instance methods except
 * ClearDB are synchronized, so those calls on one LocationDB run one at a time.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

//This class will handle all the GeoPoint DB. Espeically used for GeoPoint by ShareID
public class LocationDB {
	//Table name
		public static final String TABLE_NAME="LocationPoints";
	//Column name
		public static final String KEY_ROWID="_id";
		/**
		 * Upload_id together with ShareID forms the table's unique key, so the same upload under
		 * the same share is stored once.
		 */
		public static final String KEY_UPLOAD_ID="Upload_id";
		public static final String KEY_USERID="UserID";
		public static final String KEY_SHAREID="ShareID";
		/**
		 * The coordinate columns are declared as text, but they are written as doubles and read
		 * back with getDouble.
		 */
		public static final String KEY_WGSLAT="WGS_Lat";
		public static final String KEY_WGSLON="WGS_Lon";
		public static final String KEY_GCJLAT="GCJ_Lat";
		public static final String KEY_GCJLON="GCJ_Lon";
		public static final String KEY_BDLAT="BD_Lat";
		public static final String KEY_BDLON="BD_Lon";
		/**
		 * CoorType holds the bit mask of systems whose column pairs were filled; for a mask of
		 * WGS84|BD09 the GCJ columns stay null.
		 */
		public static final String KEY_COORTYPE="CoorType";
		public static final String KEY_CREATETIME="CreateTime";			
		
		private final Context mCtx;
		private static final String TAG = "LocationDB";

		private MainApplication mApp=null;
		
		private MyContentResolver mContentResolver=null;
		
	/**
	 * The context comes from the resolver, and its application context is cast to MainApplication,
	 * whose log printer every catch block below uses.
	 */
	public LocationDB(MyContentResolver contentResolver) {
			mContentResolver=contentResolver;
			mCtx=mContentResolver.getContext();
			mApp=(MainApplication)mCtx.getApplicationContext();
		}	
	
	//Escape single quotes so the value can be put inside a quoted SQL literal
	private static String escapeSql(String value) {
		// String.valueOf turns a null into the text "null" instead of throwing; doubling quotes
		// turns a'b into a''b, which SQLite reads back as a'b.
		return String.valueOf(value).replace("'", "''");
	}
	
	public static void CreateTableIfNotExist(MyDBAdapter dbAdapter) {
		//Create the table
		String strTableCreate = "create table " + LocationDB.TABLE_NAME
				+ " (" + LocationDB.KEY_ROWID
				+ " integer primary key autoincrement, "
				+ LocationDB.KEY_UPLOAD_ID + " integer,"
				+ LocationDB.KEY_USERID + " text not null, "
				+ LocationDB.KEY_SHAREID + " text not null, "
				+ LocationDB.KEY_WGSLAT + " text, "
				+ LocationDB.KEY_WGSLON + " text, "
				+ LocationDB.KEY_GCJLAT + " text, "
				+ LocationDB.KEY_GCJLON + " text, "
				+ LocationDB.KEY_BDLAT + " text, "
				+ LocationDB.KEY_BDLON + " text, "
				+ LocationDB.KEY_COORTYPE + " integer, "
				+ LocationDB.KEY_CREATETIME + " text not null, "
				+ "unique(" + LocationDB.KEY_UPLOAD_ID + ","
						    + LocationDB.KEY_SHAREID + ") ON CONFLICT IGNORE)";
		//Create the table if it has not been created yet
		if (!dbAdapter.isOpened()) {
			// Opens the adapter only when it is closed, so an open connection is reused.
			dbAdapter.openDB();
		}		
		dbAdapter.CreateTableIfNotExist(LocationDB.TABLE_NAME, strTableCreate);		
	}

	/*
	 * ===============================
	 * 			AddNewPoint
	 * ===============================
	 * 
	 * return(int): -1:error
	 * 				 0:Successfully run
	 * 				 3:parameters not valid
	 */
	public synchronized int AddNewPoint (String strShareID,String userId,int nLocID,MyGeoPoint myGeoPt,Date date,int coorTypeNeedStoreInDb) {
		// The result stays -1 unless the insert reports success.
		int result=-1;
		
		if(strShareID==null || strShareID.isEmpty() 
				|| userId==null || userId.isEmpty() || false==myGeoPt.isValid())
			return 3;
		
		ContentValues initialValues = new ContentValues();
		MyGeoPoint tmpGeoPt;

		//Add the information according to the coordinate list (1:WGS84, 2:GCJ, 4:BD)
		if((coorTypeNeedStoreInDb&Typedef.CoorType_WGS84)!=0) {
			tmpGeoPt=new MyGeoPoint(Typedef.CoorType_WGS84);
			CoordTransform.convertGeoPt(myGeoPt, tmpGeoPt);
			initialValues.put(KEY_WGSLAT, tmpGeoPt.dGeoPtLat);
			initialValues.put(KEY_WGSLON, tmpGeoPt.dGeoPtLon);
		}
		if((coorTypeNeedStoreInDb&Typedef.CoorType_GCJ02)!=0) {
			tmpGeoPt=new MyGeoPoint(Typedef.CoorType_GCJ02);
			CoordTransform.convertGeoPt(myGeoPt, tmpGeoPt);
			initialValues.put(KEY_GCJLAT, tmpGeoPt.dGeoPtLat);
			initialValues.put(KEY_GCJLON, tmpGeoPt.dGeoPtLon);
		}
		if((coorTypeNeedStoreInDb&Typedef.CoorType_BD09)!=0) {
			tmpGeoPt=new MyGeoPoint(Typedef.CoorType_BD09);
			CoordTransform.convertGeoPt(myGeoPt, tmpGeoPt);
			initialValues.put(KEY_BDLAT, tmpGeoPt.dGeoPtLat);
			initialValues.put(KEY_BDLON, tmpGeoPt.dGeoPtLon);
		}

		// If this upload ID and share ID pair already exists, the table's ON CONFLICT IGNORE drops
		// the new row instead of raising an error.
		initialValues.put(KEY_UPLOAD_ID,nLocID);
	    initialValues.put(KEY_SHAREID,strShareID);
	    initialValues.put(KEY_USERID,userId);
		initialValues.put(KEY_COORTYPE,coorTypeNeedStoreInDb);

		//Get string form of createtime
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		// The pattern pads every field from year down to millisecond, so comparing two stamps as
		// text gives their time order; the readers parse the same pattern back.
		if(null==date)		//If the date is not set, use the current date 
			initialValues.put(KEY_CREATETIME, formatter.format(new Date()));
		else
			initialValues.put(KEY_CREATETIME, formatter.format(date));

		try {
			//Insert it into the database if not exist 
			if(-1==mContentResolver.insert(TABLE_NAME, null, initialValues))
				result=-1;
			else
				result=0;
		}
		catch (Exception e)
		{
			mApp.mLogPrinter.E(TAG,e);
			e.printStackTrace();
			result=-1;
		}
		return result;
	}	
	
	/*
	 * ===============================
	 * GetGeoPtListFromShareID
	 * ===============================
	 * 
	 * return(int): -1:error,
	 *               0:Successfully run
	 *               3:parameters not valid
	 */
	public synchronized int GetGeoPtListFromShareID(String strShareID,List<MyGeoPoint> lstMyGeoPoint,Date StartTime,int nNeededType) {
		int result=-1;
		
		if(strShareID==null || strShareID.isEmpty()||lstMyGeoPoint==null)
			return 3;
		String strOrderBy;
		String strSelection,strLimit;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		
		if(StartTime!=null){
			// With a start time, only rows whose CreateTime is strictly later than it are
			// selected.
			strSelection="(" + KEY_SHAREID +" ='" + escapeSql(strShareID)+"'";
            String strDate=formatter.format(StartTime);
			strSelection+=" AND " + KEY_CREATETIME +" >'" + strDate+"')";
		}
		else{
			strSelection=KEY_SHAREID +" ='" + escapeSql(strShareID)+"'";
		}
		// Ordering is by row id, so newest means most recently inserted, not latest CreateTime.
		strOrderBy = KEY_ROWID + " DESC";
		// With descending order, at most the 5000 newest rows are read and older ones are left
		// out.
		strLimit="limit 5000 offset 0";
		
		Cursor cur=null;
					
		try {
			cur=mContentResolver.query(TABLE_NAME, null, strSelection, null, null,null, strOrderBy, strLimit);
			if(cur!=null) {
				MyGeoPoint myGeoPoint;
				//Initilize the list, then add the point list one by one
				lstMyGeoPoint.clear();
				// If rows arrive with ids 9, 8, 7, inserting each at index 0 gives 7, 8, 9, oldest
				// first.
				while(cur.moveToNext()) {
					// The requested type given here decides which columns GetGeoPointFromCursor
					// reads or which system it converts into.
					myGeoPoint=new MyGeoPoint(0, 0, nNeededType, null);
					if(GetGeoPointFromCursor(cur,myGeoPoint) !=0 ){
						// A row that cannot be read empties the whole list, so the caller never
						// gets a partial list on that error.
						lstMyGeoPoint.clear();
						cur.close();
						return -1;
					};
					
					//Get the create time
					try {
						myGeoPoint.time=formatter.parse(cur.getString(cur.getColumnIndex(KEY_CREATETIME)));
					} catch (ParseException e) {
						e.printStackTrace();
						cur.close();
						return -1;
					}
					
					lstMyGeoPoint.add(0, myGeoPoint);	//Rows come newest first, so add each at the head to keep the list in time order
				}
				cur.close();
				result=0;
			}
			else
				result=-1;
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG,e);
			e.printStackTrace();
			if(cur!=null)
				cur.close();
			result=-1;
		}
		return result;
	}		
	
/*
	 * ===============================
	 * GetGeoPtListFromUserID
	 * ===============================
	 * 
	 * return(int): -1:error,
	 *               0:Successfully run
	 *               3:parameters not valid
	 */
	public synchronized int GetGeoPtListFromUserID(String strUserID,List<MyGeoPoint> lstMyGeoPoint,Date StartTime,int nNeededType) {
		int result=-1;
		
		if(strUserID==null || strUserID.isEmpty()||lstMyGeoPoint==null)
			return 3;
		String strOrderBy;
		String strSelection,strLimit;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		
		if(StartTime!=null){
			// Same flow as the share-ID version, but the filter is on UserID, so points from every
			// share of that user are merged.
			strSelection="(" + KEY_USERID +" ='" + escapeSql(strUserID)+"'";
            String strDate=formatter.format(StartTime);
			strSelection+=" AND " + KEY_CREATETIME +" >'" + strDate+"')";
		}
		else{
			strSelection=KEY_USERID +" ='" + escapeSql(strUserID)+"'";
		}
		// Row-id order and the 5000-row limit work as in the share-ID query.
		strOrderBy = KEY_ROWID + " DESC";
		strLimit="limit 5000 offset 0";
		
		Cursor cur=null;
					
		try {
			cur=mContentResolver.query(TABLE_NAME, null, strSelection, null, null,null, strOrderBy, strLimit);
			if(cur!=null) {
				MyGeoPoint myGeoPoint;
				//Initilize the list, then add the point list one by one
				lstMyGeoPoint.clear();
				while(cur.moveToNext()) {
					myGeoPoint=new MyGeoPoint(0, 0, nNeededType, null);
					if(GetGeoPointFromCursor(cur,myGeoPoint) !=0 ){
						lstMyGeoPoint.clear();
						cur.close();
						return -1;
					};
					
					//Get the create time
					try {
						myGeoPoint.time=formatter.parse(cur.getString(cur.getColumnIndex(KEY_CREATETIME)));
					} catch (ParseException e) {
						e.printStackTrace();
						cur.close();
						return -1;
					}
					
					// Reversing the newest-first rows here gives an oldest-first list.
					lstMyGeoPoint.add(0, myGeoPoint);	//Rows come newest first, so add each at the head to keep the list in time order
				}
				cur.close();
				result=0;
			}
			else
				result=-1;
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG,e);
			e.printStackTrace();
			if(cur!=null)
				cur.close();
			result=-1;
		}
		return result;
	}

	/*
	 * ===============================
	 * 			GetGeoPointFromCursor 
	 * ===============================
	 * 
	 * return(int): -1:error,
	 *               0:Successfully run, here we has got the needed point by its coordinate type
	 *               3:parameters not valid
	 */
	private int GetGeoPointFromCursor(Cursor cur,MyGeoPoint myGeoPoint) {
		// Holds the point read from the stored system before it is converted into the requested
		// one.
		MyGeoPoint myGeoPointGot;
		
		// Fills myGeoPoint in place; the caller sets its coorType beforehand, and that value picks
		// the columns.
		if(myGeoPoint==null || cur==null)
			return 3;
		
		try {
			//Get the coordinate from the points
            int coorTypeStored=cur.getInt(cur.getColumnIndex(LocationDB.KEY_COORTYPE));
            
            //If the cur has the coordinate we need, use it directly and no need for transfer
            if((myGeoPoint.coorType&coorTypeStored)!=0)
            {
	            // The switch matches only a single-bit request; a combined request such as
	            // WGS84|GCJ02 that overlaps the stored mask reaches default and returns 3.
	            switch(myGeoPoint.coorType){
		            case Typedef.CoorType_WGS84:
		            	myGeoPoint.dGeoPtLat=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_WGSLAT));
		            	myGeoPoint.dGeoPtLon=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_WGSLON));
		            	break;
		            case Typedef.CoorType_GCJ02:
		            	myGeoPoint.dGeoPtLat=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_GCJLAT));
		            	myGeoPoint.dGeoPtLon=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_GCJLON));
		            	break;
		            case Typedef.CoorType_BD09:
		            	myGeoPoint.dGeoPtLat=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_BDLAT));
		            	myGeoPoint.dGeoPtLon=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_BDLON));
		            	break;
		        	default:
		        		return 3;
	            }
            }
            else{
                //First by getting WGS84 which store most typically 
	            if((coorTypeStored&Typedef.CoorType_WGS84)!=0){
	            	// The fallback order is WGS84, then GCJ02, then BD09; with stored GCJ02|BD09
	            	// and a WGS84 request, the GCJ columns are read and converted.
	            	myGeoPointGot=new MyGeoPoint(Typedef.CoorType_WGS84);
	            	myGeoPointGot.dGeoPtLat=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_WGSLAT));
	            	myGeoPointGot.dGeoPtLon=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_WGSLON));
		            // convertGeoPt writes the pair from the source point into myGeoPoint in the
		            // target's system, as AddNewPoint relies on.
		            CoordTransform.convertGeoPt(myGeoPointGot, myGeoPoint);
		            return 0;
	            }
	            else if((coorTypeStored&Typedef.CoorType_GCJ02)!=0){
	            	myGeoPointGot=new MyGeoPoint(Typedef.CoorType_GCJ02);
	            	myGeoPointGot.dGeoPtLat=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_GCJLAT));
	            	myGeoPointGot.dGeoPtLon=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_GCJLON));
		            CoordTransform.convertGeoPt(myGeoPointGot, myGeoPoint);
		            return 0;
	            }            
	            else if((coorTypeStored&Typedef.CoorType_BD09)!=0){
	            	myGeoPointGot=new MyGeoPoint(Typedef.CoorType_BD09);
	            	myGeoPointGot.dGeoPtLat=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_BDLAT));
	            	myGeoPointGot.dGeoPtLon=cur.getDouble(cur.getColumnIndex(LocationDB.KEY_BDLON));
		            CoordTransform.convertGeoPt(myGeoPointGot, myGeoPoint);
		            return 0;
	            }
            }
		}
		catch (Exception e)
		{
			mApp.mLogPrinter.E(TAG,e);
			e.printStackTrace();
			return -1;
		}
		return 0;
	}	
		
	/*
	 * ===============================
	 * 			isShareGeoPointExist
	 * ===============================
	 */ 
	public synchronized boolean isShareGeoPointExist(String strShareID){
		// Any failure, including a null cursor or an exception, reports false, the same as no
		// rows.
		boolean bExist=false;
		
		if(strShareID==null || strShareID.isEmpty())
			return false;
		
		String strSelection;
		Cursor cur=null;
		
		strSelection=LocationDB.KEY_SHAREID +" ='" + escapeSql(strShareID)+"'";
		
		try {
			// No order or limit is given, so every matching row is fetched just to be counted with
			// getCount.
			cur=mContentResolver.query(TABLE_NAME, null, strSelection, null, null,null, null);
			if(cur==null)		//The query failed
				bExist=false;
			else if(cur.getCount()!=0)
				bExist = true;
			else
				bExist=false;
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG,e);
			e.printStackTrace();
			bExist = false;
		}
		
		// Closing after the try releases the cursor on both the normal and the exception path.
		if(cur != null) 
			cur.close();
		
		return bExist;
	}
	
	/*
	 * ===============================
	 * 			GetLatestPointFromShareID
	 * ===============================
	 * 
	 * return(int): -1:error,
	 *               0:Successfully run
	 *               3:parameters not valid
	 */
	public synchronized int GetLatestPointFromShareID(String strShareID,MyGeoPoint LatestPoint) {
		int result=-1;
		
		if(strShareID==null || strShareID.isEmpty() ||LatestPoint==null)
			return 3;
		String strOrderBy;
		String strSelection,strLimit;
		strSelection=KEY_SHAREID +" ='" + escapeSql(strShareID)+"'";
		strOrderBy = KEY_ROWID + " DESC";
		// The limit of 1 with descending row id picks the most recently inserted row for the
		// share.
		strLimit="limit 1 offset 0";
		
		Cursor cur=null;
					
		try {
			cur=mContentResolver.query(TABLE_NAME, null, strSelection, null, null,null, strOrderBy, strLimit);
			if(cur!=null) {
				if(cur.getCount()>0) {
					// A count above zero ensures this move lands on the single row.
					cur.moveToNext();
					// Only the coordinates are filled here; unlike the list methods, the point's
					// time is not set.
					if(GetGeoPointFromCursor(cur,LatestPoint) !=0 ) {
						cur.close();
						return -1;
					}
					cur.close();
					return 0;
				} else {
					cur.close();
					// No matching row also returns -1, so callers cannot tell an empty share from
					// a failed query.
					return -1;
				}
			}
			else
				result=-1;
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG,e);
			e.printStackTrace();
			if(cur!=null)
				cur.close();
			result=-1;
		}
		return result;
	}
	
	/*
	 * ====================
	 * DeletePointsFromShareID
	 * ====================
	 */
	public synchronized int DeletePointsFromShareID(String strShareID) {
		// There is no null check; a null share ID is turned into the quoted text "null" by
		// escapeSql.
		String strWhere=LocationDB.KEY_SHAREID +" ='" + escapeSql(strShareID)+"'";
		
		try {
			mContentResolver.delete(TABLE_NAME,strWhere, null);
			// Returns 0 whatever number of rows was deleted, including none.
			return 0;
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG,e);
			e.printStackTrace();
			return -1;
		}
	}
	
	/*
	 * ==============
	 * ClearDB
	 * ===============
	 */ 
	public void ClearDB() {
		// The selection "1" is true for every row, so the whole table is emptied; exceptions are
		// not caught here and reach the caller.
		mContentResolver.delete(TABLE_NAME,"1", null);
	}
	
	
}
