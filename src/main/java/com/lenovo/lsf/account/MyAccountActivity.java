/*
 * Account screen that shows the stored user name, login time, password state and verification
 * status, and offers password change, a web verification page and logout. onCreate wires the views
 * through initViews. Every onResume either finishes when no user name is stored or calls
 * refreshStatus, which uses a cached verified flag or starts the Getverificationstatus task.
 * Logout runs from the dialog on a worker thread that waits on PsUserServerToolkitL.isLogoutting,
 * while MyHandler posts a two-minute timeout that clears that flag. The logout entry is toggled by
 * the menu key and title button, and hidden by back, pause and touches elsewhere.
 */
package com.lenovo.lsf.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.lsf.account.view.AlertDialogBuilder;
import com.lenovo.lsf.payment.util.PsPushUserData;
import com.lenovo.lsf.payment.util.PsServerInfo;

import java.util.Calendar;
import java.util.Date;

public class MyAccountActivity extends Activity implements View.OnClickListener,View.OnTouchListener
{
	/**
	 * When true, onResume posts message 2 so the screen closes 1500 ms later.
	 */
	private boolean isFinish = false;
	/**
	 * Set in onDestroy; the logout worker returns early when it sees it.
	 */
	private boolean mDeadFlag = false;
	/**
	 * Set by MyHandler when the logout timeout fires, so the worker knows the timeout message has
	 * already been consumed.
	 */
	private static boolean isLogoutTimeout = false;

	private final String TAG = "MyAccountActivity";
	private static final int DIALOG_LOGOUT = 1;
	private static String rid = null;
	private static final int MSG_LOGOUT_TIMEOUT = 1;

