/*
 * Sends one item (a request, a static location, a live share or a friend invitation) to the
 * recipients last chosen in CacheFile. Each Send* method starts its own HandlerThread, creates the
 * item on the server through the matching API, then fans out to phone contacts by SMS or email and
 * to at most one external app. Every outcome is reported to the shared SendingStatePopupWindow by
 * row position: server recipients come first, then one row per phone contact, then the app. A
 * timeout with retry allowed offers a plain resend dialog. Other failures reached by user ID offer
 * a Myadapter dialog listing the original contacts and app. WeChat results arrive later through
 * the local broadcast that SendBroadcastReceiver posts and RegisterReceiver listens for.
 */
package com.dratedor.yijian.sendUtility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratedor.yijian.AppSendStateReceiver;
import com.dratedor.yijian.BaseActivity;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.Constants;
import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.R;
import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.StaticLocationAPI;
import com.dratedor.yijian.server.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-screen send state: one popup window reused by every send, the host handler for list
 * refreshes, and the WeChat receiver while a WeChat send is pending.
 */
public class Sending{
	private BaseActivity mActivity;

	/**
	 * Created once in the constructor and shared by every send, so row positions passed to
	 * RefreshList must follow the order RefreshSendingState set up.
	 */
	private SendingStatePopupWindow mStatePopupWindow;

	/**
	 * Passed to startActivityForResult when a generic app's ACTION_SEND activity is launched, so
	 * the host activity can tell that result apart.
	 */
	private int iRequestCode;

	/**
	 * Replaced on every Send* call with a handler on that call's new thread; it is only used to
	 * post the single send runnable.
	 */
	private Handler handler;
	private Handler mainHandler;
	private MainApplication app;
	/**
	 * Non-null only between RegisterReceiver and the first success or failure broadcast, which
	 * keeps at most one registration alive.
	 */
	private AppSendStateReceiver mReceiver;

	/**
	 * The handler is kept as mainHandler and receives the what codes 2 and Constants.RESEND_OK
	 * after a successful create. iReqCodeForApp is the request code used when another app's send
	 * activity is started for a result.
	 */
	public Sending(BaseActivity activity, Handler handler, int iReqCodeForApp) {
		mainHandler = handler;
		mActivity = activity;
		iRequestCode = iReqCodeForApp;
		app = (MainApplication) mActivity.getApplication();
		// The popup is tied to the activity given here, so the same Sending object must not
		// outlive that activity.
		mStatePopupWindow = new SendingStatePopupWindow(mActivity);
	}

	/**
	 * Chooses both the popup layout given to Show and the WeChat call made in SendViaApp;
	 * SendStaticLoc shows the SHARE layout but still passes STATIC_LOC here.
	 */
	public static enum SEND_TYPE {
		SHARE, REQUEST, STATIC_LOC, ADD_FRIEND
	};

	/**
	 * strMsg is the nickname-prefixed text used for SMS-style apps, while strUrl is the web
	 * address used for the clipboard and WeChat. A null appInfo means no app was chosen and
	 * nothing happens. Only the clipboard path reports its outcome at once; WeChat reports later
	 * by broadcast, and other apps report only on failure.
	 */
	private void SendViaApp(Contact.AppInfo appInfo, String strMsg,
			String strUrl, int iStartPos, SEND_TYPE sendType,
			String locName, String description, String titleForWechat,
			String msgForWechat) {
		if (appInfo != null) {
			String appPkgName = appInfo.getAppPkgName();
			// The clipboard choice is matched by a package name held in resources, not a real
			// package, so it must be checked before any intent is built.
			if (appPkgName.equals(mActivity
					.getString(R.string.clipboard_pkg_name))) {
				ClipboardManager myClipboard = (ClipboardManager) mActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				String content = String.format(
						mActivity.getString(R.string.who_i_am),
						app.mAccount.mUserNickName)
						+ strUrl;
				myClipboard.setText(content);
				// Copying cannot fail in a way the user would see, so the app row at iStartPos is
				// marked successful right away, with the last flag marking it as the app row.
				mStatePopupWindow.RefreshList(iStartPos, true, true);
			} else if (appPkgName.equals("com.tencent.mm")) {
				// Each case registers the broadcast receiver before calling mWeixin, so a result
				// broadcast sent while the call is still running is not missed.
				switch (sendType) {
				case SHARE:
					RegisterReceiver();
					app.mWeixin.SendShare(strUrl, description, titleForWechat,
							msgForWechat);
					break;
				case REQUEST:
					RegisterReceiver();
					app.mWeixin.SendRquest(strUrl, titleForWechat, msgForWechat);
					break;
				case STATIC_LOC:
					RegisterReceiver();
					app.mWeixin.SendStaticLoc(locName, strUrl, titleForWechat,
							msgForWechat);
					break;
				case ADD_FRIEND:
					RegisterReceiver();
					app.mWeixin.SendAddFriend(strUrl, titleForWechat,
							msgForWechat);
				default:
					break;
				}
			} else if(appPkgName.equals("com.tencent.mobileqq")){
				// QQ takes the same ACTION_SEND path as any other app; it differs only in the bit
				// getSendMethod reports to the server.
				SendViaAppFromYijian(appInfo, strMsg, iStartPos);
			} else {
				SendViaAppFromYijian(appInfo, strMsg, iStartPos);
			}
		}
	}

	// 广播发送状态
	public static void SendBroadcastReceiver(Context context, boolean bSuccessed) {
		// Static so code without a Sending instance can report a WeChat result. It uses the
		// in-process LocalBroadcastManager, and its action string must match the filter in
		// RegisterReceiver, or the pending app row is never updated.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.app.send.state");
		intent.putExtra("send_state", bSuccessed);
		lbm.sendBroadcast(intent);
	}

