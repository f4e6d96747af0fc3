// Stand-in: the pay server's pay paths (billing/pay.do, lepay/payment, lepay/accountmanager): the
// account page and the pay request, on the accounts in Accounts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An order is appid, orderid and amount (whole units, deducted from the balance); a lepay order
 * also holds service. pay.do answers Error codes, lepay payment answers ErrorCode PAY-0xxx with a
 * Message.
 */
public class PayServer {

    /** Order numbers already paid. */
    static final Set<String> paid = ConcurrentHashMap.newKeySet();

    static void register(HttpServer http) {
        http.createContext("/lepay/accountmanager", ex -> {
            Accounts.Account a = pageAccount(ex, StandInServer.query(ex.getRequestURI().getRawQuery()));
            if (a != null) {
                StandInServer.send(ex, 200, "text/html", "<html><body><h1>" + a.name
                        + "</h1><p>balance " + a.balance + "</p></body></html>");
            }
        });
        http.createContext("/billing/pay.do", ex -> pay(ex, false));
        http.createContext("/lepay/payment", ex -> pay(ex, true));
    }

    /** The account of the lpsust cookie, or of the lpsust the page's URL carries; 401 when none. */
    private static Accounts.Account pageAccount(HttpExchange ex, Map<String, String> q) throws IOException {
        Accounts.Account a = StandInServer.account(ex);
        if (a == null) {
            a = Accounts.byToken(q.get("lpsust"));
        }
        if (a == null) {
            StandInServer.send(ex, 401, "text/html", "");
        }
        return a;
    }

    private static void pay(HttpExchange ex, boolean lepay) throws IOException {
        Accounts.Account a = StandInServer.account(ex);
        if (a == null) {
            StandInServer.send(ex, 401, "text/xml", "");
            return;
        }
        Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
        String error;
        long amount = -1;
        try {
            amount = Long.parseLong(q.get("amount"));
        } catch (NumberFormatException e) {
            // refused below
        }
        synchronized (a) {
            if (!md5(md5(a.password)).equals(q.get("loginpsw"))) {
                error = lepay ? "PAY-0801:wrong password" : "NOT_EXIST_USER";
            } else if (amount <= 0 || q.get("orderid") == null || q.get("appid") == null
                    || (lepay && q.get("service") == null)) {
                error = lepay ? "PAY-0101:order parameters missing" : "ILLEGAL_ARGUMENT";
            } else if (paid.contains(q.get("appid") + "/" + q.get("orderid"))) {
                error = lepay ? "PAY-0102:order already paid" : "DUPLICATE_OUT_ORDER_NO";
            } else if (amount > a.balance) {
                error = lepay ? "PAY-0201:balance not enough" : "USER_BALANCE_NOT_ENOUGH";
            } else {
                error = null;
                a.balance -= amount;
                paid.add(q.get("appid") + "/" + q.get("orderid"));
            }
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PayResult><Status>" + (error == null ? "T" : "F")
                + "</Status>";
        if (error != null) {
            String[] e = error.split(":");
            xml += lepay ? "<ErrorCode>" + e[0] + "</ErrorCode><Message>" + e[1] + "</Message>" : "<Error>" + e[0] + "</Error>";
        } else if (lepay) {
            xml += "<Message>paid " + amount + ", balance " + a.balance + "</Message>";
        }
        StandInServer.send(ex, 200, "text/xml", xml + "</PayResult>");
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
