/*
 * Stores shares and requests as rows of one SQLite table and rebuilds them as objects, with
 * IsShare marking which kind each row is. A share can hold requests and a request can hold shares.
 * These nested rows carry their parent's id in ParentID, while top-level rows leave it null. The
 * add and update methods write the children before the parent row itself, and they recurse between
 * the share and request writers until a history item or an empty map stops the descent. The read
 * methods turn cursor rows back into objects through GetShareFromCursor and GetRequestFromCursor,
 * then attach child maps with one more query per item. Results are reported as 0 for success, -1
 * for failure, 3 for bad arguments and 5 for no matching row.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyItem;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Almost every public method is synchronized on this instance, and the add and update methods call
 * one another while holding that lock, which Java's reentrant monitors allow. GetRequestMap,
 * GetShareMap, GetRequestFromCursor and ClearDB are not synchronized and can run alongside the
 * others.
 */
public class ItemsDB {
    
    /**
     * The autoincrement row id is never used for lookups; every query finds rows by S_R_id
     * together with IsShare.
     */
    public static final String KEY_ROWID            = "_id";
    /**
     * Holds a share id on rows with IsShare = 1 and a request id on rows with IsShare = 0, so
     * lookups always pair it with IsShare to tell the two id spaces apart.
     */
    public static final String KEY_SHARE_REQUEST_ID = "S_R_id";
    /**
     * Null on top-level items. On a nested row it holds the S_R_id of the parent of the opposite
     * kind, which is what the child-map queries and the cascading deletes match on.
     */
    public static final String KEY_PARENTID         = "ParentID";
    public static final String KEY_USERID           = "UserID";
    public static final String KEY_SENDTOUSERID     = "SendToUserID";
    /**
     * Booleans are stored as integers 0 and 1 through BtoI and ItoB, so IsShare is 1 for a share
     * row and 0 for a request row.
     */
    public static final String KEY_ISSHARE          = "IsShare";
    public static final String KEY_ISHISTORY        = "IsHistory";
    public static final String KEY_ISSHOW           = "IsShow";
    public static final String KEY_ISUPDATELOC      = "IsUpdateLocation";
    /**
     * Time columns hold text in the pattern "yyyy-MM-dd HH:mm:ss SSS". ExpireTime and ExpireAt are
     * the exception: they are integers copied straight from the share.
     */
    public static final String KEY_CREATETIME       = "CreateTime";
    public static final String KEY_MODIFYTIME       = "ModifyTime";
    /**
     * Set to the current time on insert and on each location update, and read back into the
     * share's mLocUpdateTime.
     */
    public static final String KEY_ARRIVELOCTIME    = "ArriveLocTime";
    /**
     * Stays null until setShareArriveDestTime writes it. GetCountOfActivatedShares relies on that
     * null to find shares that have not yet arrived.
     */
    public static final String KEY_ARRIVEDESTTIME   = "ArriveDestTime";
    public static final String KEY_EXPIRETIME       = "ExpireTime";
    public static final String KEY_EXPIREAT         = "ExpireAt";
    public static final String KEY_CURRENTLOC       = "CurrentLoc";
    public static final String KEY_GEOPTLAT         = "GeoPtLat";
    public static final String KEY_GEOPTLON         = "GeoPtLon";
    public static final String KEY_DESTLAT          = "DestLat";
    public static final String KEY_DESTLON          = "DestLon";
    public static final String KEY_DESTNAME         = "DestName";
    public static final String KEY_DESTADDR         = "DestAddr";
    /**
     * Read and written as a long. UpdateOneShareLocation treats -1 as "not known".
     */
    public static final String KEY_DISTANCE_TO_DES  = "DistanceToDes";
    /**
     * Radius, Speed and the four lat/lon columns are declared text, yet they are written as
     * numbers and read back with getFloat or getDouble.
     */
    public static final String KEY_RADIUS           = "Radius";
    public static final String KEY_SPEED            = "Speed";
    public static final String KEY_MESSAGE          = "Message";
    private static final String TAG = "ItemsDB";
    
    public static final String TABLE_NAME =  "Items";
    
    /**
     * Used only to reach the application's mLogPrinter for error and progress logging.
     */
    private MainApplication mApp = null;
    private MyContentResolver mContentResolver = null;
    private final Context mCtx;
    
    /**
     * Derives the context and the application from the resolver. The cast throws
     * ClassCastException unless the application context is a MainApplication.
     */
    public ItemsDB(MyContentResolver aContentResolver) {
        mContentResolver = aContentResolver;
        mCtx = mContentResolver.getContext();
        mApp = (MainApplication)mCtx.getApplicationContext();
    }

    /**
     * Builds the full CREATE TABLE statement and passes it, with the table name, to the adapter,
     * which decides whether the table already exists.
     */
    public static void CreateTableIfNotExist(MyDBAdapter aDBAdapter) {
        String DATABASE_CREATE = "create table " + TABLE_NAME + " (" +
        KEY_ROWID + " integer primary key autoincrement, " +
        KEY_SHARE_REQUEST_ID + " text not null, " +
        KEY_PARENTID + " text, " +
        KEY_USERID + " text not null, " +
        KEY_SENDTOUSERID + " text, " +
        KEY_ISSHARE + " integer not null, " +
        KEY_ISHISTORY + " integer not null, " +
        KEY_ISSHOW + " integer not null, " +
        KEY_ISUPDATELOC + " integer, " +
        KEY_CREATETIME + " text not null, " +
        KEY_MODIFYTIME + " text not null, " +
        KEY_ARRIVELOCTIME + " text, " +
        KEY_EXPIRETIME + " integer, " +
        KEY_ARRIVEDESTTIME + " text, " +
        KEY_EXPIREAT + " integer, " +
        KEY_CURRENTLOC + " text, " +
        KEY_GEOPTLAT + " text, " +
        KEY_GEOPTLON + " text, " +
        KEY_DESTLAT + " text, " +
        KEY_DESTLON + " text, " +
        KEY_DESTNAME + " text, " +
        KEY_DESTADDR + " text, " +
        KEY_DISTANCE_TO_DES + " integer, " +
        KEY_RADIUS + " text, " +
        KEY_SPEED + " text, " +
        KEY_MESSAGE + " text" +
        ");";
        
        // The adapter is opened first so that the table check and the creation run on an open
        // database.
        if ( !aDBAdapter.isOpened() ) {
            aDBAdapter.openDB();
        }
        aDBAdapter.CreateTableIfNotExist(TABLE_NAME, DATABASE_CREATE);
    }
    
