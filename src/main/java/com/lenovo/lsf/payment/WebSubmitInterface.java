/*
 * Connects a payment page running in a WebView to native Android code. The page calls these public
 * methods from JavaScript. Some return device or package data straight away. Others post PayString
 * message codes to mHandler, so the UI work runs on that handler's thread. checkVersion parses a
 * server JSON reply into static fields that the update dialogs read later, then chooses which
 * dialog or page load to request. submitUnion URL-decodes its arguments for payUnion, which stores
 * the query address and flag in Payment and RechargeActivity statics, sends an HTTP GET through
 * WebClientMethod, and forwards the response body to unionPayHandler or a failure code to
 * mHandler.
 */
package com.lenovo.lsf.payment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.WebView;

import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.PayString;
import com.lenovo.lsf.payment.util.Log;
import com.lenovo.lsf.payment.util.PsDeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract although it declares no abstract methods, so only a subclass can be instantiated; the
 * message and dialog codes used below come from PayString.
 */
public abstract class WebSubmitInterface implements PayString {

    String TAG = "WebSubmitInterface";

    Handler mHandler;// UI处理

    Activity mContext; // Activity

    WebView mWebView; // 充值中心的WebView

    /**
     * Compared with "payment" in payUnion. Only that value makes a failure set Payment.cancelTemp
     * and a response be kept in Payment.unionPayRequestData. It must be non-null, because equals
     * is called on it.
     */
    String paytype;

    /**
     * These four statics are written by checkVersion and shared by every instance, so each call
     * overwrites what the previous one left for the dialogs.
     */
    public static String mUpdateUrl = null; // 更新软件路径

    public static String mNeedUpdate = null; // 是否需要更新 Y：需要更新；S：可以不更新，但需提醒；其他：不需要更新

    public static String mCallbackMethod = null; // 回调充值中心javascript方法

    public static String mUpdateMsg = null; // 更新提示内容

    /**
     * Receives message what 0 with the raw response body of a union pay request. mHandler is
     * separate and gets the dialog and result codes.
     */
    Handler unionPayHandler;
    /**
     * 构造函数
     *
     * @param handler Handler
     * @param context Activity
     * @param webView WebView
     */
    public WebSubmitInterface(Handler handler, Activity context, WebView webView,
            String paytype, Handler unionPayHandler) {
        // References are stored as given, with no null checks, and the methods below use them
        // unchecked, so all of them must be non-null except when a method never touches one.
        this.mHandler = handler;
        this.mContext = context;
        this.mWebView = webView;
        this.paytype = paytype;

        this.unionPayHandler = unionPayHandler;
    }

    // 以下方法供javascript调用
    /**
     * Android的Toast方法，供Javascript调用
     *
     * @param message  String 支付平台提示
     * @param duration int 显示时间
     */
    public void showToast(String message, int duration) {
        Log.i(TAG, "SubmitInterface.showToast()");
        Log.i(TAG, "message = " + message);
        Log.i(TAG, "duration = " + duration);
        // What -1 marks a toast request: the duration travels in arg1 and the text in obj, and the
        // handler must read them from those slots.
        mHandler.obtainMessage(-1, duration, 0, message).sendToTarget();
    }

    /**
     * 刷新Cookie，供Javascript调用
     */
    public void freshCookie() {
        // Only posts FRESH_COOKIE; the cookie work happens wherever mHandler's messages are
        // handled.
        mHandler.obtainMessage(FRESH_COOKIE).sendToTarget();

    }

    /**
     * 根据包名，返回指定应用的版本名称
     *
     * @param type        String 包类型（未使用）
     * @param packageName String 应用的包名
     * @return String 指定应用的版本名称，获取失败时为null
     */
    public String getPaymentVersionName(String type, String packageName) {
        PackageInfo pInfo;
        String versionName;
        try {
            // Flag 0 asks for basic package info only; an uninstalled package throws, and the
            // catch turns that into null for the page.
            pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            versionName = null;
        }
        return versionName;
    }

