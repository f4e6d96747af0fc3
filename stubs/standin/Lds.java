// Stand-in: the LDS address server; answers addr/1.0/query with the Address and TTL of a service.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Lds {

    /** sid -> base address; the LDS's registry. */
    public static final Map<String, String> addresses = new ConcurrentHashMap<String, String>();
    public static volatile int ttl = 3600;

    static {
        addresses.put("rpay001", "http://pay.payment.example/");
        addresses.put("uss", "http://uss.account.example/");
    }

    static void register(HttpServer http) {
        http.createContext("/addr/1.0/query", ex -> {
            Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
            String address = addresses.get(q.get("sid"));
            if (address == null || q.get("didt") == null || q.get("did") == null) {
                StandInServer.send(ex, 404, "text/xml", "");
                return;
            }
            StandInServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<ServerInfo><Address>" + address + "</Address><TTL>" + ttl + "</TTL></ServerInfo>");
        });
    }
}
