/*
 * Stores location fixes in the MyLocationOfCell table. CreateTableIfNotExist builds the CREATE
 * statement and hands it to MyDBAdapter, while the instance methods insert rows, purge old ones
 * and clear the table through a MyContentResolver. The resolver's context also supplies the
 * MainApplication used for error logging. Insert and purge are synchronized on the instance, and
 * results are MyDBAdapter ERR_* codes.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.mymap.MyLocation;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLocationOfCell {

	// Columns
	public static final String KEY_ROWID = "_id";
	public static final String KEY_WGSLAT = "WGS_Lat";
	public static final String KEY_WGSLON = "WGS_Lon";
	public static final String KEY_GCJLAT = "GCJ_Lat";
	public static final String KEY_GCJLON = "GCJ_Lon";
	public static final String KEY_BDLAT = "BD_Lat";
	public static final String KEY_BDLON = "BD_Lon";
	public static final String KEY_COORTYPE = "CoorType";
	public static final String KEY_LOCTYPE = "LocType";
	public static final String KEY_RADIUS = "Radius";
	public static final String KEY_SPEED = "Speed";
	public static final String KEY_ADDRESS = "Address";
	public static final String KEY_SATELLITE_NUM = "SatelliteNum";
	public static final String KEY_DIRECTION = "Direction";
	public static final String KEY_DISTANCE_TO_LAST_PT = "DistanceToLastPt";
	public static final String KEY_CURRENT_REQ_INTERVAL = "CurReqInterval";
	public static final String KEY_RECEIVE_LOC_INTERVAL = "RecvLocInterval";
	public static final String KEY_CREATETIME = "CreateTime";

	/**
	 * Also used by MyDBAdapter's upgrade steps to drop this table.
	 */
	public static final String TABLE_NAME = "MyLocationOfCell";

	private MyContentResolver mContentResolver = null;
	private static final String TAG = "MyLocationOfCell";

	private MainApplication mApp = null;
	private final Context mCtx;

	/**
	 * The resolver must not be null, because both the context and the application are taken from
	 * it.
	 */
	public MyLocationOfCell(MyContentResolver contentResolver) {
		mContentResolver = contentResolver;
		mCtx = mContentResolver.getContext();
		mApp = (MainApplication) mCtx.getApplicationContext();
	}

	/**
	 * CreateTime is the only NOT NULL column, so every insert must supply it. The adapter performs
	 * the existence check and runs the statement only when the table is missing.
	 */
	public static void CreateTableIfNotExist(MyDBAdapter dbAdapter) {
		String strTableCreate = "create table "
				+ TABLE_NAME
				+ " ("
				+ KEY_ROWID
				+ " integer primary key autoincrement, "
				+ KEY_WGSLAT
				+ " text, "
				+ KEY_WGSLON
				+ " text, "
				+ KEY_GCJLAT
				+ " text, "
				+ KEY_GCJLON
				+ " text, "
				+ KEY_BDLAT
				+ " text, "
				+ KEY_BDLON
				+ " text, "
				+ KEY_COORTYPE
				+ " integer, "
				+ KEY_LOCTYPE
				+ " integer,"
				+ KEY_SPEED
				+ " text, "
				+ KEY_RADIUS
				+ " text, "
				+ KEY_ADDRESS
				+ " text, "
				+ KEY_SATELLITE_NUM
				+ " integer, "
				+ KEY_DIRECTION
				+ " text, "
				+ KEY_DISTANCE_TO_LAST_PT
				+ " text, "
				+ KEY_CURRENT_REQ_INTERVAL
				+ " integer, "
				+ KEY_RECEIVE_LOC_INTERVAL + " integer, " + KEY_CREATETIME
				+ " text not null" + ");";

		if (!dbAdapter.isOpened()) {
			dbAdapter.openDB();
		}

		dbAdapter.CreateTableIfNotExist(TABLE_NAME, strTableCreate);
	}

	/**
	 * Returns ERR_WRONG_PARAMETER for a null location and ERR_OK only when insert returns a row id
	 * other than -1. A thrown exception is logged and leaves ERR_FAILED.
	 */
	public synchronized int AddNewPoint(MyLocation myLocation) {
		int iRet = MyDBAdapter.ERR_FAILED;

		if (myLocation == null) {
			do {
				iRet = MyDBAdapter.ERR_WRONG_PARAMETER;
			} while (false);
		}

		else {
			ContentValues initialValues = new ContentValues();

			initialValues.put(KEY_ADDRESS, myLocation.addrStr);
			// Stored as text; DeleteMyOldLocationPoints compares this column as a string, so only
			// values written in its same date pattern sort by time.
			initialValues.put(KEY_CREATETIME, myLocation.time);
			initialValues.put(KEY_DIRECTION, myLocation.direction);
			// Each coordinate pair is written only when its point is present; otherwise both
			// columns stay null in the row.
			if (myLocation.WGSPt != null) {
				initialValues.put(KEY_WGSLAT, myLocation.WGSPt.dGeoPtLat);
				initialValues.put(KEY_WGSLON, myLocation.WGSPt.dGeoPtLon);
			}
			if (myLocation.GCJPt != null) {
				initialValues.put(KEY_GCJLAT, myLocation.GCJPt.dGeoPtLat);
				initialValues.put(KEY_GCJLON, myLocation.GCJPt.dGeoPtLon);
			}
			if (myLocation.BDPt != null) {
				initialValues.put(KEY_BDLAT, myLocation.BDPt.dGeoPtLat);
				initialValues.put(KEY_BDLON, myLocation.BDPt.dGeoPtLon);
			}

			initialValues.put(KEY_COORTYPE, myLocation.coorType);
			initialValues.put(KEY_LOCTYPE, myLocation.locType);
			initialValues.put(KEY_RADIUS, myLocation.Radius);
			initialValues.put(KEY_SATELLITE_NUM, myLocation.satelliteNumber);
			initialValues.put(KEY_SPEED, myLocation.speed);
			initialValues.put(KEY_CURRENT_REQ_INTERVAL,
					myLocation.currentReqInterval);
			initialValues.put(KEY_RECEIVE_LOC_INTERVAL,
					myLocation.currentRecvLocInterval);
			initialValues.put(KEY_DISTANCE_TO_LAST_PT,
					myLocation.distanceToLastPoint);

			try {
				if (mContentResolver.insert(TABLE_NAME, null, initialValues) != -1) {
					iRet = MyDBAdapter.ERR_OK;
				}
			} catch (Exception e) {
				this.mApp.mLogPrinter.E(MyLocationOfCell.TAG, e);
				e.printStackTrace();
			}
		}

		return iRet;
	}

	/**
	 * Deletes every row whose CreateTime text sorts before the date formatted as "yyyy-MM-dd
	 * HH:mm:ss SSS". The fixed-width pattern makes string order match time order. Returns ERR_OK
	 * even when no row matched.
	 */
	public synchronized int DeleteMyOldLocationPoints(Date date) {
		int iRet = MyDBAdapter.ERR_FAILED;

		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss SSS");
		String strExpireTime = formatter.format(date);
		String where = KEY_CREATETIME + " <'" + strExpireTime + "'";

		try {
			mContentResolver.delete(TABLE_NAME, where, null);
			iRet = MyDBAdapter.ERR_OK;
		} catch (Exception e) {
			this.mApp.mLogPrinter.E(MyLocationOfCell.TAG, e);
			e.printStackTrace();
		}

		return iRet;
	}

	/**
	 * The where clause "1" is true for every row, so the whole table is emptied. This method is
	 * not synchronized and does not catch exceptions.
	 */
	public void ClearDB() {
		mContentResolver.delete(TABLE_NAME, "1", null);
	}

}
