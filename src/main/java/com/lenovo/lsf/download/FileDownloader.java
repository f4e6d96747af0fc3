/*
 * Runs a resumable single-file HTTP download whose progress is persisted through FileOper under a
 * key taken from the file name. downloadTask checks connectivity, lets GetDownloadInfo load or
 * create the shared DownLoadTask.downloadTaskInfo and the saved length, and turns its result code
 * into a finish or error callback. On a ready result it resolves the save location through
 * GetDownloadSavePath and runs download on a new thread. download writes from the stored offset
 * into a RandomAccessFile, records the length after every chunk, and ends in finishCallBack or
 * stopCallBack, which release the file and connection and notify DownloadCallBack.
 * stopDownloadTask only sets a cancel flag and closes the stream, so the worker stops at its next
 * loop check.
 */
package com.lenovo.lsf.download;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.download.callback.DownloadCallBack;
import com.lenovo.lsf.download.oper.DownLoadTask;
import com.lenovo.lsf.download.oper.DownloadTaskInfo;
import com.lenovo.lsf.download.oper.FileOper;
import com.lenovo.lsf.download.oper.HttpDown;
import com.lenovo.lsf.download.oper.NetWorkSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileDownloader {
    private static final String TAG = "PK_PAYMENT";
    /**
     * Static and overwritten by every constructor with the app's shared_prefs directory;
     * GetDownloadInfo looks there for the '<key>.xml' record that marks an earlier partial
     * download.
     */
    public static String FILEPATH = "";
    private Context context;
    private FileOper fileOper;
    DownloadTaskInfo taskInfo = null;
    NetWorkSetting netWorkset;
    protected String downloadUrl;
    protected int fileSize = 0;
    protected String saveFileDir = null;
    protected String savefileopername = "";
    HttpDown httpdown;
    String filename = "";
    File saveFile;
    /**
     * Set by GetDownloadInfo to that record's path and passed to onFinish.
     */
    public static String diaryPath = null;
    /**
     * Bytes already stored: loaded from the record, reset to 0 when the file is missing or shorter
     * than recorded, and advanced chunk by chunk in download.
     */
    protected int hasdownloadSize = 0;
    RandomAccessFile randFile;
    InputStream inputStream = null;
    boolean isCancel = false;
    boolean isNetWorkUse = true;
    DownloadCallBack mDownloadCallBack;

    DownLoadTask downloadTask;

    public FileDownloader(Context context) {
        this.context = context;
        fileOper = FileOper.getFileOper(context);
        taskInfo = new DownloadTaskInfo();
        FILEPATH = context.getApplicationInfo().dataDir
                + "/shared_prefs/";
    }

    /**
     * update downloadfile info
     *
     * @param pos
     */
    protected synchronized void update(int pos) {

        fileOper.FileModify(savefileopername, "downloadlength", pos);
        DownLoadTask.downloadTaskInfo.setDownLength(pos);

    }

    /**
     * download file task
     *
     * @param downloadCallBack
     * @param downloadUrl
     */
    public void downloadTask(final DownloadCallBack downloadCallBack,
                             final String downloadUrl) {
        int result = 0;
        netWorkset = new NetWorkSetting(context);
        httpdown = new HttpDown(downloadUrl);
        mDownloadCallBack = downloadCallBack;
        this.downloadUrl = downloadUrl;
        boolean checkfilepath = false;
        if (!netWorkset.checkNetWorkUse()) {
            stopCallBack("DWN_001");
            return;
        }
        if (downloadTask == null) {
            downloadTask = DownLoadTask.getDownloadTask();
        }
        Log.i(TAG, "downloadUrl====>" + downloadUrl);
        filename = httpdown.getFileName();
        Log.i(TAG, "downloadfilename====>" + filename);
        // The persistence key drops the last extension: 'app.apk' gives 'app', and a name without
        // a dot is used unchanged.
        savefileopername = filename.lastIndexOf(".") < 0 ? filename : filename.substring(0, filename.lastIndexOf("."));
        Log.i(TAG, "downloadsavefileopername====>" + savefileopername);
        final GetDownloadInfo mGetDownloadInfo = new GetDownloadInfo();
        // Existing shared task info is treated as a download already in progress, so code 12 is
        // reported without contacting the server.
        if (DownLoadTask.downloadTaskInfo != null) {
            result = 12;
        } else {
            // Set before the query so a stopDownloadTask arriving while it runs, which clears this
            // flag when no task info exists yet, makes getDownFileInfo return 12.
            GetDownloadInfo.notStopTaskInfo = true;
            result = mGetDownloadInfo.getDownFileInfo(httpdown, fileOper, FileDownloader.this);

        }
        // Codes from getDownFileInfo: 11 file already complete, 10 stored-size or path lookup
        // failed, 8 no connection, 9 any other exception, -1 no task info, 12 stopped or busy, 0
        // ready to transfer.
        switch (result) {
            case 11:
                finishCallBack(1);
                break;
            case 10:
                stopCallBack("DWN_010");
                break;
            case -1: // other error
                stopCallBack("DWN_012");
                break;
            case 9:
                stopCallBack("DWN_009");
                break;
            case 8: // network failed
                stopCallBack("DWN_008");
                break;
            case 12:
                stopCallBack("DWN_007");
                break;
            case 0:
                GetDownloadSavePath mGetDownloadSavePath = GetDownloadSavePath
                        .getGetDownloadSavePath();
                // A positive saved length means a resume, so the previously recorded path is
                // checked instead of choosing a new location.
                if (hasdownloadSize > 0) {
                    checkfilepath = mGetDownloadSavePath.checkoldfilepath(filename, FileDownloader.this, fileOper, context);
                } else {
                    checkfilepath = mGetDownloadSavePath.checkfilepath(filename,
                            FileDownloader.this, context);
                }
                if (checkfilepath) {
                    // The transfer runs off the calling thread; downloadTask returns at once and
                    // the caller learns the outcome only through the callbacks.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // An earlier entry for the same URL is cancelled before the current
                            // task info is registered in queueList under its URL.
                            downloadTask.cancelIfInTaskList(downloadUrl);
                            DownLoadTask.queueList.put(DownLoadTask.downloadTaskInfo.getUrl(), DownLoadTask.downloadTaskInfo);
                            // Paired with endTime in finishCallBack to log the elapsed download
                            // time.
                            DownLoadTask.startTime = System.currentTimeMillis();
                            download();

                        }

                    }).start();

                } else {
                    stopCallBack("DWN_006");
                }
                break;
            default:
                break;
        }

    }

    /**
     * download file
     */
    public void download() {
        isNetWorkUse = netWorkset.checkNetWorkUse();
        if (isNetWorkUse) {
            try {
                // Mode "rwd" writes file content to the device synchronously on every write, so
                // the length recorded by update never runs ahead of the data on disk.
                randFile = new RandomAccessFile(saveFile, "rwd");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                stopCallBack("DWN_011");
                return;
            }
            // Preallocates the full length; when the size is 0 or less, the file grows as data
            // arrives instead.
            if (fileSize > 0)
                try {
                    randFile.setLength(fileSize);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    stopCallBack("DWN_009");
                    return;
                }
            print("the download's file length:" + DownLoadTask.downloadTaskInfo.getDownLength());
            print("fileSize:" + fileSize);
            // The save path is recorded by modifying the row if one exists, otherwise by inserting
            // it.
            if (fileOper.FilepathQuery(savefileopername, "fileSavePath") != null) {
                fileOper.FileModify(savefileopername, "fileSavePath",
                        saveFile.getAbsolutePath());
            } else {
                fileOper.FilesaveInsert(savefileopername, "fileSavePath",
                        saveFile.getAbsolutePath());
            }
            int startPos = DownLoadTask.downloadTaskInfo.getDownLength();
            int endPos = DownLoadTask.downloadTaskInfo.getFileLength();
            Log.i(TAG, "startPos==>" + startPos);
            Log.i(TAG, "endPos==>" + endPos);
            // Requests only the range from the saved offset to the total length, so a resumed
            // download skips bytes already stored.
            inputStream = httpdown.getInStream(startPos, endPos);
            if (inputStream == null) { // failed to get the inputStream
                Log.i(TAG, "stop download,networkerror");
                stopCallBack("DWN_008");
                return;
            }

            isCancel = DownLoadTask.downloadTaskInfo.isCancel();
            if (isCancel) {
                Log.i(TAG, "stop download,canceldownload");
                stopCallBack("DWN_007");
                return;
            }
            // write buffer
            byte[] buffer = new byte[8192];
            // count starts at 0, so the first pass writes nothing and only runs the cancel, stream
            // and network checks before the first read.
            int count = 0;
            try {
                randFile.seek(startPos);
                // Each pass checks cancel, stream and connectivity, writes the previous chunk at
                // the current file position, records the new total, then reads the next chunk of
                // at most 1024 bytes into the 8192-byte buffer.
                while (true) {
                    isCancel = DownLoadTask.downloadTaskInfo.isCancel();
                    if (isCancel) {
                        stopCallBack("DWN_007");
                        return;
                    }
                    if (inputStream == null) {
                        stopCallBack("DWN_008");
                        return;
                    }
                    isNetWorkUse = netWorkset.checkNetWorkUse();
                    if (!isNetWorkUse) {
                        stopCallBack("DWN_001");
                        return;
                    }
                    randFile.write(buffer, 0, count);
                    hasdownloadSize = hasdownloadSize + count;
                    Log.i(TAG, "the file's size has download:" + hasdownloadSize);
                    update(hasdownloadSize);
                    count = inputStream.read(buffer, 0, 1024);
                    if (count == -1 || isCancel || !isNetWorkUse)
                        break;
                }
                Log.i(TAG, "the file's size has download:" + hasdownloadSize);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                stopCallBack("DWN_011");
                return;
            } catch (IOException e) {
                e.printStackTrace();
                stopCallBack("DWN_009");
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                stopCallBack("DWN_007");
                return;
            }
            // Completion is judged by the counted bytes: with fileSize 5000 and 5000 counted it
            // finishes, and with 4000 it reports DWN_007 while the saved 4000 lets the next run
            // resume there.
            if (hasdownloadSize >= fileSize)
                finishCallBack(0);
            else {
                stopCallBack("DWN_007");
            }

        } else {
            stopCallBack("DWN_008");
        }
    }

    /**
     * close stream
     *
     * @param isFinish 判断最后下载的状态
     */
    private void finishCallBack(int isFinish) {
        // The file and connection are released before the permission change and the callback, so
        // the finished file is closed when the listener receives its path.
        closeRandFile();
        if (inputStream != null) {
            httpdown.closeInputStream(inputStream);
            if (httpdown.connect())
                httpdown.cancelConn();
        }
        if (mDownloadCallBack != null) {
            String apksavePath;
            // isFinish 1 comes from the already-complete branch of downloadTask, where no save
            // path was chosen in this call, so the path is read back from the stored record.
            if (isFinish == 1) {
                apksavePath = fileOper.FilepathQuery(savefileopername,
                        "fileSavePath");
            } else {
                apksavePath = saveFile.getAbsolutePath();
            }
            Log.i("chmod", "apksavePath ==========" + apksavePath);
            // The directory part decides the branch: a path containing 'sdcard' is reported
            // directly, and any other is first made world-readable with chmod 644.
            String savepath = apksavePath.substring(0,
                    apksavePath.lastIndexOf("/"));
            Log.i("chmod", "savepath ==========" + savepath);
            if (savepath.contains("sdcard")) {
                DownLoadTask.endTime = System.currentTimeMillis();
                Log.i(TAG, "file download time======>"
                        + String.valueOf(DownLoadTask.endTime - DownLoadTask.startTime));
                if (mDownloadCallBack != null) {
                    mDownloadCallBack.onFinish(apksavePath, diaryPath);
                }
            } else {
                try {
                    // chmod runs as a separate process and is waited for; exit status 0 leads to
                    // onFinish, any other status reports DWN_014, and a failure to start or an
                    // interrupted wait reports DWN_013.
                    Process p = Runtime.getRuntime().exec(
                            new String[] {"chmod", "644", apksavePath});
                    int status = p.waitFor();
                    if (status == 0) {
                        Log.i("chmod", "chmod succeed==========");
                        DownLoadTask.endTime = System.currentTimeMillis();
                        Log.i(TAG, "file download time======>"
                                + String.valueOf(DownLoadTask.endTime - DownLoadTask.startTime));
                        if (mDownloadCallBack != null) {
                            mDownloadCallBack.onFinish(apksavePath, diaryPath);
                        }
                    } else {
                        Log.i("chmod", "chmod failed==========");
                        if (isFinish == 1) {
                            stopCallBack("DWN_014");
                        } else {
                            stopCallBack("DWN_014");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (isFinish == 1) {
                        stopCallBack("DWN_013");
                    } else {
                        stopCallBack("DWN_013");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (isFinish == 1) {
                        stopCallBack("DWN_013");
                    } else {
                        stopCallBack("DWN_013");
                    }
                }
            }
        }
    }

    /**
     * @param msg print system msg
     */
    protected static void print(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * stop download task
     */
    public void stopDownloadTask() {
        // With an active task, the cancel flag stops the worker at its next loop check and the
        // stream and connection are closed through HttpDown; before any task info exists, clearing
        // notStopTaskInfo makes a running getDownFileInfo return 12.
        if (DownLoadTask.downloadTaskInfo != null) {
            DownLoadTask.downloadTaskInfo.setCancel(true);
            if (httpdown != null) {
                httpdown.closeInputStream(inputStream);
                httpdown.cancelConn();
            }
        } else {
            GetDownloadInfo.notStopTaskInfo = false;
        }
    }

    private void closeRandFile() {
        if (randFile != null) {
            try {
                randFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the file before onPauseFinish reports the code, so the partial data is released when
     * the listener reacts. closeRandFile skips a null handle, so this also serves the early exits
     * in downloadTask that happen before any file is opened.
     */
    private void stopCallBack(String errorCode) {
        closeRandFile();
        if (mDownloadCallBack != null) {
            mDownloadCallBack.onPauseFinish(errorCode);
        }
        if (httpdown != null) {
            httpdown.closeInputStream(inputStream);
            httpdown.cancelConn();
        }
    }
}
