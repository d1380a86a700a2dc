package com.dratedor.yijian.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dratedor.yijian.CacheFile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAPITest {

	@Test
	public void temporaryAccountIsCreatedAndAuthenticated() throws Exception {
		LocalServer.Start();
		UserAPI api = new UserAPI(CacheFile.GetServiceAdress(), 0);
		User me = new User();
		assertEquals(ServerApiError.mOK, api.CreateTemp("Ann", null, me));
		assertNotNull(me.mUserID);
		assertEquals(ServerApiError.mOK, api.Auth(me.mUserName, me.mPassword, false, 1, me));
		assertNotNull(me.mAccessToken);

		User service = new User();
		assertEquals(ServerApiError.mOK, api.GetUser("0", me.mAccessToken, service));
		assertEquals("0", service.mUserID);
	}

	@Test
	public void wrongPasswordAndUnknownUserGiveTheAppsCodes() throws Exception {
		LocalServer.Start();
		UserAPI api = new UserAPI(CacheFile.GetServiceAdress(), 0);
		User me = new User();
		assertEquals(ServerApiError.mOK, api.CreateTemp("Ann", null, me));
		assertEquals(ServerApiError.mInvalidUserOrPassword, api.Auth(me.mUserName, "wrong", false, 1, new User()));
		assertEquals(ServerApiError.mUserNotFound, api.Auth("nobody", "x", false, 1, new User()));
	}

	@Test
	public void uploadedPhotoIsServedAtTheProfilePath() throws Exception {
		LocalServer.Start();
		UserAPI api = new UserAPI(CacheFile.GetServiceAdress(), 0);
		File photo = File.createTempFile("photo", ".png");
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
		Files.write(photo.toPath(), bytes);
		User me = new User();
		assertEquals(ServerApiError.mOK, api.CreateTemp("Ann", photo.getPath(), me));
		assertEquals(ServerApiError.mOK, api.Auth(me.mUserName, me.mPassword, false, 1, me));

		assertEquals(ServerApiError.mOK, api.Update(me.mAccessToken, "Anna", photo.getPath(), me));
		assertEquals("Anna", me.mUserNickName);
		InputStream in = new URL(me.mProfileImagePath).openStream();
		byte[] got = new byte[bytes.length];
		assertEquals(bytes.length, in.read(got));
		in.close();
		assertArrayEquals(bytes, got);
	}
}
