/*
 * Keeps each user's chat messages as rows of one table, reached only through the shared
 * MyContentResolver given at construction. The static CreateTableIfNotExist has to have created
 * the table before any instance method touches it. An insert hands back the row id, which the
 * status update, the single-row delete and the single-row read then use as the key. Reads turn
 * rows into ChatMessage objects, and write errors go to the application's log printer. All
 * instance methods except ClearDB lock on the instance, so callers that share one object never
 * interleave their calls.
 */
package com.dratedor.yijian.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dratedor.yijian.ChatMessage;
import com.dratedor.yijian.DataType.MyLong;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.manager.UserManager;

import java.util.ArrayList;
import java.util.Date;

public class ChattingDB
{
	/**
	 * Column names, shared by the create statement, the inserts and the cursor reads; renaming one
	 * must happen here so that all of them stay in step.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USERID = "UserID";
	public static final String KEY_OWNER = "Owner";
	public static final String KEY_TYPE = "Type";
	public static final String KEY_CONTENT = "Content";
	public static final String KEY_TIME = "Time";
	public static final String KEY_STATE = "SendState";

	private static final String TAG = "ChattingDB";
	
	public static final String TABLE_NAME = "ChattingHistory";
	
	private MyContentResolver mContentResolver = null;
	
	private MainApplication mApp;
	
	private Context mContext;
	
	/**
	 * The application object is taken from the context so that write errors can reach its log
	 * printer.
	 */
	public ChattingDB(Context context,MyContentResolver contentResolver)
	{
		mContext = context;
		mApp = ((MainApplication) mContext.getApplicationContext());
		
		// A null resolver is only logged, and the object is still built with mContentResolver left
		// null.
		if(contentResolver == null)
			Log.e(TAG, "Input DB is null.");
		else
			mContentResolver=contentResolver;
	}
	
	/**
	 * Takes the adapter rather than an instance, so the table can be made before any ChattingDB
	 * exists.
	 */
	public static void CreateTableIfNotExist(MyDBAdapter dbAdapter)
	{
		// The unique constraint with ON CONFLICT IGNORE drops a second message to the same user
		// with the same time, content and type; the same place sent to several users keeps a row
		// for each.
		String strTableCreate = "create table "+TABLE_NAME+" ("
		+KEY_ROWID+" integer primary key autoincrement, "
		+KEY_USERID+" text not null, "
		+KEY_OWNER+" text not null, "
		+KEY_TYPE+" text not null, "
		+KEY_CONTENT+" text not null, "
		+KEY_TIME+" text not null, "
		+KEY_STATE+" integer, "
		+"unique("+KEY_USERID+","+KEY_TIME+","+KEY_CONTENT+","+KEY_TYPE+") ON CONFLICT IGNORE);";
		// The adapter is opened first because table creation needs an open database.
		if(!dbAdapter.isOpened())
		{
			dbAdapter.openDB();
		}
		// A failure here is only logged; nothing is thrown, so callers get no sign of it.
		if(!dbAdapter.CreateTableIfNotExist(TABLE_NAME, strTableCreate))
		{
			Log.e(TAG, "Create DB table failed.");
		}
	}

	
	/**
	 * Stores one message and returns the new row id, or -1 when the resolver reports failure.
	 */
	public synchronized long AddOneMessageToDB(UserManager um,String strUserID,int iOwner,int iMsgType,
			String strContent,long lTime,int iSendState,boolean bShowAsUnread, boolean bUpdateUserModifyTime)
	{
		// Starts at 0, so when the insert throws, 0 is returned rather than -1.
		long lRetRow = 0;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USERID, strUserID);
		initialValues.put(KEY_OWNER, iOwner);
		initialValues.put(KEY_TYPE, iMsgType);
		initialValues.put(KEY_CONTENT, strContent);
		initialValues.put(KEY_TIME, lTime);
		initialValues.put(KEY_STATE, iSendState);
		
