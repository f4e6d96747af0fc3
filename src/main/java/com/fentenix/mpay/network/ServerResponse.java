/*
 * Parses an update-service answer into public fields, leaving the encrypted values as received for
 * the caller to decrypt.
 */
package com.fentenix.mpay.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新服务的应答; url、urlQuery、fileSize、md5、version 为用 keySeq+1 号密钥加密的值
 */
public final class ServerResponse {
    public int errorCode;
    public int keySeq;
    public String url;
    public String urlQuery;
    public String fileSize;
    public String md5;
    public String version;

    public final void parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Missing keys do not fail: optInt yields 0 and optString yields "", so an empty url means
        // none was sent; input that is not JSON throws JSONException.
        errorCode = o.optInt("errorcode");
        keySeq = o.optInt("seq");
        url = o.optString("url");
        urlQuery = o.optString("urlquery");
        fileSize = o.optString("filesize");
        md5 = o.optString("md5");
        version = o.optString("version");
    }
}