    /**
     * Inserts one share row and, if the share is not history, every request in its map as child
     * rows. It returns 0 on success and -1 on any failure. With a non-empty aParentID the share is
     * stored as a child of that request. Each child request passes this share's id back as its own
     * parent and may recurse into further shares.
     */
    public synchronized int AddOneShare(Share aShare, String aParentID) {
        // Stays -1 unless the insert, or at least the child loop, sets it.
        int iResult = -1;
        
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SHARE_REQUEST_ID, aShare.mShareID);
        initialValues.put(KEY_USERID, aShare.mUser.mUserID);
        initialValues.put(KEY_ISSHARE, 1);
        initialValues.put(KEY_ISHISTORY, BtoI(aShare.bHistory));
        initialValues.put(KEY_ISSHOW, BtoI(aShare.bShow));
        initialValues.put(KEY_ISUPDATELOC, BtoI(aShare.bUpdateLocation));
        
        // A fresh SimpleDateFormat per call keeps the class's non-thread-safe formatter from being
        // shared, and this pattern must match the one the cursor readers parse with.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        initialValues.put(KEY_CREATETIME, sdf.format(aShare.mCreateTime));
        // ModifyTime and ArriveLocTime both start at the moment of insertion, not at the share's
        // creation time.
        initialValues.put(KEY_MODIFYTIME, sdf.format(new Date()));
        initialValues.put(KEY_ARRIVELOCTIME, sdf.format(new Date()));
        initialValues.put(KEY_EXPIRETIME, aShare.mExpireTime);
         initialValues.put(KEY_EXPIREAT, aShare.mExpireAt);
        initialValues.put(KEY_CURRENTLOC, aShare.mCurrentLocation);
        initialValues.put(KEY_GEOPTLAT, aShare.mCurLocPt.dGeoPtLat);
        initialValues.put(KEY_GEOPTLON, aShare.mCurLocPt.dGeoPtLon);
        initialValues.put(KEY_DESTNAME, aShare.mDestName);
        initialValues.put(KEY_DESTADDR, aShare.mDestAddr);
        initialValues.put(KEY_DISTANCE_TO_DES, aShare.mDistanceToDes);
        initialValues.put(KEY_DESTLAT, aShare.mDestPt.dGeoPtLat);
        initialValues.put(KEY_DESTLON, aShare.mDestPt.dGeoPtLon);
        initialValues.put(KEY_RADIUS, aShare.mLocationRadius);
        initialValues.put(KEY_SPEED, aShare.mSpeed);
        initialValues.put(KEY_MESSAGE, aShare.mMessage);
        
        boolean bError = false;
        // History shares skip their requests entirely. For live shares the children are written
        // before the parent row, so a child failure stops the parent from being inserted.
        if ( !aShare.bHistory && aShare.mRequestMap.size() != 0 ) {
            for ( Request curReq : aShare.mRequestMap.values() ) {
                iResult = AddOneRequest(curReq, aShare.mShareID);
                if ( iResult  == -1 ) {
                    bError = true;
                    break;
                }
            }
        }

        // Children already inserted before the failing one stay in the table, because nothing here
        // removes them.
        if ( bError ) {
            return -1;
        }
        
        // Before a child share is stored, every existing child share row of the same user is
        // deleted, whatever its parent. A user therefore keeps only the most recently added child
        // share row.
        if ( aParentID != null && !aParentID.isEmpty() ) {
            String ToteleteSQL =  KEY_PARENTID + " IS NOT NULL AND " + KEY_ISSHARE + " = 1" + 
                                  " AND " + KEY_USERID + " = ?";
            try {
                mContentResolver.delete(TABLE_NAME, ToteleteSQL, new String[] {String.valueOf(aShare.mUser.mUserID)});
            }  catch(Exception e) {  
                // Failure to clear the old child rows aborts before the insert, so the new row is
                // never written.
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                return -1;
            }  
            initialValues.put(KEY_PARENTID, aParentID);
        }
        
