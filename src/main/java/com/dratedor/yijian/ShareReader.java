/*
 * Finds, off the main thread, the share that a user's request belongs to and reports it through
 * ShareCallBack. GetParentShare queues one request id per user id in a concurrent map and posts a
 * drain task to a HandlerThread that is created on first use. The task resolves the request id to
 * a parent share id and then to a Share through ItemsManager. Release quits that thread, and a
 * later request starts a new one.
 */
package com.dratedor.yijian;

import android.os.Handler;
import android.os.HandlerThread;

import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.server.Share;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShareReader {
	
	public interface ShareCallBack{
		void SetShareRelatedInfo(Share share, String userId);
	}
	
	private ItemsManager itemsMgr;
	private ShareCallBack callBack;
	private ConcurrentHashMap<String, String> items = new ConcurrentHashMap<String, String>();
	private Handler handler;
	private HandlerThread thread;
	
	
	ShareReader(ItemsManager itemsManager,ShareCallBack shareCallBack){
		callBack = shareCallBack;
		itemsMgr = itemsManager;
	}
	
	public void GetParentShare(String userId, String reqId) {
		if (userId != null) {
			// While a user id is still pending, further request ids for it are dropped.
			if (!items.containsKey(userId)) {
				items.put(userId,reqId);
				HandleTask();
			}
		}
	}
	
	
	
	private void HandleTask(){
		if(handler == null){
			thread = new HandlerThread("GetParentShare");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		
		GetParentShareRunnable getParentShareRunnable = new GetParentShareRunnable();
		handler.post(getParentShareRunnable);
	}
	
	public void Release(){
		if(handler!=null){
			handler.getLooper().quit();
			handler = null;
			items.clear();
		}
	}
	
	
	private class GetParentShareRunnable implements Runnable{

		@Override
		public void run() {
			// Each posted runnable empties the whole map. Runnables run one at a time on the
			// looper, so later ones often find nothing to do.
			while(items.size()>0){
				Set<String> keySet= items.keySet();
				Iterator<String> iter= keySet.iterator();
				if(iter.hasNext()){
					String userId = iter.next();
					String reqId = items.get(userId);
					String strShareID = itemsMgr.GetParentShareIDFromRequestID(reqId);
					Share share = null;
					if(strShareID!=null && !strShareID.isEmpty()){
						share = itemsMgr.GetShareFromShareID(strShareID);
					}
					// Removed before the callback, so the same user can be queued again while the
					// callback runs.
					items.remove(userId);
					if(callBack!=null){
						// Runs on the worker thread. share is null when no parent share id was
						// found.
						callBack.SetShareRelatedInfo(share,userId);
					}
				}
			}
		}
		
	}
	
	
}
