/*
 * Runs one-key registration in three steps that must come in order. getOneKeyRegisterDataNew sends
 * the device id, splits the answer into a OneKeyInfo and also keeps it in the static oneKeyInfo.
 * sendMessage then texts sendBody to each listed number. getOneKeyRegisterResultNew asks with
 * queryMessage until the server has seen the SMS. Answers starting with "USS" are errors and pass
 * back unparsed.
 */
package com.lenovo.lsf.account;

import android.content.Context;
import android.telephony.SmsManager;

import com.lenovo.lsf.util.PsDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One-key login: the account server hands out a registration SMS; once the phone has sent it, the
 * server knows the phone number and makes it an account with the password it handed out.
 */
public class ToolUtil {
	/** the last registration asked for */
	public static OneKeyInfo oneKeyInfo;

	/**
	 * Fields keep their defaults after an error answer, so numberSendList is then empty and
	 * sendMessage sends nothing.
	 */
	public static class OneKeyInfo {
		private String sendBody = "";
		private String errorMessage;
		private String queryMessage;
		private String password;
		private List<String> numberSendList = new ArrayList<String>();

		public String getSendBody() {
			return sendBody;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public String getQueryMessage() {
			return queryMessage;
		}

		public String getPassword() {
			return password;
		}

		public List<String> getNumberSendList() {
			return numberSendList;
		}
	}

	/** Asks the server for a registration: SMS body, key to ask the result with, password, numbers. */
	public static OneKeyInfo getOneKeyRegisterDataNew(Context ctx) {
		OneKeyInfo info = new OneKeyInfo();
		String ret = PsUserServerToolkitL.request(ctx, "onekey/key", "did",
				PsDeviceInfo.getDeviceId(ctx));
		if (ret.startsWith("USS")) {
			info.errorMessage = ret;
		} else {
			// Example: "B Q P 100,200" gives sendBody B, queryMessage Q, password P and numbers
			// [100, 200]; Arrays.asList makes that list fixed in size.
			String[] fields = ret.split(" ");
			info.sendBody = fields[0];
			info.queryMessage = fields[1];
			info.password = fields[2];
			info.numberSendList = Arrays.asList(fields[3].split(","));
		}
		// Stored even for an error answer, replacing the last registration.
		oneKeyInfo = info;
		return info;
	}

	public static void sendMessage(Context ctx, String body, List<String> numbers) {
		SmsManager sms = SmsManager.getDefault();
		// One SMS per number with no sent or delivery intents, so nothing here learns whether it
		// went out.
		for (String number : numbers) {
			sms.sendTextMessage(number, null, body, null, null);
		}
	}

	/**
	 * "user:userid:status:pwdFlag" once the SMS came (status 0 new account, 1 existing one; pwdFlag
	 * 0 when the account has no password of its own), "USS-0-1" while it has not, other
	 * "USS-0<code>" errors, or null when the server gives no answer.
	 */
	public static String getOneKeyRegisterResultNew(Context ctx, String queryMsg) {
		String ret = PsUserServerToolkitL.ask(ctx, "onekey/result", "query", queryMsg);
		// Only a success answer is reshaped, e.g. "name 7 0 1" becomes "name:7:0:1"; null and USS
		// answers pass unchanged.
		return ret == null || ret.startsWith("USS") ? ret : ret.replace(' ', ':');
	}

	/** Settings.System key counting today's one-key logins */
	public static String getOneKeyLoginTimesKeyInOneDay() {
		// The date part follows the local day, so the key, and with it the count, changes at
		// midnight.
		return "lsf_onekey_login_times_"
				+ new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}
}
