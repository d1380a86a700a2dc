/*
 * Posts and removes a status-bar notice about the mobile data link; both methods use notification
 * ID 1, so CancelNotification removes exactly what ShowNotification posted.
 */
package com.dratedor.yijian;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;

public class DataLinkNotification {

	/**
	 * Tapping the notice opens the system settings screen. Vibration and sound follow the user's
	 * configuration, but vibration, sound and lights are all switched off while the app is in the
	 * foreground.
	 */
	public static void ShowNotification(Context pContext) {
		NotificationManager mNotificationManager = (NotificationManager) pContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.tickerText = pContext.getText(R.string.app_name);
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.ic_notification;

		// 是否震动、声音、闪灯
		boolean notifyLight = true;
		boolean bVibrate = MyConfigurationFile
				.GetIfVibrate(pContext);
		boolean bVoice = MyConfigurationFile
				.GetIfSound(pContext);
		if (!BaseActivity.IsBackground(pContext)) {
			bVibrate = false;
			bVoice = false;
			notifyLight = false;
		}

		if (bVibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
			long[] vibrate = { 0, 100, 200, 300 };
			notification.vibrate = vibrate;
		}
		if (bVoice) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (notifyLight) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// 设置闪灯
			notification.ledARGB = Color.BLACK;
			// The LED blinks one second on and one second off.
			notification.ledOnMS = 1000;
			notification.ledOffMS = 1000;
		}

		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// FLAG_UPDATE_CURRENT reuses any existing pending intent with request code 0 and updates
		// its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(pContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification
				.setLatestEventInfo(pContext,
						pContext.getText(R.string.app_name),
						pContext.getText(R.string.data_link), contentIntent);
		mNotificationManager.notify(1, notification);
	}

	public static void CancelNotification(Context pContext) {
		NotificationManager mNotificationManager = (NotificationManager) pContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
	}
}
