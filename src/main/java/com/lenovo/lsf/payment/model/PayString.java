/*
 * Shared constants used as Handler message codes, dialog ids, HTTP methods, business types and
 * result strings, picked up by implementing classes such as WebSubmitInterface. Values are unique
 * only within one use: PAY_TIMEOUT and DLG_PROGRESS are both 6, and PAY_RELOGIN and DLG_PAY_FINISH
 * are both 7. Read them in context, for example a dialog id as arg1 of a MSG_SHOW_DIALOG message.
 */
package com.lenovo.lsf.payment.model;

/**
 * Fields are implicitly public static final. MSG_RECHARGE_RESULT and MSG_PAY_RESULT are both 3, so
 * a handler cannot tell them apart. A class's own TAG field hides this TAG, as the one in
 * WebSubmitInterface does.
 */
public interface PayString {

    /**
     * 密码错误对话框
     */
    int DLG_PASSWORD_ERROR = 2;

	/**
	 * 充值成功
	 */
	int PAY_SUCCESS = 4;

	/**
	 * 充值失败
	 */
	int PAY_FAILURE = 5;

	/**
	 * 充值超时
	 */
	int PAY_TIMEOUT = 6;

	/**
	 * 跳回旧版充值
	 */
	int PAY_RELOGIN = 7;
	
	/**
	 * 支付失败，鉴权错误
	 */
	int PAY_FAILURE_401 = 10;
	
    /**
     * 充值失败
     */
    int RECHARGE_FAILURE = 9;
	/**
	 * 充值进度条
	 */
	int DLG_PROGRESS = 6;
	/**
	 * 支付完成对话框
	 */
	int DLG_PAY_FINISH = 7;
	/**
	 * 充值完成对话框
	 */
	int DLG_RECHARGE_FINISH = 8;
	/**
	 * 充值过渡图
	 */
	int DLG_TRANSITION = 9;
	/**
	 * 升级对话框
	 */
	int DLG_DOWNLOAD = 10;
	/**
	 * 下载进度对话框
	 */
	int DLG_DOWNLOAD_PROGRESS = 11;
	/**
	 * 下载成功
	 */
	int DOWNLOAD_SUCCESS = 18;
	/**
	 * 停止下载
	 */
	int DOWNLOAD_STOP = 19;
	/**
	 * 开始安装
	 */
	int INSTALL_APK = 20;
	/**
	 * 加载新地址
	 */
	int LOAD_NEWURL = 21;
	/**
	 * 加载安装地址
	 */
	int LOAD_INSTALLURL = 22;
	/**
	 * WebView显示进度条
	 */
	int DLG_WEBVIEW_PROGRESS = 23;
	/**
	 * 刷新Cookie，并加载url
	 */
	int FRESH_COOKIE_LOAD_URL = 24;

	/**
	 * 确认退出下载升级软件
	 */
	int DLG_EXIT_DOWNLOAD = 12;


	/**
	 * 是否下载升级软件
	 */
	int DLG_DOWNLOADUPDATE = 13;
	/**
	 * SubmitInterface.freshCookie 刷新Cookie
	 */
	int FRESH_COOKIE = 16;
	/**
	 * 设置Cookie
	 */
	int SET_COOKIE = 15;
	/**
	 * 加载url
	 */
	int LOAD_URL = 17;
	/**
	 * 充值日志
	 */
	String TAG = "PAY";

	/**
	 * http的Get请求方式
	 */
	int HTTP_GET = 2;

	/**
	 * http的Post请求方式
	 */
	int HTTP_POST = 1;

	/**
	 * 显示对话框
	 */
	int MSG_SHOW_DIALOG = 1;

	/**
	 * 隐藏对话框
	 */
	int MSG_DISMISS_DIALOG = 2;

	/**
	 * 充值结果
	 */
	int MSG_RECHARGE_RESULT = 3;

	/**
	 * 充值结果
	 */
	int MSG_PAY_RESULT = 3;
	/**
	 * 非法参数
	 */
	String ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT";

	/**
	 * 网络中断
	 */
	String NETWORK_BREAK = "NETWORK_BREAK";

	/**
	 * 业务类型：充值
	 */
	String BUSINESS_RECHARGE = "1";

	/**
	 * 业务类型：账户查询
	 */
	String BUSINESS_QUERY_BALANCE = "2";
}
