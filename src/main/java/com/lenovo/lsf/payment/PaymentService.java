/*
 * Offers pay, recharge and balance-query operations to bound clients through an IPayService
 * binder, and carries the results back to each caller's observer. Pay and recharge start Payment
 * or RechargeActivity in a new task, while a balance query runs an HTTP GET on a background
 * thread. Every call first stores its observer in the static mObserver and its auth callback in
 * the static authenCB. WebClientMethod and the activities read these fields later, so a newer call
 * replaces the observer of an earlier one. The static onResult delivers a pay result to a stored
 * IPayObserver, and onRechargeFinish signals a stored ILepayRPCObserver.
 */
package com.lenovo.lsf.payment;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.PayString;
import com.lenovo.lsf.payment.util.Log;
import com.lenovo.lsf.payment.util.PsServerInfo;

import org.json.JSONObject;

/**
 * 支付、充值和余额查询的服务
 */
public class PaymentService extends Service {
    /**
     * Set by every pay, recharge and balance call. WebClientMethod reads it to fetch the token for
     * each request, and its setCookie treats null as a lost session.
     */
    public static IAuthenCallback authenCB;
    /**
     * Typed as Object because it holds either an IPayObserver or an ILepayRPCObserver. onResult
     * and onRechargeFinish choose what to do by its runtime type.
     */
    private static Object mObserver = null;
    private static final String TAG = "PK_PAYMENT";
    /**
     * Binder stub handed to clients; each method only delegates. The business_name argument of
     * recharge and queryBalance is not used.
     */
    private IPayService.Stub payService = new IPayService.Stub() {
        @Override
        public void pay(final String ustData, final IPayObserver observer,
                        final IAuthenCallback callback) throws RemoteException {
            payTask(ustData, observer, callback);
        }

        @Override
        public void recharge(String business_name, final String platOrderInfo,
                             final ILepayRPCObserver observer, final IAuthenCallback callback)
                throws RemoteException {
            rechargeTask(platOrderInfo, observer, callback);
        }

        @Override
        public void queryBalance(String business_name, final String accInfo,
                                 final ILepayRPCObserver observer, final IAuthenCallback callback)
                throws RemoteException {
            getBalanceTask(accInfo, observer, callback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind:" + intent.getAction());
        String action = intent.getAction();
        // Only an intent whose action equals this class's fully qualified name gets the binder.
        // Any other action gets null, so the client receives no interface.
        String ipayService = PaymentService.class.getName();
        if (ipayService.equals(action)) {
            return payService;
        }
        return null;
    }

    private String getBaseUrl() {
        // Server base URL looked up under the key "pay". Request paths are appended to it with no
        // separator added.
        String baseUrl = PsServerInfo.queryServerUrl(this, "pay");
        return baseUrl;
    }

    private void rechargeTask(String platOrderInfo,
                              final ILepayRPCObserver observer, final IAuthenCallback callback) {
        mObserver = observer;
        PaymentService.authenCB = callback;
        Intent intent = new Intent(this, RechargeActivity.class);
        String url = getBaseUrl() + "lepay/charge?" + platOrderInfo
                + "&lpg_v=4.0.0.1";
        intent.setData(Uri.parse(url));
        intent.setPackage(getApplicationContext().getApplicationInfo().packageName);
        // NEW_TASK is required because a Service is not an Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void getBalanceTask(final String accInfo,
                                final ILepayRPCObserver observer, final IAuthenCallback callback) {
        Log.i(TAG, "getBalanceTask start");
        mObserver = observer;
        PaymentService.authenCB = callback;
        // The token fetch and the request run on a new thread, so queryBalance returns to the
        // client at once.
        new Thread() {
            @Override
            public void run() {
                try {
                    String lpsust = callback.getUstData("pay.lps.lenovo.com",
                            false);
                    // A null, blank or literal "null" token (case-insensitive) is reported to the
                    // observer as status F, and the query is abandoned.
                    if (null == lpsust || lpsust.trim().equals("")
                            || lpsust.trim().toLowerCase().equals("null")) {
                        Log.e(TAG, "lpsust is null");
                        JSONObject json = new JSONObject();
                        json.put("status", "F");
                        json.put("res_code", "lpsust is null");
                        observer.getResult(PayString.BUSINESS_QUERY_BALANCE, json.toString());
                        return;
                    }
                } catch (Exception e) {
                    // Without a token, or once the failure was reported, no query is sent.
                    Log.e(TAG, "", e);
                    return;
                }
                // The token fetched above is only checked here. WebClientMethod fetches it again
                // for the request cookie.
                String url = getBaseUrl() + "lepay/queryBalance?" + accInfo;
                // The paytype "getBalance" is not "payment", so WebClientMethod writes its
                // progress text and token into RechargeActivity's static fields. Its dialog and
                // failure messages go to mHandler.
                WebClientMethod wcm = new WebClientMethod(PaymentService.this,
                        mHandler, "getBalance");
                // showDialog is true, so mHandler also receives show and dismiss messages, which
                // it only logs.
                wcm.executeHttpMethod(PaymentService.this, url,
                        PayString.HTTP_GET, null, getString(PaymentLink.dlg_progress_pay_result()),
                        new Payment.IHttpResponse() {
                            @Override
                            public void onError(String error) {
                                // A network error goes to the observer as status F with the error
                                // as res_code.
                                Log.i(TAG, "payUnion NETWORK_BREAK:" + error);
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("status", "F");
                                    json.put("res_code", error);
                                    observer.getResult(PayString.BUSINESS_QUERY_BALANCE, json.toString());
                                } catch (Exception e) {
                                    Log.e(TAG, "getBalanceTask", e);
                                }
                            }

                            @Override
                            public void onResult(int resCode, String resBody) {
                                Log.i(TAG, "getBalanceTask onresult");
                                // The result goes to the observer of this query, even if
                                // another call replaced mObserver meanwhile.
                                if (null != observer) {
                                    try {
                                        Log.i(TAG, "getBalanceTask callback");
                                        observer.getResult(PayString.BUSINESS_QUERY_BALANCE, resBody);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "getBalanceTask", e);
                                    }
                                }

                            }
                        }, true);
            }
        }.start();
    }

