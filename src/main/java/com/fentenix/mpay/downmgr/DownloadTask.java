/*
 * Holds one thread's byte range of a download and how many bytes of it are already written; only
 * completeSize changes after construction.
 */
package com.fentenix.mpay.downmgr;

/**
 * 一个下载线程负责的范围与进度 (表 download_info 的一行)
 */
public final class DownloadTask {
	
	private int threadId;
	/**
	 * The range is inclusive: a single thread covering a 1000-byte file has startPos 0 and endPos
	 * 999.
	 */
	private int startPos;
	private int endPos;
	/**
	 * Bytes written so far, counted from startPos; the next byte to fetch is startPos +
	 * completeSize, e.g. 0 + 400 gives 400.
	 */
	private int completeSize;
	private int fileSize;
	private String url;
	
	public DownloadTask(int threadId, int startPos, int endPos, int completeSize, int fileSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.fileSize = fileSize;
		this.url = url;
	}
	
	public final int getThreadId() {
		return threadId;
	}
	
	public final int getStartPos() {
		return startPos;
	}
	
	public final int getEndPos() {
		return endPos;
	}
	
	public final int getCompleteSize() {
		return completeSize;
	}
	
	public final void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}
	
	public final int getFileSize() {
		return fileSize;
	}
	
	public final String getUrl() {
		return url;
	}
}
