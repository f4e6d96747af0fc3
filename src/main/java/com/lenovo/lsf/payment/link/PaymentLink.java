/*
 * Maps each name to a resource id from the payment package's R class, one static method per field.
 * Most are R.string ids; after them come one R.style id, two R.layout ids, three R.id ids and two
 * R.drawable ids. Method names match the R field names exactly, mixed case included. A renamed or
 * removed resource stops this class from compiling.
 */
package com.lenovo.lsf.payment.link;

import com.lenovo.lsf.payment.R;

/**
 * 支付SDK的资源id
 */
public class PaymentLink {
	/**
	 * Every method returns a fixed id and reads no resources, so no Context is needed; a caller
	 * turns the id into text with getString.
	 */
	public static int ok() {
		return R.string.ok;
	}

	public static int CANCEL() {
		return R.string.CANCEL;
	}

	/**
	 * A new message string needs its own method here, named as its R field.
	 */
	public static int NO_ACCOUNT_INFO() {
		return R.string.NO_ACCOUNT_INFO;
	}

	public static int PAY_FAILED() {
		return R.string.PAY_FAILED;
	}

	public static int NETWORK_BREAK() {
		return R.string.NETWORK_BREAK;
	}

	public static int NOT_EXIST_USER() {
		return R.string.NOT_EXIST_USER;
	}

	public static int CONNECTION_ERROR() {
		return R.string.CONNECTION_ERROR;
	}

	public static int ILLEGAL_ARGUMENT() {
		return R.string.ILLEGAL_ARGUMENT;
	}

	public static int ILLEGAL_SIGN() {
		return R.string.ILLEGAL_SIGN;
	}

	public static int SYSTEM_ERROR() {
		return R.string.SYSTEM_ERROR;
	}

	public static int ILLEGAL_SYSTEM() {
		return R.string.ILLEGAL_SYSTEM;
	}

	public static int NOT_EXIST_SIGN_CUSTOMER() {
		return R.string.NOT_EXIST_SIGN_CUSTOMER;
	}

	public static int ILLEGAL_SERVICE_TIME_OUT() {
		return R.string.ILLEGAL_SERVICE_TIME_OUT;
	}

	public static int STATUS_CUSTOMER_HAS_SIGN() {
		return R.string.STATUS_CUSTOMER_HAS_SIGN;
	}

	public static int NOT_EXIST_PARTNER_TYPE_CODE() {
		return R.string.NOT_EXIST_PARTNER_TYPE_CODE;
	}

	public static int NOT_EXIST_CUST_SIGN() {
		return R.string.NOT_EXIST_CUST_SIGN;
	}

	public static int STATUS_CUSTOMER_SIGN() {
		return R.string.STATUS_CUSTOMER_SIGN;
	}

	public static int TOO_MUCH_TYPE_CODE() {
		return R.string.TOO_MUCH_TYPE_CODE;
	}

	public static int OUTUSERID_NOT_BINDING() {
		return R.string.OUTUSERID_NOT_BINDING;
	}

	public static int PARTNER_PROTOCOL_INVALID() {
		return R.string.PARTNER_PROTOCOL_INVALID;
	}

	public static int CUSTOMER_PROTOCOL_INVALID() {
		return R.string.CUSTOMER_PROTOCOL_INVALID;
	}

	public static int DUPLICATE_OUT_ORDER_NO() {
		return R.string.DUPLICATE_OUT_ORDER_NO;
	}

	public static int USER_BALANCE_NOT_ENOUGH() {
		return R.string.USER_BALANCE_NOT_ENOUGH;
	}

	public static int EXCEED_LIMIT() {
		return R.string.EXCEED_LIMIT;
	}

	public static int NOT_EXIST_CUSTOMER() {
		return R.string.NOT_EXIST_CUSTOMER;
	}

	public static int TRADE_NOT_EXIST() {
		return R.string.TRADE_NOT_EXIST;
	}

	public static int PAY_ERROR() {
		return R.string.PAY_ERROR;
	}

	public static int NETWORK_BREAK_FAILURE() {
		return R.string.NETWORK_BREAK_FAILURE;
	}

	public static int RECHARGE_NETWORK_BREAK() {
		return R.string.RECHARGE_NETWORK_BREAK;
	}

	public static int RECHARGE_ILLEGAL_ARGUMENT() {
		return R.string.RECHARGE_ILLEGAL_ARGUMENT;
	}

