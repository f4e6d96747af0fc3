/*
 * Thin wrapper over named SharedPreferences files. Each method opens the file named by
 * savefilename in private mode, then reads or writes one key or clears them all. The download code
 * keeps one such file per download, with the save path stored as a string under fileSavePath and
 * progress stored as ints. getFileOper must run first, because every method uses the static
 * context it stores.
 */
package com.lenovo.lsf.download.oper;

import android.content.Context;
import android.content.SharedPreferences;

public class FileOper {
    public static FileOper fileOper;
    public static Context mContext;
    /**
     * Only the first non-null context is kept for the life of the process; contexts passed in
     * later calls are ignored.
     */
    public static FileOper getFileOper(Context context) {
        if (fileOper == null) {
            fileOper = new FileOper();
        }
        if (mContext == null) {
            mContext = context;
        }
        return fileOper;
    }


    /**
     * 插入
     * @param savefilename
     * @param key
     * @param values
     */

    public void FileInsert(String savefilename, String key, int values) {

        SharedPreferences sp = mContext.getSharedPreferences(savefilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, values);
        // commit writes synchronously and returns only after the write, so a later query or a
        // process restart sees the value.
        editor.commit();

    }
    /**
     * 插入  file savepath
     * @param savefilename
     * @param key
     * @param values
     */

    public void FilesaveInsert(String savefilename, String key, String values) {

        SharedPreferences sp = mContext.getSharedPreferences(savefilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, values);
        editor.commit();

    }

    /**
     * 获取storagename  key 的Path
     * @param savefilename
     * @param key
     * @return String
     */

    public String FilepathQuery(String savefilename, String key) {
    	SharedPreferences sp = mContext.getSharedPreferences(
				savefilename, Context.MODE_PRIVATE);
        // Returns null when the key was never stored or was removed by FileClear.
        return sp.getString(key, null);
    }

    /**
     * 删除storagename 中key值
     * @param savefilename
     * @param key
     */


    public void FileRemove(String savefilename, String key) {
        SharedPreferences sp = mContext.getSharedPreferences(
                savefilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * 修改
     * @param savefilename
     * @param key
     * @param values
     */
    public void FileModify(String savefilename, String key, int values) {
        SharedPreferences sp = mContext.getSharedPreferences(
                savefilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, values);
        editor.commit();

    }
    /**
     * 修改
     * @param savefilename
     * @param key
     * @param values
     */


    public void FileModify(String savefilename, String key, String values) {
        SharedPreferences sp = mContext.getSharedPreferences(
                savefilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, values);
        editor.commit();

    }

    /**
     * 查
     * @param savefilename
     * @param key
     */

    public int FileQuery(String savefilename, String key) {

    	SharedPreferences sp = mContext.getSharedPreferences(
				savefilename, Context.MODE_PRIVATE);
        // A missing key reads as 0, which callers cannot tell apart from a stored zero.
        return sp.getInt(key,0);
    }
    
    /**
     * 清除
     * @param savefilename
     * 
     */
    public void FileClear(String savefilename){
        SharedPreferences sp = mContext.getSharedPreferences(
                savefilename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes every key in this preferences file, including the saved path and the progress,
        // which resets the download so it starts over.
        editor.clear();
        editor.commit();
    }
    
    
    
    
}
