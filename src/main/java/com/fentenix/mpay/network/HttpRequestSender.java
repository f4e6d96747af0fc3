/*
 * Sends one POST to the payment server and wraps the reply body and its Body-Sign header in a
 * ResponseData. send chooses the transport by network type: when no network is active or it is not
 * Wi-Fi, it posts through Apache HttpClient. On Wi-Fi it uses an HttpURLConnection built by
 * openConnection and read by openResponseStream and readStream. The connection and the HttpClient
 * response are kept in instance fields so send can read Body-Sign after the body. One instance
 * therefore serves one request at a time, and RequestDispatcher creates a new one per call.
 */
package com.fentenix.mpay.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fentenix.mpay.loader.PayPluginManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class HttpRequestSender {
    /**
     * Static and shared by all instances; send assigns it before openConnection reads it, so
     * openConnection depends on send running first.
     */
    private static String baseUrl;
    
    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    /**
     * What send returns; it stays null when an exception occurs before it is assigned.
     */
    private ResponseData response = null;
    
    private HttpClient httpClient = null;
    private HttpPost httpPost = null;
    private HttpResponse httpResponse = null;
    
    @SuppressWarnings("unchecked")
    public final ResponseData send(String key, String value, Hashtable header) throws IOException {
    	
    	boolean isMobile = isMobileNetwork();
    	baseUrl="http://pay.vendor.example:6898/";
    	String url = baseUrl + key;
        // With the base fixed just above, both checks pass for any key.
        if (url.indexOf("://") == -1) {
            throw new IllegalArgumentException(url + " is not an right http url,no '://'");
        }

        if (!url.startsWith("http")) {
            throw new IllegalArgumentException(url + " is not an right http url,no \"http\"");
        }

        try {
        	String data="";
        	// isMobile is computed once and decides both the transport and where Body-Sign is read
        	// from below, so the two choices always match.
        	if(isMobile){			
    			data=postWithHttpClient(baseUrl + key, value, header);
    		}else{
    			// openConnection writes the body; openResponseStream then reads the status and
    			// throws on anything but 200 or 302, which lands in the catch and makes send
    			// return null.
    			connection = openConnection(key, header, value.getBytes("UTF-8"));
    			InputStream is = openResponseStream(connection);
    			 if (connection == null) return null;
	            data = readStream(is);
    		}
          
            // The body is parsed here only to check resultCode; 32768 returns an unsigned error
            // ResponseData whose verifySign is always false.
            ResponseParser rsp = new ResponseParser();
            rsp.parse(data);

            if (rsp.resultCode == 32768) {//data err  	
                ResponseData errorResponse = new ResponseData(data);
            	errorResponse.setError();
            	return errorResponse;
            }
            String sign="";
            if (isMobile) {
            	// Takes the first Body-Sign header; if it is missing, the empty array throws and
            	// send returns null.
            	sign=httpResponse.getHeaders("Body-Sign")[0].getValue();
    		}else {
    			sign=connection.getHeaderField("Body-Sign");
    		}
           
            response = new ResponseData(sign, data);
        } catch (Exception e) {
            try {
                if (connection != null) connection.disconnect();
            } catch (Exception e1) {
            } finally {
                if (connection != null) connection.disconnect();
                connection = null;
            }
        }
        return response;
    }
  
    /**
     * Accepts only 200 and 302; on any other status, or an I/O error, it closes the stream held in
     * the field before rethrowing.
     */
    private InputStream openResponseStream(HttpURLConnection conn)
	       throws IOException {
	    try {
	           int status = conn.getResponseCode();
	           if (status == HttpURLConnection.HTTP_OK
	                   || status == HttpURLConnection.HTTP_MOVED_TEMP) {
	               inputStream = conn.getInputStream();
	           } else {
	               throw new IOException(
	                       "connecting to the server error occurs,response code = "
	                               + status);
	           }
	       } catch (IOException ex) {
	           try {
	              if (inputStream != null)
	                  inputStream.close();
	              inputStream = null;
	          } catch (Exception t) {
	          }
	           throw ex;
	       }
	       return inputStream;
	   }
    
    /**
     * Joins UTF-8 lines without separators, so "a\nb" becomes "ab"; a null stream or a read error
     * gives null.
     */
    private static String readStream(InputStream is) {
        try {
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line = new String("");
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * No active network counts as mobile, as does any type other than Wi-Fi.
     */
    private static boolean isMobileNetwork() {
	    Context context = PayPluginManager.getInstance().context;
	    ConnectivityManager connectivityManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetInfo == null || activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
	        return true;
	    } else {
	        return false;
	    }
	}
    

    
    /**
     * A first urlList element replaces baseUrl + requestUrl; on a mobile network the connection
     * goes through the system default proxy host and port. Exceptions are printed and swallowed,
     * so the caller may get a partly configured connection or null.
     */
    @SuppressWarnings("unchecked")
    private static HttpURLConnection openConnection(String requestUrl,
	            Hashtable header, byte[] blob, String... urlList) {
	        OutputStream out = null;
	        String url = baseUrl + requestUrl;
	        if (urlList != null && urlList.length > 0) {
	            url = urlList[0];
	        }
	        HttpURLConnection httpConn = null;
	        try {
	        	if (isMobileNetwork()) {
		    		Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
		    		httpConn = (HttpURLConnection) new URL(url).openConnection(p);
				} else {
	        	 httpConn = (HttpURLConnection) new URL(url).openConnection();
				}
	            httpConn.setDoOutput(true);
	            httpConn.setRequestMethod("POST");
	            httpConn.setRequestProperty("Content-Type", "application/octet-stream");
	            httpConn.setConnectTimeout(20000);
	            httpConn.setReadTimeout(20000);
	            // Every entry's value is sent under the name Body-Sign whatever its key, so with
	            // several entries the last one enumerated wins; RequestDispatcher passes a single
	            // entry.
	            if (header != null) {
	            	Enumeration e = header.keys();
	                String key = null;
	                while (e.hasMoreElements()) {
	                    key = (String) e.nextElement();
	                    String value = (String) header.get(key);
	                    httpConn.setRequestProperty("Body-Sign", value);
	                }
	            }
	            // Writing through getOutputStream sends the body; the stream is closed in finally
	            // and the response is left for openResponseStream.
	            if (blob != null) {
	            	httpConn.setRequestProperty("Content-Length", Integer.toString(blob.length));
	                out = httpConn.getOutputStream();
	                out.write(blob, 0, blob.length);
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                if (out != null) {
	                    out.close();
	                }
	            } catch (IOException e) {
	            }
	        }
	        return httpConn;
	    }
    
    /**
     * Unlike the connection path, this one labels the body as JSON. It returns the body only on
     * status 200, otherwise null, which send then parses. It wraps exceptions in RuntimeException,
     * which send catches. It stores httpResponse in the field for the later header read.
     */
    private  String postWithHttpClient(String url,String params, Hashtable header){
		httpPost = new HttpPost(url);
		HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter("charset", "UTF-8");
		HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000); // 连接超时20s
	    HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);// 响应超时20s
	    httpClient = new DefaultHttpClient(httpParams);
		try {
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("charset", "UTF-8");
			httpPost.setEntity(new StringEntity(params, "UTF-8"));
			if (header != null) {
				Enumeration<?> e = header.keys();
	            String key = null;
	            String signValue= null;
	            while (e.hasMoreElements()) {
	                key = (String) e.nextElement();
	                signValue = (String) header.get(key);
	                httpPost.setHeader("Body-Sign", signValue);
	            }
            }
			httpResponse =httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}
    
    
}
