/*
 * Appends tagged debug text to its own table, stamping each row with the current time as
 * fixed-width text, and later deletes rows older than a given deadline. Because each timestamp is
 * written with the same zero-padded pattern, plain text comparison in SQL orders the rows by time,
 * which is what the pruning relies on. The constructor takes both the context and the application
 * object from the resolver it is given.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;

import com.dratedor.yijian.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugInfoDB
{
	public static final String TABLE_NAME = "DebugInfo";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DEBUGINFO = "DebugInfo";
	public static final String KEY_TIME="Time";
	public static final String KEY_TAG="Tag";
	
	private static final String TAG = "DebugInfoDB";
	
	private MyContentResolver mContentResolver = null;
	
	private final Context mCtx;
	
	private MainApplication mApp;
	
	/**
	 * The resolver must not be null, since its context is read right away.
	 */
	public DebugInfoDB(MyContentResolver contentResolver)
	{
		mContentResolver = contentResolver;
		mCtx=contentResolver.getContext();
		mApp=(MainApplication)mCtx.getApplicationContext();
	}
	
	public static void CreateTableIfNotExist(MyDBAdapter dbAdapter)
	{
		String strTableCreate = "create table "+TABLE_NAME+" ("
		+KEY_ROWID+" integer primary key autoincrement, "
		+KEY_TIME+" text not null, "
		+KEY_TAG+" text, "
		+KEY_DEBUGINFO+" text); ";
		if(!dbAdapter.isOpened())
		{
			dbAdapter.openDB();
		}
		dbAdapter.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
	}

	
	/**
	 * <li>1.Return 0 if success, -1 if failed, 3 if the tag or the info is empty.
	 */
	public synchronized int P(String TAG,String strDebugInfo)
	{
		// Both checks return 3 before any database work, so empty entries are never stored.
		if(TAG==null || TAG.isEmpty())
		{
			return 3;
		}
		if(strDebugInfo==null || strDebugInfo.isEmpty())
		{
			return 3;
		}
		ContentValues initialValues = new ContentValues();
		// The same pattern has to be used in DeleteOldDebugInfos, or text comparison of times
		// stops matching time order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		initialValues.put(KEY_TIME, sdf.format(new Date()));
		initialValues.put(KEY_TAG, TAG);
		initialValues.put(KEY_DEBUGINFO, strDebugInfo);
		
		long lRetRow;
		try
		{
			lRetRow = mContentResolver.insert(TABLE_NAME, null, initialValues);
			
		}
		catch(Exception ex)
		{
			mApp.mLogPrinter.E("DebugInfoDB", ex);
			ex.printStackTrace();
			return -1;
		}
	    if (lRetRow == -1)
	    {
	    	return -1;
	    }
		return 0;
	}
	
	/**
	 * Deletes rows whose Time text sorts before the formatted deadline. It returns 0 when the
	 * delete ran and -1 when it threw, and never the number of rows removed.
	 */
	public synchronized int DeleteOldDebugInfos(Date deadLine)
	{
		int iRet = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
		String strExpireTime=sdf.format(deadLine);
		String whereClause;
		whereClause = KEY_TIME+" <'"+strExpireTime+"'";
		try
		{
			mContentResolver.delete(TABLE_NAME, whereClause, null);
			iRet = 0;
		}
		catch(Exception ex)
		{
			mApp.mLogPrinter.E("DebugInfoDB", ex);
			ex.printStackTrace();
			iRet = -1;
		}
		return iRet;
	}

	private int BtoI(boolean b) {
		return (b) ? 1 : 0;
	}

	private boolean ItoB(int i) {
		return (i != 0) ? true : false;
	}

	/**
	 * Removes every row with no locking or exception handling.
	 */
	public void ClearDB() {
		
		mContentResolver.delete(TABLE_NAME, "1", null);
	}	
	
}
