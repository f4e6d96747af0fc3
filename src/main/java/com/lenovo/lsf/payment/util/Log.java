/*
 * Forwards each call to android.util.Log with the same tag and message and returns its result, the
 * number of bytes written.
 */
package com.lenovo.lsf.payment.util;

/**
 * SDK日志，转到android.util.Log
 */
public class Log {

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr) {
		return android.util.Log.d(tag, msg, tr);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(tag, msg, tr);
	}
}
