/*
 * Prepares the state for one download. It restores the saved byte count when a record file exists,
 * takes the total size from the record or the server, and reconciles the saved count with the file
 * actually on disk. It then publishes a fresh DownloadTaskInfo as DownLoadTask.downloadTaskInfo.
 * getDownFileInfo writes its findings straight into the fields of the FileDownloader passed in and
 * returns the code that downloadTask switches on. The static notStopTaskInfo flag is shared with
 * FileDownloader, so a stop requested during this check keeps the task info from being published.
 */
package com.lenovo.lsf.download;

import android.util.Log;

import com.lenovo.lsf.download.oper.DownLoadTask;
import com.lenovo.lsf.download.oper.DownloadTaskInfo;
import com.lenovo.lsf.download.oper.FileOper;
import com.lenovo.lsf.download.oper.HttpDown;

import java.io.File;

public class GetDownloadInfo {
    private final String TAG = "GetDownloadInfo";
    DownloadTaskInfo taskInfo = null;
    public static boolean notStopTaskInfo = true;

    public int getDownFileInfo(HttpDown httpdown, FileOper fileOper, FileDownloader mFiledownloader) {
        taskInfo = new DownloadTaskInfo();
        int result;
        try {
            File fileexit = null;
            // The record path is FILEPATH plus the key plus '.xml', for example
            // '<dataDir>/shared_prefs/app.xml' for key 'app'; it is also kept in diaryPath for
            // onFinish.
            String diarypath = FileDownloader.FILEPATH + mFiledownloader.savefileopername + ".xml";
            FileDownloader.diaryPath = diarypath;
            fileexit = new File(diarypath);
            Log.i(TAG, "fileexit===>" + fileexit);
            // Without the record nothing was saved before, so the download starts from zero.
            if (fileexit.exists()) {
                mFiledownloader.hasdownloadSize = fileOper.FileQuery(mFiledownloader.savefileopername, "downloadlength");
                FileDownloader.print("hasdownloadSize:" + mFiledownloader.hasdownloadSize);
            } else {
                mFiledownloader.hasdownloadSize = 0;
            }

            if (httpdown.connect()) {
                try {
                    int savefileSize = fileOper.FileQuery(
                            mFiledownloader.savefileopername, "saveFileSize");
                    Log.i(TAG, "savefileSize=====>" + savefileSize);
                    // A stored size of 0 means none was recorded: the server's size is fetched
                    // once and saved, and later runs reuse the stored value so the target length
                    // stays fixed across resumes.
                    if (savefileSize == 0) {
                        int size = httpdown.getFileSize();
                        Log.i(TAG, "server's size======>" + size);
                        mFiledownloader.fileSize = size;
                        fileOper.FileInsert(mFiledownloader.savefileopername,
                                "saveFileSize", mFiledownloader.fileSize);
                    } else {
                        mFiledownloader.fileSize = savefileSize;
                    }
                    // Only on a resume: a saved count at or above the total means the file is
                    // complete (code 11). A file shorter than the count, such as 3000 bytes
                    // against a saved 4000, is deleted with its record, and the download restarts
                    // from zero. A missing file also clears the record.
                    if (mFiledownloader.hasdownloadSize > 0) {
                        String saveFileDir = fileOper.FilepathQuery(
                                mFiledownloader.savefileopername, "fileSavePath");
                        Log.i(TAG, "file save dir==========>" + saveFileDir);
                        File file = new File(saveFileDir.trim());
                        if (file.exists()) {
                            long downfilelength = file.length();
                            Log.i(TAG, "file has down length==========>" + downfilelength);
                            if (mFiledownloader.hasdownloadSize >= mFiledownloader.fileSize) {
                                httpdown.cancelConn();
                                result = 11;
                                return result;
                            } else if (downfilelength < mFiledownloader.hasdownloadSize) {
                                Log.i(TAG, "file'length less than the file's diary,delete the file,download again");
                                file.delete();
                                fileOper.FileClear(mFiledownloader.savefileopername);
                                mFiledownloader.hasdownloadSize = 0;
                            }
                        } else {
                            Log.i(TAG, "the download file is not exit");
                            fileOper.FileClear(mFiledownloader.savefileopername);
                            mFiledownloader.hasdownloadSize = 0;
                        }
                    }
                } catch (RuntimeException e) {
                    httpdown.cancelConn();
                    result = 10;
                    return result;
                }
                Log.i("", "notStopTaskInfo==================>" + notStopTaskInfo);
                // A stop requested before this point leaves the task info unpublished and yields
                // code 12.
                if (notStopTaskInfo) {
                    if (taskInfo != null) {
                        taskInfo.setFileLength(mFiledownloader.fileSize);
                        taskInfo.setUrl(mFiledownloader.downloadUrl);
                        taskInfo.setId(1);
                        taskInfo.setCancel(false);
                        taskInfo.setDownLength(mFiledownloader.hasdownloadSize);
                        // Publishing through the static field makes the info visible to download,
                        // update and stopDownloadTask.
                        DownLoadTask.downloadTaskInfo = taskInfo;
                        result = 0;
                    } else {
                        httpdown.cancelConn();
                        result = -1;
                    }

                } else {
                    result = 12;
                }
            } else {
                httpdown.cancelConn();
                result = 8;
            }

        } catch (Exception e) {
            httpdown.cancelConn();
            result = 9;
        }

        return result;
    }

}
