package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.SocketClient;

@RunWith(RobolectricTestRunner.class)
public class ShareHistoryTest {

	@Test
	public void runningShareShowsItsTimeAndFollowersAndIsProlongedModifiedAndDetailed() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String strHal = LocalServer.TempToken("Hal");
		final Share share = Shared(host, strHal);
		Shared(host, LocalServer.TempToken("Ida"));
		((RadioButton) host.mMain.get().findViewById(R.id.tab_rb_4)).setChecked(true);
		host.Idle();
		View row = Row(host, "Hal");
		assertEquals("00:59", ((TextView) row.findViewById(R.id.text_remaining_time)).getText().toString());
		assertEquals(String.format(host.mApp.getString(R.string.follower), "Hal"), ((TextView) row.findViewById(R.id.text_online_state)).getText().toString());

		Choose(host, row, ShareHistoryFragment.SHARE_ADD_TIME);
		host.WaitFor("15 minutes more", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Fetch(share.mShareID, strHal).mExpireTime == 75;
			}
		});
		assertEquals("01:14", ((TextView) Row(host, "Hal").findViewById(R.id.text_remaining_time)).getText().toString());

		Choose(host, Row(host, "Hal"), ShareHistoryFragment.MODIFY_SHARE);
		ModifyActivity modify = host.Follow(ModifyActivity.class);
		((SeekBar) modify.findViewById(R.id.seek_sharetime)).setProgress(9);
		modify.findViewById(R.id.btn_des).performClick();
		modify = ReceiveTest.Destination(host, ModifyActivity.class, "天津之眼");
		shadowOf(modify).clickMenuItem(R.id.action_OK);
		host.Return(MainActivity.class);
		host.WaitFor("the share modified", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "天津之眼".equals(Fetch(share.mShareID, strHal).mDestName);
			}
		});
		// the chosen 90 minutes are left
		Share modified = Fetch(share.mShareID, strHal);
		long lLeft = modified.mExpireAt - System.currentTimeMillis();
		assertTrue(lLeft > 89 * 60000L && lLeft < 91 * 60000L);

		Choose(host, Row(host, "Hal"), ShareHistoryFragment.SHARE_DETAIL);
		AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.mApp.getString(R.string.share_time) + modified.mExpireTime + host.mApp.getString(R.string.minute), ((TextView) detail.findViewById(R.id.text_share_time)).getText().toString());
		assertTrue(detail.findViewById(R.id.linear_des).isShown());
		assertEquals("天津之眼", ((TextView) detail.findViewById(R.id.txtview_dest)).getText().toString());
		assertTrue(ReceiveTest.Shows(detail.findViewById(R.id.list_friends_in), "Hal"));
		detail.findViewById(R.id.btn_close).performClick();
		host.Idle();
		// the same popup shows Ida's share, which has no destination
		Choose(host, Row(host, "Ida"), ShareHistoryFragment.SHARE_DETAIL);
		assertEquals(View.GONE, detail.findViewById(R.id.linear_des).getVisibility());
		host.Close();
	}

	@Test
	public void stoppedSharesAreDeletedFromTheHistoryOrSentAgain() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		final String strJo = LocalServer.TempToken("Jo");
		final Share jos = Shared(host, strJo);
		String strKay = LocalServer.TempToken("Kay");
		final Share kays = Shared(host, strKay);
		BlockingQueue<Object[]> kayEvents = new LinkedBlockingQueue<Object[]>();
		SocketClient kay = LocalServer.Phone(strKay, kayEvents);
		ReceiveTest.Next(kayEvents, "onTimeDiffWithServer");
		((RadioButton) host.mMain.get().findViewById(R.id.tab_rb_4)).setChecked(true);
		host.Idle();

		Choose(host, Row(host, "Jo"), ShareHistoryFragment.STOP_SHARE);
		Choose(host, Row(host, "Kay"), ShareHistoryFragment.STOP_SHARE);
		host.WaitFor("both shares stopped", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mItemsMgr.GetShareFromShareID(jos.mShareID).bHistory && host.mApp.mItemsMgr.GetShareFromShareID(kays.mShareID).bHistory;
			}
		});
		assertEquals(ServerApiError.mShareNotFound, new ShareAPI(CacheFile.GetServiceAdress(), 0).Detail(jos.mShareID, strJo, new Share()));
		assertEquals(host.mApp.getString(R.string.outdate), ((TextView) Row(host, "Jo").findViewById(R.id.text_state)).getText().toString());

		Choose(host, Row(host, "Kay"), ShareHistoryFragment.RESEND_SHARE);
		ShareActivity resend = host.Follow(ShareActivity.class);
		shadowOf(resend).clickMenuItem(R.id.action_OK);
		synchronized (host.mServer.mBackend) {
			// while the server is slow to answer, Ann looks at Jo's stopped share
			host.Return(MainActivity.class);
			Choose(host, Row(host, "Jo"), ShareHistoryFragment.SHARE_DETAIL);
		}
		Share again = (Share) ReceiveTest.Next(kayEvents, "onReceiveShare")[0];
		assertEquals(host.mApp.mAccount.mUserID, again.mUser.mUserID);
		host.WaitFor("the resent share in the list instead of the stopped one", new Callable<Boolean>() {
			public Boolean call() {
				return host.mApp.mItemsMgr.GetShareFromShareID(kays.mShareID) == null;
			}
		});
		assertTrue(host.mApp.mItemsMgr.GetShareFromShareID(jos.mShareID).bHistory);

		Choose(host, Row(host, "Jo"), ShareHistoryFragment.DELETE_SHARE);
		assertNull(host.mApp.mItemsMgr.GetShareFromShareID(jos.mShareID));
		assertFalse(host.mApp.mItemsMgr.GetShareFromShareID(again.mShareID).bHistory);
		kay.Stop();
		host.Close();
	}

	@Test
	public void shareSentToTwoFriendsAndAcceptedIsProlongedModifiedDetailedAndStopped() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		FriendsTest.SetMyPosition(39.1270, 117.2000);
		FriendsTest.OtherPhone[] phones = { new FriendsTest.OtherPhone(host, "Hal", false), new FriendsTest.OtherPhone(host, "Ida", false) };
		for (FriendsTest.OtherPhone phone : phones) {
			SendTest.Befriend(host, phone.mUser.mAccessToken, phone.mUser.mUserNickName);
			phone.GoOnline();
		}
		ShareActivity send = SendTest.OpenFromFan(host, 0, ShareActivity.class);
		send.findViewById(R.id.linear_add_friend).performClick();
		SelectFriendsActivity friends = host.Follow(SelectFriendsActivity.class);
		SendTest.ClickRow((ListView) friends.findViewById(R.id.list_friends), 0);
		SendTest.ClickRow((ListView) friends.findViewById(R.id.list_friends), 1);
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		SendTest.Ok(host.Return(ShareActivity.class));
		host.Return(MainActivity.class);
		String strId = null;
		for (FriendsTest.OtherPhone phone : phones) {
			strId = ((Share) SendTest.Next(host, phone.mEvents, "onReceiveShare")).mShareID;
			assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Accept(strId, phone.mUser.mAccessToken, new Request()));
		}
		// my position, as it changes, reaches both followers: each second a fix 330 m on and a minute later on the
		// phone's clock (the locator takes a fix a minute; the app sends no network fix within 200 m of the last)
		final double[] lat = { 39.1270 };
		final long[] next = { 0 };
		for (FriendsTest.OtherPhone phone : phones)
			host.WaitFor("my position at " + phone.mUser.mUserNickName, () -> {
				if (System.currentTimeMillis() > next[0]) {
					next[0] = System.currentTimeMillis() + 1000;
					ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
					FriendsTest.SetMyPosition(lat[0] += 0.003, 117.2000);
				}
				return phone.mEvents.removeIf(e -> e[0].equals("onUpdateLocation"));
			});
		final String strShareId = strId;
		final int iMinutes = Fetch(strShareId, phones[0].mUser.mAccessToken).mExpireTime;
		((RadioButton) host.mMain.get().findViewById(R.id.tab_rb_4)).setChecked(true);
		host.Idle();

		Choose(host, Row(host, "Hal"), ShareHistoryFragment.SHARE_ADD_TIME);
		host.WaitFor("15 minutes more, shown", () -> host.mApp.mItemsMgr.GetShareFromShareID(strShareId).mExpireTime == iMinutes + 15
				&& ((TextView) Row(host, "Hal").findViewById(R.id.text_remaining_time)).getText().toString().contains(":"));
		assertEquals(iMinutes + 15, Fetch(strShareId, phones[1].mUser.mAccessToken).mExpireTime);
		Choose(host, Row(host, "Hal"), ShareHistoryFragment.MODIFY_SHARE);
		ModifyActivity modify = host.Follow(ModifyActivity.class);
		((SeekBar) modify.findViewById(R.id.seek_sharetime)).setProgress(9);
		modify.findViewById(R.id.btn_des).performClick();
		shadowOf(ReceiveTest.Destination(host, ModifyActivity.class, "天津之眼")).clickMenuItem(R.id.action_OK);
		host.Return(MainActivity.class);
		host.WaitFor("the share modified", () -> "天津之眼".equals(Fetch(strShareId, phones[0].mUser.mAccessToken).mDestName));
		long lLeft = Fetch(strShareId, phones[1].mUser.mAccessToken).mExpireAt - System.currentTimeMillis();
		assertTrue(lLeft > 89 * 60000L && lLeft < 91 * 60000L);
		Choose(host, Row(host, "Hal"), ShareHistoryFragment.SHARE_DETAIL);
		AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ReceiveTest.Shows(detail.findViewById(R.id.list_friends_in), "Hal") && ReceiveTest.Shows(detail.findViewById(R.id.list_friends_in), "Ida"));
		detail.findViewById(R.id.btn_close).performClick();
		host.Idle();
		Choose(host, Row(host, "Hal"), ShareHistoryFragment.STOP_SHARE);
		for (FriendsTest.OtherPhone phone : phones)
			assertEquals(strShareId, phone.Next("onRequestRemoveShare")[1]);
		host.WaitFor("the share stopped", () -> host.mApp.mItemsMgr.GetShareFromShareID(strShareId).bHistory);
		host.Close();
	}

	/** The friend asks for Ann's position and she accepts: a running share of hers with the friend as its follower. */
	private static Share Shared(AppHost host, String strFriend) throws Exception {
		Request request = ReceiveTest.Ask(strFriend, host);
		AcceptActivity accept = host.Follow(AcceptActivity.class);
		accept.findViewById(R.id.button_ok).performClick();
		ReceiveTest.Finished(host, accept);
		host.Follow(MainActivity.class);
		Request fetched = new Request();
		assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Detail(request.mRequestID, strFriend, fetched));
		return fetched.mShareMap.values().iterator().next();
	}

	/** The share as the server has it. */
	private static Share Fetch(String strShareId, String strToken) throws Exception {
		Share share = new Share();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Detail(strShareId, strToken, share));
		return share;
	}

	/** The row of the history list that names the friend, once it shows. */
	private static View Row(AppHost host, final String strName) throws Exception {
		final ListView list = (ListView) host.mMain.get().findViewById(R.id.listView_detail);
		final View[] row = new View[1];
		host.WaitFor("a row for " + strName, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getChildCount() && row[0] == null; i++)
					if (ReceiveTest.Shows(list.getChildAt(i), strName))
						row[0] = list.getChildAt(i);
				return row[0] != null;
			}
		});
		return row[0];
	}

	/** Long-presses the row and picks the entry from the context menu the app shows. */
	private static void Choose(AppHost host, View row, int iMenuId) throws Exception {
		row.performLongClick();
		host.Idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (((MenuItem) entries.getAdapter().getItem(i)).getItemId() == iMenuId) {
				entries.performItemClick(null, i, i);
				host.Idle();
				return;
			}
		fail("no menu entry " + iMenuId);
	}
}
