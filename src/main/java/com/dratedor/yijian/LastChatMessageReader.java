/*
 * Supplies the last-message preview for each user, reading from ChattingManager on a background
 * HandlerThread and reporting through ChatCallBack. GetLastChatMsg answers from cacheitems when it
 * can. Otherwise it returns the older tempCacheItems value, possibly null, and queues a read in
 * workingitems. ClearCache moves the current cache into tempCacheItems, so old previews stay
 * visible until fresh reads replace them.
 */
package com.dratedor.yijian;

import android.os.Handler;
import android.os.HandlerThread;

import com.dratedor.yijian.manager.ChattingManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LastChatMessageReader
{

	private ConcurrentHashMap<String, String> workingitems;
	private ConcurrentHashMap<String, LastChatMsg> cacheitems;
	private ConcurrentHashMap<String, LastChatMsg> tempCacheItems;

	private ChatCallBack mCallBack = null;
	private ChattingManager mChattingManager;

	private HandlerThread thread;
	private Handler handler;

	LastChatMessageReader(ChattingManager mChatMgr, ChatCallBack callback)
	{
		workingitems = new ConcurrentHashMap<String, String>();
		cacheitems = new ConcurrentHashMap<String, LastChatMsg>();
		tempCacheItems = new ConcurrentHashMap<String, LastChatMsg>();

		mCallBack = callback;
		mChattingManager = mChatMgr;
	}

	public interface ChatCallBack
	{
		void GetLastChatInfo(LastChatMsg msg);
	}

	public class LastChatMsg
	{
		public String strMsg = null;
		public String strUserID ;
		public int msgType;
		public  int owner;
		public LastChatMsg(ChatMessage cm)
		{
			// Types 0 and 2 use the message content and types 1, 3 and 4 use fixed labels; any
			// other type leaves strMsg null.
			if(cm.msgType == ChatMessage.MSG_TYPE_TEXT){
				strMsg = cm.content;
			}else if(cm.msgType == ChatMessage.MSG_TYPE_SHARE){
				strMsg = "位置分享";
			}else if(cm.msgType == ChatMessage.MSG_TYPE_REQUEST){
				strMsg = "位置请求";
			}else if(cm.msgType == ChatMessage.MSG_TYPE_LOC){
				strMsg = "地点";
			}else if(cm.msgType == ChatMessage.MSG_TYPE_INFO){
				strMsg = cm.content;
			}

			strUserID = cm.userID;
			owner = cm.owner;
			msgType = cm.msgType;
		}
	}

	public LastChatMsg GetLastChatMsg(String userID, boolean bOnlyFromDB)
	{
		if (userID == null)
		{
			return null;
		}
		LastChatMsg msg = null;

		// When bOnlyFromDB is true the fresh cache is skipped, so a read is queued unless one is
		// already pending.
		if (!bOnlyFromDB)
		{
			msg = cacheitems.get(userID);
			if (msg != null)
			{
				return msg;
			}
		}
		msg = tempCacheItems.get(userID);
		String oldmsg = workingitems.get(userID);
		// workingitems works as a set of pending user ids, so a user already pending is not queued
		// twice.
		if (oldmsg == null)
		{
			workingitems.put(userID, userID);
			HandleTask();
		}

		return msg;
	}

	public void ClearCache()
	{
		tempCacheItems.clear();
		tempCacheItems.putAll(cacheitems);
		cacheitems.clear();
	}

	private void HandleTask()
	{
		if (handler == null)
		{
			thread = new HandlerThread("GetParentShare");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		// Every newly queued user posts a runnable; the first one drains all entries and later
		// ones find the map empty.
		handler.post(new GetLastChatRunnable());

	}

	public void Release()
	{
		if (handler != null)
		{
			handler.getLooper().quit();
			handler = null;
			workingitems.clear();
		}
	}

	private class GetLastChatRunnable implements Runnable
	{
		@Override
		public void run()
		{
			while (workingitems.size() > 0)
			{
				Iterator<Map.Entry<String, String>> iter = workingitems.entrySet()
						.iterator();
				if (iter.hasNext())
				{
					Map.Entry<String, String> entry = iter
							.next();
					String userID = entry.getKey();
					ChatMessage cm = mChattingManager
							.getLastChatMsgByUserID(userID);

					// A user with no message produces no callback and no cache entry, so each
					// later call queues another read.
					workingitems.remove(userID);
					if (cm != null)
					{
						LastChatMsg m = new LastChatMsg(cm);
						cacheitems.put(userID, m);

						if (mCallBack != null)
						{
							mCallBack.GetLastChatInfo(m);
						}
					}
				}
			}
		}
	}

}
