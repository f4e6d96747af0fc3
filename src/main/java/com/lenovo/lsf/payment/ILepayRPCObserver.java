/*
 * Binder callback interface that carries a business name and a result string from the serving
 * process back to the client. Stub receives incoming transactions and dispatches them to
 * getResult. Proxy writes the interface token and the two strings in the same order and sends
 * them. asInterface skips the Binder round trip when the object is local. IPayService takes this
 * type as the observer for recharge and queryBalance.
 */
package com.lenovo.lsf.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILepayRPCObserver extends IInterface {
	public void getResult(String business_Name, String resultString) throws RemoteException;

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ILepayRPCObserver {

		private static final String DESCRIPTOR = "com.lenovo.lsf.payment.ILepayRPCObserver";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.lenovo.lsf.payment.ILepayRPCObserver
		 * interface, generating a proxy if needed.
		 */
		public static ILepayRPCObserver asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds the object only when it was created in this process;
			// otherwise every call goes through Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ILepayRPCObserver))) {
				return ((ILepayRPCObserver) iin);
			}
			return new ILepayRPCObserver.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getResult: {
				// Rejects a parcel whose token names a different interface before any field is
				// read.
				data.enforceInterface(DESCRIPTOR);
				String business_Name = data.readString();
				String resultString = data.readString();
				this.getResult(business_Name, resultString);
				// getResult returns nothing, so the reply holds only the no-exception marker that
				// the proxy checks.
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static final int TRANSACTION_getResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements ILepayRPCObserver {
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
			public void getResult(String business_Name, String resultString) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(business_Name);
					_data.writeString(resultString);
					// Flags 0 makes this a blocking call that waits for the stub's reply.
					mRemote.transact(Stub.TRANSACTION_getResult, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
