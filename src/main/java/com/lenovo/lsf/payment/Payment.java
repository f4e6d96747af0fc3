/*
 * Runs a payment flow inside a WebView screen. It reads the pay query from the launching intent,
 * builds a pay-mode or account-manager URL on the configured pay server, sets a cookie on a worker
 * thread and posts the request into the page. The page then drives the flow through the JavaScript
 * bridge registered as "payment": it can submit a password payment, start an external trade, open
 * dialogs, start a plugin download or close the screen. Background threads and bridge calls reach
 * the UI only through mHandler messages. Results go to PaymentService.onResult with a toast before
 * finish. Static fields such as BASE_URL, cancelTemp, alertMessage and query_url carry state
 * between handler cases, callbacks and dialogs.
 */
package com.lenovo.lsf.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lenovo.lsf.download.FileDownloader;
import com.lenovo.lsf.download.oper.NetWorkSetting;
import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.PayString;
import com.lenovo.lsf.payment.util.GetMobileInfo;
import com.lenovo.lsf.payment.util.Helper;
import com.lenovo.lsf.payment.util.Log;
import com.lenovo.lsf.payment.util.Pay;
import com.lenovo.lsf.payment.util.PayUtil;
import com.lenovo.lsf.payment.util.PsServerInfo;
import com.lenovo.lsf.trade.ITradeObserver;
import com.lenovo.lsf.trade.LsfTradeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpStatus;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MSG_*, DLG_*, PAY_* and download message ids used below are not declared here, so they reach
 * this class through PayString.
 */
public class Payment extends Activity implements PayString {

    private static final String TAG = "PK_PAYMENT";

    public static final boolean Debug = false;

    /**
     * Text for the PAY_FAILURE and case 9 toasts and for the password error dialog. It is set just
     * before those messages are posted and cleared at the start of every pay() call.
     */
    public static String alertMessage = null;

    public static final String PAY_FAILED = "PAY_FAILED";

    /**
     * Two history-back requests within this many milliseconds of each other close the screen
     * instead of stepping back.
     */
    protected static final long BACK_THRESHOLD = 500;

    /**
     * Static and overwritten by every getBaseUrl call. It always ends in "billing/" or "lepay/"
     * after the server URL. shouldOverrideUrlLoading uses it as the prefix that keeps a link
     * inside this WebView.
     */
    public static String BASE_URL;

    /**
     * Result-query URL for an external trade. trade() reads it from the trade JSON and URL-decodes
     * it. The trade callback and the DLG_PAY_FINISH buttons then append the URL-encoded trade
     * result to it before issuing a GET.
     */
    public static String query_url = null;

    public static String lpsust;

    static public String mobileInfo;

    protected long mLastPress;

    private WebView mWebView;

    Intent intent;

    boolean is2ok;

    /**
     * True once some path has decided the outcome. onDestroy posts a CANCEL result only while this
     * is still false. returnPayResult sets it back to false after a password error, so closing the
     * screen during the retry counts as a cancel.
     */
    public static boolean cancelTemp = false;

    private static final String ACTION_CLOSE = "close";

    /**
     * Holds the "pay" extra as read in onCreate. The value "accountmanager" switches the screen to
     * the account-manager page and makes getBaseUrl pick the "lepay/" path.
     */
    private String requestType = null;

    /**
     * Compared with ApkInstallReceiver.broadtype in onResume and passed to installApk, so that an
     * install started from this screen is recognised when the user comes back.
     */
    public final static String mpaytype = "payment";

    WebClientMethod mWebClientMethod;

    /**
     * Read only by the DLG_PAY_FINISH cancel listener. While it is true, cancelling that dialog
     * closes the screen.
     */
    private boolean isFinish = true;

    /**
     * Set when the user chooses to keep downloading from the exit dialog. The next DOWNLOAD_STOP
     * then reports "DWN_0041" to the page instead of the real status, and the flag is cleared.
     */
    private boolean isgoon = false;

    /**
     * Cleared when the user presses stop on the progress dialog. The DOWNLOAD_STOP that follows
     * then leaves the just-opened exit dialog up and restores the flag.
     */
    private boolean isshowToast = true;

    /**
     * Guards pay() so a second submit is ignored while a request is in flight. It is only cleared
     * when the password error dialog is prepared.
     */
    private AtomicBoolean mPaying = new AtomicBoolean();

    public static String query_flag = null;

    /**
     * Path of the downloaded installer, passed to installApk by INSTALL_APK. Neither this field
     * nor diarysavePath is assigned in this class.
     */
    public static String saveAPKLocalPath = null;
    public static String diarysavePath = null;
    ApkDownload mApkDownload;
    PaymentDialog mPaymentDialog;
    Context mContext;
    private FileDownloader mFileloader;

