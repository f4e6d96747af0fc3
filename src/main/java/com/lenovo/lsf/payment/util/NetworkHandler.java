/*
 * Sends HTTP GET or POST requests and reports the outcome through a callback. executeHttp runs
 * synchronously: it dispatches to doHttpAction and maps the returned HttpReturn to a listener
 * call. doHttpAction holds a partial wake lock and a fresh AndroidHttpClient for the length of one
 * request, asks for gzip, and decodes the body as UTF-8 with the help of matchIgnoreCase and
 * inputStream2String. getHttpClient separately builds a reusable DefaultHttpClient with fixed
 * timeouts and an http/https scheme registry.
 */
package com.lenovo.lsf.payment.util;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;

import com.lenovo.lsf.payment.CustomSSLSocketFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class NetworkHandler {
    private static final String TAG = "NetworkHandler";

    /**
     * Request types accepted by executeHttp; any other value is not dispatched.
     */
    public static final int HTTP_POST = 1;
    public static final int HTTP_GET = 2;

    /**
     * Http Response
     *
     */
    public interface IHttpResponse {
        /**
         * Called only when the status is 200.
         */
        public void onResult(int code, String body);

        /**
         * Receives "response error!" when no status was obtained, or otherwise the status code as
         * text, such as "404".
         */
        public void onError(String info);
    }

    /**
     * Get St Listener
     *
     */
    public interface getStListener {
        public void onGetStSuccess(String st);

        public void onGetStFailed(String info);
    }

    /**
     * Returns null if any step throws, so callers must check the result before use.
     */
    static public DefaultHttpClient getHttpClient(Context context,
            String userAgent) {
        DefaultHttpClient httpClient = null;
        try {
            HttpParams httpParams = new BasicHttpParams();
            // 20 * 1000 = 20000 ms, applied both to connecting and to waiting for data.
            HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);

            HttpProtocolParams.setUserAgent(httpParams, userAgent);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            CustomSSLSocketFactory ssf=CustomSSLSocketFactory.getSocketFactory();
            ssf.setHostnameVerifier(CustomSSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // The https scheme on port 443 uses CustomSSLSocketFactory with the hostname verifier
            // set on the line above.
            schemeRegistry.register(new Scheme("https", ssf, 443));

            // A thread-safe connection manager lets one returned client be shared between threads.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(
                    httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, httpParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpClient;
    }

    /**
     * Blocks the calling thread until the request finishes, and calls lis on that same thread. For
     * GET, data is ignored and params become query parameters; for POST, params become headers and
     * data becomes the body.
     */
    static public void executeHttp(int request, Context context, String url,
            Map<String, String> params, String data, IHttpResponse lis) {
        HttpReturn ret = null;
        switch (request) {
        case HTTP_POST:
            ret = NetworkHandler.doHttpAction(HTTP_POST, context, url, params,
                    data);
            break;
        case HTTP_GET:
            ret = NetworkHandler.doHttpAction(HTTP_GET, context, url, params,
                    null);
            break;
        default:
            break;
        }

        // -1 is the HttpReturn default and survives only if doHttpAction failed before storing a
        // status code.
        if (ret.code == -1) {
            lis.onError("response error!");
        } else if (ret.code == HttpStatus.SC_OK) {
            lis.onResult(ret.code, ret.body);
        } else {
            lis.onError(Integer.toString(ret.code));
        }
    }

    /**
     * Each call creates its own client and wake lock; the finally block closes and releases both
     * whether or not the request succeeds.
     */
    static private HttpReturn doHttpAction(int requestType, Context context,
            String url, Map<String, String> params, String data) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PK_PAYMENT");
        wl.acquire();
        AndroidHttpClient httpClient = null;
        HttpReturn ret = new HttpReturn();
        try {
            // "PK_PAYMENT" is sent as the user agent.
            httpClient = AndroidHttpClient.newInstance("PK_PAYMENT", context);
            HttpResponse response = null;

            if (HTTP_GET == requestType) {
                StringBuilder temUrl = new StringBuilder();
                temUrl.append(url);
                // Values are URL-encoded but keys are not. For example, {a="x y", b="1"} appends
                // "?a=x+y&b=1", in the map's iteration order.
                if (null != params && !params.isEmpty()) {
                    temUrl.append('?');
                    Set<Entry<String, String>> enties = params.entrySet();
                    Iterator<Entry<String, String>> iter = enties.iterator();
                    while (iter.hasNext()) {
                        Entry<String, String> pairs = iter.next();
                        temUrl.append(pairs.getKey()).append('=').append(
                                URLEncoder.encode(pairs.getValue(), "UTF-8"))
                                .append('&');
                    }
                    // Drops the '&' left after the last pair.
                    temUrl.deleteCharAt(temUrl.length() - 1);
                }
                HttpGet httpget = new HttpGet(temUrl.toString());
                httpget.addHeader("accept-encoding", "gzip");
                Log.i(TAG, "Get request type url: " + url);
                response = httpClient.execute(httpget);
                InputStream is = null;
                // The body is unzipped only when a Content-Encoding header value equals "gzip"
                // exactly, ignoring case.
                if (NetworkHandler.matchIgnoreCase(response
                        .getHeaders("Content-Encoding"), "gzip")) {
                    is = new GZIPInputStream(response.getEntity().getContent());
                } else {
                    is = response.getEntity().getContent();
                }

                // The body is always decoded as UTF-8, whatever charset the response declares.
                String charencoding = "UTF-8";
                String resp = NetworkHandler.inputStream2String(is, charencoding);

                // For GET the status is stored after the body is read, so a failure while reading
                // leaves code -1.
                int code = response.getStatusLine().getStatusCode();
                ret.code = code;
                ret.body = resp;
                Log.i(TAG, "HTTP_GET!!!!");
            } else if (HTTP_POST == requestType) {
                HttpPost httppost = new HttpPost(url);
                // Each map entry becomes a request header here, not a form field.
                if (params != null) {
                    Set<Entry<String, String>> setHeader = params.entrySet();
                    for (Map.Entry<String, String> entry : setHeader) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        httppost.addHeader(key, value);
                        Log.i(TAG, "Post request params key:" + key + " value:"
                                + value);
                    }
                }

                // 请求gzip压缩(只压缩应答,请求体照原样发送)
                httppost.addHeader("accept-encoding", "gzip");
                // 因为是网页放到HTTPENTITY一起发送,就是HTTP的BODY部分.
                if (data != null) {
                    // When data is null the POST goes out with no body.
                    StringEntity reqEntity = new StringEntity(data, "UTF-8");
                    httppost.setEntity(reqEntity);
                }
                response = httpClient.execute(httppost);

                // 等待后台处理完成后,才继续执行后面动作
                int code = response.getStatusLine().getStatusCode();
                // For POST the status is stored before the body is read, so a read failure leaves
                // this code with an empty body.
                ret.code = code;

                InputStream is = null;
                if (NetworkHandler.matchIgnoreCase(response
                        .getHeaders("Content-Encoding"), "gzip")) {
                    is = new GZIPInputStream(response.getEntity().getContent());
                } else {
                    is = response.getEntity().getContent();
                }

                String charencoding = "UTF-8";
                String resp = NetworkHandler.inputStream2String(is, charencoding);
                ret.body = resp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
            if (wl != null) {
                wl.release();
            }
        }

        return ret;
    }

    /**
     * Returns true when any header value equals parameter ignoring case, and false for null
     * arguments. "GZIP" matches "gzip", but "gzip, deflate" does not.
     */
    static public boolean matchIgnoreCase(Header[] headers, String parameter) {
        boolean result = false;
        if (headers == null || parameter == null) {
            return result;
        }
        for (Header h : headers) {
            String value = h.getValue();
            if (parameter.equalsIgnoreCase(value)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads the whole stream in chunks of 4096 chars until read returns -1. The stream is not
     * closed here.
     */
    public static String inputStream2String(InputStream in, String encoding)
            throws Exception {
        Log.i(TAG, "inputStream2String");
        StringBuffer out = new StringBuffer();
        InputStreamReader inread = new InputStreamReader(in, encoding);
        char[] b = new char[4096];
        for (int n; (n = inread.read(b)) != -1;) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }
}