	public static int UNION_PAY_TITLE() {
		return R.string.UNION_PAY_TITLE;
	}

	public static int UNION_PAY_BODY() {
		return R.string.UNION_PAY_BODY;
	}

	public static int UNION_PAY_FINISH() {
		return R.string.UNION_PAY_FINISH;
	}

	public static int UNION_PAY_CANCEL() {
		return R.string.UNION_PAY_CANCEL;
	}

	public static int UNION_RECHARGE_BODY() {
		return R.string.UNION_RECHARGE_BODY;
	}

	public static int UNION_RECHARGE_FINISH() {
		return R.string.UNION_RECHARGE_FINISH;
	}

	public static int UNION_RECHARGE_CANCEL() {
		return R.string.UNION_RECHARGE_CANCEL;
	}

	/**
	 * Still R.string, like every method up to low_memory_finish.
	 */
	public static int payment_app_name() {
		return R.string.payment_app_name;
	}

	public static int exit() {
		return R.string.exit;
	}

	public static int dlg_error_userinfo() {
		return R.string.dlg_error_userinfo;
	}

	public static int dlg_progress_default() {
		return R.string.dlg_progress_default;
	}

	public static int dlg_progress_pay() {
		return R.string.dlg_progress_pay;
	}

	public static int dlg_progress_pay_result() {
		return R.string.dlg_progress_pay_result;
	}

	public static int dlg_progress_pay_choose() {
		return R.string.dlg_progress_pay_choose;
	}

	public static int dlg_progress_recharge_result() {
		return R.string.dlg_progress_recharge_result;
	}

	public static int downloadplugin() {
		return R.string.downloadplugin;
	}

	public static int download_ok() {
		return R.string.download_ok;
	}

	public static int download_cancel() {
		return R.string.download_cancel;
	}

	public static int download_progress() {
		return R.string.download_progress;
	}

	public static int downloadplugin_cancel() {
		return R.string.downloadplugin_cancel;
	}

	public static int downloadplugincancel_cancel() {
		return R.string.downloadplugincancel_cancel;
	}

	public static int downloadplugin_up() {
		return R.string.downloadplugin_up;
	}

	public static int download_goonok() {
		return R.string.download_goonok;
	}

	public static int download_gooncancel() {
		return R.string.download_gooncancel;
	}

	/**
	 * The dld_ group runs to dld_stopdowngoon, all plain R.string ids.
	 */
	public static int dld_filenotfound() {
		return R.string.dld_filenotfound;
	}

	public static int dld_downinitfaild() {
		return R.string.dld_downinitfaild;
	}

	public static int dld_downoverinitfaild() {
		return R.string.dld_downoverinitfaild;
	}

	public static int dld_downoverpowererr() {
		return R.string.dld_downoverpowererr;
	}

	public static int dld_downoverdatafaild() {
		return R.string.dld_downoverdatafaild;
	}

	public static int dld_devicenotenough() {
		return R.string.dld_devicenotenough;
	}

	public static int dld_stopdown() {
		return R.string.dld_stopdown;
	}

	public static int dld_networkerror() {
		return R.string.dld_networkerror;
	}

	public static int dld_ioerror() {
		return R.string.dld_ioerror;
	}

	public static int dld_runtimeerror() {
		return R.string.dld_runtimeerror;
	}

	public static int dld_stopdowngoon() {
		return R.string.dld_stopdowngoon;
	}

	public static int err_connection_timeout() {
		return R.string.err_connection_timeout;
	}

	public static int low_memory_finish() {
		return R.string.low_memory_finish;
	}

	/**
	 * The only style id here, from R.style.
	 */
	public static int TransitionDialog() {
		return R.style.TransitionDialog;
	}

	/**
	 * Layout ids from R.layout; a layout file with this name must exist, or R has no such field.
	 */
	public static int dialog() {
		return R.layout.dialog;
	}

	public static int recharge() {
		return R.layout.recharge;
	}

	/**
	 * View ids from R.id, which exist only while some layout of the package declares them.
	 */
	public static int text() {
		return R.id.text;
	}

	public static int cancle_image() {
		return R.id.cancle_image;
	}

	public static int webview() {
		return R.id.webview;
	}

	/**
	 * Drawable ids from R.drawable.
	 */
	public static int union_finish_icon() {
		return R.drawable.union_finish_icon;
	}

	public static int lepay_close() {
		return R.drawable.lepay_close;
	}
}
