/*
 * Reads only the errorcode of a server answer.
 */
package com.fentenix.mpay.network;

import org.json.JSONObject;

public final class ResponseParser {
    /** 服务端的 errorcode; 32768 为数据错误 (不是 JSON 应答) */
    public int resultCode;

    public final void parse(String data) {
        try {
            // optInt gives 0 when the key is missing, so a JSON answer without errorcode counts as
            // code 0.
            resultCode = new JSONObject(data).optInt("errorcode");
        } catch (Exception e) {
            resultCode = 32768;
        }
    }
}
