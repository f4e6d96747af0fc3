/*
 * Fetches an image over HTTP on a background thread and saves it to external storage when there is
 * room, otherwise to the app's internal files directory. The file is named after the text that
 * follows the last '=' in the URL. getDownImage opens the connection and asks getfilepath for a
 * destination whose free space covers the content length plus a reserve from NetWorkSetting, then
 * streams the body into it. checkfileExit later looks for the same name in the same two
 * directories, in the same order. Both lookups go through isInsideDir, so a name with '..'
 * segments cannot resolve outside the chosen directory.
 */
package com.lenovo.lsf.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.lenovo.lsf.download.oper.NetWorkSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImage {
    Handler mHandler;
    Context mContext;
    /**
     * Shared with the worker thread and set back to null in its finally block, so each call starts
     * without a leftover connection.
     */
    HttpURLConnection conn = null;
    /**
     * Written only by the worker thread after the file is fully copied, so a caller reading it
     * right after getDownImage usually sees null.
     */
    String returnpath = null;
    /**
     * Running byte total added to by every download on this instance; nothing resets it between
     * calls.
     */
    long downloadfilesize;

    InputStream inputStream = null;

    public DownloadImage(Handler mHandler, Context context) {
        this.mHandler = mHandler;
        this.mContext = context;
    }

    public DownloadImage(Context context) {
        this.mContext = context;
    }

    public interface onListenerChange {
        void onChange(boolean xml_flag);
    }

    onListenerChange monListenerChange;

    public void setlistener(onListenerChange monListenerChange) {
        this.monListenerChange = monListenerChange;
    }

    /**
     * get the imge http file from server and save image
     *
     * @param imgurl
     * 请求url
     * @return returnpath; the download runs on a new thread, so this is normally still null
     */
    public String getDownImage(final String imgurl) {
        // Cleared first so a path left by an earlier call is not returned for this one.
        returnpath = null;
        new Thread() {
            public void run() {
                try {
                    Log.i("imgurl", "imgurl=====>" + imgurl);
                    URL url_address = new URL(imgurl);
                    conn = (HttpURLConnection) url_address.openConnection();
                    conn.setDoInput(true);
                    // 设置超时时间连接互联网
                    conn.setConnectTimeout(10 * 1000);
                    conn.connect();
                    inputStream = conn.getInputStream();
                    long file_length = conn.getContentLength(); // 获取文件大小
                    // getContentLength returns -1 when the length is unknown, and the space check
                    // in getfilepath needs a size, so an unknown or zero length aborts before any
                    // file is created.
                    if (file_length <= 0) {
                        throw new RuntimeException(" can not get the inputStream ");
                    }
                    if (inputStream == null) {
                        throw new RuntimeException("stream is null");
                    }
                    String saveimg = imgurl.substring(
                            imgurl.lastIndexOf("=") + 1, imgurl.length());
                    String savePath = getfilepath(saveimg, mContext,file_length);
                    Log.i("savePath", "savePath===========>" + savePath);
                    // A null path means neither storage had room or the name resolved outside its
                    // directory; the body is then not read and returnpath stays null.
                    if (savePath != null) {
                        // try-with-resources closes the output even if a read fails part way, but
                        // the partial file stays on disk and returnpath is not set.
                        try (FileOutputStream output = new FileOutputStream(savePath)) {
                            byte data[] = new byte[4096];
                            int count = 0;
                            while ((count = inputStream.read(data)) != -1) {
                                output.write(data, 0, count);
                                downloadfilesize += count;
                            }
                        }
                        returnpath = savePath;
                    }
                } catch (MalformedURLException e) {

                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        inputStream = null;
                    }
                    if (conn != null) {
                        conn.disconnect();
                        conn = null;
                    }
                }

            }
        }.start();

        return returnpath;
    }

    /**
     * @function：检查文件是否存在
     */
    public String checkfileExit(String filename, Context context) {
        String dirpath = null;
        File filedata = null;
        // Derives the name exactly as getDownImage does, so passing the same URL finds the file
        // saved from it.
        String saveimg = filename.substring(filename.lastIndexOf("=") + 1,
                filename.length());
        String externalDir = Environment.getExternalStorageDirectory().toString();
        dirpath = externalDir + "/" + saveimg;
        File file = new File(dirpath);
        // External storage is searched first, matching getfilepath's preference; a path that
        // resolves outside the directory counts as not found, and null is returned when neither
        // directory has the file.
        if (!isInsideDir(externalDir, dirpath) || !file.exists()) {
            String internalDir = context.getFilesDir().toString();
            dirpath = internalDir + "/" + saveimg;
            filedata = new File(dirpath);
            if (!isInsideDir(internalDir, dirpath) || !filedata.exists()) {
                dirpath = null;
            }
        }
        return dirpath;
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, and requires the base plus
     * a separator as prefix, so '/data/files2/x' does not match base '/data/files'. An IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @fuction: to get the save path where sdcard availd,if not return inner
     * save file's path,if both are not valid,return null
     */
    private String getfilepath(String filename, Context context, long filesize) {
        String savepath = null;
        long moreSize = NetWorkSetting.SUS_DOWNLOAD_MINUSERSPACESIZE;
        long ExterSize = 0;
        long InterSize = 0;
        NetWorkSetting mNetWorkSetting = new NetWorkSetting(mContext);
        ExterSize = mNetWorkSetting.getAvailableExternalMemorySize();
        InterSize = mNetWorkSetting.getAvailableInternalMemorySize();
        // Free space must cover the file plus the reserve: with reserve R and a 2000-byte file,
        // external storage needs at least R+2000 bytes free. Internal storage is tried only when
        // external falls short, and null is returned when both do.
        if (ExterSize >= (moreSize + filesize)) {
            String externalDir = Environment.getExternalStorageDirectory().toString();
            savepath = externalDir
                    + "/" + filename;
            if (!isInsideDir(externalDir, savepath)) {
                savepath = null;
            }

        }else if (InterSize >= (moreSize + filesize)) {
            String internalDir = context.getFilesDir().toString();
            savepath = internalDir + "/" + filename;
            if (!isInsideDir(internalDir, savepath)) {
                savepath = null;
            }
        }

        return savepath;
    }

    public void checkPicturePath(String getpath) {
        if (getpath != null) {
            if (getpath.subSequence(getpath.lastIndexOf("/") + 1, getpath.length())
                    .equals("lepay_bg.png")) {
            } else if (getpath.subSequence(getpath.lastIndexOf("/") + 1, getpath.length()).equals("lepay_close.png")) {
            } else if (getpath.subSequence(getpath.lastIndexOf("/") + 1, getpath.length()).equals("lepay_lenovo_logo.png")) {
            } else if (getpath.subSequence(getpath.lastIndexOf("/") + 1, getpath.length()).equals("lepay_union_finish_icon.png")) {
            }

        } else {
            Log.i("checkimgdir", " getpath is null====>" + getpath);
        }
    }
}
