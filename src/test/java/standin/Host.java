package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lenovo.lsf.payment.IAuthenCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Creates, as the system would, the next activity the SDK started (of class c), and returns its WebView. */
    public static WebView page(Class<? extends Activity> c) throws Exception {
        final Intent[] it = new Intent[1];
        until(() -> (it[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!c.getName().equals(it[0].getComponent().getClassName())) {
            throw new AssertionError("started " + it[0]);
        }
        return webView(Robolectric.buildActivity(c, it[0]).setup().get().getWindow().getDecorView());
    }

    private static WebView webView(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    /** Calls a method of the page's "payment" bridge, as the page's script does. */
    public static Object js(WebView page, String name, Object... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("payment");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
