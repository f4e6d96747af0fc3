/*
 * Downloads a zip archive for slot type 0 or 1, checks its MD5 and records it in ConfigStore.
 * startDownload picks a URL, derives platform id and version from the file name, prepares a .tmp
 * file, stores the temporary version and md5, and hands off to a FileDownloader cached per path.
 * onDownloadComplete must later be called with the same path, because it reads the tempPath and
 * info left by the last startDownload. On a matching checksum it replaces the slot's stored record
 * and renames the file to drop the .tmp suffix.
 */
package com.fentenix.mpay.downmgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.fentenix.mpay.loader.PayPluginManager;
import com.fentenix.mpay.secmgr.ConfigStore;
import com.fentenix.mpay.secmgr.EncryptKeyManager;
import com.fentenix.mpay.secmgr.ErrorReporter;
import com.fentenix.mpay.tools.PathConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 库文件下载管理
 * 
 */
public final class DownloadManager {
	
	/**
	 * Created lazily on the first getInstance call; all callers then share tempPath, info and the
	 * task map.
	 */
	private static DownloadManager instance;
	
	/**
	 * Temporary file of the most recent startDownload; onDownloadComplete checksums and renames
	 * this file.
	 */
	private String tempPath;
	
	private Long startTime;
	
	/**
	 * FileDownloader objects keyed by the unselected path string given to startDownload, so
	 * repeating a path reuses its downloader.
	 */
	private Map tasks = new HashMap();
	
	private DownloadInfo info = new DownloadInfo();
	
	public static DownloadManager getInstance() {
		if(instance == null){
			instance = new DownloadManager();
		}
		return instance;
	}
	/**
	 * 当前下载任务
	 */
	public FileDownloader task;
	
	public DownloadListener listener = null;
	
	/**
	 * 地址由 & 分隔为两个，连接 wifi 时选择第二个，否则选择第一个
	 */
	public static String selectUrl(String url){
		String newUrl = "";
		String[] data = url.split("&");
		// Anything other than exactly two parts yields the empty string, which startDownload
		// rejects.
		if(data.length !=2){
			return newUrl;
		}
		ConnectivityManager conn = (ConnectivityManager) PayPluginManager.getInstance().context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// Only an active Wi-Fi connection picks the second address; no network or any other type
		// picks the first. Example: "a&b" gives "b" on Wi-Fi and "a" on mobile.
		boolean isMobile = info != null && (info.getType() == ConnectivityManager.TYPE_WIFI) ? false :true;
		if(isMobile){
			newUrl = data[0];
		}else{
			newUrl = data[1];
		}
		return newUrl;
	}
	/**
	 * 创建 dir + pathA 与其下的 pathB 目录，并创建临时文件 name.tmp，失败时返回 null
	 */
	private String prepareTempFile(String dir, String pathA, String pathB, String name) {
		String tempPath = null;
		File pathFile = null;
		
		String path = dir + pathA;
		pathFile = new File(path);
		if(!pathFile.exists()){
			pathFile.mkdirs();
		}

		path = path + File.separator + pathB;
		pathFile = new File(path);
		if(!pathFile.exists()){
			pathFile.mkdirs();
		}
		
		tempPath = path + File.separator + name;
		// The recorded path has no .tmp suffix, so after the rename in onDownloadComplete the
		// saved path names the finished zip.
		info.filePath = tempPath;
		tempPath = tempPath + ".tmp";
		
		File tempFile = new File(tempPath);
		// An existing temp file is left in place and its path returned; only a failing
		// createNewFile gives null.
		if(!tempFile.exists()){
			try {
				tempFile.createNewFile();
				return tempPath;
			} catch (IOException e) {
				tempPath = null;
			}
		}			
		return tempPath;
	}
	
	public static void clearTmpInfo(int type){
		ConfigStore sc = new ConfigStore();
		if(type == 0){
			sc.remove("h_tmp_version");
			sc.remove("h_tmp_md5");	
		}else if(type == 1){
			sc.remove("v_tmp_version");
			sc.remove("v_tmp_md5");	
		}
	}
	
	public static void saveInfo(DownloadInfo task){
		ConfigStore sc = new ConfigStore(task.type);

		if(task.type == 0){
			sc.putString("h_downloaded_version", task.version);
			sc.putString("h_downloaded_md5", task.md5);
			sc.putString("h_zip_path", task.filePath);
			sc.putString("h_zip_filename", task.fileName);	
		}else if(task.type == 1){
			sc.putString("v_downloaded_version", task.version);
			sc.putString("v_downloaded_md5", task.md5);
			sc.putString("v_zip_path", task.filePath);
			sc.putString("v_zip_filename", task.fileName);	
		}
		
	}
	
