/*
 * Worker loop behind DownLoadService. Each pass calls checkUpdate, compares the server version
 * with the version in the stored DownloadInfo for this type, and if that comparison passes runs
 * DownloadManager.startDownload with the values checkUpdate left on the service. It shares the
 * service's finished flag and the static failCount. Passes repeat until a download returns 0, the
 * server reports no update, or three counted failures occur, and every exit calls stopSelf.
 */
package com.fentenix.mpay.downmgr;

import com.fentenix.mpay.secmgr.ConfigStore;
import com.fentenix.mpay.secmgr.ErrorReporter;

final class DownloadThread extends Thread{
	final DownLoadService mDownLoadService;
	 
    DownloadThread(DownLoadService aService){
        super();
        mDownLoadService=aService;
    }
    
    @Override
	public final void run() {
        while (true) {
      	  if(mDownLoadService.finished) break;
      	  //下载次数为3次
      	  if(DownLoadService.failCount>2){
      		  mDownLoadService.finished=false;
      		  mDownLoadService.stopSelf();
      		  break;
      	  }
      	  
      	  int code=mDownLoadService.checkUpdate(mDownLoadService.platformId,mDownLoadService.newestVersion,mDownLoadService.updateType,mDownLoadService.resolution);
      	  // Codes 1 and 4 retry after one second without touching failCount, so network or reply
      	  // errors alone never end the loop; if the sleep is interrupted, the continue is skipped
      	  // and the pass goes on to the download step.
      	  if (code==1||code==4){//网络连接异常和服务端返回协议异常后，间隔1秒后重复连接
      		  try{
      		    sleep(1*1000);
      		    continue;
      		  } catch (Exception e){
      		  }
      	  }
      	  if (code==5){//判断服务端没有可更新的资源，停止线程
      		  mDownLoadService.finished=true;
      		  mDownLoadService.stopSelf();
      		  break;
      	  }
      	  // When isNewerVersion fails for the server version against the stored task version, the
      	  // else branch marks the work finished without downloading.
      	  DownloadInfo task=DownloadManager.loadInfo(mDownLoadService.updateType);
      	  if (ConfigStore.isNewerVersion(mDownLoadService.localVersion,task.version)){
      		  int type = mDownLoadService.updateType;
      		  String tempVer = "";
      		  ConfigStore store = new ConfigStore(type);
      		  // Type 0 reads h_tmp_version, type 1 reads v_tmp_version; any other type keeps ""
      		  // and so always takes the clearing branch.
      		  if (type == 0) {
      			  tempVer = store.getString("h_tmp_version", "");
      		  } else if (type == 1) {
      			  tempVer = store.getString("v_tmp_version", "");
      		  }
              // When the stored temp version differs from the server's,
              // ErrorReporter.clearDownload runs for this type before the download; when they
              // match, the download starts without it.
              if (!tempVer.equals(mDownLoadService.localVersion)) {
            	  ErrorReporter.clearDownload(mDownLoadService.updateType);
                  int result = DownloadManager.getInstance().startDownload(mDownLoadService, mDownLoadService.url,mDownLoadService.fileSize,mDownLoadService.md5,mDownLoadService.updateType);
                  // Only 0 finishes; 1010, 6 and 7 count as failures, and any other code counts as
                  // neither, so the pass simply repeats.
                  if (result == 0) {
                	  mDownLoadService.finished=true;
                  } else if (result==1010){//下载失败后重试
                	  DownLoadService.failCount++;
        		  } else if (result==6) { // file not found on server
        			  DownLoadService.failCount++;
        		  } else if (result==7) { // connection failed
        			  DownLoadService.failCount++;
        		  }
              } else {
            	  int result = DownloadManager.getInstance().startDownload(mDownLoadService, mDownLoadService.url,mDownLoadService.fileSize,mDownLoadService.md5,mDownLoadService.updateType);
                  if (result == 0) {
                	  mDownLoadService.finished=true;
                  } else if (result==1010){//下载失败后重试
                	  DownLoadService.failCount++;
        		  } else if (result==6) { // file not found on server
        			  DownLoadService.failCount++;
        		  } else if (result==7) { // connection failed
        			  DownLoadService.failCount++;
        		  }
              }
      	  } else {
      		  mDownLoadService.finished=true;
      	  }
      	  
      	  // Unfinished passes wait five seconds and then start over with a new checkUpdate.
      	  if (!mDownLoadService.finished) {
          	  try {
      			  sleep(5*1000);
      		  } catch (Exception e){
      		  }
      		  continue;
      	  }

      	  // After a finished pass, if the server version compares newer than the intent's version,
      	  // the zip named "_<newestVersion>_<type>.zip" is deleted, e.g. "_1.2_0.zip" for version
      	  // 1.2, type 0.
      	  if(ConfigStore.isNewerVersion(mDownLoadService.localVersion, mDownLoadService.newestVersion)){
      		  ConfigStore _config= new ConfigStore(); 
      		             _config.deleteFile("_"+mDownLoadService.newestVersion+"_"+mDownLoadService.updateType+".zip");
      	  }
      	  mDownLoadService.stopSelf();
      	  break;
        }
    }

}
