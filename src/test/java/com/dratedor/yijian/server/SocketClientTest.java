package com.dratedor.yijian.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dratedor.yijian.AppHost;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.service.IMyLocation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

	@Test
	public void followerReceivesTheSharersLocations() throws Exception {
		LocalServer.Start();
		String strAnn = LocalServer.TempToken("Ann");
		String strBob = LocalServer.TempToken("Bob");
		ShareAPI shareApi = new ShareAPI(CacheFile.GetServiceAdress(), 0);
		Share share = new Share();
		assertEquals(ServerApiError.mOK, shareApi.Create(strAnn, null, false, true, 60, null, null, null, share, null, 8));
		assertEquals(ServerApiError.mOK, shareApi.Accept(share.mShareID, strBob, new Request()));

		BlockingQueue<Object[]> annEvents = new LinkedBlockingQueue<Object[]>();
		BlockingQueue<Object[]> bobEvents = new LinkedBlockingQueue<Object[]>();
		SocketClient ann = LocalServer.Phone(strAnn, annEvents);
		SocketClient bob = LocalServer.Phone(strBob, bobEvents);
		// the server pushes "time" once a session is authenticated
		Next(annEvents, "onTimeDiffWithServer");
		Next(bobEvents, "onTimeDiffWithServer");

		IMyLocation loc = new IMyLocation();
		loc.id = 5;
		loc.lat = 39.9;
		loc.lon = 116.4;
		final BlockingQueue<Long> acks = new LinkedBlockingQueue<Long>();
		ann.LocationUpdate(Collections.singletonList(loc), (errCode, errMsg) -> acks.add(errCode));
		assertEquals(Long.valueOf(ServerApiError.mOK), acks.poll(AppHost.WAIT_MS, TimeUnit.MILLISECONDS));

		Object[] args = Next(bobEvents, "onUpdateLocation");
		assertEquals(share.mUser.mUserID, args[0]);
		assertEquals(116.4, ((List<IMyLocation>) args[1]).get(0).lon, 0);
		ann.Stop();
		bob.Stop();
	}

	@Test
	public void unknownTokenIsRefused() throws Exception {
		LocalServer.Start();
		BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
		SocketClient client = LocalServer.Phone("no-such-token", events);
		Next(events, "onConnect");
		for (int i = 0; i < 100 && client.GetLastError() == 0; i++)
			Thread.sleep(100);
		assertEquals(ServerApiError.mUserNotFound, client.GetLastError());
		client.Stop();
	}

	/** Arguments of the next listener call of that name. */
	private static Object[] Next(BlockingQueue<Object[]> events, String strName) throws InterruptedException {
		for (Object[] e; (e = events.poll(AppHost.WAIT_MS, TimeUnit.MILLISECONDS)) != null; )
			if (e[0].equals(strName))
				return (Object[]) e[1];
		assertNotNull(strName + " not called", null);
		return null;
	}
}
