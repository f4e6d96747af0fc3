/*
 * Chooses and validates where a download is saved, either on external storage or in the app's
 * files directory, and writes the choice into the FileDownloader's saveFileDir and saveFile
 * fields. checkoldfilepath handles a resumed download. It reads the stored path from
 * SharedPreferences through FileOper and keeps that path if the file still exists and its volume
 * has room for the remaining bytes. Otherwise it clears the stored progress and passes control to
 * checkfilepath, which picks a fresh location and prefers external storage. Both methods first
 * refresh the shared size fields through setSize, so the free-space figures are current at the
 * moment of the call.
 */
package com.lenovo.lsf.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lenovo.lsf.download.oper.DownLoadTask;
import com.lenovo.lsf.download.oper.FileOper;
import com.lenovo.lsf.download.oper.NetWorkSetting;

import java.io.File;
import java.io.IOException;

public class GetDownloadSavePath {

    private String TAG = "GetDownloadSavePath";
    public static GetDownloadSavePath mGetDownloadSavePath;
    /**
     * Lazily creates the shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static GetDownloadSavePath getGetDownloadSavePath() {
        if (mGetDownloadSavePath==null) {
        	mGetDownloadSavePath=new GetDownloadSavePath();
        }
        return mGetDownloadSavePath;
    }
    /**
     * Free bytes on external storage from the last setSize call; a value of -1 is treated below as
     * a missing SD card.
     */
    long ExterSize;

    long InterSize;
    /**
     * Extra headroom in bytes that must stay free beyond what the file itself needs.
     */
    long moreSize;

   

    //获取SD卡和内存空间是否足够

    private void setSize(FileDownloader mFileDownloader){
        // Snapshots the headroom and both free-space figures; every comparison below reads these
        // fields, so this must run first.
        moreSize = NetWorkSetting.SUS_DOWNLOAD_MINUSERSPACESIZE;
        ExterSize=mFileDownloader.netWorkset.getAvailableExternalMemorySize();
        InterSize = mFileDownloader.netWorkset.getAvailableInternalMemorySize();
        Log.i(TAG, "SD==ExterSize====>" +ExterSize+"DATA==InterSize====>"+InterSize+"moreSize====>"+moreSize);
    }

