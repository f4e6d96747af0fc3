/*
 * Hosts one payment. On creation it hands itself, the stored order and a callback to the loaded
 * plugin; when the result arrives it forwards it to the stored callback and closes.
 */
package com.fentenix.mpay.ifmgr;

import android.app.Activity;
import android.os.Bundle;

import com.fentenix.mpay.loader.PayPluginManager;

/**
 * 运行已加载插件的支付, 把结果交给 PayPluginManager 的 payCallback 后关闭
 */
public class PayManagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PayPluginManager manager = PayPluginManager.getInstance();
        // payManager, orderInfo and payCallback are read from the singleton without checks, so
        // they must be set before this activity starts.
        manager.payManager.pay(this, manager.orderInfo, new IPayResultCallback() {
            @Override
            public void onPayResult(int resultCode, String orderInfo, String message) {
                manager.payCallback.onPayResult(resultCode, orderInfo, message);
                finish();
            }
        });
    }
}