    /**
     * Built while the activity is constructed on the main thread, so handleMessage always runs on
     * the UI thread. Worker threads, HTTP callbacks and bridge calls post here for anything that
     * touches views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "mHandler:" + msg.what);
            switch (msg.what) {
                // show (1) or dismiss (2) the dialog whose id is in arg1
                case MSG_SHOW_DIALOG:
                    // Removing first makes the next showDialog call onCreateDialog again. The
                    // rebuilt dialog then picks up the current alertMessage, mProgressMsg or
                    // update text instead of a cached instance.
                    removeDialog(msg.arg1);
                    showDialog(msg.arg1);
                    break;
                case MSG_DISMISS_DIALOG:
                    removeDialog(msg.arg1);
                    break;
                // obj is a result code such as "NETWORK_BREAK" or a server error string.
                // setResultAndReturn turns it into a toast and a reported result.
                case MSG_PAY_RESULT:
                    String error = (String) msg.obj;
                    setResultAndReturn(error);
                    break;
                // Page title changes requested through the bridge's setTitle arrive here, so
                // setTitle runs on the UI thread.
                case 11:
                    setTitle(msg.obj.toString());
                    break;
                // Reloads the start page. For account management it rebuilds the base URL, marks
                // the outcome as decided and loads the account-manager page with the device info.
                // Otherwise it loads the pay-mode URL with a plain GET rather than the POST used
                // by SET_COOKIE.
                case 13:
                    if ("accountmanager".equals(requestType)) {
                        BASE_URL = getBaseUrl("URL_PAY_MODE");
                        cancelTemp = true;
                        String mobileinfo = mGetMobileInfo.getMobileInfo();
                        // "-1" from getMobileInfo means no account info. PAY_FAILURE is queued,
                        // the load below still runs, and the queued message then finishes the
                        // screen.
                        if (mobileinfo.equals("-1")) {
                            alertMessage = getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
                            mHandler.obtainMessage(PAY_FAILURE, PAY_FAILED).sendToTarget();
                        }
                        Log.i(TAG, "AccountManager:" + BASE_URL + "/accountmanager?" + mobileinfo);
                        if (mWebView != null) {
                            mWebView.loadUrl(BASE_URL + "/accountmanager?" + mobileinfo);
                            url = BASE_URL + "/accountmanager?" + mobileinfo;
                        }
                    } else {
                        Log.d(TAG, "preLoad2");
                        String paymode = getUrl(2);
                        Log.i(TAG, "first come load path:" + paymode);
                        if (mWebView != null) {
                            mWebView.loadUrl(paymode);
                        }
                        url = paymode;
                        break;
                    }
                    break;
                case 14:
                    // Posted by onCreate so that preLoad runs after onCreate has returned and the
                    // WebView is attached.
                    Intent intent = (Intent) msg.obj;
                    preLoad(intent);
                    break;
                // set the cookie off the UI thread, then post the pay mode request
                case SET_COOKIE:
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Log.i(TAG, "set cookie");
                            String paymode = getUrl(2);
                            Log.i(TAG, "onNewIntent loadUrl=" + paymode);
                            // getUrl(2) always contains a '?', so this splits it into endpoint and
                            // form body. For example,
                            // "<server>billing/payMode.do?loginname=null&a=1" gives url
                            // "<server>billing/payMode.do" and postData "loginname=null&a=1".
                            String url = paymode.substring(0, paymode.indexOf("?"));
                            String postData = paymode.substring(paymode.indexOf("?") + 1, paymode.length());
                            Log.i(TAG, "post url:" + url + ",postData:" + postData);
                            mWebClientMethod.setCookie();
                            if (mWebView != null) {
                                Bundle b = new Bundle();
                                b.putString("url", url);
                                b.putString("postdata", postData);
                                // The WebView may only be used on the UI thread, so the POST is
                                // handed back to the handler as LOAD_URL.
                                mHandler.obtainMessage(LOAD_URL, b).sendToTarget();
                                // Keeps the full URL, query included, so that refresh() can reload
                                // the page later with a GET.
                                Payment.this.url = paymode;
                            }
                        }
                    }).start();
                    break;
                // Posted on every onResume, so the cookie is written again each time the screen
                // comes back to the front.
                case FRESH_COOKIE:
                    Log.i(TAG, "fresh cookie============");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mWebClientMethod.setCookie();
                        }
                    }).start();
                    break;
                case LOAD_URL:
                    Bundle b = (Bundle) msg.obj;
                    if (mWebView != null) {
                        // Sends postdata as the UTF-8 bytes of a POST body. The page receives the
                        // pay query as form data rather than in the URL.
                        mWebView.postUrl(b.getString("url"),
                                EncodingUtils.getBytes(b.getString("postdata"), "utf-8"));
                    }
                    break;
                case PAY_SUCCESS:
                    // obj is the server's Message text and is only shown. The reported result is
                    // always RESULT[0], "OK".
                    String result = (String) msg.obj;
                    cancelTemp = true;
                    PaymentService.onResult(RESULT[0]);
                    Toast.makeText(Payment.this, result, Toast.LENGTH_LONG).show();
                    Log.i(TAG, "finish");
                    finish();
                    break;
                case PAY_FAILURE:
                    // The toast shows alertMessage, which the sender set just before. obj is only
                    // passed to PaymentService.onResult.
                    String result2 = (String) msg.obj;
                    cancelTemp = true;
                    PaymentService.onResult(result2);
                    Toast.makeText(Payment.this, alertMessage, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 9:
                    // Behaves like PAY_FAILURE but leaves cancelTemp as it is.
                    String result3 = (String) msg.obj;
                    PaymentService.onResult(result3);
                    Toast.makeText(Payment.this, alertMessage, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case PAY_TIMEOUT:
                    Toast.makeText(Payment.this, confirmMap.get("confirm_timeout_message"),
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case -1:
                    // Shows obj as a toast, then falls through into default, which only breaks.
                    Toast.makeText(Payment.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                default:
                    break;
                case 101:
                    Log.i(TAG, "download picture==============>");
                    Log.i(TAG, "download picture==============>");
                    break;
                // download finished: close the download dialogs and install
                case DOWNLOAD_SUCCESS:
                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD_PROGRESS, 0).sendToTarget();
                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0).sendToTarget();
                    Toast.makeText(Payment.this, "星河安全支付服务安装文件下载完成", Toast.LENGTH_SHORT).show();
                    // Messages are handled in order, so the two dismissals above run before the
                    // install starts.
                    mHandler.obtainMessage(INSTALL_APK).sendToTarget();
                    break;
                // download stopped or failed; obj carries the download status code
                case DOWNLOAD_STOP:
                    // After the user pressed stop, the exit dialog that was just opened is left
                    // up, and the flag is reset for the next stop.
                    if (isshowToast == true) {
                        mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0).sendToTarget();
                    } else {
                        isshowToast = true;
                    }
                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD_PROGRESS, 0).sendToTarget();
                    Log.i("Payment is goon==", "Payment is goon===========" + isgoon);
                    if (msg.obj != null) {
                        String status = (String) msg.obj;
                        // These two status codes send the user to the network settings or to the
                        // application manager. They are not reported to the page.
                        if (status.equals("DWN_001")) {
                            NetWorkSetting netWorkset = new NetWorkSetting(Payment.this);
                            netWorkset.showNetworkSetting();
                            break;
                        } else if (status.equals("DWN_006")) {
                            NetWorkSetting netWorkset = new NetWorkSetting(Payment.this);
                            netWorkset.gotoApplicationManager();
                            break;
                        } else {
                            // The user asked to go on downloading, so the page is told "DWN_0041"
                            // once instead of the stop status.
                            if (isgoon == true) {
                                msg.obj = "DWN_0041";
                                mApkDownload.DownloadPauseMsg(msg.obj, WebSubmitInterface.mCallbackMethod,
                                        WebSubmitInterface.mNeedUpdate, mWebView);
                                isgoon = false;
                                Log.i("Payment is goon==", "Payment is goon===========" + isgoon);
                                break;
                            }
                            mApkDownload.DownloadPauseMsg(msg.obj, WebSubmitInterface.mCallbackMethod,
                                    WebSubmitInterface.mNeedUpdate, mWebView);
                        }
                    }

                    break;
                case INSTALL_APK:
                    Log.i(TAG, saveAPKLocalPath);
                    mApkDownload.installApk(saveAPKLocalPath, mpaytype, diarysavePath);
                    break;
                case LOAD_NEWURL:
                    // Runs the callback name the page registered through WebSubmitInterface,
                    // passing 'Y'. onResume posts this after a plugin install started from this
                    // screen.
                    if (WebSubmitInterface.mCallbackMethod != null) {
                        mWebView.loadUrl("javascript:" + WebSubmitInterface.mCallbackMethod + "('Y')");
                    } else {
                        Log.i(TAG, "mCallbackMethod===============IS NULL");
                    }
                    break;
                case LOAD_INSTALLURL:
                    Log.i(TAG, "========onResume install url");
                    mWebView.loadUrl("javascript:" + WebSubmitInterface.mCallbackMethod + "('Y')");
                    Log.i(TAG, "========onResume install url");
                    break;
            }

        }
    };

    /**
     * onProgressChanged calls this pair around each page load, showing and removing DLG_TRANSITION
     * and the title-bar spinner together.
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
     * True from the first progress value below 100 until progress reaches 100. It keeps the
     * transition dialog from being shown or hidden twice, and stopLoading consults it.
     */
    private boolean mInLoad;

    /**
     * Makes setResultAndReturn report and toast at most once per activity, even when several
     * MSG_PAY_RESULT messages are queued.
     */
    private boolean setResult = false;

    private Map<String, String> confirmMap = null;

    /**
     * Last URL loaded or navigated to. refresh() reloads it.
     */
    private String url = null;

    /**
     * Alternation regex built by setURLFilter. Once it is set, it replaces the built-in page list
     * in shouldOverrideUrlLoading.
     */
    private String urlFilter = null;

    /**
     * Outcome recorded by setResult2 through resultMessage. closeWindow reports it later.
     */
    private String resultCode = null;

    /**
     * The "pay" extra. Whether it contains "service" picks the "lepay/" gateway variant in
     * getBaseUrl and getUrl, and the response format in returnPayResult.
     */
    private String mQueryString = null;

    /**
     * Kept index for index in step with RESULT_ID, so RESULT[i] maps to the string resource
     * RESULT_ID[i]. Code elsewhere uses indexes 0 (OK), 1 (CANCEL) and 3 (PAY_FAILED) directly, so
     * reordering either array changes those results.
     */
    private static final String[] RESULT = {
            "OK", "CANCEL", "NO_ACCOUNT_INFO", "PAY_FAILED", "NETWORK_BREAK", "NOT_EXIST_USER",
            "CONNECTION_ERROR", "ILLEGAL_ARGUMENT", "ILLEGAL_SIGN", "SYSTEM_ERROR", "ILLEGAL_SYSTEM",
            "NOT_EXIST_SIGN_CUSTOMER", "ILLEGAL_SERVICE_TIME_OUT", "STATUS_CUSTOMER_HAS_SIGN",
            "NOT_EXIST_PARTNER_TYPE_CODE", "NOT_EXIST_CUST_SIGN", "STATUS_CUSTOMER_SIGN", "TOO_MUCH_TYPE_CODE",
            "OUTUSERID_NOT_BINDING", "PARTNER_PROTOCOL_INVALID", "CUSTOMER_PROTOCOL_INVALID",
            "DUPLICATE_OUT_ORDER_NO", "USER_BALANCE_NOT_ENOUGH", "EXCEED_LIMIT", "NOT_EXIST_CUSTOMER", "TRADE_NOT_EXIST"
    };

