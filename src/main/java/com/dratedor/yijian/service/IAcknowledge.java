package com.dratedor.yijian.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a service-side caller reports an error code and message back to
 * the client that passed this callback.
 */
public interface IAcknowledge extends IInterface {
	void acknowledge(long errCode, String errMessage) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IAcknowledge {
		private static final String DESCRIPTOR = "com.dratedor.yijian.service.IAcknowledge";
		static final int TRANSACTION_acknowledge = IBinder.FIRST_CALL_TRANSACTION + 0;
		
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}
		
		public static IAcknowledge asInterface(IBinder obj){
			if (obj == null) {
				return null;
			}
			// A stub living in the caller's own process is returned directly, so calls skip
			// marshalling; any other binder is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IAcknowledge) {
				return (IAcknowledge)iin;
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
	            
			case TRANSACTION_acknowledge:
	            {
	                // Rejects a parcel whose interface token does not match DESCRIPTOR, so both
	                // sides must use the same descriptor string.
	                data.enforceInterface(DESCRIPTOR);
	                // Arguments are read in the same order the Proxy writes them: the long first,
	                // then the string.
	                long arg0 = data.readLong();
	                String arg1 = data.readString();
	                this.acknowledge(arg0, arg1);
	                reply.writeNoException();
	                return true;
	            }
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IAcknowledge {
			private IBinder mRemote;
			
			Proxy(IBinder remote){
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void acknowledge(long errCode, String errMessage) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					// The token must be written first because onTransact checks it before reading
					// the arguments.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(errCode);
					data.writeString(errMessage);
					// Flags 0 make this a blocking two-way call, so readException can rethrow an
					// exception raised by the remote side.
					mRemote.transact(TRANSACTION_acknowledge,data,reply,0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
		
	}
	
}
