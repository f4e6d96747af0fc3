/*
 * Screen with old, new and confirm fields that checks the input, then runs the change on a
 * background task behind a progress dialog the user cannot cancel. A USS failure is shown in the
 * error line and the screen stays; any other result shows a success toast and closes it. Resources
 * are looked up by name through PsLoginActivity.getIdentifier.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lsf.payment.util.PsPushUserData;

/**
 * Changes the logged-on user's password at the account server. Without a password of its own
 * (extra "isPasswordSet" false: a one-key account) the one-key password stands for the old one.
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {
	private boolean isPasswordSet;
	private EditText mOld;
	private EditText mNew;
	private EditText mConfirm;
	private TextView mError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(PsLoginActivity.getIdentifier(this, "layout", "change_password"));
		// Defaults to true, so without the extra the old-password field is shown.
		isPasswordSet = getIntent().getBooleanExtra("isPasswordSet", true);
		setTitle(PsLoginActivity.getIdentifier(this, "string",
				isPasswordSet ? "change_string_changepassword" : "change_string_setpassword"));
		mOld = (EditText) findViewById(PsLoginActivity.getIdentifier(this, "id", "change_old"));
		mNew = (EditText) findViewById(PsLoginActivity.getIdentifier(this, "id", "change_new"));
		mConfirm = (EditText) findViewById(PsLoginActivity.getIdentifier(this, "id", "change_confirm"));
		mError = (TextView) findViewById(PsLoginActivity.getIdentifier(this, "id", "change_error"));
		findViewById(PsLoginActivity.getIdentifier(this, "id", "change_button")).setOnClickListener(this);
		// For a one-key account the old field is hidden, since onClick takes the stored onkey
		// value instead.
		mOld.setVisibility(isPasswordSet ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		String old = isPasswordSet ? mOld.getText().toString()
				: PsPushUserData.getValue(this, "LenovoUser", "onkey");
		String password = mNew.getText().toString();
		// Checks run in order: an empty old or new password first, then a mismatch with the
		// confirmation; only input passing both starts a request.
		if (old.length() == 0 || password.length() == 0) {
			mError.setText(PsLoginActivity.getIdentifier(this, "string", "password_not_null"));
		} else if (!password.equals(mConfirm.getText().toString())) {
			mError.setText(PsLoginActivity.getIdentifier(this, "string", "lenovouser_change_error1"));
		} else {
			new ChangeTask().execute(old, password);
		}
	}

	private class ChangeTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog progress = new ProgressDialog(ChangePasswordActivity.this);

		@Override
		protected void onPreExecute() {
			PsLoginActivity.showDialog(ChangePasswordActivity.this, progress, getString(
					PsLoginActivity.getIdentifier(ChangePasswordActivity.this, "string", "lenovouser_change_progess")));
		}

		@Override
		protected String doInBackground(String... p) {
			// Runs off the main thread; the result is "" on success or "USS-0<code>".
			return PsUserServerToolkitL.changePassword(ChangePasswordActivity.this, p[0], p[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (result.startsWith("USS")) {
				// substring(5) drops "USS-0", so "USS-0135" shows psauthen_error3 and "USS-0-1"
				// shows psauthen_error1.
				mError.setText(PsErrorInfo.getErrorString(ChangePasswordActivity.this, result.substring(5)));
			} else {
				Toast.makeText(ChangePasswordActivity.this, PsLoginActivity.getIdentifier(
						ChangePasswordActivity.this, "string", "lenovouser_change_success"), Toast.LENGTH_LONG).show();
				// changePassword has already stored the new password by the time the screen
				// closes.
				finish();
			}
		}
	}
}
