package com.dratedor.yijian.server;

import static org.junit.Assert.assertEquals;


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
}