    /**
     * 根据包名，返回指定应用的版本号
     *
     * @param type        String 包类型（未使用）
     * @param packageName String 应用的包名
     * @return int 指定应用的版本号，获取失败时为0
     */
    public int getPaymentVersionCode(String type, String packageName) {
        PackageInfo pInfo;
        int versionCode = 0;
        try {
            // The name is stored in ApkInstallReceiver's static field before the lookup, so it is
            // recorded even when the package is missing and 0 is returned.
            ApkInstallReceiver.mPackageName = packageName;
            pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            // versionCode keeps its initial 0 on any failure, so 0 means not installed or lookup
            // failed.
            Log.e(TAG, "", e);
        }
        return versionCode;
    }


    /**
     * 提示用户是否需要更新最新版本
     *
     * @param checkUpdateResult   shtml返回值
     * @param callbackJSMethod 回调JS方法
     */
    public void checkVersion(String checkUpdateResult,
                             String callbackJSMethod) {

        try {
            Log.i(TAG, "checkUpdateResult:" + checkUpdateResult);
            JSONObject object = new JSONObject(checkUpdateResult);

            // need_update is required: getString throws when it is missing, so nothing is assigned
            // and no message is posted.
            mNeedUpdate = object.getString("need_update")
                    .toString();
            mUpdateUrl = object.optString("update_url", null);

            mUpdateMsg = object.optString("update_msg", null);
            // The callback is stored before branching, so it is set even when no dialog follows.
            mCallbackMethod = callbackJSMethod;

            // Example: {"need_update":"Y","update_url":"u"} posts MSG_SHOW_DIALOG with arg1
            // DLG_DOWNLOAD, and "S" gives DLG_DOWNLOADUPDATE. A Y or S reply without update_url
            // posts nothing. Any other value, such as "N", posts LOAD_INSTALLURL.
            if ("Y".equals(mNeedUpdate)) {
                if (mUpdateUrl != null) { // 有下载地址才提示更新,没有更新提示时对话框用默认提示
                    mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_DOWNLOAD, 0).sendToTarget();
                }

            } else if ("S".equals(mNeedUpdate)) {
                if (mUpdateUrl != null) {
                    mHandler.obtainMessage(MSG_SHOW_DIALOG, DLG_DOWNLOADUPDATE, 0).sendToTarget();
                }
            } else {
                mHandler.obtainMessage(LOAD_INSTALLURL).sendToTarget();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * 返回设备ID类型
     *
     * @return String 设备ID类型
     */
    public String getDeviceidType() {
        // Like the getters below, delegates to PsDeviceInfo with the Activity as context and
        // returns its value to the page unchanged.
        return PsDeviceInfo.getDeviceidType(mContext);
    }

    /**
     * 返回设备ID
     *
     * @return String 设备ID
     */
    public String getDeviceId() {
        return PsDeviceInfo.getDeviceId(mContext);
    }

    /**
     * 返回IMSI
     *
     * @return String IMSI
     */
    public String getSubscriberId() {
        return PsDeviceInfo.getSubscriberId(mContext);
    }

    /**
     * 返回设备型号
     *
     * @return String 设备型号
     */
    public String getDeviceModel() {
        return PsDeviceInfo.getDeviceModel(mContext);
    }

    /**
     * 返回LeOS的API级别
     *
     * @return String LeOS的API级别
     */
    public String getLeosApiLevel() {
        return PsDeviceInfo.getLeosApiLevel(mContext);
    }

    /**
     * 返回客户端语言
     *
     * @return String 客户端语言
     */
    public String getLanguage() {
        return PsDeviceInfo.getLanguage(mContext);
    }

    /**
     * 返回设备类型
     *
     * @return String 设备类型
     */
    public String getDeviceCategory() {
        return PsDeviceInfo.getDeviceCategory(mContext);
    }

    /**
     * 返回设备系列
     *
     * @return String 设备系列
     */
    public String getDeviceFamily() {
        return PsDeviceInfo.getDeviceFamily(mContext);
    }

    /**
     * 返回LeOS的版本
     *
     * @return String LeOS的版本
     */
    public String getLeosVersion() {
        return PsDeviceInfo.getLeosVersion(mContext);
    }

    /**
     * 提交银联支付请求，供Javascript调用
     *
     * @param str        String URL编码的请求地址及参数
     * @param query_url  String URL编码的查询地址
     * @param query_flag String 查询标志
     */
    public void submitUnion(String str, String query_url, String query_flag) {

        Log.i(TAG, "SubmitInterface.submitUnion()");

        // Decoding happens before logging and payUnion, so both see plain text; for example
        // "a%3D1+b" becomes "a=1 b". query_flag is never decoded. A null str stays null, and
        // payUnion then reports ILLEGAL_ARGUMENT.
        try {
            if (str != null) {
                str = URLDecoder.decode(str, "utf-8");
            }
            if (query_url != null) {
                query_url = URLDecoder.decode(query_url, "utf-8");
            }

        } catch (UnsupportedEncodingException e) {
        }

        Log.i(TAG, "query = " + str + ",query_url:" + query_url + ",query_flag:" + query_flag);

        payUnion(str, query_url, query_flag);
    }

    /**
     * 获取已安装应用的包列表，供Javascript调用
     *
     * @return String 已安装的包列表，格式如下：package1,packages2,packages3
     */
    public String getPackageList() {
        // Example: installed packages a.b and c.d give "a.b,c.d". A comma goes before every entry
        // except the first, so an empty list yields an empty string.
        StringBuffer packageList = new StringBuffer();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> pkgList = pm.getInstalledPackages(0);
        for (int i = 0; i < pkgList.size(); i++) {
            PackageInfo pI = pkgList.get(i);
            if (i > 0) {
                packageList.append(",");
            }
            packageList.append(pI.packageName);
        }

        return packageList.toString();

    }

    /**
     * Routes the request outcome. A null request or a network error posts MSG_PAY_RESULT to
     * mHandler, with the failure string as obj. A response body goes to unionPayHandler.
     */
    private void payUnion(String str, String query_url, String query_flag) {
        if (str == null) {
            if (paytype.equals("payment")) {
                Payment.cancelTemp = true;
            }
            Log.i(TAG, "payUnion ILLEGAL_ARGUMENT");
            mHandler.obtainMessage(MSG_PAY_RESULT, ILLEGAL_ARGUMENT)
                    .sendToTarget();
        } else {
            // These statics are written before the request starts, so they hold the new query
            // address and flag even if the request then fails.
            Payment.query_url = query_url;
            RechargeActivity.query_url = query_url;
            Payment.query_flag=query_flag;
            // A new WebClientMethod is made for each call; the progress dialog text is the string
            // resource PaymentLink.dlg_progress_pay().
            WebClientMethod mWebClientMethod = new WebClientMethod(mContext, mHandler,
                    paytype);
            mWebClientMethod.executeHttpMethod(mContext, str, HTTP_GET,
                    null, mContext.getString(PaymentLink.dlg_progress_pay()),
                    new Payment.IHttpResponse() {

                        @Override
                        public void onError(String status) {
                            // Only paytype "payment" raises Payment.cancelTemp, as in the
                            // null-request branch above.
                            if (paytype.equals("payment")) {
                                Payment.cancelTemp = true;
                            }
                            Log.i(TAG, "payUnion NETWORK_BREAK");
                            mHandler.obtainMessage(MSG_PAY_RESULT, NETWORK_BREAK)
                                    .sendToTarget();
                        }

                        @Override
                        public void onResult(int code, String data) {
                            if (paytype.equals("payment")) {
                                Payment.unionPayRequestData = data;
                            }
                            unionPayHandler.obtainMessage(0, data).sendToTarget();
                        }
                    }, true);

        }
    }
}
