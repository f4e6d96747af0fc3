package com.lenovo.lsf.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lenovo.lsf.download.oper.DownLoadTask;
import com.lenovo.lsf.download.oper.FileOper;
import com.lenovo.lsf.pay.LsfPayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import standin.Accounts;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
    static final String APK = "http://pay.payment.example/static/payplugin.apk";
    Application app;
    Payment payment;
    WebView web;

    @Before
    public void up() throws Exception {
        Host.up();
        Host.storage(64, 64);
        app = RuntimeEnvironment.getApplication();
        FileOper.fileOper = null;
        FileOper.mContext = null;
        DownLoadTask.downloadTaskInfo = null;
        Accounts.add("host6", "pw6", 100);
        LsfPayService.closeServiceConnection(app);
        LsfPayService.pay(app, "amount=1", new IPayObserver.Stub() {
            public void payResult(String r) {
            }
        }, Host.auth("host6", "pw6"));
        final Intent[] started = new Intent[1];
        assertTrue(Host.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        payment = Robolectric.buildActivity(Payment.class, started[0]).setup().get();
        web = (WebView) ((ViewGroup) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    WebSubmitInterface page() {
        return (WebSubmitInterface) shadowOf(web).getJavascriptInterface("payment");
    }

    @Test
    public void needUpdateDownloadsWholeAndInstalls() throws Exception {
        page().getPaymentVersionCode("", "com.example.payplugin");
        page().checkVersion("{need_update:'Y',update_url:'" + APK + "',update_msg:'new plugin'}", "cb");
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] install = new Intent[1];
        assertTrue(Host.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        File apk = new File(install[0].getData().getPath());
        byte[] served;
        try (InputStream in = new URL(APK).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, java.nio.file.Files.readAllBytes(apk.toPath()));
        assertEquals(served.length, FileOper.getFileOper(app).FileQuery("payplugin", "downloadlength"));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.payplugin")));
        assertTrue(Host.until(() -> ApkInstallReceiver.ISINSTALLNEWAPK));
    }
}
