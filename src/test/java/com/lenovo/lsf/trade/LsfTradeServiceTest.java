/*
 * Drives the trade path end to end under Robolectric. A TradeService binder is registered for the
 * trade action in another package. A trade is then started either from the pay page's bridge or
 * straight through LsfTradeService.trade. The result codes the observers send back are collected
 * in results and awaited with Host.until. LsfTradeService keeps its binding and retry budget in
 * static state, so unbound resets both, along with the pay service connection, before each test;
 * one test's binding or spent retries then cannot carry into the next.
 */
package com.lenovo.lsf.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.webkit.WebView;

import com.lenovo.lsf.pay.LsfPayService;
import com.lenovo.lsf.payment.RechargeActivity;
import com.lenovo.lsf.payment.link.PaymentLink;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Accounts;
import standin.Host;
import standin.TradeService;

@RunWith(RobolectricTestRunner.class)
public class LsfTradeServiceTest {

    /**
     * The action the SDK binds the trade service with; tradeApp and declareActionUnbindable must
     * use this same string for the binding to succeed or fail.
     */
    private static final String ACTION = "com.lenovo.lsf.trade.tradeservice";
    private static final String APP = "com.example.trade";
    private static final String QUERY = "http://pay.payment.example/lepay/queryPayResult?data=";
    /**
     * Filled from observer callbacks that may arrive off the test thread, so a
     * CopyOnWriteArrayList lets until read it while they add; JUnit makes a new instance per test,
     * so it starts empty each time.
     */
    private final List<String> results = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void up() throws Exception {
        Host.up();
        // Balance 100 is set once for the whole class; the pay-page trade test expects 100 - 40 =
        // 60 after its order of 40.
        Accounts.add("trader", "trader-pwd", 100);
    }

    @Before
    public void unbound() throws Exception {
        // mTradeService is static, so it is cleared by reflection so that a binder cached by an
        // earlier test cannot carry over into this one.
        Field bound = LsfTradeService.class.getDeclaredField("mTradeService");
        bound.setAccessible(true);
        bound.set(null, null);
        // Restores the retry budget the dead-binder test spends, so that test sees exactly
        // max_retry_conn transactions.
        LsfTradeService.setRetryConnTimes(LsfTradeService.max_retry_conn);
        LsfPayService.closeServiceConnection(RuntimeEnvironment.getApplication());
    }

    private static void tradeApp() {
        Host.service(APP, ACTION, Robolectric.buildService(TradeService.class).create().get()
                .onBind(new Intent(ACTION)));
    }

    @Test
    public void tradeReachesTheTradeAppAndItsResultTheQuery() throws Exception {
        tradeApp();
        Activity pay = Host.pay("partner=2&amount=40", "trader", "trader-pwd", results);
        Object page = Host.bridge(pay);
        // The bridge is only known as an Object, so trade is found by reflection with its exact
        // parameter types; setAccessible avoids IllegalAccessException should the bridge class not
        // be public.
        Method trade = page.getClass().getMethod("trade", String.class, String.class, String.class,
                int.class, String.class);
        trade.setAccessible(true);
        trade.invoke(page, APP, "apk", "T01", 1, "{\"orderId\":\"T1\",\"amount\":40,"
                + "\"queryPayResultUrl\":\"" + URLEncoder.encode(QUERY, "utf-8") + "\"}");
        // Here results holds what Host.pay's IPayObserver received, not an ITradeObserver code,
        // because this list was handed to Host.pay.
        assertTrue(Host.until(() -> !results.isEmpty()));
        assertEquals("OK", results.get(0));
        assertEquals(60, Accounts.get("trader").balance);
    }

    /** The recharge page's trade result comes on the observer's thread (here SCU-0002, offline). */
    @Test
    public void aRechargePagesTradeResultShowsOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable(ACTION);
        LsfPayService.recharge(app, "order=T4", r -> { }, Host.auth("trader", "trader-pwd"));
        WebView page = Host.page(RechargeActivity.class);
        // Set after the page exists and before the trade call, so only the trade's handling runs
        // with no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.js(page, "trade", APP, "apk", "T01", 1, "{\"queryPayResultUrl\":\"" + URLEncoder.encode(QUERY, "utf-8") + "\"}");
        String offline = app.getString(PaymentLink.RECHARGE_NETWORK_BREAK());
        assertTrue(Host.until(() -> offline.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** LsfTradeService.trade straight from the host, the observer's result codes in results. */
    private void trade(String tradeData) throws Exception {
        LsfTradeService.trade(RuntimeEnvironment.getApplication(), APP, "apk", "T01", 1, tradeData,
                new ITradeObserver.Stub() {
                    @Override
                    public void tradeResult(String trade_type, String resultString) {
                        // Only the result string is kept and trade_type is ignored, so callers
                        // compare codes such as SCU-0002 against results.get(0).
                        results.add(resultString);
                    }
                }, Host.auth("trader", "trader-pwd"));
        assertTrue(Host.until(() -> !results.isEmpty()));
    }

    @Test
    public void noTradeServiceGivesScu0002() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(ACTION);
        trade("{\"orderId\":\"T2\",\"amount\":1}");
        assertEquals("SCU-0002", results.get(0));
    }

    @Test
    public void aFailingCallGivesScu0003() throws Exception {
        tradeApp();
        trade("not json");
        assertEquals("SCU-0003", results.get(0));
    }

    @Test
    public void aDeadBinderIsRetriedAsCountedThenGivesScu0003() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // Every transaction counts itself and then throws DeadObjectException, so calls ends up
        // equal to the number of attempts made before SCU-0003 is reported.
        Host.service(APP, ACTION, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws DeadObjectException {
                calls.incrementAndGet();
                throw new DeadObjectException();
            }
        });
        trade("{\"orderId\":\"T3\",\"amount\":1}");
        assertEquals("SCU-0003", results.get(0));
        assertEquals(LsfTradeService.max_retry_conn, calls.get());
    }
}