	public static DownloadInfo loadInfo(int type){
		DownloadInfo task = new DownloadInfo();
		ConfigStore sc = new ConfigStore(type);
		if(type == 0){
			task.version = sc.getString("h_downloaded_version", "");
			task.md5 = sc.getString("h_downloaded_md5", "");
			task.filePath = sc.getString("h_zip_path", "");
			task.fileName = sc.getString("h_zip_filename", "");
		}else if(type == 1){
			task.version = sc.getString("v_downloaded_version", "");
			task.md5 = sc.getString("v_downloaded_md5", "");
			task.filePath = sc.getString("v_zip_path","");
			task.fileName = sc.getString("v_zip_filename", "");	
		}else{
			// Types other than 0 and 1 yield null rather than an empty record.
			task = null;
		}
		return task;
	}
	
	private static String getFileName(String path) {
		URL url = null;
		String name = null;
		try {
			url = new URL(path);
		} catch (MalformedURLException e) {			
			return name;
		}
		
		String resName = url.getFile();
		String[] words = resName.split("/"); 
		name = words[words.length - 1];
		return name;
	}
	
	public static void clearDownloadedInfo(int type){
		ConfigStore sc = new ConfigStore();
		if(type == 0){
			sc.remove("h_downloaded_version");
			sc.remove("h_downloaded_md5");
			sc.remove("h_zip_path");
			sc.remove("h_zip_filename");
			// Besides the record written by saveInfo, the slot's encindex entry is removed before
			// checkTCardKey runs for the same type.
			sc.remove("h_sdcard_encindex");
			PayPluginManager.getInstance().checkTCardKey(0);
		}else if(type == 1){
			sc.remove("v_downloaded_version");
			sc.remove("v_downloaded_md5");
			sc.remove("v_zip_path");
			sc.remove("v_zip_filename");
			sc.remove("v_sdcard_encindex");
			PayPluginManager.getInstance().checkTCardKey(1);
		}
	}
	/*
	 * 下载
	 */
	public final int startDownload(Context context, String path, int fileSize, String md5, int type){
		this.startTime = System.currentTimeMillis();
		this.listener = null;
		
		info.platformId = PayPluginManager.getInstance().platformId;
		info.type = type;
		
		boolean success = false;
		
		//download path
		String url = DownloadManager.selectUrl(path);
		
		// url valid ?
		if(TextUtils.isEmpty(url) || !url.startsWith("http://") || !url.endsWith(".zip"))
		{
			return -1;
		}
		
		// filename/ version / platform check
		String fileName = DownloadManager.getFileName(url);
		info.fileName = fileName;
		String[] words;
		String zipName = fileName.substring(0, fileName.length() - 4);
		
		if(zipName.contains("_")){
			// The first two underscore parts are platform id and version: "p1_23.zip" gives
			// platformId "p1" and version "23". A name without an underscore returns -1.
			words = zipName.split("_");
			info.platformId = words[0];
			info.version = words[1];
			success = true;
		}	

		if(success){
			tempPath = this.prepareTempFile(PathConfig.baseDir, ".lenove_pay", info.platformId, fileName);
					
			task = (FileDownloader)tasks.get(path);			
			if(task == null){
				task = new FileDownloader(path, tempPath, context);
				tasks.put(path, task);
			}
			
			info.md5 = md5;

			// 保存临时下载信息
			ConfigStore sc = new ConfigStore(info.type);
			// Temporary version and md5 are stored before the transfer starts; clearTmpInfo
			// removes them only after a verified download.
			if(info.type == 0){			
				sc.putString("h_tmp_version", info.version);
				sc.putString("h_tmp_md5", info.md5);
			}else if(info.type == 1){
				sc.putString("v_tmp_version", info.version);
				sc.putString("v_tmp_md5", info.md5);		
			}
			
			task.splitTasks(fileSize);
						
			int result = task.download();
			return result;
		}
		return -1;
	}
	
	/**
	 * 下载进度回调，全部下载完毕时进行md5校验
	 */
	public final int onDownloadComplete(String path, int downloadSize, int fileSize){
		int result = 0;
		if(downloadSize == fileSize){	
			((FileDownloader)tasks.get(path)).clearTasks();
							
			String fileMd5 = EncryptKeyManager.getFileMd5(new File(tempPath));
			// Hex case is ignored. A mismatch reports the error, keeps the .tmp file and returns
			// 1010.
			if(fileMd5.compareToIgnoreCase(info.md5) != 0){
				ErrorReporter.report(info.type);				
				result = 1010;
			}else{
				DownloadManager.clearTmpInfo(info.type);
				// The old record is cleared before saveInfo writes the new values under the same
				// key names, so the clear cannot remove them.
				DownloadManager.clearDownloadedInfo(info.type);
				DownloadManager.saveInfo(info);				
				File zipFile = new File(tempPath);
				// Drops the four-character ".tmp" suffix, giving the path already stored in
				// info.filePath.
				String newZipName = tempPath.substring(0, tempPath.length() - 4);
				if(zipFile.renameTo(new File(newZipName))){
					result = 0;
				}else{
					result = -1;
					ErrorReporter.report(info.type);
				}
			}
		}else{
			// Any size short of the total returns -2 and changes nothing.
			result = -2;
		}
		
		return result;
	}
}