    private static final int[] RESULT_ID = {
            PaymentLink.ok(), PaymentLink.CANCEL(), PaymentLink.NO_ACCOUNT_INFO(),
            PaymentLink.PAY_FAILED(), PaymentLink.NETWORK_BREAK(), PaymentLink.NOT_EXIST_USER(),
            PaymentLink.CONNECTION_ERROR(), PaymentLink.ILLEGAL_ARGUMENT(),
            PaymentLink.ILLEGAL_SIGN(), PaymentLink.SYSTEM_ERROR(), PaymentLink.ILLEGAL_SYSTEM(),
            PaymentLink.NOT_EXIST_SIGN_CUSTOMER(), PaymentLink.ILLEGAL_SERVICE_TIME_OUT(),
            PaymentLink.STATUS_CUSTOMER_HAS_SIGN(), PaymentLink.NOT_EXIST_PARTNER_TYPE_CODE(),
            PaymentLink.NOT_EXIST_CUST_SIGN(), PaymentLink.STATUS_CUSTOMER_SIGN(),
            PaymentLink.TOO_MUCH_TYPE_CODE(), PaymentLink.OUTUSERID_NOT_BINDING(),
            PaymentLink.PARTNER_PROTOCOL_INVALID(), PaymentLink.CUSTOMER_PROTOCOL_INVALID(),
            PaymentLink.DUPLICATE_OUT_ORDER_NO(), PaymentLink.USER_BALANCE_NOT_ENOUGH(),
            PaymentLink.EXCEED_LIMIT(), PaymentLink.NOT_EXIST_CUSTOMER(), PaymentLink.TRADE_NOT_EXIST()
    };

    private ProgressDialog dialog = null;
    boolean reload = false;

    String progressmsg = null;

    /**
     * The three URL kinds that getUrl builds.
     */
    private final int URL_CHECK_SIGNED = 1;

    private final int URL_PAY_MODE = 2;

    private final int URL_PAY = 3;

    GetMobileInfo mGetMobileInfo;

