/*
 * Loads a payment plugin packaged as a jar on the device and routes pay requests to it through one
 * shared instance. init checks the screen-type argument, external storage and free space,
 * reconciles the built-in, downloaded and installed SDK versions, then either loads the plugin
 * through initPayManager or starts DownLoadService and schedules a delayed re-check through
 * UpdateHandler and UpdateCheckThread. pluginState records progress (0 not initialized, 1 waiting,
 * 2 ready, 3 class load failed), and pay branches on it. Fields such as context, activity, sdkType
 * and pendingAppVersion are written by init and read later by the helper threads, so init must
 * succeed before they are used.
 */
package com.fentenix.mpay.loader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import com.fentenix.mpay.downmgr.DownLoadService;
import com.fentenix.mpay.downmgr.DownloadInfo;
import com.fentenix.mpay.downmgr.DownloadManager;
import com.fentenix.mpay.ifmgr.IPayManager;
import com.fentenix.mpay.ifmgr.IPayResultCallback;
import com.fentenix.mpay.ifmgr.PayManagerActivity;
import com.fentenix.mpay.secmgr.ConfigStore;
import com.fentenix.mpay.secmgr.EncryptKeyManager;
import com.fentenix.mpay.secmgr.ErrorReporter;
import com.fentenix.mpay.tools.PathConfig;
import com.fentenix.mpay.zip.ZipInstaller;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.List;

public final class PayPluginManager
{

    private static PayPluginManager instance = null;
    public String initParam;
    public IPayManager payManager;
    public Context context;
    /**
     * Stays -1 until a package is loaded; after that it holds the screen type whose package was
     * extracted, which can be the other type than requested when only that one was available.
     */
    public int loadedScreenType = -1;
    public IPayResultCallback payCallback;
    /**
     * Reset to 0 at the start of each init, set to 1 once the checks pass, 2 after the plugin is
     * initialized, and 3 when the proxy class cannot be instantiated.
     */
    private int pluginState = 0;
    /**
     * Built with Handler's no-argument constructor, so its messages run on the Looper of the
     * thread that first constructs the singleton.
     */
    UpdateHandler updateHandler = new UpdateHandler(this);
    // 启动更新服务时传入的APP_SDK版本,重试时复用
    String pendingAppVersion;
    ZipInstaller innerSdkManager = new ZipInstaller();
    /**
     * Names the folder under the app's files directory that holds the SDK, and is also sent to the
     * update service; init restores this default if it has been emptied.
     */
    public String platformId = "fentenix";
    private Activity activity;
    public String orderInfo;
    private String phoneResolution = "320*480";

    /**
     * Instantiates the plugin's PayProxy class by name through the given loader using its
     * no-argument constructor. Any exception (class missing, no access, wrong type on the cast)
     * sets pluginState to 3 and returns null, which pay later reports as a jar load error.
     */
    @SuppressWarnings("unchecked")
    private IPayManager loadPayManager(DexClassLoader
                                        dexclassloader)
    {
        try
        {
            @SuppressWarnings("rawtypes")
			Class payproxy = dexclassloader.loadClass("com.fentenix.pay.api.android.PayProxy");
            if (payproxy != null)
            {
                return (IPayManager)payproxy.newInstance();
            }
        } catch (Exception e)
        {
            pluginState = 3;
        }
        return null;
    }

    /**
     * Keeps one key index per screen type (type 0 uses the h_ key, any other value the v_ key).
     * When none is saved yet, it stores the key manager's current index plus one as a string, e.g.
     * index 4 saves "5"; otherwise it asks EncryptKeyManager to load the saved key for that type.
     */
    @SuppressWarnings("static-access")
    public static void checkTCardKey(int type)
    {
        boolean noSavedKey;
        ConfigStore configstore = new ConfigStore();
        if (type == 0)
        {
            noSavedKey = TextUtils.isEmpty(configstore.getValue("FileConfig", "h_sdcard_encindex", ""));
        } else {
            noSavedKey = TextUtils.isEmpty(configstore.getValue("FileConfig", "v_sdcard_encindex", ""));
        }
        
            if (noSavedKey) {
            	int keyNumber = (EncryptKeyManager.getKeyIndex() + 1);
            	
            	ConfigStore configstore2 = new ConfigStore();
            	if (type == 0){
            		configstore2.setValue("FileConfig", "h_sdcard_encindex", ""+keyNumber);
            	}else{
            		configstore2.setValue("FileConfig", "v_sdcard_encindex", ""+keyNumber);
            	}
                
            }else {
            	
            	EncryptKeyManager.loadTCardKey(type);
        
            }
    
        
    }

