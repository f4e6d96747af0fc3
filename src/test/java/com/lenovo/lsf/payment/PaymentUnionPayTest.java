/*
 * Tests the union payment path started from a pay or a recharge page. The page bridge's
 * submitUnion starts PaymentUnionPay, which runs the UnionPayPlugin activity and takes back its
 * result, then sends a broadcast and shows a dialog whose positive button ends the flow.
 * UnionPayPlugin.userPays chooses whether the plugin reports the order as paid; it is reset after
 * each test, and the service connection is closed before each test. Results reported to the host
 * are gathered in results.
 */
package com.lenovo.lsf.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.lenovo.lsf.pay.LsfPayService;
import com.lenovo.lsf.payment.link.PaymentLink;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Accounts;
import standin.Host;
import standin.UnionPayPlugin;

@RunWith(RobolectricTestRunner.class)
public class PaymentUnionPayTest {

    /**
     * Passed URL-encoded as the query address. In the recharge test the finish button must make
     * the page load exactly this string.
     */
    private static final String QUERY = "http://pay.payment.example/lepay/queryPayResult?data=";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void up() throws Exception {
        Host.up();
        // One account with a zero balance is created once for the whole class.
        Accounts.add("union", "union-pwd", 0);
    }

    @Before
    public void unbind() {
        LsfPayService.closeServiceConnection(app);
    }

    @After
    public void unpaid() {
        UnionPayPlugin.userPays = false;
    }

    /** The page submits a union pay of the order, as the pay server's page script does; the
     *  activities it starts then run until none is left. */
    private void submitUnion(Activity a, String order, String amount, String flag) throws Exception {
        // UnionPayPlugin is registered under this package name before the submit, so it is in
        // place when the flow reaches the plugin.
        Host.activity(UnionPayPlugin.class, "com.unionpay.upomp.lthj.android.appstock.plugin.test");
        ((WebSubmitInterface) Host.bridge(a)).submitUnion(URLEncoder.encode(
                "http://pay.payment.example/lepay/unionpay?orderId=" + order + "&amount=" + amount, "utf-8"),
                URLEncoder.encode(QUERY, "utf-8"), flag);
        // Either a started activity or a result already reported ends the wait, so a submit that
        // fails at once does not stall here.
        assertTrue(Host.until(() -> shadowOf(app).peekNextStartedActivity() != null || !results.isEmpty()));
        while (Host.launch() != null) {
            // PaymentUnionPay, the plugin, PaymentUnionPay again with the plugin's result
        }
    }

    @Test
    public void unionPayGoesThroughThePluginAndTheFinishButtonReportsTheResult() throws Exception {
        // The same flow runs unpaid and then paid. results is cleared each pass so results.get(0)
        // belongs to that pass, and the order id differs per pass ("U1false", "U1true").
        for (boolean userPays : new boolean[] { false, true }) {
            UnionPayPlugin.userPays = userPays;
            results.clear();
            Activity pay = Host.pay("partner=1&amount=30", "union", "union-pwd", results);
            submitUnion(pay, "U1" + userPays, "30", "1");
            assertEquals(PaymentUnionPay.UnionPayBroadcast,
                    shadowOf(app).getBroadcastIntents().get(0).getAction());
            ((AlertDialog) shadowOf(pay).getDialogById(7)).getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            assertTrue(Host.until(() -> !results.isEmpty()));
            // When the plugin reports a payment the result is "OK"; otherwise it is "PAY_FAILED",
            // even though the finish button was pressed both times.
            assertEquals(userPays ? "OK" : "PAY_FAILED", results.get(0));
        }
    }

    @Test
    public void uperrorShowsItsMessageAndFailsThePay() throws Exception {
        // An amount of 0 fails the pay with "PAY_FAILED", and the toast shows the plugin's "no
        // valid amount" message.
        submitUnion(Host.pay("partner=1&amount=0", "union", "union-pwd", results), "U2", "0", "1");
        assertTrue(Host.until(() -> !results.isEmpty()));
        assertEquals("PAY_FAILED", results.get(0));
        assertEquals("no valid amount", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unionRechargeFinishButtonLoadsTheQueryUrl() throws Exception {
        // Flag "2" instead of "1" marks a recharge. The broadcast then carries the recharge
        // action, and the dialog has id 8 instead of 7.
        LsfPayService.recharge(app, "amount=5", m -> { }, Host.auth("union", "union-pwd"));
        assertTrue(Host.until(() -> shadowOf(app).peekNextStartedActivity() != null));
        Activity recharge = Host.launch();
        ShadowWebView page = shadowOf((WebView) recharge.findViewById(PaymentLink.webview()));
        // The first load must finish before the submit, so that a later load of QUERY is not
        // mistaken for it.
        assertTrue(Host.until(() -> page.getLastLoadedUrl() != null));
        submitUnion(recharge, "R1", "5", "2");
        assertEquals("com.lenovo.leos.payment.recharge.broadcast",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        ((AlertDialog) shadowOf(recharge).getDialogById(8)).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        assertTrue(Host.until(() -> QUERY.equals(page.getLastLoadedUrl())));
    }
}
