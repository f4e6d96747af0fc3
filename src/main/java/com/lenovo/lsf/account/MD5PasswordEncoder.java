package com.lenovo.lsf.account;

import java.security.MessageDigest;

public class MD5PasswordEncoder {
	private static final MD5PasswordEncoder INSTANCE = new MD5PasswordEncoder();

	public static MD5PasswordEncoder instance() {
		return INSTANCE;
	}

	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public String encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
