package com.dratedor.yijian.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Binder callback that MainService hands to PushService: PushService reports each socket event to
 * every registered listener.
 */
public interface IOnSocketListener extends IInterface {
	void onConnect() throws RemoteException;
	void onError(String error) throws RemoteException;
	void onException(int errcode) throws RemoteException;
	void onDisconnect() throws RemoteException;
	void onReconnect() throws RemoteException;
	void onMustUpgrade() throws RemoteException;
	void onTimeDiffWithServer(long lTimeDiffWithServer) throws RemoteException;
	void onShareAddRequest(String shareId, IRequest iRequest) throws RemoteException;
	void onShareUpdateRequest(String shareId, IRequest iRequest) throws RemoteException;
	void onShareRemoveRequest(String shareId, String requestId) throws RemoteException;
	void onRequestAddShare(String requestId, IShare iShare) throws RemoteException;
	void onRequestUpdateShare(String requestId, IShare iShare) throws RemoteException;
	void onRequestRemoveShare(String requestId, String shareId, int delReason) throws RemoteException;
	void onReceiveShare(IShare iShare) throws RemoteException;
	void onReceiveRequest(IRequest iRequest) throws RemoteException;
	void onAddFriend(IUser iUser) throws RemoteException;
	void onUpdateLocation(String userId, List<IMyLocation> lstIMyLocation) throws RemoteException;
	void onUserOnlineStatus(String userId, int bOnline) throws RemoteException;
	void onActivities(Map shareMap, Map requestMap) throws RemoteException;
	void onFriends(Map friendsMap) throws RemoteException;
	void onFriendsOnlineStatus(Map friendOnlineMap) throws RemoteException;
	void onDeleteFriend(String userId) throws RemoteException;
	void onReciverText(String userId, String msg, int msgType, long dateTime) throws RemoteException;
	void onReceiveStaticLocation(IStaticLocation iStaticLocation) throws RemoteException;
	void onStaticLocationAddFollower(String locationId, IUser iUser) throws RemoteException;

