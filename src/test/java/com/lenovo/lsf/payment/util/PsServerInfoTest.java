/*
 * Tests PsServerInfo.queryServerUrl for the "pay" service, which looks the address up and caches
 * the answer in the "ldsCache" preferences under "lds", "rpay001url", "rpay001ttl" and
 * "rpay001time". A cached address is reused until its stored time plus its TTL has passed, and
 * expire() moves that time back to force a new lookup. Lds.addresses decides what the lookup
 * answers, and tearDown restores the "rpay001" entry for the tests that follow.
 */
package com.lenovo.lsf.payment.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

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
        // The first call fills the cache with the lookup base, the address, and the TTL stored as
        // a string.
        assertEquals("http://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
        assertEquals("https://lds.payment.example/", cache.getString("lds", null));
        assertEquals("http://pay.payment.example/", cache.getString("rpay001url", null));
        assertEquals(String.valueOf(Lds.ttl), cache.getString("rpay001ttl", null));
        // A changed lookup answer is not seen while the cached entry is still within its TTL.
        Lds.addresses.put("rpay001", "http://pay2.payment.example/");
        assertEquals("http://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
        expire();
        assertEquals("http://pay2.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
    }

    @Test
    public void anUnreadableAnswerFallsBackToTheCachedAddressAndNoAnswerToTheDefault() {
        PsServerInfo.queryServerUrl(context, "pay");
        expire();
        // Once the entry has expired, an unreadable answer falls back to the cached address. With
        // no answer at all, the result is a default that differs from the cached address in its
        // scheme.
        Lds.addresses.put("rpay001", "<moved/>");
        assertEquals("http://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
        Lds.addresses.remove("rpay001");
        assertEquals("https://pay.payment.example/", PsServerInfo.queryServerUrl(context, "pay"));
    }

    @Test
    public void onlyAnAddressToolSignedLikeThisAppSetsTheLds() throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The tool package's lds.cfg is read only when its signature matches this app's. With
        // "0c0d" against "0a0b" the lookup base stays as before. After the signatures match, the
        // file's content becomes the cached "lds".
        pm.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
        PackageInfo tool = new PackageInfo();
        tool.packageName = "com.lenovo.pay.ChangeServerAddress";
        tool.signatures = new Signature[] { new Signature("0c0d") };
        tool.applicationInfo = new ApplicationInfo();
        tool.applicationInfo.packageName = tool.packageName;
        tool.applicationInfo.dataDir = context.getDir("tool", Context.MODE_PRIVATE).getPath();
        pm.installPackage(tool);
        File cfg = new File(tool.applicationInfo.dataDir, "files/lds.cfg");
        cfg.getParentFile().mkdirs();
        Files.write(cfg.toPath(), "http://pay.payment.example/".getBytes("UTF-8"));
        PsServerInfo.queryServerUrl(context, "pay");
        assertEquals("https://lds.payment.example/", cache.getString("lds", null));
        pm.getInternalMutablePackageInfo(tool.packageName).signatures = new Signature[] { new Signature("0a0b") };
        PsServerInfo.queryServerUrl(context, "pay");
        assertEquals("http://pay.payment.example/", cache.getString("lds", null));
    }

    /** Moves the cached answer's time back by its TTL. */
    private void expire() {
        // The time is stored as a string, so it is parsed, has Lds.ttl subtracted, and is written
        // back. A stored time T becomes T - ttl, which puts the entry at the end of its TTL.
        long time = Long.parseLong(cache.getString("rpay001time", null));
        cache.edit().putString("rpay001time", String.valueOf(time - Lds.ttl)).commit();
    }
}
