/*
 * A payment result: status and message text, reachable as public fields and through accessors
 * alike.
 */
package com.lenovo.lsf.payment.util;

/**
 * 支付结果，由PayUtil.parserXml按&lt;Pay&gt;的子节点填充
 */
public class Pay {

	public String status;

	public String message;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
