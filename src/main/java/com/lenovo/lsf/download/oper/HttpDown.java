/*
 * Wraps HTTP access to one download URL. connect opens and keeps a connection to check for 200 and
 * give the file size; getInStream opens a separate ranged connection per piece; cancelConn drops
 * the kept one. getFileSize reads the kept connection, so connect must succeed first.
 */
package com.lenovo.lsf.download.oper;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件的HTTP连接
 */
public class HttpDown {
	private static final String TAG = "HttpDown";
	private static final int TIMEOUT = 20 * 1000;
	private String mUrl;
	private HttpURLConnection conn;

	public HttpDown(String url) {
		mUrl = url;
	}

	/**
	 * 连接服务器，返回是否成功
	 */
	public boolean connect() {
		try {
			// Opened once; a later connect asks the same connection again until cancelConn clears
			// it.
			if (conn == null) {
				conn = (HttpURLConnection) new URL(mUrl).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.i(TAG, "connect:" + e.toString());
			return false;
		}
	}

	/**
	 * 服务器上文件的大小
	 */
	public int getFileSize() {
		// HttpURLConnection gives -1 when the server sends no length.
		return conn.getContentLength();
	}

	/**
	 * URL中带扩展名的文件名
	 */
	public String getFileName() {
		String path = mUrl;
		// Example: ".../dir/app.apk?v=3" loses "?v=3" and yields "app.apk".
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 取文件从start到end（不含）的数据流，失败返回null
	 */
	public InputStream getInStream(int start, int end) {
		try {
			HttpURLConnection range = (HttpURLConnection) new URL(mUrl).openConnection();
			range.setConnectTimeout(TIMEOUT);
			range.setReadTimeout(TIMEOUT);
			// HTTP ranges include their last byte, hence end - 1: start 0, end 100 asks for
			// "bytes=0-99".
			range.setRequestProperty("Range", "bytes=" + start + "-" + (end - 1));
			int code = range.getResponseCode();
			// A plain 200 carries the whole file from byte 0, so it fits only a piece that also
			// starts at 0.
			if (code == HttpURLConnection.HTTP_PARTIAL || (code == HttpURLConnection.HTTP_OK && start == 0)) {
				return range.getInputStream();
			}
			range.disconnect();
		} catch (Exception e) {
			Log.i(TAG, "getInStream:" + e.toString());
		}
		return null;
	}

	public void closeInputStream(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			Log.i(TAG, "closeInputStream:" + e.toString());
		}
	}

	public void cancelConn() {
		if (conn != null) {
			conn.disconnect();
			conn = null;
		}
	}
}
