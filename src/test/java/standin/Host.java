package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lenovo.lsf.payment.IAuthenCallback;

import java.io.File;
import java.io.IOException;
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
}
