/*
 * Keeps saved locations in the StaticLoc table and maps them to and from StaticLocation objects
 * through a shared MyContentResolver. Each row is keyed by a unique text StaticLocID and also
 * carries a user ID. Each row also records the path of a cached image. The delete methods
 * therefore read the stored paths and remove those files via CacheImgManager before removing the
 * rows. Creation times are stored as fixed-width text in one date pattern, which keeps text
 * ordering chronological and must match the parser in GetLocPointFromCursor. The public instance
 * methods other than ClearDB are synchronized. They report failures as integer codes, false or
 * null after logging through the application's log printer, and the two cursor-returning queries
 * hand an open cursor to the caller to close.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.manager.CacheImgManager;
import com.dratedor.yijian.server.StaticLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StaticLocationDB {
    private static final String TAG = "StaticLocDB";
    
    public static final String TABLE_NAME = "StaticLoc";
    
    public static final String KEY_ROWID = "_id";
    /**
     * Declared unique and not null, which lets isStaticLocExist and the ID-based update, lookup
     * and delete methods address a single row.
     */
    public static final String KEY_STATICLOC_ID = "StaticLocID";
    public static final String KEY_USERID = "UserID";
    /**
     * A text column; values are written and parsed with the same "yyyy-MM-dd HH:mm:ss SSS"
     * pattern, whose zero-padded fields make descending text order newest first for four-digit
     * years.
     */
    public static final String KEY_CREATETIME = "CreateTime";
    /**
     * Latitude and longitude sit in text columns and are read back with getDouble, which relies on
     * SQLite converting the stored text to a number.
     */
    public static final String KEY_GEOPTLAT = "GeoPtLat";
    public static final String KEY_GEOPTLON = "GeoPtLon";
    public static final String KEY_DESTNAME = "DestName";
    public static final String KEY_LOC_IMGPATH = "LocImgPath";
    public static final String KEY_DISTANCE_TO_DES = "DistanceToDes";
    
    private final Context mCtx;
    private MainApplication mApp = null;
    private MyContentResolver mContentResolver = null;       // 内容解析 对象类

    /*
     * 构造函数
     */
    public StaticLocationDB(MyContentResolver cr) {
        // The context is kept for CacheImgManager when image files are deleted; its application
        // context must be a MainApplication or the cast throws ClassCastException.
        mContentResolver = cr;
        mCtx = mContentResolver.getContext();
        mApp = (MainApplication) mCtx.getApplicationContext();
    }
    
    public static void CreateTableIfNotExist(MyDBAdapter db) {
        String strTableCreate = "create table " + TABLE_NAME 
                + " (" + KEY_ROWID + " integer primary key autoincrement, " 
                + KEY_STATICLOC_ID + " text unique not null, "
                + KEY_USERID + " text, "
                + KEY_GEOPTLAT + " text, "
                + KEY_GEOPTLON + " text, "
                + KEY_DESTNAME + " text, "
                + KEY_LOC_IMGPATH + " text, "
                + KEY_DISTANCE_TO_DES + " integer, "   // distanceToDes
                + KEY_CREATETIME + " text);";  // createTime
  
        // Table creation needs an open database, so a closed adapter is opened first.
        if ( !db.isOpened() ) {
            // 若DB关闭了，就重新调用open打开DB实例
            db.openDB();            
        }  
        
        // 创建table
        db.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
    }
    
    /*
     * SQLLiteDB 添加
     * 向DB中添加记录
     * return: -1 DB操作错 0 添加成功或已存在
     */
    public synchronized int AddOneStaticLoc(StaticLocation mHandledLoc) {
        int nResultCode = 0;
 
        // An existing ID makes the method return 0 without writing, so a repeated add neither
        // fails nor refreshes the stored values. If the check itself fails it reports false and
        // the insert is tried anyway, where a duplicate would meet the unique constraint on
        // StaticLocID.
        boolean bEventExist = isStaticLocExist(mHandledLoc.mStaticLocID);
        if ( !bEventExist ) {
            // 未存在此地点，那么向DB中添加记录
            // 为StaticLoc生成记录
            ContentValues cv = new ContentValues();
            cv.put(KEY_STATICLOC_ID, mHandledLoc.mStaticLocID);
            cv.put(KEY_USERID, mHandledLoc.mUser.mUserID);
            
            // This pattern has to stay identical to the one in GetLocPointFromCursor, or stored
            // times stop parsing and those rows fail to load.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
            cv.put(KEY_CREATETIME, f.format(mHandledLoc.mCreateTime));
            
            // 添加: loc pt info
            cv.put(KEY_GEOPTLAT, mHandledLoc.mDestPt.dGeoPtLat);
            cv.put(KEY_GEOPTLON, mHandledLoc.mDestPt.dGeoPtLon);
            
            cv.put(KEY_DESTNAME, mHandledLoc.mDestName);
            cv.put(KEY_LOC_IMGPATH, mHandledLoc.mStrImgPath);
            cv.put(KEY_DISTANCE_TO_DES, mHandledLoc.mDistanceToDes);
            // 向DB中添加此新生成的record
            try {
                // Either a -1 row id or an exception from the insert yields -1.
                if ( mContentResolver.insert(TABLE_NAME, null, cv) == -1 ) {
                    nResultCode = -1;
                }
            } catch (Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
                nResultCode = -1;
            }
        }
         
        return nResultCode;
    }
    
    /*
     * 查询 是否DB存在此 LocID
     * return:  true  DB存在    false DB不存在或出错
     */
    public synchronized boolean isStaticLocExist(String strLocID) {
        Cursor cursor = null;
        // Null or empty IDs are answered with false without querying.
        if ( strLocID == null || strLocID.isEmpty() ) {
            return false;
        }    
        int nCount = 0;
        // The COUNT(*) projection returns a single row holding the number of matches, so moving
        // onto that row and reading column 0 gives the count, e.g. 1 for a stored ID and 0
        // otherwise.
        String[] strProjection = new String[] {"COUNT(*)"};
        String strSelection = KEY_STATICLOC_ID + " = ?";
        
        try {
           cursor = mContentResolver.query(TABLE_NAME, strProjection, strSelection, new String[] {strLocID}, null, null, null);
                        
            // A null cursor also yields false, so callers cannot tell a DB error from a missing
            // ID.
            if ( null == cursor ) {
                 // DB出错
                return false;
            } else {
                cursor.moveToNext();
                nCount = cursor.getInt(0);
                if ( nCount != 0 ) {
                    cursor.close();
                    cursor = null;
                    return true;
                } else {
                    // 不存在
                    cursor.close();
                    cursor = null;
                    return false;
                }
            } 
        } catch (Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            if ( null != cursor ) {
                cursor.close();
                cursor =null;
            } 
            return false;
        }            
    }  

    
     /*
      * SQLLiteDB 修改
      * return: -1 DB 错误    0 成功
      */
     public synchronized int UpdateOneImgPathToStaticLoc(String strLocID, String strImgPath) {
         int nResultCode = 0;
         
         // 1. 生成要更新的值
         ContentValues cv = new ContentValues();
         cv.put(KEY_LOC_IMGPATH, strImgPath);
         
         // 2. 按StaticLocID 更新对应记录
         String strSelectionToUpdate = KEY_STATICLOC_ID + " = ?";
         
         try {
             // String.valueOf turns a null ID into the text "null", so a non-null value is always
             // bound; an ID that matches no row still returns 0 because the update count is not
             // checked.
             mContentResolver.update(TABLE_NAME, cv, strSelectionToUpdate, new String[] {String.valueOf(strLocID)});
         } catch (Exception e) {
             mApp.mLogPrinter.E(TAG, e);
             e.printStackTrace();
             nResultCode = -1;
         }         
         
         return nResultCode;
     }     
     
     
     /*
      * SQLLiteDB 修改 更新到目的地的距离
      * return: -1 DB 错误    0 成功
      */
     public synchronized int UpdateOneDistanceToStaticLoc(StaticLocation itemToUpdate) {
         int nResultCode = 0;
         
         // 1. 生成要更新的值
         ContentValues cv = new ContentValues();
         // Only DistanceToDes changes; the row is found by the item's StaticLocID, and all other
         // columns keep their values.
         cv.put(KEY_DISTANCE_TO_DES, itemToUpdate.mDistanceToDes);
         
         // 2. 按StaticLocID 更新对应记录
         String strSelectionToUpdate = KEY_STATICLOC_ID + " = ?";
         
         try {
             mContentResolver.update(TABLE_NAME, cv, strSelectionToUpdate, new String[] {String.valueOf(itemToUpdate.mStaticLocID)});
         } catch (Exception e) {
             mApp.mLogPrinter.E(TAG, e);
             e.printStackTrace();
             nResultCode = -1;
         }         
         
         return nResultCode;
     } 
     
    
    /*
     * SQLLiteDB 删除
     * 删除DB记录
     * return: -1 DB操作错  0 删除成功  3 给定参数错
     */
    public synchronized int DeleteOneStaticLoc(String strLocID) {
        int nResultCode = 0;
        if ( strLocID == null || strLocID.isEmpty() ) {
            return 3;
        } 
        // 1. 先删掉对应的图像文件
        StaticLocation mHandledLoc = new StaticLocation();
        // The image path is known only from the stored row, so the row is read before it is
        // deleted. If the lookup does not return 0 (not found or error), no file is deleted, but
        // the row delete is still attempted.
        int nTmpResult  = GetLocPointFromLocID(strLocID, mHandledLoc);
        if ( nTmpResult ==0 ) {
            CacheImgManager.DeleteCacheImg(mCtx, mHandledLoc.mStrImgPath);
        }
 
        //2. 删除DB中对应记录
        String strSelectionToDel = KEY_STATICLOC_ID + " = ?";
        try {
            // Deleting an ID with no row still returns 0.
            mContentResolver.delete(TABLE_NAME, strSelectionToDel, new String[] {strLocID});
        } catch (Exception e) {
            mApp.mLogPrinter.E(TAG, e);
            e.printStackTrace();
            nResultCode = -1;
        }
        
        return nResultCode;
    }
    
    
    /*
     * SQLLiteDB 删除 所有此UserID地点
     * 删除DB记录
     * return: -1 DB操作错  0 删除成功  3 给定参数错
     */
    public synchronized int DeleteStaticLocsBasedOnUserID(String strUserID) {
        int nResultCode = 0;
        if ( strUserID == null || strUserID.isEmpty() ) {
            return 3;
        }
        
        // Image paths are read from the user's rows before those rows are deleted, because
        // afterwards the paths could no longer be read; the catch block closes the cursor if the
        // loop throws.
        Cursor cursor = null;
        try {
            // 1. 先删掉对应的图像文件
           cursor = GetLocPointsBasedOnUserID(strUserID);
            if ( cursor != null) {
                while( cursor.moveToNext() ) {
                    String strImgPath = cursor.getString(cursor.getColumnIndex(KEY_LOC_IMGPATH));
                    CacheImgManager.DeleteCacheImg(mCtx, strImgPath);
                }
                cursor.close();
                cursor = null;
            }

            
            //2. 删除DB中对应记录
            String strSelectionToDel = KEY_USERID + " = ?";           
            // Any exception in the image loop or in this delete gives -1; image files removed
            // before it are not restored.
            mContentResolver.delete(TABLE_NAME, strSelectionToDel, new String[] {strUserID});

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
    
    
    /*
     * 从DB中取所有地点
     * return:       null 未找到      否则 找到的LocPt 
     */
    public synchronized Cursor GetAllLocPoints() {
        Cursor cursor = null;
        
        // 按创建时间从最晚到最老的顺序取出
        String strOrderBy = KEY_CREATETIME + " DESC";
        // There is no try block here, so resolver exceptions reach the caller, and the caller must
        // close the returned cursor.
        cursor = mContentResolver.query(TABLE_NAME, null, null, null, null, null, strOrderBy);
                        
        return cursor;
    }  
    
    
    /*
     * 从DB中取此用户所有地点
     * return:       null 未找到      否则 找到的LocPt 
     */
    public synchronized Cursor GetLocPointsBasedOnUserID(String strUserID) {
        Cursor cursor = null;
        // Null or empty user IDs return null without querying.
        if ( strUserID == null || strUserID.isEmpty() ) {
            return cursor;
        }    
        
        String strSelection = KEY_USERID + " = ?";
        // 按创建时间从最晚到最老的顺序取出
        String strOrderBy = KEY_CREATETIME + " DESC";
        cursor = mContentResolver.query(TABLE_NAME, null, strSelection, new String[] {strUserID}, null, null, strOrderBy);
                        
        return cursor;
    }  
    
    
    /*
    * 取得一个指定Location
    * return: 3 给定参数错  -1 DB操作错  5 未找到  0 成功取得LocItem 里面的数据
    */
   public synchronized int GetLocPointFromLocID(String strLocID, StaticLocation mPtOut) {
       int nResultCode = 0;
       
       if ( strLocID == null || strLocID.isEmpty() || mPtOut == null ) {
           nResultCode = 3;
           return nResultCode;
       } 
       String strSelection = KEY_STATICLOC_ID + " = ?";
       
       Cursor cursor = null;
       try {
           cursor = mContentResolver.query(TABLE_NAME, null, strSelection, new String[] {strLocID}, null, null, null);
          if ( cursor != null) {
              // Zero rows gives 5 (not found), more than one row is treated as a DB error (-1),
              // and only exactly one row is converted.
              if ( cursor.getCount() != 1) {
                  if ( cursor.getCount() == 0 ) {
                      nResultCode = 5;
                  } else {
                      nResultCode = -1;
                  }
                  cursor.close();
                  cursor = null;
              } else {
                  // Moves onto the single row before conversion; the result code is whatever
                  // GetLocPointFromCursor returns.
                  cursor.moveToNext();
                  nResultCode = GetLocPointFromCursor(cursor, mPtOut);
                  cursor.close();
                  cursor = null;
              }

          } else {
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
     * Copies the cursor's current row into locOutput. Returns 0 on success, 3 for a null argument,
     * and -1 when the time fails to parse or a column read throws. Because mUser and mDestPt
     * fields are assigned directly, locOutput must hold non-null objects there, or the
     * NullPointerException is caught and -1 returned.
     */
    private int GetLocPointFromCursor(Cursor cursor, StaticLocation locOutput) {
        int nResultCode = -1;
        
        if ( locOutput == null || cursor == null) {
            nResultCode = 3;
        } else {
            try {
                // 从条目中提取变量值，并将它们存储到 StaticLoc
                locOutput.mStaticLocID = cursor.getString(cursor.getColumnIndex(KEY_STATICLOC_ID));
                locOutput.mUser.mUserID = cursor.getString(cursor.getColumnIndex(KEY_USERID));
                
                // 创建时间
                String strCreateTime = cursor.getString(cursor.getColumnIndex(KEY_CREATETIME));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
                // mCreateTime is preset to now, so if parsing fails it keeps the current time
                // while the early return leaves destination, name, distance and image path unset.
                locOutput.mCreateTime = new Date();
                try {
                    locOutput.mCreateTime = f.parse(strCreateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return nResultCode;
                } 
                // 目的点坐标
                locOutput.mDestPt.dGeoPtLat = cursor.getDouble(cursor.getColumnIndex(KEY_GEOPTLAT));
                locOutput.mDestPt.dGeoPtLon = cursor.getDouble(cursor.getColumnIndex(KEY_GEOPTLON));
                locOutput.mDestName = cursor.getString(cursor.getColumnIndex(KEY_DESTNAME));
                // DistanceToDes is read as a long from its integer column.
                locOutput.mDistanceToDes = cursor.getLong(cursor.getColumnIndex(KEY_DISTANCE_TO_DES));
                locOutput.mStrImgPath = cursor.getString(cursor.getColumnIndex(KEY_LOC_IMGPATH));
                
                // 成功提取变量
                nResultCode = 0;
            } catch(Exception e) {
                mApp.mLogPrinter.E(TAG, e);
                e.printStackTrace();
            } 
        }
        
        return nResultCode;
    }     
    
    private int BtoI(boolean b) {
        return ( b ? 1 : 0 );
    }
    private boolean ItoB(int i) {
        return ( i!= 0 );
    }
    
    // 清空 "StaticLoc" 表中所有记录
    public void ClearDB() {
        // The WHERE clause "1" is true for every row, so all rows are removed; cached image files
        // are not touched.
        String strSelectionToDel = "1";
        mContentResolver.delete(TABLE_NAME, strSelectionToDel, null);
    }
}
