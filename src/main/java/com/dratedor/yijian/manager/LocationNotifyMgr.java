/*
 * Decides, from the user's current position, which friends to tell that the user is nearing,
 * arriving at or leaving their cared points and destinations, or passing one of their marked
 * places. FriendAroundLocationNotify loads the points from NotifyPointsManager and snaps each
 * distance to a threshold band with GetNotifyDistance. It then turns the band into text with
 * GetMsgAccordingNotifyDistance and groups the messages per user id. All messages go to the server
 * in one call, and only if the server returns mOK are the new per-point notify states written
 * back. The method is synchronized, so concurrent location updates do not interleave these
 * read-compare-write steps.
 */
package com.dratedor.yijian.manager;

import android.content.Context;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.StringFormatUtil;
import com.dratedor.yijian.Typedef.MyNotifyPoint;
import com.dratedor.yijian.UserLocNotifyStatusFile;
import com.dratedor.yijian.mymap.MapUtil;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.ServerApiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 *  说明：匹配到用户通知点需要通知的类型 
 *  ARRIVE_DEST到达收藏地点，CARED_PT_NEARBY靠近关注点，MARKED_PT_NEARBY 靠近特殊地点
 */
public class LocationNotifyMgr {
	public enum LocNotifyType {
		ARRIVE_DEST ,
		CARED_PT_NEARBY,
		MARKED_PT_NEARBY
	}

	/**
	 * Integer.MAX_VALUE means the user moved over a kilometre past the largest threshold, and
	 * Integer.MIN_VALUE means the user is within 50 m. Any other value is a real threshold in
	 * metres that is shown as distance text.
	 */
	private static String GetMsgAccordingNotifyDistance(
			Context ctx,// 上下文environment
			String myName, // 我的名字
			int iNotifyDis, // 匹配到的通知提示距离
			boolean bDes // 是否是目的地
	) {
		String message = null;
		if (bDes) {
			if (iNotifyDis == Integer.MAX_VALUE) { // 超出正向一公里距离
				message = String.format(
						ctx.getString(R.string.leave_destination), myName);
			} else if (iNotifyDis == Integer.MIN_VALUE) {// 已到达目的地50m内
				message = String.format(
						ctx.getString(R.string.arrived_destination), myName);
			} else {
				// For a destination the distance text is appended after the formatted sentence,
				// while the cared-point branch below passes it as the second format argument.
				String strDis = StringFormatUtil.ConvertDistanceToString(ctx,
						iNotifyDis);
				message = String.format(
						ctx.getString(R.string.distance_to_destination),
						myName)
						+ strDis;
			}
		} else {
			if (iNotifyDis == Integer.MAX_VALUE) {
				message = String.format(ctx.getString(R.string.friend_faraway),// 跑远了距离超过1000米时触发
						myName);
			} else if (iNotifyDis == Integer.MIN_VALUE) {// 已到达我身边50m内
				message = String.format(
						ctx.getString(R.string.friend_arrival_me), myName);
			} else {
				String strDis = StringFormatUtil.ConvertDistanceToString(ctx,
						iNotifyDis);
				message = String.format(
						ctx.getString(R.string.friend_away_from_me),
						myName,
						strDis
						);
			}
		}
		return message;
	}

