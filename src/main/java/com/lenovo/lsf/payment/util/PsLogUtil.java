/*
 * Logging stubs: appendMessage returns at once and discards its input, and getDebugLevel always
 * reports level 2.
 */
package com.lenovo.lsf.payment.util;

import android.content.Context;

public class PsLogUtil {
	public static void appendMessage(Context mContext, String sTag, String sLog) {
	return ;

	}

	public static int getDebugLevel(Context mContext) {
		return 2;
	}
}
