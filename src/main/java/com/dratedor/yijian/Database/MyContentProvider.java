/*
 * Serves the app's SQLite tables through a content-provider interface. onCreate opens the database
 * through MyDBAdapter and registers thirteen path codes, and getTabelName turns an incoming Uri
 * back into its table name for every query, insert, delete and update. Each of those calls does
 * nothing, returning null or -1, when the Uri has no matching path or the database handle is null.
 * MyDBUpgradeListener is handed to the adapter so that a database version change also updates
 * account, cache, configuration and notify-status files.
 */
package com.dratedor.yijian.Database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyConfigurationFile;
import com.dratedor.yijian.MyLocalAccount;
import com.dratedor.yijian.UserLocNotifyStatusFile;

/**
 * Maps fixed paths under the authority com.dratedor.provider.myprovider to table names and forwards
 * each call straight to the database.
 */
public class MyContentProvider extends ContentProvider {

	MyDBAdapter mMyDBAdapter;
	/**
	 * Cached from the adapter right after opening, so it stays null if opening does not set mDb,
	 * and every operation then falls back to its null or -1 result.
	 */
	MySQLiteDatabase mMySqLiteDatabase;
	public static final String TAG = "MyContentProvider";
	/**
	 * Path codes 1 to 13 must agree with the switch in getTabelName; a path added here but not
	 * there resolves to no table.
	 */
	public UriMatcher mMatcher;
	
	@Override
	public boolean onCreate() 
	{
		// The upgrade listener is passed in at construction, so version migration can run as part
		// of the openDB call below.
		mMyDBAdapter = new MyDBAdapter(getContext(), new MyDBUpgradeListener());
		mMyDBAdapter.openDB();
		mMySqLiteDatabase = mMyDBAdapter.mDb;
			
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"ChattingHistory", 1);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"DebugInfo", 2);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"Items", 3);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"LocationPoints", 4);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				MarkedPtDB.TABLE_NAME, 5);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"MyLocation", 6);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"MyLocationOfCell", 7);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"StaticLoc", 8);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"UnprocessedItems", 9);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"Users", 10);

		mMatcher.addURI("com.dratedor.provider.myprovider",
				"User_Setting", 11);
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"MyTracks", 12);
		
		mMatcher.addURI("com.dratedor.provider.myprovider",
				"User_CaredPt", 13);
		
		return false;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * Returns null for any Uri whose authority or path is not registered, for example one with an
	 * extra row-ID segment, which the callers treat as an unknown table.
	 */
	String getTabelName(Uri uri)
	{
		String uriPathSegment = null;
		int iMatch = mMatcher.match(uri);
		switch (iMatch)
		{
		case 1:
			uriPathSegment = "ChattingHistory";
			break;
		case 2:
			uriPathSegment = "DebugInfo";
			break;
		case 3:
			uriPathSegment = "Items";
			break;
		case 4:
			uriPathSegment = "LocationPoints";
			break;
		case 5:
			uriPathSegment = MarkedPtDB.TABLE_NAME;
			break;
		case 6:
			uriPathSegment = "MyLocation";
			break;
		case 7:
			uriPathSegment = "MyLocationOfCell";
			break;
		case 8:
			uriPathSegment = "StaticLoc";
			break;
		case 9:
			uriPathSegment = "UnprocessedItems";
			break;
		case 10:
			uriPathSegment = "Users";
			break;
		case 11:
			uriPathSegment = "User_Setting";
			break;
		case 12:
			uriPathSegment = "MyTracks";
			break;
		case 13:
			uriPathSegment = "User_CaredPt";
			break;
		default:
			uriPathSegment = null;
		}
		
		return uriPathSegment;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String strTableName = getTabelName(uri);
		Cursor cursor = null;
		if(strTableName != null && mMySqLiteDatabase != null)
		{
			cursor =
				mMySqLiteDatabase.query(strTableName, 
						projection, selection, selectionArgs, 
						null, null, sortOrder);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		// Stays null when the insert fails, since -1 is the database's failure value; otherwise
		// the row ID is appended, so a new row 7 in Users yields the Users Uri followed by /7.
		Uri rowUri = null;
		String strTableName = getTabelName(uri);
		
		if(strTableName != null && mMySqLiteDatabase != null)
		{
			long rowID = mMySqLiteDatabase.insert(strTableName, null, values);
			
			if(rowID!=-1){
				rowUri = ContentUris.withAppendedId(uri, rowID);
			}
		}
		
		return rowUri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// -1 can't be confused with a real count, so a caller can tell an unknown table from a
		// delete that matched no rows.
		int ret = -1;
		String strTableName = getTabelName(uri);
		
		if(strTableName != null && mMySqLiteDatabase != null)
		{
			ret = mMySqLiteDatabase.delete(strTableName, selection, selectionArgs);
		}
		return ret ;
	}

	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int iRet = -1;
		
		String strTableName = getTabelName(uri);
		
		if(strTableName != null && mMySqLiteDatabase != null)
		{
			iRet = mMySqLiteDatabase.update(strTableName, values	, selection, selectionArgs);
		}
		
		return iRet;
	} 	
       
	
	/**
	 * Called by MyDBAdapter with an error code and the old and new schema versions; it does
	 * nothing unless the code is 0.
	 */
	public class MyDBUpgradeListener implements MyDBAdapter.DBUpgradeListener
	{
		@Override
		public void onUpgradeDB(int errorCode,int oldVersion, int newVersion) 
		{
			if(errorCode == 0)
			{
				MainApplication app = (MainApplication) getContext().getApplicationContext();
				// Sets the application flag before the file migrations run, then upgrades the
				// local account, cache file, configuration file and notify-status file in that
				// order, each with the same version pair.
				app.mIsNeedUpgrade = true;
				
				MyLocalAccount localAccount = new MyLocalAccount();
				localAccount.Upgrade(app, oldVersion,newVersion); 

				CacheFile.UpdateGrade(app, oldVersion, newVersion);

				MyConfigurationFile.UpdateGrade(app, oldVersion, newVersion);

				UserLocNotifyStatusFile.UpdateGrade(app, oldVersion, newVersion);
			}
		}
	}
}
