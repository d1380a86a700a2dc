package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dratedor.yijian.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MyLocalAccount keeps the account name and password AES-encrypted in its preferences and reads
 * them back.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocalAccountTest {

	@Test
	public void accountIsStoredEncryptedAndReadBack() {
		Context context = RuntimeEnvironment.getApplication();
		User user = new User();
		user.mUserID = "7";
		user.mUserName = "temp_7";
		user.mPassword = "secret";
		user.mUserNickName = "Bo";
		user.mAccessToken = "token7";
		MyLocalAccount.SaveAccountInfo(context, user);

		String stored = context.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE)
				.getString("user:password", "");
		assertFalse(stored.isEmpty());
		assertFalse(stored.contains("secret"));

		User back = new User();
		assertTrue(new MyLocalAccount().GetAccountInfo(context, back, null));
		assertEquals("7", back.mUserID);
		assertEquals("temp_7", back.mUserName);
		assertEquals("secret", back.mPassword);
		assertEquals("Bo", back.mUserNickName);
		assertEquals("token7", back.mAccessToken);
	}

	@Test
	public void accountWithNoNicknameComesBackFromTheBackupFile() {
		User user = new User();
		user.mUserID = "8";
		user.mUserName = "temp_8";
		user.mPassword = "secret";
		user.mUserNickName = "";
		new MyLocalAccount().SaveAccountInBak(user);

		// no preferences, as after a reinstall: the account is read from the backup file
		User back = new User();
		assertTrue(new MyLocalAccount().GetAccountInfo(RuntimeEnvironment.getApplication(), back, null));
		assertEquals("8", back.mUserID);
		assertEquals("temp_8", back.mUserName);
		assertEquals("", back.mUserNickName);
		assertEquals("secret", back.mPassword);
	}
}