	//user info view
	private TextView AccountText;
	private TextView StatusText;
	private TextView PasswordText;
	private TextView LoginTimeText;
	//button
	private Button PasswordButton;
	private Button VerifyButton;
	private TextView mLogoutMenu;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires the custom title to be requested before setContentView and filled after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(PsLoginActivity.getIdentifier(this, "layout", "myaccount"));
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, PsLoginActivity.getIdentifier(this, "layout", "title"));

		Intent intent = getIntent();
		rid = intent.getStringExtra("rid");
		isFinish = intent.getBooleanExtra("isFinish", false);
		initViews();

	}

	void initViews()
	{
		AccountText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_accountinfo"));
		StatusText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_statusinfo"));
		PasswordText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_passwordinfo"));
		LoginTimeText = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_text_timeinfo"));

		PasswordButton = (Button)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_button_setpassword"));
		VerifyButton = (Button)findViewById(PsLoginActivity.getIdentifier(this, "id", "myaccount_button_verify"));

		ImageButton mMenu = (ImageButton)findViewById(PsLoginActivity.getIdentifier(this, "id", "title_menu"));
		mLogoutMenu = (TextView)findViewById(PsLoginActivity.getIdentifier(this, "id", "logout"));


		View left_line = findViewById(PsLoginActivity.getIdentifier(this, "id", "left_line"));
		left_line.setVisibility(View.VISIBLE);
		View right_line =findViewById(PsLoginActivity.getIdentifier(this, "id", "right_line"));
		right_line.setVisibility(View.VISIBLE);

		mMenu.setVisibility(View.VISIBLE);
		mMenu.setOnClickListener(this);
		// Hidden until a status query returns 0.
		VerifyButton.setVisibility(View.GONE);
		PasswordButton.setOnClickListener(this);
		VerifyButton.setOnClickListener(this);
		mLogoutMenu.setOnClickListener(this);

		ScrollView sv = (ScrollView) findViewById(PsLoginActivity.getIdentifier(this, "id", "view_content"));
		sv.setFocusable(true);
		sv.requestFocus();

		// Touches on the scroll area hide the logout entry through onTouch.
		sv.setOnTouchListener(this);

	}
	private boolean isLogon()
	{

		String isLogin = PsPushUserData.getValue(this, "LenovoUser",  "IsLogon");
		// Stored as text; any non-null value that parses to a nonzero integer counts as logged on.
		return isLogin != null && Integer.valueOf(isLogin) != 0 ? true : false;

	}

	private boolean isPasswordSet()
	{
		boolean res = true;
		if (isLogon())
		{

			String OneKeyPassword = PsPushUserData.getValue(this, "LenovoUser",  "onkey");
			// When not logged on this always returns true; when logged on, it returns true only if
			// the "onkey" value is missing or empty.
			res = OneKeyPassword == null || OneKeyPassword.equalsIgnoreCase("") ? true : false;

		}
		return res;
	}

	private String getAccountName()
	{

		return PsPushUserData.getValue(this, "LenovoUser",  "UserName");

	}

	private String getLoginTime()
	{
		Calendar calendar = Calendar.getInstance();
		String day = null, time = null;
		String loginTime = PsPushUserData.getValue(this, "LenovoUser",  "LoginTime");
		// The stored value is epoch milliseconds; without one, the current time is shown.
		long timestamp = (loginTime != null) ? Long.valueOf(loginTime) : System.currentTimeMillis();
		calendar.setTimeInMillis(timestamp);

		Date date_time = calendar.getTime();
		time = DateFormat.getTimeFormat(this).format(date_time);
		day = DateFormat.getDateFormat(this).format(date_time);
		// Date and time use the device's locale formats, joined by a space.
		return day + ' ' + time;
	}

	private void refreshStatus()
	{
		if (isLogon())
		{
			AccountText.setText(this.getAccountName());
			LoginTimeText.setText(this.getLoginTime());

			PasswordButton.setEnabled(true);
			/*
			 * local verificationstatus 1 verified
			 * */
			String isVerifcation = PsPushUserData.getValue(this, "verificationstatus", this.getAccountName());
			if(isVerifcation!=null && isVerifcation.equals("1")){
				StatusText.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_statusinfo_verified"));
				VerifyButton.setVisibility(View.GONE);

			}
			else{
				/**
				 *  not verified
				 */
				new Getverificationstatus().execute();
			}
		}
		else
		{
			AccountText.setText("");
			LoginTimeText.setText("");

			PasswordButton.setEnabled(false);
		}

		// true selects the "password yes" and "change password" texts, false the "password no" and
		// "set password" ones.
		if (isPasswordSet())
		{
			PasswordText.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_passwordyes"));
			PasswordButton.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_changepassword"));
		}
		else
		{
			PasswordText.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_passwordno"));
			PasswordButton.setText(PsLoginActivity.getIdentifier(this, "string", "myaccount_string_setpassword"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key toggles the logout entry and consumes the event.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			processLogoutMenu();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void processLogoutMenu(){
		if(isLogoutButtonShow()){
			showLogout(View.GONE);
		} else{
			showLogout(View.VISIBLE);
		}
	}

	private void showLogout(int visibility){
		if(mLogoutMenu != null){
			mLogoutMenu.setVisibility(visibility);
		}
	}
	private boolean isLogoutButtonShow(){
		return mLogoutMenu != null && mLogoutMenu.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Resource ids are looked up by name at runtime, so they are compared with if/else instead
		// of a switch.
		if (id == PsLoginActivity.getIdentifier(this, "id", "myaccount_button_logout"))
		{
			showDialog(DIALOG_LOGOUT);
		}
		else if (id == PsLoginActivity.getIdentifier(this, "id", "myaccount_button_setpassword"))
		{
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			intent.putExtra("isPasswordSet", isPasswordSet());
			startActivity(intent);

		}
		else if (id == PsLoginActivity.getIdentifier(this, "id", "myaccount_button_verify"))
		{
			String verifyurl = PsServerInfo.queryServerUrl(this, "uss");
			if (verifyurl == null)
			{
				Log.e(TAG, " queryServerUrl is null");
			}
			else
			{
				// One particular base address maps to a fixed page; any other base has the
				// relative page appended, so it must end with a slash.
				if (verifyurl.equals("https://uss.account.example/"))
				{
					verifyurl = "https://passport.account.example/wauthen/verifyaccount.jsp";
				}
				else
				{
					verifyurl = verifyurl + "wauthen/verifyaccount.jsp";
				}


				try
				{
					Uri uri = Uri.parse(verifyurl);

					Intent i = new Intent(Intent.ACTION_VIEW, uri);

					startActivity(i);
				}
				catch(Exception e)
				{
					// If no viewer can be started, for example when no app handles the URI, a
					// toast is shown instead.
					Toast.makeText(this, PsLoginActivity.getIdentifier(this, "string", "open_browser_error"), Toast.LENGTH_LONG).show();
				}

			}
		}
		else if(id == PsLoginActivity.getIdentifier(this, "id", "title_menu")){
			processLogoutMenu();
		}else if(id == PsLoginActivity.getIdentifier(this, "id", "logout")){
			showDialog(DIALOG_LOGOUT);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{

		// Only DIALOG_LOGOUT builds a dialog; Android's showDialog keeps the created dialog per
		// id.
		return id != DIALOG_LOGOUT ? super.onCreateDialog(id) 
				: new AlertDialogBuilder(MyAccountActivity.this)
		.setTitle(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_text16"))
		.setMessage(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_text17"))
		.setPositiveButton(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_btn_ok"), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "ANALYTICS_TOKEN_PLACEHOLDER");
				AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "clk_logout", null, 0);

				final String result = MyAccountActivity.this.getResources().getString(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_logouting"));
				// The progress dialog, toast and handler are created here on the UI thread, so the
				// handler delivers its timeout message on the main looper.
				final ProgressDialog progress = new ProgressDialog(MyAccountActivity.this);
				PsLoginActivity.showDialog(MyAccountActivity.this, progress, result);
				final Toast toast = Toast.makeText(MyAccountActivity.this, "", Toast.LENGTH_LONG);
				final MyHandler handler = new MyHandler();

				// The flag is reset before each attempt; the timeout is 2 * 60 * 1000 = 120000 ms.
				isLogoutTimeout = false;
				handler.sendEmptyMessageDelayed(MSG_LOGOUT_TIMEOUT, 2 * 60 * 1000);

				new Thread(){
					@Override
					public void run(){
						PsUserServerToolkitL.logout(MyAccountActivity.this);

						// If the screen was destroyed, the worker stops here, leaving the progress
						// dialog and pending timeout as they are.
						if(mDeadFlag) return;
						
						// wait until logout ends or the timeout message clears the flag
						while(PsUserServerToolkitL.isLogoutting){

						}


						// Without a timeout, the still-pending message is removed so it cannot
						// fire after a finished logout.
						if(!isLogoutTimeout){
							handler.removeMessages(MSG_LOGOUT_TIMEOUT);
						}
						progress.dismiss();

						AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "ANALYTICS_TOKEN_PLACEHOLDER");
						AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "clk_logout_r_s", null, 1);

						toast.setText(MyAccountActivity.this.getResources().getString(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_userinfo_logouts")));
						toast.show();
						// The screen closes after logout, whether it ended normally or by timeout.
						finish();
					}
				}.start();
			}
		})
		.setNegativeButton(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "lenovouser_btn_cancel"), null)
		.create();
	}
	private class Getverificationstatus extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground(Void... arg0)
		{
			return PsUserServerToolkitL.getverificationstatus(MyAccountActivity.this);
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.d(TAG, "Getverificationstatus result == " + result);
			// A null result is shown as not verified.
			if (result == null)
			{
				StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_not_verify"));
			}
			else if (result.startsWith("USS"))
			{
				// A result starting with "USS" is treated as a server error.
				VerifyButton.setVisibility(View.GONE);
				StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting_error"));
			}
			else
			{
				// Otherwise the text is a number: 0 means not verified and shows the verify
				// button, 1 means verified and cached, and anything else shows the error text.
				int ret = Integer.valueOf(result);
				if (ret == 0)
				{
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_not_verify"));
					VerifyButton.setEnabled(true);
					VerifyButton.setVisibility(View.VISIBLE);
				}
				else if (ret == 1)
				{
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_verified"));
					// Caching "1" lets refreshStatus skip this query next time.
					PsPushUserData.setValue(MyAccountActivity.this, "verificationstatus", getAccountName(), "1");
					VerifyButton.setVisibility(View.GONE);

				}
				else
				{
					StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting_error"));
				}
			}

		}

		@Override
		protected void onPreExecute()
		{
			// Shows a fetching message and hides the button while the query runs.
			StatusText.setText(PsLoginActivity.getIdentifier(MyAccountActivity.this, "string", "myaccount_string_statusinfo_getting"));
			VerifyButton.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		String username = PsPushUserData.getValue(this, "LenovoUser", "UserName");
		if (username == null)
		{
			// With no stored user name, for example after logout, the screen closes.
			finish();
		}
		else
		{			
			AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "ANALYTICS_TOKEN_PLACEHOLDER");
			AnalyticsTracker.getInstance().trackResume(this);
			if (isFinish)
			{
				new MyHandler().sendEmptyMessageDelayed(2, 1500L);
			}
			// Runs on every resume, so returning from the password screen updates the texts.
			refreshStatus();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first back press closes an open logout entry; only a second one leaves the screen.
		if(isLogoutButtonShow()){
			showLogout(View.GONE);
    	}else{
    		super.onBackPressed();
    	}
	}

	@Override
	protected void onPause()
	{

		super.onPause();
		AnalyticsTracker.getInstance().setParam(5, "SPECIAL_TOKEN", "ANALYTICS_TOKEN_PLACEHOLDER");//自定义参数        
		AnalyticsTracker.getInstance().trackPause(this);//页面关闭统计，用在onPause方法中
		if(isLogoutButtonShow()){
			showLogout(View.GONE);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Set before super so a logout worker that is still running sees it.
		mDeadFlag = true;
		super.onDestroy();
	}

	private class MyHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case MSG_LOGOUT_TIMEOUT:
				Log.w(TAG, "  logout time out ");
				// Clearing this flag ends the worker's wait loop.
				PsUserServerToolkitL.isLogoutting = false;
				isLogoutTimeout = true;
				AnalyticsTracker.getInstance().trackEvent("lenovoid_logout", "clk_logout_r_timeout", null, 1);

				break;

			// Sent from onResume when isFinish is set.
			case 2:
				finish();
				break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches anywhere except the logout entry hide it; returning false keeps normal handling
		// such as scrolling.
		if(v != mLogoutMenu && isLogoutButtonShow()){
			showLogout(View.GONE);
		}
		return false;
	}
}
