package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		bob.Stop();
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
