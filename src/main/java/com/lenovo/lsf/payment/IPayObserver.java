/*
 * Binder callback interface through which the service returns a pay result string to the caller.
 * Stub unpacks the string in onTransact and calls payResult. Proxy packs the token and the string
 * and blocks in transact until the reply arrives. asInterface returns the local object when both
 * ends share a process. IPayService.pay takes this type as its observer.
 */
package com.lenovo.lsf.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPayObserver extends IInterface {

	public void payResult(String resultString) throws RemoteException;

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IPayObserver {

		private static final String DESCRIPTOR = "com.lenovo.lsf.payment.IPayObserver";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.lenovo.lsf.payment.IPayObserver
		 * interface, generating a proxy if needed.
		 */
		public static IPayObserver asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Finds the object only if it was created in this process; a remote binder gets
			// wrapped in a Proxy instead.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPayObserver))) {
				return ((IPayObserver) iin);
			}
			return new IPayObserver.Stub.Proxy(obj);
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
			case TRANSACTION_payResult: {
				// Rejects a parcel whose token names a different interface before the string is
				// read.
				data.enforceInterface(DESCRIPTOR);
				String resultString = data.readString();
				this.payResult(resultString);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * There is only one method, so it takes the first transaction code, and the proxy and stub
		 * must agree on it.
		 */
		static final int TRANSACTION_payResult = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements IPayObserver {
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
			public void payResult(String resultString) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(resultString);
					mRemote.transact(Stub.TRANSACTION_payResult, _data, _reply, 0);
					// Reads the status the stub wrote with writeNoException and rethrows any
					// remote exception.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
