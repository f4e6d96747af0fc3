/*
 * Pays through LsfPayService.pay as a host app would and reads each outcome from an IPayObserver.
 * Each test adds an account with a balance to Accounts and opens the Payment page with a token
 * callback from Host.auth. It then acts in the page through Host.js, and checks the observer's
 * code, the latest toast and the balance. Params with service=pay follow the lepay gateway path,
 * and the other params follow the older path; the same refusal shows different messages on each.
 * setUp closes any service connection an earlier test left open.
 */
package com.lenovo.lsf.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.lenovo.lsf.payment.IAuthenCallback;
import com.lenovo.lsf.payment.IPayObserver;
import com.lenovo.lsf.payment.Payment;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LsfPayServiceTest {

    /**
     * Null means no result yet. payResult may arrive on another thread while outcome() polls,
     * hence the AtomicReference.
     */
    private final AtomicReference<String> result = new AtomicReference<String>();
    private final IPayObserver observer = new IPayObserver.Stub() {
        @Override
        public void payResult(String r) {
            result.set(r);
        }
    };
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.up();
        app = RuntimeEnvironment.getApplication();
        // Closing any earlier connection makes each pay call bind afresh.
        LsfPayService.closeServiceConnection(app);
    }

    @Test
    public void rightPasswordPaysAndReportsOk() throws Exception {
        Accounts.Account acc = Accounts.add("payer1", "secret", 500);
        WebView page = open("appid=demo&orderid=A1&amount=120", Host.auth("payer1", "secret"));
        assertEquals("OK", submit(page, "appid=demo&orderid=A1&amount=120", "secret"));
        // 500 minus 120 leaves 380.
        assertEquals(380, acc.balance);
        assertEquals("确定", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsThePasswordDialogAndTheRetryPays() throws Exception {
        Accounts.Account acc = Accounts.add("payer2", "secret", 500);
        WebView page = open("appid=demo&orderid=A2&amount=100", Host.auth("payer2", "secret"));
        // A wrong password only brings up the dialog. The retry on the next line pays, so the
        // balance goes from 500 to 400, and order A3 never pays.
        assertEquals("用户名或密码错误", passwordDialog(page, "appid=demo&orderid=A2&amount=100"));
        assertEquals("OK", submit(page, "appid=demo&orderid=A2&amount=100", "secret"));
        page = open("service=pay&appid=demo&orderid=A3&amount=100", Host.auth("payer2", "secret"));
        assertEquals("wrong password", passwordDialog(page, "service=pay&appid=demo&orderid=A3&amount=100"));
        assertEquals(400, acc.balance);
    }

    @Test
    public void serviceParamsGoTheLepayWay() throws Exception {
        Accounts.Account acc = Accounts.add("payer3", "secret", 500);
        final WebView page = open("service=pay&appid=demo&orderid=L1&amount=50", Host.auth("payer3", "secret"));
        // Waits until the page's refresh call returns true and the page has loaded the lepay
        // mobilegateway address.
        assertTrue(Host.until(() -> (Boolean) Host.js(page, "refresh")
                && String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/lepay/mobilegateway?")));
        assertEquals("OK", submit(page, "service=pay&appid=demo&orderid=L1&amount=50", "secret"));
        assertEquals("paid 50, balance 450", ShadowToast.getTextOfLatestToast());
        assertEquals(450, acc.balance);
    }

    @Test
    public void nullParamsAndNoNetworkEndInTheirCodes() throws Exception {
        Accounts.add("payer4", "secret", 500);
        // Null params end in ILLEGAL_ARGUMENT without any submit.
        open(null, Host.auth("payer4", "secret"));
        assertEquals("ILLEGAL_ARGUMENT", outcome());
        assertEquals("支付失败：参数不合法", ShadowToast.getTextOfLatestToast());
        // With the network gone, the next payment ends in NETWORK_BREAK.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open("appid=demo&orderid=N1&amount=1", Host.auth("payer4", "secret"));
        assertEquals("NETWORK_BREAK", outcome());
        assertEquals("支付失败：网络连接中断", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountManagerLoadsTheLepayPage() throws Exception {
        Accounts.add("payer5", "secret", 500);
        WebView page = open("accountmanager", Host.auth("payer5", "secret"));
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://pay.payment.example/lepay/accountmanager?lpg_v="));
        // This holds only if Accounts.login returns the same token for this user and realm that
        // the page was given.
        assertTrue(url, url.endsWith("&lpsust=" + Accounts.login("payer5", "secret", "pay.lps.lenovo.com")));
    }

    @Test
    public void refusalsReachTheObserverAndTheToast() throws Exception {
        // A balance of 30 is short of 40 on both paths, so the balance stays 30.
        Accounts.Account acc = Accounts.add("payer6", "secret", 30);
        WebView page = open("appid=demo&orderid=R1&amount=40", Host.auth("payer6", "secret"));
        assertEquals("USER_BALANCE_NOT_ENOUGH", submit(page, "appid=demo&orderid=R1&amount=40", "secret"));
        assertEquals("支付失败：余额不足", ShadowToast.getTextOfLatestToast());
        assertEquals(30, acc.balance);
        page = open("service=pay&appid=demo&orderid=R2&amount=40", Host.auth("payer6", "secret"));
        assertEquals("PAY-0201", submit(page, "service=pay&appid=demo&orderid=R2&amount=40", "secret"));
        assertEquals("balance not enough", ShadowToast.getTextOfLatestToast());
        // A callback that hands back a token the server does not accept makes the submit end in
        // PAY_FAILED.
        page = open("appid=demo&orderid=R3&amount=10", new IAuthenCallback.Stub() {
            @Override
            public String getUstData(String realm, boolean isInfo) {
                return "expired";
            }
        });
        assertEquals("PAY_FAILED", submit(page, "appid=demo&orderid=R3&amount=10", "secret"));
        assertEquals("无法获取帐户信息，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageResultsReachTheObserver() throws Exception {
        Accounts.add("payer7", "secret", 500);
        WebView page = open("appid=demo&orderid=P1&amount=1", Host.auth("payer7", "secret"));
        // A status of T passed to setResult reports OK and toasts the message.
        Host.js(page, "setResult", "<Pay><status>T</status><message>done</message></Pay>");
        assertEquals("OK", outcome());
        assertEquals("done", ShadowToast.getTextOfLatestToast());
        page = open("appid=demo&orderid=P2&amount=1", Host.auth("payer7", "secret"));
        // A status of F passed to setResult2, followed by closing the window, reports PAY_FAILED.
        Host.js(page, "setResult2", "<Pay><status>F</status><message>no</message></Pay>");
        Host.js(page, "closeWindow");
        assertEquals("PAY_FAILED", outcome());
    }

    /** Pays as the host app does; returns the pay page the SDK opened. */
    private WebView open(String params, IAuthenCallback auth) throws Exception {
        // Cleared before each payment so that outcome() waits for this payment's result.
        result.set(null);
        LsfPayService.pay(app, params, observer, auth);
        // Returns the WebView of the Payment activity that pay opened.
        return Host.page(Payment.class);
    }

    private String submit(WebView page, String order, String pwd) throws Exception {
        Host.js(page, "submit", order, pwd);
        return outcome();
    }

    /** What the IPayObserver got. */
    private String outcome() throws Exception {
        assertTrue(Host.until(() -> result.get() != null));
        return result.get();
    }

    /** Submits a wrong password; returns the message of the dialog that asks again. */
    private String passwordDialog(WebView page, String order) throws Exception {
        Host.js(page, "submit", order, "wrong");
        assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.dismiss();
        // No result has reached the observer yet, so a wrong password leaves the payment open for
        // a retry.
        assertNull(result.get());
        return shadowOf(d).getMessage().toString();
    }
}
