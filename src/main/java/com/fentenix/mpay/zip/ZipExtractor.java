/*
 * Extracts every entry of a zip archive into a target directory and refuses any entry whose
 * canonical path would land outside it. Directory entries are created and file entries are
 * streamed to disk, in archive order. Any exception stops the walk and makes the result false, and
 * whatever was already written stays in place.
 */
package com.fentenix.mpay.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压文件工具类
 */
public final class ZipExtractor {
	
	// 解压zip文件到path目录
	public static boolean unzip(File zip, String path) {
		boolean extractSuccess = true;
		@SuppressWarnings("resource")
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zip);
			File base = new File(path);
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				if(entry.isDirectory()){
					String	 zipEntryName = entry.getName();
					String dirstr = path + File.separator + zipEntryName;
					// Directory names are re-decoded from ISO-8859-1 bytes as GB2312, but file
					// entries below are not, so the two kinds of path are built differently.
					dirstr = new String(dirstr.getBytes("8859_1"),"GB2312");
					File f = new File(dirstr);
					if (!isInside(base, f)) {
						throw new IOException("zip entry outside target directory: " + zipEntryName);
					}
					f.mkdir();
				} else {
					String dirstr = path + "/" + entry.getName();
					if (!isInside(base, new File(dirstr))) {
						throw new IOException("zip entry outside target directory: " + entry.getName());
					}
					// Parent folders are not created here, so if a file's directory entry has not
					// come earlier in the archive, this throws and the whole call returns false.
					OutputStream os = new BufferedOutputStream(new FileOutputStream(dirstr));
					InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
					
					int readLen = 0;
					byte[] buf = new byte[1024];
										
					try {
						while ((readLen = is.read(buf, 0, 1024)) != -1) {
							os.write(buf, 0, readLen);
						}
					} finally {
						is.close();
						os.close();
					}
				}
			}
			zipFile.close();
		} catch (Exception e) {
			extractSuccess = false;
			try {
				if (zipFile != null)
					zipFile.close();
			} catch (IOException e1) {}
		}
		return extractSuccess;
	}

	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so that a sibling such as base2 does not count as inside base.
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}


}
