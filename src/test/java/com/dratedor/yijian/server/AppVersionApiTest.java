package com.dratedor.yijian.server;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppVersionApiTest {

	@Test
	public void newReleaseIsOfferedWithItsApk() throws Exception {
		// a server of its own: the release it is told about would ask the other tests' apps to upgrade
		StubServer server = StubServer.Start("127.0.0.1", LocalServer.FreePort(), LocalServer.FreePort());
		byte[] apk = "new release".getBytes("UTF-8");
		server.mBackend.SetAppVersion(42, "4.2", "Faster maps", apk, 40);

		AppVersion ver = new AppVersion();
		assertEquals(ServerApiError.mOK, new AppVersionApi(server.ServiceAddress(), 0).Query(ver));
		assertEquals(42, ver.versionCode);
		assertEquals("4.2", ver.versionName);
		assertEquals(40, ver.forceUpgradeBefore);

		// the APK behind version_url has the SHA-1 the app checks (UpdatePopup.IsWanted)
		InputStream in = new URL(ver.url).openStream();
		byte[] got = new byte[apk.length];
		assertEquals(apk.length, in.read(got));
		in.close();
		assertEquals(ver.fileSHA1, String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA").digest(got))));
		server.Stop();
	}
}
