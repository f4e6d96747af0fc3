package com.fentenix.mpay.tools;

import android.os.Environment;

import java.io.File;

/**
 * T卡上的根目录
 */
public final class PathConfig {
	
	/** T卡根目录, init 时重新写入 */
	public static String sdkRootPath = Environment.getExternalStorageDirectory().getPath() + File.separator;
	
	/** 数据库与内置zip包所在的根目录 */
	public static String rootPath = sdkRootPath;
	
	/** 下载的zip包所在的根目录 */
	public static String baseDir = sdkRootPath;
}
