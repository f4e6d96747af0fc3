/*
 * Hosts a recharge web page from the payment server in a WebView and connects it to native payment
 * features. onCreate reads the page URL from the launching intent, builds the server base URL,
 * sets up the WebView clients and the "payment" JavaScript interface, then queues a cookie refresh
 * followed by the page load. Worker threads, WebView callbacks and the trade observer post message
 * codes to mHandler, which shows and removes managed dialogs, loads URLs, drives the plugin APK
 * download and install, and ends the activity with a result code. unionPayHandler turns a
 * union-pay response body into either an error exit or a launch of PaymentUnionPay. Static fields
 * such as BASE_URL, query_url, alertMessage and mProgressMsg carry state between these callbacks.
 */
package com.lenovo.lsf.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lenovo.lsf.download.FileDownloader;
import com.lenovo.lsf.download.oper.NetWorkSetting;
import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.PayString;
import com.lenovo.lsf.payment.util.Log;
import com.lenovo.lsf.payment.util.PayUtil;
import com.lenovo.lsf.payment.util.PsServerInfo;
import com.lenovo.lsf.trade.ITradeObserver;
import com.lenovo.lsf.trade.LsfTradeService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends Activity implements PayString {
	
	
	View rechargeview;
	WebClientMethod mWebClientMethod;
	ApkDownload mApkDownload;
	PaymentDialog mPaymentDialog;
	Context mContext;
	volatile boolean pullLpsust;
	private static final String TAG = "PK_PAYMENT_CHARGE";
	
	public  static final boolean Debug= false;
	/**
	 * Type tag passed to ApkDownload and WebClientMethod, and compared with
	 * ApkInstallReceiver.broadtype in onResume, so this screen only reacts to installs made for
	 * "recharge".
	 */
	public static final String mpaytype = "recharge";
	private String mUrl;
	/**
	 * Set on every onCreate from the "pay" server address plus "lepay/". shouldOverrideUrlLoading
	 * keeps only URLs with this prefix inside the WebView, and the union-pay help page is built
	 * from it.
	 */
	public static String BASE_URL ;
	public static String lpsust;
	/**
	 * Result-query page URL parsed from the trade data in trade(). It is loaded after the trade
	 * reports back, or when the user confirms in the finish dialog, and stays null until trade()
	 * sets it.
	 */
	public static String query_url ;
	private static final int RESULT_CODE_100 = 100;
	private static final int RESULT_CODE_401 = 401;
	private WebView mWebView;
	/**
	 * Toast text for RECHARGE_FAILURE; it is written just before that message is posted.
	 */
	public static String alertMessage = null;
	/**
	 * Text for the DLG_TRANSITION dialog. onProgressChanged rewrites it before each show.
	 */
	public static String mProgressMsg = "";
    private ImageView mImageButton;
    /**
     * True from the first progress update below 100 until the update at 100, so the transition
     * dialog is shown and hidden once per page load rather than on every progress tick.
     */
    private boolean mInLoad;
    /**
     * One-shot override for the next progress text. It is set before the result-query page loads
     * and cleared by the first onProgressChanged that reads it.
     */
    private String mShowTransitionMsg= null;
	public static String saveAPKLocalPath = null;
	public static String diarysavePath = null;
	private FileDownloader mFileloader;
	
    /**
     * Receives the union-pay response body as msg.obj and always shows the finish dialog first. A
     * body containing "uperror" ends the activity through RECHARGE_FAILURE; any other non-blank
     * body is handed to PaymentUnionPay; a null or blank body posts a network-break result.
     */
    private Handler unionPayHandler= new Handler(){
    @Override
    public void handleMessage(Message msg){
				showDialog(DLG_RECHARGE_FINISH);
				String body = (String) msg.obj;
				Log.i(TAG, String.format("pay body(%s)", body));
				if(body != null && !body.trim().equals("")){
					if(body.indexOf("uperror") != -1){//返回数据为upError 走界面显示错误内容
						// Keeps the text after the marker and one separator character, e.g.
						// "uperror:card declined" gives "card declined".
						RechargeActivity.alertMessage = body.substring("uperror".length()+1, body.length());
						mHandler.obtainMessage(RECHARGE_FAILURE).sendToTarget();
					}else{
						Intent intent = new Intent(RechargeActivity.this, PaymentUnionPay.class);
						Bundle mBundle = new Bundle();
						mBundle.putString(PaymentUnionPay.UnionPayData, body);
						intent.putExtras(mBundle);
						// Limits the intent to this app's own package.
						intent.setPackage(getPackageName());
						startActivity(intent);
						// The transition dialog is closed once the union-pay screen is started.
						mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_TRANSITION, 0).sendToTarget();
					}
				}else{
					mHandler.obtainMessage(MSG_RECHARGE_RESULT, "NETWORK_BREAK").sendToTarget();
				}
	}
	};
	
	/**
	 * Created with the no-arg constructor while the activity is being built on the main thread, so
	 * every case runs there. Background callbacks route all UI work through this handler.
	 */
	private Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg){
			Log.i(TAG, "mHandler:"+msg.what);
			switch (msg.what) {
			case FRESH_COOKIE:
				Log.i(TAG, "fresh cookie");
				  // setCookie runs off the main thread. This case does not reload the page
				  // afterwards.
				  new Thread(new Runnable(){
						@Override
						public void run() {
							mWebClientMethod.setCookie();
					}} ).start();
					break;
			case LOAD_URL:
				Log.i(TAG, "set cookie url:"+msg.obj);
				  // onDestroy sets mWebView to null, and a LOAD_URL may still be queued when that
				  // happens.
				  if(mWebView != null){
					  mWebView.loadUrl((String)msg.obj);
				  }
				  break;
			case MSG_DISMISS_DIALOG:
				removeDialog(msg.arg1);
				break;
			case MSG_SHOW_DIALOG:
				// Removing before showing makes onCreateDialog build a fresh dialog, so
				// DLG_TRANSITION picks up the current mProgressMsg instead of a cached instance.
				removeDialog(msg.arg1);
				showDialog(msg.arg1);
				break;
			// Posted when the WebView receives an HTTP auth challenge; the caller gets 401.
			case PAY_FAILURE_401:
				setResult(RESULT_CODE_401);
				finish();
				break;
			case RECHARGE_FAILURE:
				Toast.makeText(RechargeActivity.this, alertMessage, Toast.LENGTH_LONG ).show();
				setResult(RESULT_CODE_100);
				finish();
				break;
			// Only "NETWORK_BREAK" and "ILLEGAL_ARGUMENT" are acted on. A network break only shows
			// a toast and keeps the page open; an illegal argument also finishes with 100. Any
			// other string does nothing.
			case MSG_RECHARGE_RESULT:
				String result = (String)msg.obj;
				if("NETWORK_BREAK".equals(result)){
					Toast.makeText(RechargeActivity.this , getResources().getString(PaymentLink.RECHARGE_NETWORK_BREAK()), Toast.LENGTH_LONG ).show();
				}else if("ILLEGAL_ARGUMENT".equals(result)){
					Toast.makeText(RechargeActivity.this , getResources().getString(PaymentLink.RECHARGE_ILLEGAL_ARGUMENT()) , Toast.LENGTH_LONG ).show();
					setResult(RESULT_CODE_100);
    				finish();
				}
				break;
			// Shows whatever msg.obj carries as a toast, so obj must be non-null.
			case -1:
				Toast.makeText(RechargeActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			// Unlike FRESH_COOKIE, this waits for the cookie to be set on the worker thread and
			// only then posts LOAD_URL with mUrl, so the first page request carries the cookie.
			case FRESH_COOKIE_LOAD_URL:
				new Thread(new Runnable(){
					@Override
					public void run() {
						mWebClientMethod.setCookie();
						mHandler.obtainMessage(LOAD_URL, mUrl).sendToTarget();
				}} ).start();
				break;
			// Both download dialogs are queued for dismissal before the install, so the install
			// runs after they close.
			case DOWNLOAD_SUCCESS:
				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD_PROGRESS, 0).sendToTarget();
				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD,0).sendToTarget();
				Toast.makeText(RechargeActivity.this, "示例安全支付服务安装文件下载完成", Toast.LENGTH_SHORT).show();
				 mHandler.obtainMessage(INSTALL_APK).sendToTarget();
				 break;
			// isshowToast is false only when the user pressed stop in the progress dialog. That
			// path has already opened DLG_EXIT_DOWNLOAD, so the dialog is left open and the flag
			// is reset; otherwise the exit dialog is closed.
			case DOWNLOAD_STOP:
				if(isshowToast){
					mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0).sendToTarget();
				}else{
					isshowToast = true;
				}
				 mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD_PROGRESS,0).sendToTarget();
				 Log.i("Payment is goon==","Payment is goon==========="+isgoon);
				 if(msg.obj!=null){
					 String status = (String)msg.obj;
					 // DWN_001 opens network settings and DWN_006 opens the application manager.
					 // Any other status is reported to the page through DownloadPauseMsg.
					 if(status.equals("DWN_001")){
						 NetWorkSetting netWorkset = new NetWorkSetting(RechargeActivity.this);
						 netWorkset.showNetworkSetting();
					 }else if(status.equals("DWN_006")){
						 NetWorkSetting netWorkset = new NetWorkSetting(RechargeActivity.this);
						 netWorkset.gotoApplicationManager();
					 }else{
					 	// isgoon is set when the user chose to keep downloading from the exit
					 	// dialog. The first stop after that reports "DWN_0041" instead of the real
					 	// status, then clears the flag.
					 	if (isgoon){
						 msg.obj = "DWN_0041";
						 mApkDownload.DownloadPauseMsg(msg.obj,WebSubmitInterface.mCallbackMethod, WebSubmitInterface.mNeedUpdate, mWebView);
						 isgoon =false;
						 Log.i("Payment is goon==","Payment is goon==========="+isgoon);
						}else{
							 mApkDownload.DownloadPauseMsg(msg.obj,WebSubmitInterface.mCallbackMethod, WebSubmitInterface.mNeedUpdate, mWebView);
						}
					 }
				 }
				 break;
			case INSTALL_APK:
				Log.i(TAG,saveAPKLocalPath);
				mApkDownload.installApk(saveAPKLocalPath,"recharge",diarysavePath);
				break;
			// Calls the page's stored callback with 'Y'. This is skipped when the page registered
			// no callback.
			case LOAD_NEWURL:
				if(WebSubmitInterface.mCallbackMethod!= null){
				StringBuilder build = new StringBuilder();
				build.append("javascript:");
				build.append(WebSubmitInterface.mCallbackMethod);
				build.append("('Y')");
				
				mWebView.loadUrl(build.toString());
			}else{
				Log.i(TAG,"mCallbackMethod===============IS NULL");
			}
				break;
			// Posted from onResume once a matching install has been seen, to tell the page the
			// plugin is ready.
			case LOAD_INSTALLURL:
				Log.i(TAG, "========onResume install url");
				mWebView.loadUrl("javascript:"+WebSubmitInterface.mCallbackMethod+"('Y')");
				Log.i(TAG, "========onResume install url");
				break;
			default:
				break;
			}
		}
		  
	};
	/**
	 * Set by the exit dialog's continue choice and read once by DOWNLOAD_STOP.
	 */
	private boolean isgoon = false;
	/**
	 * Cleared by the stop button in the progress dialog so that DOWNLOAD_STOP keeps the exit
	 * dialog open.
	 */
	private boolean isshowToast = true;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Display display = getWindowManager().getDefaultDisplay();
        Window window = getWindow();       
        WindowManager.LayoutParams lp = window.getAttributes(); 
        // Fills the window's layout attribute fields from the display size, e.g. 720x1280 gives
        // width 716 and height 1126, anchored at the bottom.
        lp.width =(int) (display.getWidth() * 0.995); //设置宽度
        lp.height = (int) (display.getHeight() * 0.88);
        lp.gravity = Gravity.BOTTOM;
        
        // The page URL comes from the launching intent's data; init URL-decodes it before loading.
        mUrl = getIntent().getDataString();	   
        Log.i(TAG, "mUrl:::"+mUrl);
        setContentView(PaymentLink.recharge());
        // Must be set before init, because init queues the page load and shouldOverrideUrlLoading
        // compares URLs against this prefix.
        BASE_URL = PsServerInfo.queryServerUrl(this,"pay") + "lepay/";
        // init runs before mWebClientMethod exists, but it only queues FRESH_COOKIE_LOAD_URL on
        // mHandler. That message is handled after onCreate returns, so setCookie sees a built
        // mWebClientMethod.
        init();
        
        mPaymentDialog = new PaymentDialog(this);
        mApkDownload = new ApkDownload(this,mpaytype);
        mFileloader = new FileDownloader(this);
        mWebClientMethod = new WebClientMethod(this, mHandler,mpaytype);
        mContext = this;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Rebuilt on each resume, replacing the instance made in onCreate.
    	mApkDownload = new ApkDownload(this,mpaytype);
    	WebView.enablePlatformNotifications();
    	Log.i(TAG, "onResume");
    	Log.i(TAG, "ISINSTALLNEWAPK==>"+ApkInstallReceiver.isISINSTALLNEWAPK());
    	// The install flag is static on the receiver. It is cleared only when broadtype is
    	// "recharge", so an install made for another payment type is left for that screen.
    	if(ApkInstallReceiver.isISINSTALLNEWAPK()){
			if(mpaytype.equals(ApkInstallReceiver.broadtype)){
				ApkInstallReceiver.ISINSTALLNEWAPK = false;
				Log.i(TAG, "LOAD TO OTHRE==================");
				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0).sendToTarget();
    			mHandler.obtainMessage(LOAD_INSTALLURL).sendToTarget();
			}
		}
    	Log.i(TAG, "onResume");
    	// Every resume refreshes the cookie on a worker thread without reloading the page.
    	mHandler.obtainMessage(FRESH_COOKIE).sendToTarget();
    }

    /**
     * Looks up views from the layout set in onCreate, so it must run after setContentView.
     */
    private void init(){
    	mImageButton = (ImageView) findViewById(PaymentLink.cancle_image());
    	mProgressMsg = getString(PaymentLink.dlg_progress_default());
    	mWebView = (WebView) findViewById(PaymentLink.webview());
    	
        // The cookie sync manager is created here, before WebClientMethod sets cookies.
        CookieSyncManager.createInstance(mWebView.getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.setWebViewClient(
        		/**  mWebView.setWebViewClient(new WebViewClient()); 这个方法会自动调用,
            用于确保web可以通过链接跳转,否则会默认调用Android浏览器 
            */
        new WebViewClient(){
        	@Override
        	public void onReceivedHttpAuthRequest(WebView view,
        			HttpAuthHandler handler, String host, String realm) {
        		   super.onReceivedHttpAuthRequest(view, handler, host, realm);
        		   Log.d(TAG, "receive server reponse 401 !!!");
        		   Log.i(TAG, "401:"+mWebView.getUrl());
        		   // Ends the activity with 401 through mHandler rather than asking the user for
        		   // credentials.
        		   mHandler.obtainMessage(PAY_FAILURE_401).sendToTarget();
        	}
        	@Override
        	 public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) { 
		          handler.cancel(); // 拒绝证书无效的网站
		      }
        	@Override
        	public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
        		// Only logs the network state or shows a toast; the failed page stays as it is.
        		ConnectivityManager cm =(ConnectivityManager)RechargeActivity.this.
                getSystemService(Context.CONNECTIVITY_SERVICE); 
        		NetworkInfo info = cm.getActiveNetworkInfo();
		          if (info != null) {
		              Log.i("网络状太:" , info.toString());
		          } else {
		              Toast.makeText(RechargeActivity.this, "network is" +
		                " not connect", Toast.LENGTH_SHORT).show();
		              Log.i("网络状太:" , "NetWorkInfo is null");
		          }
        		Log.i(TAG, "WebView.onReceivedError()");
			}
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		Log.i(TAG, "shouldOverrideUrlLoading---url:"+url);
        		ConnectivityManager cm =(ConnectivityManager)RechargeActivity.this.
        		                getSystemService(Context.CONNECTIVITY_SERVICE); 
        		NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.getState() == NetworkInfo.State.CONNECTED){
                	if (url.startsWith(BASE_URL)) {
                		mWebView.loadUrl(url);
                	} else { // 支付服务器以外的页面不在带payment接口的WebView里打开,交给浏览器
                		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                	}
                }else{
                	Toast.makeText(RechargeActivity.this 
                			, getResources().getString(PaymentLink.NETWORK_BREAK_FAILURE())
                			, Toast.LENGTH_LONG )
           			.show();
                }
        		return true;
        	}

	       @Override
		 public void onFormResubmission(WebView view, Message dontResend,
		     Message resend) {
		    	// Form data is always resent on resubmission without asking the user.
		    	resend.sendToTarget();
		 }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
        	 
        	@Override
			public void onProgressChanged(WebView view, int newProgress) {
	        	if(mShowTransitionMsg!= null){
	        		mProgressMsg = mShowTransitionMsg;
	        		mShowTransitionMsg =null;
	        	}else{
	        		mProgressMsg = getString(PaymentLink.dlg_progress_default());
	        	}
	    		if(newProgress == 100){
	    			Log.i(TAG, "finish load url:"+view.getOriginalUrl());
	    			if(mInLoad){
	    				hideProgress();
	    				mInLoad = false;
	    			}
	    		}else{
	    			if(!mInLoad){
	    				showProgress();
	    				mInLoad = true;
	    			}
	    		}
			}

        	@Override
            public boolean onJsConfirm(WebView view, String url, String jsonData, JsResult result) {
                Log.i(TAG,"onJsConfirm !!!");
                Log.i(TAG,"jsonData = "+jsonData);
                try{
                	JSONObject data = new JSONObject(jsonData);
    		        PayUtil.confirm(RechargeActivity.this,  result,  data); 
                }catch (Exception e) {
					new AlertDialog.Builder(RechargeActivity.this).setMessage(jsonData).show();
	                //下面的语句是于js交互时确保js返回 不会使js一直等待应答，js不会再继续执行
	                result.confirm();
				}
       
                return true;
            }
        });

        mImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The close image ends the activity with result 100.
				setResult(RESULT_CODE_100);
				finish();
			}
		});
        
        // Exposes SubmitInterface to page scripts as "payment". It receives both handlers, so page
        // calls can open dialogs and start the union-pay flow.
        mWebView.addJavascriptInterface(new SubmitInterface(mHandler, this, mWebView, unionPayHandler), "payment");
        // The transition dialog goes up before the page load is queued.
        mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_TRANSITION, 0).sendToTarget();
        try {
			// The intent data is URL-decoded once before loading, e.g. "%3A" becomes ":".
			mUrl = URLDecoder.decode(mUrl, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        mHandler.obtainMessage(FRESH_COOKIE_LOAD_URL, mUrl).sendToTarget();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        	case DLG_RECHARGE_FINISH:
        		dialog = new AlertDialog.Builder(RechargeActivity.this)
        		.setIcon(getResources().getDrawable(PaymentLink.union_finish_icon()))
        		.setTitle(PaymentLink.UNION_PAY_TITLE())
        		.setMessage(PaymentLink.UNION_RECHARGE_BODY())
        		.setPositiveButton(PaymentLink.UNION_RECHARGE_FINISH(), 
        				new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Loads query_url with the result progress text only when
								// connected. Otherwise the finish dialog stays open and a toast is
								// shown.
								ConnectivityManager cm =(ConnectivityManager)RechargeActivity.this.
				                getSystemService(Context.CONNECTIVITY_SERVICE); 
								NetworkInfo info = cm.getActiveNetworkInfo();
					            if (info != null 
					            		&& info.getState() == NetworkInfo.State.CONNECTED) {
					            	mShowTransitionMsg = getString(PaymentLink.dlg_progress_recharge_result());
									removeDialog(DLG_RECHARGE_FINISH);
									mWebView.loadUrl(query_url);
					            }else{
					            	Toast.makeText(RechargeActivity.this 
				                			, getResources().getString(PaymentLink.NETWORK_BREAK_FAILURE())
				                			, Toast.LENGTH_LONG )
				           			.show();
					            }
							}
				        }) 
				   .setNeutralButton(PaymentLink.UNION_RECHARGE_CANCEL(),
				    new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral button opens the union-pay help page under BASE_URL outside
						// this app.
						removeDialog(DLG_RECHARGE_FINISH);
						Intent viewIntent =
						     new Intent("android.intent.action.VIEW",
						     Uri.parse(BASE_URL+"static/page/unionpay.html"));
						 startActivity(viewIntent);
					}
	        	}).create();
				break;
    		case DLG_TRANSITION:
    			dialog = mPaymentDialog.createDialog(mProgressMsg);
    			break;
    		case DLG_DOWNLOAD:
            	 // The title prefers the update message supplied by the page and falls back to the
            	 // default plugin text.
            	 String msgtitle ; 
            	 if(WebSubmitInterface.mUpdateMsg!= null){
            		 msgtitle= WebSubmitInterface.mUpdateMsg;
            	 }else{
            		 msgtitle =mContext.getString(PaymentLink.downloadplugin());
            	 }
            	  dialog = mPaymentDialog.createDialog(msgtitle,
            				mContext.getString(PaymentLink.download_ok()),
            				mContext.getString(PaymentLink.download_cancel()),
            				new PaymentDialogCallback(){
            					
            		@Override
            		public void onReturnDialog(String type, boolean checkbtn) {
            			// Either button closes the dialog; only OK starts a download thread that
            			// reports back to mHandler.
            			if(checkbtn){
            				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD, 0).sendToTarget();
            				mApkDownload.createDownThread(mHandler);
            			}else{
            				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD, 0).sendToTarget();
            			}
            		}
            	})	;
            	break;
    		case DLG_DOWNLOAD_PROGRESS:
            	 dialog = mPaymentDialog.createDownloadProgressDialog(mContext.getString(PaymentLink.download_progress()),
            			 new PaymentDialogCallback(){

								@Override
								public void onReturnDialog(String type,
										boolean checkbtn) {
									// Stop clears isshowToast so DOWNLOAD_STOP keeps the exit
									// dialog, halts the transfer, and opens the exit confirmation.
									if(checkbtn){
										isshowToast = false;
										mFileloader.stopDownloadTask();
										mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_EXIT_DOWNLOAD,0).sendToTarget();
									}
								}
            			 }, true);	
            	 break;
    		case DLG_EXIT_DOWNLOAD:
            	dialog = mPaymentDialog.createDialog(mContext.getString(PaymentLink.downloadplugin_cancel()),
        				mContext.getString(PaymentLink.download_ok()),
        				mContext.getString(PaymentLink.downloadplugincancel_cancel()),
        				new PaymentDialogCallback(){
        					
        		@Override
        		public void onReturnDialog(String type, boolean checkbtn) {
        			// The positive button leaves the download stopped. The other button sets
        			// isgoon and starts a new download thread.
        			if(checkbtn){
        				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0).sendToTarget();
        				mHandler.obtainMessage(MSG_DISMISS_DIALOG,DLG_DOWNLOAD_PROGRESS,0);
        			}else{
        				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0).sendToTarget();
        				mHandler.obtainMessage(MSG_DISMISS_DIALOG,DLG_DOWNLOAD_PROGRESS,0);
        				isgoon= true;
        				mApkDownload.createDownThread(mHandler);
        			}
				}
        	})	;
        	break;
        	
    		case DLG_DOWNLOADUPDATE:
            	 String msguptitle ; 
            	 if(WebSubmitInterface.mUpdateMsg!= null){
            		 msguptitle= WebSubmitInterface.mUpdateMsg;
            	 }else{
            		 msguptitle =mContext.getString(PaymentLink.downloadplugin_up());
            	 }
            
            	  dialog = mPaymentDialog.createDialog(msguptitle,
            				mContext.getString(PaymentLink.download_goonok()),
            				mContext.getString(PaymentLink.download_gooncancel()),
            				new PaymentDialogCallback(){
            					
            		@Override
            		public void onReturnDialog(String type, boolean checkbtn) {
            			// Declining tells the page 'N' through its stored callback.
            			if(checkbtn){
            				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOADUPDATE, 0).sendToTarget();
            				mApkDownload.createDownThread(mHandler);
            			}else{
            				mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOADUPDATE, 0).sendToTarget();
            				mWebView.loadUrl("javascript:"+WebSubmitInterface.mCallbackMethod+"('N')");
            			}
            		}
            	})	;
            	break;
        	default:
    			dialog =super.onCreateDialog(id);
    			break;
        }
		return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Goes through mHandler like every other dialog change in this activity.
     */
    protected void showProgress() {
        setProgressBarIndeterminateVisibility(true);
        mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_TRANSITION, 0).sendToTarget();
    }

    protected void hideProgress() {
        setProgressBarIndeterminateVisibility(false);
        mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_TRANSITION, 0).sendToTarget();
    }
    
    /**
     * Only stops the WebView while a load is marked in progress.
     */
    protected void stopLoading() {
        if (mInLoad) {
            mInLoad = false;
            mWebView.stopLoading();
        }
    }
    
    @Override
    protected void onDestroy() {
    	Log.i(TAG,"Recharge activity onDestroy !!!");
        if (mWebView != null) {
            stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        removeDialog(DLG_RECHARGE_FINISH);
        mFileloader.stopDownloadTask();
        PaymentService.onRechargeFinish();
        super.onDestroy();
    }
    private class SubmitInterface extends WebSubmitInterface {

		public SubmitInterface(Handler mHandler, Activity mContext,
				WebView mWebView, Handler unionPayHandler) {
			super(mHandler, mContext, mWebView, "recharge", unionPayHandler);
		}
		
	    /**
	     * Ignores both arguments and finishes without setting a result.
	     */
	    public void closeRechargeWindow(String url, String message) {
	    	RechargeActivity.this.finish();
	    }
	    
		/** Called from the page script to close the recharge window. */
		public void closeWindow() {
			RechargeActivity.this.setResult(RESULT_CODE_100);
			RechargeActivity.this.finish();
		}
		
		/**
		 * Shows the finish dialog, reads queryPayResultUrl from the trade data JSON and decodes
		 * it, then starts the trade. If the JSON fails to parse, query_url keeps its earlier
		 * value.
		 */
		public void trade(String package_name, String package_type,
				String trade_code, int partner_code, String trade_data) {
			Log.i("TAG", "trad===============>"+package_name);
			mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_RECHARGE_FINISH, 0).sendToTarget();
			try {
				JSONObject jsso = new JSONObject(trade_data);
				query_url = jsso.getString("queryPayResultUrl");
				if(query_url != null){
					query_url =URLDecoder.decode(query_url);
				}
			}catch (JSONException e1) {
				e1.printStackTrace();
			}
			LsfTradeService.trade(RechargeActivity.this,package_name, package_type, 
					trade_code, partner_code,trade_data, new ITradeObserver.Stub() {
				@Override
				public void tradeResult(String trade_type, String json) throws RemoteException {
					if (json != null) { // 回调不在UI线程,界面操作都交给mHandler
						// A null json is ignored, which leaves the finish dialog open for the user
						// to choose.
						mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_RECHARGE_FINISH, 0).sendToTarget();
						ConnectivityManager cm = (ConnectivityManager) RechargeActivity.this
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = cm.getActiveNetworkInfo();
						if (info != null
								&& info.getState() == NetworkInfo.State.CONNECTED) {
						   // The result-query page then loads with the result progress text
						   // instead of the default.
						   mShowTransitionMsg = RechargeActivity.this.getString(PaymentLink.dlg_progress_recharge_result());
						   mHandler.obtainMessage(LOAD_URL, query_url).sendToTarget();
						} else {
							mHandler.obtainMessage(MSG_RECHARGE_RESULT, "NETWORK_BREAK").sendToTarget();
						}
					}
				}
			} , PaymentService.authenCB);
		}
    }
    
  /**
   * Builds in code a full-screen layout with a close image at the top right (id 1) and a WebView
   * below it with small margins (id 2). It returns the view without setting it as content or
   * storing it in a field.
   */
  View createRelativeLayout(){
  	RelativeLayout relaylayout = new RelativeLayout(this);
  	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
  	relaylayout.setLayoutParams(param);  
  	
  	ImageView imgclose = new ImageView(this);
  	imgclose.setId(1);
  	RelativeLayout.LayoutParams imgcloseparam = new RelativeLayout.LayoutParams(
  	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  	imgcloseparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
  	imgcloseparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
  	imgclose.setImageResource(PaymentLink.lepay_close());
  	relaylayout.addView(imgclose,imgcloseparam);
  	
      WebView mWebView = new WebView(this);
      mWebView.setId(2);
      RelativeLayout.LayoutParams  WebViewparam = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      WebViewparam.setMargins(11, 9, 12, 10);
      WebViewparam.addRule(RelativeLayout.BELOW,imgclose.getId());
      relaylayout.addView(mWebView,WebViewparam);
      return relaylayout;
  }
}
