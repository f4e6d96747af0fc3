// Stand-in: the vendor's plugin update server (dyproxy on pay.vendor.example:6898). It checks the
// request's Body-Sign, answers with the plugin zip's address, size, MD5 and version encrypted and
// signed with the DesProxy key scheme, and serves that zip (the build's target/plugin/plugin.zip,
// holding main.jar of the stand-in PayProxy) with byte ranges.
package standin;

import com.fentenix.mpay.secmgr.DesProxy;
import com.fentenix.mpay.secmgr.EncryptKeyManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

public class UpdateServer {

    public static final File ZIP = new File("target/plugin/plugin.zip");
    public static volatile String platformId = "fentenix";
    public static volatile String version = "2.0";
    /** Host-made faults for the start: "sign" signs other content than it answers, "md5" serves other bytes. */
    public static volatile String fault = "";

    static void register(HttpServer http) {
        http.createContext("/dyproxy", ex -> {
            String body = new String(StandInServer.body(ex), "UTF-8");
            String sign = ex.getRequestHeaders().getFirst("Body-Sign");
            JSONObject req;
            try {
                req = new JSONObject(body).getJSONObject("body");
            } catch (Exception e) {
                StandInServer.send(ex, 400, "application/json", "");
                return;
            }
            if (sign == null || !DesProxy.digest(body).equals(DesProxy.decrypt(sign, req.optInt("seq") + 1))) {
                StandInServer.send(ex, 403, "application/json", "");
                return;
            }
            int k = EncryptKeyManager.randomKeySeq();
            JSONObject rsp = new JSONObject();
            try {
                rsp.put("errorcode", 0).put("seq", k);
                if (platformId.equals(req.optString("platformid")) && !version.equals(req.optString("version"))) {
                    String url = "http://pay.vendor.example:6898/plugin/" + platformId + "_" + version + "_" + req.optInt("type") + ".zip";
                    rsp.put("url", DesProxy.encrypt(url, k + 1)).put("urlquery", DesProxy.encrypt(url, k + 1))
                            .put("filesize", DesProxy.encrypt("" + ZIP.length(), k + 1))
                            .put("md5", DesProxy.encrypt(EncryptKeyManager.getFileMd5(ZIP), k + 1))
                            .put("version", DesProxy.encrypt(version, k + 1));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String content = rsp.toString();
            String signed = "sign".equals(fault) ? content + " " : content;
            ex.getResponseHeaders().set("Body-Sign", DesProxy.encrypt(DesProxy.digest(signed), k + 1));
            StandInServer.send(ex, 200, "application/json", content);
        });
        http.createContext("/plugin/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/plugin/".length());
            if (!name.startsWith(platformId + "_" + version + "_") || !name.endsWith(".zip")) {
                StandInServer.send(ex, 404, "application/zip", "");
                return;
            }
            byte[] zip = Files.readAllBytes(ZIP.toPath());
            if ("md5".equals(fault)) {
                zip[zip.length / 2] ^= 1;
            }
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            StandInServer.sendRange(ex, zip);
        });
    }
}
