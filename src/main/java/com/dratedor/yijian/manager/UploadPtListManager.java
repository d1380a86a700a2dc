/*
 * Buffers location points for upload in two lists that share one lock, taken on the sync string
 * passed to the constructor. mlstToSend queues new points, and mlstSending holds a previous batch
 * that still has to be sent. GetUploadList merges the two into one batch and empties mlstSending.
 * Start must be called before AddPtToSend or PutPtsToSendingList accept anything, and Stop empties
 * both lists. GetUploadListFromDB replaces the queue with points reloaded from the location
 * database.
 */
package com.dratedor.yijian.manager;

import android.content.Context;

import com.dratedor.yijian.Constants;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MathUtil;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.service.IMyLocation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class UploadPtListManager {

    private static final String TAG = "UploadPtListMgr";

    /**
     * Caps: queued points, points carried over in the sending list, and points in one upload
     * batch.
     */
    private static final int MAX_TO_SEND_LIST_SIZE = 60;
    private static final int MAX_SENDING_LIST_SIZE = 30;
    private static final int MAX_SEND_PT_NUM_EACH_TIME = 30;

    private String sync;

    private MainApplication mApp = null;
    private Context mCtx = null;
    private List<IMyLocation> mlstToSend = null;
    private List<IMyLocation> mlstSending = null;

    /**
     * Checked only by AddPtToSend and PutPtsToSendingList; GetUploadList and the DB reload work
     * whether or not Start was called.
     */
    private boolean bStarted = false;

    public UploadPtListManager(Context context, String syncString) {
        mCtx = context;
        mApp = (MainApplication) mCtx.getApplicationContext();
        mlstToSend = new ArrayList<>();
        mlstSending = new ArrayList<>();
        sync = syncString;
    }

    public void Start() {
        bStarted = true;
    }

    public void Stop() {
        ClearAll();
        bStarted = false;
    }

    public boolean AddPtToSend(MyLocation loc) {
        boolean bRet = false;
        if (!bStarted)
            return bRet;

        IMyLocation iloc = ConvertFromLocToILoc(loc);
        if (iloc != null) {
            bRet = AddPtToSend(iloc);
        }
        return bRet;
    }

    public boolean AddPtToSend(IMyLocation iloc) {
        boolean bRet = false;
        if (mlstToSend == null || !bStarted)
            return bRet;

        synchronized (sync) {
            // When the queue holds exactly 60 points, the oldest (index 0) is dropped before
            // appending, so a full queue keeps the newest 60.
            if (mlstToSend.size() == MAX_TO_SEND_LIST_SIZE) {
                mlstToSend.remove(0);
            }

            mlstToSend.add(iloc);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Replaces the sending list with at most the last 30 points of listIloc. It walks backwards
     * and inserts at the front, so their order is kept. Example: 45 points in gives points 16 to
     * 45 in their original order.
     */
    public boolean PutPtsToSendingList(List<IMyLocation> listIloc) {
        boolean bRet = false;
        if (listIloc == null || !bStarted)
            return bRet;

        synchronized (sync) {
            mlstSending.clear();
            ListIterator<IMyLocation> it = listIloc.listIterator(listIloc.size());
            while (it.hasPrevious()) {
                IMyLocation ptiLoc = it.previous();
                if (mlstSending.size() == MAX_SENDING_LIST_SIZE) {
                    break;
                }
                mlstSending.add(0, ptiLoc);
            }
            return true;
        }
    }

    // remove pts(including this time) before the given timestr from mlstSending
    public void RemoveFromSendingList(String strBeforeTime) {
        // Times are compared as strings, so this matches time order only when all time strings
        // share one fixed-width format.
        String strPtTime;
        synchronized (sync) {
            if (mlstSending.size() == 0)
                return;

            // Fast path: if the last entry's time equals the cutoff, every point is removed
            // without scanning.
            IMyLocation pt = mlstSending.get(mlstSending.size() - 1);
            if (pt.time.equals(strBeforeTime)) {
                mlstSending.clear();
                return;
            }

            ListIterator<IMyLocation> it = mlstSending.listIterator(mlstSending.size());
            while(it.hasPrevious()) {
                pt = it.previous();
                strPtTime = pt.time;
                if (strPtTime.compareTo(strBeforeTime) <= 0) {
                    it.remove();
                }
            }
        }
    }

    public void ClearAll() {
        synchronized (sync) {
            mlstToSend.clear();
            mlstSending.clear();
        }
    }

    /**
     * Returns false for an empty or unparsable time, or when the database call returns a nonzero
     * count; in those cases the queue is left unchanged.
     */
    public boolean GetUploadListFromDB(String strLastSucceedSyncTime) {
        if (strLastSucceedSyncTime == null || strLastSucceedSyncTime.isEmpty())
            return false;

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateGetPts = new Date();
        Date dateLastSucceed = null;
        try {
            dateLastSucceed = sdf.parse(strLastSucceedSyncTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        // Example: last success 3 hours ago gives 10,800,000 ms, which exceeds 3,600,000, so the
        // start becomes now minus one hour. Last success 20 minutes ago keeps that time as the
        // start.
        long curInterval = System.currentTimeMillis() - dateLastSucceed.getTime();
        dateGetPts.setTime(dateLastSucceed.getTime());

        // fetch at most the last hour of points
        long maxInterval = 3600000L;
        if (curInterval > maxInterval)
            dateGetPts.setTime(System.currentTimeMillis() - maxInterval);

        synchronized (sync) {
            if (mlstToSend == null)
                return false;

            int nCount;
            List<MyLocation> reSendList = new ArrayList<>();
            nCount = mApp.mMyLocationDB.GetMyReUploadLocList(dateGetPts, reSendList);

            if (nCount != 0)
                return false;

            // The queue is replaced entirely by the reloaded points; points without a fix convert
            // to null and are skipped.
            mlstToSend.clear();
            if (reSendList.size() != 0) {
                for (MyLocation myLocation : reSendList) {
                    IMyLocation imyLocation = ConvertFromLocToILoc(myLocation);
                    if (imyLocation != null)
                        mlstToSend.add(imyLocation);
                }
            }
            return true;
        }
    }

    public List<IMyLocation> GetUploadList() {
        List<IMyLocation> listIloc = new ArrayList<>();
        IMyLocation pt;

        synchronized (sync) {
            // Leftover sending points come first and count toward the 30-point limit. Example: 10
            // leftovers and 50 queued points take 20 from the queue, leaving 30 there.
            listIloc.addAll(mlstSending);

            ListIterator<IMyLocation> it = mlstToSend.listIterator();
            while(it.hasNext()) {
                pt = it.next();
                if (listIloc.size() < MAX_SEND_PT_NUM_EACH_TIME) {
                    listIloc.add(pt);
                    it.remove();
                } else {
                    break;
                }
            }

            // mlstSending中的点已并入上传列表，在此清空
            mlstSending.clear();

            return listIloc;
        }
    }

    /**
     * Returns null when there is no location or no WGS point. Coordinates and speed are rounded to
     * the Constants precisions, speed is divided by 3.6 first, and the radius is truncated to int.
     */
    public static IMyLocation ConvertFromLocToILoc(MyLocation loc) {
        IMyLocation iloc;

        if (loc == null || loc.WGSPt == null) {	// no fix yet
            iloc = null;
        } else {
            iloc = new IMyLocation();
            iloc.id = loc.id;
            iloc.lat = MathUtil.formatDouble(loc.WGSPt.dGeoPtLat, Constants.RESERVNUM_LAT_LON);
            iloc.lon = MathUtil.formatDouble(loc.WGSPt.dGeoPtLon, Constants.RESERVNUM_LAT_LON);
            iloc.speed = MathUtil.formatFloat(loc.speed / 3.6f, Constants.RESERVNUM_SPEED);
            iloc.radius = (int)loc.Radius;
            iloc.time = loc.time;
        }

        return iloc;
    }
}
