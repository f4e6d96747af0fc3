/*
 * Answers the download code's checks before it starts: whether a network connection is up and how
 * many bytes are free on external or internal storage. When a check fails it opens the system
 * screens for wireless settings or app management. Space comes from StatFs on the storage's root
 * path.
 */
package com.lenovo.lsf.download.oper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

/**
 * 网络与存储空间检查
 */
public class NetWorkSetting {
	/**
	 * 下载时存储空间至少要多留出的大小
	 */
	public static final long SUS_DOWNLOAD_MINUSERSPACESIZE = 3072 * 1024;
	private Context mContext;

	public NetWorkSetting(Context context) {
		mContext = context;
	}

	public boolean checkNetWorkUse() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network or it is still connecting.
		return info != null && info.isConnected();
	}

	/**
	 * SD卡可用空间，没有SD卡返回-1
	 */
	public long getAvailableExternalMemorySize() {
		// -1 means no mounted external storage, told apart from 0 free bytes.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		return availableSize(Environment.getExternalStorageDirectory().getPath());
	}

	public long getAvailableInternalMemorySize() {
		return availableSize(Environment.getDataDirectory().getPath());
	}

	private long availableSize(String path) {
		StatFs stat = new StatFs(path);
		// The cast comes before the multiply so large sizes don't overflow int: 1,000,000 blocks
		// of 4096 bytes is 4,096,000,000, above int's maximum.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/**
	 * 打开网络设置
	 */
	public void showNetworkSetting() {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// Needed because the stored context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * 打开应用管理，清理空间
	 */
	public void gotoApplicationManager() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
