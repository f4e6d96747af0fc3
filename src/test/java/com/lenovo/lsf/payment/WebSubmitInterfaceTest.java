/*
 * Tests the JavaScript bridge and the web clients of the Payment page. Each test adds an account,
 * calls pay with an IPayObserver that ignores its result, and takes the page's WebView from
 * Host.page. Page calls reach the bridge through Host.js with a method name and its arguments. The
 * tests cover the device getters, the page calls that drive the activity (refresh, cookie renewal,
 * toast, loading dialog, URL filter), and JSON alerts and confirms shown as native dialogs.
 */
package com.lenovo.lsf.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lenovo.lsf.pay.LsfPayService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class WebSubmitInterfaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebView page;

    @Before
    public void setUp() throws Exception {
        Host.up();
        LsfPayService.closeServiceConnection(app);
        Accounts.add("bridge", "secret", 100);
        LsfPayService.pay(app, "appid=demo&orderid=W1&amount=1", new IPayObserver.Stub() {
            @Override
            public void payResult(String r) {
            }
        }, Host.auth("bridge", "secret"));
        page = Host.page(Payment.class);
    }

    @Test
    public void deviceGettersAnswerFromTheDevice() throws Exception {
        // An installed package with a known name and version gives the package-list and version
        // getters a fixed answer.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.lenovo.leos.pushengine";
        pi.versionName = "2.1";
        pi.versionCode = 21;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234");
        assertEquals(Build.MODEL, Host.js(page, "getDeviceModel"));
        assertEquals(Build.DISPLAY, Host.js(page, "getLeosApiLevel"));
        assertEquals("460001234", Host.js(page, "getSubscriberId"));
        // The locale's underscore is turned into a hyphen, so for example "en_US" is returned as
        // "en-US".
        assertEquals(app.getResources().getConfiguration().locale.toString().replace('_', '-'),
                Host.js(page, "getLanguage"));
        // getPackageList returns one comma-joined string, which must include both the installed
        // package and this app's own package.
        List<String> packages = Arrays.asList(((String) Host.js(page, "getPackageList")).split(","));
        assertTrue(packages.toString(), packages.contains("com.lenovo.leos.pushengine")
                && packages.contains(app.getPackageName()));
        assertEquals("2.1", Host.js(page, "getPaymentVersionName", "apk", "com.lenovo.leos.pushengine"));
        assertEquals(21, Host.js(page, "getPaymentVersionCode", "apk", "com.lenovo.leos.pushengine"));
        // For a package that is not installed, the name getter returns null and the code getter
        // returns 0.
        assertNull(Host.js(page, "getPaymentVersionName", "apk", "com.example.absent"));
        assertEquals(0, Host.js(page, "getPaymentVersionCode", "apk", "com.example.absent"));
    }

    @Test
    public void pageCallsDriveThePayActivity() throws Exception {
        final String base = Payment.BASE_URL;
        // refresh must return true, and the page must then load a URL starting with BASE_URL +
        // "payMode.do?". Both conditions are checked together in one until.
        assertTrue(Host.until(() -> (Boolean) Host.js(page, "refresh")
                && String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith(base + "payMode.do?")));
        final String old = Accounts.login("bridge", "secret", "pay.lps.lenovo.com");
        // Before logout the page cookie holds the first token. After logout, freshCookie must
        // replace it with the token from the next login.
        assertTrue(Host.until(() -> String.valueOf(CookieManager.getInstance().getCookie(base)).contains(old)));
        Accounts.logout(Accounts.get("bridge"));
        Host.js(page, "freshCookie");
        final String token = Accounts.login("bridge", "secret", "pay.lps.lenovo.com");
        assertTrue(Host.until(() -> String.valueOf(CookieManager.getInstance().getCookie(base)).contains(token)));

        Host.js(page, "showToast", "hello", 1);
        Host.js(page, "showLoading", "loading");
        // The result is not asserted; the call comes before the checks so the toast and the
        // loading dialog from the two calls above are in place.
        Host.until(() -> true);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        // The filter entries are regular expressions; the escaped dot matches only a literal dot.
        // A URL matching the filter loads in the page, and any other URL starts an ACTION_VIEW
        // activity carrying that URL.
        assertTrue((Boolean) Host.js(page, "setURLFilter", (Object) new String[] {"http://shop\\.example/.*"}));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://shop.example/cart?id=1");
        assertEquals("http://shop.example/cart?id=1", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/?id=2");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://other.example/?id=2", view.getDataString());
    }

    @Test
    public void alertsAndConfirmsFromJsonAreNativeDialogs() throws Exception {
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        final List<JsResult> confirmed = new CopyOnWriteArrayList<JsResult>();
        // Each JsResult reports through confirmed::add, so the list holds the results that were
        // confirmed, in the order they completed. A cancelled result never reaches the list.
        JsResult alerted = new JsResult(confirmed::add);
        JsResult asked = new JsResult(confirmed::add);
        JsResult plain = new JsResult(confirmed::add);

        // Alert text that parses as JSON is handled (true) and shown with its message. Plain text
        // is not handled (false), which leaves the alert to the WebView.
        assertTrue(chrome.onJsAlert(page, "u", "{\"title\":\"Pay\",\"message\":\"Paid\",\"button1\":\"Fine\"}", alerted));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Paid", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(chrome.onJsAlert(page, "u", "plain text", new JsResult(confirmed::add)));

        // The negative button on a JSON confirm cancels asked. A plain-text confirm is still
        // handled and confirms plain without a dialog.
        assertTrue(chrome.onJsConfirm(page, "u",
                "{\"title\":\"Pay\",\"message\":\"Sure?\",\"button1\":\"Yes\",\"button2\":\"No\"}", asked));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(chrome.onJsConfirm(page, "u", "plain text", plain));
        shadowOf(app.getMainLooper()).idle();
        // After the main looper runs, plain comes before alerted, so the alert's button confirms
        // only after the plain confirm has completed.
        assertEquals(Arrays.asList(plain, alerted), confirmed);
        assertTrue(shadowOf(asked).wasCancelled());
    }
}
