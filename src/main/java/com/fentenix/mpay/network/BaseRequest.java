/*
 * Base of protocol requests: a subclass sets command and builds its body in toJson, the caller
 * sets the serial, and toRequestString wraps all three into one JSON object.
 */
package com.fentenix.mpay.network;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
    public int command;
    /**
     * Stays 0 until setSerial is called.
     */
    public int serial;

    public abstract JSONObject toJson() throws JSONException;

    public final void setSerial(int serial) {
        this.serial = serial;
    }

    /** 发送的报文: 命令字、流水号与请求内容 */
    public final String toRequestString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("command", command);
        json.put("serial", serial);
        json.put("body", toJson());
        return json.toString();
    }
}
