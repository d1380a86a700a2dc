package com.dratedor.yijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dratedor.yijian.pathbutton.composerLayout;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.SocketClient;
import com.dratedor.yijian.server.UserInfo;
import com.dratedor.yijian.manager.UserManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

	@Test
	public void shareMyPosition() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		String strBobToken = LocalServer.TempToken("Bob");
		final String strBob = Befriend(host, strBobToken, "Bob");
		BlockingQueue<Object[]> bob = Online(host, strBobToken);

		ShareActivity share = OpenFromFan(host, 0, ShareActivity.class);
		share.findViewById(R.id.linear_add_friend).performClick();
		SelectFriendsActivity friends = host.Follow(SelectFriendsActivity.class);
		ClickRow((ListView) friends.findViewById(R.id.list_friends), 0);
		((EditText) friends.findViewById(R.id.share_edit_search_friend)).setText("13800138000");
		friends.findViewById(R.id.btn_add).performClick();
		ListView apps = (ListView) friends.findViewById(R.id.share_list_send_apps);
		ClickRow(apps, apps.getCount() - 1);
		assertEquals("3", ((TextView) friends.findViewById(R.id.selected_friends_count)).getText().toString());
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		share = host.Return(ShareActivity.class);

		share.findViewById(R.id.linear_des).performClick();
		SelectDestinationActivity des = host.Follow(SelectDestinationActivity.class);
		((EditText) des.findViewById(R.id.actv_search)).setText("天津站");
		des.findViewById(R.id.btn_search).performClick();
		host.Idle();
		ClickRow((ListView) des.findViewById(R.id.list_destinations), 0);
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		share = host.Return(ShareActivity.class);

		share.findViewById(R.id.linear_chat).performClick();
		LeaveMessageActivity msg = host.Follow(LeaveMessageActivity.class);
		((EditText) msg.findViewById(R.id.edit_message)).setText("On my way");
		msg.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		share = host.Return(ShareActivity.class);
		((SeekBar) share.findViewById(R.id.seek_sharetime)).setProgress(9);
		assertEquals("Bob;复制到剪贴板;13800138000;", Text(share, R.id.text_selectedfriends));
		assertEquals(share.getString(R.string.show_des) + "天津站", Text(share, R.id.btn_des));

		Ok(share);
		MainActivity main = host.Return(MainActivity.class);
		// Bob is online: the server hands him the share, then the number gets an SMS and the link goes to the clipboard
		Share sent = (Share) Next(host, bob, "onReceiveShare");
		assertEquals("On my way", sent.mMessage);
		assertEquals("天津站", sent.mDestName);
		assertEquals(90, sent.mExpireTime);
		String strWho = String.format(main.getString(R.string.who_i_am), "Ann");
		AssertRowsDone(host, 3);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals(strWho + sent.text, sms.getText());
		assertEquals(strWho + CacheFile.GetWebClientAddress() + sent.mUrl,
				((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		assertNotNull(host.mApp.mItemsMgr.GetShareFromShareID(sent.mShareID));
		((RadioGroup) main.findViewById(R.id.tabs_rg)).getChildAt(3).performClick();
		host.Idle();
		assertEquals(1, ((ListView) main.findViewById(R.id.listView_detail)).getAdapter().getCount());
		host.Close();
	}

	/** Another user befriends the app's user by accepting its invite; the app then lists the friend. */
	private static String Befriend(final AppHost host, String strToken, final String strNick) throws Exception {
		new FriendShipsAPI(host.mServer.ServiceAddress()).AcceptUserInvite(strToken, null, host.mApp.mAccount.mUserID);
		final String[] id = new String[1];
		host.WaitFor(strNick + " in the friends list", new Callable<Boolean>() {
			public Boolean call() {
				for (UserInfo user : host.mApp.mUserMgr.GetUsers(UserManager.GET_USER_TYPE.ALL, true))
					if (strNick.equals(user.user.mUserNickName))
						id[0] = user.user.mUserID;
				return id[0] != null;
			}
		});
		return id[0];
	}

	/** Another phone running the app: the user's socket, its events as {listener method, first argument}. */
	private static BlockingQueue<Object[]> Online(AppHost host, String strToken) throws Exception {
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
		SocketClient client = new SocketClient(host.mServer.ServiceAddress(), new LogPrinter(host.mApp, 0));
		client.Start(strToken, (SocketClient.OnSocketListener) Proxy.newProxyInstance(SocketClient.class.getClassLoader(),
				new Class<?>[] { SocketClient.OnSocketListener.class }, (proxy, method, args) -> {
					events.add(new Object[] { method.getName(), args == null ? null : args[0] });
					return null;
				}));
		Next(host, events, "onTimeDiffWithServer");
		return events;
	}

	/** The first argument of the next listener call of that name; the app runs meanwhile. */
	private static Object Next(final AppHost host, final BlockingQueue<Object[]> events, final String strMethod) throws Exception {
		final Object[] found = new Object[1];
		host.WaitFor(strMethod, new Callable<Boolean>() {
			public Boolean call() {
				for (Object[] e; found[0] == null && (e = events.poll()) != null;)
					if (e[0].equals(strMethod))
						found[0] = e;
				return found[0] != null;
			}
		});
		return ((Object[]) found[0])[1];
	}

	/** Waits until the send state popup marks its rows sent (a tick, no progress, no failure). */
	private static void AssertRowsDone(AppHost host, final int iRows) throws Exception {
		host.WaitFor(iRows + " rows sent", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_state);
				boolean bDone = list.getAdapter().getCount() == iRows;
				for (int i = 0; bDone && i < iRows; i++)
					bDone = list.getAdapter().getView(i, null, list).findViewById(R.id.img_state).getVisibility() == View.VISIBLE;
				return bDone;
			}
		});
	}

	private static String Text(android.app.Activity activity, int iId) {
		return ((TextView) activity.findViewById(iId)).getText().toString();
	}

	/** Taps the OK action of a screen's action bar (a custom action view). */
	private static void Ok(android.app.Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		((View) activity.getWindow().getDecorView().findViewById(R.id.text_ok).getParent()).performClick();
	}

	/** Taps one of the create fan's buttons on the main screen (share, request, place, invite). */
	private static <T extends android.app.Activity> T OpenFromFan(AppHost host, int iButton, Class<T> cls) throws Exception {
		MainActivity main = host.mMain.get();
		((RadioGroup) main.findViewById(R.id.tabs_rg)).getChildAt(2).performClick();
		host.Idle();
		((composerLayout) main.findViewById(R.id.menu)).getChildAt(iButton).performClick();
		return host.Follow(cls);
	}

	private static void ClickRow(ListView list, int iPos) {
		View row = list.getChildAt(iPos - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(iPos, null, list);
		list.performItemClick(row, iPos, list.getAdapter().getItemId(iPos));
	}
}
