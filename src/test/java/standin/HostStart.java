/*
 * Runs one named scenario of the SDK per run under Robolectric and prints what each step returns,
 * for reading rather than asserting. start brings up the servers through Host.up, dispatches on
 * the job property, and idles the main looper at the end so that posted work still runs. The
 * scenarios open pages through LsfPayService and Host, drive the "payment" bridge, answer dialogs,
 * and then wait with Host.until for observers, toasts or started activities. Accounts and the
 * static payResult hold state across the steps of a job; one job runs per test invocation, and
 * nothing resets them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lenovo.lsf.account.AccountHost;
import com.lenovo.lsf.account.MyAccountActivity;
import com.lenovo.lsf.account.PsUserServerToolkitL;
import com.lenovo.lsf.account.ToolUtil;
import com.lenovo.lsf.pay.LsfPayService;
import com.lenovo.lsf.payment.RechargeActivity;
import com.lenovo.lsf.payment.link.PaymentLink;
import com.lenovo.lsf.payment.model.BasePaymentModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import android.view.ViewGroup;

import com.lenovo.lsf.download.DownloadImage;
import com.lenovo.lsf.download.oper.FileOper;
import com.lenovo.lsf.payment.ApkInstallReceiver;
import com.lenovo.lsf.payment.Payment;
import com.lenovo.lsf.payment.WebSubmitInterface;

import com.lenovo.lsf.payment.IPayObserver;
import com.lenovo.lsf.payment.util.PsServerInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import com.fentenix.mpay.downmgr.DownLoadService;
import com.fentenix.mpay.ifmgr.PayManagerActivity;
import com.fentenix.mpay.loader.PayPluginManager;

import java.time.Duration;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * The start: plays the host app under Robolectric with the stand-ins up, runs the job named by
 * -Djob= on the input given by -Dargs= (comma separated), and prints what came back.
 * Run: mvn -B -q test -Dtest=HostStart -Djob=NAME -Dargs=A,B
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexClassLoader.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        Host.up();
        Application app = RuntimeEnvironment.getApplication();
        String job = System.getProperty("job", "");
        // The limit -1 keeps trailing empty fields: "5,secret," gives three args with the last one
        // empty, and an unset args property gives one empty string, so jobs can index args without
        // a null check.
        String[] args = System.getProperty("args", "").split(",", -1);
        switch (job) {
            case "recharge":
                recharge(app, args);
                break;
            case "balance":
                balance(app, args);
                break;
            case "plugin-apk":
                pluginApk(app, args);
                break;
            case "image":
                image(app, args);
                break;
            case "login":
                login(args);
                break;
            case "myaccount":
                myAccount(args);
                break;
            case "onekey":
                oneKey(args);
                break;
            case "pay":
                pay(app, args);
                break;
            case "accountmanager":
                accountManager(app);
                break;
            case "server-url":
                serverUrl(app, args[0]);
                break;
            case "bridge":
                bridge(app, args);
                break;
            case "plugin-init":
                pluginInit(args);
                break;
            case "plugin-pay":
                pluginPay(args);
                break;
            case "unionpay":
                unionPay(args);
                break;
            case "trade":
                trade(args);
                break;
            default:
                System.out.println("unknown job '" + job + "'");
        }
        // Runs callbacks the job posted to the main looper but did not wait for, before
        // Robolectric tears down.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** args: user,password,balance,amount. Opens the recharge page, posts its form (the order), closes it. */
    private static void recharge(Application app, String[] a) throws Exception {
        // a[2] is the starting balance; for trader,pw,100,30 the order is order=trader&amount=30.
        Accounts.add(a[0], a[1], Long.parseLong(a[2]));
        String order = "order=" + a[0] + "&amount=" + a[3];
        List<BasePaymentModel> got = new CopyOnWriteArrayList<BasePaymentModel>();
        // got::add serves as the recharge observer, so the first model reported is what the last
        // print shows.
        LsfPayService.recharge(app, order, got::add, Host.auth(a[0], a[1]));
        ActivityController<RechargeActivity> page = Host.started(RechargeActivity.class);
        WebView web = page.get().findViewById(PaymentLink.webview());
        // The WebView loads its URL after creation, so the URL is read only once one has been
        // recorded.
        Host.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("recharge: RechargeActivity loads " + url + " with cookie " + CookieManager.getInstance().getCookie(url));
        System.out.println("recharge: page " + Host.browse(url, null));
        // The confirm address is the loaded URL cut at '?', so the loaded URL must carry a query
        // string; the order itself is posted as the form body.
        System.out.println("recharge: form posted " + Host.browse(url.substring(0, url.indexOf('?')) + "/confirm", order));
        Host.js(web, "closeWindow");
        // The window is closed through the bridge first, as the page's script would do it, and the
        // rest of the lifecycle follows before waiting for the observer.
        page.pause().stop().destroy();
        Host.until(() -> !got.isEmpty());
        System.out.println("recharge: ILepayObserver.getResult(" + (got.isEmpty() ? "nothing came" : got.get(0)) + ")");
        printBalance(app, a[0], a[1]);
    }

    /** args: user,password,balance[,user,password,balance...]. Each account's balance query. */
    private static void balance(Application app, String[] a) throws Exception {
        // Args come in triples and a trailing group of fewer than three is skipped, so seven args
        // make two accounts.
        for (int i = 0; i + 2 < a.length; i += 3) {
            Accounts.add(a[i], a[i + 1], Long.parseLong(a[i + 2]));
            printBalance(app, a[i], a[i + 1]);
        }
    }

    private static void printBalance(Application app, String user, String password) throws Exception {
        List<BasePaymentModel> got = new CopyOnWriteArrayList<BasePaymentModel>();
        // Each query goes through that user's own auth callback, so the printed balance belongs to
        // that account.
        LsfPayService.queryBalance(app, "account_type=lepay", got::add, Host.auth(user, password));
        Host.until(() -> !got.isEmpty());
        System.out.println("balance " + user + ": " + (got.isEmpty() ? "nothing came" : got.get(0)));
    }

    /** The pay page's checkVersion (args: need_update Y|S, update_url); OK on the dialog, then the install. */
    private static void pluginApk(Application app, String[] args) throws Exception {
        // With only one arg, the plugin is fetched from the default apk address.
        String url = args.length > 1 ? args[1] : "http://pay.payment.example/static/payplugin.apk";
        Host.storage(64, 64);
        Accounts.add("host", "pwd", 100);
        // The observer is null because this job only follows the pay page's version check, not a
        // pay result.
        LsfPayService.pay(app, "amount=1", null, Host.auth("host", "pwd"));
        final Intent[] started = new Intent[1];
        Host.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Payment payment = Robolectric.buildActivity(Payment.class, started[0]).setup().get();
        // The WebView is taken as the first child of the first child of the content view, so this
        // line depends on how Payment nests its layout.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebSubmitInterface page = (WebSubmitInterface) shadowOf(web).getJavascriptInterface("payment");
        page.getPaymentVersionCode("", "com.example.payplugin");
        // need_update and update_url come from the args, and the JSON is written with single
        // quotes and unquoted keys.
        page.checkVersion("{need_update:'" + args[0] + "',update_url:'" + url + "',update_msg:'A new pay plugin'}", "cb");
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " | " + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Either outcome ends the wait: a started activity (the install) or a toast that explains
        // why it stopped.
        Host.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null || ShadowToast.getTextOfLatestToast() != null);
        if (started[0] == null) {
            System.out.println("stopped: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("started: " + started[0].getAction() + " " + started[0].getDataString() + " " + started[0].getType());
        // Only an intent with data points at a downloaded file, and that file's size is printed
        // beside what FileOper recorded for payplugin.
        if (started[0].getData() != null) {
            System.out.println("file: " + new File(started[0].getData().getPath()).length() + " bytes, FileOper downloadlength "
                    + FileOper.getFileOper(app).FileQuery("payplugin", "downloadlength"));
            Host.packageAddedReceiver(new ApkInstallReceiver());
            // The data must be a package: URI for packageAddedReceiver's scheme to match.
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.payplugin")));
            Host.until(() -> ApkInstallReceiver.ISINSTALLNEWAPK);
            System.out.println("PACKAGE_ADDED com.example.payplugin marked installed: " + ApkInstallReceiver.ISINSTALLNEWAPK);
        }
    }

    /** DownloadImage.getDownImage(args[0]); prints where the image was saved. */
    private static void image(Application app, String[] args) throws Exception {
        Host.storage(64, 64);
        DownloadImage images = new DownloadImage(app);
        System.out.println("getDownImage returned: " + images.getDownImage(args[0]));
        // checkfileExit returns null until the image exists, and the length check waits until
        // bytes are written, not just until the file is created.
        Host.until(() -> images.checkfileExit(args[0], app) != null && new File(images.checkfileExit(args[0], app)).length() > 0);
        String path = images.checkfileExit(args[0], app);
        // If the wait timed out and path is null, only "saved: null" is printed and no decode is
        // tried.
        System.out.println("saved: " + path + (path == null ? "" : " (" + new File(path).length() + " bytes, "
                + BitmapFactory.decodeFile(path).getWidth() + "x" + BitmapFactory.decodeFile(path).getHeight() + ")"));
    }

    /** login: account,its password,password typed on the login screen,realm */
    private static void login(String[] a) throws Exception {
        AccountHost.up();
        Accounts.add(a[0], a[1], 0);
        // Passing an a[2] that differs from a[1] types a wrong password on the login screen; a[3]
        // is the realm the token is asked for.
        System.out.println("getStData, login screen with '" + a[2] + "': " + AccountHost.getSt(a[0], a[2], a[3]));
        System.out.println(AccountHost.stored(a[3]));
        System.out.println("getStData again (no screen once logged in): " + AccountHost.getSt(a[0], a[2], a[3]));
    }

    /** myaccount: account,its password,new password */
    private static void myAccount(String[] a) throws Exception {
        Application app = AccountHost.up();
        Accounts.add(a[0], a[1], 0);
        // Logs in first, so the account page opens with a user already stored.
        PsUserServerToolkitL.loginUser(app, a[0], a[1], true, true, null);
        MyAccountActivity my = AccountHost.myAccount();
        for (String id : new String[] { "accountinfo", "timeinfo", "passwordinfo", "statusinfo" }) {
            System.out.println(id + ": " + AccountHost.text(my, "myaccount_text_" + id));
        }
        // The intent the verify button started is taken from the activity's record, and its data
        // string is printed.
        AccountHost.view(my, "myaccount_button_verify").performClick();
        System.out.println("verify opens: " + shadowOf(my).getNextStartedActivity().getDataString());
        // The new password is passed twice, as the new one and its confirmation; the server check
        // reads Accounts directly.
        System.out.println("change password: '" + AccountHost.changePassword(my, a[1], a[2], a[2])
                + "', server has the new one: " + a[2].equals(Accounts.get(a[0]).password));
        AccountHost.logout(my);
        System.out.println("after logout: " + AccountHost.stored(null));
    }

    /** onekey: phone number the registration SMS comes from */
    private static void oneKey(String[] a) throws Exception {
        Application app = AccountHost.up();
        ToolUtil.OneKeyInfo info = ToolUtil.getOneKeyRegisterDataNew(app);
        // Order matters here. The first result query runs before smsGateway delivers the SMS from
        // a[0] and the second runs after it. Only then is a[0] logged in with the generated
        // password.
        ToolUtil.sendMessage(app, info.getSendBody(), info.getNumberSendList());
        System.out.println("before the SMS: " + ToolUtil.getOneKeyRegisterResultNew(app, info.getQueryMessage()));
        AccountHost.smsGateway(a[0]);
        System.out.println("after: " + ToolUtil.getOneKeyRegisterResultNew(app, info.getQueryMessage()));
        System.out.println("login: " + PsUserServerToolkitL.loginUser(app, a[0], info.getPassword(), true, true, null));
        System.out.println(AccountHost.stored(null));
    }

    /**
     * Written by the pay observer on whatever thread calls payResult and read by the waiting
     * thread; it is never cleared, so it holds the latest result of the run.
     */
    private static final AtomicReference<String> payResult = new AtomicReference<String>();

    /** Opens the pay page for params as a host app does (alice, password secret, balance 1000). */
    private static WebView payPage(Application app, String params) throws Exception {
        // alice is only added when missing, so a second pay page in the same run keeps her current
        // balance.
        if (Accounts.get("alice") == null) {
            Accounts.add("alice", "secret", 1000);
        }
        LsfPayService.pay(app, params, new IPayObserver.Stub() {
            @Override
            public void payResult(String r) {
                payResult.set(r);
            }
        }, Host.auth("alice", "secret"));
        return Host.page(Payment.class);
    }

    /** args: amount, the password typed on the page, and "lepay" for params holding service. */
    private static void pay(Application app, String[] args) throws Exception {
        // For args 5,secret,lepay the order is service=pay&appid=demo&orderid=<nanoTime>&amount=5;
        // nanoTime keeps each orderid distinct.
        String order = (args.length > 2 && "lepay".equals(args[2]) ? "service=pay&" : "")
                + "appid=demo&orderid=" + System.nanoTime() + "&amount=" + args[0];
        WebView page = payPage(app, order);
        // Read after the page opens and before submit, so the printed change covers this submit
        // only.
        long before = Accounts.get("alice").balance;
        Host.js(page, "submit", order, args[1]);
        // The wait ends on a pay result or on a dialog, and the print treats a dialog as the page
        // asking again.
        Host.until(() -> payResult.get() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("pay " + order + ": " + (payResult.get() != null ? "observer got " + payResult.get()
                + ", toast " + ShadowToast.getTextOfLatestToast() : "the page asks again: " + shadowOf(asked).getMessage())
                + "; balance " + before + " -> " + Accounts.get("alice").balance);
    }

    /** Pay with params "accountmanager": the page loaded, fetched as the WebView would. */
    private static void accountManager(Application app) throws Exception {
        String url = shadowOf(payPage(app, "accountmanager")).getLastLoadedUrl();
        // Fetched directly, without CookieManager's cookies, unlike Host.browse.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Only a 200 reads the input stream; the error stream may be null, and try-with-resources
        // accepts that by skipping the close.
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            System.out.println("accountmanager: " + url + " -> " + c.getResponseCode() + " "
                    + (in == null ? "" : new String(in.readAllBytes(), "UTF-8")));
        }
    }

    /** The address of a service (e.g. pay) and the ldsCache it leaves. */
    private static void serverUrl(Application app, String sid) {
        System.out.println("server-url " + sid + ": " + PsServerInfo.queryServerUrl(app, sid)
                + ", ldsCache " + new TreeMap<String, Object>(app.getSharedPreferences("ldsCache", 0).getAll()));
    }

    /** args: a bridge method of the pay page and its string arguments. */
    private static void bridge(Application app, String[] args) throws Exception {
        WebView page = payPage(app, "appid=demo&orderid=" + System.nanoTime() + "&amount=1");
        // The remaining args go to js as one Object[] of strings, so the bridge method is picked
        // by their count: bridge,foo,a,b calls a two-argument foo.
        Object[] rest = Arrays.copyOfRange(args, 1, args.length);
        System.out.println("bridge " + args[0] + Arrays.toString(rest) + ": " + Host.js(page, args[0], rest));
    }

    /** args: sdkType, initParam, storage state, free MB[, sign|md5 (update server faults) or nojar]. */
    private static Activity pluginInit(String[] args) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // args[2] is used as the raw storage state string, such as "mounted".
        ShadowEnvironment.setExternalStorageState(args[2]);
        // Uses 256 blocks per MB at StatFs's 4096-byte block size: an args[3] of 10 gives 2560
        // total and available blocks, with 0 free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256 * Integer.parseInt(args[3]), 0,
                256 * Integer.parseInt(args[3]));
        String fault = args.length > 4 ? args[4] : "";
        // The field is static, so the fault stays set for everything that follows in this run;
        // with no fifth arg it is empty.
        UpdateServer.fault = fault;
        if (fault.equals("nojar")) {
            // For nojar a local SDK version is stored before init, and commit writes it
            // synchronously before initAsync is called.
            activity.getSharedPreferences("FileConfig", 0).edit().putString("app_sdk_version", "2.0").commit();
        }
        PayPluginManager manager = PayPluginManager.getInstance();
        manager.initAsync(activity, Integer.parseInt(args[0]), args[1]);
        Intent update = null;
        // Polls for up to 50 × 100 ms = 5 s. The assignment only runs while no dialog exists, so a
        // dialog ends the wait with update still null.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null
                && (update = shadowOf(activity).getNextStartedService()) == null; i++) {
            Thread.sleep(100);
        }
        if (update != null) {
            ServiceController<DownLoadService> service = Robolectric.buildService(DownLoadService.class, update).create();
            // startCommand with flags 0 and startId 1 runs the download, and up to 300 × 100 ms =
            // 30 s are then allowed for the service to stop itself.
            service.startCommand(0, 1);
            for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(100);
            }
            DownLoadService s = service.get();
            System.out.println("update offered: " + (s.url == null ? "none" : s.url + ", version " + s.localVersion
                    + ", " + s.fileSize + " bytes, md5 " + s.md5) + "; failed downloads: " + DownLoadService.failCount);
            // Advances the main looper's clock by 5 s so delayed posts run, then polls up to 5 s
            // more for the plugin manager.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (int i = 0; i < 50 && manager.payManager == null; i++) {
                Thread.sleep(100);
            }
        }
        System.out.println("plugin: " + (manager.payManager == null ? "not loaded" : manager.payManager.getClass().getName())
                + ", dialog: " + dialog());
        // Returned so that pluginPay can pay on the same activity after init.
        return activity;
    }

    /** args: orderInfo[, the plugin-init args]; with the order alone, pay comes before init. */
    private static void pluginPay(String[] args) throws Exception {
        // Any args after the order are passed on to pluginInit unchanged.
        Activity activity = args.length > 1 ? pluginInit(Arrays.copyOfRange(args, 1, args.length))
                : Robolectric.buildActivity(Activity.class).setup().get();
        PayPluginManager.getInstance().pay(activity, args[0],
                (code, order, message) -> System.out.println("pay result: " + code + " " + order + " " + message));
        // If pay asked for an activity, that activity is built from the intent and taken through
        // setup as the system would.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        if (pay != null) {
            Robolectric.buildActivity(PayManagerActivity.class, pay).setup();
        }
        System.out.println("dialog: " + dialog());
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A null message prints as "null", and a dialog that is not an alert, or no dialog at all,
        // prints "none".
        return d instanceof AlertDialog ? "" + shadowOf((AlertDialog) d).getMessage() : "none";
    }

    /**
     * The same query address the trade test uses; it is URL-encoded wherever it is placed in a
     * request.
     */
    private static final String QUERY = "http://pay.payment.example/lepay/queryPayResult?data=";

    /** J7: a pay whose page submits a union pay; args orderId,amount; the plugin stand-in answers
     *  unpaid, and the finish button of the union-pay dialog asks for the result. */
    private static void unionPay(String[] a) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.add("host", "host-pwd", 0);
        // Gives the package manager an activity for that action, so launch resolves such an intent
        // to UnionPayPlugin.
        Host.activity(UnionPayPlugin.class, "com.unionpay.upomp.lthj.android.appstock.plugin.test");
        List<String> results = new CopyOnWriteArrayList<String>();
        // The account starts at balance 0, and results receives this pay's IPayObserver result.
        Activity pay = Host.pay("partner=1&amount=" + a[1], "host", "host-pwd", results);
        ((WebSubmitInterface) Host.bridge(pay)).submitUnion(URLEncoder.encode("http://pay.payment.example"
                + "/lepay/unionpay?orderId=" + a[0] + "&amount=" + a[1], "utf-8"),
                URLEncoder.encode(QUERY, "utf-8"), "1");
        // Ends as soon as an activity is requested or a result has come, whichever happens first.
        Host.until(() -> shadowOf(app).peekNextStartedActivity() != null || !results.isEmpty());
        // Each launched activity may request the next one, so launching repeats until none is
        // waiting.
        while (Host.launch() != null) {
            // PaymentUnionPay, the plugin, PaymentUnionPay again with the plugin's result
        }
        // Every broadcast the app sent is printed with its xml extra decoded as UTF-8.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("unionpay: broadcast " + i.getAction() + " xml "
                    + new String(i.getByteArrayExtra("xml"), "UTF-8"));
        }
        // Without a result, the positive button of the pay activity's dialog with id 7 is clicked,
        // and the run waits again for results.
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
        // a[2] is the balance the trade is paid from; with 100 and an amount of 40, the trade
        // test's numbers, 60 would be left.
        Accounts.add("host", "host-pwd", Long.parseLong(a[2]));
        Host.service("com.example.trade", "com.lenovo.lsf.trade.tradeservice",
                Robolectric.buildService(TradeService.class).create().get().onBind(new Intent()));
        List<String> results = new CopyOnWriteArrayList<String>();
        Object page = Host.bridge(Host.pay("partner=2&amount=" + a[1], "host", "host-pwd", results));
        Method trade = page.getClass().getMethod("trade", String.class, String.class, String.class,
                int.class, String.class);
        trade.setAccessible(true);
        // The trade data names the order and amount and carries the URL-encoded query address, in
        // the same shape the trade test builds.
        trade.invoke(page, "com.example.trade", "apk", "T01", 1, "{\"orderId\":\"" + a[0]
                + "\",\"amount\":" + a[1] + ",\"queryPayResultUrl\":\"" + URLEncoder.encode(QUERY, "utf-8")
                + "\"}");
        // Waits for the IPayObserver result, then reads the static query_url, the last toast and
        // what is left of the balance.
        Host.until(() -> !results.isEmpty());
        System.out.println("trade: the trade result went to " + Payment.query_url);
        System.out.println("trade: toast '" + ShadowToast.getTextOfLatestToast()
                + "', IPayObserver.payResult " + results + ", balance left " + Accounts.get("host").balance);
    }
}
