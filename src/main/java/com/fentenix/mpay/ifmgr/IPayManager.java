/*
 * Two entry points of the payment plugin: setup with an activity and an init string, and payment
 * of an order reported through the callback.
 */
package com.fentenix.mpay.ifmgr;

import android.app.Activity;

/**
 * 支付插件的接口, 由插件 main.jar 中的 com.fentenix.pay.api.android.PayProxy 实现
 */
public interface IPayManager {

    void init(Activity activity, String initParam);

    void pay(Activity activity, String orderInfo, IPayResultCallback callback);
}
