/*
 * Login screen plus helpers shared by the account screens. onCreate reads extras to prefill the
 * name and show an earlier error. onClick checks the fields and runs LoginTask, which logs in and
 * stores the user and password through PsUserServerToolkitL. The static listener gets at most one
 * report: success with the ST, or failure with null when the user backs out.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The login screen: logs a user in at the account server with name and password, keeps the user
 * and reports the ST for the extra "rid" (or the failure) to the listener set by setCallback.
 */
public class PsLoginActivity extends Activity implements View.OnClickListener {
	private static final String PREFIX = "com_lenovo_lsf_";
	/**
	 * Static, so it outlives the activity; report reads and clears it, so each setCallback is
	 * answered at most once.
	 */
	private static OldPsAuthenServiceL.OnAuthenListener mCallback;

	private String rid;
	private EditText mAccount;
	private EditText mPassword;
	private TextView mError;

	/** Resource id of the account screens' resource name (the "com_lenovo_lsf_" prefix added). */
	public static int getIdentifier(Context ctx, String type, String name) {
		// E.g. ("layout", "login") finds the layout named by the prefix plus "login" in the app's
		// own package; an unknown name gives 0.
		return ctx.getResources().getIdentifier(PREFIX + name, type, ctx.getPackageName());
	}

	public static void showDialog(Context ctx, ProgressDialog progress, String msg) {
		progress.setMessage(msg);
		// Not cancelable, so the user waits until the task dismisses it.
		progress.setCancelable(false);
		progress.show();
	}

	public static void setCallback(OldPsAuthenServiceL.OnAuthenListener callback) {
		mCallback = callback;
	}

	public static boolean isSimReady(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isAirplaneModeOn(Context ctx) {
		// Reads the global airplane-mode setting, taking 0 (off) when it is missing.
		return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getIdentifier(this, "layout", "login"));
		mAccount = (EditText) findViewById(getIdentifier(this, "id", "login_account"));
		mPassword = (EditText) findViewById(getIdentifier(this, "id", "login_password"));
		mError = (TextView) findViewById(getIdentifier(this, "id", "login_error"));
		findViewById(getIdentifier(this, "id", "login_button")).setOnClickListener(this);

		Intent intent = getIntent();
		rid = intent.getStringExtra("rid");
		if (intent.getStringExtra("username") != null) {
			mAccount.setText(intent.getStringExtra("username"));
		}
		String error = intent.getStringExtra("error");
		// A timeout message takes precedence over an error extra, and an error that does not start
		// with "USS" is not shown.
		if (intent.getBooleanExtra("autonLoginTimeout", false)) {
			mError.setText(getIdentifier(this, "string", "register_time_out"));
		} else if (error != null && error.startsWith("USS")) {
			mError.setText(PsErrorInfo.getErrorString(this, error.substring(5)));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the name is trimmed; the password is used as typed.
		String name = mAccount.getText().toString().trim();
		String password = mPassword.getText().toString();
		if (name.length() == 0) {
			mError.setText(getIdentifier(this, "string", "username_not_null"));
		} else if (password.length() == 0) {
			mError.setText(getIdentifier(this, "string", "password_cannot_be_blank"));
		} else {
			new LoginTask().execute(name, password);
		}
	}

	@Override
	public void onBackPressed() {
		// Backing out reports failure with no data before the screen closes.
		report(false, null);
		super.onBackPressed();
	}

	private static void report(boolean success, String data) {
		OldPsAuthenServiceL.OnAuthenListener callback = mCallback;
		// The listener is cleared before the call, so a later report, such as one caused by the
		// listener itself or a back press, finds none.
		mCallback = null;
		if (callback != null) {
			callback.onFinished(success, data);
		}
	}

	private class LoginTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog progress = new ProgressDialog(PsLoginActivity.this);

		@Override
		protected void onPreExecute() {
			showDialog(PsLoginActivity.this, progress,
					getString(getIdentifier(PsLoginActivity.this, "string", "lenovouser_login_progess")));
		}

		@Override
		protected String doInBackground(String... p) {
			// savePassword and saveUser are true, so a successful login replaces the stored user
			// and keeps the password; rid asks for that realm's ST.
			return PsUserServerToolkitL.loginUser(PsLoginActivity.this, p[0], p[1], true, true, rid);
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (result.startsWith("USS")) {
				// A failure stays on screen without reporting, so the user can try again.
				mError.setText(PsErrorInfo.getErrorString(PsLoginActivity.this, result.substring(5)));
			} else {
				report(true, result);
				finish();
			}
		}
	}
}
