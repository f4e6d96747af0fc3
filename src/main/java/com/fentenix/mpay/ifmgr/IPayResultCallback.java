/*
 * Single callback through which a payment's code, order and message come back.
 */
package com.fentenix.mpay.ifmgr;

/**
 * 支付结果回调; resultCode 1011 为插件未加载
 */
public interface IPayResultCallback {

    void onPayResult(int resultCode, String orderInfo, String message);
}
