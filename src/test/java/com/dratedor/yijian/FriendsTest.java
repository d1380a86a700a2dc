package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dratedor.yijian.manager.UserPhotoManager;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.SocketClient;
import com.dratedor.yijian.server.User;
import com.dratedor.yijian.server.UserAPI;
import com.dratedor.yijian.service.IMyLocation;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Test
	public void friendsListShowsFriendsAndFollowsTheirPosition() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		SetMyPosition(39.1270, 117.2000);
		OtherPhone bob = new OtherPhone(host, "Bob", true);
		String strBob = bob.mUser.mUserID;
		// he takes the invite and comes online once his row shows (the list the new friend reloads may
		// otherwise come after the one his coming online reloads, and show him as he was)
		SendTest.Befriend(host, bob.mUser.mAccessToken, "Bob");
		WaitRowView(host, strBob + "_offline");
		bob.GoOnline();
		final TextView online = (TextView) WaitRowView(host, strBob + "_online");
		host.WaitFor("online shown", () -> online.getVisibility() == View.VISIBLE);
		host.WaitFor("his photo", () -> UserPhotoManager.IsUserPhotoExist(host.mApp, strBob));

		// a text from him: unread count and last message
		bob.Say(host.mApp.mAccount.mUserID, "hi");
		final TextView unread = (TextView) WaitRowView(host, strBob + "_newMsg");
		host.WaitFor("unread badge", () -> unread.getVisibility() == View.VISIBLE && unread.getText().toString().equals("1"));
		final TextView lastMsg = (TextView) WaitRowView(host, strBob + "msg");
		host.WaitFor("last message", () -> lastMsg.getText().toString().equals("Bob：hi"));

		// Ann asks Bob for his position from the row's menu; his phone answers with a share
		Share share = bob.SharesWhenAsked();
		final TextView shareState = (TextView) WaitRowView(host, strBob + "_share_exist");
		host.WaitFor("share shown", () -> shareState.getText().toString().equals(host.mApp.getString(R.string.Users_Share_exist)));

		// his phone sends its position at 5 m/s near Tianjin station
		IMyLocation loc = new IMyLocation();
		loc.id = 1;
		loc.lat = 39.1420;
		loc.lon = 117.2160;
		loc.speed = 5;
		loc.radius = 30;
		bob.mSocket.LocationUpdate(Collections.singletonList(loc), null);
		final TextView speed = (TextView) WaitRowView(host, strBob + "_speed");
		host.WaitFor("speed shown", () -> speed.getText().toString().equals("18.0" + host.mApp.getString(R.string.Speed_unit)));
		// the address comes from the map search's reverse geocoding, with the fix's accuracy
		final TextView address = (TextView) WaitRowView(host, strBob + "_curLoc");
		host.WaitFor("address shown", () -> address.getText().toString().equals("天津市河北区新纬路1号"
				+ String.format(host.mApp.getString(R.string.accuracy), 30)));

		// he goes offline: the service's status broadcast greys his row
		bob.GoOffline();
		final TextView offline = (TextView) WaitRowView(host, strBob + "_offline");
		host.WaitFor("offline shown", () -> offline.getVisibility() == View.VISIBLE);
		TextView distance = (TextView) WaitRowView(host, strBob + "_distance");
		assertEquals(View.VISIBLE, distance.getVisibility());
		assertEquals("距我2.2公里", distance.getText().toString());

		host.Close();
	}

	@Test
	public void rowMenuSharesAsksStopsAndDeletes() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		SetMyPosition(39.1270, 117.2000);
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;

		// share my location: the share screen opens for him alone; its OK sends the share, which his phone accepts
		PickMenu(host, strBob, R.string.share_to_friend);
		ShareActivity shareScreen = host.Follow(ShareActivity.class);
		assertEquals(Collections.singletonList(strBob), CacheFile.GetLastSelectedZhiweiFriends(shareScreen, true, host.mApp.mUserMgr));
		shadowOf(shareScreen).clickMenuItem(R.id.action_OK);
		host.Return(MainActivity.class);
		Share myShare = (Share) bob.Next("onReceiveShare")[0];
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Accept(myShare.mShareID, bob.mUser.mAccessToken, new Request()));
		final TextView reqState = (TextView) WaitRowView(host, strBob + "_req_exist");
		host.WaitFor("he follows me", () -> reqState.getText().toString().equals(host.mApp.getString(R.string.Request_exist)));

		// modify my share: the modify screen opens on the share he follows
		PickMenu(host, strBob, R.string.modify_share);
		ModifyActivity modify = host.Follow(ModifyActivity.class);
		assertEquals(myShare.mShareID, modify.getIntent().getStringExtra("shareId"));
		modify.onBackPressed();
		host.Return(MainActivity.class);

		// share a place: the place screen opens for him alone
		PickMenu(host, strBob, R.string.share_static_loc);
		CreateStaticLocationActivity place = host.Follow(CreateStaticLocationActivity.class);
		assertEquals(Collections.singletonList(strBob), CacheFile.GetLastSelectedZhiweiFriends(place, true, host.mApp.mUserMgr));
		place.onBackPressed();
		host.Return(MainActivity.class);

		// ask him to share: his phone accepts, the row shows both ways
		bob.SharesWhenAsked();
		final TextView shareState = (TextView) WaitRowView(host, strBob + "_share_exist");
		host.WaitFor("he shares", () -> shareState.getText().toString().equals(host.mApp.getString(R.string.Users_Share_exist)));

		// stop all: both links end on the server, the row ends as history
		PickMenu(host, strBob, R.string.stop_communication);
		host.WaitFor("history", () -> host.mApp.mUserMgr.GetUserFromID(strBob).mIsHistory);
		bob.Next("onRequestRemoveShare");
		bob.Next("onShareRemoveRequest");
		// the list redraws when its tab shows again
		host.mMain.get().findViewById(R.id.tab_rb_4).performClick();
		host.Idle();
		host.mMain.get().findViewById(R.id.tab_rb_1).performClick();
		host.Idle();
		View row = Row(host, strBob);
		assertEquals(View.GONE, row.findViewById(R.id.progress_wait).getVisibility());
		assertTrue(((TextView) row.findViewById(R.id.txt_if_share_his_loc)).getText().toString().startsWith(host.mApp.getString(R.string.last_share_time)));
		assertTrue(((TextView) row.findViewById(R.id.txt_if_req_my_loc)).getText().toString().startsWith(host.mApp.getString(R.string.last_request_time)));

		// delete friend: gone on the server and here
		PickMenu(host, strBob, R.string.user_delete);
		assertEquals(host.mApp.mAccount.mUserID, bob.Next("onDeleteFriend")[0]);
		host.WaitFor("row gone", () -> ((ListView) host.mMain.get().findViewById(R.id.listView_users)).findViewWithTag(strBob + "_online") == null);
		assertTrue(host.mApp.mUserMgr.GetUserFromID(strBob) == null);

		host.Close();
		bob.GoOffline();
	}

	@Test
	public void stopWithNoParentItemHereEndsAtOnce() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		OtherPhone bob = new OtherPhone(host, "Bob", false);
		bob.BefriendAndGoOnline(host.mApp.mAccount.mUserID);
		String strBob = bob.mUser.mUserID;

		// he shares with Ann; then his share is gone from this phone while his row still names it
		Share share = bob.SharesWhenAsked();
		final TextView shareState = (TextView) WaitRowView(host, strBob + "_share_exist");
		host.WaitFor("he shares", () -> shareState.getText().toString().equals(host.mApp.getString(R.string.Users_Share_exist)));
		host.mApp.mItemsMgr.DeleteOneShareInDB(share.mShareID);
		// stop caring ends at once, with the error, each time
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			PickMenu(host, strBob, R.string.stop_take_care);
			assertEquals(View.GONE, Row(host, strBob).findViewById(R.id.progress_wait).getVisibility());
			assertEquals(String.format(host.mApp.getString(R.string.User_stop_Error), "Bob"), ShadowToast.getTextOfLatestToast());
		}

		// he follows Ann's share; then her share's link to his request is gone here
		PickMenu(host, strBob, R.string.share_to_friend);
		ShareActivity shareScreen = host.Follow(ShareActivity.class);
		shadowOf(shareScreen).clickMenuItem(R.id.action_OK);
		host.Return(MainActivity.class);
		Share myShare = (Share) bob.Next("onReceiveShare")[0];
		Request his = new Request();
		assertEquals(ServerApiError.mOK, new ShareAPI(CacheFile.GetServiceAdress(), 0).Accept(myShare.mShareID, bob.mUser.mAccessToken, his));
		final TextView reqState = (TextView) WaitRowView(host, strBob + "_req_exist");
		host.WaitFor("he follows me", () -> reqState.getText().toString().equals(host.mApp.getString(R.string.Request_exist)));
		host.mApp.mItemsMgr.DeleteOneRequestInDB(his.mRequestID);
		ShadowToast.reset();
		PickMenu(host, strBob, R.string.stop_share);
		assertEquals(View.GONE, Row(host, strBob).findViewById(R.id.progress_wait).getVisibility());
		assertEquals(String.format(host.mApp.getString(R.string.User_stop_Error), "Bob"), ShadowToast.getTextOfLatestToast());

		host.Close();
		bob.GoOffline();
	}

	@Test
	public void friendScreensOfOtherVersionsAreDeclaredOnly() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		for (Class<?> cls : new Class<?>[] { MapActivity.class, UserActivity.class })
			assertNotNull(host.mApp.getPackageManager().getActivityInfo(new ComponentName(host.mApp, cls), 0));
		// the friend's row opens this version's screen
		Row(host, "0").performClick();
		host.Follow(ChatActivity.class);
		host.Close();
	}

	/** The phone's network position, as Android's location service reports it. */
	static void SetMyPosition(double dLat, double dLon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(dLat);
		location.setLongitude(dLon);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
	}

	/** The view with that tag in the friends list, once the list shows it. */
	static View WaitRowView(AppHost host, final String strTag) throws Exception {
		final ListView list = (ListView) host.mMain.get().findViewById(R.id.listView_users);
		host.WaitFor("row view " + strTag, () -> list.findViewWithTag(strTag) != null);
		return list.findViewWithTag(strTag);
	}

	/** The friend's row in the friends list. */
	static View Row(AppHost host, String strUserID) throws Exception {
		ListView list = (ListView) host.mMain.get().findViewById(R.id.listView_users);
		View row = WaitRowView(host, strUserID + "_online");
		while (row.getParent() != list)
			row = (View) row.getParent();
		return row;
	}

	/** Long-presses the friend's row and picks the menu item with that title. */
	static void PickMenu(AppHost host, String strUserID, int iTitle) throws Exception {
		ChatTest.PickLineMenu(host, Row(host, strUserID), iTitle);
	}

	/** Another user's phone running the app: its own account, the app's API classes and socket client. */
	static class OtherPhone {
		final AppHost mHost;
		final User mUser = new User();
		final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<Object[]>();
		SocketClient mSocket;

		OtherPhone(AppHost host, String strNickName, boolean bPhoto) throws Exception {
			mHost = host;
			String strPhoto = null;
			if (bPhoto) {
				File file = File.createTempFile("photo", ".png");
				Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
				bmp.eraseColor(Color.BLUE);
				try (FileOutputStream out = new FileOutputStream(file)) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				strPhoto = file.getAbsolutePath();
			}
			UserAPI api = new UserAPI(CacheFile.GetServiceAdress(), 0);
			assertEquals(ServerApiError.mOK, api.CreateTemp(strNickName, strPhoto, mUser));
			assertEquals(ServerApiError.mOK, api.Auth(mUser.mUserName, mUser.mPassword, false, 1, mUser));
		}

		/** Accepts the invite of strInviterID (as the invite link does) and connects the socket. */
		void BefriendAndGoOnline(String strInviterID) throws Exception {
			assertEquals(ServerApiError.mOK, new FriendShipsAPI(CacheFile.GetServiceAdress())
					.AcceptUserInvite(mUser.mAccessToken, mUser.mUserID, strInviterID));
			GoOnline();
		}

		/** Ann asks him for his position from his row's menu; his phone answers with a share. */
		Share SharesWhenAsked() throws Exception {
			PickMenu(mHost, mUser.mUserID, R.string.request_friend_toshare);
			Request request = (Request) Next("onReceiveRequest")[0];
			Share share = new Share();
			assertEquals(ServerApiError.mOK, new RequestAPI(CacheFile.GetServiceAdress(), 0).Accept(request.mRequestID,
					mUser.mAccessToken, true, 60, null, null, share));
			return share;
		}

		/** Starts his socket client; a connect that never answers is given up and started again, as his app would. */
		void GoOnline() throws Exception {
			for (int iTry = 0; iTry < 3; iTry++) {
				mSocket = LocalServer.Phone(mUser.mAccessToken, mEvents);
				for (long lEnd = System.currentTimeMillis() + 10000; System.currentTimeMillis() < lEnd; Thread.sleep(50)) {
					mHost.Idle();
					if (mHost.mServer.IsOnline(mUser.mUserID))
						return;
				}
				mSocket.Stop();
			}
			fail("friend never online");
		}

		/** Sends a text as his chat screen does, and waits for the server's answer. */
		void Say(String strTo, String strMsg) throws Exception {
			BlockingQueue<Long> ack = new LinkedBlockingQueue<Long>();
			mSocket.ChatSendText(strTo, strMsg, System.currentTimeMillis(), (errCode, errMsg) -> ack.add(errCode));
			assertEquals(Long.valueOf(ServerApiError.mOK), ack.poll(AppHost.WAIT_MS, TimeUnit.MILLISECONDS));
		}

		void GoOffline() throws Exception {
			mSocket.Stop();
			mHost.WaitFor("friend offline", () -> !mHost.mServer.IsOnline(mUser.mUserID));
		}

		/** Arguments of the next listener call of that name that passes the test. */
		Object[] Next(String strName, java.util.function.Predicate<Object[]> test) throws InterruptedException {
			for (Object[] args; (args = Next(strName)) != null; )
				if (test.test(args))
					return args;
			return null;
		}

		/** Arguments of the next listener call of that name. */
		Object[] Next(String strName) throws InterruptedException {
			for (Object[] e; (e = mEvents.poll(AppHost.WAIT_MS, TimeUnit.MILLISECONDS)) != null; )
				if (e[0].equals(strName))
					return (Object[]) e[1];
			assertNotNull(strName + " not called", null);
			return null;
		}
	}
}
