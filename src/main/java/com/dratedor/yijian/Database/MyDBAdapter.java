/*
 * Wraps the app's SQLite database, opened through a helper under the name "HAW" at schema version
 * 21. The constructor builds the helper and a MySQLiteDatabase wrapper, stores the upgrade
 * listener, then asks each table class to create its table. Each of those calls comes back to
 * CreateTableIfNotExist here, which opens the database if needed, checks sqlite_master and runs
 * the CREATE statement only when the table is absent. When the stored version is older, the
 * helper's onUpgrade walks every version step in order and runs the matching migration, which
 * drops tables or adds columns, then notifies the listener. The ERR_* codes are the return values
 * the table classes use.
 */
package com.dratedor.yijian.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dratedor.yijian.MainApplication;

public class MyDBAdapter {
	// Return Code
	static final public int ERR_FAILED = -1;
	static final public int ERR_OK = 0;
	static final public int ERR_DB_OPEN = 2;
	static final public int ERR_WRONG_PARAMETER = 3;
	static final public int ERR_RECORD_EXIST = 4;
	static final public int ERR_RECORD_NO_EXIST = 5;

	private static final String TAG = "MyDBAdapter";
	private DatabaseHelper mDbHelper = null;
	/**
	 * Public so table classes can run queries on it directly; it wraps the helper below and is the
	 * only handle the adapter's own methods use.
	 */
	public MySQLiteDatabase mDb = null;
	private final Context mCtx;
	/**
	 * Raising this makes onUpgrade run on existing installs; each new step also needs a branch in
	 * the onUpgrade loop.
	 */
	private static final int DATABASE_VERSION = 21;
	/**
	 * Table names are appended straight after this prefix, so IF EXISTS keeps a drop from failing
	 * when a table was never created or is already gone.
	 */
	private static final String DELETE_TABLE_EXECUTE = "DROP TABLE IF EXISTS ";
	private MainApplication mApp = null;