		try
		{
			lRetRow = mContentResolver.insert(TABLE_NAME, null, initialValues);
		}
		catch(Exception ex)
		{
			mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
		}
		if (lRetRow == -1)
	    {
	    	Log.e(TAG, "Insert info to DB failed.");
	    	return -1;
	    }
		else
		{
			return lRetRow;
		}
	}
	
	/**
	 * Sets the send state of the row whose _id is lRowID and, when ctime is given, also replaces
	 * its time with ctime in milliseconds. It returns 0 whether or not the update worked.
	 */
	public synchronized int UpdateOneMessageStatus(long lRowID, int iSendState, Date ctime)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, iSendState);
		// With a null ctime the stored time is left as it was.
		if (ctime != null)
		{
			values.put(KEY_TIME, ctime.getTime());
		}
		
		String strSelectionToUpdate = KEY_ROWID+" ="+lRowID;
		try
		{
			mContentResolver.update(TABLE_NAME, values, strSelectionToUpdate, null);
		}
		catch(Exception ex)
		{
			mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
		}
		return 0;
	}
	
	public synchronized void deleteChatMsgByRowID(long lRowID)
	{
		String strSelectionToDelete = KEY_ROWID +" = "+lRowID;
		
		try
		{
			mContentResolver.delete(TABLE_NAME, strSelectionToDelete, null);
		}
		catch(Exception ex)
		{
			mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * The user id is bound as an argument rather than joined into the SQL, so any characters in it
	 * are safe to pass.
	 */
	public synchronized void deleteChatMsgByUserID(String strUserID)
	{
		String whereClause = KEY_USERID+"=?";
		String[] whereArgs = new String []{strUserID};
		
		try
		{
			mContentResolver.delete(TABLE_NAME, whereClause, whereArgs);
		}
		catch(Exception ex)
		{
			mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the message stored under lRowID, or null when no row matches or the query throws.
	 * Read errors are not logged here, unlike write errors.
	 */
	public synchronized ChatMessage getChatMsgByRowID(long lRowID)
	{
		Cursor cursor = null;
		ChatMessage msg=null;
		
		String whereClause = KEY_ROWID+"=?";
		String[] whereArgs = new String []{Long.toString(lRowID)};
		String orderBy = KEY_ROWID;
		String limit = "limit 1 offset 0";
		try
		{
			cursor = mContentResolver.query(TABLE_NAME, null, 
					whereClause, whereArgs,
					null, null, orderBy,limit);
			if((cursor != null))
			{
				int iCnt=cursor.getCount();
				// At most one row is read; the loop only guards against an empty cursor, and break
				// stops after the first row.
				for(int i=0;i<iCnt;i++)
				{
						cursor.moveToNext();
						String strUserID = cursor.getString(cursor.getColumnIndex(KEY_USERID));
						int iOwner=cursor.getInt(cursor.getColumnIndex(KEY_OWNER));
						int iType=cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
						String strContent=cursor.getString(cursor.getColumnIndex(KEY_CONTENT));
						long lTime=cursor.getLong(cursor.getColumnIndex(KEY_TIME));
						long lMsgId=cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
						int iSendState=cursor.getInt(cursor.getColumnIndex(KEY_STATE));
						msg = new ChatMessage(lMsgId,iOwner,iType,strContent,lTime,strUserID,iSendState);
						break;
				}			
				cursor.close();
			}
		}
		catch (Exception ex)
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return msg;
	}
	
	/**
	 * Returns the user's message with the greatest Time, or null when there is none. The user id
	 * in the result is taken from the argument, not from the row.
	 */
	public synchronized ChatMessage getLastChatMsgByUserID(String strUserID)
	{
		Cursor cursor = null;
		ChatMessage msg=null;
		
		String whereClause = KEY_USERID+"=?";
		String[] whereArgs = new String []{strUserID};
		String orderBy = "Time DESC";
		String limit = "limit 1 offset 0";
		try
		{
			cursor = mContentResolver.query(TABLE_NAME, null, 
					whereClause, whereArgs,
					null, null, orderBy,limit);
			if((cursor != null))
			{
				int iCnt=cursor.getCount();
				for(int i=0;i<iCnt;i++)
				{
						cursor.moveToNext();
						int iOwner=cursor.getInt(cursor.getColumnIndex(KEY_OWNER));
						int iType=cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
						String strContent=cursor.getString(cursor.getColumnIndex(KEY_CONTENT));
						long lTime=cursor.getLong(cursor.getColumnIndex(KEY_TIME));
						long lRowID=cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
						int iSendState=cursor.getInt(cursor.getColumnIndex(KEY_STATE));
						msg = new ChatMessage(lRowID,iOwner,iType,strContent,lTime,strUserID,iSendState);
						break;
				}			
				cursor.close();
			}
		}
		catch (Exception ex)
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return msg;
	}
	
	/**
	 * Returns up to lCount.val of the user's newest messages, in oldest-first order. Example:
	 * times 10, 20 and 30 with lCount.val 2 are read as 30 then 20, and the list becomes [20, 30].
	 * No rows or an exception give an empty list, never null.
	 */
	public synchronized ArrayList<ChatMessage> getChatMsgByUserID(String strUserID,MyLong lCount)
	{
		Cursor cursor = null;
        ChatMessage msg=null;
		ArrayList<ChatMessage> arrMsgResult=new ArrayList<ChatMessage>();
		
		String whereClause = KEY_USERID+"=?";
		String[] whereArgs = new String []{strUserID};
		String orderBy = KEY_TIME+" DESC";
		String limit = "limit "+lCount.val+" offset 0";
		try
		{
			cursor = mContentResolver.query(TABLE_NAME, null, 
					whereClause, whereArgs,
					null, null, orderBy,limit);
			if(cursor != null)
			{
				int iCnt=cursor.getCount();
				for(int i=0;i<iCnt;i++)
				{
					cursor.moveToNext();
					int iOwner=cursor.getInt(cursor.getColumnIndex(KEY_OWNER));
					int iType=cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
					String strContent=cursor.getString(cursor.getColumnIndex(KEY_CONTENT));
					long lTime=cursor.getLong(cursor.getColumnIndex(KEY_TIME));
					long lRowID=cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
					int iSendState=cursor.getInt(cursor.getColumnIndex(KEY_STATE));
					msg = new ChatMessage(lRowID,iOwner,iType,strContent,lTime,strUserID,iSendState);
					// Rows come newest first; insert at front so the list ends up oldest first
					arrMsgResult.add(0, msg);
				}			
				cursor.close();
			}
		}
		catch (Exception ex)
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return arrMsgResult;
	}
	
	/**
	 * Tells whether a message with Owner 1, Type 1 and the given id as content exists for the
	 * user. A null or empty argument returns false without a query.
	 */
	public synchronized boolean isStaticLocExistInChatMsg(String strUserID, String strStaticLocID)
	{
		if(strUserID == null || strUserID.isEmpty() ||
				strStaticLocID == null || strStaticLocID.isEmpty())
			return false;
		
		Cursor cursor = null;
		String strSelection = KEY_USERID +" =?"
				+" AND "+KEY_OWNER+"=1 "
				+" AND "+KEY_TYPE+"=1 " 
				+" AND "+KEY_CONTENT+"=?";
		String[] selectionArgs = new String []{strUserID, strStaticLocID};
		
		try
		{
			cursor = mContentResolver.query(TABLE_NAME, null, 
					strSelection, selectionArgs,
					null, null, null);
			// A null cursor counts as "not found", with nothing to close.
			if(cursor == null)
			{
				return false;
			}
			else if(cursor.getCount() != 0)
			{
				cursor.close();
				return true;
			}
			else
			{
				cursor.close();
				return false;
			}
		}
		catch (Exception ex)
		{
			mApp.mLogPrinter.E(TAG, ex);
			ex.printStackTrace();
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return false;
	}
	
	/**
	 * Deletes every row, as the where clause "1" is always true. Unlike the other methods it takes
	 * no lock and does not catch exceptions.
	 */
	public void ClearDB()
	{		
		mContentResolver.delete(TABLE_NAME, "1", null);
	}
}
