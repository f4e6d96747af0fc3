/*
 * Collects identity and environment strings about the device and the running app: hardware
 * identifiers, build and OS properties, telephony values, locale and package versions.
 * getDeviceidType and getDeviceId first try a config file in the data directory of a fixed
 * package; its first line holds a type and an id separated by '='. When the file is missing or
 * cannot be parsed, both use the same order of fallbacks: IMEI, then the serial for one
 * manufacturer, then the Wi-Fi MAC. Each of the two results is cached in a static field, so the
 * file is read and the device probed at most once per process unless the result is null.
 */
package com.lenovo.lsf.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.account.sdac.DeviceDataImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PsDeviceInfo {
    /**
     * Null means not computed yet; once set, both values stay fixed for the life of the process.
     */
    private static String deviceType = null;
    private static String deviceID = null;

    /**
     * 得到设备的IMEI地址
     * 
     * @param context
     * @return 返回结果
     */
    public static String getImeiAddr(Context context) {

        // Asks for the IMEI of slot 0 only.
        return DeviceDataImpl.getInstance().getIMEI(context, 0);
    }

    /**
     * 得到设备的SN地址
     * 
     * @param context
     * @return 返回结果
     */
    public static String getSnAddr(Context context) {
        String strSn = null;

        try {
            // Build.SERIAL exists only from API level 9, hence the check; line breaks are stripped
            // from the value.
            if (Build.VERSION.SDK_INT > 8) {
                if (Build.SERIAL != null) {
                    strSn = Build.SERIAL.replaceAll("\n", "");
                }
            }
        } catch (Exception e) {
        }
       return strSn;
    }

    /**
     * 得到设备的MAC地址
     * 
     * @param context
     * @return 返回结果
     */
    public static String getMacAddr(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // Returns whatever the current WifiInfo reports for the MAC.
        return info.getMacAddress();
    }

    /**
     * 得到设备类型，imei,sn,mac... 加载顺序: 先读取配置文件，再按代码判断
     * 
     * @param context
     * @return 返回结果
     */
    public static String getDeviceidType(Context context) {
        if (deviceType == null) {
            String filepath = "";
            BufferedReader reader = null;
            try {
                PackageManager pm = context.getPackageManager();
                // If the fixed package is not installed this throws NameNotFoundException, and the
                // catch below falls back to the code path.
                filepath = pm.getApplicationInfo("com.lenovo.lsf",
                        PackageManager.GET_META_DATA).dataDir
                        + "/files/device.cfg";
                File f = new File(filepath);
                if (!f.exists()) {
                    deviceType = getDeviceidType2(context);
                } else {
                    reader = new BufferedReader(new FileReader(f));
                    // The first line holds type=id, so "sn=ABC123" gives "sn" here and "ABC123" in
                    // getDeviceId. An empty file makes readLine return null; the exception that
                    // follows is caught and the code path is used.
                    deviceType = reader.readLine().split("=")[0];
                }
            } catch (Exception e) {
                deviceType = getDeviceidType2(context);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return deviceType;
    }

    /**
     * 代码定义设备类型
     */
    private static String getDeviceidType2(Context context) {
        String idType;
        String idAddr = getImeiAddr(context);
        // Order of preference: IMEI, then serial, then MAC.
        if (idAddr != null) {
            idType = "imei";
        } else {
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            // The serial is tried only when the lower-cased manufacturer contains the fixed
            // literal; on any other device a missing IMEI leads straight to MAC.
            if (manufacturer != null && manufacturer.toLowerCase().indexOf("lenovo") >= 0) {
                idAddr = getSnAddr(context);
                // "unknown" is the platform's placeholder when no serial is available, so it
                // counts as missing.
                if (idAddr != null && !idAddr.equalsIgnoreCase("unknown")) {
                    idType = "sn";
                } else {
                    idType = "mac";
                }
            } else {
                idType = "mac";
            }
        }
        return idType;
    }

    /**
     * 得到deviceid MAC, IMEI,SN等 加载顺序: 先读取配置文件，再按代码判断
     * 
     * @param context
     * @return 返回结果
     */
    public static String getDeviceId(Context context) {
        if (deviceID == null) {
            String filepath = "";
            BufferedReader reader = null;
            try {
                PackageManager pm = context.getPackageManager();
                filepath = pm.getApplicationInfo("com.lenovo.lsf",
                        PackageManager.GET_META_DATA).dataDir
                        + "/files/device.cfg";
                File f = new File(filepath);
                if (!f.exists()) {
                    deviceID = getDeviceId2(context);
                } else {
                    reader = new BufferedReader(new FileReader(f));
                    // A first line without '=' makes index 1 out of range; the exception is caught
                    // and the code path is used.
                    deviceID = reader.readLine().split("=")[1];
                }
            } catch (Exception e) {
                deviceID = getDeviceId2(context);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return deviceID;

    }

    /**
     * 获取目前设备识别号码
     */
    private static String getDeviceId2(Context context) {
        // Uses the same order and the same tests as getDeviceidType2, so when no config file
        // exists the id always matches the type reported there.
        String strAddr = getImeiAddr(context);
        if (strAddr == null) {
           String manufacturer = Build.MANUFACTURER.toLowerCase();
            if (manufacturer != null && manufacturer.toLowerCase().indexOf("lenovo") >= 0) {
                strAddr = getSnAddr(context);
                if (strAddr == null || strAddr.equalsIgnoreCase("unknown")) {
                    strAddr = getMacAddr(context);
                }
            } else {
                strAddr = getMacAddr(context);
            }
        }
        return strAddr;
    }

    /**
     * 得到IMSI
     */
    public static String getSubscriberId(Context context) {
        TelephonyManager telephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // String concatenation turns a null subscriber id into the text "null", so the result is
        // never null.
        return "" + telephonyMgr.getSubscriberId();
    }

    public static String getSimOperator(Context context) {
        TelephonyManager telephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Same concatenation as above, so a null operator also comes back as "null".
        return "" + telephonyMgr.getSimOperator();
    }

    /**
     * 获取手机厂商（联想/摩托罗拉）
     */
    public static String getDeviceVendor(Context context) {
        return Build.MANUFACTURER;
    }

    /**
     * 获取手机品牌（ideos/Milestone）
     */
    public static String getDeviceBrand(Context context) {
        return Build.BRAND;

    }

    /**
     * 获取手机型号（K860/MT870）
     */
    public static String getDeviceModel(Context context) {
        return Build.MODEL;

    }

    /**
     * 获取手机操作系统名称
     */
    public static String getOsName(Context context) {
        return "Android";
    }

    /**
     * Return Android id
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取手机操作系统版本
     */
    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;

    }

    /**
     * 获取手机操作系统SDK版本
     */
    public static String getOsSdkVersion(Context context) {
        // The API level as a string.
        return Build.VERSION.SDK;
    }

    /**
     * 获取平台操作系统版本号
     */
    public static String getOsApiLevel(Context context) {
        // Returns the same value as getOsVersion.
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取手机固件版本
     */
    public static String getFirmwareVersion(Context context) {
        // Joins the model, fingerprint and radio version with underscores, giving
        // MODEL_FINGERPRINT_RADIO.
        String firmware = Build.MODEL + "_";
        firmware += Build.FINGERPRINT + "_";
        firmware += Build.RADIO;
        return firmware;
    }

    /**
     * @return Build.DISPLAY 的值
     */
    public static String getLeosApiLevel(Context context) {
        return Build.DISPLAY;
    }

    /**
     * 当前运行的应用标识，如 android:package-1.0
     */
    public static String getSource(Context context) {
        String packageName = context.getPackageName();
        String appVersion = "unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
        }
        // For example, package a.b at version 1.2 gives "android:a.b-1.2"; "unknown" takes the
        // place of the version when the lookup fails.
        return "android:" + packageName + "-" + appVersion;
    }

    /**
     * 返回如：zh-cn格式的当前系统语言和国家码
     */
    public static String getLanguage(Context context) {
     Configuration configuration = context.getResources()
                .getConfiguration();
        // A locale such as zh_CN becomes "zh-CN"; only the separator changes, not the case.
        return configuration.locale.toString().replace('_', '-');
    }

    public static String getDeviceCategory(Context context) {
        return "unknown";
    }

    public static String getDeviceFamily(Context context) {
        return "unknown";
    }

    public static String getAppstoreVersion(Context context) {
        String appVersion = "unknown";
        try {
            // The versionName of another fixed package, or "unknown" when that package is not
            // installed.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "com.lenovo.leos.appstore", 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
        }
        return appVersion;
    }

    public static String getLeosVersion(Context context) {
        String operating = null;
        String line = null;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(
                    "/etc/version.conf"), 1024);
            try {
                // Each line containing "operating" replaces the previous match, so the last one
                // wins; everything after the first comma is kept.
                while ((line = reader.readLine()) != null) {
                    if (line.indexOf("operating") != -1) {
                        int start = line.indexOf(',');
                        operating = line.substring(start + 1, line.length());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
        }

        // Note the spelling "unkown"; callers comparing against this return value must use it
        // exactly.
        if (operating == null)
            return "unkown";
        // For example, "operating,ver:4.0.1" keeps "ver:4.0.1", splits it on ':' to get "4.0.1",
        // and returns "4.0".
        return operating.split(":")[1].substring(0, 3);
    }

    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String appVersion = "";
        try {
            // If the app's own package cannot be found, the empty string set above is returned.
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            appVersion = packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

}
