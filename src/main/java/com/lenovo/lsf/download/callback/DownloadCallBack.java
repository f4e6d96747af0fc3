package com.lenovo.lsf.download.callback;

public interface DownloadCallBack {

	/**
	 * downloadOver ani callback
	 * 
	 * @param appName
	 *            : the download app's name
	 * @param callbackMessage
	 *            : download's result
	 */
	public void onFinish(String appName, String callbackMessage);
	/**
	 * Callback interface for pauseDownload
	 * 
	 * @param appName
	 *            : the download app's name
	 */
	public void onPauseFinish(String appName);
	
}
