/*
 * Sits between chat screens and the ChattingDB store, adding, updating and deleting chat messages
 * while tracking how many messages of one conversation are shown. mCurUser and mCurShowNum form a
 * window: getMsgToShow loads the latest messages for a user and grows by HISTORY_CHATNUM_SHOW when
 * more history is requested. Adds and deletes keep the count in step. Deleting a message also
 * removes the location, share or request it links to. Loaded messages are tagged with the
 * processing status of the share or request their content names.
 */
package com.dratedor.yijian.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dratedor.yijian.ChatMessage;
import com.dratedor.yijian.DataType.MyLong;
import com.dratedor.yijian.Database.ChattingDB;
import com.dratedor.yijian.Database.MyContentResolver;
import com.dratedor.yijian.Database.UnprocessedItemDB;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.MyItem;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.User;

import java.util.ArrayList;
import java.util.Date;

public class ChattingManager
{
	private static final String TAG = "ChattingManager";
	public static final int HISTORY_CHATNUM_SHOW = 10;		//默认展示10条历史消息
	/**
	 * Number of messages of mCurUser currently loaded; 0 means none yet, and MinusShowNum keeps it
	 * from going negative.
	 */
	private int mCurShowNum = 0;
	/**
	 * Starts as the empty string through ResetDBInfo in the constructor, so the equals call in
	 * getMsgToShow has a non-null receiver.
	 */
	private String mCurUser;
	private MainApplication mApp = null;
	private Context mContext;
	private ChattingDB mChattingDB;
	private UnprocessedItemDB mUnprocessedItemDB;
	private StaticLocManager mStaticLocManager;
	
	public ChattingManager(Context context, MyContentResolver ContentResolver, StaticLocManager staticLocManager, UnprocessedItemDB unprocessedItemDB)
	{
		mContext = context;
		mApp = (MainApplication)context.getApplicationContext();
		mChattingDB = new ChattingDB(context, ContentResolver);
		mStaticLocManager = staticLocManager;
		mUnprocessedItemDB = unprocessedItemDB;
		ResetDBInfo();
	}
	
	/**
	 * Only messages owned by the local user grow the shown window. An unread message raises the
	 * system or chat counter by type, and the user record is saved when a counter changed or
	 * bUpdateUserModifyTime is set.
	 */
	synchronized public long AddOneMessageToDB(UserManager um, String strUserID, int iOwner, int iMsgType, String strMsg, long lDateTime, int iSendState, boolean bUnRead, boolean bUpdateUserModifyTime)
	{
		if (iOwner == ChatMessage.OWNER_ME)
		{
			PlusShowNum(strUserID);
		}
		
		User u = um.GetUserFromID(strUserID);
		if (u != null)
		{
			if (bUnRead)
			{
				if (iMsgType == ChatMessage.MSG_TYPE_INFO)
					u.mUnReadSysMsgNum ++;
				else
					u.mUnReadChatMsgNum ++;
				um.UpdateOneUser(u, true);
			}else
			{
				if (bUpdateUserModifyTime)
					um.UpdateOneUser(u, true);
			}
		}
		
		return mChattingDB.AddOneMessageToDB(um, strUserID, iOwner, iMsgType, strMsg, lDateTime, iSendState, bUnRead, bUpdateUserModifyTime);
	}
	
	synchronized public void deleteChatMsgByRowID(long lRowID)
	{
		ChatMessage msg = mChattingDB.getChatMsgByRowID(lRowID);
		if (msg != null)
		{
			// The linked static location, share or request, keyed by msg.content, is removed
			// before the message row itself.
			if (msg.msgType == ChatMessage.MSG_TYPE_LOC)
				mStaticLocManager.DeleteOneStaticLoc(msg.content);
			else	if (msg.msgType == ChatMessage.MSG_TYPE_SHARE)
				mUnprocessedItemDB.DeleteOneUnprocessedShare(msg.content);
			else	if (msg.msgType == ChatMessage.MSG_TYPE_REQUEST)
				mUnprocessedItemDB.DeleteOneUnprocessedRequest(msg.content);
			mChattingDB.deleteChatMsgByRowID(lRowID);
			// Lowers the window of the open conversation, clamped at zero.
			MinusShowNum(mCurUser);
		}
	}
	
