package com.dratedor.yijian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.dratedor.yijian.server.LocalServer;

import stubserver.StubServer;

/**
 * VersionManager and UpdatePopup offer or force the server's newer release; StatisticsApi tells the
 * server about the device and the upgrade. Each test has a server of its own: a release it offers
 * would reach the other tests' apps.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

	@Test
	public void newerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
		final StubServer server = StubServer.Start("127.0.0.1", LocalServer.FreePort(), LocalServer.FreePort());
		// an APK whose SHA-1 starts with 0: its hex digest must keep the leading zero
		byte[] apk = null;
		for (int i = 0; apk == null || (MessageDigest.getInstance("SHA").digest(apk)[0] & 0xf0) != 0; i++)
			apk = ("release " + i).getBytes("UTF-8");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		final AppHost host = AppHost.FirstRun("Ann", server);
		server.mBackend.SetAppVersion(2, "2.0", "Faster maps", apk, 0);
		// a day later Ann comes back to the app: the main screen checks the version (once a day)
		CacheFile.SetUpdateTime(host.mApp, System.currentTimeMillis() - 24 * 3600 * 1000 - 1);
		host.mMain.pause().stop().restart().resume();
		final AlertDialog popup = WaitForDialog(host);
		assertEquals("2.0", ((TextView) popup.findViewById(R.id.app_version)).getText().toString());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.btn_close).getVisibility());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.btn_never).getVisibility());

		popup.findViewById(R.id.btn_update_user).performClick();
		host.WaitFor("the installer", new Callable<Boolean>() {
			public Boolean call() {
				Intent intent = shadowOf(host.mMain.get()).peekNextStartedActivity();
				return intent != null && Intent.ACTION_VIEW.equals(intent.getAction());
			}
		});
		Intent install = shadowOf(host.mMain.get()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the installer reads the package that was checked
		byte[] read = new byte[apk.length];
		new DataInputStream(host.mApp.getContentResolver().openInputStream(install.getData())).readFully(read);
		assertArrayEquals(apk, read);
		host.WaitFor("the download counted", new Callable<Boolean>() {
			public Boolean call() {
				return server.mBackend.Downloads() == 1;
			}
		});
		host.Close();
		server.Stop();
	}

	@Test
	public void forcedUpgradeBlocksTheApp() throws Exception {
		StubServer server = StubServer.Start("127.0.0.1", LocalServer.FreePort(), LocalServer.FreePort());
		final AppHost host = AppHost.FirstRun("Ann", server);
		// Ann is on the about screen (settings tab) when the release that must be installed comes out
		((android.widget.RadioButton) host.mMain.get().findViewById(R.id.tab_rb_5)).performClick();
		host.Idle();
		host.mMain.get().findViewById(R.id.layout_about).performClick();
		final AboutActivity about = host.Follow(AboutActivity.class);
		server.mBackend.SetAppVersion(2, "2.0", "Must have", "release".getBytes("UTF-8"), 1);

		// the socket's next auth answers 601
		server.Drop(host.mApp.mAccount.mUserID);
		host.WaitFor("the about screen to give way", new Callable<Boolean>() {
			public Boolean call() {
				return about.isFinishing();
			}
		});
		assertTrue(CacheFile.GetIfForceUpdate(host.mApp));
		MainActivity main = host.Follow(MainActivity.class);
		AlertDialog popup = WaitForDialog(host);
		assertEquals(View.GONE, popup.findViewById(R.id.btn_close).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.linear_user).getVisibility());
		assertFalse(main.isFinishing());
		host.Close();
		server.Stop();
	}

	@Test
	public void deviceStatisticsAreUploadedOnce() throws Exception {
		StubServer server = StubServer.Start("127.0.0.1", LocalServer.FreePort(), LocalServer.FreePort());
		final AppHost host = AppHost.FirstRun("Ann", server);
		host.mMain.pause().stop().restart().resume();
		final StubServer s = server;
		host.WaitFor("the device uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return s.mBackend.Devices().size() == 1 && !CacheFile.GetIfUploadStatistics(host.mApp);
			}
		});
		Map<String, String> device = server.mBackend.Devices().get(0);
		assertEquals(Build.MODEL, device.get("model"));
		assertEquals(Build.VERSION.RELEASE, device.get("os_version"));
		assertEquals(host.mApp.mAccount.mAccessToken, device.get("access_token"));

		host.mMain.pause().stop().restart().resume();
		host.Idle();
		Thread.sleep(500);
		assertEquals(1, server.mBackend.Devices().size());
		host.Close();
		server.Stop();
	}

	private static AlertDialog WaitForDialog(AppHost host) throws Exception {
		host.WaitFor("the upgrade dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.app_version) != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
