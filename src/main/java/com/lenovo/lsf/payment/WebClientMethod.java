/*
 * Runs one HTTP GET or POST on a background thread with the current session token sent as a
 * cookie. It reports the outcome to a Payment.IHttpResponse listener or, for auth failures, as
 * messages to the given Handler. The paytype fixed at construction routes shared state: "payment"
 * writes progress, token and alert text into Payment's static fields, and any other value writes
 * into RechargeActivity's. The token comes from PaymentService.authenCB, so a pay, recharge or
 * balance call must have set it first. setCookie puts the same token into the WebView cookie store
 * for the flow's base URL.
 */
package com.lenovo.lsf.payment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.webkit.CookieManager;

import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.PayString;
import com.lenovo.lsf.payment.util.Log;
import com.lenovo.lsf.payment.util.NetworkHandler;

import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebClientMethod implements PayString {
	public WebClientMethod mWebClientMethod;
	private String TAG = "WebClientMethod";
	Handler mHandler;
	 String mpaytype;
	 Context  mContext;
	public WebClientMethod (Context context,Handler handler,String paytype){
	        mHandler = handler;
	        mpaytype= paytype;
	        mContext=context;
	        Log.i(TAG, "mpaytype=========:" + mpaytype);
	}
	/**
	 * 
	 * @param context
	 * @param url
	 * @param type 1 为 POST，2 为 GET
	 * @param entity
	 * @param proMsg
	 * @param lis
	 * @param showDialog
	 */
	public void executeHttpMethod(final Context context ,final String url,final int type,final HttpEntity entity,
			String proMsg,final Payment.IHttpResponse lis,final boolean showDialog){
		 // proMsg, or the default progress string when proMsg is null, becomes the static progress
		 // text of the flow named by mpaytype.
		 Log.i(TAG,"WebClientMethod executeHttpMethod mpaytype:"+mpaytype);
		 if(proMsg!=null){
			 if(mpaytype.equals("payment")){
				    Payment.mProgressMsg=proMsg ;
				}else{
					RechargeActivity.mProgressMsg=proMsg ;
					}
	    }else{
	    	if(mpaytype.equals("payment")){
	    		Payment.mProgressMsg=mContext.getString(PaymentLink.dlg_progress_default());
			}else{
				RechargeActivity.mProgressMsg=mContext.getString(PaymentLink.dlg_progress_default());
				}
	    }
		 if(mpaytype.equals("payment")){
			 // Set here and again in finally, so for "payment" the flag ends up true whatever the
			 // outcome.
			 Payment.cancelTemp=true;
		 }
		 if(showDialog){
			 // arg1 DLG_TRANSITION names the dialog. A matching dismiss message is posted in
			 // finally on every path, including the 401 and RemoteException returns.
			 mHandler.obtainMessage(MSG_SHOW_DIALOG,DLG_TRANSITION,0).sendToTarget();
		 }
		Thread t = new Thread() {
			@Override
			public void run() {
				HttpUriRequest request = null;
				String stUri = url;
				switch (type) {
				case HTTP_POST:
					request = new HttpPost(stUri);
					break;
				case HTTP_GET:
					request = new HttpGet(stUri);
					break;
				// Any type other than HTTP_POST or HTTP_GET leaves request null. The addHeader
				// call below then throws into the generic catch, which reaches lis.onError.
				default:
					break;
				}
				// Only a POST carries the entity; for a GET it is dropped.
				if (entity != null && request instanceof HttpPost) {
					((HttpPost) request).setEntity(entity);
				}
				DefaultHttpClient httpClient = NetworkHandler.getHttpClient(context, null);
				int resCode = -1;
				String err = null, resBody = null;
				String lpsust;
				boolean isErr = false;
				try{ 
					// A fresh token is fetched for every request and also stored in the static
					// lpsust field of the flow.
					lpsust = PaymentService.authenCB.getUstData("pay.lps.lenovo.com", false);
					if(mpaytype.equals("payment")){
						Payment.lpsust=lpsust;
					}else{
						RechargeActivity.lpsust=lpsust;
					}
				    request.addHeader("Cookie", "lpsust="+lpsust);
					Uri turi = Uri.parse(stUri);
					Log.i(TAG,
							"executeHttpMethod.url=" + stUri);
					String scheme = turi.getScheme();
                    // The port comes from the scheme alone and any port in the URL is ignored.
                    // https gives 443; anything else, including a missing scheme, gives 80.
                    int port = (scheme != null) && "https".equalsIgnoreCase(scheme) ? 443 : 80;
					HttpHost tHttpHost = new HttpHost(turi.getHost(), port, turi.getScheme());
					Log.i(TAG, "~~~~~~~~~~~~~host: " + turi.getHost());
					Log.i(TAG, "~~~~~~~~~~~scheme: " + scheme);
                    HttpResponse hresp = httpClient.execute(tHttpHost, request);

                    Log.i(TAG, "====================================");
					resCode = hresp.getStatusLine().getStatusCode();
					resBody = EntityUtils.toString(hresp.getEntity());
					Log.i(TAG, "executeHttpMethod.resCode=" + resCode);
					Log.i(TAG, "executeHttpMethod.resBody=" + resBody);
					// A 401 never reaches the listener. The account-info text is stored as the
					// flow's alert, then "payment" gets PAY_FAILURE with "PAY_FAILED" and other
					// flows get PAY_FAILURE_401.
					if(resCode==401){
						String countinfo=mContext.getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
						if(mpaytype.equals("payment")){
							Payment.alertMessage = countinfo;
							mHandler.obtainMessage(PAY_FAILURE,"PAY_FAILED").sendToTarget();
							return;
						}else{
							RechargeActivity.alertMessage = countinfo;
							mHandler.obtainMessage(PAY_FAILURE_401).sendToTarget();
							return;
							}
					}else{
						if(mpaytype.equals("payment")){
						}
					}
				}catch(RemoteException e){
					// As on 401, the message reports the failure and lis is never called.
					if(mpaytype.equals("payment")){
						Payment.alertMessage =mContext.getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
						mHandler.obtainMessage(PAY_FAILURE,"PAY_FAILED").sendToTarget();
					}else{
						mHandler.obtainMessage(PAY_FAILURE_401).sendToTarget();
						}
					return;
				}catch (Exception e) {
					isErr = true;
					if(mpaytype.equals("payment")){
					}
					if (e instanceof SocketTimeoutException){
						err = context.getString(PaymentLink.err_connection_timeout());
					}else{
						err = e.toString();
					}
				}finally {
					if(mpaytype.equals("payment")){
						Payment.cancelTemp=true;
					}
					if (showDialog) {
						mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_TRANSITION, 0).sendToTarget();
					}
					if (httpClient != null) {
						// The client's connections are closed after each request.
						httpClient.getConnectionManager().shutdown();
					}
				}
				// Listener callbacks run on this worker thread, after the dismiss message has been
				// posted.
				if (isErr) {
					if (lis != null) {
						lis.onError(err);
					}
				} else {
					if (lis != null) {
						lis.onResult(resCode, resBody);
					}
				}
			}
		};
		t.start();
	}
	/**
	* @Description: 将lpsust写入cookie
	* @return void
	*/
	public void setCookie(){
		Log.i(TAG,"Javascript invoke rechargeActivity freshCookie mpaytype:" + mpaytype);
		String lpsust;
		try {
			// Without an auth callback the session is treated as lost. "payment" shows the
			// low-memory finish text as a pay failure; other flows finish their activity when the
			// context is one.
			if(PaymentService.authenCB==null){
				Log.i(TAG,"PaymentService.authenCB is nulll=========================>");
				if("payment".equals(mpaytype)){
					Log.i(TAG,"mpaytype:"+mpaytype);
					Payment.alertMessage =mContext.getResources().getString(PaymentLink.low_memory_finish());
					mHandler.obtainMessage(PAY_FAILURE,"PAY_FAILED").sendToTarget();
					
				}else{
					Log.i(TAG,"mpaytype:"+mpaytype);
					if(mContext instanceof Activity){
						((Activity) mContext).finish();
					}
				}
				return;
			}
			lpsust = PaymentService.authenCB.getUstData("pay.lps.lenovo.com",false);
			String BASE_URL;
			Log.i(TAG,"mpaytype=========:" + mpaytype);
			if(mpaytype.equals("payment")){
				Payment.lpsust=lpsust;
				BASE_URL=Payment.BASE_URL;
				Log.i(TAG,"Payment  BASE_URL:" + BASE_URL);
			}else{
				RechargeActivity.lpsust=lpsust;
				BASE_URL=RechargeActivity.BASE_URL;
				Log.i(TAG,"RechargeActivity  BASE_URL:" + BASE_URL);
			}
			
			CookieManager cookieManager = CookieManager.getInstance();
			Log.i(TAG,"BASE_URL:" + BASE_URL);
			// The cookie is set for the flow's static BASE_URL, so that field must be set before
			// this runs.
			cookieManager.setCookie(BASE_URL, "lpsust=" + lpsust);
		 }catch(RemoteException e){
				if(mpaytype.equals("payment")){
					Payment.alertMessage =mContext.getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
					mHandler.obtainMessage(PAY_FAILURE,"PAY_FAILED").sendToTarget();
				}else{
					mHandler.obtainMessage(PAY_FAILURE_401).sendToTarget();
					}
		}
	}
}
