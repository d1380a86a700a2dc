/*
 * Keeps shares and requests that have arrived but not yet been handled in one SQLite table. Rows
 * are told apart by the IsShare flag (1 for a share, 0 for a request) and keyed by the pair of
 * item ID and that flag. Adding an item first sets status 5 on the same user's older pending items
 * of that kind, then inserts the new row. Readers select status 0 rows or look items up by ID, and
 * the private cursor helpers turn each row back into a Share or Request. All database traffic goes
 * through the MyContentResolver given to the constructor, and most methods answer 0 on success, -1
 * on a database or parsing error and 3 for a missing ID or target.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyItem;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every public method except ClearUnprocessedItems is synchronized on the instance, so the
 * mark-then-insert steps of the Add methods cannot interleave with other calls made through the
 * same object.
 */
public class UnprocessedItemDB {

	// 以下属性字段名字，最好使用或参考有开头字母的命名规则（类似匈牙利方式）
	public static final String KEY_ROWID = "_id";
	/**
	 * Holds either a share ID or a request ID, depending on KEY_ISSHARE in the same row, so one ID
	 * string can appear once as a share and once as a request.
	 */
	public static final String KEY_SHARE_REQUEST_ID = "S_R_id";
	/**
	 * Stored as 1 for a share and 0 for a request; every query, update and delete that targets one
	 * kind adds this flag to its where clause.
	 */
	public static final String KEY_ISSHARE = "IsShare";
	/**
	 * Text in the pattern "yyyy-MM-dd HH:mm:ss SSS", written by the Add methods and parsed back
	 * with the same pattern by the cursor helpers.
	 */
	public static final String KEY_CREATETIME = "CreateTime";
	public static final String KEY_EXPIRETIME = "ExpireTime";
	public static final String KEY_ISUPDATELOC = "IsUpdateLocation";
	public static final String KEY_EXPIREAT = "ExpireAt";
	public static final String KEY_CURRENTLOC = "CurrentLoc";
	public static final String KEY_DESTINATION = "Destination";
	public static final String KEY_DESTLAT = "DestLat";
	public static final String KEY_DESTLON = "DestLon";
	public static final String KEY_RADIUS = "Radius";
	public static final String KEY_SPEED = "Speed";
	public static final String KEY_MESSAGE = "Message";
	public static final String KEY_USERID = "UserID";
	public static final String KEY_USERTYPE = "UserType";
	public static final String KEY_USERNICKNAME = "UserNickname";
	public static final String KEY_PROFILE_IMG_PATH = "ProfileImgPath";
	public static final String KEY_ISUSEROFFLINE = "IsUserOffline";
	/**
	 * 0 means still pending and is the value the pending queries and the user count filter on; the
	 * Add methods set 5 on a user's older pending items of the same kind when a newer one arrives.
	 */
	public static final String KEY_PROCESSSEDTATUS = "ProcessedStatus";


	public static final String TABLE_NAME = "UnprocessedItems";
	
	/**
	 * Tag passed to the application's log printer with each caught exception.
	 */
	private static final String TAG = "UnprocessedItemsDB";
	
	
	/**
	 * Used only for mApp.mLogPrinter in the error paths.
	 */
	private MainApplication mApp	= null;
	
	private MyContentResolver	mContentResolver	= null;
	
	 private final Context mCtx;
	
	/**
	 * The resolver must already carry a context whose application object is a MainApplication, or
	 * the cast below throws.
	 */
	public UnprocessedItemDB(MyContentResolver ContentReolover) {
		mContentResolver = ContentReolover;
		
		mCtx = mContentResolver.getContext();
		mApp = (MainApplication)mCtx.getApplicationContext();
	}
	
	/**
	 * Builds the table DDL and hands it to the adapter, opening the adapter first if needed.
	 * Request rows leave the location, destination, radius, speed, message and expiry columns
	 * NULL, since the request insert does not set them.
	 */
	public static void CreateTableIfNotExist(MyDBAdapter DB) {
		// The unique(ID, IsShare) clause with ON CONFLICT IGNORE makes SQLite skip a second insert
		// of the same item instead of raising, so a redelivered item keeps its first data and
		// status.
		String strTableCreate = new String("create table " + TABLE_NAME + " (" +
				KEY_ROWID	+" integer primary key autoincrement, " +
				KEY_SHARE_REQUEST_ID	+" text not null, "+
				KEY_ISSHARE	+" integer not null, " +
				KEY_ISUPDATELOC	+" integer, " +
				KEY_CREATETIME	+" text not null, " +
				KEY_EXPIRETIME	+" integer, " +
				KEY_EXPIREAT	+" integer, " +
				KEY_CURRENTLOC	+" text, " +
				KEY_DESTLAT	+" text, " +
				KEY_DESTLON	+" text, " +
				KEY_DESTINATION	+" text, " +
				KEY_RADIUS	+" text, " +
				KEY_SPEED	+" text, " +
				KEY_MESSAGE	+" text, " +
				KEY_USERID	+" text not null, " +
				KEY_USERTYPE	+" integer, " +
				KEY_USERNICKNAME	+" text, " +
				KEY_PROFILE_IMG_PATH	+" text, " +
				KEY_ISUSEROFFLINE	+" integer, " +
				KEY_PROCESSSEDTATUS + " integer, " +
				"unique("+KEY_SHARE_REQUEST_ID+","+KEY_ISSHARE+") ON CONFLICT IGNORE);"
				);

		// Opening only when closed keeps an already open handle in use.
		if(!DB.isOpened()){
			DB.openDB();
		}
		
		DB.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
		
	}
	