	public static abstract class Stub extends Binder implements IOnSocketListener {
		private static final String DESCRIPTOR = "com.dratedor.yijian.service.IOnSocketListener";
		static final int TRANSACTION_onConnect = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onException = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onDisconnect = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onReconnect = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onMustUpgrade = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onTimeDiffWithServer = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_onShareAddRequest = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_onShareUpdateRequest = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_onShareRemoveRequest = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_onRequestAddShare = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_onRequestUpdateShare = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_onRequestRemoveShare = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_onReceiveShare = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_onReceiveRequest = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_onAddFriend = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_onUpdateLocation = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_onUserOnlineStatus = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_onActivities = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_onFriends = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_onFriendsOnlineStatus = IBinder.FIRST_CALL_TRANSACTION + 20;
		static final int TRANSACTION_onDeleteFriend = IBinder.FIRST_CALL_TRANSACTION + 21;
		static final int TRANSACTION_onReciverText = IBinder.FIRST_CALL_TRANSACTION + 22;
		static final int TRANSACTION_onReceiveStaticLocation = IBinder.FIRST_CALL_TRANSACTION + 23;
		static final int TRANSACTION_onStaticLocationAddFollower = IBinder.FIRST_CALL_TRANSACTION + 24;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IOnSocketListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IOnSocketListener) {
				return (IOnSocketListener)iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch(code)
			{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_onConnect:
				{
					data.enforceInterface(DESCRIPTOR);
					this.onConnect();
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onError:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					this.onError(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onException:
				{
					data.enforceInterface(DESCRIPTOR);
					int arg0 = data.readInt();
					this.onException(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onDisconnect:
				{
					data.enforceInterface(DESCRIPTOR);
					this.onDisconnect();
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onReconnect:
				{
					data.enforceInterface(DESCRIPTOR);
					this.onReconnect();
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onMustUpgrade:
				{
					data.enforceInterface(DESCRIPTOR);
					this.onMustUpgrade();
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onTimeDiffWithServer:
				{
					data.enforceInterface(DESCRIPTOR);
					long arg0 = data.readLong();
					this.onTimeDiffWithServer(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onShareAddRequest:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					IRequest arg1 = null;
					if (data.readInt() != 0) {
						arg1 = IRequest.CREATOR.createFromParcel(data);
					}
					this.onShareAddRequest(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onShareUpdateRequest:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					IRequest arg1 = null;
					if (data.readInt() != 0) {
						arg1 = IRequest.CREATOR.createFromParcel(data);
					}
					this.onShareUpdateRequest(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onShareRemoveRequest:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					String arg1 = data.readString();
					this.onShareRemoveRequest(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onRequestAddShare:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					IShare arg1 = null;
					if (data.readInt() != 0) {
						arg1 = IShare.CREATOR.createFromParcel(data);
					}
					this.onRequestAddShare(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onRequestUpdateShare:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					IShare arg1 = null;
					if (data.readInt() != 0) {
						arg1 = IShare.CREATOR.createFromParcel(data);
					}
					this.onRequestUpdateShare(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onRequestRemoveShare:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					String arg1 = data.readString();
					int arg2 = data.readInt();
					this.onRequestRemoveShare(arg0, arg1, arg2);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onReceiveShare:
				{
					data.enforceInterface(DESCRIPTOR);
					IShare arg0 = null;
					if (data.readInt() != 0) {
						arg0 = IShare.CREATOR.createFromParcel(data);
					}
					this.onReceiveShare(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onReceiveRequest:
				{
					data.enforceInterface(DESCRIPTOR);
					IRequest arg0 = null;
					if (data.readInt() != 0) {
						arg0 = IRequest.CREATOR.createFromParcel(data);
					}
					this.onReceiveRequest(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onAddFriend:
				{
					data.enforceInterface(DESCRIPTOR);
					IUser arg0 = null;
					if (data.readInt() != 0) {
						arg0 = IUser.CREATOR.createFromParcel(data);
					}
					this.onAddFriend(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onUpdateLocation:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					List<IMyLocation> arg1 = data.createTypedArrayList(IMyLocation.CREATOR);
					this.onUpdateLocation(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onUserOnlineStatus:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					int arg1 = data.readInt();
					this.onUserOnlineStatus(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onActivities:
				{
					data.enforceInterface(DESCRIPTOR);
					Map arg0 = data.readHashMap(getClass().getClassLoader());
					Map arg1 = data.readHashMap(getClass().getClassLoader());
					this.onActivities(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onFriends:
				{
					data.enforceInterface(DESCRIPTOR);
					Map arg0 = data.readHashMap(getClass().getClassLoader());
					this.onFriends(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onFriendsOnlineStatus:
				{
					data.enforceInterface(DESCRIPTOR);
					Map arg0 = data.readHashMap(getClass().getClassLoader());
					this.onFriendsOnlineStatus(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onDeleteFriend:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					this.onDeleteFriend(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onReciverText:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					String arg1 = data.readString();
					int arg2 = data.readInt();
					long arg3 = data.readLong();
					this.onReciverText(arg0, arg1, arg2, arg3);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onReceiveStaticLocation:
				{
					data.enforceInterface(DESCRIPTOR);
					IStaticLocation arg0 = null;
					if (data.readInt() != 0) {
						arg0 = IStaticLocation.CREATOR.createFromParcel(data);
					}
					this.onReceiveStaticLocation(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_onStaticLocationAddFollower:
				{
					data.enforceInterface(DESCRIPTOR);
					String arg0 = data.readString();
					IUser arg1 = null;
					if (data.readInt() != 0) {
						arg1 = IUser.CREATOR.createFromParcel(data);
					}
					this.onStaticLocationAddFollower(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IOnSocketListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onConnect() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onConnect, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onError(String error) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(error);
					mRemote.transact(TRANSACTION_onError, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onException(int errcode) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(errcode);
					mRemote.transact(TRANSACTION_onException, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onDisconnect() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onDisconnect, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onReconnect() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onReconnect, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onMustUpgrade() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onMustUpgrade, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onTimeDiffWithServer(long lTimeDiffWithServer) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(lTimeDiffWithServer);
					mRemote.transact(TRANSACTION_onTimeDiffWithServer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onShareAddRequest(String shareId, IRequest iRequest) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(shareId);
					if (iRequest != null) {
						data.writeInt(1);
						iRequest.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onShareAddRequest, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onShareUpdateRequest(String shareId, IRequest iRequest) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(shareId);
					if (iRequest != null) {
						data.writeInt(1);
						iRequest.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onShareUpdateRequest, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onShareRemoveRequest(String shareId, String requestId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(shareId);
					data.writeString(requestId);
					mRemote.transact(TRANSACTION_onShareRemoveRequest, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onRequestAddShare(String requestId, IShare iShare) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(requestId);
					if (iShare != null) {
						data.writeInt(1);
						iShare.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onRequestAddShare, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onRequestUpdateShare(String requestId, IShare iShare) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(requestId);
					if (iShare != null) {
						data.writeInt(1);
						iShare.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onRequestUpdateShare, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onRequestRemoveShare(String requestId, String shareId, int delReason) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(requestId);
					data.writeString(shareId);
					data.writeInt(delReason);
					mRemote.transact(TRANSACTION_onRequestRemoveShare, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onReceiveShare(IShare iShare) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (iShare != null) {
						data.writeInt(1);
						iShare.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onReceiveShare, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onReceiveRequest(IRequest iRequest) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (iRequest != null) {
						data.writeInt(1);
						iRequest.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onReceiveRequest, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onAddFriend(IUser iUser) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (iUser != null) {
						data.writeInt(1);
						iUser.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onAddFriend, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onUpdateLocation(String userId, List<IMyLocation> lstIMyLocation) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(userId);
					data.writeTypedList(lstIMyLocation);
					mRemote.transact(TRANSACTION_onUpdateLocation, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onUserOnlineStatus(String userId, int bOnline) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(userId);
					data.writeInt(bOnline);
					mRemote.transact(TRANSACTION_onUserOnlineStatus, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onActivities(Map shareMap, Map requestMap) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeMap(shareMap);
					data.writeMap(requestMap);
					mRemote.transact(TRANSACTION_onActivities, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onFriends(Map friendsMap) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeMap(friendsMap);
					mRemote.transact(TRANSACTION_onFriends, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onFriendsOnlineStatus(Map friendOnlineMap) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeMap(friendOnlineMap);
					mRemote.transact(TRANSACTION_onFriendsOnlineStatus, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onDeleteFriend(String userId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(userId);
					mRemote.transact(TRANSACTION_onDeleteFriend, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onReciverText(String userId, String msg, int msgType, long dateTime) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(userId);
					data.writeString(msg);
					data.writeInt(msgType);
					data.writeLong(dateTime);
					mRemote.transact(TRANSACTION_onReciverText, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onReceiveStaticLocation(IStaticLocation iStaticLocation) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (iStaticLocation != null) {
						data.writeInt(1);
						iStaticLocation.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onReceiveStaticLocation, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onStaticLocationAddFollower(String locationId, IUser iUser) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(locationId);
					if (iUser != null) {
						data.writeInt(1);
						iUser.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onStaticLocationAddFollower, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
