/*
 * Keeps download progress records in an SQLite file stored under the plugin root path, inside a
 * per-platform "database" folder. The constructor opens the file whose path getDbPath builds, and
 * onCreate creates the single download_info table.
 */
package com.fentenix.mpay.downmgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentenix.mpay.loader.PayPluginManager;
import com.fentenix.mpay.tools.PathConfig;

import java.io.File;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // The version is fixed at 1, so for a file this helper created onUpgrade is never reached.
        super(context, getDbPath(), null, 1);
    }

    /**
     * Returns root + ".vendor_pay"/platformId/database/download.db and creates the directories as
     * a side effect, so SQLiteOpenHelper can open the file there; PayPluginManager's platformId
     * must already be set, since a null id is appended as the text "null".
     */
    public static String getDbPath() {
        StringBuffer sb = new StringBuffer(PathConfig.rootPath + ".vendor_pay");
        sb.append(File.separator).append(PayPluginManager.getInstance().platformId);
        sb.append(File.separator).append("database");
        File file = new File(sb.toString());
        if (!file.exists()) file.mkdirs();
        sb.append(File.separator).append("download.db");
        return sb.toString();
    }

    /**
     * Uses the same path as the constructor, so it deletes the very file the helper opens; false
     * means nothing was deleted.
     */
    public static boolean removeDatabase(Context context) {
        return context.deleteDatabase(getDbPath());
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // One row per download thread: its start_pos..end_pos byte range, progress in
        // compelete_size (queries must use that spelling), the total file_size and the url.
        db.execSQL("create table download_info(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, "
                + "start_pos integer, end_pos integer, compelete_size integer,file_size integer,url char)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
