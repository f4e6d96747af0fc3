/*
 * Plain record of one zip package known to the loader, filled and read by other code.
 */
package com.fentenix.mpay.downmgr;

/**
 * 已下载（或内置）的zip包记录
 */
public final class DownloadInfo {
	public String platformId;
	public int type;
	public String version;
	public String md5;
	public String fileName;
	public String filePath;
	public String hash;
}