	synchronized public int UpdateOneMessageStatus(long lRowID, int iSendState, Date newDate)
	{
		return mChattingDB.UpdateOneMessageStatus(lRowID, iSendState, newDate);
	}
	
	synchronized public void deleteChatMsgByUserID(String strUserID)
	{
		mChattingDB.deleteChatMsgByUserID(strUserID);
	}

	public ChatMessage getLastChatMsgByUserID(String strUserID)
	{
		return mChattingDB.getLastChatMsgByUserID(strUserID);
	}
	
	public void ClearDB()
	{
		mChattingDB.ClearDB();
	}
	
	public void PlusShowNum(String strUserID)
	{
		if (mCurUser != null && mCurUser.equals(strUserID))
			mCurShowNum ++;
	}
	
	public void MinusShowNum(String strUserID)
	{
		if (mCurUser != null && mCurUser.equals(strUserID))
			mCurShowNum --;

		// Clamped so a delete right after a reset leaves 0 rather than -1.
		if (mCurShowNum < 0)
			mCurShowNum = 0;
	}
	
	/**
	 * Nothing is stored here; the message is handed to in-app receivers of the local broadcast,
	 * and a broadcast failure is only logged.
	 */
	public void HandleReceiveInfo(String strUserID, String strMsg, int iMsgType)
	{
		try
		{
			Intent intent = new Intent();
			intent.putExtra("user_id", strUserID);
			intent.putExtra("msg", strMsg);
			intent.putExtra("msg_type", iMsgType);
			intent.setAction("android.intent.action.handlemsg");
				
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
			lbm.sendBroadcast(intent);
		}catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Join recv message failed.");
		}
	}
	
	/**
	 * Example: on opening user A the count is 0, so up to 10 rows are read. If 10 come back,
	 * read-more asks for 20, and if only 14 exist mCurShowNum becomes 14. Switching to another
	 * user resets the window first.
	 */
	synchronized public ArrayList<ChatMessage> getMsgToShow(String strUserID, boolean bReadMore)
	{
		MyLong numLimit;
		if (mCurUser.equals(strUserID))
		{
			if (bReadMore)
				numLimit = new MyLong(mCurShowNum + HISTORY_CHATNUM_SHOW);
			else
			{
				if (mCurShowNum == 0)
					mCurShowNum = HISTORY_CHATNUM_SHOW;
				numLimit = new MyLong(mCurShowNum);
			}
		}else
		{
			ResetDBInfo();
			mCurUser = strUserID;
			if (mCurShowNum == 0)
				mCurShowNum = HISTORY_CHATNUM_SHOW;
			numLimit = new MyLong(mCurShowNum);
		}
		
		ArrayList<ChatMessage> lst = mChattingDB.getChatMsgByUserID(strUserID, numLimit);
		// The count follows what was actually loaded, so a short history keeps the next read-more
		// request based on real rows.
		mCurShowNum = lst.size();
		
		for (int i=0; i<lst.size(); i++)
		{
			ChatMessage msg = lst.get(i);
			MyItem item = new MyItem();
			// A result of 0 with an object means the content names a stored share or request;
			// every other message gets PROCESS_INVALID.
			int iResult = mUnprocessedItemDB.GetUnprocessedItem(msg.content, item);
			if (	(iResult == 0)
					&&
					(item.mObject != null)
				)
			{
				if (item.bShare)
					msg.unProcessedItemStatus = ((Share)item.mObject).mProcessedStatus;
				else
					msg.unProcessedItemStatus = ((Request)item.mObject).mProcessedStatus;
			}else
				msg.unProcessedItemStatus = Typedef.PROCESS_INVALID;
		}
		
		return lst;
	}
	
	synchronized public boolean isStaticLocExistInChatMsg(String strUserID, String strStaticLocID)
	{
		return mChattingDB.isStaticLocExistInChatMsg(strUserID, strStaticLocID);
	}
	
	synchronized public void ResetDBInfo()
	{
		mCurShowNum = 0;
		mCurUser = "";
	}
}
