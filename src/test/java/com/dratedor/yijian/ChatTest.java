package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.dratedor.yijian.FriendsTest.OtherPhone;
import com.dratedor.yijian.mymap.Baidu.BaiduMapViewLayout;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.service.IMyLocation;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void openFriendShowsMapWhenLinkedElseChatOnly() throws Exception {
		ShadowLog.stream = System.out;
		AppHost host = AppHost.FirstRun("Ann");
		FriendsTest.SetMyPosition(39.1270, 117.2000);
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;

		// nothing shared yet: his row opens the chat alone; the title's back closes it
		FriendsTest.Row(host, strBob).performClick();
		ChatActivity chat = host.Follow(ChatActivity.class);
		assertEquals(View.GONE, chat.findViewById(R.id.layout_map).getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_chatting).getVisibility());
		chat.getSupportActionBar().getCustomView().findViewById(R.id.text_home).performClick();
		assertTrue(chat.isFinishing());
		host.Return(MainActivity.class);

		// he shares his position with Ann
		FriendsTest.PickMenu(host, strBob, R.string.request_friend_toshare);
		Request request = (Request) bob.Next("onReceiveRequest")[0];
		Share share = new Share();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Accept(request.mRequestID,
				bob.mUser.mAccessToken, true, 60, null, null, share));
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
		ShadowLog.stream = System.out;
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

	/** Long-presses a chat line and picks the menu item with that title. */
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
