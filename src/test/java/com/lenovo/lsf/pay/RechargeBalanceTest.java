/*
 * Tests drive the recharge and balance calls of LsfPayService the way a host app makes them, then
 * check the dispatch underneath. The balance helper calls queryBalance with a Got observer and
 * returns the one AccountResult delivered. The recharge helper calls recharge, takes the
 * RechargeActivity that call starts, and checks that its page URL is built from PAY, the given
 * parameters and an lpg_v suffix. Accounts and their balances are set with Accounts.add before
 * each call, and the service connection is closed before every test. Lds.addresses maps "rpay001"
 * to PAY, and a test that changes the entry restores it in a finally block.
 */
package com.lenovo.lsf.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.lenovo.lsf.payment.IAuthenCallback;
import com.lenovo.lsf.payment.ILepayObserver;
import com.lenovo.lsf.payment.ILepayRPCObserver;
import com.lenovo.lsf.payment.RechargeActivity;
import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.AccountResult;
import com.lenovo.lsf.payment.model.BasePaymentModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.Accounts;
import standin.Host;
import standin.Lds;

/** J3 recharge and J4 balance as a host app calls them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RechargeBalanceTest {
    /**
     * Both the expected charge URL and the confirm post are built from this base. It must equal
     * what Lds.addresses holds for "rpay001", which is why the network-error test puts that value
     * back.
     */
    private static final String PAY = "http://pay.payment.example/";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects every result delivered to the observer, in order. A CopyOnWriteArrayList lets
     * Host.until poll size() while results are still being added.
     */
    static class Got implements ILepayObserver {
        final List<BasePaymentModel> results = new CopyOnWriteArrayList<BasePaymentModel>();

        public void getResult(BasePaymentModel m) {
            results.add(m);
        }
    }

    @BeforeClass
    public static void up() throws Exception {
        Host.up();
    }

    @Before
    public void unbind() {
        LsfPayService.closeServiceConnection(app); // the binding of a test before is gone with its app
    }

    /**
     * Answers every getUstData call with t, whatever the realm or isInfo flag. This lets tests
     * hand in a null, blank or forged token without a real login.
     */
    private static IAuthenCallback token(final String t) {
        return new IAuthenCallback.Stub() {
            public String getUstData(String realm, boolean isInfo) {
                return t;
            }
        };
    }

    /**
     * The query always carries "account_type=lepay". Exactly one result must arrive: the until
     * condition is size() == 1, and the single result is cast to AccountResult.
     */
    private AccountResult balance(IAuthenCallback auth) throws Exception {
        Got got = new Got();
        LsfPayService.queryBalance(app, "account_type=lepay", got, auth);
        assertTrue(Host.until(() -> got.results.size() == 1));
        return (AccountResult) got.results.get(0);
    }

    private ActivityController<RechargeActivity> recharge(String params, IAuthenCallback auth, Got got) throws Exception {
        LsfPayService.recharge(app, params, got, auth);
        ActivityController<RechargeActivity> page = Host.started(RechargeActivity.class);
        String url = PAY + "lepay/charge?" + params + "&lpg_v=4.0.0.1";
        assertEquals(url, page.getIntent().getDataString());
        // The intent data is not enough on its own. The WebView must have loaded the same URL
        // before the helper returns, so later cookie, browse and JS checks act on the loaded page.
        assertTrue(Host.until(() -> url.equals(shadowOf(web(page)).getLastLoadedUrl())));
        return page;
    }

    private static WebView web(ActivityController<RechargeActivity> page) {
        return page.get().findViewById(PaymentLink.webview());
    }

    @Test
    public void rechargeCreditsThroughThePageAndReportsWhenClosed() throws Exception {
        // The account starts at 10, so the recharge of 25 should leave 35, as checked at the end.
        Accounts.add("rc1", "pw", 10);
        Got got = new Got();
        ActivityController<RechargeActivity> page = recharge("order=r1&amount=25", Host.auth("rc1", "pw"), got);
        String url = shadowOf(web(page)).getLastLoadedUrl();
        // The cookie set for the page URL must be exactly "lpsust=" followed by the token
        // Accounts.login returns for rc1.
        assertEquals("lpsust=" + Accounts.login("rc1", "pw", "pay.lps.lenovo.com"), CookieManager.getInstance().getCookie(url));

        // The charge page must contain a form posting to charge/confirm. Posting the same order
        // and amount must answer with a call to payment.closeWindow(), which the test then makes
        // itself through the page bridge.
        assertTrue(Host.browse(url, null).contains("action=\"charge/confirm\""));
        assertTrue(Host.browse(PAY + "lepay/charge/confirm", "order=r1&amount=25").contains("payment.closeWindow()"));
        Host.js(web(page), "closeWindow");
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        // The result reaches the observer once the page is finished and destroyed, and for a
        // recharge it is null rather than a model.
        assertTrue(Host.until(() -> got.results.size() == 1));
        assertNull(got.results.get(0));
        // 10 + 25 = 35, read back through a real balance query for the same account.
        assertEquals(35.0, balance(Host.auth("rc1", "pw")).getAccount_balance_List().get(0).getAccount_balance(), 0);
    }

    @Test
    public void aLinkOffThePayServerOpensInTheBrowser() throws Exception {
        Accounts.add("rc4", "pw", 1);
        ActivityController<RechargeActivity> page = recharge("order=r4", Host.auth("rc4", "pw"), new Got());
        String out = "http://www.example.com/help";
        // An address off the pay server is not loaded in the WebView. Instead, an activity is
        // started whose data is that address.
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), out);
        assertNotEquals(out, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(out, shadowOf(app).getNextStartedActivity().getDataString());
        page.pause().stop().destroy();
    }

    @Test
    public void balanceAnswersOnANetworkError() throws Exception {
        Accounts.add("bal3", "pw", 5);
        // With "rpay001" pointing at an address that does not answer, the balance query still
        // delivers one result, with status "F".
        Lds.addresses.put("rpay001", "http://down.payment.example/");
        try {
            assertEquals("F", balance(Host.auth("bal3", "pw")).getStatus());
        } finally {
            Lds.addresses.put("rpay001", PAY);
        }
    }

    @Test
    public void balanceIsTheAccountsOwn() throws Exception {
        // Two accounts with different balances show that each token's query returns its own
        // account's figure, not the other one's.
        Accounts.add("bal1", "pw", 120);
        Accounts.add("bal2", "pw", 7);
        AccountResult one = balance(Host.auth("bal1", "pw"));
        AccountResult two = balance(Host.auth("bal2", "pw"));
        assertEquals("T", one.getStatus());
        assertEquals(120.0, one.getAccount_balance_List().get(0).getAccount_balance(), 0);
        assertEquals(7.0, two.getAccount_balance_List().get(0).getAccount_balance(), 0);
    }

    @Test
    public void rechargePageRefusedOrClosedByItsButton() throws Exception {
        Got got = new Got();
        // A forged token still opens the page, but the pay server answers it with 401.
        ActivityController<RechargeActivity> page = recharge("order=r2", token("forged"), got);
        assertTrue(Host.browse(shadowOf(web(page)).getLastLoadedUrl(), null).startsWith("401 "));
        // The auth request from the WebView makes the activity finish with result code 401. The
        // result is read only after the main looper has run its pending work.
        shadowOf(web(page)).getWebViewClient().onReceivedHttpAuthRequest(web(page), new HttpAuthHandler(), "pay.payment.example", "lepay");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, shadowOf(page.get()).getResultCode());
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();

        Accounts.add("rc2", "pw", 1);
        page = recharge("order=r3", Host.auth("rc2", "pw"), got);
        // The cancel image closes the page with result code 100. Like the refused page before it,
        // it reports a null result, so the shared Got ends up holding two nulls.
        page.get().findViewById(PaymentLink.cancle_image()).performClick();
        assertEquals(100, shadowOf(page.get()).getResultCode());
        page.pause().stop().destroy();
        assertTrue(Host.until(() -> got.results.size() == 2));
        assertEquals(Arrays.asList(null, null), got.results);
    }

    @Test
    public void balanceWithoutTokenOrWithAWrongOne() throws Exception {
        // A null token, a blank one and the literal text "null" are all treated as missing. Each
        // gives status "F" with error code "lpsust is null".
        for (String t : new String[] {null, " ", "null"}) {
            AccountResult r = balance(token(t));
            assertEquals("F", r.getStatus());
            assertEquals("lpsust is null", r.getError_code());
        }
        Got got = new Got();
        // Cleared first, so the later assertion can only see a message set by this query.
        RechargeActivity.alertMessage = null;
        // A forged token passes the local check, so the server's 401 is what fails the call.
        // PAY_FAILURE_401 is logged under PK_PAYMENT, alertMessage becomes the NO_ACCOUNT_INFO
        // text, and the observer gets nothing.
        LsfPayService.queryBalance(app, "", got, token("forged"));
        assertTrue(Host.until(() -> ShadowLog.getLogsForTag("PK_PAYMENT").stream().anyMatch(l -> "PAY_FAILURE_401".equals(l.msg))));
        assertEquals(app.getString(PaymentLink.NO_ACCOUNT_INFO()), RechargeActivity.alertMessage);
        assertTrue(got.results.isEmpty());
    }

    @Test
    public void dispatcherHandsEachBusinessCodeToItsObserver() throws Exception {
        Got recharge = new Got();
        Got balance = new Got();
        // contexts maps business codes to observers. Code "2" with a balance JSON reaches balance
        // as an AccountResult of 3.0. Code "1" with an empty body reaches recharge as null. Code
        // "3" has no entry, and neither list receives anything.
        LsfPayService.contexts.put("1", recharge);
        LsfPayService.contexts.put("2", balance);
        ILepayRPCObserver rpc = LsfPayService.getILepayRPCObserverimpl();
        rpc.getResult("2", "{\"status\":\"T\",\"account\":[{\"balance\":3}]}");
        rpc.getResult("1", "");
        rpc.getResult("3", "{}");
        assertEquals(Arrays.asList((BasePaymentModel) null), recharge.results);
        assertEquals(1, balance.results.size());
        assertEquals(3.0, ((AccountResult) balance.results.get(0)).getAccount_balance_List().get(0).getAccount_balance(), 0);
    }
}
