/*
 * Keeps the local store of notification points in step with the account. Destination and cared
 * points go to CaredPtDB and marked POIs go to MarkedPtDB, and each DB result of 0 becomes true.
 * Points the current user set for someone else are kept under a key made of the account's own ID,
 * an underscore and that user's ID: account "A1" setting points for "B2" stores them under
 * "A1_B2". Methods with SetByMe in their name, or that take one user's ID with a set-by-me flag,
 * build that key; the GetAll methods pass the flag on to the DB instead. AddNotifyPoints replaces
 * a user's whole set of received points, while the SetByMe adders insert single points.
 */
package com.dratedor.yijian.manager;

import android.content.Context;

import com.dratedor.yijian.Database.CaredPtDB;
import com.dratedor.yijian.Database.MarkedPtDB;
import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.UserLocNotifyStatusFile;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;

import java.util.ArrayList;
import java.util.List;

public class NotifyPointsManager
{
	private static final String TAG = "NotifyPointsMgr";
	private MarkedPtDB mMarkedPtDB = null;
	private CaredPtDB mCaredPtDB = null;
	private Context mCtx = null;
	private MainApplication mApp = null;

	public NotifyPointsManager(Context appCtx, MyContentResolver appContentRes)
	{
		mCtx = appCtx;
		mMarkedPtDB = new MarkedPtDB(appContentRes);
		mCaredPtDB = new CaredPtDB(appContentRes);
		mApp = (MainApplication) appCtx.getApplicationContext();
	}

	public boolean AddOneMarkedPtSetByMe(String strUserID, MyPoiInfo extraMarkedPt)
	{
		// Rejects a null or empty ID, a null point, and a point whose coordinates fail isValid,
		// before any key is built or the DB is touched.
		if (strUserID == null || strUserID.isEmpty() || extraMarkedPt == null || ((!extraMarkedPt.PoiPt.isValid())))
		{
			return false;
		}

		// Builds the set-by-me key; the third AddNewPoint argument is true on this path and false
		// in AddNewMarkedPoints.
		strUserID = mApp.mAccount.mUserID + "_" + strUserID;

		// 添加点
		if (mMarkedPtDB.AddNewPoint(strUserID, extraMarkedPt, true) != 0)
		{
			return false;
		}

		return true;
	}

	public boolean GetMarkedPtsSetByMe(String strUserID, List<MyPoiInfo> notifyPoints)
	{
		if (strUserID == null || strUserID.isEmpty() || notifyPoints == null)
		{
			return false;
		}

		// Reads the marked points stored under the set-by-me key into the caller's list; the
		// result is true exactly when the DB lookup returns 0.
		strUserID = mApp.mAccount.mUserID + "_" + strUserID;
		return this.GetMarkedPtBasedOnUserID(strUserID, false, notifyPoints);
	}

	/**
	 * Replaces all marked points kept under strUserID with the given list: old rows are deleted,
	 * then each point is added, and a null or empty list only clears them. Returns false only for
	 * an empty ID; a failing AddNewPoint for a single point does not change the result.
	 */
	private boolean AddNewMarkedPoints(String strUserID, List<MyPoiInfo> notifyPoints)
	{
		if (strUserID.isEmpty())
		{
			return false;
		}
		if (notifyPoints == null || notifyPoints.size() == 0)
		{
			this.DeleteMarkedPointsFromUserID(strUserID);
			return true;
		}
		// 查询每个点是否已存在（结果未使用）
		for (MyPoiInfo temp_point : notifyPoints)
		{
			mMarkedPtDB.isMarkedPointExist(strUserID, temp_point);
		}
		// 删除该用户的旧的标记点
		mMarkedPtDB.DeletePointsFromUserID(strUserID);
		// 然后把服务器传回的标记点添加回去
		for (MyPoiInfo temp_point : notifyPoints)
		{
			mMarkedPtDB.AddNewPoint(strUserID, temp_point, false);
		}
		return true;
	}

	/**
	 * Same replace pattern as AddNewMarkedPoints, for the non-destination cared points
	 * (destination flag false), so the user's destination rows are left alone.
	 */
	private boolean AddNewCaredPoints(String strUserID, List<Typedef.MyNotifyPoint> notifyPoints)
	{
		if (strUserID.isEmpty())
		{
			return false;
		}
		if (notifyPoints == null || notifyPoints.size() == 0)
		{
			mCaredPtDB.DeletePointsFromUserID(strUserID, false);
			return true;
		}
		// 查询每个点是否已存在（结果未使用）
		for (Typedef.MyNotifyPoint temp_point : notifyPoints)
		{
			mCaredPtDB.isPointExist(strUserID, temp_point, false);
		}

		//       删除该用户的旧的标记点
		mCaredPtDB.DeletePointsFromUserID(strUserID, false);

		for (Typedef.MyNotifyPoint temp_point : notifyPoints)
		{
			mCaredPtDB.AddNewPoint(strUserID, temp_point, false, false);
		}
		return true;
	}


