/*
 * Holds the status code and body of one HTTP call; code -1 means no status line was read.
 */
package com.lenovo.lsf.payment.util;

class HttpReturn {
	public int code = -1;
	public String body = "";

	public HttpReturn() {}
}
