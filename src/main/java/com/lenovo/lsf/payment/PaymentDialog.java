/*
 * Builds the three kinds of dialog the payment screens use: a two-button hint alert, an
 * indeterminate progress dialog, and a themed transparent dialog holding one line of text. The
 * dialogs are created from the Context given to the constructor and are returned unshown, so the
 * caller shows and dismisses them. Button presses and cancellation go to a PaymentDialogCallback
 * as a code string plus a finish flag.
 */
package com.lenovo.lsf.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.util.Log;

/**
 * 支付相关对话框的创建类
 */
public class PaymentDialog {
	private String TAG = "paymentDialog";
	Context mContext;
	public PaymentDialog mPaymentDialog;
	public PaymentDialog(Context context){
		mContext=context;
	}
	/**
	 * 创建HINT提示框
	 */
	public AlertDialog createDialog(String dialogmsg,String Positivebtntext,String Neutralbtntext,
			final PaymentDialogCallback mPaymentDialogCallback) {
		// The alert cannot be cancelled, so it closes only through its two buttons. The positive
		// button reports code "0" with finish true, and the neutral button reports "1" with finish
		// false.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false).setMessage(dialogmsg).setPositiveButton(Positivebtntext,new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialog, final int which) {
		    	Log.i(TAG, "开始下载====?");
		        if (mPaymentDialogCallback != null) {
		        	mPaymentDialogCallback.onReturnDialog("0",true);
		        }
		    }
		});
		builder.setNeutralButton(Neutralbtntext,new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				if (mPaymentDialogCallback != null) {
					mPaymentDialogCallback.onReturnDialog("1",false);
		        }
			}
		});
		return builder.create();
	}
	/**
	 * 创建Temp进度框
	 */
	public ProgressDialog createDownloadProgressDialog(String dialogmsg,
			final PaymentDialogCallback mPaymentDialogCallback,boolean isCancel) {
		ProgressDialog mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(dialogmsg);
		mProgressDialog.setIndeterminate(true);
		// Back-key cancel is allowed only when isCancel is true, and only then is the listener
		// that reports code "3" attached. A touch outside never cancels.
		mProgressDialog.setCancelable(isCancel);
		mProgressDialog.setCanceledOnTouchOutside(false);
		if(isCancel){
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mPaymentDialogCallback != null) {
						mPaymentDialogCallback.onReturnDialog("3",true);
					}
				}
			});
		}
		return mProgressDialog;
	}
	/**
	 * 根据消息创建一个透明对话框
	 * @param mProgressMsg
	 * @return
	 */
	public Dialog createDialog(String mProgressMsg){
		// The theme, layout and text view ids all come from PaymentLink. If the layout lacks that
		// text view, findViewById returns null and setText throws.
		Dialog dialog = new Dialog(mContext, PaymentLink.TransitionDialog());
		dialog.setContentView(PaymentLink.dialog());
		TextView textView = (TextView)dialog.findViewById(PaymentLink.text());
		textView.setText(mProgressMsg);
		return dialog;
	}
}
