package com.dratedor.yijian.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of PushService, which owns the socket connection. MainService binds it, registers
 * its IOnSocketListener and sends commands through it; replies come back through IAcknowledge.
 */
public interface IPushService extends IInterface {
	void Restart() throws RemoteException;
	void Stop() throws RemoteException;
	void RegisterSocketListener(IOnSocketListener onSocketListener) throws RemoteException;
	void UnRegisterSocketListener(IOnSocketListener onSocketListener) throws RemoteException;
	void ItemsDeleteAll(IAcknowledge iAcknowledge) throws RemoteException;
	void LocationUpdate(List<IMyLocation> lstIMyLocation, IAcknowledge iAcknowledge) throws RemoteException;
	void ChatSendText(long messageId, String userId, String msg, long time, IAcknowledge iAcknowledge) throws RemoteException;

	public static abstract class Stub extends Binder implements IPushService {
		private static final String DESCRIPTOR = "com.dratedor.yijian.service.IPushService";
		static final int TRANSACTION_Restart = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_Stop = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_RegisterSocketListener = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_UnRegisterSocketListener = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_ItemsDeleteAll = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_LocationUpdate = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_ChatSendText = IBinder.FIRST_CALL_TRANSACTION + 6;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPushService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IPushService) {
				return (IPushService)iin;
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

			case TRANSACTION_Restart:
				{
					data.enforceInterface(DESCRIPTOR);
					this.Restart();
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_Stop:
				{
					data.enforceInterface(DESCRIPTOR);
					this.Stop();
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_RegisterSocketListener:
				{
					data.enforceInterface(DESCRIPTOR);
					IOnSocketListener arg0 = IOnSocketListener.Stub.asInterface(data.readStrongBinder());
					this.RegisterSocketListener(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_UnRegisterSocketListener:
				{
					data.enforceInterface(DESCRIPTOR);
					IOnSocketListener arg0 = IOnSocketListener.Stub.asInterface(data.readStrongBinder());
					this.UnRegisterSocketListener(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_ItemsDeleteAll:
				{
					data.enforceInterface(DESCRIPTOR);
					IAcknowledge arg0 = IAcknowledge.Stub.asInterface(data.readStrongBinder());
					this.ItemsDeleteAll(arg0);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_LocationUpdate:
				{
					data.enforceInterface(DESCRIPTOR);
					List<IMyLocation> arg0 = data.createTypedArrayList(IMyLocation.CREATOR);
					IAcknowledge arg1 = IAcknowledge.Stub.asInterface(data.readStrongBinder());
					this.LocationUpdate(arg0, arg1);
					reply.writeNoException();
					return true;
				}
			case TRANSACTION_ChatSendText:
				{
					data.enforceInterface(DESCRIPTOR);
					long arg0 = data.readLong();
					String arg1 = data.readString();
					String arg2 = data.readString();
					long arg3 = data.readLong();
					IAcknowledge arg4 = IAcknowledge.Stub.asInterface(data.readStrongBinder());
					this.ChatSendText(arg0, arg1, arg2, arg3, arg4);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPushService {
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
			public void Restart() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_Restart, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void Stop() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_Stop, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void RegisterSocketListener(IOnSocketListener onSocketListener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(onSocketListener != null ? onSocketListener.asBinder() : null);
					mRemote.transact(TRANSACTION_RegisterSocketListener, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void UnRegisterSocketListener(IOnSocketListener onSocketListener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(onSocketListener != null ? onSocketListener.asBinder() : null);
					mRemote.transact(TRANSACTION_UnRegisterSocketListener, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void ItemsDeleteAll(IAcknowledge iAcknowledge) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(iAcknowledge != null ? iAcknowledge.asBinder() : null);
					mRemote.transact(TRANSACTION_ItemsDeleteAll, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void LocationUpdate(List<IMyLocation> lstIMyLocation, IAcknowledge iAcknowledge) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeTypedList(lstIMyLocation);
					data.writeStrongBinder(iAcknowledge != null ? iAcknowledge.asBinder() : null);
					mRemote.transact(TRANSACTION_LocationUpdate, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void ChatSendText(long messageId, String userId, String msg, long time, IAcknowledge iAcknowledge) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(messageId);
					data.writeString(userId);
					data.writeString(msg);
					data.writeLong(time);
					data.writeStrongBinder(iAcknowledge != null ? iAcknowledge.asBinder() : null);
					mRemote.transact(TRANSACTION_ChatSendText, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
