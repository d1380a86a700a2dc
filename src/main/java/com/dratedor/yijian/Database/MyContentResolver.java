package com.dratedor.yijian.Database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Table access for the *DB classes through MyContentProvider: each table is the path
 * content://com.dratedor.provider.myprovider/<table>.
 */
public class MyContentResolver {

	public static final String AUTHORITY = "com.dratedor.provider.myprovider";

	private final Context mCtx;
	private ContentResolver mContentResolver = null;

	public MyContentResolver(Context ctx) {
		mCtx = ctx;
		mContentResolver = ctx.getContentResolver();
	}

	public Context getContext() {
		return mCtx;
	}

	private Uri GetTableUri(String strTableName) {
		return Uri.parse("content://" + AUTHORITY + "/" + strTableName);
	}

	/**
	 * The provider takes no group by or having clause; callers pass null for both.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * The provider hands the sort order to SQLite as the text after ORDER BY, so a limit clause
	 * ("limit 1 offset 0") goes on its end.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		String strSortOrder = orderBy;
		if (limit != null && !limit.isEmpty()) {
			strSortOrder = (orderBy == null || orderBy.isEmpty() ? "_id" : orderBy) + " " + limit;
		}
		return mContentResolver.query(GetTableUri(table), columns, selection, selectionArgs, strSortOrder);
	}

	/**
	 * Returns the new row id, or -1 when nothing was inserted.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		Uri rowUri = mContentResolver.insert(GetTableUri(table), values);
		if (rowUri == null) {
			return -1;
		}
		return ContentUris.parseId(rowUri);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mContentResolver.update(GetTableUri(table), values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return mContentResolver.delete(GetTableUri(table), whereClause, whereArgs);
	}
}
