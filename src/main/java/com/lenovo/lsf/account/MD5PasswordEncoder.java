/*
 * Shared single instance that hashes text by delegating to MD5.encode.
 */
package com.lenovo.lsf.account;

import com.lenovo.lsf.payment.MD5;

public class MD5PasswordEncoder {
	private static final MD5PasswordEncoder INSTANCE = new MD5PasswordEncoder();

	public static MD5PasswordEncoder instance() {
		return INSTANCE;
	}

	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public String encode(String text) {
		return MD5.encode(text);
	}
}
