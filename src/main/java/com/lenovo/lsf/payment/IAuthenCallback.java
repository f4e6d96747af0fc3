/*
 * Defines a one-method Binder interface that returns a string for a URL and a flag. Stub serves
 * the calls and Proxy is used by callers in another process. asInterface returns the local object
 * when the binder lives in this process and otherwise wraps it in a Proxy. Proxy and onTransact
 * must agree on the parcel layout: interface token, url string, then isInfo as an int.
 */
package com.lenovo.lsf.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAuthenCallback extends IInterface {
	
	public String getUstData(String url, boolean isInfo) throws RemoteException;

	public static abstract class Stub extends Binder implements IAuthenCallback {
		
		private static final String DESCRIPTOR = "com.lenovo.lsf.payment.IAuthenCallback"; 
		/**
		 * There is only one method, so it takes the first user transaction code; both ends must
		 * use the same value.
		 */
		static final int TRANSACTION_getUstData = (IBinder.FIRST_CALL_TRANSACTION + 0);
		
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAuthenCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface interface1 = binder.queryLocalInterface(DESCRIPTOR);
			if (interface1 != null && (interface1 instanceof IAuthenCallback)) {
				return (IAuthenCallback) interface1;
			} else {
				return new Proxy(binder);	
			}
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			switch (code) {
			
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
				
			case TRANSACTION_getUstData:
				data.enforceInterface(DESCRIPTOR);
				String url = data.readString();
				// Any nonzero int reads as true, which matches the 1 or 0 the proxy writes.
				boolean isInfo = data.readInt() != 0;
				String result = getUstData(url, isInfo);
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements IAuthenCallback{
			
			private IBinder mRemote;
			
			Proxy(IBinder binder){
				mRemote = binder;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public String getUstData(String url, boolean isInfo) throws RemoteException {
				
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result = null;
				
				try {
					
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					data.writeInt(isInfo ? 1 : 0);
					
					mRemote.transact(TRANSACTION_getUstData, data, reply, 0);
					// Rethrows any exception the remote side wrote into the reply, before the
					// result string is read.
					reply.readException();

					result = reply.readString();

				} finally{
					// Both parcels come from Parcel.obtain(), so they are recycled even if
					// transact throws.
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
		
	}
}
