/*
 * Entry point for update-info requests. It gives each InfoRequest a serial, signs its body and
 * posts it through a new HttpRequestSender to the "dyproxy" path. It returns the parsed
 * ServerResponse only when the reply's signature checks out. Every failure, exceptions included,
 * yields null, which checkUpdate reports as error 4.
 */
package com.fentenix.mpay.network;

import android.text.TextUtils;

import com.fentenix.mpay.secmgr.DesProxy;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

public final class RequestDispatcher {

    /**
     * Values run 1..10000: at 10000 the call returns 10000 and leaves 10001, and the next call
     * resets to 1; synchronized so the check and increment happen together.
     */
    private static synchronized int nextSeq() {
    	 if (seq.get() > 10000||seq.get()<=0) seq.set(1);
         return seq.getAndIncrement();
    }
    
    private static AtomicInteger seq = new AtomicInteger(1);

    private static RequestDispatcher instance = new RequestDispatcher();

    public static synchronized RequestDispatcher getInstance() {
        return instance;
    }

    /**
     * Static, so it can be called without getInstance.
     */
    public static ServerResponse send(InfoRequest r){
    	r.setSerial(nextSeq());
        return doRequest("dyproxy", r);
    }

    private static ServerResponse doRequest(String url, BaseRequest req) {
    	
        try {
            HttpRequestSender sender = new HttpRequestSender();
            String requestContent = req.toRequestString();
            Hashtable header = new Hashtable();
            // The digest covers the exact request string sent. An empty digest is replaced by ""
            // because Hashtable rejects null values. It is encrypted with key index seq+1, and the
            // cast means only InfoRequest can pass through here.
            String digest = DesProxy.digest(requestContent);
            
            digest = TextUtils.isEmpty(digest) ? "" : digest;//headers不能为空
            header.put("Body-Sign", DesProxy.encrypt(digest,((InfoRequest)req).seq+1));
            ResponseData data = sender.send(url, requestContent, header);

            if (data == null)
                return null;
            String responseContent = data.getContent();

            ServerResponse rsp = new ServerResponse();
            // Parsed before verification and discarded when the signature fails.
            rsp.parse(responseContent);

            if (data.verifySign()) {
                return rsp;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
