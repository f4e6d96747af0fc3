package com.fentenix.mpay.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.fentenix.mpay.downmgr.DownLoadService;
import com.fentenix.mpay.ifmgr.PayManagerActivity;
import com.fentenix.mpay.secmgr.ErrorReporter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.ShadowDexClassLoader;
import standin.StandInServer;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexClassLoader.class)
public class PayPluginManagerTest {

    private Activity activity;
    private PayPluginManager manager;

    @BeforeClass
    public static void servers() throws Exception {
        StandInServer.start();
    }

    @Before
    public void host() throws Exception {
        // getInstance would otherwise hand back the manager, payManager and all, left by the
        // previous test.
        Field instance = PayPluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = PayPluginManager.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 8192 available blocks pass init's 10MB minimum; the second test drops them to 100 to
        // fail it.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192, 8192, 8192);
    }

    @Test
    public void initDownloadsAndLoadsThePluginThenPayReturnsItsResult() throws Exception {
        manager.init(activity, 0, "appId=7");
        // init only starts DownLoadService; Robolectric doesn't run it, so the test builds and
        // starts it from that Intent.
        Intent update = shadowOf(activity).getNextStartedService();
        ServiceController<DownLoadService> service = Robolectric.buildService(DownLoadService.class, update).create();
        service.startCommand(0, 1);
        // Polls up to 200 times 50 ms, ten seconds in all, for the service to stop itself.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        // Runs work posted to the main thread, then the next loop waits on its own for payManager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 200 && manager.payManager == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(manager.payManager);
        // Set with a null target, so userPays is a static field of the loaded class; the last
        // assertion shows the plugin then reports the order as paid.
        manager.payManager.getClass().getField("userPays").setBoolean(null, true);

        final List<String> result = new ArrayList<String>();
        // The callback flattens code, order and message into one string so the whole result
        // compares at once.
        manager.pay(activity, "order-1", (code, order, message) -> result.add(code + " " + order + " " + message));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayManagerActivity.class.getName(), pay.getComponent().getClassName());
        Robolectric.buildActivity(PayManagerActivity.class, pay).setup();
        // The message carries the appId=7 given to init, so init's parameters reach the plugin.
        assertEquals("[0 order-1 paid (appId=7)]", result.toString());
    }

    @Test
    public void wrongInputAndMissingJarShowTheDialogs() {
        // pay before any init shows the not-initialized dialog.
        manager.pay(activity, "order-1", null);
        assertEquals("未初始化!", lastDialog());
        // Screen type must be 0 or 1.
        manager.init(activity, 2, "");
        assertEquals("横竖屏类型参数sdkType只能为0或1", lastDialog());
        // 100 available blocks fall below the 10MB floor.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192, 100, 100);
        manager.init(activity, 0, "");
        assertEquals("T卡空间不能小于10MB!", lastDialog());
        // Removed external storage is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.init(activity, 1, "");
        assertEquals("不支持无T卡手或T卡状态不能为存储模式!", lastDialog());

        // an unpacked SDK on record whose main.jar is gone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192, 8192, 8192);
        // A recorded SDK version with no unpacked main.jar lets init through but makes pay fail to
        // load the jar.
        RuntimeEnvironment.getApplication().getSharedPreferences("FileConfig", 0).edit().putString("app_sdk_version", "2.0").commit();
        manager.init(activity, 0, "");
        manager.pay(activity, "order-1", null);
        assertEquals("jar包加载异常!", lastDialog());
    }

    @Test
    public void withNoSdkOfItsOwnInitUnpacksTheOtherScreenTypesPackageUnderItsVersion() {
        // Only the other screen type's package and version are on record; init with type 0 unpacks
        // and loads it, so loadedScreenType is 1 and the reported SDK version becomes 2.0.
        RuntimeEnvironment.getApplication().getSharedPreferences("FileConfig", 0).edit().putString("v_downloaded_version", "2.0")
                .putString("v_zip_path", UpdateServer.ZIP.getAbsolutePath()).commit();
        manager.init(activity, 0, "appId=7");
        assertNotNull(manager.payManager);
        assertEquals(1, manager.loadedScreenType);
        assertEquals("2.0", ErrorReporter.getAppSdkVersion());
    }

    private static String lastDialog() {
        // Reads the message of the most recent AlertDialog, whichever check showed it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
