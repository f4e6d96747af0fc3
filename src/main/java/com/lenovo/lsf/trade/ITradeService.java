/*
 * A cross-process service contract with a single call, trade. The call carries a trade type, an
 * int partner type, a trade data string and two callback binders: an ITradeObserver and an
 * IAuthenCallback. Proxy packs these in a fixed order: interface token, string, int, string,
 * observer binder, callback binder. Stub's onTransact reads them back in the same order and calls
 * the local trade implementation. asInterface picks a direct reference for an object in the same
 * process and a Proxy otherwise. The callbacks cross as live binders, so the service can later
 * call back into the caller's process.
 */
package com.lenovo.lsf.trade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lenovo.lsf.payment.IAuthenCallback;

public interface ITradeService extends IInterface {
    public abstract void trade(String trade_type,
            int partner_type, String trade_data, ITradeObserver observer,
            IAuthenCallback authenCB) throws RemoteException;
    
    public static abstract class Stub extends Binder implements ITradeService {
        /**
         * Written by Proxy as the interface token and checked by Stub through enforceInterface;
         * the two must match exactly.
         */
        private static final String DESCRIPTOR = "com.lenovo.lsf.trade.ITradeService";
        
        /**
         * The only transaction code handled here besides INTERFACE_TRANSACTION; any other code
         * goes to Binder's default handling.
         */
        static final int TRANSACTION_trade = IBinder.FIRST_CALL_TRANSACTION;
        
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        
        public static ITradeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITradeService) {
                return (ITradeService) iin;
            }
            return new Stub.Proxy(obj);
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_trade:
                    data.enforceInterface(DESCRIPTOR);
                    String tradeType = data.readString();
                    int partnerType = data.readInt();
                    String tradeData = data.readString();
                    // A null binder sent for the observer comes back as null here, because
                    // asInterface returns null for a null binder; the implementation must
                    // therefore allow a null observer or callback.
                    ITradeObserver observer = ITradeObserver.Stub.asInterface(data
                            .readStrongBinder());
                    IAuthenCallback authenCB = IAuthenCallback.Stub.asInterface(data
                            .readStrongBinder());
                    // The implementation runs on a binder thread of this process, not on the
                    // caller's thread.
                    trade(tradeType, partnerType, tradeData, observer,
                            authenCB);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements ITradeService {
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
            public void trade(String trade_type,
                    int partner_type, String trade_data, ITradeObserver observer,
                    IAuthenCallback authenCB)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(trade_type);
                    _data.writeInt(partner_type);
                    _data.writeString(trade_data);
                    // A null callback is sent as a null binder rather than failing, which keeps
                    // the field order intact for the reader.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    _data.writeStrongBinder(authenCB != null ? authenCB.asBinder() : null);
                    // Blocks until the service's trade returns; whatever trade result arrives
                    // later comes back through the observer binder, not through this reply.
                    mRemote.transact(Stub.TRANSACTION_trade, _data, _reply, 0);
                    // Rethrows locally any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