    /**
     * Returns true when the download may continue with saveFileDir and saveFile set, and false
     * when the volume holding the file lacks room. mFileDownloader must already hold fileSize and
     * hasdownloadSize, because the remaining need is fileSize minus hasdownloadSize plus moreSize.
     */
    protected  boolean checkoldfilepath(String filename ,FileDownloader mFileDownloader,FileOper fileOper,Context mContext){

        setSize(mFileDownloader);
       // 查询历史SharedPreferences中文件的地址
        mFileDownloader.saveFileDir = fileOper.FilepathQuery(mFileDownloader.savefileopername , "fileSavePath");
        Log.i(TAG, "getsaveFileDir====>"+mFileDownloader.saveFileDir);
       // 如果文件不存在，刷新目标文件大小和校验单变量
        mFileDownloader.saveFile = new File(mFileDownloader.saveFileDir);
        if (!mFileDownloader.saveFile.exists()) {
            // Resetting the shared task's downloaded length and clearing the per-file preferences
            // keeps the progress record consistent with the missing file before a new path is
            // chosen.
            DownLoadTask.downloadTaskInfo.setDownLength(0);
            // 将文件对应的已下载数据sp置为0
            fileOper.FileClear(mFileDownloader.savefileopername);
            // 重新计算文件保存路径
            return checkfilepath(filename,mFileDownloader,mContext);
        } else {
            // 根据文件的存储路径判断历史文件所在的硬盘空间，并计算变量是否小于SharedPreferences中记录的值，判断文件存储空间是否够用
            String filesavePath = mFileDownloader.saveFileDir.substring(0, mFileDownloader.saveFileDir.lastIndexOf("/"));
            // 手机SD卡的根目录
            String SDPATH = Environment.getExternalStorageDirectory().toString();
            // 存放文件的路径
            String datapath = mContext.getFilesDir().toString();
            // 判断文件存放路径下是否还有足够大小空间存储文件，如果剩余空间小于剩余文件所需内存空间则删除文件并将SharedPreferences种记录的数据置零
            if (filesavePath.equals(SDPATH)) {
                // 判断SD卡剩余空间
                if (ExterSize >= (mFileDownloader.fileSize - mFileDownloader.hasdownloadSize) + moreSize) {
                    return true;
                } else {
                    // A value of -1 drops the progress and the partial file and chooses a new
                    // location. A card that is present but full instead returns false and keeps
                    // the partial file.
                    if (ExterSize == -1) {
                        Log.i(TAG, "SD卡不存在");
                        // 将SharedPreferences种记录的数据置零，并且删除该下载文件
                        fileOper.FileClear(mFileDownloader.savefileopername);
                        if (mFileDownloader.saveFile.exists())
                            mFileDownloader.saveFile.delete();
                        DownLoadTask.downloadTaskInfo.setDownLength(0);
                        return checkfilepath(filename,mFileDownloader,mContext);

                    } else {
                        // SD卡存在，空间不足以符合下载条件
                        return false;
                    }
                }
            } else if (filesavePath.equals(datapath)) {

                // Applies the same remaining-need test to internal free space; on a shortage the
                // partial file and its record are kept.
                if (InterSize >=  (mFileDownloader.fileSize -mFileDownloader.hasdownloadSize) + moreSize){
                    return true;
                } else {

                    // 内存空间，空间不足以符合下载条件
                    return false;
                }

            } else {
                // A stored path outside both roots is discarded together with its partial file and
                // its record, and the download restarts at a freshly chosen location.
                Log.i(TAG, "get new file's save place");

                // 将SharedPreferences种记录的数据置零，并且删除文件中已存在的临时文件
                fileOper.FileClear(mFileDownloader.savefileopername);
                mFileDownloader.saveFile.delete();
                DownLoadTask.downloadTaskInfo.setDownLength(0);
                return checkfilepath(filename,mFileDownloader,mContext);
            }

        }
    }

    /**
     * Picks a location for a download that starts from zero, so the whole fileSize plus headroom
     * must fit, and external storage wins when both volumes fit. Returns false when neither volume
     * has room or the permission change fails; in both cases saveFileDir is left unchanged.
     */
    protected  boolean checkfilepath(String filename,FileDownloader mFileDownloader,Context context){
        setSize(mFileDownloader);
        // 优先保存到SD卡，空间不足时保存到内部存储
        if (ExterSize >= mFileDownloader.fileSize+ moreSize){
            mFileDownloader.saveFileDir = Environment.getExternalStorageDirectory().toString() +"/"+filename;
            mFileDownloader.saveFile = new File(mFileDownloader.saveFileDir);
            Log.i(TAG, "saveFile=sdcard=>"+mFileDownloader.saveFile.getAbsolutePath());
            return true;
        }else if (InterSize >= mFileDownloader.fileSize + moreSize){
            String fileDir = context.getFilesDir().toString().trim();
            File fileF = new File(fileDir);
            if(!fileF.exists()){
                fileF.mkdirs();
            }
            // chmod 711 gives the owner full access and everyone else execute-only access on the
            // files directory, so other processes can reach a file by its exact path without
            // listing the directory. A non-zero exit status, or a failure to run or wait for the
            // process, returns false.
            if ( fileF.isDirectory()){
                try {
                Process p = Runtime.getRuntime().exec(new String[] {"chmod", "711", fileF.getPath()});
                int status = p.waitFor();
                    if(status!=0){
                        Log.i(TAG, "modify file's power error------fileDir------");
                        return false; 
                    }
                  
                }catch(IOException e){
                    e.printStackTrace();
                    return false; 
                }catch(InterruptedException e){
                    e.printStackTrace();
                    return false; 
                }
            }
            // Only the path and File object are set here; the file itself is created later by
            // whatever writes to saveFile.
            mFileDownloader.saveFileDir = context.getFilesDir().toString() +"/"+filename;
            mFileDownloader.saveFile = new File(mFileDownloader.saveFileDir);
            Log.i(TAG, "saveFile=data=>"+mFileDownloader.saveFile.getAbsolutePath());
            return true;
        }else{
            return false;
        }

    }
}
