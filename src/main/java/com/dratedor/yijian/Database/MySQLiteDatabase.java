package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The database that MyDBAdapter opens through its helper. MyContentProvider forwards every call
 * to it.
 */
public class MySQLiteDatabase {

	private SQLiteOpenHelper mDbHelper = null;
	private SQLiteDatabase mDb = null;
	private String mName;

	/**
	 * strName tags the log lines.
	 */
	public MySQLiteDatabase(Context ctx, SQLiteOpenHelper dbHelper, String strName) {
		mDbHelper = dbHelper;
		mName = strName;
	}

	/**
	 * Opening runs the helper's onUpgrade when the stored version is older.
	 */
	public synchronized boolean open() {
		if (isOpened()) {
			return true;
		}
		try {
			mDb = mDbHelper.getWritableDatabase();
		} catch (SQLException e) {
			Log.e(mName, "open failed", e);
			mDb = null;
			return false;
		}
		return true;
	}

	public synchronized void closeDB() {
		if (mDb != null) {
			mDbHelper.close();
			mDb = null;
		}
	}

	public synchronized boolean isOpened() {
		return mDb != null && mDb.isOpen();
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mDb.rawQuery(sql, selectionArgs);
	}

	public void execSQL(String sql) {
		mDb.execSQL(sql);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDb.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDb.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mDb.delete(table, whereClause, whereArgs);
	}
}
