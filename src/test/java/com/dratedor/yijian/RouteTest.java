package com.dratedor.yijian;

import static com.dratedor.yijian.MyLocationTest.Fix;
import static com.dratedor.yijian.MyLocationTest.Map;
import static com.dratedor.yijian.MyLocationTest.OpenMyLocationTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.dratedor.yijian.manager.MapRouteCacheManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.StaticLocationAPI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	@Test
	public void aRouteToAPressedPlaceIsShownOnTheTabAndClosed() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		View tab = OpenMyLocationTab(host);
		Fix(host, LocationManager.GPS_PROVIDER, 39.9087, 116.3975, 0);
		View map = tab.findViewById(R.id.bd_map);
		Point p = new Point(map.getWidth() / 2, map.getHeight() / 4);
		LatLng pressed = Map(tab).getProjection().fromScreenLocation(p);
		LongPress(host, map, p);
		assertEquals("北京市东城区东长安街", ((TextView) tab.findViewById(R.id.txt_pt_address)).getText().toString());
		tab.findViewById(R.id.btn_route).performClick();

		SelectRouteActivity select = host.Follow(SelectRouteActivity.class);
		assertEquals(select.getString(R.string.my_location), ((TextView) select.findViewById(R.id.textview_from)).getText().toString());
		assertEquals("北京市东城区东长安街", ((TextView) select.findViewById(R.id.textview_to)).getText().toString());
		Frame(host);
		ExpandableListView lines = (ExpandableListView) select.findViewById(R.id.lst_driving);
		assertEquals(1, lines.getChildCount());
		lines.getChildAt(0).performClick();

		MainActivity main = host.Return(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View sum = tab.findViewById(R.id.layout_route_sum);
		assertEquals(View.VISIBLE, sum.getVisibility());
		assertEquals(main.getString(R.string.my_location), ((TextView) sum.findViewById(R.id.textview_route_from)).getText().toString());
		assertTrue(!main.getSupportActionBar().isShowing());
		LatLng end = host.mApp.mRouteCacheMgr.BaiduGetSelectedDrivingLine().getTerminal().getLocation();
		assertEquals(pressed.latitude, end.latitude, 1e-5);
		assertEquals(pressed.longitude, end.longitude, 1e-5);

		Tap(tab.findViewById(R.id.layout_route_detail));
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(detail.isShowing());
		assertEquals(3, ((ListView) detail.findViewById(R.id.lv_detail)).getAdapter().getCount()); // start, one step, end
		detail.dismiss();

		sum.findViewById(R.id.linear_route_close).performClick();
		host.Idle();
		assertEquals(View.GONE, sum.getVisibility());
		assertTrue(main.getSupportActionBar().isShowing());
		host.Close();
	}

	@Test
	public void anEndPointPickedOnTheMapGivesAWalkingRoute() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		View tab = OpenMyLocationTab(host);
		Fix(host, LocationManager.GPS_PROVIDER, 39.9087, 116.3975, 0);
		shadowOf(host.mMain.get()).clickMenuItem(R.id.action_route);
		SelectRouteActivity select = host.Follow(SelectRouteActivity.class);
		select.findViewById(R.id.textview_to).performClick();
		SelectRouteLocationActivity picker = host.Follow(SelectRouteLocationActivity.class);
		((View) picker.getWindow().getDecorView().findViewById(R.id.text_ok).getParent()).performClick(); // pick on the map
		host.Idle();
		View map = picker.findViewById(R.id.bd_map);
		LongPress(host, map, new Point(map.getWidth() / 2, map.getHeight() / 4));
		assertEquals(picker.getString(R.string.selected) + "北京市东城区东长安街", ((TextView) picker.findViewById(R.id.text_selected_des)).getText().toString());
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		host.Return(SelectRouteActivity.class);
		assertEquals("北京市东城区东长安街", ((TextView) select.findViewById(R.id.textview_to)).getText().toString());
		shadowOf(select).clickMenuItem(R.id.action_walking);
		Frame(host);
		ExpandableListView lines = (ExpandableListView) select.findViewById(R.id.lst_walking);
		assertEquals(1, lines.getChildCount());
		lines.getChildAt(0).performClick();

		host.Return(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(MapRouteCacheManager.RouteType.Type_Walking, host.mApp.mRouteCacheMgr.GetSelectedRouteType());
		assertEquals("北京市东城区东长安街", ((TextView) tab.findViewById(R.id.textview_route_to)).getText().toString());
		host.Close();
	}

	@Test
	public void theEndPickerLeavesOutMyPositionWhenItIsTheStart() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OpenMyLocationTab(host);
		Fix(host, LocationManager.GPS_PROVIDER, 39.9087, 116.3975, 0);
		shadowOf(host.mMain.get()).clickMenuItem(R.id.action_route);
		SelectRouteActivity select = host.Follow(SelectRouteActivity.class);
		select.findViewById(R.id.textview_to).performClick();
		SelectRouteLocationActivity picker = host.Follow(SelectRouteLocationActivity.class);
		View row = picker.findViewById(R.id.linear_curLoc);
		assertEquals(View.GONE, row.getVisibility());
		Fix(host, LocationManager.GPS_PROVIDER, 39.9090, 116.3980, 0);
		TextView search = (TextView) picker.findViewById(R.id.actv_search);
		search.setText("天");
		search.setText("");
		host.Idle();
		assertEquals(View.GONE, row.getVisibility());
		host.Close();
	}

	@Test
	public void aPlaceFromALinkShowsWithMeAndGivesATransitRoute() throws Exception {
		// Bob sends the place 北京南站 (its point in WGS-84, as a phone gives it)
		MyLocation place = new MyLocation();
		place.WGSPt = new MyGeoPoint(1);
		CoordTransform.convertGeoPt(new MyGeoPoint(39.87110, 116.38520, 4), place.WGSPt);
		place.addrStr = "北京南站";
		StaticLocation sent = new StaticLocation();
		ArrayList<String> to = new ArrayList<String>();
		to.add("0");
		assertEquals(ServerApiError.mOK, new StaticLocationAPI(LocalServer.Start().ServiceAddress(), 0)
				.Create(LocalServer.TempToken("Bob"), place, to, true, sent, new HashMap<String, Boolean>(), 8));

		final AppHost host = AppHost.FirstRun("Ann");
		host.ToMain(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dratedor.yijian://app?location_id=" + sent.mStaticLocID)));
		host.WaitFor("the place to open", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(host.mApp).peekNextStartedActivity() != null || shadowOf(host.mMain.get()).peekNextStartedActivity() != null;
			}
		});
		StaticLocationActivity screen = host.Follow(StaticLocationActivity.class);
		Fix(host, LocationManager.GPS_PROVIDER, 39.9087, 116.3975, 0);
		MyLocationTest.AssertMarkerAt(Map(screen.findViewById(R.id.layout_mapview)), 39.9087, 116.3975);
		screen.findViewById(R.id.button_locate).performClick();
		host.Idle();
		assertEquals("北京市东城区东长安街", ((TextView) screen.findViewById(R.id.txt_current_loc)).getText().toString());

		screen.findViewById(R.id.btn_dest).performClick();
		host.Idle();
		assertEquals("北京南站", ((TextView) screen.findViewById(R.id.txt_pt_address)).getText().toString());
		screen.findViewById(R.id.btn_route).performClick();
		SelectRouteActivity select = host.Follow(SelectRouteActivity.class);
		assertEquals("北京南站", ((TextView) select.findViewById(R.id.textview_to)).getText().toString());
		shadowOf(select).clickMenuItem(R.id.action_transit);
		Frame(host);
		ExpandableListView lines = (ExpandableListView) select.findViewById(R.id.lst_transit);
		assertEquals(1, lines.getChildCount());
		assertEquals("直达公交", ((TextView) lines.getChildAt(0).findViewById(R.id.text_line)).getText().toString());
		lines.getChildAt(0).performClick();

		host.Return(StaticLocationActivity.class);
		assertTrue(screen.isFinishing());
		assertEquals(MapRouteCacheManager.RouteType.Type_Transit, host.mApp.mRouteCacheMgr.GetSelectedRouteType());
		host.Follow(MainActivity.class);
		host.Close();
	}

	/** A finger held on the view at p until it counts as a long press. */
	static void LongPress(AppHost host, View view, Point p) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		host.Idle();
	}

	/** A finger down and up on the middle of the view. */
	static void Tap(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lets a frame pass, so lists lay out what their adapters now hold. */
	static void Frame(AppHost host) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		host.Idle();
	}
}
