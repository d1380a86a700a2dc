/*
 * Stores recorded tracks as rows of the MyTracks table and maps them to and from MyTrack objects
 * through a shared MyContentResolver. CreateTableIfNotExist prepares the table on an adapter,
 * opening the adapter first if needed. The synchronized instance methods then add, update, delete
 * and query rows, and calls on one instance run one at a time. Times are kept as epoch
 * milliseconds, with 0 in EndTime standing for no end time. Every read path passes each row
 * through GetMyTrackFromCursor, so the row-to-object mapping lives in one place. Errors are logged
 * through the application's log printer and reported as integer codes or a null result rather than
 * thrown.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.mymap.MyTrack;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTrackDB {
    private static final String TAG = "MyTrackDB";
    
    public static final String TABLE_NAME = "MyTracks";
    
    /**
     * The autoincrement primary key; after an insert its value becomes MyTrack.id, and it is the
     * key used by update, delete and GetOneMyTrack.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "Name";
    public static final String KEY_CREATETIME = "CreateTime";
    public static final String KEY_EXPIRETIME = "ExpireTime";
    /**
     * Holds epoch milliseconds, or 0 when the track has no end time; readers turn 0 back into a
     * null Date.
     */
    public static final String KEY_ENDTIME = "EndTime";
    public static final String KEY_BEALIVE = "BeAlive";
    
    private Context mCtx = null;
    private MainApplication mApp = null;
    private MyContentResolver mContentResolver = null;
    
    /**
     * The context comes from the resolver, and its application context must be a MainApplication
     * or the cast throws ClassCastException; mApp is used here only for its log printer.
     */
    public MyTrackDB(MyContentResolver cr) {
        mContentResolver = cr;
        mCtx = mContentResolver.getContext();
        mApp = (MainApplication) mCtx.getApplicationContext();
    }
    
    public static void CreateTableIfNotExist(MyDBAdapter db) {
        String strTableCreate = "create table " + TABLE_NAME 
                + " (" + KEY_ROWID + " integer primary key autoincrement, " 
                + KEY_NAME + " text, "
                + KEY_CREATETIME + " integer(64), "
                + KEY_EXPIRETIME + " integer, "       // expiretime
                + KEY_ENDTIME + " integer, "  // endTime
                + KEY_BEALIVE + " integer);";  // beAlive
  
        // The create statement can only run on an open database, so a closed adapter is reopened
        // before the table is created.
        if ( !db.isOpened() ) {
            // 若DB关闭了，就重新调用open打开DB实例
            db.openDB();            
        }  
        
        // 创建table
        db.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
    }
    
    /*
     * 添加一条新轨迹 到DB中，并将DB分配的id存入track
     * return: -1 DB操作错  0 添加track成功
     */
    public synchronized int AddOneMyTrack(MyTrack track) {
        // Starts at -1, so only a successful insert that yields a real row id changes the result
        // to 0; an exception or a -1 id both leave it at -1.
        int nResultCode = -1;
 
        //1. 为新track生成DB record
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME, track.name);
        cv.put(KEY_CREATETIME, track.createTime.getTime());
        cv.put(KEY_EXPIRETIME, track.expireTime);
        cv.put(KEY_BEALIVE, track.bAlive);        
        // A null endTime is written as 0, the same sentinel GetMyTrackFromCursor maps back to
        // null.
        if ( track.endTime != null ) {
            cv.put(KEY_ENDTIME, track.endTime.getTime());
        } else {
            cv.put(KEY_ENDTIME, 0);            
        }        
        
        //2. 向DB中添加此新生成的record
        try {
            long dbTrackId= mContentResolver.insert(TABLE_NAME, null, cv);
            // An insert result of -1 marks failure; any other value is the new row id, written
            // back into the track so later updates and deletes can find the row.
            if ( dbTrackId!= -1 ) { // 操作成功
                track.id = dbTrackId;   
                nResultCode = 0;
            }
        } catch (Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
        }
        
        return nResultCode;
    }
    
    
    /*
     * 更新老轨迹 在DB中条目
     * return: -1 DB操作错  0 更新track成功  3 给定参数为空
     */
    public synchronized int UpdateOneMyTrack(MyTrack track) {
        // Starts at 0, so an update that matches no row (for example an id never inserted) still
        // reports success; only an exception gives -1.
        int nResultCode = 0;


        if ( track == null ) {
            nResultCode = 3; 
        } else {
            //1. 获得更新到DB中的内容
            ContentValues cv = new ContentValues();
        
            cv.put(KEY_NAME, track.name);
            cv.put(KEY_CREATETIME, track.createTime.getTime());
            cv.put(KEY_EXPIRETIME, track.expireTime);
            
            // BeAlive is written explicitly as 1 or 0 because readers treat only the value 1 as
            // alive.
            if ( track.bAlive == true ) {
                cv.put(KEY_BEALIVE, 1);
            } else {
                cv.put(KEY_BEALIVE, 0);
            }
            if ( track.endTime != null ) {
                cv.put(KEY_ENDTIME, track.endTime.getTime());
            } else {
                cv.put(KEY_ENDTIME, 0);
            }

            //2. 更新DB记录
            String strSelection = KEY_ROWID + " = " + track.id;
            try {
                mContentResolver.update(TABLE_NAME, cv, strSelection, null);    
            } catch (Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                nResultCode = -1;
            }  
        }
  
        return nResultCode;
    }
    
    
    /*
     * 删除一条老轨迹 从DB中条目
     * return: -1 DB操作错  0 删除track成功 
     */
    public synchronized int DeleteOneMyTrack(long dbtrackID) {
        // Deleting an id that has no row still returns 0; only an exception is reported as -1.
        int nResultCode = 0;

        // 删除DB记录
        String strSelectionToDelReq = KEY_ROWID + " = " + dbtrackID;
        try {
            mContentResolver.delete(TABLE_NAME, strSelectionToDelReq, null);  
        } catch (Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            nResultCode = -1;
        }
 
        return nResultCode;
    }
    
    
    /*
     * 获得当前仍在进行中的轨迹
     * return:           轨迹      null 未找到或出错      
     */
    public synchronized MyTrack GetCurMyTrack() {
        MyTrack savedTrack = null;
        
        // 查询未结束且仍处于活动状态的轨迹
        Date curDate = new Date();
        // Matches only rows still marked alive whose EndTime is later than now, e.g. EndTime 1000
        // ms ahead of now with BeAlive 1; a row with EndTime 0 never matches because 0 is below
        // any current time.
        String strSelection = KEY_ENDTIME + " > " + curDate.getTime() + " AND " + KEY_BEALIVE + " ==1";
        Cursor cursor = null;
 
        try {
             cursor = mContentResolver.query(TABLE_NAME, null, strSelection, null, null, null, null);
                        
            if ( null != cursor ) {
                // The query has no ordering, so the first row that converts cleanly is returned
                // and any further matches are ignored; rows that fail conversion are skipped.
                while ( cursor.moveToNext() ) {
                    // 从条目中提取变量值，并存储成 MyTrack
                    MyTrack myTrack = new MyTrack();
                    if ( 0 == GetMyTrackFromCursor(cursor, myTrack) ) {
                        savedTrack = myTrack;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            savedTrack = null;
        } finally {
            // Closing in finally releases the cursor on the found, not-found and exception paths
            // alike.
            if ( null != cursor ) {
                cursor.close();
                cursor = null;
            }
        }
        
        return savedTrack;
    }    
    
    
    /*
     * 按DB id 获得一条轨迹
     * return:           轨迹      null 未找到或出错      
     */
    public synchronized MyTrack GetOneMyTrack(long dbTrackId) {
        MyTrack savedTrack = null;
        
        // Selecting on the primary key means at most one row can match.
        String strSelection = KEY_ROWID + " = " + dbTrackId;
        Cursor cursor = null;
 
        try {
             cursor = mContentResolver.query(TABLE_NAME, null, strSelection, null, null, null, null);
                        
            if ( null != cursor ) {
                while ( cursor.moveToNext() ) {
                    // 从条目中提取变量值，并存储成 MyTrack
                    MyTrack myTrack = new MyTrack();
                    if ( 0 == GetMyTrackFromCursor(cursor, myTrack) ) {
                        savedTrack = myTrack;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            savedTrack = null;
        } finally {
            if ( null != cursor ) {
                cursor.close();
                cursor = null;
            }
        }
        
        return savedTrack;
    }
    
    /*
     * 获得所有轨迹 放入List
     * return: -1 DB操作错 0 成功获得所有轨迹
     */
    public synchronized int GetMyTracks(List<MyTrack> trackList, boolean bHistoryOnly) {
        int nResultCode = 0;
        
        Date curDate = new Date();
        String strSelection = null;
        // With bHistoryOnly set, only finished tracks (BeAlive 0) are selected; otherwise the null
        // selection returns every row.
        if ( bHistoryOnly == true ) {
            strSelection = KEY_BEALIVE + " == 0";    // 仅已结束的轨迹
        }
        // Autoincrement ids grow with each insert, so descending id order lists the most recently
        // added track first.
        String strOrderBy = KEY_ROWID + " DESC"; // 按生成track的时间从最近到远排列
        
 
        Cursor cursor = null;        

        try {
            cursor = mContentResolver.query(TABLE_NAME, null, strSelection, null, null, null, strOrderBy);
            if ( null != cursor ) {
                if ( trackList == null ) {
                    trackList = new ArrayList<MyTrack>();
                }
                // Rows that fail conversion are left out without changing the result, so 0 means
                // the query ran, not that every row was read.
                while ( cursor.moveToNext() ) {
                    MyTrack myItem = new MyTrack();
                    // 从条目中提取变量值，并存储成 MyTrack
                    int nResult = GetMyTrackFromCursor(cursor, myItem);
                    if ( nResult == 0 ) {
                        trackList.add(myItem);
                    }
                }
                cursor.close();
                cursor = null;
            } else {
                // A null cursor from the resolver is treated as a DB error.
                nResultCode = -1;                
            }                
        } catch (Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            if ( null != cursor ) {
                cursor.close();
                cursor =null;
            }  
            nResultCode = -1;  
        }
        
        return nResultCode;
    }  

    /**
     * Fills myTrack from the cursor's current row, so callers must already have moved onto a row.
     * Returns 0 on success, 3 when either argument is null, or -1 if a column read throws; fields
     * set before an exception keep their new values.
     */
    private int GetMyTrackFromCursor(Cursor cursor, MyTrack myTrack) {
        int nResultCode = 0;
        
        if ( myTrack == null || cursor == null) {
            nResultCode = 3;
        } else {
            
            try {
                // 从条目中提取变量值，并将它们存储到 MyTrack
                myTrack.id = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
                myTrack.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
                // Only a stored 1 counts as alive; any other value reads back as false.
                myTrack.bAlive = cursor.getInt(cursor.getColumnIndex(KEY_BEALIVE)) == 1;

                long datetime = cursor.getLong(cursor.getColumnIndex(KEY_CREATETIME));
                myTrack.createTime = new Date(datetime);

                myTrack.expireTime = cursor.getInt(cursor.getColumnIndex(KEY_EXPIRETIME));
                datetime = cursor.getLong(cursor.getColumnIndex(KEY_ENDTIME));
                // 0 is the no-end-time sentinel written by add and update, so it maps back to null
                // instead of a Date at epoch zero.
                if ( datetime != 0 ) {
                    myTrack.endTime = new Date(datetime);
                } else {
                    myTrack.endTime = null;
                }
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                nResultCode = -1;
            } 
        }

        
        return nResultCode;
    }     
}
