// Stand-in: the pay server's union-pay paths: lepay/unionpay opens a union-pay order for the account
// of the lpsust cookie and answers the plugin's XML data (or "uperror,<message>"); lepay/queryPayResult
// answers, as the XML MyHandler reads, whether the order named in the appended data was paid.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnionPayServer {

    static class Order {
        final Accounts.Account account;
        final long amount;
        volatile boolean paid;

        Order(Accounts.Account account, long amount) {
            this.account = account;
            this.amount = amount;
        }
    }

    private static final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    private static final Pattern ORDER_ID = Pattern.compile("<OrderId>([\\w-]+)</OrderId>");

    /** The order id in the plugin's data or a trade result, or null. */
    public static String orderId(String data) {
        Matcher m = ORDER_ID.matcher(data == null ? "" : data);
        return m.find() ? m.group(1) : null;
    }

    /** The card acquirer's notice: the union-pay plugin paid the order; false when it isn't open. */
    public static boolean cardPaid(String orderId) {
        Order o = orderId == null ? null : orders.get(orderId);
        if (o == null || o.paid) {
            return false;
        }
        o.paid = true;
        return true;
    }

    /** The trade app pays a new order from the account's balance; false when refused. */
    public static synchronized boolean balancePaid(String orderId, Accounts.Account a, long amount) {
        if (a == null || orderId == null || amount <= 0 || a.balance < amount
                || orders.containsKey(orderId)) {
            return false;
        }
        a.balance -= amount;
        Order o = new Order(a, amount);
        o.paid = true;
        orders.put(orderId, o);
        return true;
    }

    static void register(HttpServer http) {
        http.createContext("/lepay/unionpay", ex -> {
            Accounts.Account a = StandInServer.account(ex);
            if (a == null) {
                StandInServer.send(ex, 401, "text/plain", "");
                return;
            }
            Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
            String id = q.get("orderId");
            long amount;
            try {
                amount = Long.parseLong(q.get("amount"));
            } catch (NumberFormatException e) {
                amount = 0;
            }
            String error = id == null || !id.matches("[\\w-]+") ? "no valid orderId"
                    : amount <= 0 ? "no valid amount"
                    : orders.putIfAbsent(id, new Order(a, amount)) != null ? "order " + id + " exists"
                    : null;
            StandInServer.send(ex, 200, "text/plain", error != null ? "uperror," + error
                    : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UnionPay><OrderId>" + id
                            + "</OrderId><Amount>" + amount + "</Amount></UnionPay>");
        });
        http.createContext("/lepay/queryPayResult", ex -> {
            Accounts.Account a = StandInServer.account(ex);
            if (a == null) {
                StandInServer.send(ex, 401, "text/xml", "");
                return;
            }
            String id = orderId(StandInServer.query(ex.getRequestURI().getRawQuery()).get("data"));
            Order o = id == null ? null : orders.get(id);
            String body = o == null || o.account != a
                    ? "<Status>F</Status><Error>TRADE_NOT_EXIST</Error><Message>no order " + id + "</Message>"
                    : !o.paid ? "<Status>F</Status><Error>PAY_FAILED</Error><Message>order " + id
                            + " not paid</Message>"
                    : "<Status>T</Status><Message>order " + id + " paid, " + o.amount + "</Message>";
            StandInServer.send(ex, 200, "text/xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result>" + body + "</Result>");
        });
    }
}
