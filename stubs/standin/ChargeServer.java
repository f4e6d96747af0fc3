// Stand-in: the pay server's recharge page (lepay/charge, whose form posts to lepay/charge/confirm)
// and balance query (lepay/queryBalance), on the accounts of Accounts; a missing or wrong lpsust gets 401.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

public class ChargeServer {

    static void register(HttpServer http) {
        // the recharge page: a form carrying the order's query on to charge/confirm
        http.createContext("/lepay/charge", ex -> {
            Accounts.Account a = StandInServer.account(ex);
            if (a == null) {
                refuse(ex);
                return;
            }
            Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
            StringBuilder form = new StringBuilder("<form method=\"post\" action=\"charge/confirm\">");
            for (Map.Entry<String, String> e : q.entrySet()) {
                form.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(e.getValue())).append("\">");
            }
            form.append("<input type=\"submit\"></form><a href=\"javascript:payment.closeWindow()\">x</a>");
            StandInServer.send(ex, 200, "text/html", "<html><body><p>" + a.name + ": " + a.balance
                    + "</p>" + form + "</body></html>");
        });
        // the form's post: credits the amount, then the page closes the window
        http.createContext("/lepay/charge/confirm", ex -> {
            Accounts.Account a = StandInServer.account(ex);
            if (a == null) {
                refuse(ex);
                return;
            }
            Map<String, String> f = StandInServer.query(new String(StandInServer.body(ex), "UTF-8"));
            long amount;
            try {
                amount = Long.parseLong(f.get("amount"));
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (!"POST".equals(ex.getRequestMethod()) || amount <= 0) {
                StandInServer.send(ex, 400, "text/html", "<html><body>ILLEGAL_ARGUMENT</body></html>");
                return;
            }
            long balance;
            synchronized (a) {
                balance = a.balance += amount;
            }
            StandInServer.send(ex, 200, "text/html", "<html><body><p>" + a.name + ": " + balance
                    + "</p><script>payment.closeWindow();</script></body></html>");
        });
        http.createContext("/lepay/queryBalance", ex -> {
            Accounts.Account a = StandInServer.account(ex);
            if (a == null) {
                refuse(ex);
                return;
            }
            StandInServer.send(ex, 200, "application/json", "{\"status\":\"T\",\"res_code\":\"PAY_0000\","
                    + "\"account\":[{\"balance\":" + a.balance + ",\"desc\":\"" + a.name
                    + "\",\"status\":\"T\",\"type\":\"lepay\"}]}");
        });
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void refuse(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"lepay\"");
        StandInServer.send(ex, 401, "text/html", "");
    }
}
