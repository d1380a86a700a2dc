package com.dratedor.yijian.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MainService registers its IOnSocketListener with PushService and sends a chat text; the calls go
 * through the hand-written Proxy and Stub (marshalled in Parcels), and PushService answers on the
 * listener it keeps in a RemoteCallbackList.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceBinderTest {

	/** A binder without a local interface, so asInterface has to hand out the Proxy. */
	private static IBinder Remote(final IBinder stub) {
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
	}

	@Test
	public void listenerAndChatCrossTheBinder() throws Exception {
		final List<String> events = new ArrayList<String>();
		final RemoteCallbackList<IOnSocketListener> callbacks = new RemoteCallbackList<IOnSocketListener>();
		IPushService.Stub pushStub = new PushStub() {
			@Override
			public void RegisterSocketListener(IOnSocketListener listener) {
				callbacks.register(listener);
			}

			@Override
			public void ChatSendText(long messageId, String userId, String msg, long time, IAcknowledge ack)
					throws RemoteException {
				events.add("chat " + messageId + " " + userId + " " + msg + " " + time);
				ack.acknowledge(0, null);
				int n = callbacks.beginBroadcast();
				for (int i = 0; i < n; i++) {
					callbacks.getBroadcastItem(i).onReciverText(userId, "re: " + msg, 0, time + 1);
				}
				callbacks.finishBroadcast();
			}
		};
		assertSame(pushStub, IPushService.Stub.asInterface(pushStub));
		IPushService push = IPushService.Stub.asInterface(Remote(pushStub));
		assertNotSame(pushStub, push);

		IOnSocketListener listener = new ListenerStub() {
			@Override
			public void onReciverText(String userId, String msg, int msgType, long dateTime) {
				events.add("text " + userId + " " + msg + " " + msgType + " " + dateTime);
			}
		};
		push.RegisterSocketListener(listener);
		push.ChatSendText(5, "42", "hi", 1000, new IAcknowledge.Stub() {
			@Override
			public void acknowledge(long errCode, String errMessage) {
				events.add("ack " + errCode);
			}
		});

		assertEquals(3, events.size());
		assertEquals("chat 5 42 hi 1000", events.get(0));
		assertEquals("ack 0", events.get(1));
		assertEquals("text 42 re: hi 0 1001", events.get(2));
	}

	/** Stub whose other methods do nothing. */
	private abstract static class PushStub extends IPushService.Stub {
		public void Restart() {}
		public void Stop() {}
		public void UnRegisterSocketListener(IOnSocketListener l) {}
		public void ItemsDeleteAll(IAcknowledge a) {}
		public void LocationUpdate(List<IMyLocation> l, IAcknowledge a) {}
	}

	/** Listener whose other callbacks do nothing. */
	private abstract static class ListenerStub extends IOnSocketListener.Stub {
		public void onConnect() {}
		public void onError(String error) {}
		public void onException(int errcode) {}
		public void onDisconnect() {}
		public void onReconnect() {}
		public void onMustUpgrade() {}
		public void onTimeDiffWithServer(long l) {}
		public void onShareAddRequest(String s, IRequest r) {}
		public void onShareUpdateRequest(String s, IRequest r) {}
		public void onShareRemoveRequest(String s, String r) {}
		public void onRequestAddShare(String r, IShare s) {}
		public void onRequestUpdateShare(String r, IShare s) {}
		public void onRequestRemoveShare(String r, String s, int d) {}
		public void onReceiveShare(IShare s) {}
		public void onReceiveRequest(IRequest r) {}
		public void onAddFriend(IUser u) {}
		public void onUpdateLocation(String u, List<IMyLocation> l) {}
		public void onUserOnlineStatus(String u, int b) {}
		public void onActivities(Map s, Map r) {}
		public void onFriends(Map m) {}
		public void onFriendsOnlineStatus(Map m) {}
		public void onDeleteFriend(String u) {}
		public void onReceiveStaticLocation(IStaticLocation l) {}
		public void onStaticLocationAddFollower(String l, IUser u) {}
	}
}