    /**
     * Synchronized on the service instance. The observer may be of any type, but onResult
     * dispatches only to an IPayObserver; any other type is logged as unsupported.
     */
    synchronized void payTask(final String params,final Object observer,final IAuthenCallback callback){
        mObserver = observer;
        PaymentService.authenCB = callback;
        // Payment receives the raw params and base URL. The result comes back through
        // onResult.
        Intent it = new Intent(this, Payment.class);
        it.setPackage(getApplicationContext().getApplicationInfo().packageName);
        it.putExtra("pay", params);
        it.putExtra("BASE_URL", getBaseUrl());
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it); // 后续流程转到Payment.java
    }

    /**
     * Only logs each message. PAY_FAILURE_401 from WebClientMethod gets one extra log line and no
     * other action.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            Log.i(TAG, "mHandler:" + message.what);
            switch (message.what) {
                case PayString.PAY_FAILURE_401:
                    Log.i(TAG, "PAY_FAILURE_401");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * platform回调
     *
     * @param result 支付结果
     */
    static synchronized public void onResult(final String result) {
        // dispatchresult回调返回值
        Log.i("PK_PAYMENT", "PaymentService onResult(" + result);
        // The remote callback runs on a new thread, so the caller of onResult is not held up, and
        // a null result is sent as an empty string. The thread reads mObserver when it runs, so an
        // observer stored in the meantime receives this result.
        if (mObserver != null) { // 回调用户Observer
            new Thread() {
                public void run() {
                    try {

                        if (mObserver instanceof IPayObserver) {
                            Log.i(TAG, "com.lenovo.leos.pay.IPayObserver");
                            IPayObserver observer = (IPayObserver) mObserver;
                            observer.payResult(result == null ? "" : result);
                        } else {
                            Log.e(TAG,
                                    "class ["
                                            + mObserver.getClass().getName()
                                            + "] not supported!");
                        }
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Exception on callback observer.payResult(...",
                                e);
                    }
                }
            }.start();
        } else {
            Log.e(TAG, "No observer specified for callback payResult("
                    + result);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // When the service is destroyed, this asks ActivityManager to restart this package.
            // Any exception is only logged.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(this.getPackageName());
        } catch (Exception e) {
            Log.d(TAG, null, e);
        }
        super.onDestroy();
    }

    /**
     * 充值完成返回
     */
    public static void onRechargeFinish() {
        Log.i(TAG, "onRechargeFinish");
        // Recharge completion is reported with an empty body. If the stored observer is not an
        // ILepayRPCObserver, for example because a pay call replaced it, nothing is sent.
        if (null != mObserver && mObserver instanceof ILepayRPCObserver) {
            try {
                Log.i(TAG, "onRechargeFinish getResult");
                ((ILepayRPCObserver) mObserver).getResult(PayString.BUSINESS_RECHARGE, "");
            } catch (RemoteException e) {
                Log.e(TAG, "getBalanceTask", e);
            }
        }
    }
}
