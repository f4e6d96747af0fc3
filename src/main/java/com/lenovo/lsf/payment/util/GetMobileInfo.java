/*
 * Builds a URL query string of device attributes from an Activity and appends a session token, and
 * separately reads SIM details through TelephonyManager. getMobileInfo() takes language, device
 * category, family, model, id, id type, subscriber id and OS level from PsDeviceInfo plus the
 * screen size, and URL-encodes each non-null value in UTF-8. It then asks PaymentService.authenCB
 * for a token, stores it in the shared static Payment.lpsust and appends it as "lpsust".
 * getMobileInfo(int) returns the SIM serial number or maps the SIM operator code to a carrier
 * label. Both methods depend on the Activity given to the constructor.
 */
package com.lenovo.lsf.payment.util;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lenovo.lsf.payment.Payment;
import com.lenovo.lsf.payment.PaymentService;

import java.net.URLEncoder;

public class GetMobileInfo {

	private String TAG = "GetMobileInfo";
	/**
	 * Used for window metrics, the PsDeviceInfo lookups and the telephony service, so it must be
	 * non-null before either method is called.
	 */
	Activity mActivity;
	public GetMobileInfo(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Returns "-1" when the token lookup throws RemoteException, even though the device fields
	 * were already built. If encoding throws part way, the pairs appended so far are kept and the
	 * method carries on.
	 */
	public String getMobileInfo() {
		StringBuilder sb = new StringBuilder();
		try {
			DisplayMetrics dm = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// For example, a 1080 by 1920 screen gives "1080*1920"; URLEncoder leaves '*' as it
			// is.
			String d_display = dm.widthPixels + "*" + dm.heightPixels;

			// Each getter runs up to twice, once for the null test and once for encoding. A null
			// value is concatenated as the literal text "null". Every pair ends in "&", so the
			// string is ready for the lpsust pair.
			sb.append("lpg_v=4.0.0.1").append("&")
			.append("lang="
					+ (PsDeviceInfo.getLanguage(mActivity) == null ? PsDeviceInfo
							.getLanguage(mActivity) : URLEncoder.encode(
									PsDeviceInfo.getLanguage(mActivity), "UTF-8")))
									.append("&")
									.append("d_category="
											+ (PsDeviceInfo.getDeviceCategory(mActivity) == null ? PsDeviceInfo
													.getDeviceCategory(mActivity) : URLEncoder.encode(
															PsDeviceInfo.getDeviceCategory(mActivity), "UTF-8")))
															.append("&")
															.append("d_family="
																	+ (PsDeviceInfo.getDeviceFamily(mActivity) == null ? PsDeviceInfo
																			.getDeviceFamily(mActivity) : URLEncoder.encode(
																					PsDeviceInfo.getDeviceFamily(mActivity), "UTF-8")))
																					.append("&")
																					.append("d_model="
																							+ (PsDeviceInfo.getDeviceModel(mActivity) == null ? PsDeviceInfo
																									.getDeviceModel(mActivity) : URLEncoder.encode(
																											PsDeviceInfo.getDeviceModel(mActivity), "UTF-8")))
																											.append("&")
																											.append("d_id="
																													+ (PsDeviceInfo.getDeviceId(mActivity) == null ? PsDeviceInfo
																															.getDeviceId(mActivity) : URLEncoder.encode(
																																	PsDeviceInfo.getDeviceId(mActivity), "UTF-8")))
																																	.append("&")
																																	.append("d_idtype="
																																			+ (PsDeviceInfo.getDeviceidType(mActivity) == null ? PsDeviceInfo
																																					.getDeviceidType(mActivity) : URLEncoder.encode(
																																							PsDeviceInfo.getDeviceidType(mActivity),
																																							"UTF-8")))
																																							.append("&")
																																							.append("d_imsi="
																																									+ (PsDeviceInfo
																																											.getSubscriberId(mActivity) == null ? PsDeviceInfo
																																													.getSubscriberId(mActivity)
																																													: URLEncoder
																																															.encode(PsDeviceInfo
																																																	.getSubscriberId(mActivity),
																																																	"UTF-8")))
																																																	.append("&")
																																																	.append("d_os="
																																																			+ (PsDeviceInfo.getLeosApiLevel(mActivity) == null ? PsDeviceInfo
																																																					.getLeosApiLevel(mActivity) : URLEncoder.encode(
																																																							PsDeviceInfo.getLeosApiLevel(mActivity), "UTF-8")))
																																																							.append("&")
																																																							.append("d_display=" + URLEncoder.encode(d_display, "UTF-8")).append("&");

		} catch (Exception e) {
			e.printStackTrace();
		}
		String returnsb="-1";
		// This snapshot is taken before lpsust is appended, so the log line below never contains
		// the token.
		String deviceInfo = sb.toString();
		try {
			// Overwrites the shared Payment.lpsust on every call. When it is null, no lpsust pair
			// is added and the result ends with a trailing '&'.
			Payment.lpsust = PaymentService.authenCB.getUstData("pay.lps.lenovo.com",false);
			if(Payment.lpsust != null) {
				sb.append("lpsust="+Payment.lpsust);
			}
			returnsb=sb.toString();
		} catch (RemoteException e) {}
		Log.i(TAG, "MobileInfo(test):" + deviceInfo);
		return returnsb;
	}
	/*
	 * 1返回SIM卡序列号，2返回运营商名称，其他返回null
	 */
	public String getMobileInfo(int infoType) {
		// Stays null for any infoType other than 1 or 2, and for operator codes not listed below.
		String mobileInfo = null;
		TelephonyManager tm = (TelephonyManager) mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);

		switch (infoType) {
		case 1:
			// TelephonyManager may return null here, for example when no SIM is present; that null
			// is returned as is.
			mobileInfo = tm.getSimSerialNumber();
			break;
		case 2:
			String operator = tm.getSimOperator();
			if (operator != null) {
				// Exact string match only. "46002" gives "chinamobile"; any unlisted code, such as
				// "46005", leaves the result null.
				if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
					// 中国移动
					mobileInfo = "chinamobile";
				} else if (operator.equals("46001")) {
					// 中国联通
					mobileInfo = "chinaunicom";
				} else if (operator.equals("46003")) {
					// 中国电信
					mobileInfo = "chinatelecom";
				}
			}
			break;
		default:
			break;
		}
		return mobileInfo;
	}
}
