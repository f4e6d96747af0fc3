/*
 * Holds a raw reply body and its Body-Sign header value, and checks them against each other.
 * verifySign parses the body for keySeq, decrypts the header with key index keySeq+1, and requires
 * a fresh digest of the body to equal it. An instance marked by setError always fails.
 */
package com.fentenix.mpay.network;

import android.text.TextUtils;

import com.fentenix.mpay.secmgr.DesProxy;

public final class ResponseData {

    private String content = null;

    private String sign = null;
    
    /**
     * 0 for a normal reply, 32768 after setError.
     */
    private int status=0x00;
    
    public ResponseData(String sign, String content) {
        this.sign = sign;
        this.content = content;
    }

    /**
     * Used for error replies, so sign stays null.
     */
    public ResponseData(String content) {
        this.content = content;
    }

    public final String getContent() {
        return content;
    }

    public final void setError(){
    	status=32768;
    }
    
    public final boolean verifySign() {
        String responseSign = null;
        String compareSign = null;

        if (32768==status){
        	return false;
        }
        try {
            ServerResponse rsp = new ServerResponse();
            rsp.parse(content);
            responseSign = DesProxy.decrypt(sign, rsp.keySeq + 1);
            compareSign = DesProxy.digest(content);

            // An empty digest fails, and any exception while parsing or decrypting also returns
            // false.
            return !TextUtils.isEmpty(compareSign) && compareSign.equals(responseSign);
        } catch (Exception e) {
            return false;
        }
    }
}
