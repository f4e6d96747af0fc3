/*
 * Callback that receives a dialog's result code and whether the flow should finish.
 */
package com.lenovo.lsf.payment;

/**
 * dialog回调借口
 */
public interface PaymentDialogCallback {
	public void onReturnDialog(String msg, boolean isfinish);
}
