/*
 * Helpers for the payment web pages. confirm turns a JSON message into a two-button dialog whose
 * choice answers a WebView JsResult. parserXml fills a bean of a given class from XML through
 * setFields, which sets each public field through its setXxx(String) setter by reflection.
 */
package com.lenovo.lsf.payment.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Xml;
import android.view.KeyEvent;
import android.webkit.JsResult;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PayUtil {

	private final static String TAG = "PK_PAYMENT";

	/**
	 * propertises[0] is the field name and propertises[1] the value. Only public fields from
	 * getFields are matched, a null value is skipped, and a missing setter is only logged.
	 */
	private static void setFields(Object bean, String[] propertises) {
		Field[] fields = bean.getClass().getFields();
		for (Field field : fields) {
			if (field.getName().equals(propertises[0])
					&& propertises[1] != null) {
				try {
					// For example, field "orderId" looks up setOrderId(String).
					Method setMethod = bean.getClass().getMethod(
							"set"
									+ field.getName().substring(0, 1)
											.toUpperCase()
									+ field.getName().substring(1),
							new Class[] { String.class });
					setMethod.invoke(bean, propertises[1]);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Any of the keys title, message, button1 or button2 missing makes getString throw before the
	 * dialog is shown.
	 */
	public static void confirm(Context context, final JsResult result,
			JSONObject msgObject) throws Exception {
		String title = msgObject.getString("title");
		String message = msgObject.getString("message");
		String button1 = msgObject.getString("button1");
		String button2 = msgObject.getString("button2");

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title)
				.setPositiveButton(button1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The positive button reports a confirm to the page.
								result.confirm();
							}
						})
				.setNegativeButton(button2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						}).setMessage(message);
		// Back cancels the JsResult; returning false leaves normal back handling to the dialog.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					result.cancel();
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * An element named after resultClazz's simple name creates the bean; each child element then
	 * sets the field of the same name. The bean is returned at that element's end tag. The result
	 * is null when the element never appears or when parsing fails.
	 */
	public static Object parserXml(Class resultClazz, InputStream inStream) {
		Object resultBean = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				Log.i(TAG, "------------------->" + eventType);
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					Log.i(TAG, "------------------->START_DOCUMENT");
					break;
				case XmlPullParser.START_TAG:
					Log.i(TAG, "------------------->START_TAG");
					String nodeName = parser.getName();
					Log.i(TAG, "nodeName=" + nodeName);
					// For example, for class PayResult, "<PayResult><code>0</code></PayResult>"
					// calls setCode("0").
					if (nodeName.equals(resultClazz.getSimpleName())) {
						resultBean = resultClazz.newInstance();
					}
					if (resultBean != null
							&& !nodeName.equals(resultClazz.getSimpleName())) {
						// nextText reads the child's text and moves to its end tag; a child that
						// holds nested elements makes it throw, which ends parsing with null.
						setFields(resultBean, new String[] { nodeName,
								parser.nextText() });
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(resultClazz.getSimpleName())) {
						return resultBean;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			resultBean = null; // 解析失败不返回半填的结果
		} finally {
			try {
				// The stream is closed on every path, including the early return inside the loop.
				inStream.close();
			} catch (Exception e) {
			}
		}
		return resultBean;
	}
}
