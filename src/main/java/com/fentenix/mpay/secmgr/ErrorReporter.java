/*
 * Static helpers that reset download state and track the unpacked plugin; its state and version
 * live in ConfigStore, its files under PayPluginManager's SDK directory.
 */
package com.fentenix.mpay.secmgr;

import android.text.TextUtils;

import com.fentenix.mpay.downmgr.DatabaseHelper;
import com.fentenix.mpay.downmgr.DownloadManager;
import com.fentenix.mpay.downmgr.DownloadInfo;
import com.fentenix.mpay.loader.PayPluginManager;

import java.io.File;

/**
 * 下载与 APP_SDK（解压后的插件）的安装状态
 */
public final class ErrorReporter {
	
	/** 下载的zip包校验或改名失败: 丢弃临时下载信息, 下次检查更新时重新下载 */
	public static void report(int type) {
		DownloadManager.clearTmpInfo(type);
	}
	
	/** 清除未完成的下载: 分段进度与临时下载信息 */
	public static void clearDownload(int type) {
		// Removing the database drops all segmented progress, so the next download starts from the
		// first byte.
		DatabaseHelper.removeDatabase(PayPluginManager.getInstance().context);
		DownloadManager.clearTmpInfo(type);
	}
	
	public static int getAppSdkState() {
		// Only setAppSdkState writes this, as a decimal number; 0 is returned when nothing is
		// stored.
		return Integer.parseInt(new ConfigStore().getString("app_sdk_state", "0"));
	}
	
	public static void setAppSdkState(int state) {
		new ConfigStore().putString("app_sdk_state", "" + state);
	}
	
	/** 删除解压的 SDK 目录及其记录 */
	public static void clearAppSdk() {
		ConfigStore.deleteFile(new File(PayPluginManager.getInstance().getSdkDir()));
		ConfigStore store = new ConfigStore();
		store.remove("app_sdk_version");
		// Both keys go, so getAppSdkVersion then returns "" and getAppSdkState returns 0.
		store.remove("app_sdk_state");
	}
	
	/** 已解压的 SDK 版本, "" 为没有 */
	public static String getAppSdkVersion() {
		return new ConfigStore().getString("app_sdk_version", "");
	}
	
	/** 下载的zip包是否已就绪 */
	public static boolean isPubUpdated(DownloadInfo info) {
		// A null info, an empty version or a missing file each give false.
		return info != null && !TextUtils.isEmpty(info.version) && new File(info.filePath).exists();
	}
	
	/** 检查解压的 SDK: 有 main.jar 时记下其版本并返回 0 */
	public static int check(String version) {
		// The jar name is appended to getSdkDir's value with no separator added; 1 means missing,
		// and then no version is recorded.
		if (!new File(PayPluginManager.getInstance().getSdkDir() + "main.jar").exists()) {
			return 1;
		}
		new ConfigStore().putString("app_sdk_version", version);
		return 0;
	}
}
