/*
 * Carries only the inherited status and error code. Its JSON constructor and toString behave like
 * BasePaymentModel's setBaseResult and toString. The PAY_ constants are error-code strings, and
 * PAY_9999 is also what the other models' parse-failure branches set.
 */
package com.lenovo.lsf.payment.model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeResult extends BasePaymentModel implements Serializable {

	private final static String TAG = "PK_LEPAYMENT";
	
	private static final long serialVersionUID = 5695405769609309208L;
	
	public final static String PAY_0100 = "PAY_0100";
	
	public final static String PAY_0101 = "PAY_0101";
	
	public final static String PAY_0102 = "PAY_0102";
	
	public final static String PAY_0105 = "PAY_0105";
	
	public final static String PAY_1800 = "PAY_1800";
	
	public final static String PAY_9999 = "PAY_9999";
	
	public ErrorCodeResult() {
		
	}
	
	/**
	 * Both keys are optional. Valid JSON lacking them leaves status and error code null; only
	 * unparsable input falls back to PAY_9999 and F.
	 */
	public ErrorCodeResult(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("res_code")) {
           	this.setError_code(jsonObject.getString("res_code"));
            }
            if (jsonObject.has("status")) {
           	this.setStatus(jsonObject.getString("status"));
            }
        } catch (JSONException e) {
        	this.setError_code(PAY_9999);
        	this.setStatus("F");
        	Log.e(TAG, "json to object ErrorCodeResult. json:" + json);
        }
	}

	@Override
	public String toString() {
		JSONObject jsonObject = new JSONObject();
		String errorCode = "{}";
		try {
			jsonObject.put("error_code", this.getError_code());
			jsonObject.put("status", this.getStatus());
			errorCode = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorCode;
	}
}