    /**
     * Builds the WebView and wires up its clients, the "payment" bridge, dialogs, downloads and
     * cookies. It starts loading only when the intent carries a "BASE_URL" extra. That extra acts
     * only as a presence check, because getBaseUrl replaces it at once with the server URL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Payment CLASS@Test onCreate!" + this);
        Log.i(TAG, "SDK_INT" + Build.VERSION.SDK_INT);
        Log.i(TAG, "RELEASE" + Build.VERSION.RELEASE);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyLayout layout = new MyLayout(this);
        setContentView(layout);
        mContext = this;
        mWebView = layout.mWebView;
        resolutionAdapter(mWebView);
        mPaymentDialog = new PaymentDialog(this);
        mApkDownload = new ApkDownload(this, "payment");
        Log.i(TAG, "theme:" + this.getTheme());
        // The cookie sync manager has to exist before setCookie and the WebView's cookie handling
        // use it.
        CookieSyncManager.createInstance(mWebView.getContext());

        mWebView.setWebViewClient(new PayWebViewClient());
        mWebView.setWebChromeClient(mWebChromeClient);
        // Exposes SubmitInterface to page scripts as the object "payment". unionPayHandler
        // receives trade bodies from the bridge.
        mWebView.addJavascriptInterface(
                new SubmitInterface(mHandler, this, mWebView, unionPayHandler), "payment");
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mProgressMsg = getString(PaymentLink.dlg_progress_default());
        WebSettings webSettings = mWebView.getSettings();
        setSetting(webSettings);
        mWebClientMethod = new WebClientMethod(this, mHandler, "payment");
        mGetMobileInfo = new GetMobileInfo(Payment.this);
        mFileloader = new FileDownloader(this);

        intent = getIntent();
        BASE_URL = intent.getStringExtra("BASE_URL");
        if(BASE_URL == null){
        	Log.i(TAG, "BASE_URL is finish");
        }else{
        	Log.i(TAG, "BASE_URL========>" + BASE_URL);
        	// The same "pay" extra later becomes mQueryString in newIntent. Here it decides
        	// whether this is an account-manager request.
        	requestType = intent.getStringExtra("pay");
            Log.i(TAG, "requestType===============>" + requestType);
            BASE_URL = getBaseUrl("URL_PAY_MODE");
        	Message msg = new Message();
        	msg.what = 14;
        	msg.obj = intent;
        	mHandler.sendMessage(msg);
        }

    }
    
    /**
     * Picks the WebView zoom from the screen width. At 480 px or wider the initial scale is 133
     * percent. At exactly 320 px or below 320 px the default zoom is medium. Widths from 321 to
     * 479 keep the WebView defaults.
     */
    private void resolutionAdapter(WebView mWebView) {
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        if (width >= 480) {
        	Log.i(TAG, "480*800");
			mWebView.setInitialScale(133);
		} else if (width == 320) {
			Log.i(TAG, "320*480");
			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (width < 320) {
			Log.i(TAG, "240*320");
			mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		}
    }

    /**
     * Account management loads the account page at once. Every other request goes through
     * newIntent, which validates the intent and then sets the cookie before posting the pay-mode
     * request.
     */
    private void preLoad(Intent intent) {
        if ("accountmanager".equals(requestType)) {
            cancelTemp = true;
            String mobileinfo = mGetMobileInfo.getMobileInfo();
            if (mobileinfo.equals("-1")) {
                alertMessage = getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
                mHandler.obtainMessage(PAY_FAILURE, PAY_FAILED).sendToTarget();
            }
            // BASE_URL already ends in "lepay/" here, because requestType is "accountmanager". The
            // result is "<server>lepay/accountmanager?<device info>".
            String loadURL = BASE_URL + "accountmanager" + "?" + mobileinfo;
            Log.i(TAG, "preLoad:" + loadURL);
            if (mWebView != null) {
                mWebView.loadUrl(loadURL);
            }
            url = BASE_URL + "accountmanager" + "?" + mobileinfo;
        } else {
            newIntent(intent);
        }

    }

    @Override
    public void onContentChanged() {

        Log.i(TAG, "onContentChanged");
        // Runs when setContentView installs the layout, so the app name shows before any page
        // title arrives.
        setTitle(PaymentLink.payment_app_name());
        super.onContentChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is matched in onOptionsItemSelected, where it closes the screen.
        menu.add(0, 0, 1, getString(PaymentLink.exit()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                finish();
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Writes the XML to a fixed file with the platform default charset, parses it into a Pay
     * through PayUtil, and deletes the file. Any exception is logged and null is returned, so
     * callers have to handle a null Pay.
     */
    public static Pay parserXml(String xmlString) {
        Pay pay = null;
        try {
            File file = new File("/data/data/com.lenovo.leos.pushengine/pay.xml");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out =
                    new FileOutputStream(file);
            byte[] bytes = xmlString.getBytes();
            out.write(bytes, 0, bytes.length);
            if (file.exists()) {
                pay = (Pay) PayUtil.parserXml(Pay.class, new FileInputStream(file));
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return pay;
    }

    /**
     * Turns an XML result from the page into an outcome. Status "T" means OK and any other status
     * means PAY_FAILED. flag 1 reports at once with the server message as a toast. Any other flag
     * only stores resultCode for closeWindow. An unparsable XML records nothing but still marks
     * the outcome as decided.
     */
    private void resultMessage(String xmlString, int flag) {
        cancelTemp = true;

        Pay pay = parserXml(xmlString);

        if ((pay == null) || (!pay.getStatus().equals("T"))) {
            if (pay != null) {
                if (flag != 1) {
                    resultCode = RESULT[3];
                } else {
                    Toast.makeText(this,pay.getMessage(), Toast.LENGTH_SHORT).show();
                    PaymentService.onResult(RESULT[3]);
                }
            }
        } else if ((pay != null) && (pay.getStatus().equals("T"))) {
            if (flag != 1) {
                resultCode = RESULT[0];
            } else {
                Toast.makeText(this, pay.getMessage(), Toast.LENGTH_SHORT).show();
                PaymentService.onResult(RESULT[0]);
            }
        }
    }

    /**
     * Always rewrites the static BASE_URL. For "URL_PAY_MODE" it uses "lepay/" when the query
     * contains "service" or the request is account management, and "billing/" otherwise. Any other
     * code uses "billing/". For example, query "service=x&..." gives "<server>lepay/".
     */
    private String getBaseUrl(String modeCode) {
        if (modeCode.equals("URL_PAY_MODE")) {
            if (((mQueryString == null) || (!mQueryString.contains("service")))
                    && !"accountmanager".equals(requestType)) {
                BASE_URL = PsServerInfo.queryServerUrl(this, "pay") + "billing/";
                Log.i(TAG, "~~123BASE_URL=" + BASE_URL);
            } else {
                BASE_URL = PsServerInfo.queryServerUrl(this, "pay") + "lepay/";
                Log.i(TAG, "~~~~BASE_URL=" + BASE_URL);
            }
        } else {
            BASE_URL = PsServerInfo.queryServerUrl(this, "pay") + "billing/";
            Log.i(TAG, "BASE_URL=" + BASE_URL);
        }
        return BASE_URL;
    }

    /**
     * Type 1 gives the billing sign-query endpoint. Type 2 gives the pay-mode page: the mobile
     * gateway with device info and the two SIM fields for "service" queries, otherwise payMode.do,
     * followed by the literal text loginname=null and the whole query. Type 3 gives only the pay
     * endpoint, and pay() appends the query. Types 2 and 3 require mQueryString to be non-null.
     */
    private String getUrl(int type) {
        StringBuilder sb = new StringBuilder();
        switch (type) {
            case URL_CHECK_SIGNED:
                Log.i(TAG, "getUrl");
                sb.append(getBaseUrl(""));
                sb.append("queryCustomerSign.do?");
                break;
            case URL_PAY_MODE:
            	Log.i(TAG, "getUrl(URL_PAY_MODE)");
                sb.append(getBaseUrl("URL_PAY_MODE"));
                String mobileinfo = mGetMobileInfo.getMobileInfo();
                // "-1" means no account info. The failure is queued, but the URL is still built
                // and returned.
                if (mobileinfo.equals("-1")) {
                    alertMessage = getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
                    mHandler.obtainMessage(PAY_FAILURE, PAY_FAILED).sendToTarget();
                }
                if (mQueryString.contains("service")) {
                    sb.append("mobilegateway?").append(mobileinfo).append("&")
                            .append("d_iccid=").append(mGetMobileInfo.getMobileInfo(1)).append("&")
                            .append("d_operator=").append(mGetMobileInfo.getMobileInfo(2))
                            .append("&");
                } else {
                    sb.append("payMode.do?");

                }
                // The text "null" is sent literally as the login name. The account comes from the
                // cookie and the device info instead.
                sb.append("loginname=").append("null").append("&");
                sb.append(mQueryString);
                break;
            case URL_PAY:
                if (mQueryString.contains("service")) {
                    sb.append(getBaseUrl("URL_PAY_MODE")).append("payment?");
                } else {
                    sb.append(getBaseUrl("")).append("pay.do?");
                }
                break;
        }
        return sb.toString();
    }

    /**
     * Stops only a load that onProgressChanged has marked as running, and clears the mark so the
     * next progress update starts a new one.
     */
    protected void stopLoading() {
        if (mInLoad) {
            mInLoad = false;
            mWebView.stopLoading();
        }
    }

    /**
     * Builds a two-button dialog from the page's JSON, which must have the keys title, message,
     * button1 and button2. A missing key throws, and onJsConfirm then falls back to a plain
     * dialog. Every path ends in confirm or cancel on the JsResult, so the page's confirm call
     * always gets an answer, and the back key counts as cancel.
     */
    public static void showconfirm(Context context, final JsResult result,
            JSONObject data) throws Exception {
        String title = data.getString("title");
        String msg = data.getString("message");
        String button1 = data.getString("button1");
        String button2 = data.getString("button2");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setPositiveButton(button1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(button2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setMessage(msg);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        result.cancel();
                        break;
                }
                return false;
            }
        });
        builder.show();
    }

    /**
     * JavaScript stays on because the page drives the whole flow through the bridge. Saving form
     * data and passwords and file access are off. A null user agent restores the WebView default.
     */
    public static void setSetting(WebSettings settings) {
        settings
                .setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUserAgentString(null);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);
        settings.setMinimumFontSize(8);
        settings.setMinimumLogicalFontSize(8);
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(13);
        settings.setNavDump(false);
        settings.setTextSize(android.webkit.WebSettings.TextSize.NORMAL);
        settings.setLightTouchEnabled(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setNeedInitialFocus(false);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(1);
    }

    /**
     * Splits the message on commas into title and body. "Error,Try again" gives title "Error" and
     * body "Try again". "Error" alone gives an empty body. Text after a second comma is dropped. A
     * null message shows nothing.
     */
    public void alert(String message) {
        if (message != null)
            new AlertDialog.Builder(Payment.this)
                    .setTitle(message.split(",")[0])
                    .setPositiveButton(getResources().getString(PaymentLink.ok()),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            })
                    .setMessage(
                            message.split(",").length > 1 ? message.split(",")[1] : "")
                    .show();
    }

    /**
     * Platform notifications stay off while the screen is in the background and are turned back on
     * in onResume.
     */
    @Override
    protected void onPause() {
        WebView.disablePlatformNotifications();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "restart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh ApkDownload is created on every resume. An install that finished while the
        // screen was away is acknowledged by closing the download dialog and telling the page 'Y'
        // through LOAD_NEWURL. The flag is reset first so this happens once.
        mApkDownload = new ApkDownload(this, "payment");
        WebView.enablePlatformNotifications();
        Log.i(TAG, "onResume============---------------===");
        Log.i(TAG, "ApkInstallReceiver.ISINSTALLNEWAPK===============" + ApkInstallReceiver.isISINSTALLNEWAPK());
        if (ApkInstallReceiver.isISINSTALLNEWAPK() && mpaytype.equals(ApkInstallReceiver.broadtype)) {
            ApkInstallReceiver.ISINSTALLNEWAPK = false;
            Log.i(TAG, "LOAD TO OTHRE==================");
            mHandler.obtainMessage(MSG_DISMISS_DIALOG, Integer.valueOf(DLG_EXIT_DOWNLOAD)).sendToTarget();
            mHandler.obtainMessage(LOAD_NEWURL).sendToTarget();
        }
        mHandler.obtainMessage(FRESH_COOKIE).sendToTarget();
    }

    /**
     * Built again on every show, because the handler removes each dialog before showing it. Texts
     * that change, such as alertMessage, mProgressMsg and WebSubmitInterface.mUpdateMsg, are read
     * here at that moment.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DLG_PASSWORD_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setPositiveButton(PaymentLink.ok(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setMessage(
                                alertMessage == null ? getString(PaymentLink.dlg_error_userinfo())
                                        : alertMessage)
                        .create();
                break;
            case DLG_PROGRESS:
                this.dialog = new ProgressDialog(this);
                this.dialog.setMessage(mProgressMsg);
                this.dialog.setCancelable(false);
                this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog = this.dialog;
                break;
            // union pay: query the pay result once the user returns
            case DLG_PAY_FINISH:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(getResources().getDrawable(PaymentLink.union_finish_icon()))
                        .setTitle(PaymentLink.UNION_PAY_TITLE())
                        .setMessage(PaymentLink.UNION_PAY_BODY())
                        .setPositiveButton(PaymentLink.UNION_PAY_FINISH(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            Log.i(TAG,"1------" + query_url);
                                            query_url = query_url
                                                    + URLEncoder.encode(unionPayRequestData,
                                                            "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                        }
                                        mWebClientMethod.executeHttpMethod(Payment.this,
                                                query_url, HTTP_GET,
                                                null, getString(PaymentLink
                                                        .dlg_progress_pay_result()),
                                                new IHttpResponse() {
                                                    @Override
                                                    public void onError(String t) {
                                                        cancelTemp = true;
                                                        Log.i(TAG, "payUnion NETWORK_BREAK");
                                                        mHandler.obtainMessage(MSG_PAY_RESULT,
                                                                "NETWORK_BREAK").sendToTarget();
                                                    }

                                                    @Override
                                                    public void onResult(int resCode,
                                                            String body) {
                                                        returnPayResult(resCode, body);
                                                    }
                                                }, true);
                                    }
                                })
                        .setNeutralButton(PaymentLink.UNION_PAY_CANCEL(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            query_url = query_url
                                                    + URLEncoder.encode(unionPayRequestData,
                                                            "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                        }
                                        mWebClientMethod.executeHttpMethod(Payment.this,
                                                query_url, HTTP_GET,
                                                null, getString(PaymentLink
                                                        .dlg_progress_pay_choose()),
                                                new IHttpResponse() {
                                                    @Override
                                                    public void onError(String t) {
                                                        cancelTemp = true;
                                                        Log.i(TAG, "payUnion NETWORK_BREAK");
                                                        mHandler.obtainMessage(MSG_PAY_RESULT,
                                                                "NETWORK_BREAK").sendToTarget();
                                                    }

                                                    @Override
                                                    public void onResult(int resCode,
                                                            String body) {
                                                        returnSuccessPayResultOrReload(
                                                                resCode, body,
                                                                getUrl(URL_PAY_MODE));
                                                    }
                                                }, true);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                if (isFinish) {
                                    finish();
                                }

                            }
                        }).create();
                break;
            case DLG_TRANSITION:
                // Transition and progress dialogs share mProgressMsg, which
                // returnSuccessPayResultOrReload resets to the default text.
                dialog = mPaymentDialog.createDialog(mProgressMsg);
                break;
            case DLG_DOWNLOAD:
                dialog = mPaymentDialog.createDialog(
                        WebSubmitInterface.mUpdateMsg != null ? WebSubmitInterface.mUpdateMsg
                                : mContext.getString(PaymentLink.downloadplugin())
                        , mContext.getString(PaymentLink.download_ok())
                        , mContext.getString(PaymentLink.download_cancel()), new PaymentDialogCallback() {

                            @Override
                            public void onReturnDialog(String str, boolean checkbtn) {
                                if (checkbtn) {
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD, 0)
                                            .sendToTarget();
                                    // mHandler is passed so that the download can post
                                    // DOWNLOAD_SUCCESS or DOWNLOAD_STOP back to the UI thread.
                                    mApkDownload.createDownThread(mHandler);
                                } else {
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD, 0)
                                            .sendToTarget();
                                }
                            }
                        });
                break;
            case DLG_DOWNLOAD_PROGRESS:
                dialog = mPaymentDialog.createDownloadProgressDialog(
                        mContext.getString(PaymentLink.download_progress()),
                        new PaymentDialogCallback() {
                    @Override
                    public void onReturnDialog(String str, boolean checkbtn) {
                        // Stopping sets isshowToast first, so the DOWNLOAD_STOP caused by
                        // stopDownloadTask leaves the exit dialog shown just after it.
                        if (checkbtn) {
                            isshowToast = false;
                            mFileloader.stopDownloadTask();
                            mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_EXIT_DOWNLOAD, 0)
                                    .sendToTarget();
                        }
                    }
                }, true);
                break;
            case DLG_EXIT_DOWNLOAD:
                dialog = mPaymentDialog.createDialog(
                        mContext.getString(PaymentLink.downloadplugin_cancel())
                        , mContext.getString(PaymentLink.download_ok())
                        , mContext.getString(PaymentLink.downloadplugincancel_cancel()), new PaymentDialogCallback() {

                            @Override
                            public void onReturnDialog(String str, boolean checkbtn) {
                                if (checkbtn) {
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0)
                                            .sendToTarget();
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD_PROGRESS, 0);
                                    Log.i(TAG, "停止下载接口");
                                } else {
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_EXIT_DOWNLOAD, 0)
                                            .sendToTarget();
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOAD_PROGRESS, 0);
                                    // Continuing restarts the download and sets isgoon, so the
                                    // page gets "DWN_0041" if that download stops.
                                    isgoon = true;
                                    mApkDownload.createDownThread(mHandler);

                                }

                            }
                        });
                break;
            case DLG_DOWNLOADUPDATE:

                dialog = mPaymentDialog.createDialog(
                        WebSubmitInterface.mUpdateMsg != null ? WebSubmitInterface.mUpdateMsg
                                : mContext.getString(PaymentLink.downloadplugin_up())
                        , mContext.getString(PaymentLink.download_goonok())
                        , mContext.getString(PaymentLink.download_gooncancel()), new PaymentDialogCallback() {

                            @Override
                            public void onReturnDialog(String str, boolean checkbtn) {
                                if (checkbtn) {
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOADUPDATE, 0)
                                            .sendToTarget();
                                    mApkDownload.createDownThread(mHandler);
                                } else {
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_DOWNLOADUPDATE, 0)
                                            .sendToTarget();

                                    // Declining the update tells the page 'N' through its
                                    // registered callback, so the page can go on without the
                                    // plugin.
                                    mWebView.loadUrl("javascript:" + WebSubmitInterface.mCallbackMethod + "('N')");

                                }
                            }
                        });
                break;
            case DLG_WEBVIEW_PROGRESS:
                // Shows the text the page passed to showLoading. The callback does nothing, so
                // only hideLoading removes this dialog.
                dialog = mPaymentDialog.createDownloadProgressDialog(progressmsg,
                        new PaymentDialogCallback() {
                    @Override
                    public void onReturnDialog(String str, boolean checkbtn) {
                    }
                }, false);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;

    }

    /**
     * Showing the password error dialog clears mPaying, so the user can submit again after fixing
     * the password.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        if (id == DLG_PASSWORD_ERROR) {
            mPaying.set(false);
        }
        super.onPrepareDialog(id, dialog);
    }


    /**
     * Called from the bridge thread, hence synchronized. An empty password shows the error dialog
     * before the in-flight guard is set, so a retry goes through. A null query reports
     * ILLEGAL_ARGUMENT.
     */
    private synchronized void pay(String query, String password) {
        alertMessage = null;
        if (mPaying.get()) {
            return;
        }

        if (password == null || password.length() == 0) {
            cancelTemp = true;
            mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_PASSWORD_ERROR, 0).sendToTarget();
            return;
        }

        mPaying.set(true);

        if (query == null) {
            cancelTemp = true;
            mHandler.obtainMessage(MSG_PAY_RESULT, "ILLEGAL_ARGUMENT").sendToTarget();
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(getUrl(URL_PAY)).append(query);
        // The password is sent only after MD5.encodeTwice and URL encoding. The request becomes
        // "<pay endpoint><query>&loginpsw=<encoded hash>".
        builder.append("&loginpsw=").append(URLEncoder.encode(MD5.encodeTwice(password)));
        String url = builder.toString();
        mWebClientMethod.executeHttpMethod(this, url, HTTP_GET, null,
                getString(PaymentLink.dlg_progress_pay()), new IHttpResponse() {

                    @Override
                    public void onError(String t) {
                        cancelTemp = true;
                        mHandler.obtainMessage(MSG_PAY_RESULT, "NETWORK_BREAK").sendToTarget();

                    }

                    @Override
                    public void onResult(int resCode, String body) {
                        returnPayResult(resCode, body);
                    }
                }, true);
    }

    /**
     * Maps the pay response to an outcome. Any status other than 200 is NETWORK_BREAK, and an
     * unparsable body is PAY_FAILED. A true Status is OK, and "service" queries show the server
     * Message through PAY_SUCCESS. Account errors reopen the password dialog and return without a
     * result. Other "service" errors end through PAY_FAILURE. Everything else falls through to
     * MSG_PAY_RESULT.
     */
    private void returnPayResult(int resCode, String body) {
        Log.d(TAG, String.format("pay returnPayResult(%d) body(%s)", resCode, body));
        String err;
        if (resCode == HttpStatus.SC_OK) {
            Map<String, String> resultMap = MyParser.Parse(body, new MyHandler(mQueryString.contains("service")));
            if (resultMap == null) {
                err = RESULT[3];
                Log.i(TAG, "map is null");
            } else {
                String flag = resultMap.get("Status");
                Log.i(TAG, "status: " + flag);
                if (MyHandler.VAL_TRUE.equalsIgnoreCase(flag)) {
                    cancelTemp = true;
                    err = RESULT[0];
                    if (mQueryString.contains("service")) {
                        flag = resultMap.get("Message");
                        mHandler.obtainMessage(PAY_SUCCESS, flag).sendToTarget();
                        return;
                    }
                } else {
                    Log.i(TAG, "==========");
                    cancelTemp = true;
                    err = resultMap.get(MyHandler.TAG_ERROR);
                    int errorcode = 0;
                    if (mQueryString.contains("service")) {
                        // Only "service" errors of the form "PAY-0nnn" give a number.
                        // "PAY-0812".split("-0") gives "812", which falls in 800..899 and reopens
                        // the password dialog with the server message. "PAY-0501" gives 501 and
                        // goes to PAY_FAILURE. Any other text gives 0.
                        errorcode =  Integer.parseInt(err != null
                                && err.startsWith("PAY-0") ? err.split("-0")[1] : "0");
                    }
                    if ("NOT_EXIST_USER".equals(err) || (errorcode >= 800 && errorcode <= 899)) {
                        if (errorcode >= 800 && errorcode <= 899) {
                            alertMessage = resultMap.get("Message");
                        }
                        mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_PASSWORD_ERROR, 0).sendToTarget();
                        // The user is asked for the password again, so the outcome is open once
                        // more and leaving now counts as a cancel.
                        cancelTemp = false;
                        return;
                    } else if (mQueryString.contains("service")) {
                        Log.i(TAG, "========------------------==");
                        alertMessage = resultMap.get("Message");
                        mHandler.obtainMessage(PAY_FAILURE, err).sendToTarget();
                        return;
                    }
                }
            }
        } else {
            Log.i(TAG, "resCode:" + resCode);
            err = "NETWORK_BREAK";
        }
        cancelTemp = true;
        mHandler.obtainMessage(MSG_PAY_RESULT, err).sendToTarget();
    }

    /**
     * Only a 200 response whose Status is true ends the flow, with the server Message for
     * "service" queries. Every other outcome, including a bad status or an unparsable body,
     * silently reloads the given URL.
     */
    private void returnSuccessPayResultOrReload(int resCode, String body,
            String url) {
        Log.d(TAG, String.format("pay returnPayResultOrReload(%d) body(%s)", resCode, body));
        if (resCode == HttpStatus.SC_OK) {
            Map<String, String> map = MyParser.Parse(body, new MyHandler(mQueryString.contains("service")));
            if (map != null) {
                String flag = map.get("Status");
                Log.i(TAG, "status: " + flag);
                if (MyHandler.VAL_TRUE.equalsIgnoreCase(flag)) {
                    cancelTemp = true;
                    String result = RESULT[0];
                    if (mQueryString.contains("service")) {
                        result = map.get("Message");
                    }
                    mHandler.obtainMessage(PAY_SUCCESS, result).sendToTarget();
                    return;
                }
            }
        }
        mProgressMsg = getString(PaymentLink.dlg_progress_default());
        mWebView.loadUrl(url);
    }

    /**
     * Reports the outcome once. A "close" intent just finishes, without a toast or onResult.
     * Otherwise the code is looked up in RESULT, ignoring case. OK and CANCEL show their own text.
     * Other known codes are wrapped in the PAY_ERROR format, so "exceed_limit" matches index 23
     * and shows PAY_ERROR with the EXCEED_LIMIT text. Unknown codes are shown raw inside
     * PAY_ERROR.
     */
    private void setResultAndReturn(String result) {
        Log.i(TAG, "setResultAndReturn.result=" + result);
        if (!setResult) {
            setResult = true;
            Intent intent = getIntent();
            Log.i(TAG, "setResultAndReturn.intent.getAction()=" + intent.getAction());
            if (intent != null && "close".equals(intent.getAction())) {
                finish();
            } else {
                String toast;
                int resId = -1;
                int index = 0;
                if (result != null && result.trim().length() > 0) {
                    for (String str : RESULT) {
                        if (result.equalsIgnoreCase(str)) {
                            resId = RESULT_ID[index];
                            Log.i(TAG, "index=" + index);
                            break;
                        }
                        index++;
                    }
                }
                if (resId != -1) {
                    if (resId == PaymentLink.CANCEL() || resId == PaymentLink.ok()) {
                        toast = getString(resId);
                        Log.i(TAG, "1-------------showResult=" + toast);
                    } else {
                        toast = getString(PaymentLink.PAY_ERROR(), getString(resId));
                        Log.i(TAG, "2-------------showResult=" + toast);
                    }
                } else {
                    toast = getString(PaymentLink.PAY_ERROR(), result);
                }
                Log.i(TAG, "Toast.String=" + toast);
                Toast.makeText(this, toast,
                        Toast.LENGTH_LONG).show();
                PaymentService.onResult(result);
                finish();
            }
        }
    }

    /**
     * Callback contract for executeHttpMethod. onError is called when the request fails, and
     * onResult receives the HTTP status and the body.
     */
    public interface IHttpResponse {
        public void onError(String error);

        public void onResult(int resCode, String body);
    }

    private class PayWebViewClient extends WebViewClient {
        /**
         * Any HTTP authentication request is treated as missing account info, so the payment fails
         * and the screen closes.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            Log.d(TAG, "receive server reponse 401 !!!");
            Log.i(TAG, "401:" + mWebView.getUrl());
            alertMessage = getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
            mHandler.obtainMessage(PAY_FAILURE, PAY_FAILED).sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setTitle(PaymentLink.payment_app_name());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Any load error ends the payment as NETWORK_BREAK. The toast only adds a hint when
            // there is no active network.
            ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo net = conn.getActiveNetworkInfo();
            if (net != null) {
                Log.i("网络状太:", net.toString());
            } else {
                Toast.makeText(Payment.this, "network is not connect", Toast.LENGTH_SHORT).show();
                Log.i("网络状太:", "NetWorkInfo is null");
            }
            Log.i(TAG, "WebView.onReceivedError()====errorCode===>" + errorCode + "====description=====" + description + "=====failingUrl====" +
                    failingUrl);
            cancelTemp = true;
            mHandler.obtainMessage(MSG_PAY_RESULT, "NETWORK_BREAK").sendToTarget();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts any page whose certificate fails validation. No fallback load is
            // attempted.
            handler.cancel();
        }

        /**
         * Always returns true, so this method decides every navigation. With no connected network
         * nothing loads and a toast is shown. A mailto link opens the mail app and closes the
         * screen. Other links load here when they pass the page list or the filter, and go to an
         * outside viewer otherwise.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean loadByWeb = false;
            ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo net = conn.getActiveNetworkInfo();
            if (net != null && net.getState() == NetworkInfo.State.CONNECTED) {
                Log.i(TAG, "shouldOverrideUrlLoading---url:" + url);
                Payment.this.url = url;
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "mail to exception", e);
                    }
                    finish();
                } else {
                    String urlPath = null;
                    // Takes the last path segment before the query.
                    // "<server>billing/payMode.do?x=1" gives "payMode.do". A URL without a '?'
                    // leaves urlPath null, so only the BASE_URL prefix check can keep it here.
                    int end = url.indexOf("?");
                    if (end > 0) {
                        urlPath = url.substring(0, end);
                        int idx = urlPath.lastIndexOf("/") + 1;
                        if (idx > 0) {
                            urlPath = urlPath.substring(idx);
                        }
                    }
                    Log.i(TAG, "temp = " + urlPath);
                    Log.i(TAG, "urlFilter = " + urlFilter);
                    if (urlFilter == null) {
                    	if (urlPath != null) {
                        	loadByWeb = urlPath.matches("wm_trustpay_manage.cgi|stdSignAgreement.htm|payMode.do" +
                                    "|gateway.do" +
                                    "|acceptOrder.do" +
                                    "|exterfaceAssign.htm" +
                                    "|returnUrl.htm" +
                                    "|receiveBindNotify.do" +
                                    "|mobilegateway" +
                                    "|payment" +
                                    "|accountmanager" +
                                    "|alipaySignManage" +
                                    "|tenpaySignManage" +
                                    "|gateway.do" +
                                    "|lepayorder" +
                                    "|wm_static_page.cgi" +
                                    "|wm_trustpay_modify.cgi"
                                );
						}
                    	if (BASE_URL == null) {
                    		Log.i(TAG, "shouldOverrideUrlLoading");
                    		BASE_URL = getBaseUrl("URL_PAY_MODE");
						}
                        // Pages under the current pay base or on the known page list stay in this
                        // WebView.
                        if (url.startsWith(BASE_URL) | loadByWeb) {
                            Log.i(TAG, "loadUrl****=" + url);
                            if (mWebView != null) {
                                mWebView.loadUrl(url);
                            }
                        
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    } else {
                        // Once the page has set a filter, the whole URL must match it. The
                        // built-in list and the base prefix no longer apply.
                        if (url.matches(urlFilter) && mWebView != null) {
                            Log.i(TAG, "~!loadUrl=" + url);
                            mWebView.loadUrl(url);
 
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    }
                }
            } else {
                Toast.makeText(Payment.this,
                        getResources().getString(PaymentLink.NETWORK_BREAK_FAILURE()),
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    volatile boolean pullLpsust;

    /**
     * The page calls these methods on a WebView thread, not the UI thread, so anything touching
     * the UI is posted to mHandler.
     */
    private class SubmitInterface extends WebSubmitInterface {

        public SubmitInterface(Handler h, Activity a, WebView v, Handler unionPayHandler) {
            super(h, a, v, "payment", unionPayHandler);
        }

        public void getLpsust() {
            Log.i(TAG, "SubmitInterface.getLpsust()");
            if (!pullLpsust) {
                mHandler.obtainMessage(7).sendToTarget();
            }

        }

        /**
         * Joins the patterns into one alternation. ["a.*", "b.*"] gives "a.*|b.*". A null or empty
         * array returns false and keeps the previous filter.
         */
        public boolean setURLFilter(String[] filter) {
            Log.i(TAG, "SubmitInterface.setURLFilter()");
            Log.i(TAG, "filters = " + filter);
            boolean ok = false;
            if (filter != null && filter.length > 0) {
                StringBuffer res = new StringBuffer();
                for (String s : filter) {
                    res.append(s).append("|");
                }
                urlFilter = res.deleteCharAt(res.length() - 1).toString();
                Log.i(TAG, "urlFilter = " + urlFilter);
                ok = true;
            }

            return ok;
        }

        /**
         * Stores the text first because DLG_WEBVIEW_PROGRESS reads progressmsg when it is built.
         */
        public void showLoading(String message) {
            Log.i(TAG, "SubmitInterface.showLoading()");
            Log.i(TAG, "message = " + message);
            progressmsg = message;
            mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_WEBVIEW_PROGRESS, 0)
            .sendToTarget();
        }

        public void hideLoading() {
            Log.i(TAG, "SubmitInterface.hideLoading()");
            mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_WEBVIEW_PROGRESS, 0)
                    .sendToTarget();
        }

        /**
         * Opens the recharge screen inside this package with request code 100 and removes the
         * transition dialog. onActivityResult reacts to the result code it returns.
         */
        public void beginToRecharge(String url) {
            Intent i = new Intent(Payment.this, RechargeActivity.class);
            i.setData(Uri.parse(url));
            i.setPackage(getApplicationContext().getApplicationInfo().packageName);
            startActivityForResult(i, 100);
            mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_TRANSITION, 0)
                    .sendToTarget();
        }

        public void setTitle(String title) {
            Log.i(TAG, "SubmitInterface.setTitle()");
            Log.i(TAG, "title = " + title);
            mHandler.obtainMessage(11, 0, 0, title).sendToTarget();
        }

        public void openWebActivity(String url) {
            Log.i(TAG, "SubmitInterface.openWebActivity()");
            Log.i(TAG, "url = " + url);
        }

        /**
         * Reloads the last known URL with a GET and always returns true, even when there is
         * nothing to reload.
         */
        public boolean refresh() {
            Log.i(TAG, "SubmitInterface.refresh()");
            Log.i(TAG, "refresh url = " + url);
            if (url != null) {
                if (mWebView != null) {
                    mWebView.loadUrl(url);
                }
            }
            return true;
        }

        /**
         * Only answers whether the flag is "wap" or "net". It changes no state.
         */
        public boolean changeWap(String flag) {
            Log.i(TAG, "SubmitInterface.changeWap()");
            Log.i(TAG, "flag = " + flag);
            return "wap".equals(flag) || "net".equals(flag) ? true : false;
        }

        public void submit(String query, String passWord) {
            Log.i(TAG, "SubmitInterface.submit()");
            Log.i(TAG, "query = " + query);
            // The password is replaced by asterisks in the log.
            Log.i(TAG, "passWord = " + (passWord == null ? "null" : "******"));
            pay(query, passWord);
        }

        /**
         * Shows the pay-finish dialog first, so the user can query the result manually, then hands
         * the trade to LsfTradeService. query_url comes from the "queryPayResultUrl" key of
         * trade_data. If that JSON fails, the previous query_url is kept.
         */
        public void trade(String package_name, String package_type, String trade_code, int partner_code,
                String trade_data) {
            Log.i(TAG, "payment trade start");
            mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_PAY_FINISH, 0)
                    .sendToTarget();
            try {
                JSONObject json = new JSONObject(trade_data);

                query_url = json.getString("queryPayResultUrl");

                if (query_url != null) {
                    query_url = URLDecoder.decode(query_url);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            LsfTradeService.trade(Payment.this, package_name, package_type, trade_code, partner_code, trade_data,
                    new ITradeObserver.Stub() {

                        @Override
                        public void tradeResult(String trade_type, String resultString)
                                throws RemoteException {
                            try {
                                if (resultString != null) {
                                    // Stored so the DLG_PAY_FINISH buttons can send the same trade
                                    // result again.
                                    unionPayRequestData = resultString;
                                    mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_PAY_FINISH, 0).sendToTarget(); // 回调不在UI线程
                                    Log.i(TAG,"1------" + query_url);
                                    // The trade result is appended URL-encoded to the decoded
                                    // query URL, and the GET response goes through returnPayResult
                                    // like a password payment.
                                    query_url = URLDecoder.decode(query_url)+URLEncoder.encode(resultString, "utf-8");
                                    Log.i(TAG,"2------" + query_url);
                                    mWebClientMethod.executeHttpMethod(Payment.this, query_url, HTTP_GET, null,
                                            getString(PaymentLink.dlg_progress_pay_result()), new IHttpResponse() {

                                                @Override
                                                public void onError(String t) {
                                                    cancelTemp = true;
                                                    Log.i(TAG, "payUnion NETWORK_BREAK");
                                                    mHandler.obtainMessage(MSG_PAY_RESULT, "NETWORK_BREAK").sendToTarget();
                                                }

                                                @Override
                                                public void onResult(int resCode, String body) {
                                                    returnPayResult(resCode, body);
                                                }
                                            }, true);
                                } else {
                                    Log.i(TAG, "resultString is null");
                                    cancelTemp = true;
                                    mHandler.obtainMessage(MSG_PAY_RESULT, "NETWORK_BREAK").sendToTarget();
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.i(TAG, "UnsupportedEncodingException---" + e.toString());
                                cancelTemp = true;
                                mHandler.obtainMessage(MSG_PAY_RESULT, "NETWORK_BREAK").sendToTarget();
                            }
                        }
                    }, PaymentService.authenCB);

		}

		/**
		 * Reports the page's XML result at once, with flag 1, and closes the screen.
		 */
		public void setResult(String result) {
			Log.i(TAG, "SubmitInterface.setResult()");
			Log.i(TAG, "xmlString=" + result);
			resultMessage(result, 1);
			finish();
		}

        /**
         * Only records the outcome, with flag 2. The page reports it later by calling closeWindow.
         */
        public void setResult2(String result) {
            Log.i(TAG, "SubmitInterface.setResult2()");
			Log.i(TAG, "xmlString=" + result);
			resultMessage(result, 2);
		}

        public void close() {
            Log.i(TAG, "SubmitInterface.close()");
			finish();
		}

        public void onMessage(String message) {
            Log.i(TAG, "SubmitInterface.onMessage()");
            Log.i(TAG, "message=" + message);
            Toast.makeText(Payment.this, message, Toast.LENGTH_LONG).show();
		}

        /**
         * Reports only OK or PAY_FAILED as recorded by setResult2. resultMessage has already
         * marked the outcome as decided, so onDestroy adds no CANCEL.
         */
        public void closeWindow() {
            Log.i(TAG, "SubmitInterface.closeWindow()");
            if (resultCode != null
					&& (resultCode.equals(RESULT[0]) || resultCode
							.equals(RESULT[3]))) {
				PaymentService.onResult(resultCode);
			}
			finish();
		}
        public void showTransitionDialog () {
        	mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_TRANSITION, 0)
                    .sendToTarget();
        }
        public void hideTransitionDialog () {
        	mHandler.obtainMessage(MSG_DISMISS_DIALOG, DLG_TRANSITION, 0)
                    .sendToTarget();
        }
	}

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // A JSON message goes to Helper.callAlert and returns true. Plain text returns false,
            // so the WebView shows its own alert.
            boolean isJsonStringMessage = false;
            try {
                final JSONObject obj = new JSONObject(message);
                Helper.callAlert(Payment.this, view, url, message, result, obj);
                isJsonStringMessage = true;
            } catch (Exception e) {

            }
            return isJsonStringMessage;

        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Log.i("PK_PAYMENT", "onJsConfirm !!!");
            Log.i("PK_PAYMENT", "jsonData = " + message);
            try {
                final JSONObject obj = new JSONObject(message);
                // A non-JSON message or a missing key shows a plain dialog and confirms at once,
                // so the page's confirm call gets true.
                showconfirm(Payment.this, result, obj);
            } catch (Exception e) {
                new AlertDialog.Builder(Payment.this).setMessage(message).show();
                result.confirm();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.i(TAG, "progress:" + newProgress);
            // The window progress runs from 0 to 10000, so a WebView progress of 37 becomes 3700.
            setProgress(newProgress * 100);
            if (newProgress == 100) {
                Log.i(TAG, "finish load url:" + view.getOriginalUrl());
                if (mInLoad) {
                    hideProgress();
                    mInLoad = false;
                }
            } else if (!mInLoad) {
                showProgress();
                mInLoad = true;
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            setTitle(title);
            super.onReceivedTitle(view, title);
        }
    };

