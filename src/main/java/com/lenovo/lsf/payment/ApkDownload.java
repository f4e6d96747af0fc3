/*
 * Downloads an update APK on a background thread, reports progress and outcome to the caller's
 * Handler, and launches the system installer for the saved file. createDownThread first asks the
 * Handler to show the progress dialog. It then hands WebSubmitInterface.mUpdateUrl to
 * FileDownloader, whose callback stores the saved path in a static field of Payment or
 * RechargeActivity and posts DOWNLOAD_SUCCESS or DOWNLOAD_STOP. installApk puts the path and
 * broadcast type in ApkInstallReceiver's static fields before starting the installer.
 * DownloadPauseMsg turns a stop status into a toast and, unless an update is required, a
 * JavaScript callback in the WebView.
 */
package com.lenovo.lsf.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.lenovo.lsf.download.FileDownloader;
import com.lenovo.lsf.download.GetDownloadInfo;
import com.lenovo.lsf.download.callback.DownloadCallBack;
import com.lenovo.lsf.download.oper.DownLoadTask;
import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.PayString;
import com.lenovo.lsf.payment.util.Log;

import java.io.File;

public  class ApkDownload  implements PayString{

	/**
	 * Shared by the download thread, the installer launch, string lookups and the toast messages.
	 */
	Context mContext = null;
	/**
	 * Set at construction: exactly "payment" routes the saved APK path to Payment, and any other
	 * value routes it to RechargeActivity.
	 */
	String mtypePay;
	public  ApkDownload (Context context,String typePay){
		mContext = context;
		this.mtypePay = typePay;
	}
	
	/**
	 * 创建新线程下载文件
	 */
	public void createDownThread( final Handler mHandler){
		
		 // The download runs off the caller's thread, and every outcome goes back as a message on
		 // mHandler, so UI work happens on the Handler's thread.
		 new Thread(){
			 public void run() {
					// The progress dialog is requested from the Handler's own thread; arg1
					// DLG_DOWNLOAD_PROGRESS tells the handler which dialog to show.
					mHandler.post(new Runnable() {
					@Override
				 	public void run() {
						mHandler.obtainMessage(MSG_SHOW_DIALOG,DLG_DOWNLOAD_PROGRESS,0).sendToTarget();
					}
				 });
				
				Log.i("PAY", "开始下载====?");
				Log.i("PAY", "mUpdateUrl====?"+WebSubmitInterface.mUpdateUrl);
				FileDownloader mFileloader = new FileDownloader(mContext);
				Log.i("PAY", "mFileloader====?"+mFileloader);
				Log.i("PAY", "开始下载====?");
				mFileloader.downloadTask(new DownloadCallBack() {
					@Override
					public void onFinish(String saveAPKPath,String diaryPath) {
						Log.i("PAY", "文件正常下载完成" + saveAPKPath);
						Log.i("PAY", "mtypePay===>"+mtypePay);
						// Both completion paths reset the same two static download-module fields,
						// so those fields end in the same state whether the download finished or
						// stopped.
						GetDownloadInfo.notStopTaskInfo  =true;
						DownLoadTask.downloadTaskInfo = null;
						if(mtypePay.equals("payment")){
							Payment.saveAPKLocalPath = saveAPKPath;
						}else {
							RechargeActivity.saveAPKLocalPath = saveAPKPath;
						}
						// The message does not carry the path; the path is only in the static
						// field set just above.
						mHandler.obtainMessage(DOWNLOAD_SUCCESS,
								Integer.valueOf(0)).sendToTarget();
					}

					@Override
					public void onPauseFinish(String status) {
						Log.i("PAY", "文件下载被中断!!"+status);
						DownLoadTask.downloadTaskInfo = null;
						GetDownloadInfo.notStopTaskInfo = true;
						// On a stop the dialog is dismissed first, then the status code is sent as
						// the message object, the form DownloadPauseMsg accepts as msgobj.
						mHandler.obtainMessage(MSG_DISMISS_DIALOG,DLG_DOWNLOAD_PROGRESS,0).sendToTarget();
						mHandler.obtainMessage(DOWNLOAD_STOP,status).sendToTarget();
					}
				}, WebSubmitInterface.mUpdateUrl);
			 }
		 }.start();
	}

