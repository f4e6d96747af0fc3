package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.fentenix.mpay.downmgr.DownLoadService;
import com.fentenix.mpay.ifmgr.PayManagerActivity;
import com.fentenix.mpay.loader.PayPluginManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String job = System.getProperty("job", "");
        String[] args = System.getProperty("args", "").split(",", -1);
        switch (job) {
            case "plugin-init":
                pluginInit(args);
                break;
            case "plugin-pay":
                pluginPay(args);
                break;
            default:
                System.out.println("unknown job '" + job + "'");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** args: sdkType, initParam, storage state, free MB[, sign|md5 (update server faults) or nojar]. */
    private static Activity pluginInit(String[] args) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(args[2]);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256 * Integer.parseInt(args[3]), 0,
                256 * Integer.parseInt(args[3]));
        String fault = args.length > 4 ? args[4] : "";
        UpdateServer.fault = fault;
        if (fault.equals("nojar")) {
            activity.getSharedPreferences("FileConfig", 0).edit().putString("app_sdk_version", "2.0").commit();
        }
        PayPluginManager manager = PayPluginManager.getInstance();
        manager.initAsync(activity, Integer.parseInt(args[0]), args[1]);
        Intent update = null;
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null
                && (update = shadowOf(activity).getNextStartedService()) == null; i++) {
            Thread.sleep(100);
        }
        if (update != null) {
            ServiceController<DownLoadService> service = Robolectric.buildService(DownLoadService.class, update).create();
            service.startCommand(0, 1);
            for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(100);
            }
            DownLoadService s = service.get();
            System.out.println("update offered: " + (s.url == null ? "none" : s.url + ", version " + s.localVersion
                    + ", " + s.fileSize + " bytes, md5 " + s.md5) + "; failed downloads: " + DownLoadService.failCount);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            for (int i = 0; i < 50 && manager.payManager == null; i++) {
                Thread.sleep(100);
            }
        }
        System.out.println("plugin: " + (manager.payManager == null ? "not loaded" : manager.payManager.getClass().getName())
                + ", dialog: " + dialog());
        return activity;
    }

    /** args: orderInfo[, the plugin-init args]; with the order alone, pay comes before init. */
    private static void pluginPay(String[] args) throws Exception {
        Activity activity = args.length > 1 ? pluginInit(Arrays.copyOfRange(args, 1, args.length))
                : Robolectric.buildActivity(Activity.class).setup().get();
        PayPluginManager.getInstance().pay(activity, args[0],
                (code, order, message) -> System.out.println("pay result: " + code + " " + order + " " + message));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        if (pay != null) {
            Robolectric.buildActivity(PayManagerActivity.class, pay).setup();
        }
        System.out.println("dialog: " + dialog());
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? "" + shadowOf((AlertDialog) d).getMessage() : "none";
    }
}
