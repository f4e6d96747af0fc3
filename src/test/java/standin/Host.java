/*
 * Plays the host app and the device for the Robolectric tests. up starts the servers, auth turns
 * an Accounts login into the SDK's IAuthenCallback, storage and packageAddedReceiver set device
 * state, and until pumps the main looper while background threads finish. Robolectric only records
 * the activities the SDK asks for, so started, page and launch build them from those records.
 * webView, bridge and js reach the page's "payment" bridge as a page script would, while activity
 * and service register components so the SDK's intents resolve or bind.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.lenovo.lsf.pay.LsfPayService;
import com.lenovo.lsf.payment.IAuthenCallback;
import com.lenovo.lsf.payment.IPayObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/** What the tests and the start share: they play the host app and the device. */
public class Host {

    /** Brings up the stand-in servers and the folders a device would have. */
    public static void up() throws IOException {
        StandInServer.start();
        // mkdirs returns false without throwing when the folder already exists, so a second call
        // to up in the same run does not fail here.
        new File("/data/data/com.lenovo.leos.pushengine").mkdirs();
    }

    /** The host app's IAuthenCallback: a token the stand-in account server issued for the realm. */
    public static IAuthenCallback auth(final String user, final String password) {
        return new IAuthenCallback.Stub() {
            @Override
            public String getUstData(String realm, boolean isInfo) {
                // Each call logs in afresh for the requested realm; isInfo is not used.
                return Accounts.login(user, password, realm);
            }
        };
    }

    /** The device's free space in MB on the SD card (negative: no card mounted) and in /data. */
    public static void storage(int sdMb, int dataMb) {
        ShadowEnvironment.setExternalStorageState(sdMb < 0 ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
        // Negative sizes are clamped to 0 free blocks. Robolectric's StatFs reports 4096-byte
        // blocks, so << 8 (times 256) turns megabytes into blocks: 64 MB gives 16384 free and
        // available blocks out of 1 << 20.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, Math.max(sdMb, 0) << 8, Math.max(sdMb, 0) << 8);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, dataMb << 8, dataMb << 8);
    }

    /** Registers r for PACKAGE_ADDED with the manifest's data scheme, as a device does (Robolectric drops <data>). */
    public static void packageAddedReceiver(BroadcastReceiver r) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // An intent carrying a package: URI only matches a filter that lists that scheme, so
        // without this line the receiver would never get PACKAGE_ADDED.
        filter.addDataScheme("package");
        RuntimeEnvironment.getApplication().registerReceiver(r, filter);
    }

    /** Runs the main looper until cond holds (background threads post to it); false after 20 s. */
    public static boolean until(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever background threads posted to the main looper, so cond
            // sees their effects in the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return true;
            }
            // The short sleep lets threads outside the looper make progress; the deadline is
            // checked before each pass, and on timeout callers get false rather than an exception.
            Thread.sleep(20);
        }
        return false;
    }

    /** What a WebView fetches for url (with the cookies CookieManager keeps, posting form if given): "code body". */
    public static String browse(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Cookies are sent only when CookieManager holds some for url, as the WebView would send
        // them.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            // Writing a body after setDoOutput turns the request into a POST; no content type is
            // set.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Codes of 400 and above are read from the error stream, which may be null and then gives
        // an empty body, so a 404 with no body returns "404 ".
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
    }

    /** The activity the SDK asked Android to start (Robolectric only records it), created and resumed; null if none came. */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) throws Exception {
        Intent[] it = new Intent[1];
        // The one-element array lets the lambda keep the intent it dequeued;
        // getNextStartedActivity consumes the record, so a later call sees the next one.
        if (!until(() -> (it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            return null;
        }
        // setup runs create, start, postCreate, resume and visible, in the order the system would
        // for a launched activity.
        return Robolectric.buildActivity(type, it[0]).setup();
    }

    /** Creates, as the system would, the next activity the SDK started (of class c), and returns its WebView. */
    public static WebView page(Class<? extends Activity> c) throws Exception {
        return webView(started(c).get().getWindow().getDecorView());
    }

    private static WebView webView(View v) {
        // Searches the children depth-first before the view itself and returns the first WebView
        // in child order; a leaf that is not a WebView yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    /** What the page's script does: calls method of the WebView's "payment" bridge. */
    public static Object js(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("payment");
        for (Method m : bridge.getClass().getMethods()) {
            // Methods match by name and argument count only, so the first match in getMethods
            // order is called; an argument of the wrong type makes invoke throw
            // IllegalArgumentException.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The host app's pay: LsfPayService.pay over a real PaymentService binding, the
     *  IPayObserver's results going to results; returns the pay activity it opens. */
    public static Activity pay(String params, String user, String pwd, final List<String> results)
            throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        LsfPayService.pay(app, params, new IPayObserver.Stub() {
            @Override
            public void payResult(String result) {
                results.add(result);
            }
        }, auth(user, pwd));
        // peek leaves the intent recorded so launch can take it; if nothing arrives within 20 s,
        // launch returns null.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return launch();
    }

    /** Starts the next activity the app asked for, as the device would: resolved by the package
     *  manager, created, and resumed unless it finished in onCreate; null when none waits. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) {
            return null;
        }
        // Resolved through the package manager with MATCH_DEFAULT_ONLY, so the target's filter
        // must carry CATEGORY_DEFAULT, as activity adds it.
        String name = app.getPackageManager()
                .resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        ActivityController<? extends Activity> c = Robolectric
                .buildActivity(Class.forName(name).asSubclass(Activity.class), i).create();
        // An activity that called finish in onCreate is returned as created, without start or
        // resume.
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        return c.get();
    }

    /** The page's "payment" bridge object in the activity's WebView. */
    public static Object bridge(Activity a) {
        return shadowOf(webView(a.getWindow().getDecorView())).getJavascriptInterface("payment");
    }

    /** An activity of the host app (as its manifest would declare it) answering an action. */
    public static void activity(Class<? extends Activity> c, String action) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(app.getPackageName(), c.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cn, f);
    }

    /** Another app's service in package pkg, whose binder the device hands to bindService(action). */
    public static void service(String pkg, String action, IBinder binder) {
        // The intent is keyed by both action and package, so binder is only handed to a bind that
        // names the action together with pkg.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(pkg), new ComponentName(pkg, "Service"), binder);
    }
}
