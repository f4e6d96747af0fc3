/*
 * Holds one virtual-account entry of an AccountResult, built from one element of the reply's
 * account array. The JSONObject constructor reads balance, desc, status and type when present. A
 * value of the wrong type is logged and leaves that field and the later ones unset, without
 * failing the caller. status and error_code are inherited but never filled here.
 */
package com.lenovo.lsf.payment.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Account_balance extends BasePaymentModel implements Serializable {

    private static final long serialVersionUID = 3523937257756180693L;

    private String account_type; // 虚拟账户类型

    /**
     * Boxed Double, so a missing balance stays null rather than 0; getDouble also accepts a
     * numeric string such as "2.5".
     */
    private Double account_balance; // 虚拟账户余额

    private String account_status; // 虚拟账户状态

    private String account_des; // 虚拟账户的描述信息

    public Account_balance() {
    }

    public Account_balance(JSONObject jsonObject) {
        super();
        try {
            if (jsonObject.has("balance")) {
                this.account_balance = jsonObject.getDouble("balance");
            }
            if (jsonObject.has("desc")) {
                this.account_des = jsonObject.getString("desc");
            }
            if (jsonObject.has("status")) {
                this.account_status = jsonObject.getString("status");
            }
            if (jsonObject.has("type")) {
                this.account_type = jsonObject.getString("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAccount_type() {
        return account_type;
    }

    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public Double getAccount_balance() {
        return account_balance;
    }

    public void setAccount_balance(Double account_balance) {
        this.account_balance = account_balance;
    }

    public String getAccount_status() {
        return account_status;
    }

    public void setAccount_status(String account_status) {
        this.account_status = account_status;
    }

    public String getAccount_des() {
        return account_des;
    }

    public void setAccount_des(String account_des) {
        this.account_des = account_des;
    }

}
