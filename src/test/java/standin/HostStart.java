package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.lenovo.lsf.pay.LsfPayService;
import com.lenovo.lsf.payment.IPayObserver;
import com.lenovo.lsf.payment.Payment;
import com.lenovo.lsf.payment.util.PsServerInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host app under Robolectric with the stand-ins up, runs the job named by
 * -Djob= on the input given by -Dargs= (comma separated), and prints what came back.
 * Run: mvn -B -q test -Dtest=HostStart -Djob=NAME -Dargs=A,B
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        Host.up();
        Application app = RuntimeEnvironment.getApplication();
        String job = System.getProperty("job", "");
        String[] args = System.getProperty("args", "").split(",", -1);
        switch (job) {
            case "pay":
                pay(app, args);
                break;
            case "accountmanager":
                accountManager(app);
                break;
            case "server-url":
                serverUrl(app, args[0]);
                break;
            case "bridge":
                bridge(app, args);
                break;
            default:
                System.out.println("unknown job '" + job + "'");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final AtomicReference<String> payResult = new AtomicReference<String>();

    /** Opens the pay page for params as a host app does (alice, password secret, balance 1000). */
    private static WebView payPage(Application app, String params) throws Exception {
        if (Accounts.get("alice") == null) {
            Accounts.add("alice", "secret", 1000);
        }
        LsfPayService.pay(app, params, new IPayObserver.Stub() {
            @Override
            public void payResult(String r) {
                payResult.set(r);
            }
        }, Host.auth("alice", "secret"));
        return Host.page(Payment.class);
    }

    /** args: amount, the password typed on the page, and "lepay" for params holding service. */
    private static void pay(Application app, String[] args) throws Exception {
        String order = (args.length > 2 && "lepay".equals(args[2]) ? "service=pay&" : "")
                + "appid=demo&orderid=" + System.nanoTime() + "&amount=" + args[0];
        WebView page = payPage(app, order);
        long before = Accounts.get("alice").balance;
        Host.js(page, "submit", order, args[1]);
        Host.until(() -> payResult.get() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("pay " + order + ": " + (payResult.get() != null ? "observer got " + payResult.get()
                + ", toast " + ShadowToast.getTextOfLatestToast() : "the page asks again: " + shadowOf(asked).getMessage())
                + "; balance " + before + " -> " + Accounts.get("alice").balance);
    }

    /** Pay with params "accountmanager": the page loaded, fetched as the WebView would. */
    private static void accountManager(Application app) throws Exception {
        String url = shadowOf(payPage(app, "accountmanager")).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            System.out.println("accountmanager: " + url + " -> " + c.getResponseCode() + " "
                    + (in == null ? "" : new String(in.readAllBytes(), "UTF-8")));
        }
    }

    /** The address of a service (e.g. pay) and the ldsCache it leaves. */
    private static void serverUrl(Application app, String sid) {
        System.out.println("server-url " + sid + ": " + PsServerInfo.queryServerUrl(app, sid)
                + ", ldsCache " + new TreeMap<String, Object>(app.getSharedPreferences("ldsCache", 0).getAll()));
    }

    /** args: a bridge method of the pay page and its string arguments. */
    private static void bridge(Application app, String[] args) throws Exception {
        WebView page = payPage(app, "appid=demo&orderid=" + System.nanoTime() + "&amount=1");
        Object[] rest = Arrays.copyOfRange(args, 1, args.length);
        System.out.println("bridge " + args[0] + Arrays.toString(rest) + ": " + Host.js(page, args[0], rest));
    }
}
