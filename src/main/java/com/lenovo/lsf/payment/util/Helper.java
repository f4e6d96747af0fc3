/*
 * Shows a web page's alert as a native AlertDialog. callAlert reads message, title and button1
 * from the JSON, falls back on the ok string for the button, and confirms the JsResult when it is
 * pressed.
 */
package com.lenovo.lsf.payment.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.lenovo.lsf.payment.link.PaymentLink;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

	/**
	 * 页面alert的JSON（title、message、button1）用本地对话框显示，关闭时完成JsResult
	 */
	public static void callAlert(Activity activity, WebView view, String url,
			String message, final JsResult result, JSONObject obj)
			throws JSONException {
		// message is required: without it getString throws and the JSONException goes to the
		// caller before any dialog shows.
		String msg = obj.getString("message");
		String button1 = obj.has("button1") ? obj.getString("button1")
				: activity.getString(PaymentLink.ok());
		// Not cancelable, so the button is the only way out and the JsResult is confirmed, never
		// cancelled; a missing title gives no title text.
		new AlertDialog.Builder(activity).setTitle(obj.optString("title"))
				.setMessage(msg).setCancelable(false)
				.setPositiveButton(button1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).show();
	}
}
