/*
 * Picks key numbers for protocol and card encryption, restores the saved card key number, and
 * hashes files as lower-case hex.
 */
package com.fentenix.mpay.secmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;

/**
 * 密钥编号与文件校验
 */
public final class EncryptKeyManager {
	
	private static final Random random = new Random();
	
	/** T卡加密所用的密钥编号 */
	public static int keyIndex;
	
	/** 随机的协议密钥编号 (0..KEY_COUNT-1), 签名时用其 +1 */
	public static int randomKeySeq() {
		return random.nextInt(DesProxy.KEY_COUNT);
	}
	
	/** 为T卡选一个密钥编号 */
	public static int getKeyIndex() {
		// The choice is also kept in keyIndex for later card encryption.
		keyIndex = randomKeySeq();
		return keyIndex;
	}
	
	/** 读取保存的T卡密钥编号 (保存的是编号+1) */
	public static void loadTCardKey(int type) {
		String saved = ConfigStore.getValue("FileConfig", type == 0 ? "h_sdcard_encindex" : "v_sdcard_encindex", "");
		try {
			// A saved "3" gives keyIndex 2; an empty or non-numeric value leaves keyIndex as it
			// was.
			keyIndex = Integer.parseInt(saved) - 1;
		} catch (NumberFormatException e) {
		}
	}
	
	public static String getFileMd5(File file) {
		return digest(file, "MD5");
	}
	
	public static String getFileHash(File file) {
		return digest(file, "SHA-1");
	}
	
	/**
	 * Reads in 4096-byte chunks. Any failure, including a missing file, yields "" rather than an
	 * exception. MD5 gives 32 hex digits and SHA-1 gives 40.
	 */
	private static String digest(File file, String algorithm) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					md.update(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return DesProxy.hex(md.digest());
		} catch (Exception e) {
			return "";
		}
	}
}
