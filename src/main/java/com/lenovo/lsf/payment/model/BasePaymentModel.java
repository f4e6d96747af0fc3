/*
 * Base for the payment result models, holding the status and error_code pair that every subclass
 * shares. setBaseResult fills them from a JSON string's status and res_code keys, and sets
 * PAY_9999 and status F on malformed JSON. toString writes them back under error_code and status.
 */
package com.lenovo.lsf.payment.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePaymentModel {

    private final static String TAG = "PK_LEPAYMENT";

    private String status;

    private String error_code;

    /**
     * With valid JSON, absent keys leave the current values unchanged, so calling this on a filled
     * object overwrites only what the new JSON carries.
     */
    public void setBaseResult(String baseResult) {
        try {
            JSONObject jsonObject = new JSONObject(baseResult);
            if (jsonObject.has("res_code")) {
                this.setError_code(jsonObject.getString("res_code"));
            }
            if (jsonObject.has("status")) {
                this.setStatus(jsonObject.getString("status"));
            }
        } catch (JSONException e) {
            this.setError_code(ErrorCodeResult.PAY_9999);
            this.setStatus("F");
            Log.e(TAG, "json to object BasePaymentModel. json:" + baseResult);
        }

    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        // Starts as {} so that a failed build still returns valid JSON.
        String baseResult = "{}";
        try {
            jsonObject.put("error_code", this.getError_code());
            jsonObject.put("status", this.getStatus());
            baseResult = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseResult;
    }
}
