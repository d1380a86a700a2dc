package com.dratedor.yijian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dratedor.yijian.manager.UserManager;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyLocation;
import com.dratedor.yijian.pathbutton.composerLayout;
import com.dratedor.yijian.server.FriendShipsAPI;
import com.dratedor.yijian.server.LocalServer;
import com.dratedor.yijian.server.Request;
import com.dratedor.yijian.server.RequestAPI;
import com.dratedor.yijian.server.ServerApiError;
import com.dratedor.yijian.server.Share;
import com.dratedor.yijian.server.ShareAPI;
import com.dratedor.yijian.server.StaticLocation;
import com.dratedor.yijian.server.StaticLocationAPI;
import com.dratedor.yijian.server.UserInfo;
import com.dratedor.yijian.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

	@Test
	public void shareMyPosition() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		String strBobToken = LocalServer.TempToken("Bob");
		Befriend(host, strBobToken, "Bob");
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

	@Test
	public void askForAFriendsPosition() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		String strBobToken = LocalServer.TempToken("Bob");
		Befriend(host, strBobToken, "Bob");
		BlockingQueue<Object[]> bob = Online(host, strBobToken);
		InstallApp(host, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

		SelectFriendsActivity friends = OpenFromFan(host, 1, SelectFriendsActivity.class);
		ClickRow((ListView) friends.findViewById(R.id.list_friends), 0);
		ClickRow((ListView) friends.findViewById(R.id.share_list_send_apps), 0);
		Ok(friends);
		host.Return(MainActivity.class);

		// Bob gets the request from the server; WeChat takes the link and says so through AppSendStateReceiver
		Request request = (Request) Next(host, bob, "onReceiveRequest");
		AssertRowsDone(host, 2);
		assertNotNull(host.mApp.mItemsMgr.GetRequestFromRequestID(request.mRequestID));
		host.Close();
	}

	@Test
	public void inviteAFriendByMailAndAnotherApp() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		Contacts(new Object[] { 7, Email.CONTENT_ITEM_TYPE, "Carol", "carol@example.com" });
		ComponentName qq = InstallApp(host, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");

		SelectFriendsActivity friends = OpenFromFan(host, 3, SelectFriendsActivity.class);
		final ListView contacts = (ListView) friends.findViewById(R.id.share_list_contacts);
		host.WaitFor("the phone's contacts", new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getAdapter().getCount() == 1;
			}
		});
		// a mail contact shows its address
		assertEquals("carol@example.com", ((TextView) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.text_detail)).getText().toString());
		ClickRow(contacts, 0);
		ClickRow((ListView) friends.findViewById(R.id.share_list_send_apps), 0);
		Ok(friends);
		MainActivity main = host.Return(MainActivity.class);

		// the mail app of the user's choice, and the other app
		List<Intent> started = new ArrayList<Intent>();
		Intent mail = Started(host, started, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		Intent app = Started(host, started, Intent.ACTION_SEND);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "carol@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String strText = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(strText, strText.startsWith(String.format(main.getString(R.string.who_i_am), "Ann")) && strText.endsWith("/u" + host.mApp.mAccount.mUserID));
		assertEquals(qq, app.getComponent());
		assertEquals(Intent.ACTION_SEND, app.getAction());
		assertEquals(strText, app.getStringExtra(Intent.EXTRA_TEXT));
		// the other app is done and comes back: the popup marks it sent
		shadowOf(main).receiveResult(app, android.app.Activity.RESULT_OK, null);
		AssertRowsDone(host, 2);
		host.Close();
	}

	@Test
	public void sendAPlace() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		String strBobToken = LocalServer.TempToken("Bob");
		String strBob = Befriend(host, strBobToken, "Bob");
		BlockingQueue<Object[]> bob = Online(host, strBobToken);

		CreateStaticLocationActivity place = OpenFromFan(host, 2, CreateStaticLocationActivity.class);
		place.findViewById(R.id.linear_add_friend).performClick();
		SelectFriendsActivity friends = host.Follow(SelectFriendsActivity.class);
		ClickRow((ListView) friends.findViewById(R.id.list_friends), 0);
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		place = host.Return(CreateStaticLocationActivity.class);
		place.findViewById(R.id.linear_des).performClick();
		SelectDestinationActivity des = host.Follow(SelectDestinationActivity.class);
		((EditText) des.findViewById(R.id.actv_search)).setText("五大道");
		des.findViewById(R.id.btn_search).performClick();
		host.Idle();
		ClickRow((ListView) des.findViewById(R.id.list_destinations), 0);
		des.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		place = host.Return(CreateStaticLocationActivity.class);
		Ok(place);
		host.Return(MainActivity.class);

		// Bob gets the place; the app keeps it and writes it into the chat with Bob
		StaticLocation sent = (StaticLocation) Next(host, bob, "onReceiveStaticLocation");
		assertEquals("五大道", sent.mDestName);
		AssertRowsDone(host, 1);
		assertTrue(host.mApp.mStaticLocMgr.isStaticLocationExist(sent.mStaticLocID));
		assertTrue(host.mApp.mChatMgr.isStaticLocExistInChatMsg(strBob, sent.mStaticLocID));
		host.Close();
	}

	@Test
	public void askAnOfflineFriendAgainOffersTheAppAgain() throws Exception {
		final AppHost host = AppHost.FirstRun("Ann");
		SelectFriendsActivity friends = OpenFromFan(host, 1, SelectFriendsActivity.class);
		ClickRow((ListView) friends.findViewById(R.id.share_list_send_apps), 0);
		Ok(friends);
		final MainActivity main = host.Return(MainActivity.class);
		AssertRowsDone(host, 1);
		ShadowDialog.getLatestDialog().dismiss();
		String strLink = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		String strRequest = Uri.parse(strLink.substring(strLink.indexOf("http"))).getLastPathSegment().substring(1);

		// Bob follows the link and shares for a while, then stops; he is not online
		String strBobToken = LocalServer.TempToken("Bob");
		final Share bobs = new Share();
		assertEquals(ServerApiError.mOK, new RequestAPI(host.mServer.ServiceAddress(), 0).Accept(strRequest, strBobToken, true, 60, null, null, bobs));
		assertEquals(ServerApiError.mOK, new ShareAPI(host.mServer.ServiceAddress(), 0).Delete(bobs.mShareID, strBobToken, 0, new Share()));
		LongPress(host, (ListView) main.findViewById(R.id.listView_users), "Bob", main.getString(R.string.request_friend_toshare));

		// the server cannot reach Bob: the app offers the app his first request went by (the clipboard)
		host.WaitFor("the retry dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog.isShowing() && dialog.findViewById(R.id.list) != null;
			}
		});
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView apps = (ListView) retry.findViewById(R.id.list);
		assertEquals(1, apps.getAdapter().getCount());
		apps.getAdapter().getView(0, null, apps).performClick();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		final String strFirst = clipboard.getText().toString();
		host.WaitFor("a new link on the clipboard", new Callable<Boolean>() {
			public Boolean call() {
				return !clipboard.getText().toString().equals(strFirst);
			}
		});
		AssertRowsDone(host, 1);
		host.Close();
	}

	@Test
	public void aWeChatMessageOpensTheAppOnItsPlace() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		// Bob's place, sent to Ann through WeChat: the message carries its link
		String strBobToken = LocalServer.TempToken("Bob");
		MyLocation where = new MyLocation();
		where.WGSPt = new MyGeoPoint(39.1190, 117.1970, 1);
		where.addrStr = "五大道";
		StaticLocation bobs = new StaticLocation();
		assertEquals(ServerApiError.mOK, new StaticLocationAPI(host.mServer.ServiceAddress(), 0).Create(strBobToken, where, null, true, bobs, null, 2));

		// a request WeChat has no page for only closes the entry screen
		WXEntryActivity entry = host.Open(WXEntryActivity.class, new Intent().putExtra("_wxapi_req", new SendMessageToWX.Req()));
		assertTrue(entry.isFinishing());
		host.Return(MainActivity.class);

		ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
		show.message = new WXMediaMessage();
		WXAppExtendObject link = new WXAppExtendObject();
		link.extInfo = bobs.text;
		show.message.mediaObject = link;
		entry = host.Open(WXEntryActivity.class, new Intent().putExtra("_wxapi_req", show));
		assertTrue(entry.isFinishing());
		host.Follow(MainActivity.class);
		Intent place = Started(host, new ArrayList<Intent>(), StaticLocationActivity.class.getName());
		assertEquals(bobs.mStaticLocID, place.getStringExtra("location_id"));
		assertTrue(host.mApp.mStaticLocMgr.isStaticLocationExist(bobs.mStaticLocID));
		host.Close();
	}

	@Test
	public void okWithoutWhatTheSendNeedsKeepsTheScreen() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		String strBob = Befriend(host, LocalServer.TempToken("Bob"), "Bob");
		// Bob is picked for a request, then left for now
		SelectFriendsActivity friends = OpenFromFan(host, 1, SelectFriendsActivity.class);
		ClickRow((ListView) friends.findViewById(R.id.list_friends), 0);
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		host.Return(MainActivity.class);

		// inviting with nobody picked: the invite screen stays, the request's pick too
		friends = OpenFromFan(host, 3, SelectFriendsActivity.class);
		Ok(friends);
		assertFalse(friends.isFinishing());
		assertEquals(Arrays.asList(strBob), CacheFile.GetLastSelectedZhiweiFriends(host.mApp, false, host.mApp.mUserMgr));
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		host.Return(MainActivity.class);

		// a place for Bob with no place chosen and a message over 50 characters, its note shown: the screen stays
		CreateStaticLocationActivity place = OpenFromFan(host, 2, CreateStaticLocationActivity.class);
		place.findViewById(R.id.linear_add_friend).performClick();
		friends = host.Follow(SelectFriendsActivity.class);
		ClickRow((ListView) friends.findViewById(R.id.list_friends), 0);
		friends.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		place = host.Return(CreateStaticLocationActivity.class);
		TextView note = (TextView) place.findViewById(R.id.text_error);
		assertEquals(View.GONE, note.getVisibility());
		((EditText) place.findViewById(R.id.edit_message)).setText(String.join("", Collections.nCopies(51, "长")));
		assertEquals(View.VISIBLE, note.getVisibility());
		assertEquals(place.getString(R.string.shorter_message), note.getText().toString());
		Ok(place);
		assertFalse(place.isFinishing());
		host.Close();
	}

	@Test
	public void aShareTimeFarFromEveryStepIsThirtyMinutes() throws Exception {
		AppHost host = AppHost.FirstRun("Ann");
		// a day, as a share offered again may carry
		CacheFile.SetShareCurSelectedExpireTime(host.mApp, 24 * 60);
		ShareActivity share = OpenFromFan(host, 0, ShareActivity.class);
		SeekBar time = (SeekBar) share.findViewById(R.id.seek_sharetime);
		assertEquals(30, Constants.keyValues[time.getProgress() - 1]);
		assertEquals(30, CacheFile.GetShareLastSelectedExprieTime(host.mApp));
		assertEquals(share.getString(R.string.expire_time) + 30 + share.getString(R.string.minute), Text(share, R.id.text_sharetime));
		host.Close();
	}

	/** Another user befriends the app's user by accepting its invite; the app then lists the friend. */
	static String Befriend(final AppHost host, String strToken, final String strNick) throws Exception {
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

	/** Another phone running the app: the user's socket, its events as {listener method, arguments}. */
	static BlockingQueue<Object[]> Online(AppHost host, String strToken) throws Exception {
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
		LocalServer.Phone(strToken, events);
		Next(host, events, "onTimeDiffWithServer");
		return events;
	}

	/** The first argument of the next listener call of that name; the app runs meanwhile. */
	static Object Next(final AppHost host, final BlockingQueue<Object[]> events, final String strMethod) throws Exception {
		final Object[] found = new Object[1];
		host.WaitFor(strMethod, new Callable<Boolean>() {
			public Boolean call() {
				for (Object[] e; found[0] == null && (e = events.poll()) != null;)
					if (e[0].equals(strMethod))
						found[0] = e;
				return found[0] != null;
			}
		});
		Object[] args = (Object[]) ((Object[]) found[0])[1];
		return args == null ? null : args[0];
	}

	/** Waits until the send state popup marks its rows sent (a tick, no progress, no failure). */
	private static void AssertRowsDone(AppHost host, final int iRows) throws Exception {
		host.WaitFor(iRows + " rows sent", new Callable<Boolean>() {
			public Boolean call() {
				Dialog popup = ShadowDialog.getLatestDialog();
				ListView list = popup == null ? null : (ListView) popup.findViewById(R.id.list_state);
				boolean bDone = list != null && list.getAdapter() != null && list.getAdapter().getCount() == iRows;
				for (int i = 0; bDone && i < iRows; i++)
					bDone = list.getAdapter().getView(i, null, list).findViewById(R.id.img_state).getVisibility() == View.VISIBLE;
				return bDone;
			}
		});
	}

	private static String Text(android.app.Activity activity, int iId) {
		return ((TextView) activity.findViewById(iId)).getText().toString();
	}

	/** Long-presses the list's row that shows the text and taps the entry of its menu that has the title, once the row offers it. */
	private static void LongPress(final AppHost host, final ListView list, final String strRow, final String strTitle) throws Exception {
		final int[] pos = new int[1];
		host.WaitFor(strRow + "'s menu with " + strTitle, new Callable<Boolean>() {
			public Boolean call() {
				View row = Row(list, strRow);
				if (row == null || !row.performLongClick())
					return false;
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
				ListView items = menu.getListView();
				for (pos[0] = 0; pos[0] < items.getAdapter().getCount(); pos[0]++)
					if (strTitle.equals(items.getAdapter().getItem(pos[0]).toString()))
						return true;
				menu.dismiss();
				return false;
			}
		});
		ClickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), pos[0]);
		host.Idle();
	}

	/** The row of a list (as laid out) that shows the text, or null. */
	private static View Row(ListView list, String strText) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (HasText(list.getChildAt(i), strText))
				return list.getChildAt(i);
		return null;
	}

	private static boolean HasText(View view, String strText) {
		if (view instanceof TextView && strText.equals(((TextView) view).getText().toString()))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (HasText(((ViewGroup) view).getChildAt(i), strText))
				return true;
		return false;
	}

	/** The screens the app started, as Android got them, until one has that action (or component class): that one. */
	private static Intent Started(final AppHost host, final List<Intent> started, final String strWhat) throws Exception {
		final Intent[] found = new Intent[1];
		host.WaitFor("a started " + strWhat, new Callable<Boolean>() {
			public Boolean call() {
				for (Intent intent; (intent = shadowOf(host.mApp).getNextStartedActivity()) != null;)
					started.add(intent);
				for (Intent intent : started)
					if (strWhat.equals(intent.getAction()) || intent.getComponent() != null && strWhat.equals(intent.getComponent().getClassName()))
						found[0] = intent;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** An app on the phone that takes plain text by ACTION_SEND. */
	static ComponentName InstallApp(AppHost host, String strPackage, String strActivity) throws Exception {
		ComponentName component = new ComponentName(strPackage, strActivity);
		ShadowPackageManager pm = shadowOf(host.mApp.getPackageManager());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(component, filter);
		return component;
	}

	/** The phone's contacts: rows of {data id, mime type, name, number or address}. */
	private static void Contacts(Object[]... rows) {
		PhoneContacts.sRows = rows;
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** The phone's contacts store, as the app queries its data rows; a search keeps rows whose name or value has the text. */
	public static class PhoneContacts extends ContentProvider {
		static Object[][] sRows;

		@Override
		public Cursor query(Uri uri, String[] projection, String strSelection, String[] args, String strOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Data._ID, Data.MIMETYPE, Data.DISPLAY_NAME, Data.DATA1 });
			for (Object[] row : sRows)
				if (args == null || (row[2] + " " + row[3]).contains(args[0].replace("%", "")))
					cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String strSelection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String strSelection, String[] args) {
			return 0;
		}
	}

	/** Taps the OK action of a screen's action bar (a custom action view). */
	static void Ok(android.app.Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		((View) activity.getWindow().getDecorView().findViewById(R.id.text_ok).getParent()).performClick();
	}

	/** Taps one of the create fan's buttons on the main screen (share, request, place, invite). */
	static <T extends android.app.Activity> T OpenFromFan(AppHost host, int iButton, Class<T> cls) throws Exception {
		MainActivity main = host.mMain.get();
		((RadioGroup) main.findViewById(R.id.tabs_rg)).getChildAt(2).performClick();
		host.Idle();
		((composerLayout) main.findViewById(R.id.menu)).getChildAt(iButton).performClick();
		return host.Follow(cls);
	}

	static void ClickRow(ListView list, int iPos) {
		View row = list.getChildAt(iPos - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(iPos, null, list);
		list.performItemClick(row, iPos, list.getAdapter().getItemId(iPos));
	}
}
