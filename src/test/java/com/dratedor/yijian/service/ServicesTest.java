package com.dratedor.yijian.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;


import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dratedor.yijian.AcceptActivity;
import com.dratedor.yijian.AppHost;
import com.dratedor.yijian.CacheFile;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.SocketClient;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;

import stubserver.StubServer;

/** MainService and PushService keep the account online and hand the server's events to the app. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Test
	public void shareFromAFriendReachesTheAppInTheBackground() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String strAnn = host.mApp.mAccount.mUserID;
		final User bob = NewUser("Bob");
		new FriendShipsAPI(CacheFile.GetServiceAdress()).AcceptUserInvite(bob.mAccessToken, bob.mUserID, strAnn);
		host.WaitFor("Bob among the friends", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mUserMgr.GetUserFromID(bob.mUserID) != null;
			}
		});
		// Ann leaves the app; Bob shares his position with her
		host.mMain.pause().stop();
		ArrayList<String> to = new ArrayList<String>();
		to.add(strAnn);
		final Share share = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0)
				.Create(bob.mAccessToken, to, false, true, 60, null, null, "come", share, null, 8));

		final NotificationManager nm = (NotificationManager) host.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		host.WaitFor("a notification", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().size() == 1;
			}
		});
		assertEquals(0, host.mApp.mUnProcessItemDB.GetUnprocessedShare(share.mShareID, new Share()));
		assertEquals("Bob", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
		// back in the app, the main screen opens the accept screen for it
		host.mMain.restart().resume();
		AcceptActivity accept = host.Follow(AcceptActivity.class);
		assertFalse(accept.isFinishing());
		host.Close();
	}

	@Test
	public void droppedSocketAuthenticatesAgain() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String strUser = host.mApp.mAccount.mUserID;
		host.mServer.Drop(strUser);
		host.WaitFor("the session to close", new Callable<Boolean>() {
			public Boolean call() {
				return !host.mServer.IsOnline(strUser);
			}
		});
		host.WaitOnline();
		host.Close();
	}

	@Test
	public void bootStartsTheServicesOfASetUpApp() throws Exception {
		AppHost first = AppHost.FirstRun("Ann");
		final String strUser = first.mApp.mAccount.mUserID;
		first.Close();
		assertFalse(first.mServer.IsOnline(strUser));

		final AppHost boot = AppHost.Receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
		boot.WaitFor("MainService bound to PushService", new Callable<Boolean>() {
			public Boolean call() {
				return MainService.getInstance() != null && MainService.getInstance().mPushService != null;
			}
		});
		boot.WaitOnline();
		assertEquals(strUser, boot.mApp.mAccount.mUserID);
		boot.Close();
	}

	@Test
	public void connectivityAndTimeTickRestartAStoppedPushService() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String strUser = host.mApp.mAccount.mUserID;
		Callable<Boolean> offline = new Callable<Boolean>() {
			public Boolean call() {
				return !host.mServer.IsOnline(strUser);
			}
		};
		host.StopPushService();
		host.WaitFor("the session to close", offline);
		host.mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.Idle();
		host.WaitOnline();

		host.StopPushService();
		host.WaitFor("the session to close", offline);
		host.mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.Idle();
		host.WaitOnline();
		host.Close();
	}

	@Test
	public void stoppedSocketStaysClosedUntilRestarted() throws Exception {
		final StubServer server = LocalServer.Start();
		final User user = NewUser("Ann");
		SocketClient client = LocalServer.Phone(user.mAccessToken, new LinkedBlockingQueue<Object[]>());
		Callable<Boolean> online = new Callable<Boolean>() {
			public Boolean call() {
				return server.IsOnline(user.mUserID);
			}
		};
		Wait(online, true);

		client.Stop();
		Wait(online, false);
		// its reconnect timer (1 s first) must not bring it back
		Thread.sleep(2500);
		assertFalse(online.call());

		// PushService.reLoad restarts its client this way
		client.ReStart(user.mAccessToken);
		Wait(online, true);
		client.Stop();
	}

	@Test
	public void socketStoppedWhileConnectingStaysClosed() throws Exception {
		final StubServer server = LocalServer.Start();
		final User user = NewUser("Ann");
		SocketClient client = LocalServer.Phone(user.mAccessToken, new LinkedBlockingQueue<Object[]>());
		// stopped before the connect has completed: the late connection must not go online
		client.Stop();
		Thread.sleep(2500);
		assertFalse(server.IsOnline(user.mUserID));
	}

	/** Another phone's account, made as the app makes its own. */
	private static User NewUser(String strNickName) throws Exception {
		UserAPI userApi = new UserAPI(CacheFile.GetServiceAdress(), 0);
		User user = new User();
		assertEquals(ServerApiError.mOK, userApi.CreateTemp(strNickName, null, user));
		assertEquals(ServerApiError.mOK, userApi.Auth(user.mUserName, user.mPassword, false, 1, user));
		return user;
	}

	private static void Wait(Callable<Boolean> condition, boolean bValue) throws Exception {
		for (long lEnd = System.currentTimeMillis() + AppHost.WAIT_MS; System.currentTimeMillis() < lEnd && condition.call() != bValue; )
			Thread.sleep(50);
		assertEquals(bValue, condition.call());
	}
}
