package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dratedor.yijian.manager.ItemsManager;
import com.dratedor.yijian.mymap.MyLocator;

import com.dratedor.yijian.pathbutton.composerLayout;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.service.MainService;
import com.dratedor.yijian.service.PushService;

/**
 * The main screen from the launcher: its tabs and create fan, Back, exit, the banners and
 * reminders of the friends tab, and the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static void Tab(AppHost host, int iIndex) throws Exception {
		((RadioGroup) host.mMain.get().findViewById(R.id.tabs_rg)).getChildAt(iIndex).performClick();
		host.Idle();
	}

	private static String Title(AppHost host) {
		return host.mMain.get().getSupportActionBar().getTitle().toString();
	}

	private static Fragment Shown(AppHost host) {
		Fragment shown = null;
		for (Fragment f : host.mMain.get().getSupportFragmentManager().getFragments())
			if (f != null && f.isAdded() && !f.isHidden() && f.getId() == R.id.tab_content)
				shown = f;
		return shown;
	}

	/** Back from a screen the fan opened: it closes and the main screen resumes. */
	private static void Back(AppHost host) throws Exception {
		host.mTop.get().finish();
		host.mTop.pause().stop().destroy();
		host.mTop = host.mMain;
		host.mMain.resume();
		host.Idle();
	}

	/** The server refuses the login that a network change starts, until the server banner shows. */
	static void LoginRefusedUntilShown(AppHost host, final View banner) throws Exception {
		String strService = System.getProperty("yijian.service");
		System.setProperty("yijian.service", "http://127.0.0.1:" + LocalServer.FreePort());
		try {
			Network(host, false);
			Network(host, true);
			host.WaitFor("the server banner", new Callable<Boolean>() {
				public Boolean call() {
					return banner.getVisibility() == View.VISIBLE;
				}
			});
		} finally {
			System.setProperty("yijian.service", strService);
		}
	}

	private static void Network(AppHost host, boolean bWifi) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(bWifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, bWifi ? State.CONNECTED : State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(bWifi ? wifi : null);
		host.mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.Idle();
	}

	/**
	 * An active share of the user's own (made through ShareAPI with the app's token) that Bob has
	 * accepted; the app takes it in from the socket's "activities" after a network drop. Returns
	 * the share id and Bob's token.
	 */
	private static String[] ActiveShare(final AppHost host) throws Exception {
		String strBob = LocalServer.TempToken("Bob");
		ShareAPI api = new ShareAPI(CacheFile.GetServiceAdress(), 0);
		Share share = new Share();
		assertEquals(ServerApiError.mOK, api.Create(host.mApp.mAccount.mAccessToken, new ArrayList<String>(), true, true, 60,
				null, null, null, share, null, 0));
		assertEquals(ServerApiError.mOK, api.Accept(share.mShareID, strBob, new Request()));
		Network(host, false);
		Network(host, true);
		host.WaitFor("the share in the app", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mItemsMgr.GetCountOfActivatedShares(ItemsManager.GET_ACTIVATED_SHARE_TYPE.GET_SHARE_WITH_REQ, false) == 1;
			}
		});
		Settle(host);
		return new String[] { share.mShareID, strBob };
	}

	/**
	 * Lets the login and resyncs a network change starts run out (PushService restarts its socket
	 * on network back too, and its second "activities" follows the first).
	 */
	private static void Settle(AppHost host) throws Exception {
		final long lSettled = System.currentTimeMillis() + 2000;
		host.WaitFor("the app to settle", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > lSettled;
			}
		});
	}

	/** Lets the data-link reminder's delay pass at once, keeping the delay asked for. */
	static class NowTimer extends Timer {
		long mDelay = -1;

		NowTimer() {
			super(true);
		}

		@Override
		public void schedule(TimerTask task, long lDelay) {
			mDelay = lDelay;
			super.schedule(task, 0);
		}
	}

	/** Turns System.exit into a SecurityException and keeps the status and the toast shown by then. */
	static class ExitTrap extends SecurityManager {
		Integer mStatus;
		CharSequence mToast;

		static ExitTrap Install() {
			ExitTrap trap = new ExitTrap();
			System.setSecurityManager(trap);
			return trap;
		}

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int iStatus) {
			mStatus = iStatus;
			mToast = ShadowToast.getTextOfLatestToast();
			throw new SecurityException("exit " + iStatus);
		}
	}

	@Test
	public void tabsShowTheirScreensTheFanOpensEachCreateScreenAndBackMovesToTheBack() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		assertEquals(main.getString(R.string.friend_location), Title(host));
		assertTrue(Shown(host) instanceof UserFragment);

		Object[][] tabs = { { 1, R.string.my_location, MyLocationFragment.class }, { 3, R.string.history, ShareHistoryFragment.class },
				{ 4, R.string.action_settings, SettingFragment.class }, { 0, R.string.friend_location, UserFragment.class } };
		for (Object[] tab : tabs) {
			Tab(host, (Integer) tab[0]);
			assertEquals(main.getString((Integer) tab[1]), Title(host));
			assertEquals(tab[2], Shown(host).getClass());
		}

		Class<?>[] screens = { ShareActivity.class, SelectFriendsActivity.class, CreateStaticLocationActivity.class, SelectFriendsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			Tab(host, 2);
			composerLayout fan = (composerLayout) main.findViewById(R.id.menu);
			assertTrue(fan.isShow());
			assertEquals(View.VISIBLE, main.findViewById(R.id.view).getVisibility());
			fan.getChildAt(i).performClick();
			Activity screen = host.Follow(screens[i].asSubclass(Activity.class));
			if (i == 1)
				assertFalse(screen.getIntent().getBooleanExtra("SHARE", true));
			if (i == 3)
				assertTrue(screen.getIntent().getBooleanExtra("AddFriend", false));
			Back(host);
			assertFalse(fan.isShow());
			assertTrue(Shown(host) instanceof UserFragment);
		}

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
		host.Close();
	}

	@Test
	public void exitWithNothingActiveStopsTheServicesAndExits() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		Tab(host, 4);
		main.findViewById(R.id.btn_background_recv).performClick();
		assertFalse(MyConfigurationFile.GetIfReceiveMessage(main));
		ExitTrap trap = ExitTrap.Install();
		try {
			main.findViewById(R.id.layout_exit).performClick();
			host.Idle();
			fail("the app did not exit");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(Integer.valueOf(0), trap.mStatus);
		assertTrue(main.isFinishing());
		assertEquals(MainService.class.getName(), shadowOf(host.mApp).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(PushService.getInstance()).isStoppedBySelf());
		host.Close();
	}

	@Test
	public void exitWithAnActiveShareAsksThenRemovesItOnTheServerAndExits() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String[] shareAndBob = ActiveShare(host);
		MainActivity main = host.mMain.get();
		Tab(host, 4);
		main.findViewById(R.id.layout_exit).performClick();
		host.Idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exit_request), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.Idle();
		assertFalse(main.isFinishing());
		assertEquals(1, host.mApp.mItemsMgr.GetAllItems(true, true, ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED).size());

		main.findViewById(R.id.layout_exit).performClick();
		host.Idle();
		ExitTrap trap = ExitTrap.Install();
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.Idle();
			fail("the app did not exit");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(Integer.valueOf(0), trap.mStatus);
		assertTrue(main.isFinishing());
		assertEquals(0, host.mApp.mItemsMgr.GetAllItems(true, true, ItemsManager.GET_ITEMS_TYPE.GET_ACTIVATED).size());
		host.WaitFor("the share removed on the server", new Callable<Boolean>() {
			public Boolean call() {
				return new ShareAPI(CacheFile.GetServiceAdress(), 0).Query(shareAndBob[0], shareAndBob[1], new Share()) == ServerApiError.mShareNotFound;
			}
		});
		host.Close();
	}

	@Test
	public void networkLostAndBackShowsAndHidesTheBanner() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		View banner = main.findViewById(R.id.relative_error);
		assertEquals(View.GONE, banner.getVisibility());
		Network(host, false);
		assertEquals(MainApplication.NetWorkType.NO_NET_WORK, host.mApp.mNetWorkType);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		Network(host, true);
		assertEquals(MainApplication.NetWorkType.WIFI, host.mApp.mNetWorkType);
		assertEquals(View.GONE, banner.getVisibility());
		host.WaitOnline();
		Settle(host);
		host.Close();
	}

	@Test
	public void gpsOffShowsItsBannerThatOpensLocationSettingsAndWifiStateIsKept() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		View banner = main.findViewById(R.id.error_gps_layout);
		LocationManager lm = (LocationManager) host.mApp.getSystemService(Context.LOCATION_SERVICE);
		WifiManager wm = (WifiManager) host.mApp.getSystemService(Context.WIFI_SERVICE);
		System.out.println("GPS " + host.mApp.mGpsStatus + " wifi " + host.mApp.mWifiStatus + " banner " + banner.getVisibility());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.mApp.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		host.Idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(main.getString(R.string.gps_closed), ((TextView) main.findViewById(R.id.txt_err_gps)).getText().toString());
		main.findViewById(R.id.relative_err_gps).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.mApp.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		host.Idle();
		assertEquals(View.GONE, banner.getVisibility());

		wm.setWifiEnabled(false);
		host.mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		host.Idle();
		assertEquals(MyLocator.WifiStatus.CLOSED, host.mApp.mWifiStatus);
		wm.setWifiEnabled(true);
		host.mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		host.Idle();
		assertEquals(MyLocator.WifiStatus.OPENED, host.mApp.mWifiStatus);
		host.Close();
	}

	@Test
	public void loginFailureShowsTheServerBannerWithItsCountdownAndRetry() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		MainActivity main = host.mMain.get();
		View banner = main.findViewById(R.id.errorserver_layout);
		TextView info = (TextView) main.findViewById(R.id.text_retryinfo);
		assertEquals(View.GONE, banner.getVisibility());
		LoginRefusedUntilShown(host, banner);
		assertNull(host.mApp.mAccount.mAccessToken);
		assertEquals(String.format(main.getString(R.string.text_errsrvinfo_with_rety), "30"), info.getText().toString());
		// the window of the screen in front is visible, as Android tells its views (the host does not)
		main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(String.format(main.getString(R.string.text_errsrvinfo_with_rety), "29"), info.getText().toString());
		main.findViewById(R.id.btn_retry).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		host.WaitOnline();
		Settle(host);
		host.Close();
	}

	@Test
	public void wifiDroppingDuringAnActiveShareRemindsOfTheDataLink() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		ActiveShare(host);
		MainActivity main = host.mMain.get();
		NowTimer timer = new NowTimer();
		ReflectionHelpers.setField(ReflectionHelpers.getField(MainService.getInstance(), "dataLinkMgr"), "mTimer", timer);
		Network(host, false);
		assertEquals(5 * 60 * 1000, timer.mDelay);
		final AlertDialog[] remind = new AlertDialog[1];
		host.WaitFor("the reminder", new Callable<Boolean>() {
			public Boolean call() {
				remind[0] = ShadowAlertDialog.getLatestAlertDialog();
				return remind[0] != null && remind[0].isShowing();
			}
		});
		assertEquals(main.getString(R.string.dialog_content), shadowOf(remind[0]).getMessage().toString());
		remind[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.Idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		// in the background the reminder is a notification that opens the settings
		Network(host, true);
		Settle(host);
		host.mMain.pause();
		timer = new NowTimer();
		ReflectionHelpers.setField(ReflectionHelpers.getField(MainService.getInstance(), "dataLinkMgr"), "mTimer", timer);
		Network(host, false);
		final NotificationManager nm = (NotificationManager) host.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		host.WaitFor("the notification", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(1) != null;
			}
		});
		Notification note = shadowOf(nm).getNotification(1);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(note.contentIntent).getSavedIntent().getAction());
		Network(host, true);
		assertNull(shadowOf(nm).getNotification(1));
		host.mMain.resume();
		Settle(host);
		host.Close();
	}

	@Test
	public void aCrashIsLoggedToTheFileAndTheUserToldBeforeTheAppQuits() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		AppHost host = AppHost.FirstRun("Ann");
		ExitTrap trap = ExitTrap.Install();
		try {
			Thread crash = new Thread("crash") {
				public void run() {
					throw new IllegalStateException("boom");
				}
			};
			crash.start();
			crash.join();
		} finally {
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(Integer.valueOf(1), trap.mStatus);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(host.mApp.getString(R.string.app_will_quit_by_exception), trap.mToast);
		// the handler installed last is the :push process's here, as both processes share this JVM
		final File logs = new File(Environment.getExternalStorageDirectory(), "YiJian/log");
		host.WaitFor("the crash in a log file", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (File log : logs.listFiles()) {
					String strLog = new String(Files.readAllBytes(log.toPath()), "UTF-8");
					if (strLog.matches("(?s).*UncaughtExceptionHandler_\\w+: java.lang.IllegalStateException: boom\n.*")
							&& strLog.contains("at com.dratedor.yijian.MainScreenTest"))
						return true;
				}
				return false;
			}
		});
		host.Close();
	}
}
