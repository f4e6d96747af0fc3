/*
 * Maps a USS error code to a localized string found by resource name.
 */
package com.lenovo.lsf.account;

import android.content.Context;

public class PsErrorInfo {
	/** USS error code and the string it is shown with; other codes get the last one. */
	private static final String[][] ERRORS = {
			{ "-1", "psauthen_error1" }, { "101", "psauthen_error4" },
			{ "100", "psauthen_error3" }, { "103", "psauthen_error3" },
			{ "135", "psauthen_error3" }, { "105", "psauthen_error5" },
			{ "111", "psauthen_error6" }, { "151", "psauthen_error7" },
			{ "202", "psauthen_error2" }, { "204", "psauthen_error10" },
			{ "999", "psauthen_text20" }, { "120", "tgt_error" },
			{ "200", "psauthen_error8" } };

	public static String getErrorString(Context ctx, String code) {
		// Starts from the last entry's name, so an unknown or null code such as "42" shows
		// psauthen_error8.
		String name = ERRORS[ERRORS.length - 1][1];
		for (String[] e : ERRORS) {
			// Codes match ignoring case, and the loop does not stop early, so the last matching
			// entry would win; "105" gives psauthen_error5.
			if (e[0].equalsIgnoreCase(code)) {
				name = e[1];
			}
		}
		return ctx.getResources().getString(PsLoginActivity.getIdentifier(ctx, "string", name));
	}
}
