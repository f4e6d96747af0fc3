package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.lenovo.lsf.payment.IAuthenCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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

    /** The device's free space in MB on the SD card (negative: no card mounted) and in /data. */
    public static void storage(int sdMb, int dataMb) {
        ShadowEnvironment.setExternalStorageState(sdMb < 0 ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, Math.max(sdMb, 0) << 8, Math.max(sdMb, 0) << 8);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, dataMb << 8, dataMb << 8);
    }

    /** Registers r for PACKAGE_ADDED with the manifest's data scheme, as a device does (Robolectric drops <data>). */
    public static void packageAddedReceiver(BroadcastReceiver r) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        RuntimeEnvironment.getApplication().registerReceiver(r, filter);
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
