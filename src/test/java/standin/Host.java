package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lenovo.lsf.pay.LsfPayService;
import com.lenovo.lsf.payment.IAuthenCallback;
import com.lenovo.lsf.payment.IPayObserver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests and the start share: they play the host app and the device. */
public class Host {

    /** Brings up the stand-in servers and the folders a device would have. */
    public static void up() throws IOException {
        StandInServer.start();
        new File("/data/data/com.lenovo.leos.pushengine").mkdirs();
    }

    /** The host app's IAuthenCallback: a token the stand-in account server issued for the realm. */
    public static IAuthenCallback auth(final String user, final String password) {
        return new IAuthenCallback.Stub() {
            @Override
            public String getUstData(String realm, boolean isInfo) {
                return Accounts.login(user, password, realm);
            }
        };
    }

    /** Runs the main looper until cond holds (background threads post to it); false after 20 s. */
    public static boolean until(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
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
        String name = app.getPackageManager()
                .resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
        ActivityController<? extends Activity> c = Robolectric
                .buildActivity(Class.forName(name).asSubclass(Activity.class), i).create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        return c.get();
    }

    /** The page's "payment" bridge object in the activity's WebView. */
    public static Object page(Activity a) {
        return shadowOf(web(a.getWindow().getDecorView())).getJavascriptInterface("payment");
    }

    private static WebView web(View v) {
        for (int i = 0; !(v instanceof WebView) && v instanceof ViewGroup
                && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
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
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(pkg), new ComponentName(pkg, "Service"), binder);
    }
}
