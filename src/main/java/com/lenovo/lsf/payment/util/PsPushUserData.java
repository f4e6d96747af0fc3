/*
 * Stores and reads string settings in a content provider, where each row is keyed by a section id
 * (sid) and a setting name (confname). setValue performs an upsert through getValue, and delValue
 * uses getValue as an existence check before deleting. Inserts and updates announce the change by
 * broadcasting the sid and confname, so receivers can query the provider for the new value. The
 * realm-id readers return every row of a fixed sid.
 */
package com.lenovo.lsf.payment.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

public class PsPushUserData {
	private static final String FIELDNAME1 = "sid";
	private static final String FIELDNAME2 = "confname";
	private static final String FIELDNAME3 = "confvalue";
	private static final Uri USERDATA_URI = Uri
			.parse("content://com.android.provider.pushsetting/userdata");
	private static final String UPDATE_ACTION = "android.intent.action.PUSHUSER_UPDATE";

	/**
	 * Section ids, stored in the sid column.
	 */
	public static final String SID_LUSS = "LenovoUser";
	public static final String SID_PUSS = "PushUser";
	public static final String SID_CONF = "ConfData";
	public static final String SID_DATA = "DataCache";
	public static final String SID_URL = "UrlCache";
	public static final String SID_URLDATA = "UrlData";

	/**
	 * Setting names, stored in the confname column.
	 */
	public static final String CONF_USSACCOUNTTYPE = "AccountType";
	public static final String CONF_USSPASSWORD = "Password";
	public static final String CONF_USSLOGINTIME = "LoginTime";
	public static final String CONF_USSTGTDATA = "TgtData";
	public static final String CONF_USSISLOGON = "IsLogon";
	public static final String CONF_USSUSERNAME = "UserName";

	/**
	 * Success means the provider returned a non-null Uri for the new row; the broadcast is sent
	 * only in that case.
	 */
	public static boolean addValue(Context context, String sid,
			String confname, String confvalue) {
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(FIELDNAME1, sid);
		values.put(FIELDNAME2, confname);
		values.put(FIELDNAME3, confvalue);

		ContentResolver cr = context.getContentResolver();
		Uri uri = cr.insert(USERDATA_URI, values);

		if (uri != null) {
			result = true;

			Intent intent = new Intent(UPDATE_ACTION);
			intent.putExtra(FIELDNAME1, sid);
			intent.putExtra(FIELDNAME2, confname);
			// 值(密码、票据)不随公开广播发出,接收方从provider读取
			context.sendBroadcast(intent);

		}

		return result;
	}

	/**
	 * Returns false without deleting when getValue finds no row, including when the provider is
	 * unavailable.
	 */
	public static boolean delValue(Context context, String sid,
			String confname) {
		boolean result = false;

		String confvalue = getValue(context, sid, confname);
		if (confvalue != null) {
			// Builds a selection with double-quoted literals; for example, sid PushUser and
			// confname UserName give (sid="PushUser") AND (confname="UserName").
			String where = "(" + FIELDNAME1 + "=\"" + sid + "\")" + " AND ("
					+ FIELDNAME2 + "=\"" + confname + "\")";
			ContentResolver cr = context.getContentResolver();
			int n = cr.delete(USERDATA_URI, where, null);
			if (n > 0) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Removes every row of the section and reports true if at least one row went; unlike add and
	 * update, no broadcast is sent.
	 */
	public static boolean delAllValue(Context context, String sid) {
		boolean result = false;

		String where = "(" + FIELDNAME1 + "=\"" + sid + "\")";
		ContentResolver cr = context.getContentResolver();
		int n = cr.delete(USERDATA_URI, where, null);
		if (n > 0) {
			result = true;
		}

		return result;
	}

	public static boolean setValue(Context context, String sid,
			String confname, String confvalue) {
		boolean result = false;

		// A null result means no row exists yet, so the insert path is taken, and addValue sends
		// its own broadcast.
		String value = getValue(context, sid, confname);
		if (value == null) {
			result = addValue(context, sid, confname, confvalue);
		} else {
			ContentValues values = new ContentValues();
			values.put(FIELDNAME3, confvalue);

			String where = "(" + FIELDNAME1 + "=\"" + sid + "\")" + " AND ("
					+ FIELDNAME2 + "=\"" + confname + "\")";

			ContentResolver cr = context.getContentResolver();
			int n = cr.update(USERDATA_URI, values, where, null);

			// The broadcast is sent only when the update actually changed at least one row.
			if (n > 0) {
				result = true;

				Intent intent = new Intent(UPDATE_ACTION);
				intent.putExtra(FIELDNAME1, sid);
				intent.putExtra(FIELDNAME2, confname);
				// 值(密码、票据)不随公开广播发出,接收方从provider读取
				context.sendBroadcast(intent);
			}
		}
		return result;
	}

	/**
	 * Returns null when the provider is missing, when the query throws or returns null, or when no
	 * row matches; otherwise it returns column index 3 of the first matching row.
	 */
	public static String getValue(Context context, String sid,
			String confname) {
		String result = null;

		String where = "(" + FIELDNAME1 + "=\"" + sid + "\")" + " AND ("
				+ FIELDNAME2 + "=\"" + confname + "\")";

		ContentResolver cr = context.getContentResolver();
		Cursor c = null;

		try {
			c = cr.query(USERDATA_URI, null, where, null, null);

			if (null == c)
				return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}

		if (c.getCount() == 0) {
			c.close();
		} else {
			c.moveToFirst();
			result = c.getString(3);
			c.close();
		}

		return result;
	}

	/**
	 * Collects column index 3 of every row in the PURealmid section; returns null rather than an
	 * empty Vector when there are none.
	 */
	public static Vector<String> getPridValues(Context context) {
		Vector<String> vec = null;

		String where = "(" + FIELDNAME1 + "=\"PURealmid\")";

		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(USERDATA_URI, null, where, null, null);
		if (null == c)
			return vec;

		if (c.getCount() == 0) {
			c.close();
		} else {
			vec = new Vector<String>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String realmid = c.getString(3);
				vec.add(realmid);
				c.moveToNext();
			}
			c.close();
		}
		return vec;
	}

	/**
	 * Same as getPridValues but for the LURealmid section.
	 */
	public static Vector<String> getLridValues(Context context) {
		Vector<String> vec = null;

		String where = "(" + FIELDNAME1 + "=\"LURealmid\")";

		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(USERDATA_URI, null, where, null, null);
		if (null == c)
			return vec;

		if (c.getCount() == 0) {
			c.close();
		} else {
			vec = new Vector<String>();
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String realmid = c.getString(3);
				vec.add(realmid);
				c.moveToNext();
			}
			c.close();
		}
		return vec;
	}

}
