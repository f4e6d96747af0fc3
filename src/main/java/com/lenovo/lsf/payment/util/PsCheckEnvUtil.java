/*
 * Detects which of three known packages is installed and caches the answer in static fields for
 * the life of the process. isICSApkInstalled probes only com.lenovo.lsf, while getPackageName
 * probes all three in a fixed order, and canSsoLogin builds on getPackageName. The two caches are
 * independent, so each method does its own lookup the first time it is called.
 */
package com.lenovo.lsf.payment.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PsCheckEnvUtil {

    /**
     * Once this is set to 1 or 2 the package manager is never asked again, so a later install or
     * uninstall is not seen by this method.
     */
    private static int bInstallICS = 0;// 0表示未检测,其他表示检测结果，1=true，2=false

    /**
     * Holds null both before the first lookup and after a lookup that found nothing; bPackage
     * tells these two cases apart.
     */
    private static String CurrentApkName = null;
    private static boolean bPackage = false;

    private static final String APK_NAME_ICS = "com.lenovo.lsf";
    private static final String APK_NAME_SETTING = "com.lenovo.leos.pushsetting";
    private static final String APK_NAME_ENGINE = "com.lenovo.leos.pushengine";

    /**
     *  0表示未检测,其他表示检测结果，1=true，2=false
     */
    public static boolean isICSApkInstalled(Context context) {
        boolean bInstallICS2 = true;

        if (bInstallICS == 1) {
            bInstallICS2 = true;
        } else if (bInstallICS == 2) {
            bInstallICS2 = false;
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                // Any exception, such as the name-not-found error for a missing package, counts as
                // not installed.
                pm.getPackageInfo(APK_NAME_ICS, PackageManager.GET_SIGNATURES);
                bInstallICS2 = true;
                bInstallICS = 1;
            } catch (Exception e) {
                bInstallICS2 = false;
                bInstallICS = 2;
            }
        }
        return bInstallICS2;
    }

    public static String getPackageName(Context context) {

        if (bPackage) {
            return CurrentApkName;
        } else {
            PackageManager pm;
            pm = context.getPackageManager();
            try {
                // The probe order is lsf, then pushsetting, then pushengine, and the first package
                // found wins; for example, a device with only the last two installed reports
                // pushsetting.
                pm.getPackageInfo(APK_NAME_ICS, PackageManager.GET_SIGNATURES);
                CurrentApkName = APK_NAME_ICS;
                bPackage = true;
                return CurrentApkName;
            } catch (Exception e) {
                try {
                    pm.getPackageInfo(APK_NAME_SETTING, PackageManager.GET_SIGNATURES);
                    CurrentApkName = APK_NAME_SETTING;
                    bPackage = true;
                    return CurrentApkName;
                } catch (Exception e1) {
                    try {
                        pm.getPackageInfo(APK_NAME_ENGINE, PackageManager.GET_SIGNATURES);
                        CurrentApkName = APK_NAME_ENGINE;
                        bPackage = true;
                        return CurrentApkName;
                    } catch (Exception e2) {
                    }
                }
            }
            // Marks the lookup as done even when nothing was found, so null is returned from then
            // on without probing again.
            CurrentApkName = null;
            bPackage = true;
            return CurrentApkName;
        }
    }

    /**
     *  单点登录需要装有共享帐号数据的应用（com.lenovo.lsf、pushsetting 或 pushengine）
     */
    public static boolean canSsoLogin(Context context) {
        return getPackageName(context) != null;
    }

}
