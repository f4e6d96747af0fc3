/*
 * Declares an in-process callback that receives a BasePaymentModel result.
 */
package com.lenovo.lsf.payment;

import com.lenovo.lsf.payment.model.BasePaymentModel;

/**
 * Non-UI callback for SDK
 */
public interface ILepayObserver {

	public void getResult(BasePaymentModel PaymentModel);
}
