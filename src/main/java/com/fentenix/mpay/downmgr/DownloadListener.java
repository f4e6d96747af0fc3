package com.fentenix.mpay.downmgr;

/**
 * 下载进度监听
 */
public interface DownloadListener {
}
