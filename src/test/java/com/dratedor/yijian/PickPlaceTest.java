package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.StubPlaces;
import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickPlaceTest {
	private static final String HERE = "天津市河北区新纬路1号";

	@Test
	public void searchAndSuggestionsInTheCurrentCity() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		Located(host);
		SelectDestinationActivity des = OpenPicker(host);
		final EditText search = (EditText) des.findViewById(R.id.actv_search);
		final ListView suggestions = (ListView) des.findViewById(R.id.list_suggestion);
		search.setText("天");
		host.WaitFor("suggestions", new Callable<Boolean>() {
			public Boolean call() {
				return suggestions.getAdapter().getCount() == 4;
			}
		});
		// the current city's places first
		assertEquals("天津站", suggestions.getAdapter().getItem(0));
		assertEquals("天安门", suggestions.getAdapter().getItem(3));
		// a place of another city is not found in this one
		suggestions.getAdapter().getView(3, null, suggestions).performClick();
		host.Idle();
		ListView results = (ListView) des.findViewById(R.id.list_destinations);
		assertEquals(0, results.getAdapter().getCount());
		search.setText("博物馆");
		des.findViewById(R.id.btn_search).performClick();
		host.Idle();
		assertEquals(1, results.getAdapter().getCount());
		SendTest.ClickRow(results, 0);
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShareActivity share = host.Return(ShareActivity.class);
		assertEquals(share.getString(R.string.show_des) + "天津博物馆", ((TextView) share.findViewById(R.id.btn_des)).getText().toString());
		host.Close();
	}

	@Test
	public void theCurrentPlaceIsANewPick() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		Located(host);
		SelectDestinationActivity des = OpenPicker(host);
		((EditText) des.findViewById(R.id.actv_search)).setText("五大道");
		des.findViewById(R.id.btn_search).performClick();
		host.Idle();
		SendTest.ClickRow((ListView) des.findViewById(R.id.list_destinations), 0);
		// back to the list: cancel the search, then take the current place
		SendTest.Ok(des);
		des.findViewById(R.id.btn_search).performClick();
		des.findViewById(R.id.text_curLoc).performClick();
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		host.Return(ShareActivity.class);

		Typedef.HistoryDestination picked = CacheFile.GetShareLastSelectedDes(host.mApp);
		assertEquals(HERE, picked.strDesName);
		assertEquals("", picked.strAddr);
		assertEquals(HERE + des.getString(R.string.period), picked.msg);
		host.Close();
	}

	@Test
	public void historyFriendsShareAndLongPressOnTheMap() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		Located(host);
		// Bob answers Ann's request with his position at the Tianjin Eye
		String strBobToken = LocalServer.TempToken("Bob");
		SendTest.Befriend(host, strBobToken, "Bob");
		BlockingQueue<Object[]> online = SendTest.Online(host, strBobToken);
		SelectFriendsActivity friends = SendTest.OpenFromFan(host, 1, SelectFriendsActivity.class);
		SendTest.ClickRow((ListView) friends.findViewById(R.id.list_friends), 0);
		SendTest.Ok(friends);
		host.Return(MainActivity.class);
		Request request = (Request) SendTest.Next(host, online, "onReceiveRequest");
		MyLocation bob = new MyLocation();
		bob.WGSPt = new MyGeoPoint(39.1530, 117.1750, 1);
		assertEquals(ServerApiError.mOK, new RequestAPI(host.mServer.ServiceAddress(), 0).Accept(request.mRequestID, strBobToken, true, 60, bob, null, new Share()));
		host.WaitFor("Bob's share", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mItemsMgr.GetMyFriendsShare(ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED) != null;
			}
		});

		// the current place goes to the history; then the history entry, then Bob's position
		SelectDestinationActivity des = OpenPicker(host);
		des.findViewById(R.id.text_curLoc).performClick();
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShareActivity share = host.Return(ShareActivity.class);
		share.findViewById(R.id.linear_des).performClick();
		des = host.Follow(SelectDestinationActivity.class);
		ListView history = (ListView) des.findViewById(R.id.list_history);
		assertEquals(1, history.getAdapter().getCount());
		history.getAdapter().getView(0, null, history).performClick();
		final ListView shares = (ListView) des.findViewById(R.id.list_friendloc);
		host.WaitFor("Bob's address", new Callable<Boolean>() {
			public Boolean call() {
				return ((Share) shares.getAdapter().getItem(0)).mCurrentLocation != null;
			}
		});
		shares.getAdapter().getView(0, null, shares).performClick();
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		share = host.Return(ShareActivity.class);
		Typedef.HistoryDestination picked = CacheFile.GetShareLastSelectedDes(host.mApp);
		assertEquals("天津市河北区李公祠大街永乐桥", picked.strDesName);
		assertEquals(picked.strDesName + des.getString(R.string.period), picked.msg);

		// a long press on the map picks the point under the finger, named by its address
		share.findViewById(R.id.linear_des).performClick();
		des = host.Follow(SelectDestinationActivity.class);
		SendTest.Ok(des);
		MapView map = Find(des.findViewById(R.id.layout_mapview), MapView.class);
		LatLng pressed = map.getMap().getProjection().fromScreenLocation(new Point(0, 0));
		LongPress(map);
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		host.Return(ShareActivity.class);
		picked = CacheFile.GetShareLastSelectedDes(host.mApp);
		assertEquals(StubPlaces.Nearest(pressed).address, picked.strDesName);
		MyGeoPoint wgs = new MyGeoPoint(1);
		CoordTransform.convertGeoPt(new MyGeoPoint(pressed.latitude, pressed.longitude, 4), wgs);
		assertEquals(1, picked.geoPoint.coorType);
		assertEquals(wgs.dGeoPtLat, picked.geoPoint.dGeoPtLat, 1e-5);
		assertEquals(wgs.dGeoPtLon, picked.geoPoint.dGeoPtLon, 1e-5);
		host.Close();
	}

	@Test
	public void aLongPressAnsweredAfterAnEarlierOneTimedOutIsNamedByItsOwnAddress() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		Located(host);
		SelectDestinationActivity des = OpenPicker(host);
		SendTest.Ok(des);
		host.Idle();
		MapView map = Find(des.findViewById(R.id.layout_mapview), MapView.class);
		// at Tiananmen, then at Beijing South: the first lookup times out with the second queued,
		// then both answers come, the first one late
		long lDown = SystemClock.uptimeMillis() - ViewConfiguration.getLongPressTimeout() - 1;
		HeldLongPress(map, map.getMap().getProjection().toScreenLocation(StubPlaces.PLACES[5].location), lDown);
		HeldLongPress(map, map.getMap().getProjection().toScreenLocation(StubPlaces.PLACES[6].location), lDown);
		Thread.sleep(12000);
		host.Idle();
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		host.Return(ShareActivity.class);
		assertEquals("北京市丰台区永外大街车站路12号", CacheFile.GetShareLastSelectedDes(host.mApp).strDesName);
		host.Close();
	}

	/** The phone's fix in Tianjin, with the address and city the app's map resolves for it. */
	private static void Located(AppHost host) {
		MyLocation me = host.mApp.mMyLocation;
		me.WGSPt = new MyGeoPoint(39.1360, 117.2030, 1);
		me.addrStr = HERE;
		me.city = "天津";
	}

	/** The destination picker of a new share. */
	private static SelectDestinationActivity OpenPicker(AppHost host) throws Exception {
		ShareActivity share = SendTest.OpenFromFan(host, 0, ShareActivity.class);
		share.findViewById(R.id.linear_des).performClick();
		return host.Follow(SelectDestinationActivity.class);
	}

	private static <T extends View> T Find(View view, Class<T> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = Find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * A finger held at p since lDown, a time before any answer waiting on the main looper and at
	 * least the long-press timeout ago: only the detector's show-press and long-press run, ahead of
	 * those answers, and the new geocode answer is left waiting too.
	 */
	private static void HeldLongPress(View view, Point p, long lDown) {
		view.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		view.dispatchTouchEvent(MotionEvent.obtain(lDown, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/** A finger held on the top left corner of the view. */
	private static void LongPress(View view) {
		long lDown = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
		view.dispatchTouchEvent(MotionEvent.obtain(lDown, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
