/*
 * A cross-process callback through which one trade result is delivered as two strings: a trade
 * type and a result string. Stub is the receiving side: its onTransact unpacks an incoming call
 * and passes it to tradeResult. Proxy is the sending side: it wraps a remote IBinder and packs the
 * same two strings into a Parcel. asInterface returns the object itself when it lives in this
 * process, and otherwise wraps the binder in a Proxy. Proxy writes the strings in the same order
 * that Stub reads them, so changing one side means changing the other.
 */
package com.lenovo.lsf.trade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITradeObserver extends IInterface {
    public abstract void tradeResult(String trade_type, String resultString) throws RemoteException;
    
    public static abstract class Stub extends Binder implements ITradeObserver {
        /**
         * Proxy sends this token and Stub checks it with enforceInterface, so both sides must hold
         * exactly the same string.
         */
        private static final String DESCRIPTOR = "com.lenovo.lsf.trade.ITradeObserver";
        
        static final int TRANSACTION_tradeResult = IBinder.FIRST_CALL_TRANSACTION;
        
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }
        
        public static ITradeObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the object is in this process, so calls skip marshalling;
            // otherwise each call goes through the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITradeObserver) {
                return (ITradeObserver) iin;
            }
            return new Stub.Proxy(obj);
        }
        
        public IBinder asBinder() {
            return this;
        }
        
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_tradeResult:
                    // Rejects a parcel whose interface token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    String tradeType = data.readString();
                    String resultString = data.readString();
                    tradeResult(tradeType, resultString);
                    // Lets the proxy's readException return normally; an exception thrown by
                    // tradeResult before this point is written back to the caller instead.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements ITradeObserver {
            private IBinder mRemote;
            
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            public IBinder asBinder() {
                return mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            public void tradeResult(String trade_type, String resultString)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(trade_type);
                    _data.writeString(resultString);
                    // Flag 0 makes this a two-way call, so it blocks until the remote onTransact
                    // has finished.
                    mRemote.transact(Stub.TRANSACTION_tradeResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Runs in finally so both pooled parcels go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