    /**
     * Removes the pay-finish dialog, stops any download and destroys the WebView. If no outcome
     * was decided, a CANCEL result is posted.
     */
    @Override
    protected void onDestroy() {

        Log.i(TAG, "Payment activity onDestroy !!!");
        removeDialog(DLG_PAY_FINISH);
        mFileloader.stopDownloadTask();

        if (mWebView != null) {
            stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        if (!cancelTemp) {
            if (!is2ok) {
                mHandler.obtainMessage(MSG_PAY_RESULT, RESULT[1]).sendToTarget();
            }
        }

        super.onDestroy();
    }

    /**
     * A "close" intent loads its data URL only when it points at the pay server, and fails with
     * ILLEGAL_ARGUMENT otherwise. Any other intent needs a "pay" query and a connected network,
     * then sets the cookie and posts the pay-mode request through SET_COOKIE.
     */
    protected void newIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (ACTION_CLOSE.equals(action)) {
            String loadUrl = intent.getDataString();
            Log.i(TAG, "loadrl=" + loadUrl);
            if (!isPayServerUrl(loadUrl)) {
                cancelTemp = true;
                mHandler.obtainMessage(MSG_PAY_RESULT, "ILLEGAL_ARGUMENT").sendToTarget();
                return;
            }
            if (mWebView != null) {
                mWebView.loadUrl(loadUrl);
            }
            url = loadUrl;
        } else {
            mQueryString = intent.getStringExtra("pay");
            if (mQueryString == null) {
                cancelTemp = true;
                mHandler.obtainMessage(MSG_PAY_RESULT, "ILLEGAL_ARGUMENT").sendToTarget();
                return;
            }
            ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = con.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                cancelTemp = true;
                mHandler.obtainMessage(MSG_PAY_RESULT, "NETWORK_BREAK").sendToTarget();
            } else {
                mHandler.obtainMessage(SET_COOKIE).sendToTarget();
            }
        }
    }

    private boolean isPayServerUrl(String target) {
        if (target == null) {
            return false;
        }
        String server = PsServerInfo.queryServerUrl(this, "pay");
        if (server == null) {
            return false;
        }
        Uri t = Uri.parse(target);
        Uri s = Uri.parse(server);
        return t.getScheme() != null && t.getScheme().equalsIgnoreCase(s.getScheme())
                && t.getHost() != null && t.getHost().equalsIgnoreCase(s.getHost())
                && t.getPort() == s.getPort();
    }

    /**
     * Steps back in page history. A second call within BACK_THRESHOLD, being on the
     * account-manager page, or having no history closes the screen instead.
     */
    public void goBack() {
        Log.d(TAG, "into goBack method");
        ckback = mWebView.canGoBack();
        if (mWebView != null && mWebView.canGoBack()) {
            long currentPress = SystemClock.uptimeMillis();
            if (currentPress - mLastPress < BACK_THRESHOLD) {
                finish();
            } else {
                mLastPress = currentPress;
                String url = mWebView.getOriginalUrl();
                if (url.contains("/accountmanager?")) {
                    finish();
                } else {
                    mWebView.goBack();
                }
            }
        } else {
            Log.i(TAG, "goBack method else finish !!!");
            finish();
        }
    }

    boolean ckback;

	/**
	 * The result code, not the request code, is checked. 100 tells the page to reload its balance,
	 * and 401 ends the payment as missing account info.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult");
        if (resultCode == 100) {
            mWebView.loadUrl("javascript:flush_banlance()");
        } else if (resultCode == 401) {
            alertMessage = getResources().getString(PaymentLink.NO_ACCOUNT_INFO());
            mHandler.obtainMessage(PAY_FAILURE, PAY_FAILED).sendToTarget();
        } else {
            Log.i(TAG, "resultCode = " + resultCode);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ok = false;
        // Only the first back event of a press moves back, so holding the key does not skip
        // several pages. Without history the default handling closes the screen.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
                && mWebView.canGoBack()) {
            Log.i(TAG, "==================on key down====================>");
            mWebView.goBack();
            ok = true;
        } else {
            ok = super.onKeyDown(keyCode, event);
        }

        return ok;
    }

    /**
     * A vertical layout that fills the screen with one WebView. onCreate takes that WebView as the
     * screen's mWebView.
     */
    private class MyLayout extends LinearLayout {

        private WebView mWebView;

        public MyLayout(Context context) {
            super(context);
            mWebView = new WebView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            this.setOrientation(LinearLayout.VERTICAL);
            this.addView(mWebView, lp);
        }
    }

    /**
     * Static text for DLG_PROGRESS and DLG_TRANSITION. onCreate and returnSuccessPayResultOrReload
     * reset it to the default progress text.
     */
    public static String mProgressMsg = "";

    public static String unionPayRequestData = "";

    /**
     * Receives the trade body from the bridge on the UI thread and shows the pay-finish dialog. An
     * empty body is NETWORK_BREAK. A body containing "uperror" fails with the text after its first
     * eight characters, so "uperror:Card declined" gives "Card declined". Any other body opens
     * PaymentUnionPay with it and marks the outcome as decided.
     */
    private Handler unionPayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(DLG_PAY_FINISH);
            String body = (String) msg.obj;
            Log.i(TAG, String.format("pay body(%s)", body));
            if (body == null || body.trim().equals("")) {
                mHandler.obtainMessage(MSG_PAY_RESULT, "NETWORK_BREAK").sendToTarget();
            } else if (body.indexOf("uperror") != -1) {
                alertMessage = body.substring("uperror".length() + 1, body.length());
                mHandler.obtainMessage(PAY_FAILURE, PAY_FAILED).sendToTarget();
            } else {
                Intent intent = new Intent(Payment.this, PaymentUnionPay.class);
                Bundle mBundle = new Bundle();
                mBundle.putString(PaymentUnionPay.UnionPayData, body);
                intent.putExtras(mBundle);
                intent.setPackage(getPackageName());
                startActivity(intent);
                cancelTemp = true;
            }
        }
    };

}