	/**
	 * One-shot listener: each outcome updates the app row and then unregisters, so the next WeChat
	 * send registers a fresh receiver.
	 */
	public class WeixinSendStateListener implements
			AppSendStateReceiver.AppSendStateListener {

		@Override
		public void onSendSuccess() {
			SendViaAppDone();
			UnregisterReceiver();
		}

		@Override
		public void onSendFailed() {
			SendViaAppFailed();
			UnregisterReceiver();
		}
	}

	private void RegisterReceiver() {
		// The null check makes repeated calls while a WeChat send is pending do nothing, instead
		// of registering a second receiver that would update the row twice.
		if (mReceiver == null) {
			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(mActivity);

			mReceiver = new AppSendStateReceiver(new WeixinSendStateListener());
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.app.send.state");
			lbm.registerReceiver(mReceiver, filter);
		}
	}

	private void UnregisterReceiver() {
		if (mReceiver != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(mActivity);
			lbm.unregisterReceiver(mReceiver);
			// Clearing the field is what lets the next RegisterReceiver register again.
			mReceiver = null;
		}
	}

	/**
	 * The strUrl parameter here receives the message text, not the web address. The clipboard
	 * check here compares the app's display name, while SendViaApp compares package names.
	 */
	private void SendViaAppFromYijian(Contact.AppInfo appInfo,
			String strUrl, int iStartPos) {
		if (appInfo.getAppName().equals(mActivity
				.getString(R.string.copy_to_clipboard))) {
			ClipboardManager myClipboard = (ClipboardManager) mActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			String content = String.format(
					mActivity.getString(R.string.who_i_am),
					app.mAccount.mUserNickName)
					+ strUrl;
			myClipboard.setText(content);

			mStatePopupWindow.RefreshList(iStartPos, true, true);
		} else {
			// Targets the app's launcher class directly with ACTION_SEND and text/plain, so no
			// chooser appears. A missing or uninstalled component throws here and lands in the
			// catch block.
			try {
				// 通过指定应用的启动Activity发送文本
				Intent appIntent = new Intent();
				String strPkgName = appInfo.getAppPkgName();
				String strActivityName = appInfo.getAppLauncherClassName();
				ComponentName componentName = new ComponentName(strPkgName,
						strActivityName);
				appIntent.setComponent(componentName);
				appIntent.setAction(Intent.ACTION_SEND);
				appIntent.setType("text/plain");
				appIntent.putExtra(Intent.EXTRA_TEXT, strUrl);
				mActivity.startActivityForResult(appIntent, iRequestCode);
			} catch (Exception e) {
				// Posted to the UI thread because this method is reached from the background send
				// thread.
				mActivity.runOnUiThread(new Runnable() { public void run() {
				Toast.makeText(mActivity,
						mActivity.getResources().getString(R.string.app_error),
						Toast.LENGTH_SHORT).show();
				} });
				// Only failure is recorded here; a successful launch leaves the app row as it is
				// until the other app returns.
				mStatePopupWindow.RefreshList(iStartPos, false, true);
			}
		}
	}

	// 由其他应用分享了内容之后，重新弹出发送状态
	public void ReShow(Activity activity) {
		mStatePopupWindow.ReShow(activity);
	}

	// 检查sim卡是否可用
	public boolean IsSimCardAvailable() {
		try {
			// Only SIM_STATE_READY counts as available. Any exception while asking the telephony
			// service also yields false, so SMS rows are marked failed instead of crashing the
			// send.
			TelephonyManager telephonyManager = ((TelephonyManager) mActivity
					.getSystemService(Context.TELEPHONY_SERVICE));
			if (TelephonyManager.SIM_STATE_READY == telephonyManager
					.getSimState()) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	// 通过系统通讯录发送邮件短信
	private int SendViaPhoneContact(int iStartPos,
			List<Contact.ContactInfo> lstSelContactInfos, String strUrl) {
		boolean bSimAvaliable = IsSimCardAvailable();
		if (lstSelContactInfos != null) {
			for (int i = 0; i < lstSelContactInfos.size(); i++) {
				Contact.ContactInfo contactinfo = lstSelContactInfos.get(i);
				// SMS is preferred: a contact gets email only when it has no number, whether null
				// or "".
				if (contactinfo.StrNumber == null
						|| contactinfo.StrNumber.equals("")) // 优先发送短信
				{
					try {
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						String mailSubjectString = mActivity
								.getString(R.string.app_name);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { contactinfo.StrEmail });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT,
								mailSubjectString);
						emailIntent
								.putExtra(android.content.Intent.EXTRA_TEXT,
										strUrl);
						// This second setType replaces the earlier "plain/text", so the chooser is
						// filtered to email apps.
						emailIntent.setType("message/rfc822");
						mActivity.startActivity(Intent.createChooser(
								emailIntent, "Email Sending..."));
						// Success is recorded once the chooser opens, not when the mail is
						// actually sent.
						mStatePopupWindow.RefreshList(iStartPos, true, false);
					} catch (Exception e) {
						Log.e("email",
								mActivity
										.getResources().getString(
												R.string.email_error));
						mStatePopupWindow.RefreshList(iStartPos, false, false);
					}
				} else {
					if (bSimAvaliable) {
						SmsManager smsManager = SmsManager.getDefault();
						// Text longer than 70 characters, the single-SMS limit for UCS-2 text such
						// as Chinese, is split by divideMessage and sent as multipart. For
						// example, a 100-character message goes out in two parts.
						if (strUrl.length() > 70) {
							ArrayList<String> plist = smsManager
									.divideMessage(strUrl);
							smsManager.sendMultipartTextMessage(
									contactinfo.StrNumber, null, plist, null,
									null);
						} else {
							smsManager.sendTextMessage(contactinfo.StrNumber,
									null, strUrl, null, null);
						}
						// No sent or delivery PendingIntents are given, so success means only that
						// SmsManager accepted the message.
						mStatePopupWindow.RefreshList(iStartPos, true, false);
					} else {
						// Without a ready SIM each SMS row fails, while email rows in the same
						// list are still attempted.
						mStatePopupWindow.RefreshList(iStartPos, false, false);
					}
				}
				iStartPos++;
			}
		}
		return iStartPos;
	}