	/**
	 * 添加想要提醒的新地点
	 *
	 * @param strUserID     用户id
	 * @param strShareId    分享id
	 * @param newDestPoint  用户设置的目的地
	 * @param notifyPoints  用户设置关心的点
	 * @param extraMarkedPt 标记点
	 * @return 用户id为空时返回false，否则返回true
	 */
	public boolean AddNotifyPoints(String strUserID, String strShareId, Typedef.MyNotifyPoint newDestPoint, List<Typedef.MyNotifyPoint> notifyPoints, List<MyPoiInfo> extraMarkedPt)
	{
		if (strUserID == null || strUserID.isEmpty())
		{
			return false;
		}

		// bAdded decides whether the account's stored notify status is cleared at the end.
		boolean bAdded = false;

		// Add or update the dest point (destination point)
		if (newDestPoint != null && newDestPoint.mGeoPoint.isValid())
		{
			// An existing destination is replaced: all destination rows of the user are deleted,
			// then the new one is added; this path leaves bAdded unchanged.
			if (mCaredPtDB.isPointExist(strUserID, newDestPoint, true))
			{
				mCaredPtDB.DeletePointsFromUserID(strUserID, true);
				mCaredPtDB.AddNewPoint(strUserID, newDestPoint, true,false);
			}
			else
			{
				// A new destination counts as added only when the DB returns 0.
				if (mCaredPtDB.AddNewPoint(strUserID, newDestPoint, true,false) == 0)
				{
					bAdded = true;
				}
			}
		} else
		{
			// If no dest point received, delete it in db
			mCaredPtDB.DeletePointsFromUserID(strUserID, true);
		}

		// Both helpers return true for any non-empty ID, which was checked above, so bAdded is
		// true here and the status clear below runs on every call that gets this far.
		if (AddNewMarkedPoints(strUserID, extraMarkedPt))
		{
			bAdded = true;
		}

		if (AddNewCaredPoints(strUserID, notifyPoints))
		{
			bAdded = true;
		}
		if (bAdded)
		{
			// Clears the notify info of the logged-in account, not of strUserID.
			UserLocNotifyStatusFile.ClearUserNotifyRelatedInfo(mApp, mApp.mAccount.mUserID);
		}
		return true;
	}


	public boolean AddNewNotifyPointSetByMe(String strUserID, Typedef.MyNotifyPoint newPoint, boolean bDestPt)
	{
		if (strUserID == null || strUserID.isEmpty())
		{
			return false;
		}
		strUserID = mApp.mAccount.mUserID + "_" + strUserID;

		// 添加点
		if (mCaredPtDB.AddNewPoint(strUserID, newPoint, bDestPt,true) == 0)
		{
			return true;
		}

		return false;
	}

	private boolean GetMarkedPtBasedOnUserID(String strUserID, boolean bOnlyGetUnNotified, List<MyPoiInfo> notifyPoints)
	{
		return (mMarkedPtDB.GetMarkedPtBasedOnUserID(strUserID, bOnlyGetUnNotified, notifyPoints) == 0);
	}

	public boolean GetAllMarkedPts(boolean bOnly_GetUnNotified, List<MyPoiInfo> notifyPois, boolean bSetByMe)
	{
		return (mMarkedPtDB.GetAllMarkedPts(bOnly_GetUnNotified, notifyPois, bSetByMe) == 0);
	}

