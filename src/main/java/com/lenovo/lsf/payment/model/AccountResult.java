/*
 * Holds a balance-query reply. The JSON-string constructor copies sign, charset and the inherited
 * status and res_code. It also turns each element of the account array into an Account_balance.
 * Any JSON error sets error code PAY_9999, status F and res_mes, while fields read before the
 * error keep their values. toString writes the fields back out under different keys, for example
 * account_balance_List instead of account, so its output is not the format the constructor reads.
 */
package com.lenovo.lsf.payment.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * status and error_code come from BasePaymentModel. account_date is never read from JSON here and
 * is set only through its setter.
 */
public class AccountResult extends BasePaymentModel implements Serializable {

    private final static String TAG = "PK_LEPAYMENT";

    private static final long serialVersionUID = -6664051986841533735L;

    private String sign_type; // 签名类型： 表示 sign 使用的签名类型

    private String input_charset; // 字符编码

    private String res_mes; // 验证结果的信息

    private String sign; // 签名

    private String account_date; // 对账时间

    /**
     * Initialised at declaration, so both constructors start with an empty list, never null. The
     * getter returns this same list, so a caller's changes show up here.
     */
    private List<Account_balance> account_balance_List = new ArrayList<Account_balance>();

    public AccountResult() {

    }

    /**
     * Each key is read only when present, so missing keys leave fields null. A non-JSON string, or
     * an account value that is not an array of objects, lands in the catch.
     */
    public AccountResult(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("input_charset")) { // 是否有 input_charset
                this.input_charset = jsonObject.getString("input_charset");
            }

            if (jsonObject.has("sign")) { // 是否有 sign
                this.sign = jsonObject.getString("sign");
            }

            if (jsonObject.has("sign_type")) { // 是否有 sign_type
                this.sign_type = jsonObject.getString("sign_type");
            }

            if (jsonObject.has("status")) { // 是否有 status
                this.setStatus(jsonObject.getString("status"));
            }

            if (jsonObject.has("res_code")) { // 是否有 res_code
                // res_code in the input is stored as the base model's error_code, which toString
                // writes under error_code.
                this.setError_code(jsonObject.getString("res_code"));
            }

            if (jsonObject.has("account")) { // 是否有 account
                JSONArray account_balanceArray = jsonObject.getJSONArray("account");
                // Example: "account":[{"type":"A","balance":1.5}] adds one Account_balance with
                // type A and balance 1.5. An element whose own parsing fails is still added,
                // holding only the fields read before the failure. A non-object element jumps to
                // the catch, and earlier entries are kept.
                for (int i = 0; i < account_balanceArray.length(); i++) {
                    JSONObject jsonArrayObject = account_balanceArray.getJSONObject(i);
                    Account_balance account_balance;
                    account_balance = new Account_balance(jsonArrayObject);
                    account_balance_List.add(account_balance);
                }

            }
        } catch (JSONException e) {
            // Marks the whole result failed even if some fields and entries were already filled,
            // so status F is the signal to check.
            this.setError_code(ErrorCodeResult.PAY_9999);
            this.res_mes = "系统错误";
            this.setStatus("F");
            Log.e(TAG, "json to object AccountResult. json:" + json);
        }
    }

    public String getSign_type() {
        return sign_type;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }

    public String getInput_charset() {
        return input_charset;
    }

    public void setInput_charset(String input_charset) {
        this.input_charset = input_charset;
    }

    public String getAccount_date() {
        return account_date;
    }

    public void setAccount_date(String account_date) {
        this.account_date = account_date;
    }

    public String getRes_mes() {
        return res_mes;
    }

    public void setRes_mes(String res_mes) {
        this.res_mes = res_mes;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Appends with no null or duplicate check.
     */
    public void addAccount_balance(Account_balance account_balance) {
        this.account_balance_List.add(account_balance);
    }

    public List<Account_balance> getAccount_balance_List() {
        return account_balance_List;
    }

    @Override
    public String toString() {
        // Putting a null value leaves that key out of the output. Unlike the base class, which
        // falls back to {}, this returns null if building the JSON throws.
        JSONObject jsonObject = new JSONObject();
        String account = null;
        try {
            jsonObject.put("account_date", this.account_date);
            jsonObject.put("input_charset", this.input_charset);
            jsonObject.put("error_code", this.getError_code());
            jsonObject.put("res_mes", this.res_mes);
            jsonObject.put("sign", this.sign);
            jsonObject.put("sign_type", this.sign_type);
            jsonObject.put("error_code", this.getError_code());
            jsonObject.put("status", this.getStatus());

            JSONArray accountArray = new JSONArray();
            for (int i = 0; i < this.account_balance_List.size(); i++) {
                JSONObject accountObject = new JSONObject();
                Account_balance account_balance = this.account_balance_List.get(i);
                // Writes keys such as account_balance and account_des, not the balance, desc,
                // status and type keys that Account_balance reads.
                accountObject.put("account_balance", account_balance.getAccount_balance());
                accountObject.put("account_des", account_balance.getAccount_des());
                accountObject.put("account_status", account_balance.getAccount_status());
                accountObject.put("account_type", account_balance.getAccount_type());
                accountArray.put(accountObject);
            }
            jsonObject.put("account_balance_List", accountArray);
            account = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return account;
    }

}
