/*
 * Finds the zip package bundled in the app's assets and copies it once to a per-platform folder
 * under the storage root. It records the copy with the download manager and later extracts it to
 * replace the SDK directory. The asset is chosen by its name, whose underscore-separated parts
 * also give the version and build code. Extraction reads the file path saved for the same type, so
 * installZip has to record it first.
 */
package com.fentenix.mpay.zip;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.fentenix.mpay.downmgr.DownloadManager;
import com.fentenix.mpay.downmgr.DownloadInfo;
import com.fentenix.mpay.loader.PayPluginManager;
import com.fentenix.mpay.secmgr.ConfigStore;
import com.fentenix.mpay.secmgr.EncryptKeyManager;
import com.fentenix.mpay.secmgr.ErrorReporter;
import com.fentenix.mpay.tools.PathConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ZipInstaller {
	/**
	 * 获取assets中内置zip包的文件名
	 */
	private static String findZipAssetName(Context context) {
		String innerZipName = "";
		AssetManager asset = context.getAssets();
		String[] assets;
		try {
			assets = asset.list("");
		} catch (Exception e) {
			return innerZipName;
		}
		for (int i = 0; i < assets.length; i++) {
			// Only the first root asset that ends in .zip and starts with the platform id is used;
			// an empty string means there was none or the listing failed.
			if (assets[i].endsWith(".zip") && assets[i].startsWith(PayPluginManager.getInstance().platformId)) {
				innerZipName = assets[i];
				break;
			}
		}
		return innerZipName;
	}
	
	/**
	 * 获取zip包的版本号
	 */
	public static String getZipVersion(Context context) {
		String[] names = findZipAssetName(context).split("_");
		String version = "";
		try {
			// For a name such as p_1.2_35.zip this gives 1.2; an empty name or one without an
			// underscore has no second part and yields an empty string.
			version = names[1];
		} catch (Exception e) {}

		return version;
	}
	
	/**
	 * 获取zip包文件名中的构建号
	 */
	public static int getZipBuildCode(Context context) {
		String[] names = findZipAssetName(context).split("_");
		int buildCode = -1;
		try {
			// Drops the last four characters, the .zip suffix, so p_1.2_35.zip gives 35; a missing
			// part or a non-number leaves -1.
			buildCode = Integer.parseInt(names[2].substring(0, names[2].length() - 4));
		} catch (Exception e) {}
		return buildCode;
	}
	
	
	private static int getInnerFileSize(Context context) {
		AssetManager asset = context.getAssets();
		int length = 0;
		try {
			InputStream is = asset.open(findZipAssetName(context));
			// The bytes available on the freshly opened asset stream are taken as its size; a
			// failure leaves 0.
			length = is.available();
			is.close();
		} catch (IOException e) {

		}
		
		return length;
	}

	

	/**
	 * 获取sdk内置zip包的inputStream
	 */
	private static InputStream openZipAsset(Context context) {
		InputStream is = null;
		AssetManager asset = context.getAssets();
		try {
			is = asset.open(findZipAssetName(context));
		} catch (Exception e) {}
		return is;
	}

	private static String createFilePath(String rootPath, String baseDir, String platformId, String inner_zip_name) {
		// 创建目录
		String path = rootPath + baseDir;
		File base = new File(path);
		if (!base.exists()) {
			base.mkdirs();
		}
		String path2 = path + File.separator + platformId ;

		File product = new File(path2);
		if (!product.exists()) {
			product.mkdirs();
		}

		// 创建文件
		String zip_path = path2 + File.separator + inner_zip_name;
		File file = new File(zip_path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				zip_path = null;
			}
		}
		return zip_path;
	}
	
	/**
	 * 查找需要安装的zip包
	 */
	public static boolean installZip(Context context,int type) {
		
		boolean isFind = false;
		InputStream open = openZipAsset(context);
		String innerZipVersion = getZipVersion(context);
		String innerZipName = findZipAssetName(context);
		
		DownloadInfo task = DownloadManager.loadInfo(type);
		File file = new File(task.filePath);
		// A recorded copy with the same asset name that is still on disk is reused, and only its
		// type is updated and saved again.
		if(task.fileName.equalsIgnoreCase(innerZipName) && file.exists()){
			task.type=type;
			DownloadManager.saveInfo(task);
			isFind = true;
		}else{
			//不存在，将内置zip包释放到内部存储卡中
			boolean isCreate = false;
			String localPlatformZip = ".partner_pay";
			String platformId = PayPluginManager.getInstance().platformId;
			String inner_zip_path = PathConfig.rootPath + localPlatformZip + File.separator + platformId + File.separator +
					innerZipName;
			File inner_zip = new File(inner_zip_path);
			
			if (inner_zip.exists()) {
				//zip包存在，判断zip包大小
				int count = 0;
				// An existing copy that is smaller than the asset gets up to ten one-second waits
				// to reach full size; if the asset size reads as 0, the loop does not run.
				while(inner_zip.length() < getInnerFileSize(context)){
					if(count < 10){//10秒后退出循环
						count++;
						try {
							Thread.sleep(1000);
						} catch (Exception e) {}
					}else{
						break;
					}
				}
				// The copy is found once it has the bundled asset's size, also when that happens
				// during the last wait.
				if(inner_zip.length() >= getInnerFileSize(context))
					isFind = true;
			} else {
				createFilePath(PathConfig.rootPath, localPlatformZip, platformId, innerZipName);
				FileOutputStream fos = null;
				try {
					//写入文件
					fos = new FileOutputStream(inner_zip_path);
					byte[] buffer = new byte[1444];
					int byteCount = 0;
					while ((byteCount = open.read(buffer)) != -1) {
						fos.write(buffer, 0, byteCount);
					}
					
					// The copy is recorded only when a non-empty hash is obtained; otherwise
					// isCreate stays false and the file stays on disk.
					String hash = EncryptKeyManager.getFileHash(new File(inner_zip.getPath()));
					if(!TextUtils.isEmpty(hash)){
						DownloadInfo info=new DownloadInfo();
						info.type = type;
						info.fileName = innerZipName;
						info.hash = hash;
						info.filePath = inner_zip_path;
						info.version = innerZipVersion;
						DownloadManager.saveInfo(info);
						isCreate = true;
					}
				} catch (Exception e1) {
					// 复制失败时删除不完整的文件，下次重新复制
					inner_zip.delete();
				} finally {
					try {
						if (fos != null)
							fos.close();
						if (open != null)
							open.close();
					} catch (IOException e) {
						// A failure while closing either stream makes the install count as failed,
						// even after the info was saved.
						isCreate = false;
					}
				}
				
				if (isCreate) {
					isFind = true;
				}
				
			}
		}
		
		// 内置zip包的流在没有复制时也要关闭（复制后已关闭，再关闭无影响）
		try {
			if (open != null)
				open.close();
		} catch (IOException e) {}
		return isFind;
	}

	/**
	 * 解压zip包文件
	 */
	public static boolean extractZip(String zip, int type) {
		boolean extractSuccess = false;
		String baseDir = PayPluginManager.getInstance().getBaseDir();
		File baseFile = new File(baseDir);
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}

		// Extraction goes into an SDK_tmp folder under the base directory first, so a failed unzip
		// leaves the current SDK folder untouched.
		String tmpPath = baseDir + "SDK_tmp";
		File newsdkPath = new File(tmpPath);
		if (!newsdkPath.exists()) {
			newsdkPath.mkdirs();
		}
		// The last character of the SDK directory string is dropped before it is used as a path.
		String sdkPath = PayPluginManager.getInstance().getSdkDir().substring(0, (PayPluginManager.getInstance().getSdkDir().length() - 1));

		DownloadInfo info = DownloadManager.loadInfo(type);
		File zipPath = new File(info.filePath);
		if (zipPath.exists()) {
			if (ZipExtractor.unzip(zipPath, tmpPath)) {
				File oldsdkFile = new File(sdkPath);
				File newsdkFile = new File(tmpPath);
				if (!oldsdkFile.exists()) {
					// Cutting off the four-character _tmp suffix renames SDK_tmp to SDK in the
					// base directory.
					if (!newsdkFile.renameTo(new File(tmpPath.substring(0, tmpPath.length() - 4)))) {
						return false;
					}
				} else {
					// The old SDK is moved to an _old name before the new one takes its place, and
					// it is deleted only after both renames succeed.
					if (!oldsdkFile.renameTo(new File(sdkPath + "_old")) || !newsdkFile.renameTo(new File(tmpPath.substring(0, tmpPath.length() - 4)))) {
						return false;
					}
					ConfigStore.deleteFile(new File(sdkPath + "_old"));
				}
				
			} else {
				return false;
			}
		} else {
			return false;
		}
		// The zip argument is used only here: success is reported only when ErrorReporter.check
		// returns 0 for it after the swap.
		if(ErrorReporter.check(zip) == 0){
			extractSuccess = true;
		}
		return extractSuccess;
	}
}
