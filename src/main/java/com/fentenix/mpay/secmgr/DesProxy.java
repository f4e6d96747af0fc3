/*
 * Static helpers for the protocol: an MD5 digest, DES with a numbered key, and hex encoding shared
 * with EncryptKeyManager.
 */
package com.fentenix.mpay.secmgr;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 协议的签名与字段加密: 摘要为 MD5, 加解密为 DES, 密钥按密钥编号 (1..KEY_COUNT) 选取。
 * 出错时返回空串。
 */
public final class DesProxy {
	
	private static final String[] KEYS = { "Fx7#kq2L", "m9P!vT4e", "Qz3$hW8n", "r6Y&cJ1s",
			"T2u*bN5x", "k8E^dR3w", "Hv4@pM7y", "a5G%fZ9c" };
	
	/**
	 * Key numbers run from 1 to KEY_COUNT and cipher subtracts one, so number 0 or KEY_COUNT+1
	 * fails and the caller returns "".
	 */
	static final int KEY_COUNT = KEYS.length;
	
	/** 报文摘要 */
	public static String digest(String content) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}
	
	/** 用编号为 keyIdx 的密钥加密 */
	public static String encrypt(String s, int keyIdx) {
		try {
			return hex(cipher(Cipher.ENCRYPT_MODE, keyIdx).doFinal(s.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}
	
	/** 用编号为 keyIdx 的密钥解密 */
	public static String decrypt(String s, int keyIdx) {
		try {
			byte[] data = new byte[s.length() / 2];
			for (int i = 0; i < data.length; i++) {
				// Each pair of hex digits gives one byte, so "0aff" becomes 10 and -1; an odd
				// trailing digit is dropped, and a non-hex pair ends in "".
				data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, keyIdx).doFinal(data), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	
	private static Cipher cipher(int mode, int keyIdx) throws Exception {
		// ECB with PKCS5 padding fills whole 8-byte blocks, so encrypted hex is always a multiple
		// of 16 characters.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEYS[keyIdx - 1].getBytes("UTF-8"), "DES"));
		return cipher;
	}
	
	static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking gives two lower-case digits per byte, e.g. -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
