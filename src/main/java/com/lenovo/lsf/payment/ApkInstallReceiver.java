/*
 * Listens for package-added broadcasts. When the added package equals mPackageName, it sets
 * ISINSTALLNEWAPK and resets LsfTradeService's retry count to max_retry_conn. Its state lives in
 * public static fields written by other classes, such as ApkDownload before it launches the
 * installer.
 */
package com.lenovo.lsf.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.lsf.payment.util.Log;
import com.lenovo.lsf.trade.LsfTradeService;

/**
 * APK安装成功监听
 *
 */

public class ApkInstallReceiver extends BroadcastReceiver {

	public static String broadtype = null;
	
	public static boolean isISINSTALLNEWAPK() {
		return ISINSTALLNEWAPK;
	}

	
	public static boolean ISINSTALLNEWAPK = false;
	public static String mPackageName = null;
	public static String filesavePath = null;
	public static String diarysavePath = null;
	@Override
	public void onReceive(Context context, Intent intent) {


		Log.i("ApkInstallReceiver", "============onReceive");
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// 去掉 "package:" 前缀
			String packageName = intent.getDataString().toString().substring(8);
             // While no expected package name is set, every package-added event is ignored; both
             // names are trimmed before they are compared.
             if(mPackageName!=null){
                 boolean ckpackage = packageName.trim().equals(mPackageName.trim());
        		if(ckpackage){
        			//标志已经安装新的版本
        			ISINSTALLNEWAPK = true;
        			//安装成功后重置链接次数
        			LsfTradeService.setRetryConnTimes(LsfTradeService.max_retry_conn);
        			Log.i("ApkInstallReceiver", "=====INSTALLNEWAPK=====");
        		}
             }
			
		}
	}
}
