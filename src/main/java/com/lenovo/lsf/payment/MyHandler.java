/*
 * SAX handler that flattens an XML response into a map from element name to its text. It keeps
 * only the text of the innermost open tag and joins text that arrives across several characters()
 * calls. The constructor sets the static VAL_TRUE and TAG_ERROR, choosing "ErrorCode" as the error
 * tag when isLepay is true and "Error" otherwise. Because they are static, the most recently built
 * handler decides their values for every reader.
 */
package com.lenovo.lsf.payment;

import com.lenovo.lsf.payment.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyHandler extends DefaultHandler {
	private static final String TAG = "PK_PAYMENT";
	public static  String VAL_TRUE = null;
	
	public static  String TAG_ERROR = null;
	public static final String TAG_NO = "No";
	public static final String VAL_FALSE = "F";
	public static final String TAG_STATUS = "Status";
	public static final String TAG_URL = "Url";
	private String mCurrentTAG;

	private Map<String, String> data = new HashMap<String, String>();

	
	public MyHandler(boolean isLepay) {
		VAL_TRUE = "T";
		TAG_ERROR = "Error";
		if(isLepay){
			VAL_TRUE = "T";
			TAG_ERROR = "ErrorCode";
		}
	}

	public Map<String, String> getParseData() {
		return data;
	}

	public void startElement(String uri, String localName, String name, Attributes attr) throws SAXException {
		Log.i(TAG, "start-->" + localName);
		mCurrentTAG = localName;
	}

	public void endElement(String uri, String localName, String name) throws SAXException {
		Log.i(TAG, "end-->" + localName);
		mCurrentTAG = null;
	}

	public void characters(char[] ch, int start, int length) {
		String curStr = new String(ch, start, length);
		Log.i(TAG, curStr);
		// characters() may deliver one text node in pieces, so each piece is appended; text from
		// repeated elements with the same name also ends up joined under one key.
		if (data.containsKey(mCurrentTAG)) {
			curStr = data.get(mCurrentTAG) + curStr;
		}
		data.put(mCurrentTAG, curStr);
	}
}
