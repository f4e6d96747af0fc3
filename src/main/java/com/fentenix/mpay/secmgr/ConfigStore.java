/*
 * Wraps the private SharedPreferences section "FileConfig" for the loader's settings. It also
 * gives static access to any section, compares dotted versions, and deletes files and old zip
 * packages under the download directory. Every write is committed synchronously.
 */
package com.fentenix.mpay.secmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fentenix.mpay.loader.PayPluginManager;
import com.fentenix.mpay.tools.PathConfig;

import java.io.File;

/**
 * 加载器的持久配置（横屏键名以 h_ 开头，竖屏以 v_ 开头）与版本比较
 */
public final class ConfigStore {
	
	private final SharedPreferences prefs;
	
	public ConfigStore() {
		prefs = open("FileConfig");
	}
	
	/** 横竖屏共用一份配置，键名已带 h_/v_ 前缀 */
	public ConfigStore(int type) {
		this();
	}
	
	private static SharedPreferences open(String section) {
		// PayPluginManager's context must be set before any store is opened.
		return PayPluginManager.getInstance().context.getSharedPreferences(section, Context.MODE_PRIVATE);
	}
	
	public final String getString(String key, String def) {
		return prefs.getString(key, def);
	}
	
	public final void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
	
	public final void remove(String key) {
		prefs.edit().remove(key).commit();
	}
	
	public static String getValue(String section, String key, String def) {
		return open(section).getString(key, def);
	}
	
	public static void setValue(String section, String key, String value) {
		open(section).edit().putString(key, value).commit();
	}
	
	/** v1 是否比 v2 新，按 "." 分段逐段比较 */
	public static boolean isNewerVersion(String v1, String v2) {
		return compare(v1, v2) > 0;
	}
	
	/** v1 有值且与 v2 不同 */
	public static boolean isDifferentVersion(String v1, String v2) {
		// An empty v1 always gives false, so a missing new version never counts as different.
		return !TextUtils.isEmpty(v1) && compare(v1, v2) != 0;
	}
	
	private static int compare(String v1, String v2) {
		// An empty or null version becomes no segments, and a missing segment counts as "0", so
		// "1" equals "1.0".
		String[] a = TextUtils.isEmpty(v1) ? new String[0] : v1.split("\\.");
		String[] b = TextUtils.isEmpty(v2) ? new String[0] : v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			int c;
			try {
				// Segments compare as numbers when both parse, so "1.10" is newer than "1.2" (10 >
				// 2); otherwise they compare as strings, where "b" beats "a".
				c = Integer.valueOf(x).compareTo(Integer.valueOf(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
	
	/** 删除文件或整个目录 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		// listFiles is null for a plain or missing file, so recursion stops there and delete runs
		// on the file itself.
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
	
	/** 删除下载目录中的旧zip包, name 为 platformId 之后的部分 "_版本_类型.zip" */
	public final void deleteFile(String name) {
		String platformId = PayPluginManager.getInstance().platformId;
		// For platformId P1 and name "_1.2_0.zip" this deletes
		// baseDir/.lenove_pay/P1/P1_1.2_0.zip.
		deleteFile(new File(PathConfig.baseDir + ".lenove_pay" + File.separator + platformId + File.separator + platformId + name));
	}
}