        try {
            // The resolver's insert result is mapped so that -1 stays -1 and any other value
            // becomes 0.
            iResult = (mContentResolver.insert(TABLE_NAME, null, initialValues) != -1) ? 0 : -1;
        }  catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            iResult = -1;
        }  
        return iResult;
    }

    /**
     * Mirror of AddOneShare for requests. A request row carries only its id, user, flags and
     * times; the location and destination columns stay null. IsUpdateLocation is not set either,
     * so it stays null and reads back as 0.
     */
    public synchronized int AddOneRequest(Request aRequest, String aParentID) {
        int iResult = -1;
        
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SHARE_REQUEST_ID, aRequest.mRequestID);
        initialValues.put(KEY_USERID, aRequest.mUser.mUserID);
        initialValues.put(KEY_ISSHARE, 0);
        initialValues.put(KEY_ISHISTORY, BtoI(aRequest.bHistory));
        initialValues.put(KEY_ISSHOW, BtoI(aRequest.bShow));
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        initialValues.put(KEY_CREATETIME, sdf.format(aRequest.mCreateTime));
        initialValues.put(KEY_MODIFYTIME, sdf.format(new Date()));
        initialValues.put(KEY_ARRIVELOCTIME, sdf.format(new Date()));

        boolean bError = false;
        // A live request writes each of its shares first, passing its own id as their parent. Each
        // such share may in turn add its own requests.
        if ( !aRequest.bHistory && aRequest.mShareMap.size() != 0 ) {
            for ( Share curShare : aRequest.mShareMap.values() ) {
                iResult = AddOneShare(curShare, aRequest.mRequestID);
                if ( iResult  == -1 ) {
                    bError = true;
                    break;
                }
            }
        }
        
        if ( bError ) {
            return -1;
        }
        
        // As with shares, all existing child request rows of this user are removed before the new
        // child is inserted.
        if ( aParentID != null && !aParentID.isEmpty() ) {
            String ToteleteSQL =  KEY_PARENTID + " IS NOT NULL AND " + KEY_ISSHARE + " = 0" +
                                  " AND " + KEY_USERID + " = ?";
            try {
                mContentResolver.delete(TABLE_NAME, ToteleteSQL, new String[] {String.valueOf(aRequest.mUser.mUserID)});
            }  catch(Exception e) {  
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                return -1;
            }  
            initialValues.put(KEY_PARENTID, aParentID);
        }

        try {
            iResult = (mContentResolver.insert(TABLE_NAME, null, initialValues) != -1) ? 0 : -1;
        }  catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            iResult = -1;
        }  
        return iResult;
    }

    /**
     * Rewrites a stored share and rebuilds its child request rows. ArriveLocTime, DistanceToDes
     * and ArriveDestTime are not in the update, so they keep their stored values. It returns 0
     * once the final update runs without throwing, even if no row matched the share id.
     */
    public synchronized int UpdateOneShare(Share aShare) {
        int iResult = -1;
        String updateWhere;
        
        ContentValues args = new ContentValues();
        args.put(KEY_SHARE_REQUEST_ID, aShare.mShareID);
        args.put(KEY_USERID, aShare.mUser.mUserID);
        args.put(KEY_ISSHARE, 1);
        args.put(KEY_ISHISTORY, BtoI(aShare.bHistory));
        args.put(KEY_ISSHOW, BtoI(aShare.bShow));
        args.put(KEY_ISUPDATELOC, BtoI(aShare.bUpdateLocation));
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        args.put(KEY_CREATETIME, sdf.format(aShare.mCreateTime));
        args.put(KEY_MODIFYTIME, sdf.format(new Date()));
        args.put(KEY_EXPIRETIME, aShare.mExpireTime);
        args.put(KEY_EXPIREAT, aShare.mExpireAt);
        args.put(KEY_DESTNAME, aShare.mDestName);
        args.put(KEY_DESTADDR, aShare.mDestAddr);
        args.put(KEY_DESTLAT, aShare.mDestPt.dGeoPtLat);
        args.put(KEY_DESTLON, aShare.mDestPt.dGeoPtLon);
        args.put(KEY_RADIUS, aShare.mLocationRadius);
        args.put(KEY_SPEED, aShare.mSpeed);
        args.put(KEY_MESSAGE, aShare.mMessage);

        // An empty or null address leaves the stored CurrentLoc unchanged rather than blanking it.
        if ( aShare.mCurrentLocation != null && !aShare.mCurrentLocation.isEmpty() ) {
            args.put(KEY_CURRENTLOC, aShare.mCurrentLocation);
        }

        // Coordinates are written only when the point reports itself valid, so an invalid fix
        // keeps the last stored position.
        if ( aShare.mCurLocPt.isValid() ) {
            args.put(KEY_GEOPTLON, aShare.mCurLocPt.dGeoPtLon); 
            args.put(KEY_GEOPTLAT, aShare.mCurLocPt.dGeoPtLat); 
        }
        
        // First delete all the children (request)
        updateWhere = KEY_PARENTID + " = ? AND " + KEY_ISSHARE + " = 0"; 
        try {
            // This delete runs for history shares too, so a share switched to history loses all
            // its child request rows and none are written back.
            mContentResolver.delete(TABLE_NAME, updateWhere, new String[] {String.valueOf(aShare.mShareID)});
        }  catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            return iResult;
        }  
        
        // Re-add the children, then update the item itself
        if ( !aShare.bHistory ) {
            mApp.mLogPrinter.P(TAG, "Update share, share.bHistory is " + aShare.bHistory +
                    ",share reqmap size = " + aShare.mRequestMap.size());
            if ( aShare.mRequestMap.size() != 0 ) {
                for ( Request curReq : aShare.mRequestMap.values() ) {
                    // Each re-added request goes through AddOneRequest with this share as parent,
                    // which also clears that request user's other child request rows.
                    iResult = AddOneRequest(curReq, aShare.mShareID);
                    if ( iResult  == -1 ) {
                        mApp.mLogPrinter.P(TAG, "Update_share_add_request failed, id = " + curReq.mRequestID);
                        return -1;
                    }
                }
            }
        } 
        // Only share rows are touched, so a request row that happens to carry the same id string
        // is left alone.
        updateWhere = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1";    
        try {
            mContentResolver.update(TABLE_NAME, args, updateWhere, new String[] {String.valueOf(aShare.mShareID)});
            iResult = 0;
        }  catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            iResult = -1;
        }

        return iResult;
    }
    
    /**
     * Replaces only the CurrentLoc text of the matching share row and leaves ModifyTime as it was.
     * It returns 0 whenever the update does not throw, including when no row matches.
     */
    public synchronized int UpdateOneShareAddrDescr(String aShareID, String aAddrDescr) {
        int iResult = -1;
        String updateWhere;
        
        ContentValues args = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        args.put(KEY_CURRENTLOC, aAddrDescr);

        updateWhere = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1";   
        try {
            mContentResolver.update(TABLE_NAME, args, updateWhere, new String[] {String.valueOf(aShareID)});
            iResult = 0;
        }  catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
        }

        return iResult;
    }

    /**
     * Records a new position for a share and stamps ModifyTime and ArriveLocTime with now. It
     * recomputes the distance to the destination when both points are valid and writes that
     * distance back into aShare as well as into the row.
     */
    public synchronized int UpdateOneShareLocation(Share aShare) {
        int iResult = -1;
        String updateWhere;
        
        ContentValues args = new ContentValues();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        args.put(KEY_MODIFYTIME, sdf.format(new Date()));
        args.put(KEY_ARRIVELOCTIME, sdf.format(new Date()));
        args.put(KEY_SPEED, aShare.mSpeed);
        // Stays -1 ("unknown") unless both points are valid.
        long lDisToDes = -1;
        if ( aShare.mDestPt.isValid() && aShare.mCurLocPt.isValid() ) {
            lDisToDes = MapUtil.getDistance(aShare.mCurLocPt, aShare.mDestPt);
        }
        // A jump of 10000 or more against the previous distance is only logged; the new value is
        // still stored. For example, a stored 500 against a computed 12000 differs by 11500 and
        // gets logged.
        if ( aShare.mDistanceToDes != -1 && lDisToDes != -1 && 
            (Math.abs(aShare.mDistanceToDes - lDisToDes)) >= 10000 ) {
            mApp.mLogPrinter.P(TAG, "Invalid distance = " + lDisToDes + ",shareID = " + aShare.mShareID +
                    "\ncurLat = " + aShare.mCurLocPt.dGeoPtLat + ",curLon = " + aShare.mCurLocPt.dGeoPtLon +
                    ", curPtType = " + aShare.mCurLocPt.coorType +
                    "\nDestLat = " + aShare.mDestPt.dGeoPtLat + ",DestLon = " + aShare.mDestPt.dGeoPtLon +
                    ", DestPtType = " + aShare.mDestPt.coorType);
        }
        // When no distance could be computed, the caller's mDistanceToDes is stored unchanged,
        // which may itself be -1.
        if ( lDisToDes != -1 ) {
            aShare.mDistanceToDes = lDisToDes;
        }
        // Speed and distance are written on every call, while address and coordinates are written
        // only when usable.
        args.put(KEY_DISTANCE_TO_DES, aShare.mDistanceToDes);

        if ( aShare.mCurrentLocation != null && !aShare.mCurrentLocation.isEmpty() ) {
            args.put(KEY_CURRENTLOC, aShare.mCurrentLocation);
        }

        if ( aShare.mCurLocPt.isValid() ) {
            args.put(KEY_GEOPTLAT, aShare.mCurLocPt.dGeoPtLat);
            args.put(KEY_GEOPTLON, aShare.mCurLocPt.dGeoPtLon);
        }
        
        updateWhere = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1";     
        try {
            mContentResolver.update(TABLE_NAME, args, updateWhere, new String[] {String.valueOf(aShare.mShareID)});
            iResult = 0;
        }  catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
        }
        
        return iResult;
    }

    /**
     * Stamps the arrival time on a share row, and that stamp then excludes the share from the
     * "update location" counts in GetCountOfActivatedShares. It returns 3 for a null or empty id
     * or a null date, -1 if the update throws, and 0 otherwise.
     */
    public synchronized int setShareArriveDestTime(String aShareID, Date aDate) {
        int iResult = -1;
        String updateWhere;
        
        if ( aShareID == null || aShareID.isEmpty() || aDate == null ) {
            iResult = 3;
        } else {
            ContentValues args = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
            args.put(KEY_ARRIVEDESTTIME, sdf.format(aDate));
            
            updateWhere = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1";
            try {
                mContentResolver.update(TABLE_NAME, args, updateWhere, new String[] {aShareID});
                iResult = 0;
            }  catch(Exception e) {  
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
            }
        }

        return iResult;
    }

    /**
     * Request counterpart of UpdateOneShare. It drops the request's child share rows, re-adds them
     * from mShareMap if the request is live, then rewrites the request row.
     */
    public synchronized int UpdateOneRequest(Request aRequest) {
        int iResult = -1;
        String updateWhere;
        
        ContentValues args = new ContentValues();
        args.put(KEY_SHARE_REQUEST_ID, aRequest.mRequestID);
        args.put(KEY_USERID, aRequest.mUser.mUserID);
        args.put(KEY_ISSHARE, 0);
        args.put(KEY_ISHISTORY, BtoI(aRequest.bHistory));
        args.put(KEY_ISSHOW, BtoI(aRequest.bShow));
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        args.put(KEY_CREATETIME, sdf.format(aRequest.mCreateTime));
        args.put(KEY_MODIFYTIME, sdf.format(new Date()));
        
        // First delete all the children (share)
        updateWhere = KEY_PARENTID + " = ? AND " + KEY_ISSHARE + " = 1"; 
        // Unlike the later update, an exception from this delete is not caught here and reaches
        // the caller.
        mContentResolver.delete(TABLE_NAME, updateWhere, new String[] {String.valueOf(aRequest.mRequestID)});
        
        // Shares are not re-added when the request is history
        if ( !aRequest.bHistory ) {
            mApp.mLogPrinter.P(TAG, "Update request, request.bHistory is " + aRequest.bHistory +
                    ",req sharemap size = " + aRequest.mShareMap.size());
            if ( aRequest.mShareMap.size() != 0 ) {
                for ( Share curShare : aRequest.mShareMap.values() ) {
                    // Re-adding through AddOneShare with a parent id also deletes every other
                    // child share row belonging to that share's user.
                    iResult = AddOneShare(curShare, aRequest.mRequestID);
                    if ( iResult  == -1 ) {
                        mApp.mLogPrinter.P(TAG, "Update_request_add_share failed, id = " + curShare.mShareID);
                        return -1;
                    }
                }
            }
        } 
        
        // Matching on IsShare = 0 keeps the update off any share row that has the same id string.
        updateWhere = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 0"; 
        try {
            mContentResolver.update(TABLE_NAME, args, updateWhere, new String[] {String.valueOf(aRequest.mRequestID)});
            iResult = 0;
        }  catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            iResult = -1;
        }
        
        return iResult;
    }
    
    /**
     * Removes a share row and then the request rows whose parent is that share. It returns 3 for a
     * null or empty id, 0 when both deletes complete and -1 if either throws. Deeper descendants
     * of those requests are not deleted.
     */
    public synchronized int DeleteOneShare(String aShareID) { 
        int iResult = -1;
        String updateWhere;
        
        if ( aShareID == null || aShareID.isEmpty() ) {
            iResult = 3;
        } else {
            try {
                // First delte the share
                updateWhere = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1"; 
                // Both deletes share one try block, so if this first delete throws, the children
                // are left in place.
                mContentResolver.delete(TABLE_NAME, updateWhere, new String[] {aShareID});
                // Then delete all the children (request)
                updateWhere = KEY_PARENTID + " = ? AND " + KEY_ISSHARE + " = 0";  
                mContentResolver.delete(TABLE_NAME, updateWhere, new String[] {aShareID});
                iResult = 0;
            }  catch(Exception e) {  
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();  
            } 
        }

        return iResult;
    }
    
    /**
     * Returns the earliest-created top-level share that is both history and shown, with its
     * request map attached, or null if there is none or the row cannot be read. Sorting on the
     * CreateTime text works because the pattern is fixed width and zero-padded, so "09:05" sorts
     * before "10:00".
     */
    public synchronized Share GetOldestHistoryShare() { 
        String Slectin = KEY_PARENTID + " IS NULL AND " + KEY_ISHISTORY +"= 1" + " AND " + KEY_ISSHOW +"= 1" + 
                         " AND " + KEY_ISSHARE +"= 1";
        String sortOrder = KEY_CREATETIME;
        Cursor c = null;
        Share retShare = new Share();
        
        try {
            c = mContentResolver.query(TABLE_NAME, null, Slectin, null, null, null, sortOrder);
            if (c == null) { 
                retShare = null;
            } else {
                if ( c.getCount() == 0 ) {
                    c.close();
                    retShare = null;
                } else {
                    // The cursor starts before the first row, so one step lands on the oldest
                    // share.
                    c.moveToNext();
                    if ( 0 != GetShareFromCursor(c, retShare) ) {
                        c.close();
                        retShare = null;
                    } else {
                        c.close();
                        if ( retShare != null ) {
                            // The cursor is closed before the child query runs, so only one cursor
                            // is open at a time.
                            retShare.mRequestMap = GetRequestMap(retShare.mShareID);
                        }
                    }
                }
            }
        } catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            if ( c != null ) {
                c.close();
            }
            e.printStackTrace();
            retShare = null;
        }

        return retShare;
    }
    
    /**
     * Removes a request row and then its child share rows. The return codes and the failure
     * behaviour match DeleteOneShare.
     */
    public synchronized int DeleteOneRequest(String aRequestID) { 
        int iResult = -1;
        String updateWhere;
        
        if ( aRequestID == null || aRequestID.isEmpty() ) {
            iResult = 3;
        } else {
            try {
                // First delte the request
                updateWhere = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 0"; 
                mContentResolver.delete(TABLE_NAME, updateWhere, new String[] {aRequestID});
                // Then delete all the children (share)
                updateWhere = KEY_PARENTID + " = ? AND " + KEY_ISSHARE + " = 1";  
                mContentResolver.delete(TABLE_NAME, updateWhere, new String[] {aRequestID});
                iResult = 0;
            }  catch(Exception e) {  
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();  
            } 
        }
        
        return iResult;
    }
    
    /**
     * Lists top-level, shown items as MyItem wrappers, sorted with live items before history and
     * newest first within each group. It returns null for an unknown type or if the query throws.
     * Rows that fail to parse are skipped silently, and child maps are not loaded.
     */
    public synchronized ArrayList<MyItem> GetAllItems(boolean bGetShare, boolean bGetRequest, ItemsManager.GET_ITEMS_TYPE aType) { 
        ArrayList<MyItem> arrRet = new ArrayList<MyItem>();

        String Slectin = "";
        // The two flags choose the kinds: both true returns shares and requests, one true
        // restricts by IsShare.
        if ( bGetShare && bGetRequest ) {
            Slectin = KEY_PARENTID + " IS NULL AND " + KEY_ISSHOW +"= 1";
        } else if ( bGetShare && !bGetRequest ) {
            Slectin = KEY_PARENTID + " IS NULL AND " + KEY_ISSHARE +"= 1" + " AND " + KEY_ISSHOW +"= 1";
        } else if ( !bGetShare && bGetRequest ) {
            Slectin = KEY_PARENTID + " IS NULL AND " + KEY_ISSHARE +"= 0" + " AND " + KEY_ISSHOW +"= 1";
        }
    
        switch ( aType ) {
            case GET_ALL :
                break;
            case GET_ACTIVATED :
                Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 0" ;
                break;
            case GET_HISTORY :
                Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 1" ;
                break;
            default :
                return null; 
        }
        
        // With IsHistory ascending, a live item created yesterday comes before a history item
        // created today. Ties on history status are then ordered by CreateTime text, descending.
        String sortOrder = KEY_ISHISTORY + " ASC, " + KEY_CREATETIME + " DESC";
        
        Cursor c = null;
        
        try {
            c = mContentResolver.query(TABLE_NAME, null, Slectin, null, null, null, sortOrder);
      
            if (c != null) { 
                int ReturnCount = c.getCount();
                for ( int i = 0; i < ReturnCount; i++ ) {
                    // moveToPosition can fail for a row index, in which case that row is simply
                    // skipped.
                    if ( c.moveToPosition(i) ) {
                        MyItem tmpItem = new MyItem();
                        if ( 0 == GetItemFromCursor(c, tmpItem) ) {
                            arrRet.add(tmpItem);
                        } 
                    }
                }
                c.close();
            }
        } catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            if ( c != null ) {
                c.close();
            }
            arrRet = null;
        }

        return arrRet;
    }

    /**
     * Returns an open cursor over top-level history requests, newest first, or null on failure.
     * The caller owns the cursor and must close it.
     */
    public synchronized Cursor GetAllUnActivatedRequestForCleanTask() { 
        String Slectin = KEY_PARENTID + " IS NULL AND " + KEY_ISHISTORY + "= 1" + 
                " AND " + KEY_ISSHARE + "= 0";
        String sortOrder = KEY_CREATETIME + " DESC";
        Cursor c = null;
        
        try {
            c = mContentResolver.query(TABLE_NAME, null, Slectin, null, null, null, sortOrder);
        } catch(Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            c = null;
        }

        return c;
    }

    /**
     * Converts the cursor's current row into a Share or Request inside aItem, chosen by IsShare.
     * It does not move the cursor or load child maps. It returns 3 for a null item, -1 if the row
     * cannot be parsed, and 0 on success.
     */
    public synchronized int GetItemFromCursor(Cursor c, MyItem aItem) {
        int iResult = -1;
        if ( aItem == null ) {
            iResult = 3;
        } else {
            try {
                boolean bShare = ItoB(c.getInt(c.getColumnIndex(KEY_ISSHARE)));
                if ( bShare ) {
                    Share tmpShare = new Share();
                    if ( 0 == GetShareFromCursor(c, tmpShare) ) {
                        aItem.bShare = true;
                        aItem.mObject = tmpShare;
                        iResult = 0;
                    }
                } else {
                    Request tmpRequest = new Request();
                    if ( 0 == GetRequestFromCursor(c, tmpRequest) ) {
                        aItem.bShare = false;
                        aItem.mObject = tmpRequest;
                        iResult = 0;
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
            }
        }
        return iResult;
    }
    
    /**
     * Appends every share row of the given user to aList, both top-level and nested, since
     * ParentID is not filtered. It then attaches each share's request map. It returns 0 with
     * results, 5 for no rows, 3 for bad arguments or an unknown type, and -1 on failure.
     */
    public synchronized int GetShareFromUserID(String aUserID, List<Share> aList, ItemsManager.GET_ITEMS_TYPE aType) { 
        int iResule = -1;

        if ( aUserID == null || aUserID.isEmpty() || aList == null ) {
            iResule = 3;
        } else {
            String Slectin = KEY_USERID + " = ? AND " + KEY_ISSHARE + " = 1";
            switch ( aType ) {
                case GET_ALL :
                    break;
                case GET_ACTIVATED :
                    Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 0" ;
                    break;
                case GET_HISTORY :
                    Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 1" ;
                    break;
                default :
                    return 3; 
            }
            
            Cursor c = null;
            try {
                c = mContentResolver.query(TABLE_NAME, null, Slectin, new String[] {aUserID}, null, null, null);  
                if (c == null) { 
                    iResule = -1;
                } else {
                    if ( c.getCount() == 0 ) {
                        c.close();
                        iResule = 5;
                    } else {
                        while ( c.moveToNext() ) {
                            Share tmpShare = new Share();
                            if ( 0 != GetShareFromCursor(c, tmpShare) ) {
                                // A single unreadable row empties the whole list, including any
                                // entries the caller put there beforehand.
                                aList.clear();
                                c.close();
                                return -1;
                            } else {
                                aList.add(tmpShare);
                            }  
                        }
                        
                        c.close();
                        iResule = 0;
                        // Child maps are loaded only after the main cursor is closed. Each share
                        // costs one more query, and a failing query leaves that share's map null.
                        for ( Share tmpShare : aList ) {
                            if ( tmpShare != null ) {
                                tmpShare.mRequestMap = GetRequestMap(tmpShare.mShareID);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                iResule = -1;
            }
        } 
        
        return iResule;
    }

    /**
     * Request counterpart of GetShareFromUserID, attaching each request's share map. It uses the
     * same return codes.
     */
    public synchronized int GetRequestFromUserID(String aUserID, List<Request> aList, ItemsManager.GET_ITEMS_TYPE aType) { 
        int iResule = -1;
        
        if ( aUserID == null || aUserID.isEmpty() || aList == null ) {
            iResule = 3;
        } else {
            String Slectin = KEY_USERID + " = ? AND " + KEY_ISSHARE + " = 0";
            switch ( aType ) {
                case GET_ALL :
                    break;
                case GET_ACTIVATED :
                    Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 0" ;
                    break;
                case GET_HISTORY :
                    Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 1" ;
                    break;
                default :
                    return 3; 
            }
            
            Cursor c = null;
            
            try {
                c = mContentResolver.query(TABLE_NAME, null, Slectin, new String[] {aUserID}, null, null, null);
          
                if (c == null) { 
                    iResule = -1;
                } else {
                    if ( c.getCount() == 0 ) {
                        c.close();
                        iResule = 5;
                    } else {
                        while ( c.moveToNext() ) {
                            Request tmpRequest = new Request();
                            if ( 0 != GetRequestFromCursor(c, tmpRequest) ) {
                                aList.clear();
                                c.close();
                                return -1;
                            } else {
                                aList.add(tmpRequest);
                            }  
                        }           
                        c.close();
                        iResule = 0;
                        for ( Request tmpRequest : aList ) {
                            if ( tmpRequest != null ) {
                                tmpRequest.mShareMap = GetShareMap(tmpRequest.mRequestID);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                iResule = -1;
            }
        } 
        return iResule;
    }

    /**
     * Collects every nested share row, meaning any share with a parent request, regardless of
     * user. It attaches their request maps and uses the same return codes as GetShareFromUserID.
     */
    public synchronized int GetMyFriendsShare(List<Share> aList, ItemsManager.GET_ITEMS_TYPE aType) {
        int iResult = -1;
        
        if ( aList == null ) {
            iResult = 3;
        } else {
            String Slectin = KEY_PARENTID + " IS NOT NULL AND " + KEY_ISSHARE + " = 1";
            switch ( aType ) {
                case GET_ALL :
                    break;
                case GET_ACTIVATED :
                    Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 0" ;
                    break;
                case GET_HISTORY :
                    Slectin = Slectin + " AND " + KEY_ISHISTORY + " = 1" ;
                    break;
                default :
                    return 3; 
            }
            
            Cursor c = null;
            try {
                c = mContentResolver.query(TABLE_NAME, null, Slectin, null, null, null, null);
          
                if (c == null) { 
                    iResult = -1;
                } else {
                    if ( c.getCount() == 0 ) {
                        c.close();
                        iResult = 5;
                    } else {
                        while ( c.moveToNext() ) {
                            Share tmpShare = new Share();
                            if ( 0 != GetShareFromCursor(c, tmpShare) ) {
                                aList.clear();
                                c.close();
                                return -1;
                            } else {
                                aList.add(tmpShare);
                            }  
                        }           
                        c.close();
                        iResult = 0;
                        for ( Share tmpShare : aList ) {
                            if ( tmpShare != null ) {
                                tmpShare.mRequestMap = GetRequestMap(tmpShare.mShareID);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                iResult = -1;
            }
        }
    
        return iResult;

    }

    /**
     * Fills aShare from the single share row with this id and attaches its request map. It returns
     * 5 when no row matches and -1 when more than one does, because an id must be unique among
     * shares.
     */
    public synchronized int GetShareFromShareID(String aShareID, Share aShare) { 
        int iResule = -1;

        if ( aShareID == null || aShareID.isEmpty() || aShare == null ) {
            iResule = 3;
        } else {
            String Slectin = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1";
            Cursor c = null;
            
            try {
                c = mContentResolver.query(TABLE_NAME, null, Slectin, new String[] {aShareID}, null, null, null);
          
                if (c == null) { 
                    iResule = -1;
                } else {
                    if ( c.getCount() != 1 ) {
                        if ( c.getCount() == 0 ) {
                            c.close();
                            iResule = 5;
                        } else {
                            c.close();
                            iResule = -1;
                        }
                    } else {
                        c.moveToNext();
                        // Whatever GetShareFromCursor returns becomes the result, yet the request
                        // map below is loaded even when parsing failed.
                        iResule = GetShareFromCursor(c, aShare);    
                        c.close();

                        if ( aShare != null ) {
                            aShare.mRequestMap = GetRequestMap(aShare.mShareID);
                        }
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                iResule = -1;
            }
        }

        return iResule;
    }
    
    /**
     * Request counterpart of GetShareFromShareID, with the same uniqueness rule and return codes.
     */
    public synchronized int GetRequestFromRequestID(String aRequestID, Request aRequest) { 
        int iResule = -1;
        
        if ( aRequestID == null || aRequestID.isEmpty() || aRequest == null ) {
            iResule = 3;
        } else {
            String Slectin = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 0";
            Cursor c = null;
            
            try {
                c = mContentResolver.query(TABLE_NAME, null, Slectin, new String[] {aRequestID}, null, null, null);
                
                if (c == null) { 
                    iResule = -1;
                } else {
                    if ( c.getCount() != 1 ) {
                        if ( c.getCount() == 0 ) {
                            c.close();
                            iResule = 5;
                        } else {
                            c.close();
                            iResule = -1;
                        }
                    } else {
                        c.moveToNext();
                        iResule = GetRequestFromCursor(c, aRequest);    
                        c.close(); 
                        
                        if ( aRequest != null ) {
                            aRequest.mShareMap = GetShareMap(aRequest.mRequestID);
                        }
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                iResule = -1;
            }
        }

        return iResule;
    }

    /**
     * Returns the ParentID of the request with this id, which is the share it hangs under. It
     * returns null for a bad id, for zero or several matches, for a top-level request, or on
     * error.
     */
    public synchronized String GetParentShareIDFromRequestID(String aRequestID) { 
        String strReturnValue = null;
        
        if ( aRequestID != null && !aRequestID.isEmpty() ) {
            String[] projection = {KEY_PARENTID};
            String Slectin = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 0";

            Cursor c = null;    
            try {
                c = mContentResolver.query(TABLE_NAME, projection, Slectin, new String[] {aRequestID}, null, null, null);      
                if (c == null) { 
                    strReturnValue = null;
                } else {
                    if ( c.getCount() != 1 ) {
                        c.close();
                        strReturnValue = null;
                    } else {
                        c.moveToNext();
                        strReturnValue = c.getString(c.getColumnIndex(KEY_PARENTID));
                        if ( strReturnValue == null || strReturnValue.isEmpty()) {
                            c.close();
                            strReturnValue = null;
                        } else {
                            c.close();
                        }
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                strReturnValue = null;
            }
        } 
        return strReturnValue;
    }

    /**
     * Returns the ParentID of the share with this id, which is its parent request, following the
     * same null rules as GetParentShareIDFromRequestID.
     */
    public synchronized String GetParentRequestIDFromShareID(String aShareID) { 
        String strReturnValue = null;
        
        if ( aShareID != null && !aShareID.isEmpty() ) {
            String[] projection = {KEY_PARENTID};
            String Slectin = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1";

            Cursor c = null;    
            try {
                c = mContentResolver.query(TABLE_NAME, projection, Slectin, new String[] {aShareID}, null, null, null);      
                if (c == null) { 
                    strReturnValue = null;
                } else {
                    if ( c.getCount() != 1 ) {
                        c.close();
                        strReturnValue = null;
                    } else {
                        c.moveToNext();
                        strReturnValue = c.getString(c.getColumnIndex(KEY_PARENTID));
                        if ( strReturnValue == null || strReturnValue.isEmpty()) {
                            c.close();
                            strReturnValue = null;
                        } else {
                            c.close();
                        }
                    }
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                strReturnValue = null;
            }
        }
        
        return strReturnValue;
    }

    /**
     * Copies the cursor's current row into aShare without moving the cursor. CreateTime and
     * ArriveLocTime must both parse, otherwise the result is -1, and fields already copied stay in
     * aShare. A null time string makes parse throw, which the outer catch also turns into -1.
     */
    private int GetShareFromCursor(Cursor c, Share aShare) {

        if ( c == null || aShare == null ) {
            return 3;
        }

        try {
            aShare.mShareID =  c.getString(c.getColumnIndex(KEY_SHARE_REQUEST_ID));
            aShare.mUser.mUserID = c.getString(c.getColumnIndex(KEY_USERID));
            String strCreateTime = c.getString(c.getColumnIndex(KEY_CREATETIME));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
            // The placeholder date is replaced on a successful parse. On failure the method
            // returns at once, so the placeholder is never read back.
            aShare.mCreateTime = new Date();
            try {
                aShare.mCreateTime = sdf.parse(strCreateTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return -1;
            }
            
            String strLocUpdateTime = c.getString(c.getColumnIndex(KEY_ARRIVELOCTIME));
            aShare.mLocUpdateTime = new Date();
            try {
                aShare.mLocUpdateTime = sdf.parse(strLocUpdateTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return -1;
            }
            
            // ArriveDestTime is optional. When it is null or empty, mArriveDestTime keeps whatever
            // the Share already held.
            String strArrDes = c.getString(c.getColumnIndex(KEY_ARRIVEDESTTIME));
            if ( strArrDes != null && !strArrDes.isEmpty() ) {
                aShare.mArriveDestTime = new Date();
                try {
                    aShare.mArriveDestTime = sdf.parse(strArrDes);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            
            aShare.bHistory = ItoB(c.getInt(c.getColumnIndex(KEY_ISHISTORY )));
            aShare.bShow = ItoB(c.getInt(c.getColumnIndex(KEY_ISSHOW )));
            aShare.bUpdateLocation = ItoB(c.getInt(c.getColumnIndex(KEY_ISUPDATELOC )));
            // Null integer columns come back from the cursor as 0, so rows written by
            // AddOneRequest read as zero here.
            aShare.mExpireTime = c.getInt(c.getColumnIndex(KEY_EXPIRETIME));
            aShare.mExpireAt = c.getLong(c.getColumnIndex(KEY_EXPIREAT));
            aShare.mCurrentLocation = c.getString(c.getColumnIndex(KEY_CURRENTLOC));
            aShare.mCurLocPt.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_GEOPTLAT));
            aShare.mCurLocPt.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_GEOPTLON));
            aShare.mDestName = c.getString(c.getColumnIndex(KEY_DESTNAME));
            aShare.mDestAddr = c.getString(c.getColumnIndex(KEY_DESTADDR));
            aShare.mDistanceToDes = c.getLong(c.getColumnIndex(KEY_DISTANCE_TO_DES));
            aShare.mDestPt.dGeoPtLat = c.getDouble(c.getColumnIndex(KEY_DESTLAT));
            aShare.mDestPt.dGeoPtLon = c.getDouble(c.getColumnIndex(KEY_DESTLON));
            // Radius and Speed were written from the share as numbers and are read back as floats.
            aShare.mLocationRadius = c.getFloat(c.getColumnIndex(KEY_RADIUS));
            aShare.mSpeed = c.getFloat(c.getColumnIndex(KEY_SPEED));
            aShare.mMessage = c.getString(c.getColumnIndex(KEY_MESSAGE));
        } catch(Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            return -1;
        }
    
        return 0;
    }
    
    /**
     * Reads only the fields a request row stores: id, user, creation time and the two flags. It
     * returns 3 for null arguments and -1 if the creation time cannot be parsed or a column read
     * throws.
     */
    public int GetRequestFromCursor(Cursor c, Request aRequest) {    
        if ( c == null || aRequest == null ) {
            return 3;
        }
        
        try {
            aRequest.mRequestID =  c.getString(c.getColumnIndex(KEY_SHARE_REQUEST_ID));
            aRequest.mUser.mUserID = c.getString(c.getColumnIndex(KEY_USERID));
            String strCreateTime = c.getString(c.getColumnIndex(KEY_CREATETIME));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
            aRequest.mCreateTime = new Date();
            try {
                aRequest.mCreateTime = sdf.parse(strCreateTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return -1;
            }
            
            aRequest.bHistory = ItoB(c.getInt(c.getColumnIndex(KEY_ISHISTORY )));
            aRequest.bShow = ItoB(c.getInt(c.getColumnIndex(KEY_ISSHOW )));
        } catch(Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            return -1;
        }
        
        return 0;
    }

    /**
     * Builds a map of the request rows whose parent is this share, keyed by request id. Rows that
     * fail to parse are left out, and a later row with a duplicate id replaces the earlier one. It
     * returns an empty map when the query yields no cursor and null if the query throws.
     */
    public HashMap<String, Request> GetRequestMap(String aShareID) {
        HashMap<String, Request> tmpMap = null;
        
        String Slectin = KEY_PARENTID + " = ? AND " + KEY_ISSHARE + " = 0";
        Cursor c = null;
        try {
            // String.valueOf turns a null id into the text "null", so the query still runs and
            // simply matches nothing real.
            c = mContentResolver.query(TABLE_NAME, null, Slectin, new String[] {String.valueOf(aShareID)}, null, null, null);
            
            tmpMap = new HashMap<String, Request>();
            if ( c != null ) {
                while ( c.moveToNext() ) {
                    Request tmpRequest = new Request();
                    if ( 0 == GetRequestFromCursor(c, tmpRequest) ) {
                        tmpMap.put(tmpRequest.mRequestID, tmpRequest);
                    }
                }
                c.close();
            }
        } catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            if ( c != null ) {
                c.close();
            }
            tmpMap = null;
        }

        return tmpMap;
    }
    
    /**
     * Counts a share's child request rows with COUNT(*), which always yields one row. It returns
     * -1 when the query fails or yields no cursor.
     */
    private int GetCountOfChildRequestFromShare(String aShareID) {
        int iRetValue = -1;
        
        String[] projection = {"COUNT(*)"};
        String Slectin = KEY_PARENTID + " = ? AND " + KEY_ISSHARE + " = 0";
        Cursor c = null;
        try {
            c = mContentResolver.query(TABLE_NAME, projection, Slectin, new String[] {String.valueOf(aShareID)}, null, null, null);
            if ( c != null ) {
                c.moveToNext();
                iRetValue = c.getInt(0);
                c.close();
            } else {
                iRetValue = -1;
            }
        } catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            if ( c != null ) {
                c.close();
            }
            iRetValue = -1;
        }

        return iRetValue;
    }

    /**
     * Share counterpart of GetRequestMap: child share rows of a request, keyed by share id, with
     * the same null and empty-map rules.
     */
    public HashMap<String, Share> GetShareMap(String aRequestID) {
         HashMap<String, Share> tmpMap = null;
        
        String Slectin = KEY_PARENTID + " = ? AND " + KEY_ISSHARE + " = 1";
        Cursor c = null;
        
        try {
            c = mContentResolver.query(TABLE_NAME, null, Slectin, new String[] {String.valueOf(aRequestID)}, null, null, null);
            
            tmpMap = new HashMap<String,Share>();
            if ( c != null ) {
                while ( c.moveToNext() ) {
                    Share tmpShare = new Share();
                    if ( 0 == GetShareFromCursor(c, tmpShare) ) {
                        tmpMap.put(tmpShare.mShareID, tmpShare);
                    }    
                } 
                c.close();
            }
        } catch(Exception e) {  
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            if ( c != null ) {
                c.close();
            }
            tmpMap = null;
        }

        return tmpMap;
    }
    
    /**
     * True when at least one share row carries this id. A null or empty id, a missing cursor or an
     * exception all give false.
     */
    public synchronized boolean isShareExist(String aShareID) {
        boolean bRet = false;
        
        if ( aShareID != null && !aShareID.isEmpty() ) {
            String[] projection = {"COUNT(*)"};
            String Slectin = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 1";
            Cursor c = null;
            
            try {
                c = mContentResolver.query(TABLE_NAME, projection, Slectin, new String[] {aShareID}, null, null, null);
                if ( c == null ) {
                    bRet = false;
                } else {
                    c.moveToNext();
                    int iCount = c.getInt(0);
                    if ( iCount != 0 ) {
                        c.close();
                        bRet = true;
                    } else {
                        c.close();
                        bRet = false;
                    }
                }
            } catch(Exception e) {  
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                bRet = false;
            }
        }
        
        return bRet;
    }
    
    /**
     * Request counterpart of isShareExist, counting rows with IsShare = 0.
     */
    public synchronized boolean isRequestExist(String aRequestID) {
        boolean bRet = false;
         
        if ( aRequestID != null && !aRequestID.isEmpty() ) {
            String[] projection = {"COUNT(*)"};
            String Slectin = KEY_SHARE_REQUEST_ID + " = ? AND " + KEY_ISSHARE + " = 0";
            Cursor c = null;
            
            try {
                c = mContentResolver.query(TABLE_NAME, projection, Slectin, new String[] {aRequestID}, null, null, null);
                if ( c == null ) {
                    bRet = false;
                } else {
                    c.moveToNext();
                    int iCount = c.getInt(0);
                    if ( iCount !=0 ) {
                        c.close();
                        bRet = true;
                    } else {
                        c.close();
                        bRet = false;
                    }
                }
            } catch(Exception e) {  
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                if ( c != null ) {
                    c.close();
                }
                bRet = false;
            }
        }
        
        return bRet;
    }

    /**
     * Encodes booleans for the integer flag columns.
     */
    private int BtoI(boolean bValue) {
        return bValue ? 1 : 0;
    }
    
    /**
     * Any non-zero value counts as true, so a stored 2 would read as true just like 1.
     */
    private boolean ItoB(int iValue) {
        return iValue != 0 ? true : false;
    }

    /**
     * The WHERE clause "1" matches every row, so this empties the table of both shares and
     * requests.
     */
    public void ClearDB() {
        mContentResolver.delete(TABLE_NAME, "1", null);
    }
    
    /**
     * Counts top-level, live, shown shares. Types that include "update location" also require no
     * arrival time, and types that include "with request" exclude shares without child requests.
     * For example, 4 matching shares where one has no requests yields 3. It returns -1 on failure.
     */
    public synchronized int GetCountOfActivatedShares(ItemsManager.GET_ACTIVATED_SHARE_TYPE aType) {
        int iCount = -1;
        String Slectin = KEY_PARENTID + " IS NULL AND " + KEY_ISSHARE + " = 1" + " AND " + KEY_ISHISTORY + " = 0" + 
                " AND " + KEY_ISSHOW + " = 1";
        
        if ( aType == ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_UPDATELOC ||
             aType == ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ_AND_UPDATELOC ) {
            Slectin = Slectin + " AND " + KEY_ARRIVEDESTTIME + " IS NULL";
        }

        // Only the id column is fetched, since the count comes from getCount and the ids are
        // needed only for the child-request check.
        String[] projection = {KEY_SHARE_REQUEST_ID};
        Cursor c = null;
        
        try {
            c = mContentResolver.query(TABLE_NAME, projection, Slectin, null, null, null, null);
            if ( c != null ) {
                iCount = c.getCount();
                if ( aType == ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ || 
                     aType == ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ_AND_UPDATELOC ) {
                    List<String> lstShareID = new ArrayList<String>();
                    // The ids are copied out so that the cursor can be closed before the per-share
                    // count queries run.
                    while ( c.moveToNext() ) {
                        String strShareID = c.getString(c.getColumnIndex(KEY_SHARE_REQUEST_ID));
                        lstShareID.add(strShareID);
                    } 
                    c.close();
                    
                    for ( String curShareID : lstShareID ) {
                        // A failed count returns -1, which is treated like zero children, so that
                        // share is also subtracted from the total.
                        if ( GetCountOfChildRequestFromShare(curShareID) <= 0 ) {
                            iCount--;
                        }
                    }
                } else {
                    c.close();
                }
            }
        } catch(Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            if ( c != null ) {
                c.close();
            }
            iCount = -1;
        }
        
        return iCount;
    }

}