	/**
	 * 根据当前位置匹配关注点、目的地和特殊点，并通知相关用户
	 */
	public synchronized static void FriendAroundLocationNotify(Context ctx,
			String myName, MyLocation myLocation, ItemsManager myItemsManager,
			ChattingManager mChatMgr, UserManager mUserMgr,
			NotifyPointsManager mNotifyPtMgr) {
		// 要通知的人相关消息
		Map<String, List<String>> notifyInfo = new HashMap<String, List<String>>();
		Map<MyNotifyPoint, Integer> notifyDes = new HashMap<MyNotifyPoint, Integer>();
		Map<MyNotifyPoint, Integer> notifyCaredPts = new HashMap<MyNotifyPoint, Integer>();
		Map<MyPoiInfo, Boolean> notifyMarkedPts = new HashMap<MyPoiInfo, Boolean>();

		// Any missing collaborator, or an empty name, ends the call with nothing sent and no state
		// changed.
		if (myLocation == null || myItemsManager == null || myName == null
				|| myName.isEmpty() || mChatMgr == null || mUserMgr == null
				|| mNotifyPtMgr == null)
			return;
		List<MyNotifyPoint> caredPts = new ArrayList<MyNotifyPoint>();
		List<MyNotifyPoint> bIsDestinations = new ArrayList<MyNotifyPoint>();
		List<MyPoiInfo> markedPts = new ArrayList<MyPoiInfo>();
		
		//获取关注点，非目的地
		mNotifyPtMgr.GetAllCaredPts(caredPts, false);
		//获取目的地
		mNotifyPtMgr.GetAllDestinations(bIsDestinations,false);
		//获取特殊点
		mNotifyPtMgr.GetAllMarkedPts(true,markedPts,false);
		//如果没有被关注点，没有目的地点返回
		if(caredPts.size() == 0 && bIsDestinations.size() ==0 && markedPts.size() == 0)
			return;	
		
		MainApplication app = (MainApplication) ctx.getApplicationContext();

		//获取当前用户需要匹配的通知提示距离
		boolean bDes = false;             //关注点
		for (MyNotifyPoint np : caredPts) {
			// Points whose owner is no longer a known user are deleted from the manager and
			// skipped.
			if(!mUserMgr.isUserExist(np.mUserId)){
				mNotifyPtMgr.DeleteOneNotifyPoint(np.mUserId, np, bDes);
				continue;
			}
			//自己与被关注点距离
			long distance = MapUtil.getDistance(np.mGeoPoint,myLocation.WGSPt);
			if (distance < 0)
				continue;
			// mNotitiedType holds the band last notified for this point, and the new band is
			// compared against it.
			int inotified = np.mNotitiedType;
			 //自己与被关注点的距离  处于右边两个点之间 取右边的点
			int iNotifyDis = GetNotifyDistance(distance,np.mNotifyDistances, bDes);
			
			
			if (iNotifyDis == -1)
				continue;
			// Only moving into a smaller band than the one last notified triggers a message. For
			// example, with a stored band of 500 and a new band of 100, a message is sent; when
			// the band is unchanged, nothing is sent.
			if (iNotifyDis < inotified) {
				String msg = GetMsgAccordingNotifyDistance(ctx, myName,
						iNotifyDis, bDes);
				if (msg != null) {
					if(app != null && app.mLogPrinter != null){
						app.mLogPrinter.P("LocationNotifyMgr",iNotifyDis+"/"+inotified+"实际距离"+distance+"__"+msg);
							
					}
					if (!notifyInfo.containsKey(np.mUserId)) {
						List<String> msgs = new ArrayList<String>();
						notifyInfo.put(np.mUserId, msgs);
					}
					notifyInfo.get(np.mUserId).add(msg);
					// Recorded only; the point's stored state is written after the server accepts
					// the batch.
					notifyCaredPts.put(np, iNotifyDis);
				}
			}else if(iNotifyDis != inotified){
				if(iNotifyDis <= inotified){
					continue;
				}
				// The only outward move that is reported is going over a kilometre beyond the
				// largest threshold.
				if(iNotifyDis == Integer.MAX_VALUE) {
					String msg = GetMsgAccordingNotifyDistance(ctx, myName,
							iNotifyDis, bDes);
					if (msg != null) {
						if(app != null && app.mLogPrinter != null){
							app.mLogPrinter.P("LocationNotifyMgr",iNotifyDis+"/"+inotified+"__"+msg);
						}
						if (!notifyInfo.containsKey(np.mUserId)) {
							List<String> msgs = new ArrayList<String>();
							notifyInfo.put(np.mUserId, msgs);
						}
						notifyInfo.get(np.mUserId).add(msg);
						notifyCaredPts.put(np, iNotifyDis);
					}
			
				}
			}
		}
		
		 //目的地
		bDes = true;
		for (MyNotifyPoint np : bIsDestinations) {
			if(!mUserMgr.isUserExist(np.mUserId)){
				mNotifyPtMgr.DeleteOneNotifyPoint(np.mUserId, np, bDes);
				continue;
			}
			long distance = MapUtil.getDistance(np.mGeoPoint,
					myLocation.WGSPt);
			if (distance < 0)
				continue;
			int inotified = np.mNotitiedType;
			int iNotifyDis = GetNotifyDistance(distance,
					np.mNotifyDistances, bDes);
			
			if (iNotifyDis == -1)
				continue;
			int curType = iNotifyDis;
			if(curType<inotified){
				if(curType == Integer.MAX_VALUE)
					continue;
				// As for cared points, a destination's state is written only after the server
				// accepts the batch.
				{
					String msg = GetMsgAccordingNotifyDistance(ctx, myName,
							iNotifyDis, bDes);
					if (msg != null) {
						if(app != null && app.mLogPrinter != null){
							app.mLogPrinter.P("LocationNotifyMgr",curType+"/"+inotified+"实际距离_"+distance+"_消息_"+msg);
						}
						
						if (!notifyInfo.containsKey(np.mUserId)) {
							List<String> msgs = new ArrayList<String>();
							notifyInfo.put(np.mUserId, msgs);
						}
						notifyInfo.get(np.mUserId).add(msg);
						notifyDes.put(np, curType);   //目的地
					}
				}
			}else if(curType != inotified){
				if(curType <= inotified)
					continue;
				if(curType == Integer.MAX_VALUE){
					// The leave message is queued, and the state is written only after the server
					// accepts the batch.
						String msg = GetMsgAccordingNotifyDistance(ctx, myName,
								iNotifyDis, bDes);
						if (msg != null) {
							if(app != null && app.mLogPrinter != null){
								app.mLogPrinter.P("LocationNotifyMgr",curType+"/"+inotified+"距离:"+distance+msg);
							}
						
						if (!notifyInfo.containsKey(np.mUserId)) {
							List<String> msgs = new ArrayList<String>();
							notifyInfo.put(np.mUserId, msgs);
						}
						notifyInfo.get(np.mUserId).add(msg);
						notifyDes.put(np, curType);   //目的地
						}
					
				}	
			}
			
			
		}
		
		//靠近特殊大地点事件	
		boolean bNeedRecalculate = true;
		// A negative value means no saved nearest marked point for the signed-in account, so the
		// marked-point scan runs.
		long distance = UserLocNotifyStatusFile.GetUserLastUsedLocDistance(ctx, app.mAccount.mUserID);
		if(distance >= 0){
			//计算当前距离
			MyPoiInfo curPt;
			curPt = UserLocNotifyStatusFile.GetUserLastUsedLoc(ctx, app.mAccount.mUserID);
			if(curPt != null){
				long curDIs = MapUtil.getDistance(myLocation.WGSPt, curPt.PoiPt);
				// The scan is skipped while the user stays at least 500 m from the saved point and
				// within 500 m of the saved distance. For example, with 3000 m saved, 2800 m now
				// skips the scan, while 2400 m now runs it.
				if(curDIs >= 500 && curDIs > distance - 500 && curDIs < distance + 500){	
					//记录中已经有值 并且比距离不远 则使用上次的值,不用重新计算到特殊点的距离
					bNeedRecalculate = false;
				}
			}
		}
		if(bNeedRecalculate){
			MyPoiInfo nearestPt = null;
			long minDis = -1;
			for(MyPoiInfo pt: markedPts){
				distance = MapUtil.getDistance(myLocation.WGSPt, pt.PoiPt);
				if(distance < 0)
					continue;
				// Every marked point within 500 m gets a pass-by message keyed by that point's
				// uid.
				if(distance < 500){
						String msg = String.format(ctx.getString(R.string.friend_pass_by),myName,pt.name);
						if (!notifyInfo.containsKey(pt.uid)) {
							List<String> msgs = new ArrayList<String>();
							notifyInfo.put(pt.uid, msgs);
						}
						notifyInfo.get(pt.uid).add(msg);
						notifyMarkedPts.put(pt, true);   //特殊点
				}
				else{
					//计算最近的那个距离
					if(minDis == -1 || distance <= minDis){
							// Because the test is <=, on equal distances the later point in the
							// list becomes the nearest.
							minDis = distance;
							nearestPt = pt;
					}
				}
			}
			if(nearestPt != null){
				//保存当前点位
				UserLocNotifyStatusFile.SaveUserCurUsedLoc(ctx, nearestPt, minDis, app.mAccount.mUserID);
				
			}
		}
		//后台通知对方
		if(notifyInfo.size()>0){
			long time = System.currentTimeMillis();
			// One request carries all users' messages, stamped with the current time in
			// milliseconds.
			LocationAPI locApi = new LocationAPI(CacheFile.GetServiceAdress(),app);
			if (locApi.SendLocationNotifyMessage(
					app.mAccount.mAccessToken,
					notifyInfo, time) == ServerApiError.mOK) { //发送后台接口成功
				//设置关注点的提醒状态
				for (MyNotifyPoint mnp : notifyCaredPts.keySet()) {
					// Each state write is retried once if it returns false; the result of the
					// second try is not checked.
					if (mNotifyPtMgr.SetNotifyPtNotifyState(mnp.mUserId, mnp,
							false, notifyCaredPts.get(mnp)) == false) { //关注点
						mNotifyPtMgr
								.SetNotifyPtNotifyState(mnp.mUserId, mnp,
										false, notifyCaredPts.get(mnp));
					}
				}
				//设置目的地提醒状态
				for (MyNotifyPoint mnp : notifyDes.keySet()) {
					if (mNotifyPtMgr.SetNotifyPtNotifyState(mnp.mUserId, mnp,
							true, notifyDes.get(mnp)) == false) { //目的地
						mNotifyPtMgr
								.SetNotifyPtNotifyState(mnp.mUserId, mnp,
										true, notifyDes.get(mnp));
					}
				}
				//设置特殊点提醒状态
				for (MyPoiInfo mnp : notifyMarkedPts.keySet()) {
					if (mNotifyPtMgr.SetMarkedPtNotifyState(mnp.uid, mnp,
							notifyMarkedPts.get(mnp)) == false) {
						mNotifyPtMgr
								.SetMarkedPtNotifyState(mnp.uid, mnp,
										notifyMarkedPts.get(mnp));
					}
				}			
			}
		}
	}