	// 发送求点
	public void SendRequest(boolean bsendViaId, boolean bTimeOutRetry) {
		HandlerThread thread = new HandlerThread("send_request");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			public void handleMessage(Message msg) {
				int iType = msg.what;
			}
		};
		Runnable r = new Runnable() {
			public void run() {
				User user = app.mAccount;
				if (user == null) {
					mActivity.runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(mActivity, mActivity.getResources()
							.getString(R.string.account_error),
							Toast.LENGTH_SHORT).show();
					} });
				}

				String serverAdr = CacheFile.GetServiceAdress();
				RequestAPI requestAPI = new RequestAPI(serverAdr,
						app.lTimeDiffWithServer);

				// The false flag selects the request variant of the cached selection; SendShare
				// and SendStaticLoc read the variant stored with true, and ShowAlertDialog writes
				// back with the same flags.
				ArrayList<String> lvUsersShareTo = CacheFile
						.GetLastSelectedZhiweiFriends(mActivity, false,
								app.mUserMgr);
				List<Contact.ContactInfo> lvPhoneContacts = CacheFile
						.GetLastSelectedPhoneContacts(mActivity, false);
				Contact.AppInfo appInfo = CacheFile.GetLastSelectedApp(mActivity, false);

				int sendMethod = getSendMethod(lvUsersShareTo,
						lvPhoneContacts, appInfo);
				
				if (user != null && requestAPI != null) {
					Request request = new Request();
					int iErrcode = ServerApiError.mOK;
					boolean bCreateWhenFailed = false;
					// Any phone contact or app choice sets this flag; those channels need the
					// created request's text and mUrl, which only a server create supplies.
					if ((lvPhoneContacts != null && lvPhoneContacts.size() > 0)
							|| (appInfo != null)) {
						bCreateWhenFailed = true;
					}
					mStatePopupWindow.Show(SEND_TYPE.REQUEST);
					HashMap<String, Boolean> mapSendStatus = new HashMap<String, Boolean>();
					iErrcode = requestAPI.Create(user.mAccessToken,
							lvUsersShareTo, bCreateWhenFailed, request,
							mapSendStatus, sendMethod);
					if (iErrcode == ServerApiError.mOK) {
						// 已发送至服务器，手机联系人列表就可以清空，列表选中清空
						mStatePopupWindow.SetIfClearContacts(true);
						// Recipients are copied into the stored request so that a later failure by
						// user ID can look it up and offer the same contacts and app again.
						if (lvUsersShareTo != null)
							request.mZhiweiFriends.addAll(lvUsersShareTo);
						
						if (lvPhoneContacts != null)
							request.mContacts.addAll(lvPhoneContacts);
						
						request.mAppInfo = appInfo;

						app.mItemsMgr.AddOneRequest(request, null);
						int iStartPos = 0;
						// RefreshSendingState fills the rows for server recipients from
						// mapSendStatus and returns the first free position, which the contacts
						// and then the app continue from.
						iStartPos = mStatePopupWindow.RefreshSendingState(
								mapSendStatus, false, null, null);
						if (bCreateWhenFailed) {
							// SMS, email and generic apps get the nickname-prefixed text, while
							// the clipboard and WeChat get appUrl, built from the web client
							// address plus mUrl.
							String strUrl = String.format(mActivity.getString(R.string.who_i_am),
									user.mUserNickName) + request.text;
							String appUrl = CacheFile.GetWebClientAddress() + request.mUrl;
							iStartPos = SendViaPhoneContact(iStartPos,
									lvPhoneContacts, strUrl);
							SendViaApp(appInfo, strUrl, appUrl,
									iStartPos, SEND_TYPE.REQUEST, null, null, 
									request.titleForWeChat, request.msgForWeChat);
						}
					} else if (iErrcode == ServerApiError.mTimeOut
							&& bTimeOutRetry) {
						// The retry started from the dialog passes bTimeOutRetry as false, so a
						// second timeout falls through to the failure branch instead of asking
						// again.
						mStatePopupWindow.Dismiss();
						// the dialog belongs to the UI thread: this send thread quits right after
						mActivity.runOnUiThread(new Runnable() { public void run() { IfResend(SEND_TYPE.REQUEST); } });
						thread.quit();
						return;
					} else {
						mStatePopupWindow.SetFailedAll();
						if (bsendViaId) {
							// bsendViaId implies a single server recipient, whose ID is taken from
							// the first entry.
							String strUserName = lvUsersShareTo.get(0);
							User userSendto = app.mUserMgr
									.GetUserFromID(strUserName);
							if (userSendto != null) {
								Request origReq = app.mItemsMgr
										.GetRequestFromRequestID(userSendto.mRequestIDForCreate);
								if (origReq != null) {
									// The dialog lists only phone contacts and an app, so it is
									// shown only when the original request had at least one of
									// them.
									if ((origReq.mContacts != null && origReq.mContacts
											.size() != 0)
											|| origReq.mAppInfo != null) {
										mStatePopupWindow.Dismiss();
										mActivity.runOnUiThread(new Runnable() { public void run() {
										ShowAlertDialog(SEND_TYPE.REQUEST,
												origReq.mContacts,
												origReq.mAppInfo, null);
										} });
									}
								} else {
									Log.d("SendRequestViaId", "没有找到用户进入时的分享");
								}
							} else {
								Log.d("SendRequestViaId", "没有找到对应用户");
							}
						}
					}
				}
				thread.quit();
			}
		};
		handler.post(r);
	}

	/**
	 * Marks the app row as successful in the popup; WeixinSendStateListener calls it when the
	 * broadcast reports success.
	 */
	public void SendViaAppDone() {
		if (mStatePopupWindow != null) {
			mStatePopupWindow.RefreshList(0, true, true);
		}
	}

	/**
	 * Failure counterpart of SendViaAppDone, reached from WeixinSendStateListener.
	 */
	private void SendViaAppFailed() {
		if (mStatePopupWindow != null) {
			mStatePopupWindow.RefreshList(0, false, true);
		}
	}

	// 发送静态显示
	public void SendStaticLoc(boolean bsendViaId, boolean bTimeOutRetry) {
		HandlerThread thread = new HandlerThread("send_staticloc");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			public void handleMessage(Message msg) {
				int iType = msg.what;
			}
		};
		Runnable r = new Runnable() {
			public void run() {
				User user = app.mAccount;
				if (user == null) {
					mActivity.runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(mActivity, mActivity.getResources()
							.getString(R.string.account_error),
							Toast.LENGTH_SHORT).show();
					} });
				}
				MyGeoPoint ptDes = null;
				MyLocation desLoc = null;
				String strMessage = "";
				// desLoc stays null unless a destination with a non-empty name was cached. The
				// cached message is passed to SendViaApp in the locName slot, which WeChat's
				// SendStaticLoc receives.
				Typedef.HistoryDestination hisDes = CacheFile.GetLastSelectedStaticLoc(mActivity);
				if (hisDes != null) {
					ptDes = hisDes.geoPoint;
					String strDesName = hisDes.strDesName;
					strMessage = hisDes.msg;
					if (!strDesName.isEmpty()) {
						desLoc = new MyLocation();
						desLoc.WGSPt = ptDes;
						desLoc.addrStr = strDesName;
					}
				}
				
				String serverAdr = CacheFile.GetServiceAdress();
				StaticLocationAPI staticLocationAPI = new StaticLocationAPI(
						serverAdr, app.lTimeDiffWithServer);
				ArrayList<String> lvUsersShareTo = CacheFile
						.GetLastSelectedZhiweiFriends(mActivity, true, app.mUserMgr);
				List<Contact.ContactInfo> lvPhoneContacts = CacheFile
						.GetLastSelectedPhoneContacts(mActivity, true);
				Contact.AppInfo appInfo = CacheFile.GetLastSelectedApp(mActivity, true);
				int sendMethod = getSendMethod(lvUsersShareTo,
						lvPhoneContacts, appInfo);

				if (user != null && staticLocationAPI != null) {
					StaticLocation staticLocation = new StaticLocation();
					int iErrcode = ServerApiError.mOK;
					boolean bCreateWhenFailed = false;
					if ((lvPhoneContacts != null && lvPhoneContacts.size() > 0)
							|| (appInfo != null)) {
						bCreateWhenFailed = true;
					}
					mStatePopupWindow.Show(SEND_TYPE.SHARE);
					HashMap<String, Boolean> mapSendStatus = new HashMap<String, Boolean>();
					iErrcode = staticLocationAPI.Create(user.mAccessToken,
							desLoc, lvUsersShareTo, bCreateWhenFailed,
							staticLocation, mapSendStatus, sendMethod);
					if (iErrcode == ServerApiError.mOK) {
						// 已发送至服务器，手机联系人列表就可以清空
						mStatePopupWindow.SetIfClearContacts(true);
						// Code 2 and RESEND_OK go to mainHandler. After adding the item, RESEND_OK
						// asks for the static location list to be fetched again.
						mainHandler.sendEmptyMessage(2);
						int iStartPos = 0;
						// Unlike the other sends, this passes true along with the new location's
						// ID and creation time, so the popup can tie its rows to this location.
						iStartPos = mStatePopupWindow.RefreshSendingState(
								mapSendStatus, true, staticLocation.mStaticLocID,
								staticLocation.mCreateTime);
						if (bCreateWhenFailed) {
							String strUrl = String.format(mActivity.getString(R.string.who_i_am),
									user.mUserNickName) + staticLocation.text;
							String appUrl = CacheFile.GetWebClientAddress() + staticLocation.mUrl;
							iStartPos = SendViaPhoneContact(iStartPos,
									lvPhoneContacts, strUrl);
							SendViaApp(appInfo, strUrl, appUrl,
									iStartPos, SEND_TYPE.STATIC_LOC, strMessage, null,
									staticLocation.titleForWeChat, staticLocation.msgForWeChat);
						}
						app.mStaticLocMgr.AddOneStaticLoc(staticLocation);
						//重新获下静态显示列表
						mainHandler.sendEmptyMessage(Constants.RESEND_OK);
					} else if (iErrcode == ServerApiError.mTimeOut
							&& bTimeOutRetry) {
						mStatePopupWindow.Dismiss();
						// the dialog belongs to the UI thread: this send thread quits right after
						mActivity.runOnUiThread(new Runnable() { public void run() { IfResend(SEND_TYPE.STATIC_LOC); } });
						thread.quit();
						return;
					} else {
						mStatePopupWindow.SetFailedAll();
						if (bsendViaId) {
							// A failed static location send by user ID is retried through the
							// share the user was created with (mShareIDForCreate), not a static
							// location record.
							String strUserName = lvUsersShareTo.get(0);
							User userSendto = app.mUserMgr
									.GetUserFromID(strUserName);
							if (userSendto != null) {
								Share origShare = app.mItemsMgr
										.GetShareFromShareID(userSendto.mShareIDForCreate);
								if (origShare != null) {
									if ((origShare.mContacts != null && origShare.mContacts
											.size() != 0)
											|| origShare.mAppInfo != null) {
										mStatePopupWindow.Dismiss();
										mActivity.runOnUiThread(new Runnable() { public void run() {
										ShowAlertDialog(SEND_TYPE.STATIC_LOC,
												origShare.mContacts,
												origShare.mAppInfo, origShare);
										} });
									}
								} else {
									Log.d("SendStaticLocationViaId", "没有找到用户进入时的分享");
								}
							} else {
								Log.d("SendStaticLocationViaId", "没有找到对应用户");
							}
						}
					}
				}
				thread.quit();
			}
		};
		handler.post(r);
	}

	// 发送动态显示
	public void SendShare(boolean bsendViaId, boolean bTimeOutRetry) {
		HandlerThread thread = new HandlerThread("send_share");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			public void handleMessage(Message msg) {
				int iType = msg.what;
			}
		};
		Runnable r = new Runnable() {
			public void run() {
				User user = app.mAccount;
				if (user == null) {
					mActivity.runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(mActivity, mActivity.getResources()
							.getString(R.string.account_error),
							Toast.LENGTH_SHORT).show();
					} });
				}
				MyGeoPoint ptDes = null;
				MyLocation desLoc = null;

				String strDesName = "";
				Typedef.HistoryDestination hisDes = CacheFile.GetShareLastSelectedDes(mActivity);
				if(hisDes != null){
					ptDes = hisDes.geoPoint;
					strDesName = hisDes.strDesName;
				}

				if (!strDesName.isEmpty()) {
					desLoc = new MyLocation();
					desLoc.WGSPt = ptDes;
					desLoc.addrStr = strDesName;
				}

				int iShareTime = CacheFile.GetShareLastSelectedExprieTime(mActivity);
				String strMessage = CacheFile.GetShareLastSelectedMsg(mActivity);
				String serverAdr = CacheFile.GetServiceAdress();

				ShareAPI shareApi = new ShareAPI(serverAdr,
						app.lTimeDiffWithServer);
				ArrayList<String> lvUsersShareTo = CacheFile
						.GetLastSelectedZhiweiFriends(mActivity, true,
								app.mUserMgr);
				List<Contact.ContactInfo> lvPhoneContacts = CacheFile
						.GetLastSelectedPhoneContacts(mActivity, true);
				Contact.AppInfo appInfo = CacheFile.GetLastSelectedApp(mActivity, true);

				int sendMethod = getSendMethod(lvUsersShareTo,
						lvPhoneContacts, appInfo);

				if (user != null && shareApi != null) {
					Share share = new Share();
					int iErrcode = ServerApiError.mOK;
					boolean bCreateWhenFailed = false;

					if ((lvPhoneContacts != null && lvPhoneContacts.size() > 0)
							|| (appInfo != null)) {
						bCreateWhenFailed = true;
					}

					HashMap<String, Boolean> mapSendStatus = new HashMap<String, Boolean>();
					mStatePopupWindow.Show(SEND_TYPE.SHARE);
					
						boolean bSendLoc = false;
						// The location counts as fresh only if its time string parses as
						// "yyyy-MM-dd HH:mm:ss" and is at most 10 minutes (600000 ms) old. For
						// example, a fix at 12:00:00 checked at 12:11:00 is 660000 ms old, so null
						// is sent instead of the location.
						if(app.mMyLocation != null && app.mMyLocation.time != null && 
								!app.mMyLocation.time.isEmpty()){
							bSendLoc = true;
							// 定位时间超过10分钟则不发送位置信息
							SimpleDateFormat gpsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date dateLast = new Date();
							try {
								dateLast = gpsDateFormat.parse(app.mMyLocation.time);
							} catch (ParseException e) {
								// On a parse failure dateLast stays at the current time, so the
								// age test below passes, but bSendLoc is already false.
								bSendLoc = false;
								e.printStackTrace();
							}
							if((System.currentTimeMillis() - dateLast.getTime()) > 10 *1000 *60)
								bSendLoc = false;
						}
						if(bSendLoc){
							iErrcode = shareApi.Create(user.mAccessToken,
									lvUsersShareTo, bCreateWhenFailed, true, iShareTime,
									app.mMyLocation, desLoc, strMessage, share,
									mapSendStatus, sendMethod);
						}
						else
						{
							iErrcode = shareApi.Create(user.mAccessToken,
									lvUsersShareTo, bCreateWhenFailed, true, iShareTime, null, desLoc,
									strMessage, share, mapSendStatus, sendMethod);
						}
					if (iErrcode == ServerApiError.mOK) {
						// 已发送至服务器，手机联系人列表就可以清空
						mStatePopupWindow.SetIfClearContacts(true);

						// RESEND_OK refreshes the lists. The local share record copies every
						// recipient so a later retry can offer them again.
						mainHandler.sendEmptyMessage(Constants.RESEND_OK);

						if (lvUsersShareTo != null)
							share.mZhiweiFriends.addAll(lvUsersShareTo);
						if (lvPhoneContacts != null)
							share.mContacts.addAll(lvPhoneContacts);
						share.mAppInfo = appInfo;
						share.bUpdateLocation = true;
						share.mExpireTime = iShareTime;
						// Only latitude and longitude are copied, into the share's existing
						// mDestPt; with no cached destination mDestPt keeps whatever Share set it
						// to.
						if (ptDes != null) {
							share.mDestPt.dGeoPtLat = ptDes.dGeoPtLat;
							share.mDestPt.dGeoPtLon = ptDes.dGeoPtLon;
						}
						share.mMessage = strMessage;

						// 判断share调试是否正确
						if ((share.mContacts == null || share.mContacts.size() == 0)
								&& share.mAppInfo == null && (share.mZhiweiFriends == null || share.mZhiweiFriends.size() == 0)) {
							Log.e("Sending", "SendShare--0个联系人");
						}

						app.mLogPrinter.P("CJC_Sending", "添加share_ID_"
								+ share.mShareID);
						app.mItemsMgr.AddOneShare(share, null);
						
						//重新获取未接受列表
						mainHandler.sendEmptyMessage(2);
						// 刷新所有发送列表状态
						int iStartPos = 0;
						iStartPos = mStatePopupWindow.RefreshSendingState(
								mapSendStatus, false, null, null);

						if (bCreateWhenFailed) {
							String strSendMsg = String.format(
									mActivity.getString(R.string.who_i_am),
									user.mUserNickName) + share.text;
							iStartPos = SendViaPhoneContact(iStartPos,
									lvPhoneContacts, strSendMsg);
							String appUrl = CacheFile.GetWebClientAddress() + share.mUrl;
							// Builds the WeChat description from the message and destination, each
							// ending with the period string. For example, message "hi" and
							// destination "Park" give "hi" + period + show_des + "Park" + period.
							// With neither present it stays null.
							String msg = null;
							if(strMessage != null && !strMessage.isEmpty()){
								msg = strMessage
										+ mActivity.getString(R.string.period);
							}
							if(desLoc != null){
								if(msg != null){
									msg = msg + mActivity.getString(R.string.show_des) 
											+ strDesName + mActivity.getString(R.string.period);
								}
								else
								{
									msg = mActivity.getString(R.string.show_des) 
											+ strDesName + mActivity.getString(R.string.period);
								}
							}
							SendViaApp(appInfo, strSendMsg, appUrl, 
								iStartPos, SEND_TYPE.SHARE, null, msg, 
								share.titleForWeChat, share.msgForWeChat);
						}
					} else if (iErrcode == ServerApiError.mTimeOut
							&& bTimeOutRetry) {
						mStatePopupWindow.Dismiss();
						// the dialog belongs to the UI thread: this send thread quits right after
						mActivity.runOnUiThread(new Runnable() { public void run() { IfResend(SEND_TYPE.SHARE); } });
						thread.quit();
						return;
					} else {
						mStatePopupWindow.SetFailedAll();

						if (bsendViaId) {
							// As in SendStaticLoc, the share the user was created with supplies
							// the contacts and app the retry dialog offers.
							String strUserName = lvUsersShareTo.get(0);
							User userSendto = app.mUserMgr
									.GetUserFromID(strUserName);
							if (userSendto != null) {
								Share origShare = app.mItemsMgr
										.GetShareFromShareID(userSendto.mShareIDForCreate);
								if (origShare != null) {
									if ((origShare.mContacts != null && origShare.mContacts
											.size() != 0)
											|| origShare.mAppInfo != null) {
										mStatePopupWindow.Dismiss();
										mActivity.runOnUiThread(new Runnable() { public void run() {
										ShowAlertDialog(SEND_TYPE.SHARE,
												origShare.mContacts,
												origShare.mAppInfo, origShare);
										} });
									}
								} else {
									Log.d("SendShareViaId", "没有找到用户进入时的分享");
								}
							} else {
								Log.d("SendShareViaId", "没有找到对应用户");
							}
						}
					}
				}
				thread.quit();
			}
		};
		handler.post(r);
	}
	
	/**
	 * Builds the bitmask of channels reported to the server: 8 for app friends, 1 for phone
	 * contacts, 4 for QQ and 2 for WeChat. Other apps, including the clipboard, add no bit. For
	 * example, friends plus contacts plus WeChat give 8|1|2 = 11, and all-null input gives 0.
	 */
	private int getSendMethod(ArrayList<String> yijianFriend,
			List<Contact.ContactInfo> lvPhoneContacts, Contact.AppInfo appInfo) {
		int sendMethod = 0;
		// 发送给一键各用户
		if (yijianFriend != null && yijianFriend.size() > 0) {
			sendMethod = sendMethod | 8;
		}

		// 发送给通讯录各联系人，手机短信
		if (lvPhoneContacts != null && lvPhoneContacts.size() > 0) {
			sendMethod = sendMethod | 1;
		}
		if (appInfo != null) {
			String packageName = appInfo.getAppPkgName();
			if (packageName.equals("com.tencent.mobileqq")) {
				sendMethod = sendMethod | 4;
			} else if (packageName.equals("com.tencent.mm")) {
				sendMethod = sendMethod | 2;
			}
		}
		return sendMethod;
	}

	/**
	 * Sends a friend invitation through phone contacts and an app only, so null is passed for
	 * friends and the contact rows start at position 0. There is no timeout prompt: a null result
	 * from create simply marks every row failed.
	 */
	public void SendAddFriend(boolean bsendViaId, boolean bTimeOutRetry) {
		HandlerThread thread = new HandlerThread("add_friend");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			public void handleMessage(Message msg) {
				int iType = msg.what;
			}
		};
		Runnable r = new Runnable() {
			public void run() {
				User user = app.mAccount;
				if (user == null) {
					mActivity.runOnUiThread(new Runnable() { public void run() {
					Toast.makeText(mActivity, mActivity.getResources()
							.getString(R.string.account_error),
							Toast.LENGTH_SHORT).show();
					} });
				}
				List<Contact.ContactInfo> lvPhoneContacts = CacheFile
						.GetSelectedPhoneContactsForAddFriend(mActivity);
				Contact.AppInfo appInfo = CacheFile
						.GetSelectedAppForAddFriend(mActivity);
				String serverAdr = CacheFile.GetServiceAdress();
				int sendMethod = getSendMethod(null,
						lvPhoneContacts, appInfo);
				if (user != null) {
					mStatePopupWindow.Show(SEND_TYPE.ADD_FRIEND);
					// Set before the server call, unlike the other sends, which set it only after
					// a successful create.
					mStatePopupWindow.SetIfClearContacts(true);
					FriendShipsAPI friendApi = new FriendShipsAPI(serverAdr);
					FriendShipsAPI.FriendUrl urls = friendApi.create(user.mAccessToken, sendMethod);
					if (urls != null) {
						int iStartPos = 0;
						String appUrl = CacheFile.GetWebClientAddress() + urls.url;
						String strUrl = String.format(mActivity.getString(R.string.who_i_am),
								app.mAccount.mUserNickName) + urls.text;
						iStartPos = SendViaPhoneContact(iStartPos,
								lvPhoneContacts, strUrl);
						SendViaApp(appInfo, strUrl, appUrl,
							iStartPos, SEND_TYPE.ADD_FRIEND,
							null, null, urls.titleForWeChat, urls.msgForWeChat);
					}
					else
					{
						mStatePopupWindow.SetFailedAll();
					}
				}
				thread.quit();
			}
		};
		handler.post(r);
	}

	/**
	 * Must run on the UI thread, which is why every caller posts it with runOnUiThread. share is
	 * read only for the SHARE type, so the REQUEST caller passes null.
	 */
	public void ShowAlertDialog(final SEND_TYPE type,
			List<Contact.ContactInfo> phoneContacts, Contact.AppInfo appInfo, final Share share) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		View view = mActivity.getLayoutInflater().inflate(
				R.layout.list_item_sending, null);
		builder.setTitle(R.string.retry);
		builder.setView(view);

		ListView lstView = (ListView) view.findViewById(R.id.list);
		final Myadapter adapter = new Myadapter();
		adapter.SetContacts(phoneContacts, appInfo);
		lstView.setAdapter(adapter);

		builder.setPositiveButton(
				mActivity.getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<Contact.ContactInfo> selectedContacts = adapter
								.GetSelectedPhoneContact();
						Contact.AppInfo selectedApp = adapter.GetSelectedAppinfo();
						// GetSelectedPhoneContact returns null, not an empty list, when nothing is
						// checked, so this test means at least one row was ticked.
						if ((selectedApp != null || selectedContacts != null)) {
							if (type == SEND_TYPE.SHARE) {
								// The selection is written back with the same flag the matching
								// Send* method reads (true for share and static location, false
								// for request), and that method then picks it up from CacheFile.
								CacheFile.SetCurSelectedFriends(mActivity, null,
										selectedContacts, selectedApp, true);
								MyGeoPoint ptDes = null;
								// A destination point is rebuilt only when the share had a name.
								// The message takes one of three forms: name + dot + address +
								// period, name + period, or address + period, matching what
								// SetShareCurSelectedDes stores.
								if(share.mDestName != null && !share.mDestName.isEmpty()){
									ptDes = new MyGeoPoint(share.mDestPt.dGeoPtLat, share.mDestPt.dGeoPtLon, 
											Typedef.CoorType_WGS84, null);
								}
								MyPoiInfo myPoiInfo = new MyPoiInfo();
								if(ptDes != null){
									myPoiInfo.PoiPt = ptDes;
								} 
								myPoiInfo.name = share.mDestName;
								myPoiInfo.address = share.mDestAddr;
								String msg = "";
								if(share.mDestName !=null && !share.mDestName.isEmpty()){
									if(share.mDestAddr != null && !share.mDestAddr.isEmpty()){
										msg = share.mDestName + mActivity.getString(R.string.dot) + share.mDestAddr 
												+ mActivity.getString(R.string.period);
									} else{
										msg = share.mDestName +mActivity.getString(R.string.period);
									}
								} else if(share.mDestAddr != null && !share.mDestAddr.isEmpty()){
									msg = share.mDestAddr +mActivity.getString(R.string.period);
								}
								
								CacheFile.SetShareCurSelectedDes(mActivity, myPoiInfo, msg);
								CacheFile.SetShareLastSelectedMsg(mActivity, share.mMessage);
								CacheFile.SetShareCurSelectedExpireTime(mActivity, share.mExpireTime);
								// Both flags are false, so a failure of this retry shows no
								// further dialog and the retries cannot loop.
								SendShare(false, false);
							} else if (type == SEND_TYPE.REQUEST) {
								CacheFile.SetCurSelectedFriends(mActivity, null,
										selectedContacts, selectedApp, false);
								SendRequest(false, false);
							} else if (type == SEND_TYPE.STATIC_LOC) {
								CacheFile.SetCurSelectedFriends(mActivity, null,
										selectedContacts, selectedApp, true);
								SendStaticLoc(false, false);
							}
						}
					}

				});
		builder.setNegativeButton(mActivity.getString(R.string.action_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shown on the UI thread after a timeout. OK reruns the same kind of send with both flags
	 * false, so a second failure does not prompt again. ADD_FRIEND has no branch because
	 * SendAddFriend never reaches a timeout prompt.
	 */
	private void IfResend(final SEND_TYPE type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setPositiveButton(R.string.action_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (type == SEND_TYPE.SHARE) {
							SendShare(false, false);
						} else if (type == SEND_TYPE.REQUEST) {
							SendRequest(false, false);
						} else if (type == SEND_TYPE.STATIC_LOC) {
							SendStaticLoc(false, false);
						}
					}
				});
		builder.setNegativeButton(R.string.action_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setMessage(R.string.if_resend);
		builder.create().show();
	}

	public boolean IsShow() {
		return mStatePopupWindow.IsShow();
	}

	/**
	 * Lists the retry candidates. When an app is present, row 0 is the app and rows 1 to n are the
	 * contacts; otherwise the contacts use rows 0 to n-1. mStatus records checked rows by
	 * position, and a missing key means unchecked, so every row starts unchecked.
	 */
	public class Myadapter extends BaseAdapter {
		private Map<Integer, Boolean> mStatus = new HashMap<Integer, Boolean>();
		List<Contact.ContactInfo> phoneContacts;
		Contact.AppInfo appInfo;

		public class AppViewHolder {
			ImageView imageView;
			TextView textView;
			CheckBox checkBox;
			Button button;
		}

		public class PhoneContactViewHolder {
			TextView nickname;
			TextView detail;
			CheckBox checkBox;
			Button button;
		}

		public void SetContacts(List<Contact.ContactInfo> phoneContacts,
				Contact.AppInfo appInfo) {
			this.phoneContacts = phoneContacts;
			this.appInfo = appInfo;
		}

		public Contact.AppInfo GetSelectedAppinfo() {
			if (appInfo == null)
				return null;
			// The app can only be at row 0, so only key 0 is checked.
			if (mStatus.containsKey(0) && mStatus.get(0)) {
				return appInfo;
			}
			return null;
		}

		public List<Contact.ContactInfo> GetSelectedPhoneContact() {
			List<Contact.ContactInfo> lvPhoneCons = null;
			if (phoneContacts == null || phoneContacts.size() == 0)
				return null;
			else {
				// Row positions are shifted by one when an app holds row 0. For example, with an
				// app and contacts [A, B, C], checked rows 1 and 3 yield A and C.
				int iPos = 0;
				if (appInfo != null) {
					iPos = 1;
				}
				lvPhoneCons = new ArrayList<Contact.ContactInfo>();
				for (int i = 0; i < phoneContacts.size(); i++, iPos++) {
					if (mStatus.containsKey(iPos) && mStatus.get(iPos)) {
						Contact.ContactInfo contact = phoneContacts.get(i);
						lvPhoneCons.add(contact);
					}
				}
				if (lvPhoneCons.size() <= 0) {
					lvPhoneCons.clear();
					lvPhoneCons = null;
					return null;
				}
				return lvPhoneCons;
			}
		}

		public int getCount() {
			int iCount = 0;
			if (phoneContacts != null)
				iCount += phoneContacts.size();
			if (appInfo != null)
				iCount += 1;
			return iCount;
		}

		/**
		 * Two view types only when both kinds of row exist. getItemViewType keeps the ListView
		 * from recycling an app row as a contact row, so the getTag casts in getView match the
		 * layout.
		 */
		public int getViewTypeCount() {
			if (phoneContacts != null && phoneContacts.size() > 0
					&& appInfo != null) {
				return 2;
			}
			return 1;
		}

		public int getItemViewType(int pos) {
			if (appInfo != null && pos == 0) {
				return 0;
			}
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AppViewHolder appViewHolder = null;
			PhoneContactViewHolder phoneContactViewHolder = null;
			if (position == 0 && appInfo != null) {
				if (convertView == null) {
					appViewHolder = new AppViewHolder();
					convertView = mActivity.getLayoutInflater().inflate(
							R.layout.list_item_zhiwei_user, null);
					appViewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.send_app_image);
					appViewHolder.textView = (TextView) convertView
							.findViewById(R.id.send_app_name);
					appViewHolder.checkBox = (CheckBox) convertView
							.findViewById(R.id.cb_sendapps);
					appViewHolder.button = (Button) convertView
							.findViewById(R.id.btn_deleted_sel_app);
					appViewHolder.button.setVisibility(View.GONE);
					convertView.setTag(appViewHolder);
				} else {
					appViewHolder = (AppViewHolder) convertView.getTag();
				}
				// Recycled views keep the checkbox state of their previous row, so it is always
				// reset from mStatus.
				if (mStatus.containsKey(position) && mStatus.get(position)) {
					appViewHolder.checkBox.setChecked(true);
				} else {
					appViewHolder.checkBox.setChecked(false);
				}
				appViewHolder.imageView.setImageBitmap(appInfo.getAppIcon());
				appViewHolder.textView.setText(appInfo.getAppName());

				// Records ticks made on the checkbox itself; contact rows attach no such listener
				// and change only through the row click below.
				appViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						 buttonView.setChecked(isChecked);
						 mStatus.put(position, isChecked);
					}
				});
			} else {
				// 有应用时第一行是应用，联系人下标需减一
				int idx = position;
				if (appInfo != null)
					idx--;
				if (convertView == null) {
					phoneContactViewHolder = new PhoneContactViewHolder();
					convertView = mActivity.getLayoutInflater().inflate(
							R.layout.list_item_contact, null);
					phoneContactViewHolder.nickname = (TextView) convertView
							.findViewById(R.id.text_name);
					phoneContactViewHolder.detail = (TextView) convertView
							.findViewById(R.id.text_detail);
					phoneContactViewHolder.checkBox = (CheckBox) convertView
							.findViewById(R.id.cb_contact);
					phoneContactViewHolder.button = (Button) convertView
							.findViewById(R.id.btn_deleted_sel_contact);
					phoneContactViewHolder.button.setVisibility(View.GONE);
					convertView.setTag(phoneContactViewHolder);
				} else {
					phoneContactViewHolder = (PhoneContactViewHolder) convertView
							.getTag();
				}
				if (mStatus.containsKey(position) && mStatus.get(position)) {
					phoneContactViewHolder.checkBox.setChecked(true);
				} else {
					phoneContactViewHolder.checkBox.setChecked(false);
				}
				Contact.ContactInfo contactinfo = phoneContacts.get(idx);
				phoneContactViewHolder.nickname
						.setText(contactinfo.StrDisplayName);
				if (contactinfo.StrNumber != null && !contactinfo.StrNumber.isEmpty()) { // a mail contact's number is ""
					phoneContactViewHolder.detail
							.setText(contactinfo.StrNumber);
				} else if (contactinfo.StrEmail != null) {
					phoneContactViewHolder.detail.setText(contactinfo.StrEmail);
				}
			}
			// A click anywhere on the row toggles its checkbox and stores the new state under the
			// row position, which the GetSelected methods read when OK is pressed.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (appInfo != null && position == 0) {
						AppViewHolder holder = (AppViewHolder) v.getTag();
						holder.checkBox.toggle();
						mStatus.put(position, holder.checkBox.isChecked());
					} else {
						PhoneContactViewHolder holder = (PhoneContactViewHolder) v
								.getTag();
						holder.checkBox.toggle();
						mStatus.put(position, holder.checkBox.isChecked());
					}
				}
			});
			return convertView;
		}
	}
}
