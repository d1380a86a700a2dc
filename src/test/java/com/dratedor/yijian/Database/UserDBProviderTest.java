package com.dratedor.yijian.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dratedor.yijian.MainApplication;
import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Users go through MyContentResolver into MyContentProvider's database and come back; a limit
 * rides on the order clause; web users (type 0) stay out of GetUsers without bContainWebUser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class UserDBProviderTest {

	@Test
	public void usersRoundTripThroughTheProvider() {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MyContentProvider.class, MyContentResolver.AUTHORITY);
		MyContentResolver resolver = new MyContentResolver(app);
		UserDB userDB = new UserDB(resolver);

		User ann = new User();
		ann.mUserID = "42";
		ann.mUserNickName = "Ann";
		ann.mShareID = "s1";
		ann.mUnReadChatMsgNum = 2;
		ann.mUserType = 1;
		assertEquals(0, userDB.AddOneUser(ann));
		User bob = new User();
		bob.mUserID = "43";
		bob.mUserNickName = "Bob";
		assertEquals(0, userDB.AddOneUser(bob));

		User back = new User();
		assertEquals(0, userDB.GetUserFromID("42", back));
		assertEquals("Ann", back.mUserNickName);
		assertEquals("s1", back.mShareID);
		assertNull(back.mRequestID);
		assertEquals(1, userDB.GetUserCountWithActivatedShares());
		Map<String, Integer> unread = new HashMap<String, Integer>();
		assertEquals(1, userDB.GetHasUnReadMsgUserMap(unread));
		assertEquals(2, (int) unread.get("42"));

		back.mUserNickName = "Anne";
		assertEquals(0, userDB.UpdateOneUser(back, false));
		assertEquals("Anne", userDB.GetUserNickName("42"));

		Cursor cursor = resolver.query(UserDB.TABLE_NAME, null, null, null, null, null,
				UserDB.KEY_ROWID + " DESC", "limit 1 offset 0");
		assertEquals(1, cursor.getCount());
		cursor.moveToNext();
		assertEquals("43", cursor.getString(cursor.getColumnIndex(UserDB.KEY_USERID)));
		cursor.close();

		Cursor users = userDB.GetUsers(UserManager.GET_USER_TYPE.ALL, false);
		assertEquals(1, users.getCount());
		users.close();

		assertEquals(0, userDB.DeleteOneUser("42"));
		assertFalse(userDB.isUserExist("42"));
		assertTrue(userDB.isUserExist("43"));
		assertEquals(MyDBAdapter.ERR_RECORD_NO_EXIST, userDB.GetUserFromID("42", new User()));
	}
}
