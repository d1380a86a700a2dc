package com.dratedor.yijian.server;

import static org.junit.Assert.assertEquals;

import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticLocationAPITest {

	@Test
	public void parsesAPlaceAndMapsServerErrors() {
		StaticLocation loc = new StaticLocation();
		int ret = StaticLocationAPI.parseStaticLocation("{\"location_id\":\"7\",\"create_time\":5000,"
				+ "\"lat\":39.9,\"lon\":116.4,\"address\":\"Gate\",\"text\":\"see\"}", 1000, loc);
		assertEquals(ServerApiError.mOK, ret);
		assertEquals("7", loc.mStaticLocID);
		assertEquals(4000, loc.mCreateTime.getTime());
		assertEquals(116.4, loc.mDestPt.dGeoPtLon, 0);

		assertEquals(ServerApiError.mShareNotFound, StaticLocationAPI.parseStaticLocation(
				"{\"errorCode\":\"30001\"}", 0, new StaticLocation()));
		assertEquals(ServerApiError.mInvalidParamter, StaticLocationAPI.parseStaticLocation(
				"{\"location_id\":\"7\"}", 0, new StaticLocation()));
		assertEquals(ServerApiError.mInternalServerError, StaticLocationAPI.parseStaticLocation(null, 0, loc));
	}

	@Test
	public void placeSentToTheServerIsFetchedBackAndDeleted() throws Exception {
		StaticLocationAPI api = new StaticLocationAPI(LocalServer.Start().ServiceAddress(), 0);
		String strToken = LocalServer.TempToken("Ann");
		MyLocation here = new MyLocation();
		here.WGSPt = new MyGeoPoint(39.9, 116.4, 1);
		here.addrStr = "North Gate";

		StaticLocation created = new StaticLocation();
		HashMap<String, Boolean> sendStatus = new HashMap<String, Boolean>();
		ArrayList<String> to = new ArrayList<String>();
		to.add("0");
		assertEquals(ServerApiError.mOK, api.Create(strToken, here, to, true, created, sendStatus, 8));
		assertEquals(Boolean.FALSE, sendStatus.get("0"));
		assertEquals("Ann", created.mUser.mUserNickName);

		StaticLocation fetched = new StaticLocation();
		assertEquals(ServerApiError.mOK, api.Detail(created.mStaticLocID, strToken, fetched));
		assertEquals("North Gate", fetched.mDestName);
		assertEquals(116.4, fetched.mDestPt.dGeoPtLon, 0);
		assertEquals(created.mCreateTime, fetched.mCreateTime);

		assertEquals(ServerApiError.mForbidden, api.Delete(created.mStaticLocID, LocalServer.TempToken("Bob"), new StaticLocation()));
		StaticLocation deleted = new StaticLocation();
		assertEquals(ServerApiError.mOK, api.Delete(created.mStaticLocID, strToken, deleted));
		assertEquals(created.mStaticLocID, deleted.mStaticLocID);
		assertEquals(ServerApiError.mShareNotFound, api.Query(created.mStaticLocID, strToken, new StaticLocation()));
	}
}
