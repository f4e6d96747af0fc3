/*
 * Runs a blocking HTTP GET and packs the status code and body into a PsPushHttpReturn. A partial
 * wake lock is held around the whole request so the CPU stays awake while the call waits on the
 * network. The client's connection manager is shut down on both the success path and the failure
 * path, so every call builds a fresh client.
 */
package com.lenovo.lsf.payment.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class PsPushHttpRequest {
	private static final String TAG = "RK_PUSHSDK";
	private static final int DEFAULTTIMEOUT = 10000;

	public PsPushHttpRequest(boolean isHttps) {
	}

	public PsPushHttpReturn executeHttpGet(Context context, String url) {
		PsPushHttpReturn ret = new PsPushHttpReturn();
		// Only the logged copy has https rewritten to http; the request itself uses the URL
		// unchanged.
		Log.i(TAG, "URL: " + url.replace("https://", "http://"));

		PowerManager mPowerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock mWakeLock = mPowerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushSetting");
		mWakeLock.acquire();
		DefaultHttpClient httpClient = null;
		try {

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULTTIMEOUT);
			// Connect and read timeouts are both 10 seconds, so one call can hold the wake lock
			// for several such waits.
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClientParams.setRedirecting(httpParameters, true);

			httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpget);

			int code = response.getStatusLine().getStatusCode();

			Log.i(TAG, "ResponseCode: " + String.valueOf(code));
			String body = EntityUtils.toString(response.getEntity());
			Log.i(TAG, "Responsebody: " + body);
			httpClient.getConnectionManager().shutdown();

			ret.code = code;
			ret.body = body;
			ret.reader = new StringReader(body);
		} catch (Exception e) {
			Log.i(TAG, "PsPushHttpRequest.executeHttpGet() Exception");
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			ret.body = "";
			ret.reader = new StringReader("");
		}
		// Placed after the try/catch so the lock is released on both the normal path and the
		// exception path.
		mWakeLock.release();
		return ret;
	}
}
