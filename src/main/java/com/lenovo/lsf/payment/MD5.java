/*
 * Hashes text as UTF-8 with MD5 into lowercase hex; encodeTwice hashes the hex of the first hash
 * again.
 */
package com.lenovo.lsf.payment;

import java.security.MessageDigest;

/**
 * 支付密码摘要
 */
public class MD5 {

	public static String encode(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(str.getBytes("UTF-8"))) {
				// Each of the 16 digest bytes becomes two hex digits, so a result has 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 两次MD5，作为loginpsw提交
	 */
	public static String encodeTwice(String pwd) {
		// If the inner call gives null, the outer one returns null too, since getBytes on it
		// throws inside the try.
		return encode(encode(pwd));
	}
}
