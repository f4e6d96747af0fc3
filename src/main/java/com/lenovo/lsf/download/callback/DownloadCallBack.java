/*
 * Listener that the download code calls when a download completes, passing the saved file's path
 * and its record's path, or when a pause ends, passing the stop code.
 */
package com.lenovo.lsf.download.callback;

public interface DownloadCallBack {

	/**
	 * downloadOver ani callback
	 * 
	 * @param saveAPKPath
	 *            : the downloaded file's path
	 * @param diaryPath
	 *            : the path of the download's record
	 */
	public void onFinish(String saveAPKPath, String diaryPath);
	/**
	 * Callback interface for pauseDownload
	 * 
	 * @param errorCode
	 *            : the DWN_xxx code of why the download stopped
	 */
	public void onPauseFinish(String errorCode);
	
}
