/*
 * Feeds an XML string to a namespace-aware SAX parser driving the given MyHandler and returns the
 * map the handler built. Any failure is logged under PK_PAYMENT and gives null.
 */
package com.lenovo.lsf.payment;

import com.lenovo.lsf.payment.util.Log;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * 用MyHandler解析服务器返回的XML
 */
public class MyParser {
	private static final String TAG = "PK_PAYMENT";

	public static Map<String, String> Parse(String xml, MyHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
			return handler.getParseData();
		} catch (Exception e) {
			Log.e(TAG, "Parse:" + e.toString());
			return null;
		}
	}
}
