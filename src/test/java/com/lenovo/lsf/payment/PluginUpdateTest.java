/*
 * Tests the update check the pay page makes through the "payment" bridge. checkVersion with
 * need_update 'Y' or 'S' shows an AlertDialog, and its buttons lead to one of several outcomes: an
 * apk download and install, the network or storage settings screen, a toast, or declining. The
 * page callback is then called with 'Y' or 'N' by loading a javascript: URL. Every test starts a
 * fresh pay: storage is set, the static FileOper and DownLoadTask state is cleared, an account is
 * added, pay is called, and the started Payment activity is built from its intent.
 */
package com.lenovo.lsf.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lenovo.lsf.download.oper.DownLoadTask;
import com.lenovo.lsf.download.oper.FileOper;
import com.lenovo.lsf.pay.LsfPayService;
import com.lenovo.lsf.payment.link.PaymentLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Accounts;
import standin.FileServer;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
    /**
     * FileServer serves this file as "payplugin.apk", and the full-download test compares the
     * installed file byte for byte against it.
     */
    static final String APK = "http://pay.payment.example/static/payplugin.apk";
    Application app;
    ActivityController<Payment> activity;
    WebView web;

    @Before
    public void up() throws Exception {
        Host.up();
        Host.storage(64, 64);
        app = RuntimeEnvironment.getApplication();
        // These static fields outlive a test, so they are cleared here to stop download records
        // from one test reaching the next.
        FileOper.fileOper = null;
        FileOper.mContext = null;
        DownLoadTask.downloadTaskInfo = null;
        Accounts.add("host6", "pw6", 100);
        LsfPayService.closeServiceConnection(app);
        LsfPayService.pay(app, "amount=1", null, Host.auth("host6", "pw6"));
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it consumed, since
        // getNextStartedActivity removes it from the queue.
        assertTrue(Host.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        activity = Robolectric.buildActivity(Payment.class, started[0]).setup();
        // The WebView is taken as the first child of the content view's first child, so this line
        // depends on that layout.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    WebSubmitInterface page() {
        return (WebSubmitInterface) shadowOf(web).getJavascriptInterface("payment");
    }

    /** The page's checkVersion as the pay page makes it; returns the dialog it brings up. */
    AlertDialog checkVersion(String needUpdate, String url, String msg) throws Exception {
        // For needUpdate "Y", url APK and msg "new plugin", the page's argument becomes
        // {need_update:'Y',update_url:APK,update_msg:'new plugin'}, with callback "cb". The wait
        // matches on the message text so that an earlier dialog still showing is not returned.
        page().checkVersion("{need_update:'" + needUpdate + "',update_url:'" + url + "',update_msg:'" + msg + "'}", "cb");
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && msg.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Consumes the next started activity, so each call looks at a new intent.
     */
    boolean started(String action) {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i != null && action.equals(i.getAction());
    }

    @Test
    public void needUpdateDownloadsWholeInstallsAndMarksThePackage() throws Exception {
        // Asks first about the same package that the later PACKAGE_ADDED broadcast names.
        page().getPaymentVersionCode("", "com.example.payplugin");
        AlertDialog asks = checkVersion("Y", APK, "new plugin");
        // A required update ('Y') labels the positive button with download_ok, while an optional
        // one ('S') uses download_goonok.
        assertEquals(app.getString(PaymentLink.download_ok()), asks.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        asks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] install = new Intent[1];
        assertTrue(Host.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        byte[] served = FileServer.files.get("payplugin.apk");
        // The installed file must equal the served bytes, and FileQuery's downloadlength must
        // equal their count, which shows the whole file was fetched.
        assertArrayEquals(served, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
        assertEquals(served.length, FileOper.getFileOper(app).FileQuery("payplugin", "downloadlength"));

        // Once the PACKAGE_ADDED broadcast sets ISINSTALLNEWAPK, pausing and resuming the activity
        // makes it answer the page with cb('Y').
        Host.packageAddedReceiver(new ApkInstallReceiver());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.payplugin")));
        assertTrue(Host.until(() -> ApkInstallReceiver.ISINSTALLNEWAPK));
        activity.pause().resume();
        assertTrue(Host.until(() -> "javascript:cb('Y')".equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void optionalUpdateAsksAndStopsShowTheirScreenOrMessage() throws Exception {
        AlertDialog asks = checkVersion("S", APK, "newer plugin");
        assertEquals(app.getString(PaymentLink.download_goonok()), asks.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining the optional update with the neutral button answers the page with cb('N').
        asks.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.until(() -> "javascript:cb('N')".equals(shadowOf(web).getLastLoadedUrl())));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the positive button opens the wireless settings instead of
        // downloading. The network is restored so the following steps can reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        checkVersion("Y", APK, "offline").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> started(Settings.ACTION_WIRELESS_SETTINGS)));
        shadowOf(cm).setActiveNetworkInfo(online);

        // With Host.storage(3, 3), the positive button opens the application settings instead of
        // downloading. The larger figures are set back before the next step.
        Host.storage(3, 3);
        checkVersion("Y", APK, "full").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> started(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)));

        Host.storage(64, 64);
        // Renaming the file to one the server does not have ends the download with the
        // dld_networkerror toast.
        checkVersion("Y", APK.replace("payplugin", "gone"), "gone").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> app.getString(PaymentLink.dld_networkerror()).equals(ShadowToast.getTextOfLatestToast())));

        // The codes and message ids are paired by index; for example, "DWN_006" must show
        // dld_devicenotenough. The assertion's message is the code, so a failure names the code
        // that broke.
        String[] codes = {"DWN_011", "DWN_012", "DWN_013", "DWN_014", "DWN_015", "DWN_006", "DWN_007",
                "DWN_008", "DWN_009", "DWN_010", "DWN_0041"};
        int[] messages = {PaymentLink.dld_filenotfound(), PaymentLink.dld_downinitfaild(),
                PaymentLink.dld_downoverinitfaild(), PaymentLink.dld_downoverpowererr(),
                PaymentLink.dld_downoverdatafaild(), PaymentLink.dld_devicenotenough(), PaymentLink.dld_stopdown(),
                PaymentLink.dld_networkerror(), PaymentLink.dld_ioerror(), PaymentLink.dld_runtimeerror(),
                PaymentLink.dld_stopdowngoon()};
        for (int i = 0; i < codes.length; i++) {
            new ApkDownload(activity.get(), "payment").DownloadPauseMsg(codes[i], "cb", "Y", web);
            assertEquals(codes[i], app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
