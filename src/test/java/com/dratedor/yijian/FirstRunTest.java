package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void firstRunCreatesAnAccountAndGoesOnline() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		assertNotNull(host.mApp.mAccount.mAccessToken);
		assertEquals("Ann", new MyLocalAccount().GetNickName(host.mApp));
		RadioGroup tabs = (RadioGroup) host.mMain.get().findViewById(R.id.tabs_rg);
		assertTrue(tabs.isShown());
		assertEquals(R.id.tab_rb_1, tabs.getCheckedRadioButtonId());
		host.Close();
	}

	@Test
	public void emptyNicknameIsRefused() throws Exception {
		AppHost host = AppHost.Launch();
		NicknameActivity nick = host.Follow(NicknameActivity.class);
		nick.findViewById(R.id.btn_nickname_ok).performClick();
		assertEquals(nick.getString(R.string.nickname_hint), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(nick).getNextStartedActivity());
		assertEquals("", new MyLocalAccount().GetNickName(host.mApp));
		host.Close();
	}

	@Test
	public void secondStartUsesTheStoredAccount() throws Exception {
		AppHost first = AppHost.FirstRun("Bob");
		String strUserId = first.mApp.mAccount.mUserID;
		first.Close();

		AppHost second = AppHost.Launch();
		assertNull(shadowOf(second.mMain.get()).getNextStartedActivity());
		second.WaitOnline();
		assertEquals(strUserId, second.mApp.mAccount.mUserID);
		second.Close();
	}
}