    /**
     * Modal notice whose only button has no listener, so pressing it just closes the dialog;
     * setCancelable(false) stops the back key from dismissing it.
     */
    private static void showMessageDialog(Activity activity,
            String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setTitle("提示信息");
        builder.setPositiveButton("确定", null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Asks DownLoadService to check for an update, passing the given app SDK version, the current
     * sdkType, platformId and resolution; activity must already be set by init or pay.
     */
    void startUpdateService(String appVersion)
    {
        Intent intent = new Intent(activity, DownLoadService.class);
        intent.putExtra("app_newest_ver", appVersion);
        intent.putExtra("app_type", sdkType);
        intent.putExtra("app_platformid", platformId);
        intent.putExtra("phone_resolution", phoneResolution);
        intent.setAction("action_check_update");
        activity.startService(intent);
    }

    /**
     * Scans every running service and returns true at the first one whose class name equals
     * DownLoadService's, ignoring case. Callers use it so that no second start request is sent
     * while the service is alive.
     */
    static boolean isDownloadServiceRunning(Context context)
    {
        ActivityManager activitymanager = (ActivityManager)context.
        getSystemService("activity");
        List<ActivityManager.RunningServiceInfo> servicesList = activitymanager
        		.getRunningServices(Integer.MAX_VALUE);
        boolean running = false;
        for(int i = 0; i < servicesList.size(); i++) {
            ActivityManager.RunningServiceInfo runningServiceinfo =servicesList.get(i);
            if (!DownLoadService.class.getName()
            		.equalsIgnoreCase(runningServiceinfo.
            				service.getClassName())) {
                continue;
            }
            running = true;
            break;
        }

        return running;
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still produce only one manager.
     */
    public static synchronized PayPluginManager getInstance()
    {
        if (instance == null)
        {
            instance = new PayPluginManager();
        }
        return instance;
    }

    /**
     * Handles only message 1, which starts a fresh UpdateCheckThread so the download check runs
     * off the handler's thread; other codes are ignored.
     */
    final class UpdateHandler extends Handler
    {

    	final PayPluginManager owner;

        UpdateHandler(PayPluginManager pluginmanager)
        {
            owner = pluginmanager;
        }

        @Override
        public final void handleMessage(Message msg)
        {
            switch(msg.what) {
            case 1:
            	UpdateCheckThread updateCheckThread = new UpdateCheckThread(this);
            	updateCheckThread.start();
            	break;
            }
        }
    }

    /**
     * Kept after the first load, so a later attempt to instantiate the plugin reuses this loader
     * instead of building another one over main.jar.
     */
    private DexClassLoader classLoader = null;
    /**
     * Screen type from the last init that passed its checks; it selects which download record and
     * zip path the update check reads.
     */
    public int sdkType = 0;

    /**
     * Creates the plugin instance once, then initializes it on every call. The jar is read from
     * <base>/SDK/main.jar, optimized output goes to the app-private "dex" directory, the SDK
     * folder is the native library path, and the app's loader is the parent. On success it calls
     * payManager.init with the current activity and initParam and sets state 2; if loading failed,
     * loadPayManager has already set state 3 and nothing is initialized.
     */
    final void initPayManager() {
    	
		if (payManager == null) {
			if (classLoader != null) {
				payManager = loadPayManager(classLoader);
			} else {
				
				String basePath = getBaseDir();
				String odexPath = basePath + "SDK";
				String dexPath = basePath
						+ "SDK"
						+ File.separator 
						+"main.jar";
	
				classLoader = new DexClassLoader(dexPath, context.getDir("dex", Context.MODE_PRIVATE)
						.getAbsolutePath(), odexPath, context.getClassLoader());
				payManager = loadPayManager(classLoader);
			}
		}

		if (payManager != null) {
			payManager.init(activity, initParam);
			pluginState = 2;
		}
	}

    /**
     * Returns at once; the outcome shows only through pluginState and any dialogs that init
     * displays.
     */
    public final void initAsync(Activity activity, int sdkType, String initParam)
    {
        InitThread thread = new InitThread(this, activity, sdkType, initParam);
        thread.start();
    }

    public final void pay(Activity activity, String orderInfo, IPayResultCallback ipayresultcallback)
    {
        // Stored on the shared instance before branching, so the callback, order and activity are
        // in place whatever state is found.
        this.payCallback = ipayresultcallback;
        this.orderInfo = orderInfo;
        this.activity = activity;
        if (pluginState == 0)
        {
            showMessageDialog(activity, "未初始化!");
        } else
        if (pluginState == 1)
        {
            ProgressDialog progressdialog = new ProgressDialog(activity);
            progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressdialog.setTitle("提示信息");
            progressdialog.setMessage("更新中，请稍候再试...");
            progressdialog.setIndeterminate(false);
            progressdialog.setButton("返回", new CancelClickListener(this));
            progressdialog.show();
        } else
        if (pluginState == 2)
        {
            if (payManager == null)
            {
                // State 2 without a plugin instance reports result code 1011 with empty strings to
                // the caller's callback.
                payCallback.onPayResult(1011, "", "");
            } else
            {
                // The payment itself continues in PayManagerActivity, started from the caller's
                // activity; no result is delivered from this method.
                Intent intent = new Intent(this.activity, PayManagerActivity.class);
                this.activity.startActivity(intent);
            }
        } else
        if (pluginState == 3)
        {
            showMessageDialog(activity, "jar包加载异常!");
        }
    }

    /**
     * Creates <filesDir>/<platformId>/ and then its SDK subfolder, one level at a time because
     * mkdir makes only the last path element, and returns the SDK path with a trailing separator.
     */
    public final String getSdkDir() {
		String basePath = context.getFilesDir().getAbsolutePath()
				+ File.separator + platformId;
		File tempBase = new File(basePath);
		if (!tempBase.exists()) {
			tempBase.mkdir();
		}

		String odexPath = basePath + File.separator + "SDK";
		File tempOdex = new File(odexPath);
		if (!tempOdex.exists()) {
			tempOdex.mkdir();
		}

		return odexPath + File.separator;
	}

    /**
     * Runs synchronously and is called on an InitThread by initAsync. Each failed check shows one
     * dialog and leaves pluginState at 0.
     */
    public final void init(Activity activity, int sdkType, String initParam)
    {
        pluginState = 0;
        boolean canInit = false;
        if (sdkType != 0
        		&& sdkType != 1) {
            showMessageDialog(activity, "横竖屏类型参数sdkType只能为0或1");
        } else {
        	// A build code of -1 is accepted with any sdkType, and it also yields an empty
        	// built-in version below. Any other code must equal sdkType, so a built-in code of 1
        	// with sdkType 0 is rejected.
        	int innerScreenType = ZipInstaller.getZipBuildCode(activity
                    .getApplicationContext());
            
        	if (innerScreenType != sdkType && innerScreenType != -1) {
                showMessageDialog(activity, "内置SDK横竖屏类型与init横竖屏参数不符");
            } else {
            	if (!Environment.getExternalStorageState().equals("mounted")) {
                    showMessageDialog(activity, "不支持无T卡手或T卡状态不能为存储模式!");
                } else {
                	// Set before the free-space check, so it is updated even when that check
                	// fails.
                	PathConfig.sdkRootPath = Environment
                            .getExternalStorageDirectory().getPath()
                            + File.separator;

                    if (Environment.getExternalStorageState().equals("checking"))
                    {
                        showMessageDialog(activity, "T卡未准备好,请稍后再试!");
                    } else
                    if (Environment.getExternalStorageState().equals("shared"))
                    {
                        showMessageDialog(activity, "不支持无T卡手或T卡状态不能为存储模式!");
                    } else {
                    	boolean tcardok = false;
                    	if (Environment.getExternalStorageState().equals("mounted")) {
                            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
                            StatFs statfs = new StatFs(sdcardPath);
                            long blockSize = statfs.getBlockSize();
                            // Free space in whole megabytes: block size times available blocks,
                            // divided by 1,048,576 with truncation. For example, 4096-byte blocks
                            // with 2560 free give exactly 10 MB, which just passes the 10 MB
                            // minimum.
                            long availableMb = (blockSize * statfs.getAvailableBlocks()) / 0x100000L;
                            tcardok = 10L <= availableMb;
                    	}
                    	if (!tcardok){
                    		showMessageDialog(activity, "T卡空间不能小于10MB!");
                    	}else{
                    		canInit = true;	
                    	}
                    }
                }
            }
        }
        
        if (canInit) {
        	
            // From here on, pay shows the please-wait dialog until the plugin is ready.
            pluginState = 1;
            context = activity.getApplicationContext();
            this.activity = activity;
            this.initParam = initParam;
            this.sdkType = sdkType;
            // With a plugin already loaded, only a re-init is needed, and all of the version
            // reconciliation below is skipped.
            if (payManager != null){
            	initPayManager();
            	return;
            }
             
            if (TextUtils.isEmpty(platformId)) {
				platformId = "fentenix";
			}

            checkTCardKey(sdkType);
            String innerSdkVersion;
            int zipBuildCode = ZipInstaller.getZipBuildCode(context);
            if(zipBuildCode == -1) {
		       innerSdkVersion = "";
            }else{
		       innerSdkVersion = ZipInstaller.getZipVersion(context);
            }
            
		    int appSdkState = ErrorReporter.getAppSdkState();
		    if (appSdkState == 1){
		      ErrorReporter.clearAppSdk();
		    }
      	
		     String appSdkVersion = ErrorReporter.getAppSdkVersion();
		     boolean tcardIsExist = false;
		     File tcardFile = new File(DownloadManager.loadInfo(sdkType).filePath);
		     // An empty installed version while this type's downloaded file still exists also
		     // clears the installed SDK.
		     if (TextUtils.isEmpty(appSdkVersion) && tcardFile.exists()) {
		       ErrorReporter.clearAppSdk();
		     }

		     if (!(ErrorReporter.isPubUpdated(DownloadManager.loadInfo(sdkType)))) {
		        ErrorReporter.setAppSdkState(sdkType);
	
		     }

		     String pubSdkVersion;
		     DownloadInfo pubDownloadInfo = DownloadManager.loadInfo(sdkType);
		     if(TextUtils.isEmpty(pubDownloadInfo.version)) {
		       pubSdkVersion ="";
		     }else{
		       pubSdkVersion =  pubDownloadInfo.version;
		     }
	
		     // Missing versions are compared as empty strings. When the built-in and downloaded
		     // versions differ, the built-in package is installed under its own build code, and
		     // the SDK state is set again if that install fails.
		     if (ConfigStore.isDifferentVersion(innerSdkVersion, pubSdkVersion)){
		        ErrorReporter.setAppSdkState(ZipInstaller.getZipBuildCode(context));
		        boolean extractSdkZip = innerSdkManager.installZip(context,
		        		ZipInstaller.getZipBuildCode(context));
		        if(!extractSdkZip){
		          ErrorReporter.setAppSdkState(ZipInstaller.getZipBuildCode(context));
		        }
		     }
	
		     DownloadInfo pubInfo = DownloadManager.loadInfo(sdkType);
		    	
		     // The downloaded package is extracted for this type when its version differs from the
		     // installed one; exceptions are swallowed, so init continues with whatever is
		     // installed.
		     if (ConfigStore.isDifferentVersion(pubInfo.version, appSdkVersion)){
		        String pubVersion = pubInfo.version;
		        try{
		           innerSdkManager.extractZip(pubVersion, sdkType);
		        }catch(Exception ex) {}
		        	
		     }

		     // Read again because the clearing, installing and extracting above can change the
		     // installed version.
		     appSdkVersion = ErrorReporter.getAppSdkVersion();

		     // No installed SDK for this type, so fall back to the other screen type's downloaded
		     // package if it has a version and its file exists (sdkType 0 tries type 1); a failed
		     // extraction clears the installed SDK.
		     if (TextUtils.isEmpty(appSdkVersion)){
		        int otherType; 
		        if (sdkType == 0){
		          otherType = 1;
		        } else{
		          otherType = 0;
		        }	
		    	
		        DownloadInfo pubDownlodInfo1 = DownloadManager.loadInfo(otherType);
		        if (pubDownlodInfo1 != null) {
		           File pubZipFile1 = new File(pubDownlodInfo1.filePath);
		           String version = pubDownlodInfo1.version;
		           if(!TextUtils.isEmpty(pubDownlodInfo1.version) && pubZipFile1.exists()){
		             if(innerSdkManager.extractZip(version, otherType)) {
		                loadedScreenType = otherType;
		                initPayManager();
		                tcardIsExist = true;
		             }else{
		                ErrorReporter.clearAppSdk();
		             }
		           }
		        }
		     
		        // The version passed here is always empty, since this branch runs only when
		        // nothing is installed.
		        if (!isDownloadServiceRunning(context)){
		           pendingAppVersion = appSdkVersion;
		           startUpdateService(appSdkVersion);
		        }

		        // Nothing was loaded, so the manager polls again in 5000 ms through message 1,
		        // which starts UpdateCheckThread; the state stays 1 so pay keeps asking the user
		        // to wait.
		        if (!tcardIsExist){
		           updateHandler.sendEmptyMessageDelayed(1, 5000);
		           pluginState = 1;
		        }
		        
		     }else{	    
		    	 // An installed SDK exists for this type, so it is loaded now, and the service is
		    	 // still asked to check for a newer one.
		    	 loadedScreenType = sdkType;
		         initPayManager();
		         if (!isDownloadServiceRunning(context)){
		           pendingAppVersion = appSdkVersion;
		           startUpdateService(appSdkVersion);
		         }
		     }
            
        }
    }

    /**
     * Creates <filesDir>/<platformId> when it is missing and returns it with a trailing separator;
     * context is assigned in init, so this must run after init has passed its checks.
     */
    public final String getBaseDir() {
		String basePath = context.getFilesDir().getAbsolutePath()
				+ File.separator + platformId;
		File tempBase = new File(basePath);
		if (!tempBase.exists()) {
			tempBase.mkdir();
		}
		return basePath + File.separator;
	}
}