	public MyDBAdapter(Context ctx, DBUpgradeListener dbUpgradeListener) {
		mCtx = ctx;
		this.mApp = (MainApplication) this.mCtx.getApplicationContext();
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mCtx);
		}
		mDb = new MySQLiteDatabase(mCtx, mDbHelper, "Database");
		// Stored before the table-creation calls below, because those calls may open the database,
		// and onUpgrade reads this field.
		mDbUpgradeListener = dbUpgradeListener;

		// Each call builds one CREATE statement and routes it through CreateTableIfNotExist, so a
		// table dropped by an upgrade step is created again, empty, here.
		ChattingDB.CreateTableIfNotExist(this);
		DebugInfoDB.CreateTableIfNotExist(this);
		ItemsDB.CreateTableIfNotExist(this);
		LocationDB.CreateTableIfNotExist(this);
		MarkedPtDB.CreateTableIfNotExist(this);
		MyLocationDB.CreateTableIfNotExist(this);
		MyLocationOfCell.CreateTableIfNotExist(this);
		StaticLocationDB.CreateTableIfNotExist(this);
		UnprocessedItemDB.CreateTableIfNotExist(this);
		UserDB.CreateTableIfNotExist(this);
		UserSettingDB.CreateTableIfNotExist(this);
		MyTrackDB.CreateTableIfNotExist(this);
		CaredPtDB.CreateTableIfNotExist(this);
	}

	public Context getContext() {
		return mCtx;
	}

	public boolean openDB() {
		return mDb.open();
	}

	public void closeDB() {
		mDb.closeDB();
	}

	public boolean isOpened() {
		return mDb.isOpened();
	}

	/**
	 * Returns true when the table already exists or was just created. Returns false when the
	 * database cannot be opened, the sqlite_master lookup throws, or the CREATE statement throws.
	 * TABLE_NAME is pasted into a quoted literal, so it must not contain a quote.
	 */
	public boolean CreateTableIfNotExist(String TABLE_NAME,
			String strCreateTable) {
		boolean bRet = false;
		String SQL = "SELECT count(*) as c FROM Sqlite_master WHERE type='table' AND name='"
				+ TABLE_NAME + "'";
		Cursor cursor = null;
		int iCount = 0;

		// Short-circuit order means openDB is tried only when the database is not already open.
		if ((mDb != null && mDb.isOpened()) || (openDB()))
		{
			try {
				cursor = mDb.rawQuery(SQL, null);
				if (cursor != null) {
					// count(*) yields a single row; for example, a count of 1 marks the table as
					// present, while 0 leaves bRet false so the CREATE runs.
					if (cursor.moveToNext()) {
						iCount = cursor.getInt(0);
						if (iCount > 0)
							bRet = true;
					}
					cursor.close();
				}
			} catch (SQLException e) {
				this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				e.printStackTrace();
				if (cursor != null) {
					cursor.close();
				}
				return false;
			}

			if (!bRet) {
				try {
					mDb.execSQL(strCreateTable);
				} catch (SQLException e) {
					if (this.mApp != null && this.mApp.mLogPrinter != null) {
						this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
					}
					e.printStackTrace();
					return bRet;
				}
				System.out.println("Create TABLE sucessfully.");
			}
			// Reached both when the table existed and after a successful CREATE.
			bRet = true;
		}
		return bRet;
	}

	/**
	 * onCreate is left empty because tables are created by the adapter's CreateTableIfNotExist
	 * calls instead of by the helper.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "HAW", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase arg0) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Never changed, so the listener always receives 0 (ERR_OK), whatever the step methods
			// return.
			int iRet = 0;

			Log.i(MyDBAdapter.TAG, "onUpgrade");
			Log.i(MyDBAdapter.TAG, "Old" + oldVersion + " new" + newVersion);

			// Each pass upgrades from version i to i+1, and only the listed values of i have a
			// step. For example, going from 17 to 21 runs VTo18, VTo19, VTo20 and then VTo21, in
			// that order.
			for (int i = oldVersion; i < newVersion; i++) {
				if (i == 5) {
					VTo6(db);
				} else if (i == 8) {
					VTo9(db);
				} else if (i == 14) {
					VTo15(db);
				} else if (i == 15) {
					VTo16(db);
				} else if (i == 17) {
					VTo18(db);
				} else if (i == 18) {
					VTo19(db);
				} else if (i == 19) {
					VTo20(db);
				} else if (i == 20) {
					VTo21(db);
				}
			}

			if (mDbUpgradeListener != null) {
				mDbUpgradeListener.onUpgradeDB(iRet, oldVersion, newVersion);
			}
		}

	}

	/**
	 * Drops eleven tables. A failed drop breaks out of the do-while(false), skipping the remaining
	 * drops and the success message, and returns false.
	 */
	private boolean VTo6(SQLiteDatabase db) {
		boolean bRet = true;

		do {
			// Drop all tables
			try {
				db.execSQL(DELETE_TABLE_EXECUTE + "ChattingHistory");
				db.execSQL(DELETE_TABLE_EXECUTE + "DebugInfo");
				db.execSQL(DELETE_TABLE_EXECUTE + "Items");
				db.execSQL(DELETE_TABLE_EXECUTE + "LocationPoints");
				db.execSQL(DELETE_TABLE_EXECUTE + "User_MarkedPt");
				db.execSQL(DELETE_TABLE_EXECUTE + "MyLocation");
				db.execSQL(DELETE_TABLE_EXECUTE + MyLocationOfCell.TABLE_NAME);
				db.execSQL(DELETE_TABLE_EXECUTE + "StaticLoc");
				db.execSQL(DELETE_TABLE_EXECUTE + "UnprocessedItems");
				db.execSQL(DELETE_TABLE_EXECUTE + "Users");
				db.execSQL(DELETE_TABLE_EXECUTE + "User_Setting");
			} catch (SQLException e) {
				this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				e.printStackTrace();
				bRet = false;
				break;
			}

			System.out.println("Update DB to V6 sucessfully.");

			bRet = true;
		} while (false);

		return bRet;
	}

	/**
	 * Drops the two location tables so that they are recreated with the current schema.
	 */
	private boolean VTo9(SQLiteDatabase db) {
		boolean bRet = true;

		do {
			try {
				db.execSQL(DELETE_TABLE_EXECUTE + "LocationPoints");
				db.execSQL(DELETE_TABLE_EXECUTE + "MyLocation");

			} catch (SQLException e) {
				if (this.mApp.mLogPrinter != null) {
					this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				}
				e.printStackTrace();
				bRet = false;
				break;
			}

			System.out.println("Update DB to V9 sucessfully.");

			bRet = true;
		} while (false);

		return bRet;
	}

	/**
	 * Drops the chat history table and both item tables.
	 */
	private boolean VTo15(SQLiteDatabase db) {
		boolean bRet = true;

		do {
			try {
				db.execSQL(DELETE_TABLE_EXECUTE + "ChattingHistory");
				db.execSQL(DELETE_TABLE_EXECUTE + "Items");
				db.execSQL(DELETE_TABLE_EXECUTE + "UnprocessedItems");
			} catch (SQLException e) {
				if (this.mApp.mLogPrinter != null) {
					this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				}
				e.printStackTrace();
				bRet = false;
				break;
			}

			System.out.println("Update DB to V15 sucessfully.");

			bRet = true;
		} while (false);

		return bRet;
	}

	/**
	 * Drops only the settings table.
	 */
	private boolean VTo16(SQLiteDatabase db) {
		boolean bRet = true;

		do {
			try {
				db.execSQL(DELETE_TABLE_EXECUTE + "User_Setting");
			} catch (SQLException e) {
				if (this.mApp.mLogPrinter != null) {
					this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				}
				e.printStackTrace();
				bRet = false;
				break;
			}

			System.out.println("Update DB to V16 sucessfully.");

			bRet = true;
		} while (false);

		return bRet;
	}

	/**
	 * Drops eight tables; the chat, settings and marked-point tables are kept.
	 */
	private boolean VTo18(SQLiteDatabase db) {
		boolean bRet = true;

		do {
			try {
				db.execSQL(DELETE_TABLE_EXECUTE + "DebugInfo");
				db.execSQL(DELETE_TABLE_EXECUTE + "Items");
				db.execSQL(DELETE_TABLE_EXECUTE + "LocationPoints");
				db.execSQL(DELETE_TABLE_EXECUTE + "MyLocation");
				db.execSQL(DELETE_TABLE_EXECUTE + MyLocationOfCell.TABLE_NAME);
				db.execSQL(DELETE_TABLE_EXECUTE + "StaticLoc");
				db.execSQL(DELETE_TABLE_EXECUTE + "UnprocessedItems");
				db.execSQL(DELETE_TABLE_EXECUTE + "Users");
			} catch (SQLException e) {
				if (this.mApp.mLogPrinter != null) {
					this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				}
				e.printStackTrace();
				bRet = false;
				break;
			}
			System.out.println("Update DB to V18 sucessfully.");

			bRet = true;
		} while (false);

		return bRet;
	}

	/**
	 * Drops only the marked-point table.
	 */
	private boolean VTo19(SQLiteDatabase db) {
		boolean bRet = true;

		do {
			try {
				db.execSQL(DELETE_TABLE_EXECUTE + "User_MarkedPt");
			} catch (SQLException e) {
				if (this.mApp.mLogPrinter != null) {
					this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				}
				e.printStackTrace();
				bRet = false;
				break;
			}
			System.out.println("Update DB to V18 sucessfully.");

			bRet = true;
		} while (false);

		return bRet;
	}
	/**
	 * Adds one integer column, default -1, for each name in CaredPtDB.distances from index 2
	 * onward. For example, a length of 5 adds columns for indices 2, 3 and 4. A failing ALTER
	 * stops the loop and skips the LocationPoints drop.
	 */
	private boolean VTo20(SQLiteDatabase db) {
		boolean bRet = true;
		String SQL;
		int i = 2;
		do {
			try {				
				for (i = 2; i < CaredPtDB.distances.length; i++) {
					SQL = "ALTER TABLE User_CaredPt ADD COLUMN " + CaredPtDB.distances[i] + " integer default -1";
					db.execSQL(SQL);
				}
			} catch (SQLException e) {
				if (this.mApp.mLogPrinter != null) {
					this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				}
				e.printStackTrace();
				bRet = false;
				break;
			}
			try{
				db.execSQL(DELETE_TABLE_EXECUTE + "LocationPoints");
			} catch (SQLException e) {
				if (this.mApp.mLogPrinter != null) {
					this.mApp.mLogPrinter.E(MyDBAdapter.TAG, e);
				}
				e.printStackTrace();
				bRet = false;
				break;
			}
			System.out.println("Update DB to V20 sucessfully.");
			Log.e("test","Update DB to V20 sucessfully.");
			bRet = true;
		} while (false);

		return bRet;
	}

	/**
	 * 数据库升级 V21
	 */
	private boolean VTo21(SQLiteDatabase db) {
		// The MyLocation ALTER is guarded by tableExists, so a missing table is skipped instead of
		// failing. The MyTracks ALTER has no guard, and a failure there returns false.
		boolean bRet = false;
		String SQL;
		try {
			SQL = "ALTER TABLE MyLocation ADD COLUMN OwnerTrackId"
					+ " integer default 0";
			if (tableExists(db, "MyLocation")) {
				db.execSQL(SQL);
			}
		} catch (SQLException e) {
			if (this.mApp.mLogPrinter != null) {
				this.mApp.mLogPrinter.E(TAG, e);
			}
			e.printStackTrace();
			bRet=false;
			return bRet;
		}
		try {		
			SQL = "ALTER TABLE MyTracks ADD COLUMN BeAlive"
					+ " integer default 0";
			db.execSQL(SQL);
		} catch (SQLException e) {
			if (this.mApp.mLogPrinter != null) {
				this.mApp.mLogPrinter.E(TAG, e);
			}
			e.printStackTrace();
			bRet=false;
			return bRet;
		}
		System.out.println("Update DB to V21 sucessfully.");
		Log.e("test","Update DB to V21 sucessfully.");
		bRet=true;
		return bRet;
	}

	/**
	 * Uses a bound parameter for the name and closes the cursor in finally, even when reading it
	 * throws.
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { tableName });
		try {
			return cursor.moveToNext() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}



	/**
	 * 数据库升级监听接口
	 */
	public interface DBUpgradeListener {
		/**
		 * errCode is the value passed from onUpgrade; oldVersion and newVersion are the helper's
		 * versions.
		 */
		void onUpgradeDB(int errCode, int oldVersion, int newVersion);
	}

	/**
	 * Initialized to null and assigned in the constructor body, which runs after field
	 * initializers, so the constructor's value is kept.
	 */
	private DBUpgradeListener mDbUpgradeListener = null;
	
}
