/*
 * Keeps one process-wide binding to a trade service and sends trade requests over it. The service
 * is found by a fixed intent action within a given package. trade first calls
 * openServiceConnection with an observer. That observer runs once the binding exists, or at once
 * if binding cannot start, and then calls the remote trade or reports a failure code. All state is
 * static and shared by every caller: the cached service proxy, the pending open and close
 * observers, and a retry counter. Open, close and the connect callback all lock on the class, so
 * storing and firing the open observer cannot interleave.
 */
package com.lenovo.lsf.trade;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.lsf.payment.IAuthenCallback;
import com.lenovo.lsf.payment.util.Log;

public class LsfTradeService {

    private static final String TAG = "PK_PAYMENT";
    private static ITradeService mTradeService = null;
    /**
     * Remaining attempts after a DeadObjectException. It is shared by all trades, counts down on
     * each dead-binder failure, and goes back to max_retry_conn after a successful call.
     */
    private static int retry_conn = 3;
    public static final int max_retry_conn = 3;

    /**
     * Delivers a failure code on a new thread, off the thread that ran the connection observer;
     * nothing is sent when observer is null.
     */
    private static void callback(Object observer, final String trade_type,
            final String resultCode) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (observer instanceof ITradeObserver) {
                        ((ITradeObserver) observer).tradeResult(trade_type, resultCode);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "callback", e);
                }
            }
        }.start();
    }

    /**
     * The same instance is passed to bindService and unbindService, which is how the platform
     * matches an unbind to its bind.
     */
    private static ServiceConnection mNewConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "start pay ServiceConnection");
            // The pending open observer fires at most once and is then cleared, so a later
            // reconnect does not replay it. The lock of openServiceConnection keeps an observer
            // from being stored after this ran.
            synchronized (LsfTradeService.class) {
                mTradeService = ITradeService.Stub.asInterface(service);
                Log.i(TAG, "" + mTradeService);
                if (mTradeService != null) {
                    IConnectionObserver observer = mOpenObserver;
                    mOpenObserver = null;
                    if (observer != null) {
                        observer.onFinished();
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the cache makes isOpenConnection false, so the next openServiceConnection
            // binds again; the close observer fires once and is then dropped.
            mTradeService = null;
            if (mTradeService == null) {
                if (mCloseObserver != null) {
                    mCloseObserver.onFinished();
                }
                mCloseObserver = null;
            }
        }
    };

    /**
     * True only while a service proxy is cached, meaning onServiceConnected has run and no
     * disconnect has cleared it since.
     */
    public static boolean isOpenConnection() {
        boolean temp = false;
        if (mTradeService != null) {
            temp = true;
        }
        return temp;
    }

    private static IConnectionObserver mOpenObserver = null;

    /**
     * If already bound, or if nothing can be bound, the observer runs at once on the caller's
     * thread. Otherwise it is stored until onServiceConnected, and a second call made before then
     * replaces the first observer.
     */
    public static synchronized void openServiceConnection(Context context,
            IConnectionObserver observer, String packageName) {
        if (mTradeService != null) {
            if (observer != null) {
                observer.onFinished();
            }
            return;
        }
        // Stored before bindService so that onServiceConnected can pick it up; with a null context
        // nothing is bound and the observer stays stored.
        mOpenObserver = observer;
        if (context != null && mTradeService == null) {
            Intent newIntent = new Intent();
            newIntent.setPackage(packageName);
            newIntent.setAction("com.lenovo.lsf.trade.tradeservice");
            // When bindService returns false the observer fires at once; its mTradeService check
            // then fails, so trade reports SCU-0002.
            if (!context.bindService(newIntent, mNewConnection, Context.BIND_AUTO_CREATE)
                    && observer != null) {
                mOpenObserver = null;
                observer.onFinished();
            }
        }

    }

    private static IConnectionObserver mCloseObserver = null;

    /**
     * Fires the observer at once when nothing is bound; otherwise it stores the observer for
     * onServiceDisconnected and unbinds.
     */
    public static synchronized void closeServiceConnection(Context context,
            IConnectionObserver observer) {
        if (mTradeService == null) {
            if (observer != null) {
                observer.onFinished();
            }
            return;
        }
        mCloseObserver = observer;

        if (context != null && mTradeService != null) {
            context.unbindService(mNewConnection);
        }
    }

    public static interface IConnectionObserver {
        void onFinished();
    }

    /**
     * package_name picks the package whose service is bound; package_type only appears in the log.
     */
    public static void trade(final Context context, final String package_name, final String package_type,
            final String trade_type, final int partner_type, final String trade_data,
            final ITradeObserver observer, final IAuthenCallback authenCB) {
        openServiceConnection(context, new IConnectionObserver() {

            @Override
            public void onFinished() {
                Log.i(TAG, "mNewConnection = " + mNewConnection + "-----mTradeService = "
                        + mTradeService);
                Log.i(TAG, "package_name:" + package_name + ",package_type:" + package_type
                        + ",trade_type:" + trade_type + ",partner_type:" + partner_type
                        + ",trade_data:" + trade_data);

                // The else branch is reached when the observer fired without a bound service, for
                // example after bindService failed.
                if ((mNewConnection != null) && (mTradeService != null)) {
                    try {
                        mTradeService.trade(trade_type, partner_type,
                                trade_data, observer, authenCB);
                        retry_conn = max_retry_conn;
                        Log.i(TAG, "closeServiceConnection");
                    } catch (DeadObjectException e) {
                        Log.e(TAG, "111" + e.toString(), e);
                        try {
                            // Waits 200 ms on whichever thread runs onFinished before trying
                            // again.
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                        }
                        // Example with the counter at 3: the first dead-binder failure leaves 2
                        // and retries, the second leaves 1 and retries, the third leaves 0 and
                        // reports SCU-0003. That makes three failed calls in all.
                        retry_conn--;
                        if (retry_conn > 0) {
                            Log.e(TAG, "retry times:" + retry_conn);
                            // Dropping the dead proxy makes the recursive trade call bind again
                            // instead of reusing it.
                            mTradeService = null;
                            trade(context, package_name, package_type, trade_type, partner_type,
                                    trade_data, observer, authenCB);
                        } else {
                            Log.e(TAG, "222" + e.toString(), e);
                            callback(observer, trade_type, "SCU-0003");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "222" + e.toString(), e);
                        callback(observer, trade_type, "SCU-0003");
                    }
                } else {
                    Log.i(TAG, "pay --> ServiceConnection is no Connection");
                    callback(observer, trade_type, "SCU-0002");
                }
            }
        }, package_name);
    }

    /**
     * Sets only the current counter; the next successful call resets it to max_retry_conn.
     */
    public static void setRetryConnTimes(int times) {
        retry_conn = times;
    }
}
