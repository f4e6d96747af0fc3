package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.lsf.payment.Payment;
import com.lenovo.lsf.payment.WebSubmitInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
            case "unionpay":
                unionPay(args);
                break;
            case "trade":
                trade(args);
                break;
            default:
                System.out.println("unknown job '" + job + "'");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String QUERY = "http://pay.payment.example/lepay/queryPayResult?data=";

    /** J7: a pay whose page submits a union pay; args orderId,amount[,back] (back: the user leaves
     *  the plugin unpaid); the finish button of the union-pay dialog asks for the result. */
    private static void unionPay(String[] a) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.add("host", "host-pwd", 0);
        Host.activity(UnionPayPlugin.class, "com.unionpay.upomp.lthj.android.appstock.plugin.test");
        UnionPayPlugin.userPays = a.length < 3 || !"back".equals(a[2]);
        List<String> results = new CopyOnWriteArrayList<String>();
        Activity pay = Host.pay("partner=1&amount=" + a[1], "host", "host-pwd", results);
        ((WebSubmitInterface) Host.page(pay)).submitUnion(URLEncoder.encode("http://pay.payment.example"
                + "/lepay/unionpay?orderId=" + a[0] + "&amount=" + a[1], "utf-8"),
                URLEncoder.encode(QUERY, "utf-8"), "1");
        Host.until(() -> shadowOf(app).peekNextStartedActivity() != null || !results.isEmpty());
        while (Host.launch() != null) {
            // PaymentUnionPay, the plugin, PaymentUnionPay again with the plugin's result
        }
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("unionpay: broadcast " + i.getAction() + " xml "
                    + new String(i.getByteArrayExtra("xml"), "UTF-8"));
        }
        if (results.isEmpty()) {
            ((AlertDialog) shadowOf(pay).getDialogById(7)).getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            Host.until(() -> !results.isEmpty());
            System.out.println("unionpay: finish button asked " + Payment.query_url);
        }
        System.out.println("unionpay: toast '" + ShadowToast.getTextOfLatestToast()
                + "', IPayObserver.payResult " + results);
    }

    /** J8: a pay whose page asks the trade app (stand-in in package com.example.trade) for a trade;
     *  args orderId,amount,balance (the account's balance the trade app pays from). */
    private static void trade(String[] a) throws Exception {
        Accounts.add("host", "host-pwd", Long.parseLong(a[2]));
        Host.service("com.example.trade", "com.lenovo.lsf.trade.tradeservice",
                Robolectric.buildService(TradeService.class).create().get().onBind(new Intent()));
        List<String> results = new CopyOnWriteArrayList<String>();
        Object page = Host.page(Host.pay("partner=2&amount=" + a[1], "host", "host-pwd", results));
        Method trade = page.getClass().getMethod("trade", String.class, String.class, String.class,
                int.class, String.class);
        trade.setAccessible(true);
        trade.invoke(page, "com.example.trade", "apk", "T01", 1, "{\"orderId\":\"" + a[0]
                + "\",\"amount\":" + a[1] + ",\"queryPayResultUrl\":\"" + URLEncoder.encode(QUERY, "utf-8")
                + "\"}");
        Host.until(() -> !results.isEmpty());
        System.out.println("trade: the trade result went to " + Payment.query_url);
        System.out.println("trade: toast '" + ShadowToast.getTextOfLatestToast()
                + "', IPayObserver.payResult " + results + ", balance left " + Accounts.get("host").balance);
    }
}
