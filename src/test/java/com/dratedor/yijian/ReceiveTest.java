package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.SocketClient;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.StaticLocationAPI;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.service.MainService;
import com.dratedor.yijian.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	@Test
	public void requestIsAcceptedWithTheChosenTimeAndDestination() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		String strBob = LocalServer.TempToken("Bob");
		final Request request = Ask(strBob, host);

		AcceptActivity accept = host.Follow(AcceptActivity.class);
		assertEquals("Bob ", ((TextView) accept.findViewById(R.id.textView_title)).getText().toString());
		assertEquals(accept.getString(R.string.request_your_location), ((TextView) accept.findViewById(R.id.text_info)).getText().toString());
		SeekBar seek = (SeekBar) accept.findViewById(R.id.seek_sharetime);
		seek.setProgress(9);
		accept.findViewById(R.id.layout_seldest).performClick();
		accept = Destination(host, AcceptActivity.class, "天津之眼");
		assertEquals("天津之眼", ((TextView) accept.findViewById(R.id.txtview_seldest)).getText().toString());
		accept.findViewById(R.id.button_ok).performClick();
		Finished(host, accept);
		host.Follow(MainActivity.class);

		Request fetched = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Detail(request.mRequestID, strBob, fetched));
		assertEquals(1, fetched.mShareMap.size());
		Share share = fetched.mShareMap.values().iterator().next();
		assertEquals(90, share.mExpireTime);
		assertEquals("天津之眼", share.mDestName);
		assertEquals(host.mApp.mAccount.mUserID, share.mUser.mUserID);
		Share mine = host.mApp.mItemsMgr.GetShareFromShareID(share.mShareID);
		assertNotNull(mine);
		assertTrue(mine.mRequestMap.containsKey(request.mRequestID));
		ChatMessage line = host.mApp.mChatMgr.getMsgToShow(request.mUser.mUserID, false).get(0);
		assertEquals(ChatMessage.MSG_TYPE_REQUEST, line.msgType);
		assertEquals(request.mRequestID, line.content);
		host.Close();
	}

	@Test
	public void sharePushedInTheBackgroundIsNotifiedAndAccepted() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String strCarl = LocalServer.TempToken("Carl");
		final BlockingQueue<Object[]> carlEvents = new LinkedBlockingQueue<Object[]>();
		SocketClient carl = LocalServer.Phone(strCarl, carlEvents);
		Next(carlEvents, "onTimeDiffWithServer");
		host.Home();

		// Carl, whom the app does not know yet, shares his position and where he goes
		MyLocation station = new MyLocation();
		station.WGSPt = new MyGeoPoint(39.14226, 117.21628, 1);
		station.addrStr = "天津站";
		final Share share = new Share();
		ArrayList<String> to = new ArrayList<String>(Collections.singletonList(host.mApp.mAccount.mUserID));
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Create(strCarl, to, false, true, 30, null, station, "on my way", share, null, 8));
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) host.mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		host.WaitFor("the notification", new Callable<Boolean>() {
			public Boolean call() {
				return notifications.size() == 1;
			}
		});
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Carl", shadowOf(notification).getContentTitle().toString());

		host.Send(shadowOf(notification.contentIntent).getSavedIntent());
		host.Follow(MainActivity.class);
		AcceptActivity accept = host.Follow(AcceptActivity.class);
		assertEquals("Carl ", ((TextView) accept.findViewById(R.id.textView_title)).getText().toString());
		assertEquals("天津站", ((TextView) accept.findViewById(R.id.txtview_dest)).getText().toString());
		assertEquals("on my way", ((TextView) accept.findViewById(R.id.textView_detail)).getText().toString());
		accept.findViewById(R.id.button_ok).performClick();
		Finished(host, accept);
		host.Follow(MainActivity.class);

		// Carl's phone hears that Ann follows him and is told of the point she cares for
		Object[] points = Next(carlEvents, "onReceiveCaredPoints");
		assertEquals(host.mApp.mAccount.mUserID, points[0]);
		assertEquals(share.mShareID, points[1]);
		Share fetched = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Detail(share.mShareID, strCarl, fetched));
		assertEquals(1, fetched.mRequestMap.size());
		host.WaitFor("Carl among the friends with his share", new Callable<Boolean>() {
			public Boolean call() {
				User friend = host.mApp.mUserMgr.GetUserFromID(share.mUser.mUserID);
				return friend != null && share.mShareID.equals(friend.mShareID)
						&& Shows(host.mMain.get().findViewById(android.R.id.content), "Carl");
			}
		});

		// Carl's link, opened again, goes to the chat with him
		host.Send(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dratedor.yijian://app?share_id=" + share.mShareID)));
		host.Follow(MainActivity.class);
		assertEquals(share.mUser.mUserID, host.Follow(ChatActivity.class).getIntent().getStringExtra("ChatObjID"));
		assertNull(shadowOf(host.mApp).getNextStartedActivity());
		carl.Stop();
		host.Close();
	}

	@Test
	public void linkOnTheFirstStartNamesTheUserTakesTheWebItemsAndShowsTheRequest() throws Exception {
		String strBob = LocalServer.TempToken("Bob");
		Request request = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Create(strBob, null, true, request, null, 1));
		// the account the web page made for the reader, who asked there for a friend's position
		String strWeb = LocalServer.TempToken("Zed");
		final Request web = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Create(strWeb, null, true, web, null, 1));

		final AppHost host = AppHost.Launch(Uri.parse("com.dratedor.yijian://app?request_id=" + request.mRequestID + "&token=" + strWeb + "&nick=Zed"));
		NicknameActivity nick = host.Follow(NicknameActivity.class);
		assertEquals("Zed", ((TextView) nick.findViewById(R.id.nickName)).getText().toString());
		nick.findViewById(R.id.btn_nickname_ok).performClick();
		host.Follow(MainActivity.class);
		host.WaitOnline();
		host.WaitFor("the web request taken over", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mItemsMgr.GetRequestFromRequestID(web.mRequestID) != null;
			}
		});
		final AcceptActivity accept = host.Follow(AcceptActivity.class);
		host.WaitFor("Bob's request shown", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) accept.findViewById(R.id.textView_title)).getText().toString().equals("Bob ");
			}
		});
		accept.findViewById(R.id.button_ok).performClick();
		Finished(host, accept);
		host.Follow(MainActivity.class);
		Request fetched = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Detail(request.mRequestID, strBob, fetched));
		assertEquals(host.mApp.mAccount.mUserID, fetched.mShareMap.values().iterator().next().mUser.mUserID);
		host.Close();
	}

	@Test
	public void linksThatOpenTheAppBeforeItsFirstLoginWaitForIt() throws Exception {
		final String strDan = LocalServer.TempToken("Dan");
		final Share share = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Create(strDan, null, true, true, 60, null, null, null, share, null, 1));
		final String strEve = LocalServer.TempToken("Eve");
		final StaticLocation place = Place(strEve, null);
		final AppHost host = AppHost.Launch(Uri.parse("com.dratedor.yijian://app?share_id=" + share.mShareID));
		host.Follow(NicknameActivity.class);
		// while the nickname is asked: the place, Eve's invite and a share the server does not know
		for (String strQuery : new String[] { "location_id=" + place.mStaticLocID, "invite_id=" + place.mUser.mUserID, "share_id=999999" }) {
			host.Send(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dratedor.yijian://app?" + strQuery)));
			host.Follow(MainActivity.class);
			host.Follow(NicknameActivity.class);
		}
		assertNull(ShadowToast.getLatestToast());
		((TextView) host.mTop.get().findViewById(R.id.nickName)).setText("Ann");
		host.mTop.get().findViewById(R.id.btn_nickname_ok).performClick();
		host.Follow(MainActivity.class);
		host.WaitOnline();
		assertEquals(place.mStaticLocID, host.Follow(StaticLocationActivity.class).getIntent().getStringExtra("location_id"));
		host.WaitFor("the share, the invite and the unknown share taken", () -> {
			Share fetched = new Share();
			Map<String, User> friends = new HashMap<String, User>();
			new ShareAPI(CacheFile.GetServiceAdress(), 0).Detail(share.mShareID, strDan, fetched);
			new FriendShipsAPI(CacheFile.GetServiceAdress()).getFriends(strEve, friends);
			return fetched.mRequestMap.size() == 1 && friends.containsKey(host.mApp.mAccount.mUserID)
					&& ShadowToast.showedToast(host.mApp.getString(R.string.invalid_share));
		});
		Share fetched = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Detail(share.mShareID, strDan, fetched));
		assertEquals(host.mApp.mAccount.mUserID, fetched.mRequestMap.values().iterator().next().mUser.mUserID);
		host.WaitFor("Dan's share on his row", () -> share.mShareID.equals(host.mApp.mUserMgr.GetUserFromID(share.mUser.mUserID).mShareID));
		assertTrue(host.mApp.mUserMgr.isUserExist(place.mUser.mUserID));
		host.Close();
	}

	@Test
	public void linkToAKnownPlaceOpensItOnly() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final StaticLocation place = Place(LocalServer.TempToken("Bob"), host.mApp.mAccount.mUserID);
		host.WaitFor("the place pushed", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mStaticLocMgr.isStaticLocationExist(place.mStaticLocID);
			}
		});
		Uri link = Uri.parse("com.dratedor.yijian://app?location_id=" + place.mStaticLocID);
		host.Send(new Intent(Intent.ACTION_VIEW, link));
		host.Follow(MainActivity.class);
		assertEquals(place.mStaticLocID, host.Follow(StaticLocationActivity.class).getIntent().getStringExtra("location_id"));
		host.Close();

		// opened from the link when it does not run, the app still starts its services
		AppHost again = AppHost.Launch(link);
		assertEquals(place.mStaticLocID, again.Follow(StaticLocationActivity.class).getIntent().getStringExtra("location_id"));
		again.WaitFor("MainService", new Callable<Boolean>() {
			public Boolean call() {
				return MainService.getInstance() != null;
			}
		});
		assertNull(shadowOf(again.mApp).getNextStartedActivity());
		again.Close();
	}

	@Test
	public void requestRejectedOrLeftKeepsItsState() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		String strBob = LocalServer.TempToken("Bob");
		final Request first = Ask(strBob, host);
		// Bob took Ann's invite earlier: he is her friend
		assertEquals(ServerApiError.mOK, new FriendShipsAPI(CacheFile.GetServiceAdress()).AcceptUserInvite(strBob, first.mUser.mUserID, host.mApp.mAccount.mUserID));
		host.WaitFor("Bob a friend", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mUserMgr.isUserExist(first.mUser.mUserID);
			}
		});
		AcceptActivity accept = host.Follow(AcceptActivity.class);
		accept.findViewById(R.id.button_cancel).performClick();
		host.Follow(MainActivity.class);
		assertEquals(4, State(host, first.mRequestID));
		assertEquals(ChatMessage.MSG_TYPE_REQUEST, Line(host, first).msgType);

		Request second = Ask(strBob, host);
		accept = host.Follow(AcceptActivity.class);
		accept.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.Follow(MainActivity.class);
		assertEquals(2, State(host, second.mRequestID));
		assertEquals(ChatMessage.MSG_TYPE_REQUEST, Line(host, second).msgType);
		host.Close();
	}

	@Test
	public void requestAfterAShareLeftWithBackIsAccepted() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		String strBob = LocalServer.TempToken("Bob");
		Request request = SharedThenAsked(host, strBob);
		AcceptActivity accept = host.Follow(AcceptActivity.class);
		assertEquals(accept.getString(R.string.invite_you_to_see), ((TextView) accept.findViewById(R.id.text_info)).getText().toString());
		accept.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(accept.getString(R.string.request_your_location), ((TextView) accept.findViewById(R.id.text_info)).getText().toString());
		accept.findViewById(R.id.button_ok).performClick();
		Finished(host, accept);
		Request fetched = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Detail(request.mRequestID, strBob, fetched));
		assertEquals(1, fetched.mShareMap.size());
		host.Close();
	}

	@Test
	public void requestAfterAnAcceptedShareIsShownWhenBackIsPressedWhileItWaits() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		String strBob = LocalServer.TempToken("Bob");
		SharedThenAsked(host, strBob);
		AcceptActivity accept = host.Follow(AcceptActivity.class);
		accept.findViewById(R.id.button_ok).performClick();
		// the accept's thread is done, the main thread has not run yet: the share's wait screen is still up
		shadowOf(((Handler) ReflectionHelpers.getField(accept, "mhandler")).getLooper()).idle();
		accept.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.Idle();
		assertEquals(accept.getString(R.string.request_your_location), ((TextView) accept.findViewById(R.id.text_info)).getText().toString());
		host.Close();
	}

	@Test
	public void destinationChosenForOneRequestIsNotSentWithTheNext() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		String strBob = LocalServer.TempToken("Bob");
		String strCarl = LocalServer.TempToken("Carl");
		host.Home();
		Request first = Ask(strBob, host);
		Request second = Ask(strCarl, host);
		host.mMain.restart().resume();
		AcceptActivity accept = host.Follow(AcceptActivity.class);
		accept.findViewById(R.id.layout_seldest).performClick();
		accept = Destination(host, AcceptActivity.class, "天津之眼");
		accept.findViewById(R.id.button_ok).performClick();
		final View buttons = accept.findViewById(R.id.layout_button);
		host.WaitFor("the second request shown", () -> buttons.getVisibility() == View.VISIBLE);
		accept.findViewById(R.id.button_ok).performClick();
		Finished(host, accept);
		Request fetched = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Detail(first.mRequestID, strBob, fetched));
		assertEquals("天津之眼", fetched.mShareMap.values().iterator().next().mDestName);
		fetched = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Detail(second.mRequestID, strCarl, fetched));
		String strDest = fetched.mShareMap.values().iterator().next().mDestName;
		assertTrue(strDest == null || strDest.isEmpty());
		host.Close();
	}

	@Test
	public void shareInviteAndPlaceLinksAreTakenOnResume() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		String strDan = LocalServer.TempToken("Dan");
		final Share share = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Create(strDan, null, true, true, 60, null, null, null, share, null, 1));
		String strEve = LocalServer.TempToken("Eve");
		final StaticLocation place = Place(strEve, null);
		final String strEveId = place.mUser.mUserID;

		host.Send(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dratedor.yijian://app?share_id=" + share.mShareID)));
		host.Follow(MainActivity.class);
		host.WaitFor("Dan's share accepted", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mItemsMgr.GetShareFromShareID(share.mShareID) != null;
			}
		});
		Finished(host, host.Follow(AcceptActivity.class));
		host.Follow(MainActivity.class);
		assertNull(shadowOf(host.mMain.get()).getNextStartedActivity());
		Share fetched = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Detail(share.mShareID, strDan, fetched));
		assertEquals(host.mApp.mAccount.mUserID, fetched.mRequestMap.values().iterator().next().mUser.mUserID);

		host.Send(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dratedor.yijian://app?invite_id=" + strEveId)));
		host.Follow(MainActivity.class);
		host.WaitFor("Eve a friend", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mUserMgr.isUserExist(strEveId);
			}
		});
		Finished(host, host.Follow(AcceptActivity.class));
		host.Follow(MainActivity.class);
		Map<String, User> friends = new HashMap<String, User>();
		assertEquals(ServerApiError.mOK, new FriendShipsAPI(CacheFile.GetServiceAdress()).getFriends(strEve, friends));
		assertTrue(friends.containsKey(host.mApp.mAccount.mUserID));

		host.Send(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dratedor.yijian://app?location_id=" + place.mStaticLocID)));
		host.Follow(MainActivity.class);
		host.WaitFor("Eve's place accepted", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host.mApp).peekNextStartedActivity() != null;
			}
		});
		assertEquals(place.mStaticLocID, host.Follow(StaticLocationActivity.class).getIntent().getStringExtra("location_id"));
		assertTrue(host.mApp.mStaticLocMgr.isStaticLocationExist(place.mStaticLocID));
		host.Close();
	}

	@Test
	public void linksSentByWeChatAndTheClipboardOpenTheirItemsOnAFriendsPhone() throws Exception {
		// Ann shares her position and sends a place by WeChat, and asks for a position through the clipboard
		AppHost ann = AppHost.FirstRun("Ann");
		SendTest.InstallApp(ann, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		SendTest.OpenFromFan(ann, 0, ShareActivity.class).findViewById(R.id.linear_add_friend).performClick();
		SelectFriendsActivity friends = ann.Follow(SelectFriendsActivity.class);
		SendTest.ClickRow((ListView) friends.findViewById(R.id.share_list_send_apps), 0);
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		SendTest.Ok(ann.Return(ShareActivity.class));
		ann.Return(MainActivity.class);
		ShowMessageFromWX.Req shared = SentByWeChat(ann);
		SendTest.OpenFromFan(ann, 2, CreateStaticLocationActivity.class).findViewById(R.id.linear_des).performClick();
		SendTest.Ok(Destination(ann, CreateStaticLocationActivity.class, "五大道"));
		ann.Return(MainActivity.class);
		ShowMessageFromWX.Req placed = SentByWeChat(ann);
		friends = SendTest.OpenFromFan(ann, 1, SelectFriendsActivity.class);
		SendTest.ClickRow((ListView) friends.findViewById(R.id.share_list_send_apps), 1);
		SendTest.Ok(friends);
		ann.Return(MainActivity.class);
		final ClipboardManager clipboard = (ClipboardManager) ann.mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		ann.WaitFor("the request copied", () -> clipboard.hasPrimaryClip());
		String strCopied = clipboard.getText().toString();
		String strAnn = ann.mApp.mAccount.mAccessToken;
		ann.Close();

		// Bob's phone: the app's data wiped as for a replaced account, a new account, an empty clipboard
		ann.mApp.ClearDB();
		MyLocalAccount.Clear(ann.mApp);
		clipboard.clearPrimaryClip();
		final AppHost bob = AppHost.FirstRun("Bob");
		bob.Open(WXEntryActivity.class, new Intent().putExtra("_wxapi_req", shared));
		bob.Follow(MainActivity.class);
		// a share's link is taken as soon as the app opens on it
		final String strShare = Id(shared);
		bob.WaitFor("Ann's share accepted", () -> bob.mApp.mItemsMgr.GetShareFromShareID(strShare) != null);
		Share fetched = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Detail(strShare, strAnn, fetched));
		assertEquals(bob.mApp.mAccount.mUserID, fetched.mRequestMap.values().iterator().next().mUser.mUserID);

		// Ann's text on Bob's clipboard, then her place by WeChat
		clipboard.setPrimaryClip(ClipData.newPlainText(null, strCopied));
		AlertDialog offer = Resume(bob);
		assertEquals(bob.mApp.getString(R.string.urls_note), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final AcceptActivity asked = bob.Follow(AcceptActivity.class);
		bob.WaitFor("Ann's request shown", () -> ((TextView) asked.findViewById(R.id.textView_title)).getText().toString().equals("Ann "));
		assertEquals(asked.getString(R.string.request_your_location), ((TextView) asked.findViewById(R.id.text_info)).getText().toString());
		asked.findViewById(R.id.button_cancel).performClick();
		bob.Follow(MainActivity.class);

		bob.Open(WXEntryActivity.class, new Intent().putExtra("_wxapi_req", placed));
		bob.Follow(MainActivity.class);
		assertEquals(Id(placed), bob.Follow(StaticLocationActivity.class).getIntent().getStringExtra("location_id"));
		bob.Close();
	}

	@Test
	public void inviteTheServerRefusesMakesNoFriend() throws Exception {
		String strAnn = LocalServer.TempToken("Ann");
		assertEquals(ServerApiError.mUserNotFound, new FriendShipsAPI(CacheFile.GetServiceAdress()).AcceptUserInvite(strAnn, "", "no-such-user"));
	}

	@Test
	public void linksCopiedAreOfferedOnResume() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		String strBob = LocalServer.TempToken("Bob");
		Request request = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Create(strBob, null, true, request, null, 1));
		StaticLocation place = Place(strBob, null);
		String strText = "com.dratedor.yijian://app?location_id=" + place.mStaticLocID + " " + request.text;
		ClipboardManager clipboard = (ClipboardManager) host.mApp.getSystemService(Context.CLIPBOARD_SERVICE);

		clipboard.setPrimaryClip(ClipData.newPlainText(null, strText));
		AlertDialog offer = Resume(host);
		assertEquals(host.mApp.getString(R.string.urls_note), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.Idle();
		assertNull(clipboard.getPrimaryClip().getItemAt(0).getText());
		assertTrue(CacheFile.GetUnprocessedUrls(host.mApp, Typedef.URL_TYPE.URL_ALL).isEmpty());
		assertNull(shadowOf(host.mApp).getNextStartedActivity());

		clipboard.setPrimaryClip(ClipData.newPlainText(null, strText));
		Resume(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final AcceptActivity accept = host.Follow(AcceptActivity.class);
		host.WaitFor("Bob's request shown", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) accept.findViewById(R.id.textView_title)).getText().toString().equals("Bob ");
			}
		});
		accept.findViewById(R.id.button_cancel).performClick();
		host.Follow(MainActivity.class);
		host.WaitFor("the place accepted", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host.mApp).peekNextStartedActivity() != null;
			}
		});
		assertEquals(place.mStaticLocID, host.Follow(StaticLocationActivity.class).getIntent().getStringExtra("location_id"));
		host.Close();
	}

	/** The message the app sent to WeChat last, as WeChat hands it to the friend's phone that opens it. */
	private static ShowMessageFromWX.Req SentByWeChat(AppHost host) throws Exception {
		host.WaitFor("a message sent to WeChat", () -> WXAPIFactory.sSent != null);
		ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
		show.message = ((SendMessageToWX.Req) WXAPIFactory.sSent).message;
		WXAPIFactory.sSent = null;
		return show;
	}

	/** The item id in the link a WeChat message carries. */
	private static String Id(ShowMessageFromWX.Req show) {
		return Uri.parse(((WXAppExtendObject) show.message.mediaObject).extInfo).getLastPathSegment().substring(1);
	}

	/** MainActivity, on top, is covered a moment and comes back; returns the dialog it then shows. */
	private static AlertDialog Resume(AppHost host) throws Exception {
		host.mMain.pause().resume();
		host.Idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The state the app keeps for a request it was sent. */
	private static int State(AppHost host, String strRequestId) {
		Request stored = new Request();
		assertEquals(0, host.mApp.mUnProcessItemDB.GetUnprocessedRequest(strRequestId, stored));
		return stored.mProcessedStatus;
	}

	/** The chat line the app wrote for a request. */
	private static ChatMessage Line(AppHost host, Request request) {
		for (ChatMessage line : host.mApp.mChatMgr.getMsgToShow(request.mUser.mUserID, false))
			if (request.mRequestID.equals(line.content))
				return line;
		throw new AssertionError("no chat line for " + request.mRequestID);
	}

	/** A place the user sends, to the given user or to nobody (a link only). */
	/** While Ann is away, Bob shares his position with her and then asks for hers; she comes back to the app. */
	private static Request SharedThenAsked(AppHost host, String strBob) throws Exception {
		host.Home();
		final Share share = new Share();
		ArrayList<String> to = new ArrayList<String>(Collections.singletonList(host.mApp.mAccount.mUserID));
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Create(strBob, to, false, true, 60, null, null, null, share, null, 8));
		host.WaitFor("the share pushed", () -> host.mApp.mUnProcessItemDB.GetUnprocessedShare(share.mShareID, new Share()) == 0);
		Request request = Ask(strBob, host);
		host.mMain.restart().resume();
		return request;
	}

	static StaticLocation Place(String strToken, String strTo) throws Exception {
		MyLocation eye = new MyLocation();
		eye.WGSPt = new MyGeoPoint(39.15903, 117.18733, 1);
		eye.addrStr = "天津之眼";
		StaticLocation place = new StaticLocation();
		ArrayList<String> to = strTo == null ? null : new ArrayList<String>(Collections.singletonList(strTo));
		assertEquals(ServerApiError.mOK, new StaticLocationAPI(CacheFile.GetServiceAdress(), 0).Create(strToken, eye, to, true, place, null, 8));
		return place;
	}

	/** In the destination screen the app opened: searches the place, picks it and goes back; returns the screen under it. */
	static <T extends Activity> T Destination(AppHost host, Class<T> under, String strPlace) throws Exception {
		SelectDestinationActivity select = host.Follow(SelectDestinationActivity.class);
		((TextView) select.findViewById(R.id.actv_search)).setText(strPlace);
		select.findViewById(R.id.btn_search).performClick();
		host.Idle();
		((ListView) select.findViewById(R.id.list_destinations)).performItemClick(null, 0, 0);
		select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return host.Return(under);
	}

	/** Whether a shown text view under the view holds the text. */
	static boolean Shows(View view, String strText) {
		if (!view.isShown())
			return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(strText))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (Shows(((ViewGroup) view).getChildAt(i), strText))
					return true;
		return false;
	}

	/** The arguments of the next listener call of that name. */
	static Object[] Next(BlockingQueue<Object[]> events, String strName) throws InterruptedException {
		for (Object[] e; (e = events.poll(AppHost.WAIT_MS, TimeUnit.MILLISECONDS)) != null; )
			if (e[0].equals(strName))
				return (Object[]) e[1];
		throw new AssertionError(strName + " not called");
	}

	/** Waits until the screen's work on its threads has finished it. */
	static void Finished(AppHost host, final Activity activity) throws Exception {
		host.WaitFor(activity.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** Bob asks the app's user for her position, as his phone would; the app shows it as an item to accept. */
	static Request Ask(String strToken, final AppHost host) throws Exception {
		final Request request = new Request();
		ArrayList<String> to = new ArrayList<String>(Collections.singletonList(host.mApp.mAccount.mUserID));
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Create(strToken, to, false, request, null, 8));
		host.WaitFor("the request pushed", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mUnProcessItemDB.GetUnprocessedRequest(request.mRequestID, new Request()) == 0;
			}
		});
		return request;
	}
}
