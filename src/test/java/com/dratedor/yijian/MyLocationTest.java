package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.dratedor.yijian.manager.MyTrackManager;
import com.dratedor.yijian.mymap.CoordTransform;
import com.baidu.mapapi.search.poi.PoiResult;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyMapSearchUtility;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.mymap.MyTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

	@Test
	public void myMarkerAndSpeedFollowTheFixesAndTheBannerTheGps() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		View tab = OpenMyLocationTab(host);
		View banner = tab.findViewById(R.id.error_gps_layout);
		assertEquals(View.GONE, banner.getVisibility());

		SetProvider(host, LocationManager.GPS_PROVIDER, false);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(host.mApp.getString(R.string.gps_closed), ((TextView) banner.findViewById(R.id.txt_err_gps)).getText().toString());

		// GPS off: a network fix places me
		SetProvider(host, LocationManager.NETWORK_PROVIDER, true);
		Fix(host, LocationManager.NETWORK_PROVIDER, 39.9087, 116.3975, 0);
		AssertMarkerAt(Map(tab), 39.9087, 116.3975);

		// GPS back on: its fix moves me and sets my speed (10 m/s)
		SetProvider(host, LocationManager.GPS_PROVIDER, true);
		assertEquals(View.GONE, banner.getVisibility());
		Fix(host, LocationManager.GPS_PROVIDER, 39.9070, 116.3990, 10);
		AssertMarkerAt(Map(tab), 39.9070, 116.3990);
		View myInfo = tab.findViewById(R.id.layout_my_info);
		assertEquals("36.0", ((TextView) myInfo.findViewById(R.id.txt_speed)).getText().toString());
		assertEquals(host.mApp.getString(R.string.speed_unit), ((TextView) myInfo.findViewById(R.id.txt_speed_unit)).getText().toString());
		host.Close();
	}

	@Test
	public void myLatestFixIsKeptInTheLocationFile() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		Fix(host, LocationManager.GPS_PROVIDER, 39.9070, 116.3990, 2);
		MyLocation latest = host.mApp.mMyLocationDB.GetLatestPointFromFile(Typedef.CoorType_WGS84);
		assertEquals(39.9070, latest.WGSPt.dGeoPtLat, 1e-6);
		assertEquals(116.3990, latest.WGSPt.dGeoPtLon, 1e-6);
		host.Close();
	}

	@Test
	public void aRecordedTrackKeepsItsPointsAndStopsByButtonOrAtItsEnd() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		View tab = OpenMyLocationTab(host);
		MyTrackManager tracks = host.mApp.mMyTrackManager;
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.record_track);

		AlertDialog popup = OpenTrackPopup(tab);
		((EditText) popup.findViewById(R.id.edit_name)).setText("Walk");
		((SeekBar) popup.findViewById(R.id.seek_recordtime)).setProgress(3);
		popup.findViewById(R.id.btn_start).performClick();
		host.Idle();
		assertFalse(popup.isShowing());
		MyTrack track = tracks.mCurMyTrack;
		assertEquals("Walk", track.name);
		assertEquals(15 * 60 * 1000L, track.endTime.getTime() - track.createTime.getTime());
		assertEquals(View.GONE, tab.findViewById(R.id.btn_record_track).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_stop_record).getVisibility());
		assertNotSame("menu rebuilt after the start", item, item = shadowOf(main).getOptionsMenu().findItem(R.id.record_track));

		Fix(host, LocationManager.GPS_PROVIDER, 39.9070, 116.3990, 2);
		Fix(host, LocationManager.GPS_PROVIDER, 39.9080, 116.3990, 2);
		List<MyLocation> points = new ArrayList<MyLocation>();
		host.mApp.mMyLocationDB.GetMyLocationPtListForTrack(track.createTime, track.endTime, points, 1, track.id);
		assertEquals(2, points.size());
		assertEquals(39.9080, points.get(1).WGSPt.dGeoPtLat, 1e-6);

		// extend: no screen reached offers it on a running track (the other version's time bar
		// did), so a fresh popup, as the tab builds with its view, is shown over the running track
		new CreateMyTrackPopup(main).Show();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_start).performClick();
		host.Idle();
		assertEquals(60 * 60 * 1000L, tracks.mCurMyTrack.endTime.getTime() - track.createTime.getTime());

		tab.findViewById(R.id.btn_stop_record).performClick();
		host.Idle();
		assertNull(tracks.mCurMyTrack);
		assertFalse(tracks.GetOneMyTrack(track.id).bAlive);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_record_track).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.btn_stop_record).getVisibility());
		assertNotSame("menu rebuilt after the stop", item, shadowOf(main).getOptionsMenu().findItem(R.id.record_track));

		// a track without a time limit, which ends when its end time comes
		popup = OpenTrackPopup(tab);
		SeekBar length = (SeekBar) popup.findViewById(R.id.seek_recordtime);
		length.setProgress(length.getMax());
		assertEquals(host.mApp.getString(R.string.no_time_limit), ((TextView) popup.findViewById(R.id.text_recordtime)).getText().toString());
		popup.findViewById(R.id.btn_start).performClick();
		host.Idle();
		final MyTrack unlimited = tracks.mCurMyTrack;
		assertTrue(unlimited.endTime.getTime() - System.currentTimeMillis() > 1000L * 3600 * 24 * 365);
		unlimited.endTime = new Date(System.currentTimeMillis() - 1000);
		host.WaitFor("the track ends", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mMyTrackManager.mCurMyTrack == null;
			}
		});
		assertFalse(tracks.GetOneMyTrack(unlimited.id).bAlive);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_record_track).getVisibility());
		host.Close();
	}

	@Test
	public void theOlderMyLocationScreenShowsTheRecordingTracksRemainingTime() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		AlertDialog popup = OpenTrackPopup(OpenMyLocationTab(host));
		((EditText) popup.findViewById(R.id.edit_name)).setText("Walk");
		popup.findViewById(R.id.btn_start).performClick();
		host.Idle();
		MyLocationActivity screen = host.Open(MyLocationActivity.class, new Intent());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.track_layout).getVisibility());
		String strTime = ((TextView) screen.findViewById(R.id.text_remaining_time)).getText().toString();
		assertTrue(strTime, strTime.startsWith(screen.getString(R.string.remained_time) + "00:"));
		host.Close();
	}

	@Test
	public void pastTracksAreListedShownOnTheMapAndDeleted() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		View tab = OpenMyLocationTab(host);
		AlertDialog popup = OpenTrackPopup(tab);
		((EditText) popup.findViewById(R.id.edit_name)).setText("Park");
		popup.findViewById(R.id.btn_start).performClick();
		host.Idle();
		for (int i = 0; i < 4; i++)
			Fix(host, LocationManager.GPS_PROVIDER, 39.9070 + i * 0.001, 116.3990, 2);
		tab.findViewById(R.id.btn_stop_record).performClick();
		host.Idle();

		// the phone has a compass: the track screen's map listens to it while open
		SensorManager sensors = (SensorManager) host.mApp.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(host.mMain.get()).clickMenuItem(R.id.record_track);
		TrackActivity screen = host.Follow(TrackActivity.class);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		ListView list = (ListView) screen.findViewById(R.id.list_track);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Park", ((TextView) row.findViewById(R.id.name)).getText().toString());

		row.performClick();
		host.Idle();
		View map = ((ViewGroup) screen.findViewById(R.id.layout_mapview)).getChildAt(0);
		assertEquals(View.VISIBLE, map.findViewById(R.id.track_layout).getVisibility());
		assertEquals(4, ((SeekBar) map.findViewById(R.id.seekbar)).getMax());
		Fix(host, LocationManager.GPS_PROVIDER, 39.9120, 116.3990, 2);
		AssertMarkerAt(Map(map), 39.9120, 116.3990);

		row.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.mApp.getString(R.string.delete), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		host.Idle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(host.mApp.mMyTrackManager.GetMyTracks(true).isEmpty());
		host.Close();
		assertTrue("the closed track screen left the compass on", shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void anAnsweredAddressLookupLeavesTheNextOneItsFullTime() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		MyMapSearchUtility search = new MyMapSearchUtility(host.mApp.mMapManager, host.mApp);
		search.SetOnMySearchUtilityListener(new MyMapSearchUtility.MySearchUtilityListener() {
			public void onReceiveGeocode(MyGeoPoint pt, int error) {
			}

			public void onReceiveReverseGeocode(String strAddr, String strCity, int error, ArrayList<String> tags) {
				answers.add(tags.get(0) + " " + error + " " + strAddr);
			}

			public void onReceiveSuggestionResult(ArrayList<MySuggestionInfo> suggestions, int error) {
			}

			public void onReceivePoiResult(PoiResult result) {
			}

			public void onReceivePoiResult(ArrayList<MyPoiInfo> pois, int error) {
			}
		});
		search.reverseGeocode(new MyGeoPoint(39.9087, 116.3975, 1), new ArrayList<String>(Arrays.asList("me")));
		search.reverseGeocode(new MyGeoPoint(39.8649, 116.3788, 1), new ArrayList<String>(Arrays.asList("station")));
		Thread.sleep(5000);
		while (answers.isEmpty()) // the first answer comes; the second lookup goes out 5 s after the first
			shadowOf(Looper.getMainLooper()).runOneTask();
		Thread.sleep(5500); // past the first lookup's 10 s timeout, within the second's
		host.Idle();
		assertEquals(Arrays.asList("me 0 北京市东城区东长安街", "station 0 北京市丰台区永外大街车站路12号"), answers);
		search.destroy();
		host.Close();
	}

	static AlertDialog OpenTrackPopup(View tab) {
		tab.findViewById(R.id.btn_record_track).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.isShowing());
		return popup;
	}

	/** Tab 1 of the main screen: the my-location fragment's view, its map loaded. */
	static View OpenMyLocationTab(AppHost host) throws Exception {
		host.mMain.get().findViewById(R.id.tab_rb_2).performClick();
		host.Idle();
		for (Fragment fragment : host.mMain.get().getSupportFragmentManager().getFragments())
			if (fragment instanceof MyLocationFragment)
				return fragment.getView();
		throw new AssertionError("no my-location tab");
	}

	static BaiduMap Map(View screen) {
		return ((MapView) ((ViewGroup) screen.findViewById(R.id.bd_map)).getChildAt(0)).getMap();
	}

	static void SetProvider(AppHost host, String strProvider, boolean bEnabled) throws Exception {
		LocationManager lm = (LocationManager) host.mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(strProvider, bEnabled);
		host.Idle();
	}

	/** A fix from the provider at a WGS-84 point, speed in m/s. */
	static void Fix(AppHost host, String strProvider, double lat, double lon, float speed) throws Exception {
		Location loc = new Location(strProvider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(30);
		loc.setSpeed(speed);
		loc.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) host.mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		host.Idle();
	}

	/** My location dot is on the map's coordinates of the WGS-84 point. */
	static void AssertMarkerAt(BaiduMap map, double lat, double lon) {
		MyGeoPoint bd = new MyGeoPoint(4);
		CoordTransform.convertGeoPt(new MyGeoPoint(lat, lon, 1), bd);
		MyLocationData data = map.getLocationData();
		assertNotNull("my location on the map", data);
		assertEquals(bd.dGeoPtLat, data.latitude, 1e-4);
		assertEquals(bd.dGeoPtLon, data.longitude, 1e-4);
	}
}
