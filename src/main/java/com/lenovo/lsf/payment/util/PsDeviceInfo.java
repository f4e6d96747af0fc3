/*
 * Gathers device, OS, SIM and app details as strings. The device id and its type are read first
 * from the device.cfg file in the com.lenovo.lsf data directory. If that fails, they come from a
 * fallback chain: IMEI, then the hardware serial on Lenovo-made devices only, then the Wi-Fi MAC
 * address. getDeviceidType2 and getDeviceId2 walk the same chain, so the reported type names the
 * source of the id. Both results are cached in static fields after the first call, while the other
 * getters query Build, TelephonyManager, Settings or the package manager on every call.
 */
package com.lenovo.lsf.payment.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class PsDeviceInfo {

	/**
	 * Returns the IMEI upper-cased, or null when there is none or when any exception occurs,
	 * including one caused by a missing permission.
	 */
	public static String getImeiAddr(Context mContext) {
		try {
			TelephonyManager imeiTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String mImeiId = imeiTM.getDeviceId();
			if (mImeiId != null)
				return mImeiId.toUpperCase();
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getSnAddr(Context mContext) {
		String mSnId = null;

		try {
			// On API level 8 and below nothing is read, so null is returned.
			if (Build.VERSION.SDK_INT <= 8) {
			} else {
				// Reads the "ro.serialno" property through reflection on the hidden
				// SystemProperties.get; the method is static, so the receiver passed to invoke is
				// not used.
				Class<?> spc = Class.forName("android.os.SystemProperties");
				Method get = spc.getMethod("get", String.class);
				mSnId = (String) get.invoke(spc, "ro.serialno");
			}
		} catch (Exception e) {
			// 若异常
			mSnId = null;
		}

		return mSnId;
	}

	public static String getMacAddr(Context mContext) {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mMacId = wifiInfo.getMacAddress();
		return mMacId;
	}

	/**
	 * Filled on the first call and then returned for the rest of the process, even if device.cfg
	 * changes later.
	 */
	private static String deviceType = null;

	public static String getDeviceidType(Context mContext) {
		if (deviceType != null) {
			return deviceType;
		}
		BufferedReader reader = null;
		try {
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo("com.lenovo.lsf",
					PackageManager.GET_META_DATA);
			// Only the first line of the file is read, in the form type=id; for example,
			// "imei=123" gives the type "imei" here and the id "123" in getDeviceId.
			String file_path = appInfo.dataDir + "/files/device.cfg";
			File file = new File(file_path);
			if (file.exists()) {
				reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				String[] array = line.split("=");
				deviceType = array[0];
			} else {
				deviceType = getDeviceidType2(mContext);
			}
		} catch (Exception e) {
			// Any failure falls back to the computed type: a missing com.lenovo.lsf package, an
			// unreadable file, or an empty file where readLine returns null and split throws.
			deviceType = getDeviceidType2(mContext);
		} finally {
			// When the file did not exist, reader is still null; the resulting exception from
			// close is absorbed by the empty catch.
			try {
				reader.close();
				reader = null;
			} catch (Exception e) {
			}
		}
		return deviceType;
	}

	/**
	 * Mirrors the decision steps of getDeviceId2 but returns the name of the source instead of its
	 * value: "imei", "sn" or "mac".
	 */
	private static String getDeviceidType2(Context mContext) {
		String mDeviceId = getImeiAddr(mContext);
		String deviceType = "imei";
		if (mDeviceId == null) {
			// The match is a case-insensitive substring check, so any manufacturer string
			// containing "lenovo" takes the serial-number branch.
			String manufacture = Build.MANUFACTURER.toLowerCase();
			if (manufacture != null
					&& manufacture.toLowerCase().indexOf("lenovo") >= 0) {
				mDeviceId = PsDeviceInfo.getSnAddr(mContext);
				// A serial that is null or reads "unknown" in any letter case falls through to the
				// MAC address.
				if (mDeviceId == null || mDeviceId.equalsIgnoreCase("unknown")) {
					deviceType = "mac";
				} else {
					deviceType = "sn";
				}
			} else {
				deviceType = "mac";
			}
		}
		return deviceType;
	}

	/**
	 * Cached separately from deviceType, with the same fill-once rule.
	 */
	private static String deviceID = null;

	public static String getDeviceId(Context mContext) {
		if (deviceID != null) {
			return deviceID;
		}
		BufferedReader reader = null;
		try {
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo("com.lenovo.lsf",
					PackageManager.GET_META_DATA);
			String filePath = appInfo.dataDir + "/files/device.cfg";
			File file = new File(filePath);
			if (file.exists()) {
				reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				String[] array = line.split("=");
				// Takes the text after the first '='; a line without '=' throws here and falls
				// back to getDeviceId2.
				deviceID = array[1];
			} else {
				deviceID = getDeviceId2(mContext);
			}
		} catch (Exception e) {
			deviceID = getDeviceId2(mContext);
		} finally {
			try {
				reader.close();
				reader = null;
			} catch (Exception e) {
			}
		}
		return deviceID;
	}

	/**
	 * Priority order: IMEI, then the serial on Lenovo devices unless it is null or "unknown", then
	 * the Wi-Fi MAC. Whatever the last step returns, including null, is passed back.
	 */
	private static String getDeviceId2(Context mContext) {
		String mDeviceId = getImeiAddr(mContext);
		if (mDeviceId == null) {
			String manufacture = Build.MANUFACTURER.toLowerCase();
			if (manufacture != null
					&& manufacture.toLowerCase().indexOf("lenovo") >= 0) {
				mDeviceId = PsDeviceInfo.getSnAddr(mContext);
				if (mDeviceId == null || mDeviceId.equalsIgnoreCase("unknown")) {
					mDeviceId = PsDeviceInfo.getMacAddr(mContext);
				}
			} else {
				mDeviceId = PsDeviceInfo.getMacAddr(mContext);
			}
		}
		return mDeviceId;
	}

	public static String getSubscriberId(Context mContext) {
		TelephonyManager imsiTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String mSubscriberId = imsiTM.getSubscriberId();
		return mSubscriberId;
	}

	public static String getSimOperator(Context mContext) {
		TelephonyManager simOTM = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null operator code into the four-character string "null".
		String mSimOperator = "" + simOTM.getSimOperator();
		return mSimOperator;
	}

	public static String getDeviceVendor(Context mContext) {
		String mDeviceVendor = Build.MANUFACTURER;
		return mDeviceVendor;
	}

	public static String getDeviceBrand(Context mContext) {
		String mDeviceBrand = Build.BRAND;
		return mDeviceBrand;
	}

	public static String getDeviceModel(Context mContext) {
		String mDeviceModel = Build.MODEL;
		return mDeviceModel;
	}

	public static String getOsName(Context mContext) {
		String mOsName = "Android";
		return mOsName;
	}

	public static String getAndroidId(Context mContext) {
		String androidId = Settings.Secure.getString(
				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}

	public static String getOsVersion(Context mContext) {
		String mosVersion = Build.VERSION.RELEASE;
		return mosVersion;
	}

	public static String getOsSdkVersion(Context mContext) {
		String mOsSdkVersion = Build.VERSION.SDK;
		return mOsSdkVersion;
	}

	public static String getOsApiLevel(Context mContext) {
		String mOsApiLevel = String.valueOf(Build.VERSION.SDK_INT);
		return mOsApiLevel;
	}

	public static String getFirmwareVersion(Context mContext) {
		// Joins model, build fingerprint and radio version with underscores, as
		// MODEL_FINGERPRINT_RADIO.
		String mFirmwareVersion = Build.MODEL + "_";
		mFirmwareVersion += Build.FINGERPRINT + "_";
		mFirmwareVersion += Build.RADIO;
		return mFirmwareVersion;
	}

	public static String getLeosApiLevel(Context mContext) {
		String mLeosApiLevel = Build.DISPLAY;
		return mLeosApiLevel;
	}

	public static String getSource(Context mContext) {
		String packageName = mContext.getPackageName();
		String version = "unknown";
		try {
			version = mContext.getPackageManager().getPackageInfo(packageName,
					0).versionName;
		} catch (Exception e) {
		}
		// For example, package com.example.app with versionName 1.2 gives
		// "android:com.example.app-1.2"; if the lookup fails the version part is "unknown".
		String mSource = "android:" + packageName + "-" + version;
		return mSource;
	}

	public static String getLanguage(Context mContext) {
		Configuration config = mContext.getResources().getConfiguration();
		// Swaps the locale separator, so zh_CN becomes zh-CN.
		String mLanguage = config.locale.toString().replace('_', '-');
		return mLanguage;
	}

	public static String getDeviceCategory(Context mContext) {
		String mDeviceCategory = "unknown";
		return mDeviceCategory;
	}

	public static String getDeviceFamily(Context mContext) {
		String mDeviceFamily = "unknown";
		return mDeviceFamily;
	}

	/**
	 * Returns the versionName of the com.lenovo.leos.appstore package, or "unknown" if it is not
	 * installed or the lookup fails.
	 */
	public static String getAppstoreVersion(Context mContext) {
		String version = "unknown";
		try {
			version = mContext.getPackageManager().getPackageInfo(
					"com.lenovo.leos.appstore", 0).versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public static String getLeosVersion(Context mContext) {
		String leosVersion = null;
		try {
			BufferedReader bufferreader = new BufferedReader(new FileReader(
					"/etc/version.conf"), 1024);
			try {
				while (true) {
					String s = bufferreader.readLine();
					if (s == null) {
						break;
					}
					// Every line containing "operating" overwrites the result, so the last such
					// line wins; the text after its first comma is kept, or the whole line if
					// there is no comma.
					if (s.indexOf("operating") != -1) {
						leosVersion = s.substring(s.indexOf(',') + 1,
								s.length());
					}
				}
			} finally {
				bufferreader.close();
			}
		} catch (IOException ioe) {
		}
		// An unreadable file or no matching line yields the literal "unkown".
		if (leosVersion == null)
			leosVersion = "unkown";
		else {
			// Keeps the first three characters after the first ':'; for example, "ver:4.0.1" gives
			// "4.0".
			leosVersion = leosVersion.split(":")[1].substring(0, 3);
		}
		return leosVersion;
	}
}
