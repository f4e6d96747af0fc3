// Stand-in: the outside servers the SDK talks to (LDS, pay server, account server, plugin update
// server), one JDK HttpServer on 127.0.0.1:80, one on 127.0.0.1:6898 and the LDS over HTTPS on
// 127.0.0.1:443; stubs/hosts points the SDK's host names here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static HttpServer http;
    private static HttpServer update;
    private static HttpsServer https;

    /** Starts the servers once per process. */
    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        update = HttpServer.create(new InetSocketAddress("127.0.0.1", 6898), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        Lds.register(https);
        ChargeServer.register(http);
        FileServer.register(http);
        UssServer.register(http);
        PayServer.register(http);
        UpdateServer.register(update);
        UnionPayServer.register(http);
        http.setExecutor(Executors.newCachedThreadPool());
        update.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        update.start();
        https.start();
    }

    /** TLS with the key the build made for lds.payment.example, the store the JVM trusts (pom.xml, standin-tls). */
    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // the JDK's TLS sets up its curves on first use: now, before Robolectric puts Conscrypt first
            tls.createSSLEngine();
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The query string's parameters, decoded. */
    public static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<String, String>();
        if (q == null) {
            return m;
        }
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The value of one cookie of the request, or null. */
    public static String cookie(HttpExchange ex, String name) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c == null) {
            return null;
        }
        for (String kv : c.split(";")) {
            kv = kv.trim();
            if (kv.startsWith(name + "=")) {
                return kv.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The account whose token the request's lpsust cookie carries, or null. */
    public static Accounts.Account account(HttpExchange ex) {
        return Accounts.byToken(cookie(ex, "lpsust"));
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    /** Sends all of file, or the one range "bytes=A-B" / "bytes=A-" that the request asks for. */
    public static void sendRange(HttpExchange ex, byte[] file) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = file.length - 1;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            try {
                start = Integer.parseInt(se[0].trim());
                if (se.length > 1 && se[1].trim().length() > 0) {
                    end = Math.min(end, Integer.parseInt(se[1].trim()));
                }
            } catch (NumberFormatException e) {
                start = -1;
            }
            if (start < 0 || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(ex, 416, "text/plain", "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        ex.sendResponseHeaders(code, end - start + 1);
        OutputStream os = ex.getResponseBody();
        try {
            os.write(file, start, end - start + 1);
        } finally {
            os.close();
        }
    }
}