	/**
	 * Supersede-then-insert for a share. Example: user U has pending share A at status 0; share B
	 * arrives, so A becomes 5 and B is inserted with B's own mProcessedStatus. If A arrives again,
	 * the != clause keeps A at 0 and the unique constraint skips the insert. Returns 0, or -1 when
	 * the insert fails.
	 */
	public synchronized int AddOneShareNeedPro(Share in_objItemNeedPro) {
		//先将该用户在‘未处理Item’表中尚未处理的共享的状态置为5，再插入新的共享
		String	strSelectionToUpdate = new String();
		
		// Matches only this user's share rows still at status 0, leaving requests and already
		// handled shares untouched.
		strSelectionToUpdate = KEY_USERID  + " = ?" + " AND " + KEY_ISSHARE + " = 1" + " AND " + KEY_PROCESSSEDTATUS + " = 0" + " AND " + KEY_SHARE_REQUEST_ID + " != ?";	// the same item delivered again stays pending
		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put(KEY_PROCESSSEDTATUS, 5);
		// Any error from the marking step is swallowed, so the new share is still stored even if
		// older ones keep status 0.
		try{
			mContentResolver.update(TABLE_NAME, valuesUpdate, strSelectionToUpdate, new String[]{in_objItemNeedPro.mUser.mUserID, in_objItemNeedPro.mShareID}) ;
		}catch(Exception e){
			
		}

		
		ContentValues valuesInsert = new ContentValues();
		
		valuesInsert.put(KEY_SHARE_REQUEST_ID, in_objItemNeedPro.mShareID);
		valuesInsert.put(KEY_ISSHARE, 1);
		// Booleans are stored as 1 or 0 through BtoI.
		valuesInsert.put(KEY_ISUPDATELOC, BtoI(in_objItemNeedPro.bUpdateLocation));
		// The millisecond field keeps create times within the same second apart when read back.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		valuesInsert.put(KEY_CREATETIME, sdf.format(in_objItemNeedPro.mCreateTime));
		valuesInsert.put(KEY_EXPIRETIME, in_objItemNeedPro.mExpireTime);
		valuesInsert.put(KEY_EXPIREAT, in_objItemNeedPro.mExpireAt);
		valuesInsert.put(KEY_CURRENTLOC, in_objItemNeedPro.mCurrentLocation);
		valuesInsert.put(KEY_DESTINATION, in_objItemNeedPro.mDestName);
		// The double coordinates go into text columns and are read back with getDouble in
		// GetShareNeedProFromCursor.
		valuesInsert.put(KEY_DESTLAT, in_objItemNeedPro.mDestPt.dGeoPtLat);
		valuesInsert.put(KEY_DESTLON, in_objItemNeedPro.mDestPt.dGeoPtLon);
		valuesInsert.put(KEY_RADIUS, in_objItemNeedPro.mLocationRadius);
		valuesInsert.put(KEY_SPEED, in_objItemNeedPro.mSpeed);
		valuesInsert.put(KEY_MESSAGE, in_objItemNeedPro.mMessage);
		valuesInsert.put(KEY_USERID, in_objItemNeedPro.mUser.mUserID);
		valuesInsert.put(KEY_USERTYPE, in_objItemNeedPro.mUser.mUserType);
		valuesInsert.put(KEY_USERNICKNAME, in_objItemNeedPro.mUser.mUserNickName);
		valuesInsert.put(KEY_PROFILE_IMG_PATH, in_objItemNeedPro.mUser.mProfileImagePath);
		valuesInsert.put(KEY_ISUSEROFFLINE, in_objItemNeedPro.mUser.mIsOffline);
		// The stored status comes from the share object itself, so a caller can insert an item
		// already marked handled; only status 0 rows count as pending.
		valuesInsert.put(KEY_PROCESSSEDTATUS, in_objItemNeedPro.mProcessedStatus);


		try {
			// A -1 from the resolver's insert is taken as failure even though no exception was
			// raised.
			if (mContentResolver.insert(TABLE_NAME, null, valuesInsert) == -1) {
				return -1;
			}
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}//end of try
		
		return 0;
	}
	
