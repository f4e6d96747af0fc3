/*
 * Runs PayPluginManager.init on a new background thread that first prepares its own Looper, so
 * Handlers and dialogs created during init have a message queue, then processes their messages
 * until that looper is quit.
 */
package com.fentenix.mpay.loader;

import android.app.Activity;
import android.os.Looper;

final class InitThread extends Thread
{

    final Activity activity;
    final int screenType;
    final String extraParam;
    final PayPluginManager manager;


    InitThread(PayPluginManager pluginmanager, Activity activity1, int sdkType, String initParam)
    {
        super();
        manager = pluginmanager;
        activity = activity1;
        screenType = sdkType;
        extraParam = initParam;
    }

    @Override
    public final void run()
    {
        Looper.prepare();
        manager.init(activity, screenType, extraParam);
        Looper.loop();
    }
}
