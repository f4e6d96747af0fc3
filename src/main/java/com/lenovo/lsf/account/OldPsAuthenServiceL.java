/*
 * Tracks the stored account login state and gets a service ticket for a caller-supplied rid. When
 * already logged in it fetches the ticket on a background thread; otherwise it opens the login
 * activity. The automatic one-key path runs only under a daily attempt limit and a signing-key
 * whitelist. On that path a worker thread sends a registration SMS and polls the server each
 * second, posting messages to a Handler that starts the login, handles a timeout, or reports an
 * error. Static fields carry the state between these steps: the pending listener, the last error
 * code and text, and the flags that steer the handler.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.payment.util.PsCheckEnvUtil;
import com.lenovo.lsf.payment.util.PsPushUserData;
import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

class OldPsAuthenServiceL {
	/**
	 * Return values of getStatus: OFFLINE when the stored IsLogon value is missing or zero, ONLINE
	 * for any other number.
	 */
	public static final int LENOVOUSER_OFFLINE = 1;
	public static final int LENOVOUSER_ONLINE = 2;
	public static final String ACCOUNT_MSISDN = "msisdn";
	public static final String ACCOUNT_EMAIL = "email";
	private static final String TAG = "RK_PUSHSDK";
	/**
	 * Holds the server error with its first five characters removed, so "USS-0101" becomes "101"
	 * and "USS-0-1" becomes "-1". It is null before any ticket request and "" after a successful
	 * one.
	 */
	private static String mErrorCode = null;
	private static final int MSG_TIMEOUT = 1;
	private static final int MSG_STARTLOGIN = 2;
	private static final int MSG_LOGIN_ERROR = 3;
	/**
	 * Set only on the one-key path. finishLogin invokes it once and then clears it, so a second
	 * finish does nothing.
	 */
	private static OnAuthenListener mCallback;
	private static String mErrorString = null;

	/**
	 * Written by MyHandler on its Looper thread and read by the polling thread, hence volatile.
	 * When it is set, the poll loop exits at its next check.
	 */
	private static volatile boolean isTimeout = false;

	/**
	 * Taken from the fourth field of the poll reply. It decides whether startOneKeyLoginProcess
	 * stores the generated password under "onkey".
	 */
	private static boolean isPasswordSet = false;

	/**
	 * When true, errors and timeouts go straight to mCallback; when false, the login activity is
	 * reopened instead.
	 */
	private static boolean isHandleErrorBySelf = false;

	static boolean isNoUi = false;

	/**
	 * Each entry is followed by a comma and the buffer starts with one, so indexOf(","+hash+",")
	 * matches only whole entries and never a substring of one.
	 */
	private static StringBuffer sbSign = new StringBuffer();
	static {
		// Whitelisted signing-key hashes, comma separated
		sbSign.append(",");
		sbSign.append("b4ff3646c0993ca9,");
		sbSign.append("e4f148e188d80813,");
		sbSign.append("e1d5ad8632c59795,");
		sbSign.append("5b4ffe7e09263c1b,");
		sbSign.append("451a38f5aaa9849d,");
		sbSign.append("27c691d026db1115,");
		sbSign.append("f262f444404ea056,");
		sbSign.append("15b9a5bd4cf140de,");
		sbSign.append("85a100f00ba73577,");
	}

	/**
	 * Parses IsLogon with Integer.valueOf, so a stored value that is not numeric throws instead of
	 * counting as offline.
	 */
	public static int getStatus(Context ctx) {
		AnalyticsTracker.getInstance().setUserId(getUserId(ctx));
		String status = PsPushUserData.getValue(ctx, "LenovoUser", "IsLogon");
		Log.i(TAG, "isLogon: " + status);
		if ((status == null) || (Integer.valueOf(status).intValue() == 0)) {

			return LENOVOUSER_OFFLINE;
		}

		return LENOVOUSER_ONLINE;
	}

	public static String getType(Context ctx) {
		return PsPushUserData.getValue(ctx, "LenovoUser", "AccountType");
	}

	public static String getUserName(Context ctx) {
		AnalyticsTracker.getInstance().setUserId(getUserId(ctx));
		return PsPushUserData.getValue(ctx, "LenovoUser", "UserName");
	}

	public static String getUserId(Context cx) {
		return PsPushUserData.getValue(cx, "LenovoUser", "Userid");
	}

	/**
	 * Builds the token by encoding username + password + rid. It returns null when the name is
	 * missing or empty, and also when any step throws, because the exception is swallowed.
	 */
	public static String getMD5AuthToken(Context ctx, String rid) {
		String md5_auth = null;
		try {
			String name = PsPushUserData.getValue(ctx, "LenovoUser", "UserName");

			if (name == null)
				return null;
			else if (name.equalsIgnoreCase("")) {
				return null;
			}
			String password = PsPushUserData.getValue(ctx, "LenovoUser",
					"Password");
			md5_auth = MD5PasswordEncoder.instance().encode(
					name + password + rid);
		} catch (Exception e) {
		}

		return md5_auth;
	}

	/**
	 * autologin chooses newStData over getStData. A reply starting with "USS" is an error: the
	 * code after index 5 is kept, translated, and null is returned. Otherwise the code is reset to
	 * "", which setErrorString maps to its default message.
	 */
	public static String getStData(final Context ctx, final String rid,
			boolean autologin) {
		AnalyticsTracker.getInstance().setUserId(getUserId(ctx));
		String retStr = "";
		if (!autologin)
			retStr = PsUserServerToolkitL.getStData(ctx, rid);
		else
			retStr = PsUserServerToolkitL.newStData(ctx, rid);

		// substring(0, 3) needs a reply of at least three characters.
		if (retStr.substring(0, 3).equalsIgnoreCase("USS")) {
			mErrorCode = retStr.substring(5);
			setErrorString(ctx);
			retStr = null;
		} else {
			mErrorCode = "";
			setErrorString(ctx);
		}

		return retStr;
	}

	public static void getStData(final Context ctx, final String rid,
			final OnAuthenListener fcallback) {
		getStData(ctx, rid, fcallback, false);
	}

	public static void getStData(final Context ctx, final String rid,
			final OnAuthenListener fcallback, boolean ignoreSso) {
		getStData(ctx, rid, fcallback, ignoreSso, null);
	}

	/**
	 * When IsLogon is nonzero the ticket is fetched on a new thread, and the listener runs on that
	 * thread with the raw reply: the whole "USS..." string on failure, the ticket on success. When
	 * logged out, the login flow is started instead.
	 */
	public static void getStData(final Context ctx, final String rid,
			final OnAuthenListener fcallback, boolean ignoreSso, Bundle option) {
		AnalyticsTracker.getInstance().setUserId(getUserId(ctx));
		String currentStatus = PsPushUserData.getValue(ctx, "LenovoUser",
				"IsLogon");
		if ((currentStatus != null)
				&& (Integer.valueOf(currentStatus).intValue() != 0)) {
			new Thread() {
				public void run() {
					String retStr = PsUserServerToolkitL.getStData(ctx,
							rid);
					if (retStr.substring(0, 3).equalsIgnoreCase("USS")) {
						OldPsAuthenServiceL.mErrorCode = retStr
								.substring(5);
						OldPsAuthenServiceL.setErrorString(ctx);
						fcallback.onFinished(false, retStr);
					} else {
						OldPsAuthenServiceL.mErrorCode = "";
						OldPsAuthenServiceL.setErrorString(ctx);
						fcallback.onFinished(true, retStr);
					}
				}
			}.start();
		} else {
			showLoginRegisterDialog(ctx, rid, fcallback, option);
		}
	}

	/**
	 * Chooses among three outcomes: the automatic one-key login, an immediate failure callback, or
	 * opening PsLoginActivity. A null option is replaced by an empty Bundle, so every flag
	 * defaults to false.
	 */
	private static void showLoginRegisterDialog(Context ctx, String rid,
			OnAuthenListener fcallback, Bundle option) {
		AnalyticsTracker.getInstance().setUserId(getUserId(ctx));
		if (option == null) {
			option = new Bundle();
		}
		boolean needOneKeyLogin = option.getBoolean(
				"auto_onekey_login", false);
		if (needOneKeyLogin) {
			isNoUi = option.getBoolean(
					"auto_onekey_login_no_ui_sso", false);
			int times = getOnkeyLoginTimes(ctx);
			Log.d("test", "HHHHHHHHHHHHHHH times is " + times);
			boolean hasPermission = hasPermission(ctx);
			// One-key login needs fewer than 10 attempts recorded under today's key and an app
			// signing key found in sbSign. For example, at 10 attempts it is refused even when the
			// key matches.
			boolean canOnekeyLogin = ((times < 10) && hasPermission);
			if (!canOnekeyLogin) {
				// Only no-UI callers get the refusal reason through the callback; other callers
				// fall through to the normal login activity.
				if (isNoUi) {
					if (times >= 10) {
						fcallback.onFinished(
								false,
								ctx.getResources()
										.getString(
												PsLoginActivity
														.getIdentifier(
																ctx,
																"string",
																"auto_oneKeyLogin_times_more_than_limit")));
					} else {
						fcallback.onFinished(
								false,
								ctx.getResources()
										.getString(
												PsLoginActivity
														.getIdentifier(
																ctx,
																"string",
																"auto_oneKeyLogin_application_no_permissions")));
					}
					return;
				}
			} else {
				isHandleErrorBySelf = option.getBoolean(
						"auto_onekey_login_handle_by_self", false);

				// The SMS-based login needs a ready SIM with airplane mode off.
				boolean canAutoLogin = PsLoginActivity.isSimReady(ctx)
						&& !PsLoginActivity.isAirplaneModeOn(ctx);
				if (canAutoLogin) {
					mCallback = fcallback;
					long timesOut = option
							.getLong("auto_onekey_login_time_out");

					// getLong returns 0 when the key is absent, so a missing or non-positive
					// timeout becomes 90 seconds.
					if (timesOut <= 0)
						timesOut = 90;
					startPreOneKeyLoginProgress(ctx, rid, timesOut);
					return;
				} else if (isHandleErrorBySelf) {

					// With an unusable SIM, handle-by-self callers get sim_error. Everyone else
					// falls through to the activity.
					fcallback.onFinished(
							false,
							ctx.getResources().getString(
									PsLoginActivity.getIdentifier(ctx,
											"string", "sim_error")));
					return;
				}
			}
		}
		// Normal path: the listener is handed to PsLoginActivity, and rid and source are added to
		// the caller's own option bundle before it becomes the intent extras.
		PsLoginActivity.setCallback(fcallback);
		Intent intent = new Intent(ctx, PsLoginActivity.class);
		option.putString("rid", rid);
		option.putString("source", PsDeviceInfo.getSource(ctx));
		intent.putExtras(option);
		ctx.startActivity(intent);
	}

	/**
	 * Maps mErrorCode to a string resource in one of two ways: by a package-qualified name through
	 * getIdentifier, or through PsLoginActivity.getIdentifier. Codes not listed, including "", get
	 * the same text as "200".
	 */
	private static void setErrorString(Context ctx) {
		String pkname;
		Resources res;
		// If the context cannot give its package or resources, mErrorString keeps its previous
		// value.
		try {
			pkname = ctx.getPackageName();
			res = ctx.getResources();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int res_id = 0;
		if (mErrorCode.equalsIgnoreCase("-1")) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error1", null, null);
			mErrorString = res.getString(res_id);
		} else if (mErrorCode.equalsIgnoreCase("101")) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error4", null, null);
			mErrorString = res.getString(res_id);
		} else if ((mErrorCode.equalsIgnoreCase("100"))
				|| (mErrorCode.equalsIgnoreCase("103"))
				|| (mErrorCode.equalsIgnoreCase("135"))) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error3", null, null);
			mErrorString = res.getString(res_id);
		} else if (mErrorCode.equalsIgnoreCase("105")) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error5", null, null);
			mErrorString = res.getString(res_id);
		} else if (mErrorCode.equalsIgnoreCase("111")) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error6", null, null);
			mErrorString = res.getString(res_id);
		} else if (mErrorCode.equalsIgnoreCase("151")) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error7", null, null);
			mErrorString = res.getString(res_id);
		} else if (mErrorCode.equalsIgnoreCase("200")) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error8", null, null);
			mErrorString = res.getString(res_id);
		} else if (mErrorCode.equalsIgnoreCase("202")) {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error2", null, null);
			mErrorString = res.getString(res_id);
		} else if (mErrorCode.equalsIgnoreCase("204")) {
			mErrorString = res.getString(PsLoginActivity.getIdentifier(ctx,
					"string", "psauthen_error10"));
		} else if (mErrorCode.equalsIgnoreCase("999")) {
			mErrorString = res.getString(PsLoginActivity.getIdentifier(ctx,
					"string", "psauthen_text20"));
		} else if (mErrorCode.equalsIgnoreCase("120")) {
			mErrorString = res.getString(PsLoginActivity.getIdentifier(ctx,
					"string", "tgt_error"));
		} else {
			res_id = res.getIdentifier(pkname
					+ ":string/com_lenovo_lsf_psauthen_error8", null, null);
			mErrorString = res.getString(res_id);
		}
	}

	/**
	 * Returns null before any request, "" after a success, and otherwise the code after the "USS"
	 * prefix.
	 */
	public static String getLastError() {
		return mErrorCode;
	}

	public static String getLastErrorString() {
		return mErrorString;
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
	 * thread that has one; all result messages are handled there.
	 */
	private static void startPreOneKeyLoginProgress(final Context context,
			final String rid, final long times) {
		AnalyticsTracker.getInstance().setParam(
				5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
		AnalyticsTracker.getInstance().trackEvent(
				"lenovoid_login", "clk_login_auto_onekey", rid, -1);
		final OldPsAuthenServiceL.MyHandler myHandler = new OldPsAuthenServiceL.MyHandler();

		new Thread() {
			public void run() {
				try {
					ToolUtil.OneKeyInfo oneKeyInfo = ToolUtil
							.getOneKeyRegisterDataNew(context
									.getApplicationContext());

					// An empty send body or an empty recipient list means the server gave no
					// registration data, so the flow stops with the server's error message.
					if ((oneKeyInfo.getSendBody().equals(""))
							|| (oneKeyInfo.getNumberSendList().size() <= 0)) {
						String errorMsg = oneKeyInfo.getErrorMessage();
						Log.d("RK_PUSHSDK",
								"One Key Login: get key value from server error!--"
										+ errorMsg);
						OldPsAuthenServiceL.sendErrorMsg(myHandler, context,
								rid, errorMsg);
						return;
					}
					// Sends the SMS, then schedules MSG_TIMEOUT after times seconds; for example,
					// 90 becomes 90000 ms.
					ToolUtil.sendMessage(context, oneKeyInfo.getSendBody(),
							oneKeyInfo.getNumberSendList());
					Message m = new Message();
					m.obj = context;
					m.what = MSG_TIMEOUT;
					Bundle bud = new Bundle();
					bud.putString("rid", rid);
					m.setData(bud);

					myHandler.sendMessageDelayed(m, times * 1000);

					// Reset before polling so a flag left over from an earlier attempt does not
					// end this loop at once.
					OldPsAuthenServiceL.isTimeout = false;
					while (!OldPsAuthenServiceL.isTimeout) {
						sleep(1000L);
						String data = ToolUtil.getOneKeyRegisterResultNew(
								context.getApplicationContext(),
								ToolUtil.oneKeyInfo.getQueryMessage());
						// A null poll result ends the attempt as "USS-0-1", which the handler
						// turns into code "-1".
						if (data == null) {
							myHandler.removeMessages(MSG_TIMEOUT);
							OldPsAuthenServiceL.sendErrorMsg(myHandler,
									context, rid, "USS-0-1");
							return;
						}

						if (data.startsWith("USS-0")) {
							Log.i("RK_PUSHSDK", "Uss Exception : " + data);
							// From the server, "USS-0-1" means no result yet, so polling
							// continues. Any other "USS-0" reply is a final error.
							if ("USS-0-1".equals(data)) {
								continue;
							}
							OldPsAuthenServiceL.sendErrorMsg(myHandler,
									context, rid, data);
							return;
						}
						// The reply is colon-separated: field 0 is the username, field 2 the
						// status and field 3 the password-set flag. For example, "name:x:1:0"
						// gives status 1 with no password set.
						int status = Integer.valueOf(data.split(":")[2])
								.intValue();
						switch (status) {


						// Statuses 0 to 2 mean registration succeeded. The username from the reply
						// and the password from oneKeyInfo are posted as MSG_STARTLOGIN.
						case 0:
						case 1:
						case 2:
							Message msg = myHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putCharSequence("username", data.split(":")[0]);
							b.putCharSequence("password",
									oneKeyInfo.getPassword());
							// A "0" in field 3 marks the account as having no password of its own.
							if ((data.split(":")[3] != null)
									&& (data.split(":")[3]
											.equalsIgnoreCase("0"))) {
								b.putCharSequence("isPasswordSet", "false");
								OldPsAuthenServiceL.isPasswordSet = false;
							} else {
								b.putCharSequence("isPasswordSet", "true");
								OldPsAuthenServiceL.isPasswordSet = true;
							}
							b.putString("rid", rid);
							msg.setData(b);
							msg.obj = context;
							msg.what = MSG_STARTLOGIN;
							myHandler.sendMessage(msg);
							break;
						case -1:
							Log.d("RK_PUSHSDK", "retry 1s later");
							continue;
						// -2 only logs, then falls into default. There it is reported as
						// "USS-0-2", which the handler reduces to "-2", an unlisted code with the
						// default text.
						case -2:
							Log.d("RK_PUSHSDK",
									"register progress at server failed");
						default:
							OldPsAuthenServiceL.sendErrorMsg(myHandler,
									context, rid, "USS-0" + status);
						}
						// Reached only after a final status, since the continue statements skip
						// it. The timeout is cancelled and the loop is left.
						myHandler.removeMessages(MSG_TIMEOUT);
						Log.d("RK_PUSHSDK", "getOneKeyRegisterResult=" + data);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Called from MyHandler, so this new Handler binds to that handler's Looper. The login runs on
	 * a separate thread, and its outcome comes back as a message or through finishLogin.
	 */
	private static void startOneKeyLoginProcess(final Context context,
			final String rid, final String username, final String password) {
		final OldPsAuthenServiceL.MyHandler myHandler = new OldPsAuthenServiceL.MyHandler();

		new Thread() {
			public void run() {
				String data = PsUserServerToolkitL.loginUser(context, username,
						password, true, true, rid);
				// A failed login records two analytics events, one carrying the raw error, then
				// routes the reply through MSG_LOGIN_ERROR.
				if (data.substring(0, 3).equalsIgnoreCase("USS")) {
					AnalyticsTracker.getInstance().setParam(
							5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
					AnalyticsTracker.getInstance().trackEvent(
							"lenovoid_login",
							"clk_login_auto_onekey_r_f", username, -1);

					AnalyticsTracker.getInstance().setParam(
							5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
					AnalyticsTracker.getInstance()
							.trackEvent(
									"lenovoid_clk_login_auto_onekey_r_f",
									"error_" + data, username, -1);

					OldPsAuthenServiceL.sendErrorMsg(myHandler, context, rid,
							data);
				} else {
					AnalyticsTracker.getInstance().setParam(
							5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
					AnalyticsTracker.getInstance().trackEvent(
							"lenovoid_login",
							"clk_login_auto_onekey_r_s", username, 1);

					// The generated password is kept only when the account has none of its own.
					if (!OldPsAuthenServiceL.isPasswordSet) {
						PsPushUserData.setValue(context, "LenovoUser",
								"onkey", password);
					}
					Log.d("RK_PUSHSDK", "rid =========== " + rid);
					PsPushUserData.setValue(context, "DataCache",
							"UserName", username);


					if (PsCheckEnvUtil.canSsoLogin(context)) {
						PsPushUserData.setValue(context, "DataCache",
								"autoOnekeyLogin", "1");
					}

					// With a null rid, no ticket is fetched and no listener is called even after a
					// successful login.
					if (null != rid) {
						String retStr = PsUserServerToolkitL.getStData(
								context, rid);
						// A ticket error goes through the handler, which sets mErrorCode from the
						// reply.
						if (retStr.substring(0, 3).equalsIgnoreCase("USS")) {
							PsErrorInfo.getErrorString(context,
									retStr.substring(5));
							OldPsAuthenServiceL.sendErrorMsg(myHandler,
									context, rid, retStr);
						} else {
							OldPsAuthenServiceL.finishLogin(context, true,
									retStr);
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Cancels the pending timeout first, so the handler cannot run both the error and the timeout
	 * branch for one attempt.
	 */
	private static void sendErrorMsg(Handler myHandler, Context c,
			String rid, String errorMsg) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("error", errorMsg);
		bundle.putString("rid", rid);
		msg.setData(bundle);
		msg.obj = c;
		msg.what = MSG_LOGIN_ERROR;
		myHandler.removeMessages(MSG_TIMEOUT);
		myHandler.sendMessage(msg);
	}

	/**
	 * Does nothing when mCallback is null. Otherwise it raises today's attempt count by one, for
	 * example from 3 to 4, then calls the listener and clears it. The count therefore grows only
	 * for one-key attempts that reach this point.
	 */
	private static void finishLogin(Context context, boolean success,
			String data) {
		if (mCallback != null) {
			int times = getOnkeyLoginTimes(context);
			Settings.System.putInt(context.getContentResolver(),
					ToolUtil.getOneKeyLoginTimesKeyInOneDay(), times + 1);
			mCallback.onFinished(success, data);
			mCallback = null;
		}
	}

	/**
	 * Reads the per-day counter from Settings.System and returns 0 when the key is absent.
	 */
	private static int getOnkeyLoginTimes(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				ToolUtil.getOneKeyLoginTimesKeyInOneDay(), 0);
	}

	/**
	 * Hashes the first signing certificate of this app and checks it against sbSign. Any failure
	 * along the way leaves the result false.
	 */
	private static boolean hasPermission(Context mContext) {
		boolean ready = false;
		String pubkey = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(),
							PackageManager.GET_SIGNATURES);
			pubkey = getPublicKey(packageInfo.signatures[0].toByteArray());

			if (sbSign.indexOf("," + pubkey + ",") >= 0) {
				ready = true;
			}
		} catch (Exception e) {
		}
		return ready;
	}

	/**
	 * Parses the certificate as X.509 and takes the modulus text out of the public key's toString,
	 * which has one of two layouts, then hashes it with MD5. When neither marker is found, the
	 * whole key string is hashed.
	 */
	private static String getPublicKey(byte[] sign) {
		String RSA = "X.509";
		String publickey = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance(RSA);
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(sign));
			publickey = cert.getPublicKey().toString();
			// ", modulus: ", publicExponent
			int start = publickey.indexOf("modulus: ");
			if (start > 0) {
				int end = publickey.indexOf("\n",
						publickey.indexOf("modulus:"));
				// The 9 skips the length of "modulus: ", and the text runs up to the next newline.
				publickey = publickey.substring(start + 9, end);
			} else { // ", modulus=", publicExponent}
				start = publickey.indexOf("modulus=");
				if (start > 0) {
					int end = publickey.indexOf(",",
							publickey.indexOf("modulus="));
					Log.d("test", "getPublicKey publickey end ==== " + end);
					// The 8 skips the length of "modulus=", and the text ends at the comma found
					// from end.
					publickey = publickey.substring(start + 8,
							publickey.indexOf(",", end));
				}
			}
			// 得到签名MD5值之后的签名
			publickey = MD5(publickey);
		} catch (CertificateException e) {
			Log.d("Upgrade", e.getMessage());
			publickey = null;
		}
		return publickey;
	}

	/**
	 * Builds lowercase hex with a leading zero for small bytes, so 0x0a becomes "0a". It then
	 * returns characters 8 to 23 of the 32-character digest, 16 characters in all, the same length
	 * as each sbSign entry.
	 */
	private static String MD5(String input) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.d("Upgrade", e.getMessage());
		}
		md.update(input.getBytes());
		byte[] encodedPassword = md.digest();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encodedPassword.length; i++) {
			if ((encodedPassword[i] & 0xFF) < 0x10) {
				sb.append("0");
			}
			sb.append(Long.toString(encodedPassword[i] & 0xFF, 16));
		}
		return sb.toString().substring(8, 24);
	}

	/**
	 * Serializable so it can travel with the login activity. Depending on the path, data carries a
	 * ticket, a message text or a raw "USS" reply.
	 */
	public static interface OnAuthenListener extends Serializable {
		public static final long serialVersionUID = 797347439398169561L;

		public void onFinished(boolean success,
				String data);
	}

	/**
	 * Runs on the Looper of the thread that created it and drives the one-key flow from the
	 * messages the worker threads post.
	 */
	private static class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			Bundle b;
			switch (msg.what) {
			case OldPsAuthenServiceL.MSG_TIMEOUT:
				AnalyticsTracker.getInstance().setParam(
						5, "SPECIAL_TOKEN", "YOUR_ANALYTICS_TOKEN");
				AnalyticsTracker.getInstance().trackEvent(
						"lenovoid_login",
						"clk_login_auto_onekey_query_sms_timeout", null, 0);
				// Setting the flag makes the polling thread stop at its next check; the timeout
				// itself is handled below.
				OldPsAuthenServiceL.isTimeout = true;
				Context ct = (Context) msg.obj;
				Log.d("RK_PUSHSDK", "HHHHHHHHHH login timeout");
				b = msg.getData();
				// Handle-by-self callers get register_time_out through finishLogin. Others reopen
				// the activity with autonLoginTimeout set and the rid from the bundle.
				if (OldPsAuthenServiceL.isHandleErrorBySelf)
					finishLogin(
							ct,
							false,
							ct.getResources().getString(
									PsLoginActivity.getIdentifier(ct,
											"string", "register_time_out")));
				else {
					PsLoginActivity.setCallback(OldPsAuthenServiceL.mCallback);
					Intent intent = new Intent(ct, PsLoginActivity.class);
					b.putBoolean("autonLoginTimeout", true);
					b.putString("source", PsDeviceInfo.getSource(ct));
					intent.putExtras(b);
					ct.startActivity(intent);
				}
				break;
			case OldPsAuthenServiceL.MSG_STARTLOGIN:
				b = msg.getData();
				String username = b.getString("username");
				String password = b.getString("password");
				String rid = b.getString("rid");
				Context con = (Context) msg.obj;
				// Stores the registered username in Settings.System before the login thread
				// starts.
				Settings.System.putString(con.getContentResolver(),
						"lenovo_phone_number_tag", username);
				OldPsAuthenServiceL.startOneKeyLoginProcess(con, rid, username,
						password);
				break;
			case OldPsAuthenServiceL.MSG_LOGIN_ERROR:
				Context c = (Context) msg.obj;
				b = msg.getData();
				String errorMsg = b.getString("error");
				// Only "USS" messages update the code. A plain server message, such as the one
				// from an empty registration response, leaves the previous code and text in place.
				if ((errorMsg != null)
						&& (errorMsg.substring(0, 3).equalsIgnoreCase("USS"))) {
					OldPsAuthenServiceL.mErrorCode = errorMsg
							.substring(5);
					setErrorString(c);
				}
				// Handle-by-self callers receive the translated text. Others get the activity,
				// whose extras carry "error" and "rid".
				if (OldPsAuthenServiceL.isHandleErrorBySelf)
					finishLogin(c, false, getLastErrorString());
				else {
					PsLoginActivity.setCallback(OldPsAuthenServiceL.mCallback);
					Intent intent = new Intent(c, PsLoginActivity.class);
					b.putString("source", PsDeviceInfo.getSource(c));
					intent.putExtras(b);
					c.startActivity(intent);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}
}
