package com.lenovo.lsf.payment.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Lds;

@RunWith(RobolectricTestRunner.class)
public class PsServerInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences cache = context.getSharedPreferences("ldsCache", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        Host.up();
    }

    @After
    public void tearDown() {
        Lds.addresses.put("rpay001", "http://pay.payment.example/");
    }

    @Test
    public void theAddressIsCachedUntilItsTtlEnds() {
        assertEquals("http://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
        assertEquals("http://lds.payment.example/", cache.getString("lds", null));
        assertEquals("http://pay.payment.example/", cache.getString("rpay001url", null));
        assertEquals(String.valueOf(Lds.ttl), cache.getString("rpay001ttl", null));
        Lds.addresses.put("rpay001", "http://pay2.payment.example/");
        assertEquals("http://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
        expire();
        assertEquals("http://pay2.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
    }

    @Test
    public void anUnreadableAnswerFallsBackToTheCachedAddressAndNoAnswerToTheDefault() {
        PsServerInfo.queryServerUrl(context, "pay");
        expire();
        Lds.addresses.put("rpay001", "<moved/>");
        assertEquals("http://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
        Lds.addresses.remove("rpay001");
        assertEquals("https://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
    }

    /** Moves the cached answer's time back by its TTL. */
    private void expire() {
        long time = Long.parseLong(cache.getString("rpay001time", null));
        cache.edit().putString("rpay001time", String.valueOf(time - Lds.ttl)).commit();
    }
}