	/**
	 * 启动系统安装界面安装下载的APK
	 * 
	 * @param apkPath
	 * @param broadtype
	 * @param diarysavePath
	 */
	public void installApk(String apkPath,String broadtype,String diarysavePath) {

		Log.i("PAY", apkPath);
		// Set before the installer starts, so they are already in place if the install broadcast
		// arrives.
		ApkInstallReceiver.broadtype = broadtype;
		ApkInstallReceiver.filesavePath = apkPath;
		
		Log.i("PAY", "apkPath===>" + apkPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("apk_from", mContext.getPackageName());
		// trim() drops surrounding whitespace before the path becomes a file Uri, and the MIME
		// type marks the file as a package archive for the installer.
		intent.setDataAndType(Uri.fromFile(new File(apkPath.trim())),	"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	

	/**
	 * 下载中断消息展示
	 * @param msgobj
	 * @param mCallbackMethod
	 * @param mNeedUpdate
	 * @param mWebView
	 */
	public void DownloadPauseMsg(Object msgobj,String mCallbackMethod,String mNeedUpdate,WebView mWebView){
		// A null status shows a fixed fallback text. A status that matches none of the codes below
		// shows nothing and never calls back into the WebView.
		if(msgobj!=null){
			String msgreturn = msgobj.toString();
			Log.i("PAY", "msgreturn==========================>"+msgreturn);
			// Each recognised code selects its own string resource through PaymentLink; matching
			// is exact, so for example "DWN_0041" and "DWN_004" are different codes.
			if(msgreturn.equals("DWN_011")){
				showPauseMsg(mContext.getString(PaymentLink.dld_filenotfound()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_012")){
				showPauseMsg(mContext.getString(PaymentLink.dld_downinitfaild()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_013")){
				showPauseMsg(mContext.getString(PaymentLink.dld_downoverinitfaild()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_014")){
				showPauseMsg(mContext.getString(PaymentLink.dld_downoverpowererr()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_015")){
				showPauseMsg(mContext.getString(PaymentLink.dld_downoverdatafaild()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_006")){
				//设备空间不足
				showPauseMsg(mContext.getString(PaymentLink.dld_devicenotenough()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_007")){
				//停止下载
				showPauseMsg(mContext.getString(PaymentLink.dld_stopdown()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_008")){
				showPauseMsg(mContext.getString(PaymentLink.dld_networkerror()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_009")){
				showPauseMsg(mContext.getString(PaymentLink.dld_ioerror()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_010")){
				showPauseMsg(mContext.getString(PaymentLink.dld_runtimeerror()), mCallbackMethod, mNeedUpdate, mWebView);
			}else if(msgreturn.equals("DWN_0041")){
				showPauseMsg(mContext.getString(PaymentLink.dld_stopdowngoon()), mCallbackMethod, mNeedUpdate, mWebView);
			}
		}else{
			showPauseMsg("文件下载中断,请稍后再试", mCallbackMethod, mNeedUpdate, mWebView);
		}
		
	}
	/**
	 * 构建消息显示界面
	 * @param msginfo
	 * @param mCallbackMethod
	 * @param mNeedUpdate
	 * @param mWebView
	 */
	private void showPauseMsg(String msginfo,String mCallbackMethod,String mNeedUpdate,WebView mWebView){
		// The toast always appears. The WebView callback runs only when mNeedUpdate is not exactly
		// "Y", and a null value counts as not "Y".
		Toast.makeText(mContext, msginfo, Toast.LENGTH_SHORT).show();

		if (!"Y".equals(mNeedUpdate)) {
			// mNeedUpdate is inserted unquoted as the JavaScript argument: callback "onDone" with
			// "false" gives javascript:onDone(false).
			mWebView.loadUrl("javascript:" + mCallbackMethod + "("
					+ mNeedUpdate + ")");
		}
	}
	
	
}
