/*
 * Every call builds name/value pairs and goes through request, which sends them with ask and turns
 * a missing answer into "USS-0-1". The logged-on user lives in PsPushUserData under the SID.
 * loginUser writes it, and its ticket, stored as TgtData, is sent by getStData, logout,
 * getverificationstatus and changePassword. logout and every saving login first delete it.
 */
package com.lenovo.lsf.account;

import android.content.Context;

import com.lenovo.lsf.payment.util.NetworkHandler;
import com.lenovo.lsf.payment.util.PsPushUserData;
import com.lenovo.lsf.payment.util.PsServerInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the account (USS) server, whose address the LDS gives for sid "uss". A request is a GET
 * of uss/<path>; the answer is one line, "ok" followed by the result's fields, or "error <code>".
 * Failures come back as "USS-0<code>", "USS-0-1" when the server gives no answer.
 */
public class PsUserServerToolkitL {
	private static final String SID = "LenovoUser";

	/** true while logout runs */
	public static volatile boolean isLogoutting = false;

	/** The answer's fields (space separated), "USS-0<code>", or null when no answer came. */
	static String ask(Context ctx, String path, String... params) {
		// Without an address for "uss" there is no answer, which request reports as "USS-0-1".
		String url = PsServerInfo.queryServerUrl(ctx, "uss");
		if (url == null) {
			return null;
		}
		Map<String, String> query = new HashMap<String, String>();
		// params alternate names and values. A pair with a null value is left out, e.g. a null rid
		// sends no realm, and an unpaired last name is ignored.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				query.put(params[i], params[i + 1]);
			}
		}
		final String[] ret = new String[1];
		NetworkHandler.executeHttp(NetworkHandler.HTTP_GET, ctx, url + "uss/" + path, query, null,
				new NetworkHandler.IHttpResponse() {
					public void onResult(int code, String body) {
						// "ok abc 7" gives "abc 7" and "error 135" gives "USS-0135"; any other
						// body, or an onError, leaves ret[0] null.
						if (body.startsWith("ok")) {
							ret[0] = body.substring(2).trim();
						} else if (body.startsWith("error ")) {
							ret[0] = "USS-0" + body.substring(6).trim();
						}
					}

					public void onError(String info) {
					}
				});
		// Returns whatever the handler has stored by the time executeHttp returns.
		return ret[0];
	}

	static String request(Context ctx, String path, String... params) {
		String ret = ask(ctx, path, params);
		return ret == null ? "USS-0-1" : ret;
	}

	/**
	 * Logs the user in; with saveUser the user becomes the logged-on one (name, login time, type, id,
	 * ticket), with savePassword its password is kept too. Returns the ST for rid (the ticket when rid
	 * is null) or "USS-0<code>".
	 */
	public static String loginUser(Context ctx, String user, String pwd, boolean savePassword,
			boolean saveUser, String rid) {
		String ret = request(ctx, "login", "user", user, "pwd", pwd, "realm", rid);
		if (ret.startsWith("USS")) {
			return ret;
		}
		String[] fields = ret.split(" "); // ticket, user id[, ST]
		if (saveUser) {
			// Everything under the SID is deleted first, so a previous user's ticket, password and
			// onkey value do not carry over; the password is written after this, so it survives.
			PsPushUserData.delAllValue(ctx, SID);
			PsPushUserData.setValue(ctx, SID, "UserName", user);
			PsPushUserData.setValue(ctx, SID, "LoginTime", String.valueOf(System.currentTimeMillis()));
			// A name containing '@' is saved as an email account, any other as a phone-number
			// account.
			PsPushUserData.setValue(ctx, SID, "AccountType", user.indexOf('@') >= 0
					? OldPsAuthenServiceL.ACCOUNT_EMAIL : OldPsAuthenServiceL.ACCOUNT_MSISDN);
			PsPushUserData.setValue(ctx, SID, "Userid", fields[1]);
			PsPushUserData.setValue(ctx, SID, "TgtData", fields[0]);
			PsPushUserData.setValue(ctx, SID, "IsLogon", "1");
		}
		if (savePassword) {
			PsPushUserData.setValue(ctx, SID, "Password", pwd);
		}
		// With "T1 42 S9" the result is the ST S9; with "T1 42" it is the ticket T1.
		return fields.length > 2 ? fields[2] : fields[0];
	}

	/** The ST of the logged-on user for realm rid, or "USS-0<code>". */
	public static String getStData(Context ctx, String rid) {
		String tgt = PsPushUserData.getValue(ctx, SID, "TgtData");
		// "USS-0120" is the code PsErrorInfo shows as tgt_error.
		return tgt == null ? "USS-0120" : request(ctx, "st", "tgt", tgt, "realm", rid);
	}

	/** As getStData, after logging the stored user in again with the stored password. */
	public static String newStData(Context ctx, String rid) {
		String name = PsPushUserData.getValue(ctx, SID, "UserName");
		String pwd = PsPushUserData.getValue(ctx, SID, "Password");
		if (name == null || pwd == null) {
			return getStData(ctx, rid);
		}
		// Logging in again replaces the stored user and ticket, then returns the ST for rid.
		return loginUser(ctx, name, pwd, true, true, rid);
	}

	/** Ends the login at the server and forgets the logged-on user. */
	public static void logout(Context ctx) {
		isLogoutting = true;
		// finally resets the flag even when the request throws.
		try {
			String tgt = PsPushUserData.getValue(ctx, SID, "TgtData");
			if (tgt != null) {
				request(ctx, "logout", "tgt", tgt);
			}
			// The stored user is dropped whatever the server answers.
			PsPushUserData.delAllValue(ctx, SID);
		} finally {
			isLogoutting = false;
		}
	}

	/** "1" verified, "0" not, "USS-0<code>", or null when no user is logged on. */
	public static String getverificationstatus(Context ctx) {
		String tgt = PsPushUserData.getValue(ctx, SID, "TgtData");
		return tgt == null ? null : request(ctx, "verified", "tgt", tgt);
	}

	/** Sets the logged-on user's password; "" when done, else "USS-0<code>". */
	public static String changePassword(Context ctx, String oldPwd, String newPwd) {
		String tgt = PsPushUserData.getValue(ctx, SID, "TgtData");
		String ret = request(ctx, "password", "tgt", tgt, "old", oldPwd, "new", newPwd);
		if (!ret.startsWith("USS")) {
			PsPushUserData.setValue(ctx, SID, "Password", newPwd);
			// Only on success is the new password kept and the one-key value removed.
			PsPushUserData.delValue(ctx, SID, "onkey");
		}
		return ret;
	}
}
