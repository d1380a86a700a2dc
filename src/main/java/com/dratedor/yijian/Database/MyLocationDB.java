/*
 * Keeps the app's location fixes in two places. Each fix becomes a row in the MyLocation SQLite
 * table through MyContentResolver, and the most recent fix is also copied into a SharedPreferences
 * file so it can be read back without a query. A fix may carry coordinates in up to three datums
 * (WGS84, GCJ02, BD09); the bitmask coorType records which are present, and readers use it to
 * choose which columns to load and, through CoordTransform, which datums to derive. Times are text
 * in the "yyyy-MM-dd HH:mm:ss SSS" pattern, and every time range is a comparison of those strings.
 * A nonzero OwnerTrackId ties a point to a track and keeps it from DeleteMyOldLocationPoints until
 * RemoveReferenceFromTrack sets it back to 0.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyLocator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyLocationDB {
	
	/**
	 * These names serve both as table columns and as keys in the preferences file used by
	 * SaveLatestPointToFile and GetLatestPointFromFile. The autoincrement _id follows insertion
	 * order, and every "latest" query sorts on it in descending order.
	 */
	public static final String KEY_ROWID = "_id";  // not null,primary key
	public static final String KEY_UPLOAD_ID = "Upload_id"; // not null
	public static final String KEY_WGSLAT = "WGS_Lat";
	public static final String KEY_WGSLON = "WGS_Lon";
	public static final String KEY_GCJLAT = "GCJ_Lat";
	public static final String KEY_GCJLON = "GCJ_Lon";
	public static final String KEY_BDLAT = "BD_Lat";
	public static final String KEY_BDLON = "BD_Lon";
	public static final String KEY_COORTYPE = "CoorType";
	public static final String KEY_SPEED = "Speed";
	public static final String KEY_RADIUS = "Radius";
	public static final String KEY_LOCTYPE = "LocType";
	public static final String KEY_ADDRESS = "Address";
	public static final String KEY_SATELLITE_NUM = "SatelliteNum";
	public static final String KEY_DIRECTION = "Direction";
	public static final String KEY_CREATETIME = "CreateTime"; // not null
	public static final String KEY_DISTANCE_TO_LAST_PT = "DistanceToLastPt";
	public static final String KEY_CURRENT_REQ_INTERVAL = "CurReqInterval";
	public static final String KEY_RECEIVE_LOC_INTERVAL = "RecvLocInterval";
	public static final String KEY_OWNER_TRACK_ID = "OwnerTrackId";
	
	public static final String TABLE_NAME = "MyLocation";
	
	/**
	 * All table reads and writes go through this resolver, and the constructor also takes its
	 * Context from it.
	 */
	private MyContentResolver mContentResolver = null;
	
	private final Context mCtx;
	
	private MainApplication mApp = null;
	
	private final static String TAG = "MyLocationDB";
	
	/**
	 * Preferences file "MyLocation_file". The editor is created once per instance and reused by
	 * every save method, each of which ends with a synchronous commit().
	 */
	private SharedPreferences sharedPreference = null;
	private SharedPreferences.Editor editor = null;
	
	/**
	 * cr must not be null, and its context's application context must be a MainApplication, or the
	 * cast below throws.
	 */
	public MyLocationDB(MyContentResolver cr) {
		
		this.mContentResolver = cr;
		this.mCtx = mContentResolver.getContext();
		this.mApp = (MainApplication)mCtx.getApplicationContext();
	
		//Use a single preference file for all fields.
		if ( null == sharedPreference ) {
			final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			int type_sharedpreference = 0;
			// MODE_MULTI_PROCESS is used only above FROYO; otherwise the mode stays 0, which is
			// Context.MODE_PRIVATE.
			if (currentapiVersion > android.os.Build.VERSION_CODES.FROYO) {
				type_sharedpreference = Context.MODE_MULTI_PROCESS;	
			} 			
			sharedPreference = mCtx.getSharedPreferences("MyLocation_file", type_sharedpreference);
			editor = sharedPreference.edit();
		}
	}
	
	/**
	 * Builds the table DDL and hands it to the adapter, opening the adapter first if it is closed.
	 * Coordinates, speed, radius and direction are declared as text, and the time is text that may
	 * not be null. OwnerTrackId defaults to 0, meaning the point belongs to no track.
	 */
	static public void CreateTableIfNotExist(MyDBAdapter db){		
		String strTableCreate = "create table " + TABLE_NAME + " ("
				+ KEY_ROWID+" integer primary key autoincrement, "+
				KEY_UPLOAD_ID + " integer not null,"+
				KEY_WGSLAT + " text, "+
				KEY_WGSLON + " text, "+
				KEY_GCJLAT + " text, "+
				KEY_GCJLON + " text, "+
				KEY_BDLAT + " text, "+
				KEY_BDLON + " text, "+
				KEY_COORTYPE + " integer, "+
				KEY_LOCTYPE + " integer, "+
				KEY_SPEED + " text, "+
				KEY_RADIUS + " text, "+
				KEY_ADDRESS + " text, "+	
				KEY_SATELLITE_NUM + " integer, "+
				KEY_DIRECTION + " text, "+	
				KEY_DISTANCE_TO_LAST_PT + " integer, "+
				KEY_CURRENT_REQ_INTERVAL + " integer, "+
				KEY_RECEIVE_LOC_INTERVAL + " integer, "+
				KEY_CREATETIME + " text not null,"+
				KEY_OWNER_TRACK_ID + " integer default 0"+				
				");";
		
		if (!db.isOpened()) db.openDB();
		db.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
	}
	
	//Add new map point to database.
	//return value: 0 - success, -1 - error, 3 - Invalid parameter
    public synchronized int AddNewPoint(MyLocation newPoint) {
    	int result = -1;
    	if ( null == newPoint ) {
    		result = 3;
    		return result;
    	}
    	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_UPLOAD_ID, newPoint.id);
    	initialValues.put(KEY_ADDRESS, newPoint.addrStr);
    	initialValues.put(KEY_CREATETIME, newPoint.time);
    	// A point gets the running track's id only when its time falls strictly inside the track's
    	// range. For a track from 10:00:00 000 to 11:00:00 000, a point at 10:30:00 000 gets the
    	// track id, while a point at exactly 10:00:00 000 gets 0 because before() and after() are
    	// strict.
    	if ( null != this.mApp.mMyTrackManager.mCurMyTrack ) {
    		SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    		Date timePoint = new Date();
			// If newPoint.time does not match the pattern, timePoint keeps the current time from
			// new Date(), and the track check runs against now.
			try {
				timePoint = tf.parse(newPoint.time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    	if ( this.mApp.mMyTrackManager.mCurMyTrack.createTime.before(timePoint)
	    			&& this.mApp.mMyTrackManager.mCurMyTrack.endTime.after(timePoint)) { 
	    		//The point's time point lies within the track's time range.
	    		initialValues.put(KEY_OWNER_TRACK_ID, this.mApp.mMyTrackManager.mCurMyTrack.id);
	    	} else { 
	    		//The point does not belong to current running track.
	    		initialValues.put(KEY_OWNER_TRACK_ID, 0);
	    	}
    	} else {
    		initialValues.put(KEY_OWNER_TRACK_ID, 0);//No running track. 
    	}
    	initialValues.put(KEY_DIRECTION, newPoint.direction);
    	
    	// Only datums that are present are put, so the other coordinate columns stay NULL; the
    	// stored coorType tells readers which pairs to use.
    	if ( null != newPoint.WGSPt )  {
    		initialValues.put(KEY_WGSLAT, newPoint.WGSPt.dGeoPtLat);
    		initialValues.put(KEY_WGSLON, newPoint.WGSPt.dGeoPtLon);
    	} 
    	if ( null != newPoint.GCJPt )  {
    		initialValues.put(KEY_GCJLAT, newPoint.GCJPt.dGeoPtLat);
    		initialValues.put(KEY_GCJLON, newPoint.GCJPt.dGeoPtLon);
    	} 
    	if ( null != newPoint.BDPt )  {
    		initialValues.put(KEY_BDLAT, newPoint.BDPt.dGeoPtLat);
    		initialValues.put(KEY_BDLON, newPoint.BDPt.dGeoPtLon);
    	} 
    	initialValues.put(KEY_COORTYPE, newPoint.coorType);
    	initialValues.put(KEY_LOCTYPE, newPoint.locType);
    	initialValues.put(KEY_RADIUS, newPoint.Radius);
    	initialValues.put(KEY_SATELLITE_NUM, newPoint.satelliteNumber);
    	initialValues.put(KEY_SPEED, newPoint.speed);
    	initialValues.put(KEY_CURRENT_REQ_INTERVAL, newPoint.currentReqInterval);
    	initialValues.put(KEY_RECEIVE_LOC_INTERVAL, newPoint.currentRecvLocInterval);
    	initialValues.put(KEY_DISTANCE_TO_LAST_PT, newPoint.distanceToLastPoint);
    	SaveLatestPointToFile(newPoint);
    	
    	try {
    		// Any return other than -1 counts as success. An exception is logged and leaves result
    		// at -1.
    		if ( mContentResolver.insert(TABLE_NAME, null, initialValues) != -1 ) {
    			result = 0;
    		}
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    	}
    	
    	return result;
    }
    
    /**
     * Overwrites only the stored time. GetLatestPointFromFile treats an empty time as no cached
     * point, so passing "" invalidates the mirror.
     */
    public void UpdateLastestPointTime(String createTime){    	
    	editor.putString(KEY_CREATETIME, createTime);
    	editor.commit();
    }
    
    /**
     * A null point writes nothing. Coordinates are stored as degrees times 1E6 cast to int:
     * 31.2345678 becomes 31234567.8 and is truncated to 31234567, keeping six decimal places. The
     * largest value, 180 degrees, gives 180000000, which fits in an int.
     */
    private void SaveLatestPointToFile(MyLocation newPoint){
    	if ( null != newPoint )  {
    		editor.putString(KEY_ADDRESS, newPoint.addrStr);
    		editor.putString(KEY_CREATETIME, newPoint.time);
    		
    		editor.putFloat(KEY_DIRECTION, newPoint.direction);
    		
    		// A datum that is absent is not written, so its keys still hold values from an earlier
    		// fix. The reader only loads a datum whose bit is set in the saved coorType.
    		if ( null != newPoint.WGSPt )  {
    			editor.putInt(KEY_WGSLAT, (int)(newPoint.WGSPt.dGeoPtLat * 1E6));
        		editor.putInt(KEY_WGSLON, (int)(newPoint.WGSPt.dGeoPtLon * 1E6));
        	} 
        	if ( null != newPoint.GCJPt )  {
        		editor.putInt(KEY_GCJLAT, (int)(newPoint.GCJPt.dGeoPtLat * 1E6));
        		editor.putInt(KEY_GCJLON, (int)(newPoint.GCJPt.dGeoPtLon * 1E6));
        	} 
        	if ( null != newPoint.BDPt )  {
        		editor.putInt(KEY_BDLAT, (int)(newPoint.BDPt.dGeoPtLat * 1E6));
        		editor.putInt(KEY_BDLON, (int)(newPoint.BDPt.dGeoPtLon * 1E6));
        	} 
    		editor.putInt(KEY_COORTYPE, newPoint.coorType);
    		editor.putInt(KEY_LOCTYPE, newPoint.locType);
    		editor.putFloat(KEY_RADIUS, newPoint.Radius);
    		editor.putInt(KEY_SATELLITE_NUM, newPoint.satelliteNumber);
    		editor.putFloat(KEY_SPEED, newPoint.speed);
    		editor.putLong(KEY_CURRENT_REQ_INTERVAL, newPoint.currentReqInterval);
    		editor.putLong(KEY_RECEIVE_LOC_INTERVAL, newPoint.currentRecvLocInterval);
    		editor.putLong(KEY_DISTANCE_TO_LAST_PT, newPoint.distanceToLastPoint);
        	editor.commit();
    	}
    } 
    
    //获取存于文件的最新坐标，所得对象，未必保存在本地数据库中。
	public synchronized MyLocation GetLatestPointFromFile(int newCoorType){

		MyLocation latestPoint = new MyLocation();
    	double lat;
    	double lon;	
    	
    	latestPoint.addrStr = sharedPreference.getString(KEY_ADDRESS, "");
    	latestPoint.time = sharedPreference.getString(KEY_CREATETIME, "");	
		//Time is the tag which we can check the point's validity.
    	if (latestPoint.time.isEmpty()) {
    		return null;
    	}
    	
    	latestPoint.direction = sharedPreference.getFloat(KEY_DIRECTION, 0);
    	
    	latestPoint.coorType = sharedPreference.getInt(KEY_COORTYPE, Typedef.CoorType_None);
		
    	// Dividing by 1E6 reverses the scaling in SaveLatestPointToFile, so 31234567 reads back as
    	// 31.234567.
    	if ( ( latestPoint.coorType & Typedef.CoorType_WGS84) != 0 ) { // WGS84
        	lat = sharedPreference.getInt(KEY_WGSLAT, 0)/1E6;
        	lon = sharedPreference.getInt(KEY_WGSLON, 0)/1E6;
        	latestPoint.WGSPt = new MyGeoPoint(lat,lon,Typedef.CoorType_WGS84,null);
    	}
    	if ( ( latestPoint.coorType & Typedef.CoorType_GCJ02) != 0 ) { // GCJ
        	lat = sharedPreference.getInt(KEY_GCJLAT, 0)/1E6;
        	lon = sharedPreference.getInt(KEY_GCJLON, 0)/1E6;
        	latestPoint.GCJPt = new MyGeoPoint(lat,lon,Typedef.CoorType_GCJ02,null);
    	}
    	if ( ( latestPoint.coorType & Typedef.CoorType_BD09) != 0 ) { // BD09
    		lat = sharedPreference.getInt(KEY_BDLAT, 0)/1E6;
        	lon = sharedPreference.getInt(KEY_BDLON, 0)/1E6;
        	latestPoint.BDPt = new MyGeoPoint(lat,lon,Typedef.CoorType_BD09,null);
    	}
    	
    	//Check whether we need to transform the Point to requested coortype.
    	int nNeedTransCoorType = newCoorType & ( ~latestPoint.coorType );
    	MyGeoPoint GpGcj;
    	//WGS Point needs transferring.
    	if ( 0 != ( nNeedTransCoorType & Typedef.CoorType_WGS84 )) {
    		if (null != latestPoint.GCJPt) {
    			latestPoint.WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
    			CoordTransform.Gcj2Wgs(latestPoint.GCJPt, latestPoint.WGSPt);
    		} else if ( null != latestPoint.BDPt ) {
    			latestPoint.WGSPt = new MyGeoPoint(Typedef.CoorType_WGS84);
    			GpGcj =  new MyGeoPoint(Typedef.CoorType_GCJ02);
    			CoordTransform.Bd2Gcj(latestPoint.BDPt, GpGcj);
    			CoordTransform.Gcj2Wgs(GpGcj, latestPoint.WGSPt);
    		} else {
    			return null;
    		}
    	}
    	//GCJ Point needs transferring.
    	if ( 0 != ( nNeedTransCoorType & Typedef.CoorType_GCJ02 )) {
    		if (null != latestPoint.WGSPt) {
    			latestPoint.GCJPt = new MyGeoPoint(Typedef.CoorType_GCJ02);
    			CoordTransform.Wgs2Gcj(latestPoint.WGSPt, latestPoint.GCJPt);
    		} else if ( null != latestPoint.BDPt ) {
    			latestPoint.GCJPt = new MyGeoPoint(Typedef.CoorType_GCJ02);
    			CoordTransform.Bd2Gcj(latestPoint.BDPt, latestPoint.GCJPt);
    		} else {
    			return null;
    		}
    	}
    	//BD Point needs transferring.
    	if ( 0 != ( nNeedTransCoorType & Typedef.CoorType_BD09 )) {
    		if (null != latestPoint.WGSPt) {
    			latestPoint.BDPt = new MyGeoPoint(Typedef.CoorType_BD09);
    			CoordTransform.Wgs2Bd(latestPoint.WGSPt, latestPoint.BDPt);
    		} else if ( null != latestPoint.GCJPt ) {
    			latestPoint.BDPt = new MyGeoPoint(Typedef.CoorType_BD09);
    			CoordTransform.Gcj2Bd(latestPoint.GCJPt, latestPoint.BDPt);
    		} else {
    			return null;
    		}
    	}
    	
    	// The scalar fields do not depend on the datum work and default to 0 if they were never
    	// saved.
    	latestPoint.locType = sharedPreference.getInt(KEY_LOCTYPE, 0);    	
    	latestPoint.Radius = sharedPreference.getFloat(KEY_RADIUS, 0);
    	latestPoint.satelliteNumber = sharedPreference.getInt(KEY_SATELLITE_NUM, 0);
    	latestPoint.speed = sharedPreference.getFloat(KEY_SPEED, 0);
    	latestPoint.currentReqInterval = sharedPreference.getLong(KEY_CURRENT_REQ_INTERVAL, 0);
    	latestPoint.currentRecvLocInterval = sharedPreference.getLong(KEY_RECEIVE_LOC_INTERVAL, 0);
    	latestPoint.distanceToLastPoint = sharedPreference.getLong(KEY_DISTANCE_TO_LAST_PT, 0);    	
    	
    	return latestPoint;
	}
	
	/**
	 * A null time is stored as "", which GetLastUploadSucceedTime turns back into null, so null
	 * survives the round trip.
	 */
	public void SaveLastUploadSucceedTime(String currentTime){
		if ( null == currentTime ) {
			editor.putString("LastUploadSucceedTime", "");
		} else {
			editor.putString("LastUploadSucceedTime", currentTime);			
		}
		editor.commit();
	}	
	
	/**
	 * An empty or missing value is returned as null, not as "".
	 */
	public String GetLastUploadSucceedTime(){
    	String currentTime = sharedPreference.getString("LastUploadSucceedTime", "");
    	if ( currentTime.isEmpty() ) {
    		currentTime = null;
    	}
    	return currentTime;
	}
	
	/**
	 * Address and time are saved under their own keys, separate from the latest-fix keys, and
	 * committed together.
	 */
	public void SaveLastUpdateLocAddr(String addr, String time){		
		editor.putString("LastUpdateAddr", addr);
		editor.putString("LastUpdateAddrTime", time);
		editor.commit();
	}
	/**
	 * Returns "" if no address has been saved.
	 */
	public String GetLastUpdateLocAddr(){
    	String addr = sharedPreference.getString("LastUpdateAddr", "");	
    	return addr;
	}	
	
	public void SaveCity(String city){
		editor.putString("City", city);
		editor.commit();
	}
	
	/**
	 * Returns "" if no city has been saved.
	 */
	public String GetCity(){
    	return sharedPreference.getString("City", "");
	}
	
	//存本账号最新得到定位信息的地址，最后一次更新的位置点和它的坐标类型
	public void SaveLastPtWithAddr(MyLocation lastptaddr){
		if ( null != lastptaddr ){
     		// Uses the same times-one-million int scaling as the latest-fix keys.
     		final int E6 = 1000000;

			if ( null != lastptaddr.WGSPt )  {
				editor.putInt("LastAddrWGSLatE6", (int)(lastptaddr.WGSPt.dGeoPtLat * E6));
				editor.putInt("LastAddrWGSLonE6", (int)(lastptaddr.WGSPt.dGeoPtLon * E6));
	    	} 
	    	if ( null != lastptaddr.GCJPt )  {
	    		editor.putInt("LastAddrGCJLatE6", (int)(lastptaddr.GCJPt.dGeoPtLat * E6));
				editor.putInt("LastAddrGCJLonE6", (int)(lastptaddr.GCJPt.dGeoPtLon * E6));
	    	} 
	    	if ( null != lastptaddr.BDPt )  {
	    		editor.putInt("LastAddrBDLatE6", (int)(lastptaddr.BDPt.dGeoPtLat * E6));
				editor.putInt("LastAddrBDLonE6", (int)(lastptaddr.BDPt.dGeoPtLon * E6));
	    	}
	    	editor.putInt("LastAddrCoorType", lastptaddr.coorType);
			editor.putString("LastRecvAddr",lastptaddr.addrStr);		
			editor.commit();			
		}
	}
	
	/**
	 * Decodes the datums flagged in LastAddrCoorType. Returns null when no address was stored or
	 * the mask is CoorType_None.
	 */
	public MyLocation GetLastPtWithAddr(){
		MyLocation lastptaddr = new MyLocation();
		double lat;
    	double lon;	 
    	
		lastptaddr.addrStr = sharedPreference.getString("LastRecvAddr", "");				
		lastptaddr.coorType = sharedPreference.getInt("LastAddrCoorType", Typedef.CoorType_None);		
		if ( ( lastptaddr.coorType & Typedef.CoorType_WGS84) != 0 ) { // WGS84
        	lat = sharedPreference.getInt("LastAddrWGSLatE6", 0)/1E6;
        	lon = sharedPreference.getInt("LastAddrWGSLonE6", 0)/1E6;
        	lastptaddr.WGSPt = new MyGeoPoint(lat,lon,Typedef.CoorType_WGS84,null);
    	}
    	if ( ( lastptaddr.coorType & Typedef.CoorType_GCJ02) != 0 ) { // GCJ
        	lat = sharedPreference.getInt("LastAddrGCJLatE6", 0)/1E6;
        	lon = sharedPreference.getInt("LastAddrGCJLonE6", 0)/1E6;
        	lastptaddr.GCJPt = new MyGeoPoint(lat,lon,Typedef.CoorType_GCJ02,null);
    	}
    	if ( ( lastptaddr.coorType & Typedef.CoorType_BD09) != 0 ) { // BD09
    		lat = sharedPreference.getInt("LastAddrBDLatE6", 0)/1E6;
        	lon = sharedPreference.getInt("LastAddrBDLonE6", 0)/1E6;
        	lastptaddr.BDPt = new MyGeoPoint(lat,lon,Typedef.CoorType_BD09,null);
    	}
    	
    	if ( lastptaddr.addrStr.isEmpty() || lastptaddr.coorType == Typedef.CoorType_None ) {
    		lastptaddr = null;
    	}
    	return lastptaddr;
	}
    
	//Updates the point whose create time equals the given one.
    private int UpdateExistPoint(MyLocation newPoint, String OrginalCreateTime) {
    	int result = -1;
    	ContentValues updateValues = new ContentValues();
    	updateValues.put(KEY_ADDRESS, newPoint.addrStr);
    	updateValues.put(KEY_CREATETIME, newPoint.time);
    	updateValues.put(KEY_DIRECTION, newPoint.direction);
    	
    	if ( null != newPoint.WGSPt )  {
    		updateValues.put(KEY_WGSLAT, newPoint.WGSPt.dGeoPtLat);
    		updateValues.put(KEY_WGSLON, newPoint.WGSPt.dGeoPtLon);
    	} 
    	if ( null != newPoint.GCJPt )  {
    		updateValues.put(KEY_GCJLAT, newPoint.GCJPt.dGeoPtLat);
    		updateValues.put(KEY_GCJLON, newPoint.GCJPt.dGeoPtLon);
    	} 
    	if ( null != newPoint.BDPt )  {
    		updateValues.put(KEY_BDLAT, newPoint.BDPt.dGeoPtLat);
    		updateValues.put(KEY_BDLON, newPoint.BDPt.dGeoPtLon);
    	} 
    	
    	updateValues.put(KEY_COORTYPE, newPoint.coorType);
    	updateValues.put(KEY_LOCTYPE, newPoint.locType);
    	updateValues.put(KEY_RADIUS, newPoint.Radius);
    	updateValues.put(KEY_SATELLITE_NUM, newPoint.satelliteNumber);
    	updateValues.put(KEY_SPEED, newPoint.speed);
    	
    	// The time is quoted as a SQL string literal, so it must use the same pattern as the
    	// stored CreateTime values.
    	String selection = KEY_CREATETIME + " =" + "'"+OrginalCreateTime+"'"; 
    	
    	try {
    		mContentResolver.update(TABLE_NAME, updateValues, selection, null);
    		result = 0;
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    	}
    	return result;
    }
    
    
    //return value: 0 - success, -1 - error
    //If EndTime is null, the API only fetch the items which time is greater than StartTime.
    public synchronized int GetMyGeoPtList(Date StartTime, Date EndTime, List<MyGeoPoint> lstMyGeoPoint, int coorType) {
    	SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    	String StartTimeStr = tf.format(StartTime);
    	String selection = KEY_CREATETIME + " >"+ "'"+StartTimeStr+"'";
    	
    	if ( null != EndTime ) {
    		String EndTimeStr = tf.format(EndTime);
    		selection += " AND " + KEY_CREATETIME+" <="+"'"+EndTimeStr+"'";
    	}
    	
    	// Rows are read newest first and capped at 5000, then each is inserted at the head of the
    	// list. If 6000 rows match, the oldest 1000 are dropped and the newest 5000 are returned
    	// oldest first.
    	String sortOrder =  KEY_ROWID + " DESC";
    	//Below is the statement to limit the number of rows.
    	String limit = "limit 5000 offset 0";//limit size=5000, start=0
    	
    	Cursor c = null;
    	try {
    		c = mContentResolver.query(TABLE_NAME, null, selection, null, null, null, sortOrder, limit);
    		if (c != null) {    		
    			//create a new list object for storing all the map evolves.
    			if ( null == lstMyGeoPoint ) {
    				lstMyGeoPoint = new ArrayList<MyGeoPoint>();
    			}
    			lstMyGeoPoint.clear();
    			
   				MyGeoPoint gp = null;

    			while(c.moveToNext()) {
    				// Each point is created in the requested datum, and GetGeoPointFromCursor
    				// either reads that datum directly or converts from one the row stores.
    				gp = new MyGeoPoint(coorType);
    				if ( GetGeoPointFromCursor(c, gp) != 0) {
    					lstMyGeoPoint.clear();
    					c.close();
    					return -1;
    				}	    				
    				
    				try {
						// A CreateTime that does not parse ends the read with -1.
						gp.time = tf.parse(c.getString(c.getColumnIndex(MyLocationDB.KEY_CREATETIME)));
					} catch (ParseException e1) {
						e1.printStackTrace();
						c.close();
						return -1;
					}
    				//Insert at the head, so the list goes from oldest to latest.
    				lstMyGeoPoint.add(0, gp);
    			}	    			
    			
	    		c.close();
	    	} else {
	    		return -1;
	    	}
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    		if (c != null) {
    			c.close();
    		}
    		return -1;
    	}
    	
    	return 0;
    }
    
	//Acquire ReUpload Location List.
	public synchronized int GetMyReUploadLocList(Date StartTime,  List<MyLocation> lstMyLocation) {
    	SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    	String StartTimeStr = tf.format(StartTime);
    	String selection = KEY_CREATETIME + " >"+ "'"+StartTimeStr+"'";

    	String sortOrder = KEY_ROWID + " DESC";
    	
    	Cursor c = null;
    	try {
    		c = mContentResolver.query(TABLE_NAME, null, selection, null, null, null, sortOrder);
    		if (c != null) {    		
    			//create a new list object for storing all the map evolves.
    			if ( null == lstMyLocation ) {
    				lstMyLocation = new ArrayList<MyLocation>();
    			}
    			lstMyLocation.clear();
   				MyLocation myLoc = null;
    			while(c.moveToNext()) {
    				myLoc = new MyLocation();
    				if ( GetMyLocationFromCursor(c, myLoc) != 0) {
    					lstMyLocation.clear();
    					c.close();
    					return -1;
    				}
    				lstMyLocation.add(0,myLoc);	    				
    		        if(lstMyLocation.size() >= 50){
    		        	break;
    		        }	    				
    			} 
	    		c.close();
	    	} else {
	    		return -1;
	    	}
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    		if (c != null) {
    			c.close();
    		}
    		return -1;
    	}

		return 0;
	}

    /**
     * Fills gp in its own datum. Returns 3 for null arguments, -1 when reading throws, and 0
     * otherwise.
     */
    private int GetGeoPointFromCursor(Cursor c, MyGeoPoint gp) {
    	int nRet = 3;
    	if ( null == gp || null == c ) {
    		return nRet;
    	}
    	
    	try {
			int coortype = c.getInt(c.getColumnIndex(KEY_COORTYPE));
			// A direct read needs gp.coorType to be exactly one datum flag. A combined mask
			// overlaps the row's bits but reaches default and returns 3.
			if ( (gp.coorType & coortype ) != 0 ) {
				switch(gp.coorType) {
				case Typedef.CoorType_WGS84: // WGS84
					gp.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_WGSLAT));
					gp.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_WGSLON));
					break;
				case Typedef.CoorType_BD09: // BD09
					gp.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_BDLAT));
					gp.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_BDLON));
					break;
				case Typedef.CoorType_GCJ02: // GCJ
					gp.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_GCJLAT));
					gp.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_GCJLON));
					break;
				default:
					return nRet;
				}
		    	nRet = 0;				
			} else if ( (coortype & Typedef.CoorType_WGS84 ) != 0  ) {
				MyGeoPoint temp_gp = new MyGeoPoint(Typedef.CoorType_WGS84);
				temp_gp.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_WGSLAT));
				temp_gp.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_WGSLON));
				CoordTransform.convertGeoPt(temp_gp, gp);
				nRet = 0;
			} else if ( (coortype & Typedef.CoorType_GCJ02 ) != 0  ) {
				MyGeoPoint temp_gp = new MyGeoPoint(Typedef.CoorType_GCJ02);
				temp_gp.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_GCJLAT));
				temp_gp.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_GCJLON));
				CoordTransform.convertGeoPt(temp_gp, gp);
				nRet = 0;
			} else if ( (coortype & Typedef.CoorType_BD09 ) != 0  ) {
				MyGeoPoint temp_gp = new MyGeoPoint(Typedef.CoorType_BD09);
				temp_gp.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_BDLAT));
				temp_gp.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_BDLON));
				CoordTransform.convertGeoPt(temp_gp, gp);
				nRet = 0;
			} else {
				nRet = 0;
			}
		} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
			nRet = -1;
		}
    	return nRet;
    }
    
    /**
     * Deletes rows created before ExpireTime whose OwnerTrackId is 0. Points that belong to a
     * track survive until RemoveReferenceFromTrack releases them. Returns -1 only when delete
     * throws.
     */
    public synchronized int DeleteMyOldLocationPoints(Date ExpireTime) {
    	SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    	String EndTimeStr = tf.format(ExpireTime);
    	String selection = KEY_CREATETIME + " <'"+EndTimeStr+"' AND "+KEY_OWNER_TRACK_ID+" = 0";
    	Log.e("test_DeleteMyOldLocationPoints", selection);
    	
    	try {
    		mContentResolver.delete(TABLE_NAME, selection, null);
		} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
			return -1;
		}
    	return 0;
    }     
    
    /**
     * Reads the newest row by _id, builds its MyLocation, and converts that location's point into
     * the datum LatestPoint already carries. An empty table leaves result at -1, unlike the
     * MyLocation overload, which returns 5.
     */
    public synchronized int GetLatestPoint(MyGeoPoint LatestPoint) {
    	int result = -1;
    	if ( null == LatestPoint ) {
    		result = 3;
    		return result;
    	}    	
    	
    	String sortOrder =  KEY_ROWID + " DESC";
    	//Below is the statement to limit the number of rows.
    	String limit = "limit 1 offset 0";//limit size=1, start=0
    	
    	Cursor c = null;
    	try {
    		c = mContentResolver.query(TABLE_NAME, null, null, 
    				null, null, null, sortOrder, limit);
    		if (c == null) {
    			return -1;
    		} else {
	    		if (c.getCount() > 0) { 
	        		c.moveToNext();
	        		MyLocation myLoc = new MyLocation();
	        		if ( GetMyLocationFromCursor(c, myLoc) != 0 ) {
	        			c.close();
	        			return -1;
	        		}
	        		
	        		MyGeoPoint gp = MyLocator.GetGpFromLoc(myLoc);
	        		CoordTransform.convertGeoPt(gp, LatestPoint);
	        		
	        		c.close();
	        		result = 0;       
	    		} else {
	    			c.close();
	    		}
    		}
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    		if (c != null) {
    			c.close();
    		}
    	}
    	
    	return result;
    }
    
    //Returns the upload id of the latest point, or 0 if there is none.
    public synchronized short GetCurUploadId() {
    	//Acquire the upload_id of the latest row in DB.
    	String[] columns = new String[] {KEY_UPLOAD_ID};
    	// Only the upload id column is requested. A null cursor or an exception also gives 0.
    	String sortOrder =  KEY_ROWID + " DESC";//Descending order.
    	//Below is the statement to limit the number of rows.
    	String limit = "limit 1 offset 0";//limit size=1, start=0
    	
    	Cursor c = null;
    	short upload_id = 0;
    	try {
    		c = mContentResolver.query(TABLE_NAME, columns, null, null, 
    				null, null, sortOrder, limit);
    		if (c == null) {
    			return upload_id;
    		} else {
	    		if (c.getCount() > 0) { 
	    			c.moveToNext();
	    			// Read as a short to match the method's return type.
	    			upload_id = c.getShort(c.getColumnIndex(KEY_UPLOAD_ID));
	        		c.close();
	        		return upload_id;
	    		} else {
	    			c.close();
	    		}
    		}
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    		if (c != null) {
    			c.close();
    		}
    	}    	
    	
    	return upload_id;
    }
    
    //return value: 0 - success, -1 - error, 3 - Invalid parameter, 5 - No data found
    public synchronized int GetLatestPoint(MyLocation geoPoint) {
    	int result = -1;
    	if ( null == geoPoint ) {
    		result = 3;
    		return result;
    	} 

    	String sortOrder =  KEY_ROWID + " DESC";
    	//Below is the statement to limit the number of rows.
    	String limit = "limit 1 offset 0";//limit size=1, start=0
    	
    	Cursor c = null;
    	
    	try {
    		c = mContentResolver.query(TABLE_NAME, null, null, 
    				null, null, null, sortOrder, limit);
    		
    		if (c == null) {
    			result = -1;
    		} else {
	    		// An empty table returns 5 so callers can tell "no data" apart from an error (-1).
	    		// An exception leaves result at -1.
	    		if (c.getCount() > 0) { 
	        		c.moveToNext();
	        		if ( GetMyLocationFromCursor(c, geoPoint) != 0 ) {
	        			c.close();
	        			return -1;
	        		}
	        		
	        		c.close();
	        		result = 0;
	    		} else {
	    			c.close();
	    			result = 5;
	    		}
    		}    		
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    		if (c!=null) {
    			c.close();
    		}
    	}
    	
    	return result;
    } 
    
    /**
     * Copies every column of the cursor's current row into myLocation. Datum points are created
     * only for bits set in the row's coorType, and other point fields are left as they were. Any
     * exception while reading is logged and gives -1.
     */
    private int GetMyLocationFromCursor(Cursor c, MyLocation myLocation) {
    	int result = 3; //invalid parameter.
    	if ( null == myLocation || null == c ) {
    		return result;
    	}
    	
    	try {
			myLocation.id = c.getInt(c.getColumnIndex(KEY_UPLOAD_ID));
			myLocation.coorType = c.getInt(c.getColumnIndex(KEY_COORTYPE));
			double lat, lon;
	    	if ( ( myLocation.coorType & Typedef.CoorType_WGS84) != 0 ) { // WGS84
	    		lat = c.getDouble(c.getColumnIndex(KEY_WGSLAT));
	    		lon = c.getDouble(c.getColumnIndex(KEY_WGSLON));
	        	myLocation.WGSPt = new MyGeoPoint(lat,lon,Typedef.CoorType_WGS84,null);
	    	}
	    	if ( ( myLocation.coorType & Typedef.CoorType_GCJ02) != 0 ) { // GCJ
	    		lat = c.getDouble(c.getColumnIndex(KEY_GCJLAT));
	    		lon = c.getDouble(c.getColumnIndex(KEY_GCJLON));
	        	myLocation.GCJPt = new MyGeoPoint(lat,lon,Typedef.CoorType_GCJ02,null);
	    	}
	    	if ( ( myLocation.coorType & Typedef.CoorType_BD09) != 0 ) { // BD09
	    		lat = c.getDouble(c.getColumnIndex(KEY_BDLAT));
	    		lon = c.getDouble(c.getColumnIndex(KEY_BDLON));
	        	myLocation.BDPt = new MyGeoPoint(lat,lon,Typedef.CoorType_BD09,null);
	    	}
			
			myLocation.locType = c.getInt(c.getColumnIndex(KEY_LOCTYPE));			
			myLocation.speed = c.getFloat(c.getColumnIndex(KEY_SPEED));
			myLocation.Radius = c.getFloat(c.getColumnIndex(KEY_RADIUS));
			myLocation.addrStr = c.getString(c.getColumnIndex(KEY_ADDRESS));
	    	
			myLocation.satelliteNumber = c.getInt(c.getColumnIndex(KEY_SATELLITE_NUM));	    		    	
			myLocation.direction = c.getFloat(c.getColumnIndex(KEY_DIRECTION));		
			myLocation.time = c.getString(c.getColumnIndex(KEY_CREATETIME));
			
	    	myLocation.distanceToLastPoint = c.getLong(c.getColumnIndex(KEY_DISTANCE_TO_LAST_PT));
	    	myLocation.currentReqInterval = c.getLong(c.getColumnIndex(KEY_CURRENT_REQ_INTERVAL));
	    	myLocation.currentRecvLocInterval = c.getLong(c.getColumnIndex(KEY_RECEIVE_LOC_INTERVAL));
	    	result = 0;
		} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
			result = -1;
		}
    	return result;   	
    }
    
    private int BtoI(boolean b) {
    	return ( b == true ) ? 1 : 0;
    }    
    
    private boolean ItoB(int val) {
    	return ( val != 0 ) ? true : false;
    }

	/**
	 * The where clause "1" is always true, so every row is deleted. This method is not
	 * synchronized and does not catch exceptions.
	 */
	public void ClearDB() {
		mContentResolver.delete(TABLE_NAME, "1",null);
	}
	
    /**
     * Uses the same time window as GetMyGeoPtList, narrowed to one owner track. It is also capped
     * at the newest 5000 rows and returned oldest first.
     */
    public synchronized int GetMyLocationPtListForTrack(Date StartTime, Date EndTime, List<MyLocation> lstMyLocation, int coorType, long track_id) {
    	SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    	String StartTimeStr = tf.format(StartTime);
    	String selection = KEY_CREATETIME + " >"+ "'"+StartTimeStr+"'";    	
    	
    	if ( null != EndTime ) {
    		String EndTimeStr = tf.format(EndTime);
    		selection += " AND " + KEY_CREATETIME+" <="+"'"+EndTimeStr+"'";
    	}
    	
    	// track_id is written as a quoted literal. Because OwnerTrackId has integer affinity,
    	// SQLite converts '7' to 7 before comparing, so it still matches numerically.
    	selection += " AND " + KEY_OWNER_TRACK_ID +" =='"+track_id+"'";

    	String sortOrder =  KEY_ROWID + " DESC";
    	//Below is the statement to limit the number of rows.
    	String limit = "limit 5000 offset 0";//limit size=5000, start=0
    	
    	Cursor c = null;
    	try {
    		c = mContentResolver.query(TABLE_NAME, null, selection, null, null, null, sortOrder, limit);
    		if (c != null) {    
    			//create a new list object for storing all the map evolves.
    			if ( null == lstMyLocation ) {
    				lstMyLocation = new ArrayList<MyLocation>();
    			}
    			lstMyLocation.clear();
    			
   				MyLocation loc = null;
    			while(c.moveToNext()) {		    				
    				loc = new MyLocation();
    				loc.coorType = coorType;
    				if ( GetMyLocationFromCursor(c, loc) != 0) {
    					lstMyLocation.clear();
    					c.close();
    					return -1;
    				}	    				
    				
    				//Insert at the head, so the list goes from oldest to latest.
    				lstMyLocation.add(0, loc);
    			}	    			
    			
	    		c.close();
	    	} else {
	    		return -1;
	    	}
    	} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
    		ex.printStackTrace();
    		if (c != null) {
    			c.close();
    		}
    		return -1;
    	}
    	
    	return 0;
    }
    
    /**
     * Sets OwnerTrackId to 0 for the track's points inside the window, which makes them eligible
     * for DeleteMyOldLocationPoints. Returns 0 when update does not throw, even if no row matched.
     */
    public synchronized int RemoveReferenceFromTrack(Date StartTime, Date EndTime, long track_id) {
    	SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    	String StartTimeStr = tf.format(StartTime);
    	String selection = KEY_CREATETIME + " >"+ "'"+StartTimeStr+"'";    	
    	
    	if ( null != EndTime ) {
    		String EndTimeStr = tf.format(EndTime);
    		selection += " AND " + KEY_CREATETIME+" <="+"'"+EndTimeStr+"'";
    	}
    	
    	selection += " AND " + KEY_OWNER_TRACK_ID +" =='"+track_id+"'";
    	
    	ContentValues ct = new ContentValues();
    	ct.put(KEY_OWNER_TRACK_ID, 0);
    	try {
			mContentResolver.update(TABLE_NAME, ct, selection, null);
		} catch (Exception ex) {
    		mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
			return -1;
		}
    	
    	return 0;
    }	

}
