/*
 * Shows one status-bar notification per contact, and only while the app is in the background, for
 * a new share, request, static location or chat message, or clears all of them. ShowNotification
 * picks the first non-null item in that fixed order, looks up the sender through UserManager, and
 * counts the sender's pending items from UserManager and UnprocessedItemDB. It then builds a tap
 * target, either MainActivity or a back stack that ends in ChatActivity, and applies the vibrate,
 * sound and light choices read from MyConfigurationFile. Each notification is posted under the
 * sender's id as its tag, so a newer one from the same sender replaces the older one.
 */
package com.dratedor.yijian;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dratedor.yijian.Database.UnprocessedItemDB;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.User;

public class MyNotification
{

	/*
	 * 函数说明：程序在后台时，为新的分享、请求、位置或消息显示通知
	 * 输入：各种消息
	 */
	public static void ShowNotification(Context context, UserManager userMgr, UnprocessedItemDB needProItemDB,
			Share share, Request request, StaticLocation staticLoc, String msg, String userId)
	{
		String strTitle = "";
		String strMsg = "";
		String strUserId = "";

		// Returns before any lookup when the app is in the foreground, so no notification is built
		// then.
		if (!BaseActivity.IsBackground(context))
			return;
		
		// 确定用户
		if (share != null)
			strUserId = share.mUser.mUserID;
		else if (request != null)
			strUserId = request.mUser.mUserID;
		else if (staticLoc != null)
			strUserId = staticLoc.mUser.mUserID;
		else if (msg != null && !msg.isEmpty())
			strUserId = userId;
		else
			return;

		// A sender UserManager does not know yet is taken from the item itself.
		User user = userMgr.GetUserFromID(strUserId);
		if (user == null)
			user = share != null ? share.mUser : request != null ? request.mUser : staticLoc != null ? staticLoc.mUser : new User();
		strTitle = user.mUserNickName;
		if (strTitle == null || strTitle.isEmpty())
			strTitle = context.getString(R.string.app_name);

		// 用户头像
		Bitmap userPhoto = userMgr.GetUserPhoto(strUserId, user.mUserType);

		// 未处理，待处理消息
		int iUnProItemNo = needProItemDB.GetCountOfAllUnprocessedItems(strUserId);
		// The count adds unread chat messages, unread system messages and unprocessed items, for
		// example 2 + 0 + 1 = 3. It decides the content text further down.
		int iMsgNo = user.mUnReadChatMsgNum + user.mUnReadSysMsgNum + iUnProItemNo;

		Intent intent = new Intent();
		PendingIntent contentIntent = null;

		// 消息内容，点击intent
		if (share != null)
		{
			strMsg = String.format(context.getString(R.string.notification_share), share.mExpireTime);
			intent.setClass(context, MainActivity.class);
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (request != null)
		{
			strMsg = context.getString(R.string.notification_req);
			intent.setClass(context, MainActivity.class);
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if (staticLoc != null)
		{
			// PendingIntent.getActivities needs API 11. On older systems the tap opens
			// ChatActivity directly, with no MainActivity beneath it to go back to.
			if (Build.VERSION.SDK_INT >= 11)
			{
				contentIntent = PendingIntent.getActivities(context, strUserId.hashCode(), MakeIntentStack(context, strUserId),
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else
			{
				intent.setClass(context, ChatActivity.class);
				intent.putExtra("ChatObjID", strUserId);
				contentIntent = PendingIntent.getActivity(context, strUserId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			strMsg = String.format(context.getString(R.string.notification_staticloc), staticLoc.mDestName);
		}
		else if (msg != null && !msg.isEmpty())
		{
			strMsg = msg;
			if (Build.VERSION.SDK_INT >= 11)
			{
				contentIntent = PendingIntent.getActivities(context, strUserId.hashCode(), MakeIntentStack(context, strUserId),
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else
			{
				intent.setClass(context, ChatActivity.class);
				intent.putExtra("ChatObjID", strUserId);
				contentIntent = PendingIntent.getActivity(context, strUserId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext());

		mBuilder.setAutoCancel(true);
		mBuilder.setLargeIcon(userPhoto);
		mBuilder.setSmallIcon(R.drawable.ic_notification);
		mBuilder.setWhen(System.currentTimeMillis());

		boolean bVibrate = MyConfigurationFile.GetIfVibrate(context);
		boolean bSound = MyConfigurationFile.GetIfSound(context);
		boolean bLight = MyConfigurationFile.GetIfLight(context);

		// -1 marks that no default flag has been chosen yet. With vibrate and sound both on, the
		// value becomes DEFAULT_VIBRATE | DEFAULT_SOUND and lights stay off.
		int idefault = -1;
		if (bVibrate)
		{
			idefault = Notification.DEFAULT_VIBRATE;
			// Standard pattern of alternating off/on times in ms: wait 0, buzz 100, pause 200,
			// buzz 300.
			long[] vibrate = { 0, 100, 200, 300 };
			mBuilder.setVibrate(vibrate);
		}
		
		if (bSound)
		{
			if (idefault == -1)
				idefault = Notification.DEFAULT_SOUND;
			else
				idefault |= Notification.DEFAULT_SOUND;
		}
		
		if (bLight)
		{
			if (idefault == -1)
				idefault = Notification.DEFAULT_LIGHTS;
			else
				idefault |= Notification.DEFAULT_LIGHTS;
			// ARGB colour, then on and off times in milliseconds.
			mBuilder.setLights(Color.BLACK, 1000, 1000);
		}


		// setDefaults is skipped when all three options are off, so the notification stays silent.
		if( idefault != -1 )
			mBuilder.setDefaults(idefault);
		
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setTicker(strMsg);
		mBuilder.setContentTitle(strTitle);

		// A single item shows just the message. Any other count, zero included, gets the formatted
		// count, two spaces, then the message.
		if (iMsgNo == 1)
			mBuilder.setContentText(strMsg);
		else
			mBuilder.setContentText(String.format(context.getString(R.string.notification_item), iMsgNo) + "  " + strMsg);

		Notification notification = mBuilder.build();

		NotificationManager notificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		/* 取得资讯并显示Notification */

		notificationMgr.notify(strUserId, 0, notification);
	}

	/**
	 * Clears every notification this app has posted, not just one sender's.
	 */
	public static void CancelNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancelAll();
	}

	/**
	 * makeRestartActivityTask puts MainActivity at the root of a fresh task, with ChatActivity for
	 * this user on top. Back from the chat therefore lands in MainActivity.
	 */
	private static Intent[] MakeIntentStack(Context context, String userId)
	{
		// 设置返回栈
		Intent[] intents =
			{ Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class)), new Intent(context,
					ChatActivity.class) };
		intents[1].putExtra("ChatObjID", userId);


		return intents;
	}
}