	public boolean GetCaredPtBasedOnUserID(String strUserID, List<Typedef.MyNotifyPoint> notifyPoints,
	                                       boolean bSetByMe)
	{
		if (strUserID == null || strUserID.isEmpty())
		{
			return false;
		}

		if (bSetByMe)
		{
			strUserID = mApp.mAccount.mUserID + "_" + strUserID;
		}

		// false selects the cared points rather than the destination.
		int iDBResult = mCaredPtDB.GetNotifyPtBasedOnUserID(strUserID, notifyPoints, false);
		if (iDBResult == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean GetAllCaredPts(List<Typedef.MyNotifyPoint> notifyPoints, boolean bSetByMe)
	{
		return (mCaredPtDB.GetAllNotifyPts(notifyPoints, false, bSetByMe) == 0);
	}


	public boolean GetDestinationBasedOnUserID(String strUserID, Typedef.MyNotifyPoint destPt, boolean bSetByMe)
	{
		if (bSetByMe)
		{
			strUserID = mApp.mAccount.mUserID + "_" + strUserID;
		}

		List<Typedef.MyNotifyPoint> lstDest = new ArrayList<Typedef.MyNotifyPoint>();
		// true selects destination rows; only the first one returned is used.
		int iDBResult = mCaredPtDB.GetNotifyPtBasedOnUserID(strUserID, lstDest, true);
		if (iDBResult == 0)
		{
			if (lstDest.size() > 0)
			{
				Typedef.MyNotifyPoint destInDB = lstDest.get(0);
				// The caller's point may have no geo point yet; a WGS84 one is made so the stored
				// coordinates can be copied in.
				if (destPt.mGeoPoint == null)
				{
					destPt.mGeoPoint = new MyGeoPoint(Typedef.CoorType_WGS84);
				}
				destPt.mGeoPoint.dGeoPtLon = destInDB.mGeoPoint.dGeoPtLon;
				destPt.mGeoPoint.dGeoPtLat = destInDB.mGeoPoint.dGeoPtLat;
				destPt.mStrAddr = destInDB.mStrAddr;
				destPt.mUserId = destInDB.mUserId;
				// Distances are appended to whatever destPt already holds, not replaced.
				destPt.mNotifyDistances.addAll(destInDB.mNotifyDistances);
				return true;
			}
		}
		// False when the DB lookup fails or the user has no destination; destPt is then left
		// untouched.
		return false;
	}

	public boolean GetAllDestinations(List<Typedef.MyNotifyPoint> dests, boolean bSetByMe)
	{
		return (mCaredPtDB.GetAllNotifyPts(dests, true, bSetByMe) == 0);
	}

	public boolean DeleteMarkedPointsFromUserID(String strUserID)
	{
		if (mMarkedPtDB.DeletePointsFromUserID(strUserID) == 0)
		{
			return true;
		}
		return false;
	}

	public boolean DeleteDestinationsFromUser(String strUserId, boolean bSetByMe)
	{
		if (strUserId == null || strUserId.isEmpty())
		{
			return false;
		}

		if (bSetByMe)
		{
			strUserId = mApp.mAccount.mUserID + "_" + strUserId;
		}

		// 删除点
		if (mCaredPtDB.DeleteDestinationsFromUser(strUserId) == 0)
		{
			return true;
		} else
		{
			return false;
		}

	}

	public boolean DeletePointsFromUserID(String strUserID)
	{

		// The three deletes run in order and stop at the first failure because && short-circuits;
		// true means destination, cared and marked rows were all removed. The ID is used as given.
		return (mCaredPtDB.DeletePointsFromUserID(strUserID, true) == 0) &&
				(mCaredPtDB.DeletePointsFromUserID(strUserID, false) == 0) &&
				(mMarkedPtDB.DeletePointsFromUserID(strUserID) == 0);
	}

	public boolean DeletePointsSetByMeFromUserID(String strUserID)
	{

		// Same as DeletePointsFromUserID, but on the set-by-me key.
		strUserID = mApp.mAccount.mUserID + "_" + strUserID;
		return (mCaredPtDB.DeletePointsFromUserID(strUserID, true) == 0) &&
				(mCaredPtDB.DeletePointsFromUserID(strUserID, false) == 0) &&
				(mMarkedPtDB.DeletePointsFromUserID(strUserID) == 0);
	}

	public boolean DeleteOneMarkedPoint(String strUserID, MyPoiInfo markedPt, boolean bSetByMe)
	{
		if (bSetByMe)
		{
			strUserID = mApp.mAccount.mUserID + "_" + strUserID;
		}

		if (mMarkedPtDB.DeleteOnePoint(strUserID, markedPt) == 0)
		{
			return true;
		}
		return false;
	}

	public boolean DeleteOneNotifyPoint(String strUserID, Typedef.MyNotifyPoint notifyPt,
	                                    boolean bDestPt)
	{
		// No set-by-me key is built here, so the ID must match the key the point was stored under.
		if (mCaredPtDB.DeleteOnePoint(strUserID, notifyPt, bDestPt) == 0)
		{
			return true;
		}
		return false;
	}

	public boolean SetMarkedPtNotifyState(String strUserID, MyPoiInfo markedPt, boolean notified)
	{
		if (mMarkedPtDB.SetMarkedPtNotifyState(strUserID, markedPt, notified) == 0)
		{
			return true;
		}
		return false;
	}

	public boolean SetNotifyPtNotifyState(String strUserID, Typedef.MyNotifyPoint notifyPt,
	                                      boolean bDstPt, int iNtfState)
	{
		// Returns false without touching the DB for a null ID or point; an empty ID is passed on.
		if (strUserID == null || notifyPt == null)
		{
			return false;
		}

		if (mCaredPtDB.SetNotifyPtNotifyState(strUserID, notifyPt, bDstPt, iNtfState) == 0)
		{
			return true;
		}
		return false;
	}


	public boolean isNotifyPointExist(String strUserId, Typedef.MyNotifyPoint notifyPoint, boolean bDstPoint, boolean bSetByMe)
	{
		if (strUserId == null || strUserId.isEmpty())
		{
			return false;
		}

		if (bSetByMe)
		{
			// The key is prefixed only when asked; bDstPoint picks destination rows over cared
			// ones.
			strUserId = mApp.mAccount.mUserID + "_" + strUserId;
		}

		return mCaredPtDB.isPointExist(strUserId, notifyPoint, bDstPoint);
	}

	public void ClearDB()
	{
		// Empties both tables for every user.
		mMarkedPtDB.ClearDB();
		mCaredPtDB.ClearDB();
	}

}