	/**
	 * 根据距离判断应该匹配的通知距离
	 */
	private static int GetNotifyDistance(long curDistance,
			List<Integer> notifyDistances,
			boolean bIsDestination) {
		
		// With no usable thresholds, cared points get -1 and are skipped, while destinations fall
		// back to a single 50 m threshold.
		if (notifyDistances == null || notifyDistances.size() <= 0
				|| curDistance < 0) {
			if (!bIsDestination) {
				return -1;
			}
			notifyDistances = new ArrayList<Integer>();
			notifyDistances.add(50);
		}

		int iNotifyDis = -1;
		int diff = Integer.MAX_VALUE;
		int maxDis = 0;
		int minDis = Integer.MAX_VALUE;
		
		for (int i = 0; i < notifyDistances.size(); i++) {
			int distance = notifyDistances.get(i);
			if(distance <= 0)
				continue;
			if (distance < minDis) {
				minDis = distance;
			}
			if (distance > maxDis) {
				maxDis = distance;
			}
			// Keeps the smallest positive threshold that is still above the distance. For example,
			// with thresholds [100, 500, 1000] and a distance of 320, the result is 500.
			if(curDistance < distance){
				if(distance - curDistance < diff){
					diff = (int) (distance - curDistance);
					iNotifyDis = distance;
					
				}
			}	
		}

		if (iNotifyDis == -1) {
			// With no threshold above the distance, a value of MAX_VALUE needs a lead of at least
			// 1000 m over the largest threshold. For example, with a largest threshold of 1000, a
			// distance of 2100 gives MAX_VALUE and a distance of 1500 gives -1.
			if (maxDis > 0 && curDistance - maxDis >= 1000){//超出正向一公里距离 1000米
				return Integer.MAX_VALUE;
			}
		
		}else{
				// Any distance under 50 m that has a matching threshold reports arrival, whatever
				// that threshold was.
				if(curDistance < 50){//与我之间的距离少于50米
					return Integer.MIN_VALUE;
			}
			
		}

		return iNotifyDis;
	}
}
