/*
 * Background check that runs each time UpdateHandler receives message 1. If the download for the
 * current sdkType is complete and its saved zip file exists, it extracts the package, loads the
 * plugin and keeps this thread's Looper running. Otherwise, while DownLoadService has failed fewer
 * than two times, it restarts the service if needed and schedules the next check 5000 ms later, so
 * polling stops once that limit is reached.
 */
package com.fentenix.mpay.loader;

import android.os.Looper;

import com.fentenix.mpay.downmgr.DownLoadService;
import com.fentenix.mpay.downmgr.DownloadInfo;
import com.fentenix.mpay.downmgr.DownloadManager;
import com.fentenix.mpay.secmgr.ConfigStore;
import com.fentenix.mpay.secmgr.ErrorReporter;

import java.io.File;

final class UpdateCheckThread extends Thread
{

    final PayPluginManager.UpdateHandler updateHandler;

    UpdateCheckThread(PayPluginManager.UpdateHandler updatehandler)
    {
        super();
        updateHandler = updatehandler;
    }

    @Override
    public final void run()
    {
    	boolean succ = false;
		boolean inited = false; // 只有插件初始化过才需要本线程的消息循环
		Looper.prepare();
		PayPluginManager pm = updateHandler.owner;

		succ = ErrorReporter.isPubUpdated(DownloadManager.loadInfo(pm.sdkType));// 检查下载情况，定时查询下载状态。

		if (succ) {
			DownloadInfo downinfo = DownloadManager.loadInfo(pm.sdkType);
			int screenType = pm.sdkType;
			ConfigStore configstore = new ConfigStore();
			// The zip path comes from the h_zip_path key for screen type 0 and from v_zip_path
			// otherwise.
			String zipPath = screenType == 0 ? configstore.getString("h_zip_path", "")
					: configstore.getString("v_zip_path", "");

			if (new File(zipPath).exists()) {
				try {
					// Extraction exceptions are ignored, and this branch never reschedules, so a
					// failed attempt ends polling without loading anything.
					if (pm.innerSdkManager.extractZip(downinfo.version, pm.sdkType)) {
						pm.loadedScreenType = pm.sdkType;
						pm.initPayManager();
						inited = true;
					}
				} catch (Exception ex) {}
			}

		} else {
			
			// The next check is queued while under the limit even when the service is already
			// running.
			if (DownLoadService.failCount < 2) {
				if (!PayPluginManager.isDownloadServiceRunning(pm.context)) {
					pm.startUpdateService(pm.pendingAppVersion);
				}

				pm.updateHandler.sendEmptyMessageDelayed(1, 5000);
				
			}
		}

		if (inited)
			Looper.loop();
    }
}
