/*
 * Binder interface through which a client asks the payment service to pay, recharge or query a
 * balance, passing callback binders that the service can call. Each call sends strings plus two
 * strong binders. One is a result observer: IPayObserver for pay and ILepayRPCObserver for the
 * other two. The other is an IAuthenCallback. On the serving side, onTransact rebuilds those
 * binders into usable interfaces with each type's asInterface, which yields a Proxy when the
 * client runs in another process. The transaction codes decide which method runs, so client and
 * service must use the same numbering.
 */
package com.lenovo.lsf.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 此为客户端RPC功能调用,对接服务端接口(通过该接口与服务端进行通信)
 */
public interface IPayService extends IInterface {

	public void recharge(String business_name, String params, ILepayRPCObserver Observer, IAuthenCallback authcb)
			throws RemoteException;

	public void queryBalance(String business_name, String params, ILepayRPCObserver Observer, IAuthenCallback authcb)
			throws RemoteException;

	public void pay(String params, IPayObserver Observer, IAuthenCallback authcb) throws RemoteException;

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IPayService {

		private static final String DESCRIPTOR = "com.lenovo.lsf.payment.IPayService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.lenovo.lsf.payment.IPayService
		 * interface, generating a proxy if needed.
		 */
		public static IPayService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Returns the service object itself when it is bound in-process, which skips parcel
			// marshalling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPayService))) {
				return ((IPayService) iin);
			}
			return new IPayService.Stub.Proxy(obj);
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
			case TRANSACTION_recharge: {
				data.enforceInterface(DESCRIPTOR);
				String business_name = data.readString();
				String params = data.readString();
				// A null binder written by the proxy comes back as a null observer, because
				// asInterface returns null for it.
				ILepayRPCObserver observer = ILepayRPCObserver.Stub.asInterface(data.readStrongBinder());
				IAuthenCallback authcb = IAuthenCallback.Stub.asInterface(data.readStrongBinder());
				this.recharge(business_name, params, observer,authcb);
				// These methods return void, so the reply carries no result data; any outcome has
				// to travel through the passed callbacks.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_queryBalance: {
				data.enforceInterface(DESCRIPTOR);
				String business_name = data.readString();
				String params = data.readString();
				ILepayRPCObserver observer = ILepayRPCObserver.Stub.asInterface(data.readStrongBinder());
				IAuthenCallback authcb = IAuthenCallback.Stub.asInterface(data.readStrongBinder());
				this.queryBalance(business_name, params, observer,authcb);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_pay: {
				data.enforceInterface(DESCRIPTOR);
				String params = data.readString();
				IPayObserver observer = IPayObserver.Stub.asInterface(data.readStrongBinder());
				IAuthenCallback authcb = IAuthenCallback.Stub.asInterface(data.readStrongBinder());				
				this.pay(params, observer,authcb);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * pay holds the first code and recharge and queryBalance follow it, so recharge is
		 * FIRST_CALL_TRANSACTION + 1. Declaration order differs from code order, and renumbering
		 * breaks compatibility with a peer built against the old numbers.
		 */
		static final int TRANSACTION_recharge = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_queryBalance = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_pay = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements IPayService {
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
			public void recharge(String business_name, String params, ILepayRPCObserver observer ,IAuthenCallback authcb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(business_name);
					_data.writeString(params);
					// Null callbacks are allowed and are sent as null binders. The stub must read
					// fields in this exact write order: name, params, observer, authcb.
					_data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
					_data.writeStrongBinder((authcb != null) ? authcb.asBinder() : null);
					// Blocks until the service's onTransact returns, then rethrows any exception
					// it reported.
					mRemote.transact(Stub.TRANSACTION_recharge, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void queryBalance(String business_name, String params, ILepayRPCObserver observer, IAuthenCallback authcb)throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(business_name);
					_data.writeString(params);
					_data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
					_data.writeStrongBinder((authcb != null) ? authcb.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_queryBalance, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			@Override
			public void pay(String params, IPayObserver observer, IAuthenCallback authcb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// pay sends no business name, so its parcel goes straight from the token to
					// params.
					_data.writeString(params);
					_data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
					_data.writeStrongBinder((authcb != null) ? authcb.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_pay, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
