package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import com.dratedor.yijian.Database.StaticLocationDB;
import com.dratedor.yijian.FriendsTest.OtherPhone;
import com.dratedor.yijian.manager.LocationNotifyMgr;
import com.baidu.mapapi.map.MapView;
import com.dratedor.yijian.mymap.Baidu.BaiduMapViewLayout;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.server.LocationAPI;
import com.dratedor.yijian.server.RestClient;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.service.IMyLocation;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void openFriendShowsMapWhenLinkedElseChatOnly() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		FriendsTest.SetMyPosition(39.1270, 117.2000);
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;

		// the service contact, a web user without the friend menu, closes from the title's back too
		FriendsTest.Row(host, "0").performClick();
		ChatActivity service = host.Follow(ChatActivity.class);
		assertEquals(View.GONE, service.getSupportActionBar().getCustomView().findViewById(R.id.lin_menu).getVisibility());
		service.getSupportActionBar().getCustomView().findViewById(R.id.text_home).performClick();
		assertTrue(service.isFinishing());
		host.Return(MainActivity.class);

		// nothing shared yet: his row opens the chat alone; the title's back closes it
		FriendsTest.Row(host, strBob).performClick();
		ChatActivity chat = host.Follow(ChatActivity.class);
		assertEquals(View.GONE, chat.findViewById(R.id.layout_map).getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_chatting).getVisibility());
		chat.getSupportActionBar().getCustomView().findViewById(R.id.text_home).performClick();
		assertTrue(chat.isFinishing());
		host.Return(MainActivity.class);

		// he shares his position with Ann
		Share share = bob.SharesWhenAsked();
		IMyLocation loc = new IMyLocation();
		loc.id = 1;
		loc.lat = 39.1420;
		loc.lon = 117.2160;
		loc.speed = 5;
		bob.mSocket.LocationUpdate(Collections.singletonList(loc), null);
		host.WaitFor("his position", () -> host.mApp.mItemsMgr.GetShareFromShareID(share.mShareID) != null
				&& host.mApp.mItemsMgr.GetShareFromShareID(share.mShareID).mSpeed > 0);

		// a link to his share opens him with the map: both markers
		host.Send(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dratedor.yijian://app?share_id=" + share.mShareID)));
		host.Follow(MainActivity.class);
		chat = host.Follow(ChatActivity.class);
		assertEquals(strBob, chat.mCurChatUserID);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_map).getVisibility());
		BaiduMapViewLayout map = (BaiduMapViewLayout) ((android.view.ViewGroup) chat.findViewById(R.id.layout_mapview)).getChildAt(0);
		assertNotNull(((Map<?, ?>) Field(map, "mFriendOverlayMap")).get(strBob));
		assertNotNull(Field(map, "myOverlayItem"));

		// the detail button toggles chat and map
		View detail = chat.findViewById(R.id.button_detail);
		int iChat = chat.findViewById(R.id.layout_chatting).getVisibility();
		Touch(detail);
		assertTrue(iChat != chat.findViewById(R.id.layout_chatting).getVisibility());
		Touch(detail);
		assertEquals(iChat, chat.findViewById(R.id.layout_chatting).getVisibility());

		// his photo on the map shows his details: the route button plans a route to him
		chat.findViewById(R.id.layout_user).performClick();
		host.Idle();
		map.findViewById(R.id.btn_route).performClick();
		SelectRouteActivity route = host.Follow(SelectRouteActivity.class);
		assertTrue(route.getIntent().getBooleanExtra("from_mylocation", false));
		assertEquals("天津市河北区新纬路1号", route.getIntent().getStringExtra("to_addr"));
		route.onBackPressed();
		host.Return(ChatActivity.class);

		// the friend menu: stop his share; the screen falls back to the chat alone
		chat.getSupportActionBar().getCustomView().findViewById(R.id.action_more).performClick();
		PopupWindow menu = shadowOf(host.mApp).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		TextView stop = (TextView) menu.getContentView().findViewById(R.id.txt_option_three);
		assertEquals(chat.getString(R.string.stop_user_share), stop.getText().toString());
		stop.performClick();
		host.Idle();
		bob.Next("onShareRemoveRequest");
		final ChatActivity chatNow = chat;
		host.WaitFor("chat alone", () -> chatNow.findViewById(R.id.layout_map).getVisibility() == View.GONE);

		host.Close();
		bob.GoOffline();
	}

	@Test
	public void chatSendsThroughTheServiceAndTheAckMarksIt() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;
		FriendsTest.WaitRowView(host, strBob + "_online");
		bob.GoOffline();
		final View offline = FriendsTest.WaitRowView(host, strBob + "_offline");
		host.WaitFor("offline shown", () -> offline.getVisibility() == View.VISIBLE);

		// his chat opens while he is offline: Ann can still send; the server refuses, the text shows failed
		FriendsTest.Row(host, strBob).performClick();
		ChatActivity chat = host.Follow(ChatActivity.class);
		ChattingLayout panel = (ChattingLayout) chat.findViewById(R.id.layout_chatting);
		Say(host, panel, "are you there");
		final ListView lines = (ListView) panel.getChildAt(1);
		host.WaitFor("failed mark", () -> Line(lines, "are you there").findViewById(R.id.img_state_failed).getVisibility() == View.VISIBLE);

		// back online he gets the resent text; the ack marks it sent
		bob.GoOnline();
		PickLineMenu(host, Line(lines, "are you there"), R.string.resend);
		assertEquals("are you there", bob.Next("onReceiveText")[1]);
		host.WaitFor("sent mark", () -> Line(lines, "are you there").findViewById(R.id.img_state_failed).getVisibility() == View.GONE
				&& Line(lines, "are you there").findViewById(R.id.progress_state_wait).getVisibility() == View.GONE);

		// a new text goes out through MainService, PushService and the socket
		Say(host, panel, "hello");
		assertEquals("hello", bob.Next("onReceiveText")[1]);
		host.WaitFor("sent", () -> host.mApp.mChatMgr.getLastChatMsgByUserID(strBob).status == ChatMessage.SEND_OK);

		// his answer shows in the open chat
		bob.Say(host.mApp.mAccount.mUserID, "hi Ann");
		host.WaitFor("his answer", () -> Line(lines, "hi Ann") != null);

		// with the app in the background his text comes as a notification, which opens his chat
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.Return(MainActivity.class);
		host.Home();
		bob.Say(host.mApp.mAccount.mUserID, "ping");
		NotificationManager nm = (NotificationManager) host.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		host.WaitFor("notification", () -> shadowOf(nm).getNotification(strBob, 0) != null);
		shadowOf(nm).getNotification(strBob, 0).contentIntent.send();
		chat = host.Follow(ChatActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(host.mApp).getNextStartedActivity().getComponent().getClassName());
		assertEquals(strBob, chat.mCurChatUserID);
		final ListView lines2 = (ListView) ((ChattingLayout) chat.findViewById(R.id.layout_chatting)).getChildAt(1);
		assertNotNull(Line(lines2, "ping"));

		host.Close();
		bob.GoOffline();
	}

	@Test
	public void eachFriendsChatNotificationOpensHisOwnChat() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		OtherPhone carl = new OtherPhone(host, "Carl", false);
		carl.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;
		String strCarl = carl.mUser.mUserID;
		host.WaitFor("both friends", () -> host.mApp.mUserMgr.isUserExist(strBob) && host.mApp.mUserMgr.isUserExist(strCarl));

		// in the background a text from each: Bob's notification still opens Bob's chat
		host.Home();
		NotificationManager nm = (NotificationManager) host.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		bob.Say(host.mApp.mAccount.mUserID, "from Bob");
		host.WaitFor("Bob's notification", () -> shadowOf(nm).getNotification(strBob, 0) != null);
		carl.Say(host.mApp.mAccount.mUserID, "from Carl");
		host.WaitFor("Carl's notification", () -> shadowOf(nm).getNotification(strCarl, 0) != null);
		shadowOf(nm).getNotification(strBob, 0).contentIntent.send();
		assertEquals(strBob, host.Follow(ChatActivity.class).mCurChatUserID);

		host.Close();
		bob.GoOffline();
		carl.GoOffline();
	}

	@Test
	public void myBarTappedBeforeMyFirstFixIsRestoredWhenHisChatOpensAgain() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;
		// he shares his position with Ann, so his chat shows the map; she has no fix of her own yet
		Share share = bob.SharesWhenAsked();
		host.WaitFor("his share", () -> host.mApp.mItemsMgr.GetShareFromShareID(share.mShareID) != null);
		for (int i = 0; i < 2; i++) {
			FriendsTest.Row(host, strBob).performClick();
			ChatActivity chat = host.Follow(ChatActivity.class);
			assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_map).getVisibility());
			chat.findViewById(R.id.layout_me).performClick();
			chat.getSupportActionBar().getCustomView().findViewById(R.id.text_home).performClick();
			host.Return(MainActivity.class);
		}
		host.Close();
		bob.GoOffline();
	}

	@Test
	public void chatHistoryShowsTenAtATimeAndItsLinesCopyAndDelete() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;
		for (int i = 1; i <= 12; i++)
			bob.Say(host.mApp.mAccount.mUserID, "m" + i);
		host.WaitFor("12 texts", () -> host.mApp.mUserMgr.GetUserFromID(strBob).mUnReadChatMsgNum == 12);

		FriendsTest.Row(host, strBob).performClick();
		ChatActivity chat = host.Follow(ChatActivity.class);
		final ListView lines = (ListView) ((ChattingLayout) chat.findViewById(R.id.layout_chatting)).getChildAt(1);
		assertEquals(10, lines.getAdapter().getCount());
		assertEquals("m3", ((ChatMessage) lines.getAdapter().getItem(0)).content);
		assertEquals(0, host.mApp.mUserMgr.GetUserFromID(strBob).mUnReadChatMsgNum);

		// scrolled to the top it reads more
		lines.setSelection(0);
		shadowOf(lines).getOnScrollListener().onScrollStateChanged(lines, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(12, lines.getAdapter().getCount());
		assertEquals("m1", ((ChatMessage) lines.getAdapter().getItem(0)).content);

		// a place from him joins the open chat as a place line
		final List<Intent> received = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(host.mApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("android.intent.action.handlemsg"));
		StaticLocation sent = ReceiveTest.Place(bob.mUser.mAccessToken, host.mApp.mAccount.mUserID);
		host.WaitFor("place relayed", () -> !received.isEmpty());
		assertEquals(sent.mStaticLocID, received.get(0).getStringExtra("msg"));
		assertEquals(ChatMessage.MSG_TYPE_LOC, received.get(0).getIntExtra("msg_type", -1));
		host.WaitFor("place line", () -> ((ChatMessage) lines.getAdapter().getItem(lines.getAdapter().getCount() - 1)).msgType == ChatMessage.MSG_TYPE_LOC);

		PickLineMenu(host, Line(lines, "m5"), R.string.copy);
		assertEquals("m5", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		PickLineMenu(host, Line(lines, "m5"), R.string.delete);
		assertEquals(11, lines.getAdapter().getCount());
		assertEquals(null, Line(lines, "m5"));

		host.Close();
		bob.GoOffline();
	}

	@Test
	public void aFriendsChatShowsHisPlaceWithItsPictureAndNoServerBarUntilTheServerRefuses() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;

		// a place from him: its map picture is stored as SL_<id> (stored before his chat draws it, which would fetch it again)
		StaticLocation sent = ReceiveTest.Place(bob.mUser.mAccessToken, host.mApp.mAccount.mUserID);
		host.WaitFor("the place's picture", () -> {
			Cursor places = host.mApp.mStaticLocMgr.GetLocPointsBasedOnUserID(strBob);
			boolean bStored = places.moveToFirst() && places.getString(places.getColumnIndex(StaticLocationDB.KEY_LOC_IMGPATH)) != null;
			places.close();
			return bStored;
		});
		assertTrue(new File(host.mApp.getFilesDir(), "cache/SL_" + sent.mStaticLocID + ".png").exists());

		// his chat opens with no server bar while online; the place's row shows the picture
		FriendsTest.Row(host, strBob).performClick();
		ChatActivity chat = host.Follow(ChatActivity.class);
		View bar = chat.findViewById(R.id.errorserver_layout);
		assertEquals(View.GONE, bar.getVisibility());
		ListView lines = (ListView) ((ChattingLayout) chat.findViewById(R.id.layout_chatting)).getChildAt(1);
		assertNotNull(((ImageView) Line(lines, "天津之眼").findViewById(R.id.img_static_loc)).getDrawable());

		// the server refuses the login: the bar shows
		MainScreenTest.LoginRefusedUntilShown(host, bar);
		host.Close();
		bob.GoOffline();
	}

	@Test
	public void remindMeSetsSwitchesAndPointsAndAlertsArrive() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		FriendsTest.SetMyPosition(39.1270, 117.2000);
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;
		Share share = bob.SharesWhenAsked();
		host.WaitFor("his share", () -> share.mShareID.equals(host.mApp.mUserMgr.GetUserFromID(strBob).mShareID));

		// the alarm button opens "remind me" for him; the switches start on
		FriendsTest.Row(host, strBob).performClick();
		ChatActivity chat = host.Follow(ChatActivity.class);
		chat.getSupportActionBar().getCustomView().findViewById(R.id.action_alarm).performClick();
		UserNotifyActivity notify = host.Follow(UserNotifyActivity.class);
		CompoundButton arrival = (CompoundButton) notify.findViewById(R.id.btn_arrival);
		assertTrue(arrival.isChecked());
		assertTrue(((CompoundButton) notify.findViewById(R.id.btn_around)).isChecked());
		assertTrue(((CompoundButton) notify.findViewById(R.id.btn_passed)).isChecked());
		arrival.performClick();
		assertTrue(!host.mApp.mUserSettingDB.GetUserNotifyState(strBob, LocationNotifyMgr.LocNotifyType.ARRIVE_DEST));
		bob.Next("onReceiveCaredPoints", args -> Boolean.FALSE.equals(args[2]));

		// a marked point from the destination search; a search text that is no pattern is searched as typed
		notify.findViewById(R.id.list_item_clear).performClick();
		SelectDestinationActivity select = host.Follow(SelectDestinationActivity.class);
		EditText search = (EditText) select.findViewById(R.id.actv_search);
		search.setText("(");
		host.Idle();
		search.setText("天津之眼");
		select.findViewById(R.id.btn_search).performClick();
		final ListView results = (ListView) select.findViewById(R.id.list_destinations);
		host.WaitFor("search results", () -> results.getAdapter().getCount() > 0);
		results.performItemClick(null, 0, 0);
		shadowOf(select).clickMenuItem(android.R.id.home);
		notify = host.Return(UserNotifyActivity.class);
		ListView points = (ListView) notify.findViewById(R.id.lst_marked_points);
		assertEquals(2, points.getAdapter().getCount());
		bob.Next("onReceiveCaredPoints", args -> args[4] != null && ((List<?>) args[4]).size() == 1);

		// deleted from the list: his phone gets no marked point
		points.getAdapter().getView(0, null, points).findViewById(R.id.btn_del).performClick();
		host.Idle();
		assertEquals(1, points.getAdapter().getCount());
		bob.Next("onReceiveCaredPoints", args -> args[4] == null || ((List<?>) args[4]).isEmpty());
		notify.onBackPressed();
		chat = host.Return(ChatActivity.class);

		// a long press on his map marks a point once its address is known
		MapView mapView = Find((ViewGroup) chat.findViewById(R.id.layout_mapview), MapView.class);
		long lNow = SystemClock.uptimeMillis();
		int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
		mapView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		mapView.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 1000, MotionEvent.ACTION_UP, x, y, 0));
		host.WaitFor("address known", () -> mapView.findViewById(R.id.txt_set_markedpt_state) != null
				&& mapView.findViewById(R.id.txt_set_markedpt_state).getVisibility() == View.VISIBLE);
		((View) mapView.findViewById(R.id.txt_set_markedpt_state).getParent()).performClick();
		host.Idle();
		List<MyPoiInfo> mine = new ArrayList<MyPoiInfo>();
		host.mApp.mNotifyPtsMgr.GetMarkedPtsSetByMe(strBob, mine);
		assertEquals(1, mine.size());
		bob.Next("onReceiveCaredPoints", args -> args[4] != null && ((List<?>) args[4]).size() == 1);

		// his phone tells Ann he passed the point: a system line, a notification, and the screens that show points hear of it
		final List<Intent> notified = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(host.mApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				notified.add(intent);
			}
		}, new IntentFilter("android.intent.action.location.notified"));
		host.Home();
		Map<String, List<String>> msgs = Collections.singletonMap(host.mApp.mAccount.mUserID, Collections.singletonList("Bob passed 天津之眼"));
		assertEquals(ServerApiError.mOK, new LocationAPI(CacheFile.GetServiceAdress(), host.mApp)
				.SendLocationNotifyMessage(bob.mUser.mAccessToken, msgs, System.currentTimeMillis()));
		NotificationManager nm = (NotificationManager) host.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		host.WaitFor("notification", () -> shadowOf(nm).getNotification(strBob, 0) != null);
		host.WaitFor("location notified", () -> !notified.isEmpty());
		ChatMessage line = host.mApp.mChatMgr.getLastChatMsgByUserID(strBob);
		assertEquals("Bob passed 天津之眼", line.content);
		assertEquals(ChatMessage.OWNER_SYS, line.owner);
		assertEquals(ChatMessage.MSG_TYPE_INFO, line.msgType);
		assertEquals(1, host.mApp.mUserMgr.GetUserFromID(strBob).mUnReadSysMsgNum);
		assertEquals(0, host.mApp.mUserMgr.GetUserFromID(strBob).mUnReadChatMsgNum);

		host.Close();
		bob.GoOffline();
	}

	@Test
	public void aPlaceSentToTwoFriendsInOneMillisecondKeepsALineForEach() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		OtherPhone carl = new OtherPhone(host, "Carl", false);
		carl.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		host.WaitFor("both friends", () -> host.mApp.mUserMgr.isUserExist(bob.mUser.mUserID) && host.mApp.mUserMgr.isUserExist(carl.mUser.mUserID));

		// as the sending popup stores a place once the server says both got it
		long lNow = System.currentTimeMillis();
		for (OtherPhone friend : new OtherPhone[] { bob, carl })
			host.mApp.mChatMgr.AddOneMessageToDB(host.mApp.mUserMgr, friend.mUser.mUserID, ChatMessage.OWNER_ME,
					ChatMessage.MSG_TYPE_LOC, "7", lNow, ChatMessage.SENDING, false, true);
		assertEquals("7", host.mApp.mChatMgr.getLastChatMsgByUserID(bob.mUser.mUserID).content);
		assertEquals("7", host.mApp.mChatMgr.getLastChatMsgByUserID(carl.mUser.mUserID).content);

		host.Close();
		bob.GoOffline();
		carl.GoOffline();
	}

	@Test
	public void aPlaceHisPhoneMarkedForMeTellsHimWhenIPassIt() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strAnn = host.mApp.mAccount.mUserID;

		// his phone marks a place for me, as its "remind me" upload does
		RestClient set = new RestClient(CacheFile.GetServiceAdress() + "/distance_notification/set");
		set.AddHeader("Accept", "application/json");
		set.AddHeader("Content-type", "application/json");
		set.AddParam("access_token", bob.mUser.mAccessToken);
		set.AddParam("user_id", strAnn);
		set.AddParam("share_id", "1");
		set.AddParam("time", Long.toString(System.currentTimeMillis()));
		set.AddParam("points", "{\"mark_points\":[{\"latitude\":39.157,\"longitude\":117.2,\"address\":\"天津之眼\"}],\"destination\":false}");
		set.Execute(RestClient.RequestMethod.POST);
		final List<MyPoiInfo> marked = new ArrayList<MyPoiInfo>();
		host.WaitFor("his place stored", () -> host.mApp.mNotifyPtsMgr.GetAllMarkedPts(true, marked, false) && marked.size() == 1);

		// as a fix 3 km from it left it as the nearest place; then I reach it (a fix a minute on the phone's clock)
		UserLocNotifyStatusFile.SaveUserCurUsedLoc(host.mApp, marked.get(0), 3000, strAnn);
		final long[] next = { 0 };
		host.WaitFor("his phone told", () -> {
			if (System.currentTimeMillis() > next[0]) {
				next[0] = System.currentTimeMillis() + 1000;
				ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
				FriendsTest.SetMyPosition(39.157, 117.2);
			}
			return bob.mEvents.stream().anyMatch(e -> e[0].equals("onReceiveLocationNotify"));
		});
		assertEquals("Ann经过了天津之眼", bob.Next("onReceiveLocationNotify")[1]);

		host.Close();
		bob.GoOffline();
	}

	/** Types the text into the chat panel and presses Send. */
	static void Say(AppHost host, ChattingLayout panel, String strMsg) throws Exception {
		LinearLayout input = (LinearLayout) panel.getChildAt(2);
		((EditText) input.getChildAt(0)).setText(strMsg);
		assertTrue(input.getChildAt(1).isEnabled());
		input.getChildAt(1).performClick();
		host.Idle();
	}

	/** The chat line showing that text, or null. */
	static View Line(ListView lines, String strText) {
		lines.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lines.layout(0, 0, 480, 4000);
		for (int i = 0; i < lines.getChildCount(); i++) {
			TextView text = (TextView) lines.getChildAt(i).findViewById(R.id.chatting_content_itv);
			if (text != null && text.getText().toString().equals(strText))
				return lines.getChildAt(i);
		}
		return null;
	}

	/** Long-presses a chat line (or a friend's row) and picks the menu item with that title. */
	static void PickLineMenu(AppHost host, View line, int iTitle) throws Exception {
		assertTrue(line.performLongClick());
		host.Idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(host.mApp.getString(iTitle))) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				host.Idle();
				return;
			}
		}
		fail("no menu item " + host.mApp.getString(iTitle));
	}

	/** The first view of that class under the group. */
	static <T extends View> T Find(ViewGroup group, Class<T> cls) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (cls.isInstance(child))
				return cls.cast(child);
			if (child instanceof ViewGroup && Find((ViewGroup) child, cls) != null)
				return Find((ViewGroup) child, cls);
		}
		return null;
	}

	/** A tap: down then up. */
	static void Touch(View view) {
		long lNow = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static Object Field(Object obj, String strName) throws Exception {
		Field field = obj.getClass().getDeclaredField(strName);
		field.setAccessible(true);
		return field.get(obj);
	}
}
