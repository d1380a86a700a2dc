/*
 * Keeps at most one active personal track in memory, mirroring MyTrackDB. Start, stop, update and
 * delete write through to the database and change mCurMyTrack only when the database call returns
 * 0. Deleting a track also removes location references for its time span from MyLocationDB.
 */
package com.dratedor.yijian.manager;

import android.content.Context;

import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.Database.MyLocationDB;
import com.dratedor.yijian.Database.MyTrackDB;
import com.dratedor.yijian.mymap.MyTrack;

import java.util.ArrayList;
import java.util.Date;

/**
 * 个人轨迹管理器
 *
 */
public class MyTrackManager
{
	static final private String TAG = "MyTrackManager";
	
	private MyTrackDB mMyTrackDB = null;
	private MyLocationDB mMyLocationDB;
	//当前轨迹
	public MyTrack mCurMyTrack = null;
	
	/**
	 * The current track is read back from the database at construction, so a track started earlier
	 * stays current.
	 */
	public MyTrackManager(Context context, MyContentResolver contentResolver, MyLocationDB myLocationDB)
	{
		mMyTrackDB = new MyTrackDB(contentResolver);
		mCurMyTrack = mMyTrackDB.GetCurMyTrack();
		mMyLocationDB = myLocationDB;
	}

	/**
	 * 开始个人轨迹
	 */
	public boolean StartOneMyTrack(MyTrack myTrack)
	{
		boolean bRet = false;
		// A new track can start only when none is current, and it is marked alive before it is
		// stored.
		if (mCurMyTrack == null)
		{
			myTrack.bAlive = true;
			int iRet = mMyTrackDB.AddOneMyTrack(myTrack);
			if (iRet == 0)
			{
				mCurMyTrack = myTrack;
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * 停止个人轨迹
	 */
	public boolean StopOneMyTrack(long trackId)
	{
		boolean bRet = false;
		// Only the current track can be stopped; it is read again from the database before its end
		// time is set.
		if ((mCurMyTrack != null) && (mCurMyTrack.id == trackId))
		{
			MyTrack myTrack = mMyTrackDB.GetOneMyTrack(trackId);
			if (myTrack != null)
			{
				myTrack.endTime = new Date();
				myTrack.bAlive = false;
				int iRet = mMyTrackDB.UpdateOneMyTrack(myTrack);
				if (iRet == 0)
				{
					mCurMyTrack = null;
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * 更新个人轨迹
	 */
	public boolean UpdateOneMyTrack(MyTrack myTrack)
	{
		boolean bRet = false;
		// Requires some current track but does not compare ids; on success the given object
		// becomes current.
		if (mCurMyTrack != null)
		{
			int iRet = mMyTrackDB.UpdateOneMyTrack(myTrack);
			if (iRet == 0)
			{
				mCurMyTrack = myTrack;
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * 删除个人轨迹
	 */
	public boolean DeleteOneMyTrack(long trackId)
	{
		boolean bRet = false;
		// Read before deleting, so its create and end times are still available for the location
		// cleanup below.
		MyTrack myTrack = mMyTrackDB.GetOneMyTrack(trackId);
		int iRet = mMyTrackDB.DeleteOneMyTrack(trackId);
		if (iRet == 0)
		{
			bRet = true;
			if ((mCurMyTrack != null) && (mCurMyTrack.id == trackId))
			{
				mCurMyTrack = null;
			}
			mMyLocationDB.RemoveReferenceFromTrack(myTrack.createTime, myTrack.endTime, trackId);
		}
		return bRet;
	}
	
	/**
	 * 获取个人轨迹列表
	 */
	public ArrayList<MyTrack> GetMyTracks(boolean isHistory)
	{
		ArrayList<MyTrack> outMyTracks = new ArrayList<MyTrack>();
		int iRet = mMyTrackDB.GetMyTracks(outMyTracks, isHistory);
		// A failed query returns null rather than an empty list.
		if (iRet != 0)
		{
			outMyTracks = null;
		}
		return outMyTracks;
	}
	
	/**
	 * 个人轨迹
	 */
	public MyTrack GetOneMyTrack(long id)
	{
		return mMyTrackDB.GetOneMyTrack(id);
	}
	
	
}
