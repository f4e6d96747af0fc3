// Stand-in: the vendor's pay plugin that PayPluginManager loads from SDK/main.jar; the build compiles it
// apart from the SDK into the plugin zip the update server serves (pom.xml, plugin-zip). It answers every
// order unpaid unless a test sets userPays.
package com.fentenix.pay.api.android;

import android.app.Activity;

import com.fentenix.mpay.ifmgr.IPayManager;
import com.fentenix.mpay.ifmgr.IPayResultCallback;

public class PayProxy implements IPayManager {

    /** Whether the user pays on the plugin's screen; false unless a test sets it. */
    public static boolean userPays;

    private String initParam;

    @Override
    public void init(Activity activity, String initParam) {
        this.initParam = initParam;
    }

    /** Pays an order once the host has initialised the plugin and the user pays: 0 "paid", else 1. */
    @Override
    public void pay(Activity activity, String orderInfo, IPayResultCallback callback) {
        if (initParam == null || orderInfo == null || orderInfo.isEmpty()) {
            callback.onPayResult(1, orderInfo, "refused");
        } else if (!userPays) {
            callback.onPayResult(1, orderInfo, "not paid");
        } else {
            callback.onPayResult(0, orderInfo, "paid (" + initParam + ")");
        }
    }
}
