/*
 * Builds a Dialog from the alert_dialog layout through chained setters and hands it out from
 * create. Layout and view ids are found by name with PsLoginActivity.getIdentifier. Every button
 * closes the dialog before running its own listener.
 */
package com.lenovo.lsf.account.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lenovo.lsf.account.PsLoginActivity;

/** A dialog of the account screens' own layout: title, message and two buttons. */
public class AlertDialogBuilder {
	private final Context mContext;
	private final Dialog mDialog;
	private final View mView;

	public AlertDialogBuilder(Context context) {
		mContext = context;
		mDialog = new Dialog(context);
		// The no-title feature has to be requested before setContentView, or Android refuses it.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflated with no parent because the dialog window becomes its parent in setContentView.
		mView = LayoutInflater.from(context).inflate(
				PsLoginActivity.getIdentifier(context, "layout", "alert_dialog"), null);
		mDialog.setContentView(mView);
	}

	public AlertDialogBuilder setTitle(int resId) {
		text("alert_title", resId);
		return this;
	}

	public AlertDialogBuilder setMessage(int resId) {
		text("alert_message", resId);
		return this;
	}

	public AlertDialogBuilder setPositiveButton(int resId, View.OnClickListener listener) {
		button("alert_positive", resId, listener);
		return this;
	}

	public AlertDialogBuilder setNegativeButton(int resId, View.OnClickListener listener) {
		button("alert_negative", resId, listener);
		return this;
	}

	/**
	 * Returns the one dialog made in the constructor; the caller still has to show it.
	 */
	public Dialog create() {
		return mDialog;
	}

	private TextView text(String id, int resId) {
		// The view is returned so button can attach its click listener to the same TextView.
		TextView view = (TextView) mView.findViewById(PsLoginActivity.getIdentifier(mContext, "id", id));
		view.setText(resId);
		return view;
	}

	/** The button closes the dialog, then calls the listener if any. */
	private void button(String id, int resId, final View.OnClickListener listener) {
		// Dismissal comes first, so a listener that opens another dialog doesn't have this one
		// still on top.
		text(id, resId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
