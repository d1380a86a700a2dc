package com.dratedor.yijian.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAPITest {

	@Test
	public void shareIsCreatedFetchedBackAndAccepted() throws Exception {
		LocalServer.Start();
		ShareAPI api = new ShareAPI(CacheFile.GetServiceAdress(), 0);
		String strAnn = LocalServer.TempToken("Ann");
		MyLocation here = new MyLocation();
		here.id = 3;
		here.WGSPt = new MyGeoPoint(39.9, 116.4, 1);
		here.Radius = 20;

		Share share = new Share();
		assertEquals(ServerApiError.mOK, api.Create(strAnn, null, false, true, 30, here, null, "on my way", share, null, 8));
		Share fetched = new Share();
		assertEquals(ServerApiError.mOK, api.Detail(share.mShareID, strAnn, fetched));
		assertEquals("on my way", fetched.mMessage);
		assertEquals("Ann", fetched.mUser.mUserNickName);
		assertEquals(fetched.mCreateTime.getTime() + 30 * 60000L, fetched.mExpireAt);
		assertEquals(116.4, fetched.mCurLocPt.dGeoPtLon, 0);

		Request request = new Request();
		assertEquals(ServerApiError.mOK, api.Accept(share.mShareID, LocalServer.TempToken("Bob"), request));
		assertTrue(request.mShareMap.containsKey(share.mShareID));
		assertEquals(ServerApiError.mOK, api.Query(share.mShareID, strAnn, fetched));
		assertTrue(fetched.mRequestMap.containsKey(request.mRequestID));
	}
}
