/*
 * Stores shared static locations in a local DB and fetches a map snapshot for each one on a
 * handler thread. Adding a location also creates or refreshes the local record of its owner,
 * unless the owner is the signed-in account. That step uses the UserManager and ItemsManager
 * passed to init, so init must come before AddOneStaticLoc. Image tasks wait in a concurrent map
 * keyed by location ID. A runnable on the handler drains that map, downloads each image, caches it
 * as "SL_" plus the ID, saves that name to the DB and broadcasts a UI refresh.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.dratedor.yijian.Constants;
import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.Database.StaticLocationDB;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.common.DensityUtil;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.User;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class StaticLocManager
{
	private Context mCtx = null;
	private MainApplication app = null;
	private ItemsManager mItemsMgr = null;
	private UserManager mUserMgr = null;
	private StaticLocationDB mStaticLocDB = null;
	private Handler mGetLocImgHandler = null;
	private HandlerThread mGetLocImgThread = null;
	private LocalBroadcastManager lbm;
	private ConcurrentHashMap<String, StaticLocation> mGetLocImgTaskMap;

	public StaticLocManager(Context context,MyContentResolver myContentResolver,
	                        Handler handler)
	{
		// A null handler is allowed; a dedicated HandlerThread is then made on the first image
		// task.
		mGetLocImgHandler = handler;

		mCtx = context;
		lbm = LocalBroadcastManager.getInstance(mCtx);
		app = (MainApplication) mCtx.getApplicationContext();
		if (mGetLocImgHandler == null)
		{
			app.mLogPrinter.P("StaticLocManager","实例化handler为空");
		}

		mStaticLocDB = new StaticLocationDB(myContentResolver);
		mGetLocImgTaskMap = new ConcurrentHashMap<String, StaticLocation>();
	}

	public void init(UserManager userMgr, ItemsManager itemsMgr)
	{
		mItemsMgr = itemsMgr;
		mUserMgr = userMgr;
	}

	public boolean isStaticLocationExist(String strStaticLocID)
	{
		return mStaticLocDB.isStaticLocExist(strStaticLocID);
	}

	public boolean AddOneStaticLoc(StaticLocation staticLocation)
	{
		// Nothing else happens when the DB insert fails; otherwise the image is queued before the
		// owner is handled.
		if ((staticLocation == null) || (mStaticLocDB.AddOneStaticLoc(staticLocation) != 0))
		{
			return false;
		}
		AddGetLocImgTask(staticLocation);
		// Locations of the signed-in account need no user record.
		if ((app.mAccount != null) && (app.mAccount.mUserID != null) && (staticLocation.mUser.mUserID.equals(app.mAccount.mUserID)))
		{
			return true;
		}
		else
		{
			// A known owner gets type, offline state and nickname copied over. The result is false
			// only if the user is reported to exist but cannot be loaded, and by then the location
			// is already stored.
			if (mUserMgr.isUserExist(staticLocation.mUser.mUserID))
			{
				User existUser = mUserMgr.GetUserFromID(staticLocation.mUser.mUserID);
				if (existUser == null)
				{
					return false;
				}
				existUser.mUserType = staticLocation.mUser.mUserType;
				existUser.mIsOffline = staticLocation.mUser.mIsOffline;
				existUser.mUserNickName = staticLocation.mUser.mUserNickName;
				mUserMgr.UpdateOneUser(existUser, true);
				// adjust the user photo
				mItemsMgr.AdjustUserPhotoFromItem(existUser, staticLocation.mUser);
			}
			else
			{
				// An unknown owner is added with those fields, and its photo is fetched from the
				// profile image path carried in the location.
				User localUser = new User();
				localUser.mUserType = staticLocation.mUser.mUserType;
				localUser.mUserID = staticLocation.mUser.mUserID;
				localUser.mIsOffline = staticLocation.mUser.mIsOffline;
				localUser.mUserNickName = staticLocation.mUser.mUserNickName;
				mUserMgr.AddOneUser(localUser, null);
				mItemsMgr.AddGetUserPhotoFromSvrTask(staticLocation.mUser.mUserID, staticLocation.mUser.mProfileImagePath);
			}
		}
		return true;
	}

	public StaticLocation GetLocPointFromLocID(String strStaticLocID)
	{
		StaticLocation localStaticLocation = new StaticLocation();
		// A DB result of 0 means found; any other value makes the method return null. A found
		// location with no image name, or whose cached file is no longer valid, is queued for a
		// new download.
		if (mStaticLocDB.GetLocPointFromLocID(strStaticLocID, localStaticLocation) == 0)
		{
			if ((localStaticLocation.mStrImgPath == null) || (!CacheImgManager.isStaticLocImgValid(mCtx, localStaticLocation.mStrImgPath)))
			{
				AddGetLocImgTask(localStaticLocation);
			}
		}
		else
		{
			localStaticLocation = null;
		}
		return localStaticLocation;
	}

	public Cursor GetLocPointsBasedOnUserID(String strUserID)
	{
		// Returns null, not an empty Cursor, for a null or empty ID, so callers must check.
		if ((strUserID != null) && (!strUserID.isEmpty()))
		{
			return mStaticLocDB.GetLocPointsBasedOnUserID(strUserID);
		}
		return null;
	}

	public Cursor GetAllLocPoints()
	{
		return mStaticLocDB.GetAllLocPoints();
	}

	public boolean DeleteOneStaticLoc(String strStaticLocID)
	{
		return (strStaticLocID != null) && (!strStaticLocID.isEmpty()) && (mStaticLocDB.DeleteOneStaticLoc(strStaticLocID) == 0);
	}

	public boolean DeleteStaticLocsBasedOnUserID(String strUserID)
	{
		return (strUserID != null) && (!strUserID.isEmpty()) && (mStaticLocDB.DeleteStaticLocsBasedOnUserID(strUserID) == 0);
	}

	public boolean UpdateOneDistanceToStaticLoc()
	{
		return true;
	}

	public void AddGetLocImgTask(StaticLocation staticLocation)
	{
		// A duplicate ID is dropped while an earlier task for it is still in the map; once that
		// task is removed, the same ID can be queued again.
		if ((staticLocation != null) && (!mGetLocImgTaskMap.containsKey(staticLocation.mStaticLocID)))
		{
			mGetLocImgTaskMap.put(staticLocation.mStaticLocID, staticLocation);
			HandleGetUserPhotoThreadState();
		}
	}

	private void HandleGetUserPhotoThreadState()
	{
		// The thread is made once and reused; later calls only post.
		if (mGetLocImgHandler == null)
		{
			mGetLocImgThread = new HandlerThread("GetLocImgThread");
			mGetLocImgThread.start();
			mGetLocImgHandler = new Handler(mGetLocImgThread.getLooper());
		}
		// One runnable is posted per new task. Each drains the whole map, so a runnable that
		// starts after another has finished sees only tasks added since, possibly none.
		mGetLocImgHandler.post(new GetLocImgRunnable());
	}

	public static Bitmap GetLocImgBasedOnStaticLoc(Context context, StaticLocation staticLocation)
	{
		// No image without a valid destination point; the point is converted to BD09 before it
		// goes into the URL.
		if ((staticLocation.mDestPt == null) || (!staticLocation.mDestPt.isValid()))
		{
			return null;
		}
		MyGeoPoint myGeoPoint = new MyGeoPoint(Typedef.CoorType_BD09);
		CoordTransform.convertGeoPt(staticLocation.mDestPt, myGeoPoint);
		int iDipWidth = context.getResources().getDimensionPixelSize(R.dimen.static_loc_width);
		int width = iDipWidth;
		// Width is capped at 1024 px and height is half of it: a 1200 px dimension gives 1024 x
		// 512, a 600 px one gives 600 x 300.
		if (iDipWidth > 1024)
		{
			width = 1024;
		}
		int height = width / 2;

		// The host part can be overridden with the system property yijian.locimg; the marker is
		// placed at the map centre.
		String string = System.getProperty("yijian.locimg", Constants.BAIDU_LOC_IMG_FETCH_HOST) + "center=" +  myGeoPoint.dGeoPtLon + "," + myGeoPoint.dGeoPtLat + "&width=" +
				width + "&height=" + height + "&zoom=" + Constants.LOC_IMG_ZOOM_LEVEL + "&markers=" + myGeoPoint.dGeoPtLon + "," + myGeoPoint.dGeoPtLat + "&markerStyles=l&scale=1";
		try
		{
			InputStream inputStream = new URL(string).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			return bitmap;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public void ClearDB()
	{
		mStaticLocDB.ClearDB();
	}

	private class GetLocImgRunnable
			implements Runnable
	{
		private GetLocImgRunnable() {}

		@Override
		public void run()
		{
			// Loops until the map is empty, each time taking whichever key the iterator yields
			// first.
			while (mGetLocImgTaskMap.size() != 0)
			{
				Iterator<String> iterator = mGetLocImgTaskMap.keySet().iterator();
				if (iterator.hasNext())
				{
					String strLocID = iterator.next();
					StaticLocation staticLocation = mGetLocImgTaskMap.get(strLocID);
					Bitmap bmLocImg = GetLocImgBasedOnStaticLoc(mCtx, staticLocation);
					// A null image means the download failed; nothing is saved or broadcast for
					// it.
					if (bmLocImg != null)
					{
						String strImgFileName = "SL_" + staticLocation.mStaticLocID;
						CacheImgManager.SaveCacheImgBitmap(mCtx, strImgFileName, bmLocImg, false);
						// The DB stores only the cache file name, which GetLocPointFromLocID later
						// checks with CacheImgManager.
						mStaticLocDB.UpdateOneImgPathToStaticLoc(staticLocation.mStaticLocID, strImgFileName);
						Intent intent = new Intent();
						// The broadcast tells listeners for this action that a location image
						// changed.
						intent.setAction("android.intent.action.updatechateui");
						lbm.sendBroadcast(intent);
					}
					// The task is removed whether or not the download worked. A failed one is
					// retried only when queued again, as GetLocPointFromLocID does for an invalid
					// image.
					mGetLocImgTaskMap.remove(strLocID);
				}
			}
		}
	}
}