	/**
	 * Same supersede-then-insert steps as AddOneShareNeedPro, but on rows with IsShare 0 and keyed
	 * by mRequestID. Only ID, create time, user fields and status are stored.
	 */
	public synchronized int AddOneRequestNeedPro(Request in_objItemNeedPro){
		//先将该用户在‘未处理Item’表中尚未处理的请求的状态置为5，再插入新的请求
		
		
		String	strSelectionToUpdate = new String();
		
		// Limits the marking to this user's pending requests, so the user's shares are not
		// touched.
		strSelectionToUpdate = KEY_USERID  + " = ?" + " AND " + KEY_ISSHARE + " = 0" + " AND " + KEY_PROCESSSEDTATUS + " = 0" + " AND " + KEY_SHARE_REQUEST_ID + " != ?";	// the same item delivered again stays pending
		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put(KEY_PROCESSSEDTATUS, 5);
		// Failures here are swallowed as in the share path, and the insert still runs.
		try{
			mContentResolver.update(TABLE_NAME, valuesUpdate, strSelectionToUpdate, new String[]{in_objItemNeedPro.mUser.mUserID, in_objItemNeedPro.mRequestID}) ;
		}catch(Exception e){
			
		}
		
		ContentValues valuesInsert = new ContentValues();
		
		valuesInsert.put(KEY_SHARE_REQUEST_ID, in_objItemNeedPro.mRequestID);
		valuesInsert.put(KEY_ISSHARE, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		valuesInsert.put(KEY_CREATETIME, sdf.format(in_objItemNeedPro.mCreateTime));
		valuesInsert.put(KEY_USERID, in_objItemNeedPro.mUser.mUserID);
		valuesInsert.put(KEY_USERTYPE, in_objItemNeedPro.mUser.mUserType);
		valuesInsert.put(KEY_USERNICKNAME, in_objItemNeedPro.mUser.mUserNickName);
		valuesInsert.put(KEY_PROFILE_IMG_PATH, in_objItemNeedPro.mUser.mProfileImagePath);
		valuesInsert.put(KEY_ISUSEROFFLINE, in_objItemNeedPro.mUser.mIsOffline);
		valuesInsert.put(KEY_PROCESSSEDTATUS, in_objItemNeedPro.mProcessedStatus);
		
		
		try {
			if (mContentResolver.insert(TABLE_NAME, null, valuesInsert) == -1) {
				return -1;
			}
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}//end of try
		
		return 0;
	}
	
	
	/**
	 * Appends one Share per matching share row to the caller's list in rowid order. With
	 * in_bOnlyNotProcessed false, rows of every status are returned. A row whose conversion fails,
	 * for example on an unparsable create time, is skipped rather than ending the read; -1 comes
	 * back only for a null cursor or an exception.
	 */
	public synchronized int GetAllUnprocessedShare(List<Share> out_plstShareNeedProc, boolean in_bOnlyNotProcessed) {//从未处理的共享表中得到所有的共享，
		
		String	strOrderBy = new String();
		String	strSelection = new String();
		Cursor	crsrItemNeedPro = null;
		
		// Ordering by the autoincrement _id returns items oldest first.
		strOrderBy = KEY_ROWID;
		
		strSelection = KEY_ISSHARE + " = 1" + " " ;
		
		if(in_bOnlyNotProcessed){
			// The trailing space of the base clause gives "IsShare = 1 and ProcessedStatus = 0 ".
			strSelection += "and" + " " + KEY_PROCESSSEDTATUS + " = 0" + " ";
		}
		
		try{
		
			crsrItemNeedPro = mContentResolver.query (TABLE_NAME, null, strSelection, null, null, null, strOrderBy) ;
			if(crsrItemNeedPro == null){
				return -1;
			}

			
			
			if(out_plstShareNeedProc == null){
				out_plstShareNeedProc = new ArrayList<Share>();
			}
			
			while(crsrItemNeedPro.moveToNext()){
				Share newShareNeedPro = new Share();
				// Rows the helper rejects are dropped, so the list receives only fully read
				// shares.
				if(0 == GetShareNeedProFromCursor(crsrItemNeedPro, newShareNeedPro)){
					out_plstShareNeedProc.add(newShareNeedPro);
				}
				
			}
			
			// The cursor is closed here on the normal path and in the catch on failure.
			crsrItemNeedPro.close();
			
		
		}catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if(crsrItemNeedPro != null){
				crsrItemNeedPro.close();
			}
			
			return -1;
		}//end of try	
		
		return 0;
	}
	

	
	/**
	 * Request counterpart of GetAllUnprocessedShare, filtered on IsShare 0, with the same
	 * ordering, status filter, skipping of unreadable rows and return codes.
	 */
	public synchronized int GetAllUnprocessedRequest(List<Request> out_plstRequestNeedProc,  boolean in_bOnlyNotProcessed) {
		
		String	strOrderBy = new String();
		String	strSelection = new String();
		Cursor	crsrItemNeedPro = null;
		
		strOrderBy = KEY_ROWID;
		
		strSelection = KEY_ISSHARE + " = 0" + " ";
		
		//如果只请求没有进行处理的项目，
		if(in_bOnlyNotProcessed){
			strSelection += "and" + " " + KEY_PROCESSSEDTATUS + " = 0" + " ";
		}
		
		try{
		
			crsrItemNeedPro = mContentResolver.query (TABLE_NAME, null, strSelection, null, null, null, strOrderBy) ;
			if(crsrItemNeedPro == null){
				return -1;
			}
			
			if(out_plstRequestNeedProc == null){
				out_plstRequestNeedProc = new ArrayList<Request>();
			}
			
			while(crsrItemNeedPro.moveToNext()){
				Request newRequestNeedPro = new Request();
				// A request that fails to convert is left out of the list.
				if(0 == GetRequestNeedProFromCursor(crsrItemNeedPro, newRequestNeedPro)){
					out_plstRequestNeedProc.add(newRequestNeedPro);
				}
			}
			
			crsrItemNeedPro.close();
			
		}catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			
			e.printStackTrace();
			if(crsrItemNeedPro != null){
				crsrItemNeedPro.close();
			}
			
			return -1;
		}//end of try
		
		
		return 0;
	}
	
	/**
	 * Looks up one row by ID alone, without the IsShare flag or the status, and fills
	 * out_objItemNeedPro with a Share or a Request according to that row's flag. Returns 3 for a
	 * null or empty ID or null target; -1 if no row matches, the cursor is null or an error
	 * occurs; otherwise the helper's code.
	 */
	public synchronized int GetUnprocessedItem(String in_strShareOrRequestID, MyItem out_objItemNeedPro) {
		
		String	strSelection = new String();
		Cursor	crsrItemNeedPro = null;
		// Stays -1 when the cursor has no rows, which is how a missing ID is reported.
		int		iAnswerCode		= -1;
		
		if(null == in_strShareOrRequestID || in_strShareOrRequestID.isEmpty()
				|| null == out_objItemNeedPro){
			return	3;
		}

		strSelection = KEY_SHARE_REQUEST_ID  + " = ?";
		
		try{
			crsrItemNeedPro = mContentResolver.query (TABLE_NAME, null, strSelection, new String[]{in_strShareOrRequestID}, null, null, null) ;
			if(crsrItemNeedPro == null){
				return -1;
			}
			
			// If the same ID exists both as a share and as a request, the query has no order
			// clause, so which row comes first is not fixed here.
			while(crsrItemNeedPro.moveToNext()){
				
				//如果从数据库读出的是共享数据则
				if(1 == crsrItemNeedPro.getInt(crsrItemNeedPro.getColumnIndex(KEY_ISSHARE))){
					out_objItemNeedPro.bShare = true;
					Share newShareNeedPro = new Share();
					iAnswerCode = GetShareNeedProFromCursor(crsrItemNeedPro, newShareNeedPro);
					// The target is filled even when the helper returned non-zero, so the caller
					// must check the return code before using mObject.
					out_objItemNeedPro.mObject = newShareNeedPro;
				}else{
					//从数据库读出的是请求数据则
					out_objItemNeedPro.bShare = false;
					
					Request newRequestNeedPro = new Request();
					iAnswerCode =  GetRequestNeedProFromCursor(crsrItemNeedPro, newRequestNeedPro);
					out_objItemNeedPro.mObject = newRequestNeedPro;
				}	//end of if(1 == crsrItemNeedPro.getInt(crsrItemNeedPro.getColumnIndex(KEY_ISSHARE)))
				
				break;	//只要出现一条就退出循环
			}
			
			crsrItemNeedPro.close();
			
		}catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if(crsrItemNeedPro != null){
				crsrItemNeedPro.close();
			}
			return -1;
		}//end of try
		
		return iAnswerCode;
		
		
	}
	
	
	/**
	 * Reads a single share by ID straight into the caller's object; -1 when not found, 3 for bad
	 * input, otherwise the helper's code. Status is not filtered, so handled shares are found too.
	 */
	public synchronized int GetUnprocessedShare(String in_strShareID, Share out_objShareNeedPro) {
		
		String	strSelection = new String();
		Cursor	crsrItemNeedPro = null;
		int		iAnswerCode		= -1;
		
		if(null == in_strShareID || in_strShareID.isEmpty()
				|| null == out_objShareNeedPro){
			return	3;
		}

		strSelection = KEY_ISSHARE + " = 1" + " " 
				+ "AND" + " " +KEY_SHARE_REQUEST_ID  + " = ?";
		
		try{
			crsrItemNeedPro = mContentResolver.query (TABLE_NAME, null, strSelection, new String[]{in_strShareID}, null, null, null) ;
			if(crsrItemNeedPro == null){
				return -1;
			}
			
			while(crsrItemNeedPro.moveToNext()){
				// On failure the helper may already have written some fields into the caller's
				// object.
				iAnswerCode = GetShareNeedProFromCursor(crsrItemNeedPro, out_objShareNeedPro);
				
				break;	//只要出现一条就退出循环
			}
			
			crsrItemNeedPro.close();
			
		}catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if(crsrItemNeedPro != null){
				crsrItemNeedPro.close();
			}
			return -1;
		}//end of try
		
		return iAnswerCode;
		
		
	}
	
	/**
	 * Request counterpart of GetUnprocessedShare, with the IsShare 0 filter and the same return
	 * codes.
	 */
	public synchronized int GetUnprocessedRequest(String in_strRequestID, Request out_objRequestNeedPro) {
		
		String	strSelection = new String();
		Cursor	crsrItemNeedPro = null;
		int		iAnswerCode		= -1;
		
		if(null == in_strRequestID || in_strRequestID.isEmpty()
				|| null == out_objRequestNeedPro){
			return	3;
		}

		strSelection = KEY_ISSHARE + " = 0" + " " 
				+ "AND" + " " +KEY_SHARE_REQUEST_ID  + " = ?";
		
		try{
			crsrItemNeedPro = mContentResolver.query (TABLE_NAME, null, strSelection, new String[]{in_strRequestID}, null, null, null) ;
			if(crsrItemNeedPro == null){
				return -1;
			}
			
			while(crsrItemNeedPro.moveToNext()){
				
				iAnswerCode = GetRequestNeedProFromCursor(crsrItemNeedPro, out_objRequestNeedPro);
				
				break;	//只要出现一条就退出循环
			}
			
			crsrItemNeedPro.close();
			
		}catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			if(crsrItemNeedPro != null){
				crsrItemNeedPro.close();
			}
			return -1;
		}//end of try
		
		return iAnswerCode;
		
		
	}
	
	
	//在未处理表中更新一个记录的状态
	public synchronized int UpdateOneUnprocessedShareStatus(String in_strShareID, int in_iStatus){
		
		// Changes only the status column of the share row with this ID and leaves all its other
		// data as stored.
		String	strSelectionToUpdate = new String();
		
		
		if(null == in_strShareID || in_strShareID.isEmpty() ){
			return 3;
		}
		
		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put(KEY_PROCESSSEDTATUS, in_iStatus);	//直接更新 状态域即可
		

		strSelectionToUpdate = KEY_SHARE_REQUEST_ID  + " = ?" + " AND " + KEY_ISSHARE + " = 1";
		
		try{
			// The number of rows changed is not checked, so an unknown ID still returns 0.
			mContentResolver.update(TABLE_NAME, valuesUpdate, strSelectionToUpdate, new String[]{in_strShareID});
		}catch(Exception e){
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}//end of try
		
		return 0;
	}
	
	//在未处理表中更新一个记录的状态
	public synchronized int UpdateOneUnprocessedRequestStatus(String in_strRequestID, int in_iStatus){
		
		// Request counterpart of the share status update; it also returns 0 when no request row
		// has this ID.
		String	strSelectionToUpdate = new String();
		
		
		if(null == in_strRequestID || in_strRequestID.isEmpty() ){
			return 3;
		}
		
		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put(KEY_PROCESSSEDTATUS, in_iStatus);	//直接更新 状态域即可
		

		strSelectionToUpdate = KEY_SHARE_REQUEST_ID  + " = ?" + " AND " + KEY_ISSHARE + " = 0";
		
		try{
			mContentResolver.update(TABLE_NAME, valuesUpdate, strSelectionToUpdate, new String[]{in_strRequestID});
		}catch(Exception e){
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}//end of try
		
		return 0;
	}
	
	
	//在未处理表中更新一个数据
	public synchronized int UpdateOneUnprocessedShare(Share in_objShareNeedPro){
		
		// Rewrites every share column except ID, IsShare and create time from the given share,
		// status included.
		String	strSelectionToUpdate = new String();
		
		if(null == in_objShareNeedPro || null == in_objShareNeedPro.mShareID 
				|| in_objShareNeedPro.mShareID.isEmpty()){
			return 3;
		}
		
		ContentValues valuesUpdate = new ContentValues();
		
		valuesUpdate.put(KEY_ISUPDATELOC, BtoI(in_objShareNeedPro.bUpdateLocation));
		valuesUpdate.put(KEY_EXPIRETIME, in_objShareNeedPro.mExpireTime);
		valuesUpdate.put(KEY_EXPIREAT, in_objShareNeedPro.mExpireAt);
		valuesUpdate.put(KEY_CURRENTLOC, in_objShareNeedPro.mCurrentLocation);
		valuesUpdate.put(KEY_DESTINATION, in_objShareNeedPro.mDestName);
		valuesUpdate.put(KEY_DESTLAT, in_objShareNeedPro.mDestPt.dGeoPtLat);
		valuesUpdate.put(KEY_DESTLON, in_objShareNeedPro.mDestPt.dGeoPtLon);
		valuesUpdate.put(KEY_RADIUS, in_objShareNeedPro.mLocationRadius);
		valuesUpdate.put(KEY_SPEED, in_objShareNeedPro.mSpeed);
		valuesUpdate.put(KEY_MESSAGE, in_objShareNeedPro.mMessage);
		valuesUpdate.put(KEY_USERID, in_objShareNeedPro.mUser.mUserID);
		valuesUpdate.put(KEY_USERTYPE, in_objShareNeedPro.mUser.mUserType);
		valuesUpdate.put(KEY_USERNICKNAME, in_objShareNeedPro.mUser.mUserNickName);
		valuesUpdate.put(KEY_PROFILE_IMG_PATH, in_objShareNeedPro.mUser.mProfileImagePath);
		valuesUpdate.put(KEY_ISUSEROFFLINE, in_objShareNeedPro.mUser.mIsOffline);
		valuesUpdate.put(KEY_PROCESSSEDTATUS, in_objShareNeedPro.mProcessedStatus);
		


		// Row identity is the (ID, IsShare) pair, which the unique constraint keeps to at most one
		// row.
		strSelectionToUpdate = KEY_SHARE_REQUEST_ID  + " = ?" + " AND " + KEY_ISSHARE + " = 1";
		try{
			mContentResolver.update(TABLE_NAME, valuesUpdate, strSelectionToUpdate, new String[]{in_objShareNeedPro.mShareID});
		}catch(Exception e){
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}//end of try
		
		return 0;
	}
	
	//在未处理表中更新一个数据
	public synchronized int UpdateOneUnprocessedRequest(Request in_objRequestNeedPro){
		
		// The request update rewrites only the user fields and status; ID, IsShare and create time
		// stay as stored.
		String	strSelectionToUpdate = new String();
		
		if(null == in_objRequestNeedPro || null == in_objRequestNeedPro.mRequestID
				|| in_objRequestNeedPro.mRequestID.isEmpty()){
			return 3;
		}
		
		ContentValues valuesUpdate = new ContentValues();
		
		valuesUpdate.put(KEY_USERID, in_objRequestNeedPro.mUser.mUserID);
		valuesUpdate.put(KEY_USERTYPE, in_objRequestNeedPro.mUser.mUserType);
		valuesUpdate.put(KEY_USERNICKNAME, in_objRequestNeedPro.mUser.mUserNickName);
		valuesUpdate.put(KEY_PROFILE_IMG_PATH, in_objRequestNeedPro.mUser.mProfileImagePath);
		valuesUpdate.put(KEY_ISUSEROFFLINE, in_objRequestNeedPro.mUser.mIsOffline);
		valuesUpdate.put(KEY_PROCESSSEDTATUS, in_objRequestNeedPro.mProcessedStatus);


		strSelectionToUpdate = KEY_SHARE_REQUEST_ID  + " = ?" + " AND " + KEY_ISSHARE + " = 0";
		try{
			mContentResolver.update(TABLE_NAME, valuesUpdate, strSelectionToUpdate, new String[]{in_objRequestNeedPro.mRequestID});
		}catch(Exception e){
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}//end of try
		
		return 0;
	}

	
	//删除未处理表中的一个请求
	//return value	:	0-成功；-1-出错；3-请求信息不全（可能不需要处理）
	public synchronized int DeleteOneUnprocessedRequest(String in_strRequestID) {

		// Deletes at most one row since (ID, IsShare) is unique; 0 is returned whether or not a
		// row existed.
		String strSelectionToDelReq = null;



		if (null == in_strRequestID || in_strRequestID.isEmpty() ) {
			return 3;
		}

		strSelectionToDelReq = KEY_SHARE_REQUEST_ID + " = ?" + " AND " + KEY_ISSHARE + " = 0";

		try {
			mContentResolver.delete(TABLE_NAME, strSelectionToDelReq, new String[]{in_strRequestID});
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}// end of try
		return 0;
	}

	//删除未处理表中的一个共享
	public synchronized int DeleteOneUnprocessedShare(String in_strShareID) {

		// Share counterpart of the request delete, with the same return codes and the same 0 when
		// nothing matched.
		String strSelectionToDelShare = null;



		if (null == in_strShareID || in_strShareID.isEmpty() ) {
			return 3;
		}

		strSelectionToDelShare = KEY_SHARE_REQUEST_ID + " = ?" + " AND " + KEY_ISSHARE + " = 1";


		try {
			mContentResolver.delete(TABLE_NAME, strSelectionToDelShare, new String[]{in_strShareID});
		} catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}// end of try
		return 0;
	}
	
	//统计某用户尚未处理的项目数
	public synchronized int GetCountOfAllUnprocessedItems(String in_strUserID) {
		// Counts one user's pending rows of both kinds, since the selection has no IsShare term.
		// Example: pending shares A and B plus one pending request give 3. Returns -1 only for a
		// null cursor; errors while running the query or reading the count give 0.
		String	strOrderBy = new String();
		String	strSelection = new String();
		
		// COUNT(*) yields one row with one column, read with getInt(0) after moveToNext.
		String [] strProjection = {"COUNT(*)"};
		
		strOrderBy = KEY_ROWID;
		
		strSelection = KEY_USERID  + " = ?" + " AND " 
				+ KEY_PROCESSSEDTATUS + " = 0" ;

		try {

			Cursor crsrMyCountNeedPro = mContentResolver.query(TABLE_NAME,
					strProjection, strSelection, new String[]{in_strUserID}, null, null, strOrderBy);
			if (crsrMyCountNeedPro == null) {
				return -1;
			}

			try {
				crsrMyCountNeedPro.moveToNext();

				// If there is no row to move to, this read throws and the inner catch returns 0.
				int iCount = crsrMyCountNeedPro.getInt(0);
				crsrMyCountNeedPro.close();
				return iCount;
			} catch (Exception e) {
				
				crsrMyCountNeedPro.close();
				e.printStackTrace();
				return 0;
			}

			
		} catch (Exception e) {

			e.printStackTrace();
			
			return 0;
		}
		
	}
	
	

	/**
	 * Builds a MyItem from the cursor's current row, choosing Share or Request by the IsShare
	 * column. Unlike GetUnprocessedItem, it sets bShare and mObject only when the helper returns
	 * 0, so the target is left as it was on failure. Returns 3 for a null target and -1 on an
	 * exception.
	 */
	private int GetUnprocessedItemFromCursor(Cursor in_crsrItemNeedPro, MyItem out_objMyItem){
		
		int	iAnswerCode = 0;
		
		if(null == out_objMyItem){
			return	3;
		}
		
		try{

			// ItoB treats any non-zero flag as a share.
			boolean bIsShare	= ItoB(in_crsrItemNeedPro.getInt
											(in_crsrItemNeedPro.getColumnIndex(KEY_ISSHARE)));
			
			if (bIsShare) {
				Share newShareNeedPro = new Share();
				iAnswerCode = GetShareNeedProFromCursor(in_crsrItemNeedPro,
						newShareNeedPro);

				if (0 != iAnswerCode) {
					return iAnswerCode;
				}

				out_objMyItem.bShare = true;
				out_objMyItem.mObject = newShareNeedPro;

			} else {
				// 从数据库读出的是请求数据则
				Request newRequestNeedPro = new Request();
				iAnswerCode = GetRequestNeedProFromCursor(in_crsrItemNeedPro,
						newRequestNeedPro);

				if (0 != iAnswerCode) {
					return iAnswerCode;
				}

				out_objMyItem.bShare = false;
				out_objMyItem.mObject = newRequestNeedPro;


			}

		} catch (Exception e) {
			
			mApp.mLogPrinter.E(TAG, e);
			e.printStackTrace();
			return -1;
		}//end of try
		
		return 0;
	}
	
	/**
	 * Copies the current row into a share whose mDestPt and mUser must already be non-null, since
	 * only their fields are assigned. Returns 3 for a null cursor or target, -1 for an unparsable
	 * create time or any read error, otherwise 0.
	 */
	private int GetShareNeedProFromCursor(Cursor  in_crsrShareNeedPro, Share out_objShare) {

		if(null == out_objShare || null == in_crsrShareNeedPro){
			return 3;
		}
		
		try{
			 out_objShare.mShareID	= in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_SHARE_REQUEST_ID));
			 
			 String strTempTime = in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_CREATETIME));
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			 // Placeholder date; it is replaced by the parsed value, and if parsing throws the
			 // method returns -1 anyway.
			 out_objShare.mCreateTime = new Date();
			 try {
				out_objShare.mCreateTime = sdf.parse(strTempTime);
			} catch (ParseException e) {
				e.printStackTrace();
				
				return -1;
			}

			
			out_objShare.bUpdateLocation	= ItoB(in_crsrShareNeedPro.getInt(in_crsrShareNeedPro.getColumnIndex(KEY_ISUPDATELOC)));
			 

			out_objShare.mExpireTime	= in_crsrShareNeedPro.getInt(in_crsrShareNeedPro.getColumnIndex(KEY_EXPIRETIME));
			out_objShare.mExpireAt		= in_crsrShareNeedPro.getLong(in_crsrShareNeedPro.getColumnIndex(KEY_EXPIREAT));
			 
			out_objShare.mCurrentLocation	= in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_CURRENTLOC));
			out_objShare.mDestName	= in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_DESTINATION));
			// Coordinates, radius and speed sit in text columns and are converted by the cursor
			// when read as numbers.
			out_objShare.mDestPt.dGeoPtLat	= in_crsrShareNeedPro.getDouble(in_crsrShareNeedPro.getColumnIndex(KEY_DESTLAT));
			out_objShare.mDestPt.dGeoPtLon	= in_crsrShareNeedPro.getDouble(in_crsrShareNeedPro.getColumnIndex(KEY_DESTLON));
			 
			out_objShare.mLocationRadius = in_crsrShareNeedPro.getFloat(in_crsrShareNeedPro.getColumnIndex(KEY_RADIUS));
			out_objShare.mSpeed	= in_crsrShareNeedPro.getFloat(in_crsrShareNeedPro.getColumnIndex(KEY_SPEED));
			 
			out_objShare.mMessage	= in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_MESSAGE));
			 
			 
			out_objShare.mUser.mUserID			= in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_USERID));
			out_objShare.mUser.mUserType		= in_crsrShareNeedPro.getInt(in_crsrShareNeedPro.getColumnIndex(KEY_USERTYPE));
			out_objShare.mUser.mUserNickName	= in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_USERNICKNAME));
			out_objShare.mUser.mProfileImagePath	= in_crsrShareNeedPro.getString(in_crsrShareNeedPro.getColumnIndex(KEY_PROFILE_IMG_PATH));
			// Any non-zero stored value reads back as offline.
			out_objShare.mUser.mIsOffline		= ItoB(in_crsrShareNeedPro.getInt(in_crsrShareNeedPro.getColumnIndex(KEY_ISUSEROFFLINE)));
		
			out_objShare.mProcessedStatus	= in_crsrShareNeedPro.getInt(in_crsrShareNeedPro.getColumnIndex(KEY_PROCESSSEDTATUS));


		}catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			
			e.printStackTrace();
			return -1;
		}//end of try

		
		return 0;
	
	}
	
	/**
	 * Request counterpart: reads ID, create time, user fields and status with the same return
	 * codes, and needs a non-null mUser on the target.
	 */
	private int GetRequestNeedProFromCursor(Cursor in_crsrReqItemNeedPro, Request out_objRequest){

		
		if(null == out_objRequest || null == in_crsrReqItemNeedPro){
			return 3;
		}
		
		try{
			 out_objRequest.mRequestID = in_crsrReqItemNeedPro.getString(in_crsrReqItemNeedPro.getColumnIndex(KEY_SHARE_REQUEST_ID));
			 String strTempTime = in_crsrReqItemNeedPro.getString(in_crsrReqItemNeedPro.getColumnIndex(KEY_CREATETIME));
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			 out_objRequest.mCreateTime = new Date();
			 try {
				out_objRequest.mCreateTime = sdf.parse(strTempTime);
			} catch (ParseException e) {
				e.printStackTrace();
				
				return -1;
			}
			 out_objRequest.mUser.mUserID			=in_crsrReqItemNeedPro.getString(in_crsrReqItemNeedPro.getColumnIndex(KEY_USERID));
			 out_objRequest.mUser.mUserType		=in_crsrReqItemNeedPro.getInt	( in_crsrReqItemNeedPro.getColumnIndex(KEY_USERTYPE));
			 out_objRequest.mUser.mUserNickName	=in_crsrReqItemNeedPro.getString(in_crsrReqItemNeedPro.getColumnIndex(KEY_USERNICKNAME));
			 out_objRequest.mUser.mProfileImagePath =in_crsrReqItemNeedPro.getString(in_crsrReqItemNeedPro.getColumnIndex(KEY_PROFILE_IMG_PATH));
			 out_objRequest.mUser.mIsOffline		=ItoB(in_crsrReqItemNeedPro.getInt(in_crsrReqItemNeedPro.getColumnIndex(KEY_ISUSEROFFLINE)));
		
			 out_objRequest.mProcessedStatus	= in_crsrReqItemNeedPro.getInt(in_crsrReqItemNeedPro.getColumnIndex(KEY_PROCESSSEDTATUS));


		}catch (Exception e) {
			mApp.mLogPrinter.E(TAG, e);
			
			e.printStackTrace();
			
			return -1;
		}//end of try

		
		return 0;
	
	}
	
	
	/**
	 * Maps true to 1 and false to 0 for the integer flag columns.
	 */
	private	int BtoI(boolean b){
		return (b)?1:0;
	}
	
	/**
	 * Any non-zero value is true, so both 1 and 2 read as true.
	 */
	private	boolean ItoB(int i){
		return (0 == i)?false:true;
	}
	

	/**
	 * The where clause "1" is true for every row, so all shares and requests of every status are
	 * deleted. Unlike the other public methods, this one is not synchronized and lets exceptions
	 * reach the caller.
	 */
	public void ClearUnprocessedItems() {
		mContentResolver.delete( TABLE_NAME, "1", null);
	}
}
