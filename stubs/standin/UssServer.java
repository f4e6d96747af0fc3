// Stand-in: the account (USS) server: logins that issue a ticket and ST tokens per realm, logout,
// verification state, password change and the one-key SMS registration, in memory, over the plain
// protocol of PsUserServerToolkitL (GET /uss/<path>; answer "ok <fields>" or "error <code>").
package standin;

import com.sun.net.httpserver.HttpServer;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UssServer {

    /** The numbers the server reads one-key registration SMS on. */
    public static final String NUMBERS = "1069000001,1069000002";
    /** Names of the accounts whose verification is done. */
    public static final Set<String> verified = ConcurrentHashMap.newKeySet();

    private static final String TICKET = "uss.ticket"; // the realm the login ticket is kept under
    private static final Map<String, String> ids = new ConcurrentHashMap<String, String>();
    /** name -> password a one-key registration gave; good besides the account's own */
    private static final Map<String, String> oneKey = new ConcurrentHashMap<String, String>();
    /** registration key -> {password, result once the SMS came} */
    private static final Map<String, String[]> registrations = new ConcurrentHashMap<String, String[]>();
    private static final SecureRandom random = new SecureRandom();

    static void register(HttpServer http) {
        http.createContext("/uss/", ex -> {
            Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
            StandInServer.send(ex, 200, "text/plain", answer(ex.getRequestURI().getPath().substring(5), q));
        });
    }

    private static synchronized String answer(String path, Map<String, String> q) {
        Accounts.Account a = Accounts.byToken(q.get("tgt"));
        if (a != null && !q.get("tgt").equals(a.tokens.get(TICKET))) {
            a = null; // an ST is no ticket
        }
        switch (path) {
            case "login": {
                a = Accounts.get(q.get("user"));
                if (a == null) {
                    return "error 103";
                }
                String pwd = q.get("pwd");
                if (pwd != null && pwd.equals(oneKey.get(a.name))) {
                    pwd = a.password;
                }
                String tgt = Accounts.login(a.name, pwd, TICKET);
                if (tgt == null) {
                    return "error 100";
                }
                String realm = q.get("realm");
                return "ok " + tgt + " " + id(a.name) + (realm == null ? "" : " " + Accounts.login(a.name, pwd, realm));
            }
            case "st":
                return a == null ? "error 120" : q.get("realm") == null ? "error 200"
                        : "ok " + Accounts.login(a.name, a.password, q.get("realm"));
            case "logout":
                if (a == null) {
                    return "error 120";
                }
                Accounts.logout(a);
                return "ok";
            case "verified":
                return a == null ? "error 120" : "ok " + (verified.contains(a.name) ? 1 : 0);
            case "password": {
                String old = q.get("old"), pwd = q.get("new");
                if (a == null) {
                    return "error 120";
                }
                if (old == null || !(old.equals(a.password) || old.equals(oneKey.get(a.name)))) {
                    return "error 100";
                }
                if (pwd == null || pwd.isEmpty()) {
                    return "error 200";
                }
                a.password = pwd;
                oneKey.remove(a.name);
                return "ok";
            }
            case "onekey/key": {
                String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                String pwd = Integer.toString(100000 + random.nextInt(900000));
                registrations.put(key, new String[] { pwd, null });
                return "ok LSF" + key + " " + key + " " + pwd + " " + NUMBERS;
            }
            case "onekey/sms": { // the SMS gateway hands on a message one of NUMBERS received
                String from = q.get("from"), body = q.get("body");
                String[] r = body == null || !body.startsWith("LSF") ? null : registrations.get(body.substring(3));
                if (r == null || from == null || !Arrays.asList(NUMBERS.split(",")).contains(q.get("to"))) {
                    return "error 200";
                }
                if (!from.matches("1\\d{10}")) { // no mobile number: the registration fails
                    r[1] = from + " 0 -2 0";
                    return "ok";
                }
                Accounts.Account phone = Accounts.get(from);
                boolean own = phone != null && !phone.password.equals(oneKey.get(from));
                String status = phone == null ? "0" : "1";
                if (phone == null) {
                    Accounts.add(from, r[0], 0);
                } else if (!own) {
                    phone.password = r[0];
                }
                oneKey.put(from, r[0]);
                r[1] = from + " " + id(from) + " " + status + " " + (own ? "1" : "0");
                return "ok";
            }
            case "onekey/result": {
                String[] r = registrations.get(String.valueOf(q.get("query")));
                return r == null ? "error 200" : r[1] == null ? "error -1" : "ok " + r[1];
            }
            default:
                return "error 200";
        }
    }

    private static String id(String name) {
        return ids.computeIfAbsent(name, n -> String.valueOf(10001 + ids.size()));
    }
}
