/*
 * Background service that, when started with the check-update action, copies the intent's
 * parameters into its fields and starts a DownloadThread. That thread calls checkUpdate in a loop.
 * checkUpdate asks the server for update info through RequestDispatcher, decrypts each reply field
 * with key index keySeq+1, and stores size, digest, version and download URL on the service. The
 * thread then reads those fields to download. The finished flag and the static failCount are
 * shared with the thread and decide when it calls stopSelf.
 */
package com.fentenix.mpay.downmgr;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;

import com.fentenix.mpay.loader.PayPluginManager;
import com.fentenix.mpay.network.InfoRequest;
import com.fentenix.mpay.network.RequestDispatcher;
import com.fentenix.mpay.network.ServerResponse;
import com.fentenix.mpay.secmgr.ConfigStore;
import com.fentenix.mpay.secmgr.DesProxy;
import com.fentenix.mpay.secmgr.EncryptKeyManager;
import com.fentenix.mpay.zip.ZipInstaller;

public class DownLoadService extends Service {
	public String platformId;
	public String newestVersion;
	public String localVersion;
	public String url;
	public String md5;
	public int fileSize;
	public int updateType;
	public String resolution;
	/**
	 * Set by DownloadThread; true ends its loop on the next pass.
	 */
	public boolean finished=false;
	/**
	 * Static, and in the shown code only incremented, so failures carry over to later starts of
	 * the service in the same process.
	 */
	public static int failCount=0;
	// 配置
	ConfigStore settings=new ConfigStore();
	// 更新
	ZipInstaller updateClient=new ZipInstaller();
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Other actions do nothing; each matching start spawns a new thread that shares and
		// overwrites these same fields.
		if (intent.getAction().equals("action_check_update")) {
			platformId=intent.getStringExtra("app_platformid");
			newestVersion=intent.getStringExtra("app_newest_ver");
			updateType=intent.getIntExtra("app_type", -1);
			resolution=intent.getStringExtra("phone_resolution");				
			DownloadThread mDownloadThread =new DownloadThread(DownLoadService.this);
			mDownloadThread.start();
		}
		return START_STICKY_COMPATIBILITY;
	}

	/**
	 * 从服务端检测更新
	 * @return 返回错误码，如返回0，则有更新
	 */
	final int checkUpdate(String platformId,String newestVersion,int updateType,String resolution) {
		// The request's random seq picks the key index used to encrypt the request's Body-Sign;
		// the reply carries its own keySeq for decrypting fields.
		InfoRequest r=new InfoRequest();
		r.seq=EncryptKeyManager.randomKeySeq();
		r.version=newestVersion;
		r.platformId=platformId;
		r.resolution=resolution;
		r.type=updateType;
		
		ConnectivityManager cm = (ConnectivityManager)PayPluginManager.getInstance().context.getSystemService(Service.CONNECTIVITY_SERVICE);  
		NetworkInfo ni = cm.getActiveNetworkInfo();  
		boolean connected=false;
		// An absent or unavailable active network returns 1, which the thread retries after one
		// second.
		if (ni != null&&ni.isAvailable()) {  
			connected=true;
		}
	   	if(!connected){
	   	    return 1; // no network
		}

		RequestDispatcher dispatcher = RequestDispatcher.getInstance();
		ServerResponse rsp= dispatcher.send(r);
		// RequestDispatcher also returns null when the reply signature fails, so a bad signature
		// and no reply both give 4.
		if (rsp == null)
			return 4; // no valid response

		// errorCode 0 with both URL parts empty is the only "no update" case (5); any other
		// errorCode still goes on to decrypt the fields.
		if (rsp.errorCode == 0 && TextUtils.isEmpty(rsp.url) && TextUtils.isEmpty(rsp.urlQuery)){
			return 5;//无更新
		}
		String temp=rsp.fileSize;
		temp=DesProxy.decrypt(temp, (rsp.keySeq+1));
		if (TextUtils.isEmpty(temp)){
			return 4; // content error
		}
		// -1 is the failure marker: for text such as "12ab" the swallowed parse error leaves -1
		// and the method returns 4; a decrypted "-1" is rejected the same way.
		int fileSize = -1;
		try{
			fileSize=Integer.parseInt(temp);
		}catch (Exception e){}
		
		if (fileSize==-1)
		{
			return 4; // content error
		}
		// Fields are stored one by one, so an early return later on (for example an empty md5)
		// leaves fileSize new while md5, localVersion and url keep the values of the last
		// successful check.
		this.fileSize=fileSize;
		
		temp=rsp.md5;
		temp=DesProxy.decrypt(temp, (rsp.keySeq+1));
		if (TextUtils.isEmpty(temp)){
			return 4; // content error
		}
		md5=temp;
		
		temp=rsp.version;
		temp=DesProxy.decrypt(temp, (rsp.keySeq+1));
		if(TextUtils.isEmpty(temp)){
			return 4; // content error
		}
		// localVersion holds the server's version, which the thread compares with the stored
		// download record.
		localVersion=temp;
		
		temp=rsp.url;
		temp=DesProxy.decrypt(temp, (rsp.keySeq+1));
		if (TextUtils.isEmpty(temp)){
			return 4;
		}
		
		String query=DesProxy.decrypt(rsp.urlQuery, (rsp.keySeq+1));
		if (TextUtils.isEmpty(query)){
			return 4;
		}
		// Joins the decrypted base and query with "&", e.g. "a?x=1" and "y=2" give "a?x=1&y=2".
		url=temp+"&"+query;
		
		return 0;
	}	

}
