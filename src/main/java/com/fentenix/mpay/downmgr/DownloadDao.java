/*
 * Keeps the per-thread ranges and progress of segmented downloads in the download_info table, one
 * row per thread and url. A downloader first asks isFirst. It then either saves fresh tasks with
 * saveTasks or reloads them with getTasks, and it calls updateProgress as bytes arrive. Once the
 * file is done, clear drops the whole database.
 */
package com.fentenix.mpay.downmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 分段下载进度的存取 (download.db 的 download_info 表)
 */
public final class DownloadDao {
	
	private DatabaseHelper helper;
	
	public DownloadDao(Context context) {
		helper = new DatabaseHelper(context);
	}
	
	/** 该地址是否还没有保存的下载任务 */
	public final boolean isFirst(String url) {
		Cursor cursor = helper.getReadableDatabase().rawQuery("select count(*) from download_info where url=?", new String[] { url });
		try {
			// count(*) always yields one row; the moveToFirst check only guards an empty cursor,
			// which also counts as having no saved tasks.
			return !cursor.moveToFirst() || cursor.getInt(0) == 0;
		} finally {
			cursor.close();
		}
	}
	
	public final void saveTasks(List<DownloadTask> tasks) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (DownloadTask task : tasks) {
			ContentValues values = new ContentValues();
			values.put("thread_id", task.getThreadId());
			values.put("start_pos", task.getStartPos());
			values.put("end_pos", task.getEndPos());
			values.put("compelete_size", task.getCompleteSize());
			values.put("file_size", task.getFileSize());
			values.put("url", task.getUrl());
			// Each task is inserted on its own, so saving twice for one url leaves duplicate rows
			// that getTasks would return together.
			db.insert("download_info", null, values);
		}
	}
	
	public final List<DownloadTask> getTasks(String url) {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"select thread_id,start_pos,end_pos,compelete_size,file_size,url from download_info where url=? order by thread_id", new String[] { url });
		try {
			while (cursor.moveToNext()) {
				// Column order follows the select list and the DownloadTask constructor:
				// thread_id, start_pos, end_pos, compelete_size, file_size, url.
				tasks.add(new DownloadTask(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5)));
			}
		} finally {
			cursor.close();
		}
		return tasks;
	}
	
	public final void updateProgress(int threadId, int completeSize, String url) {
		ContentValues values = new ContentValues();
		values.put("compelete_size", completeSize);
		// Rows are matched on both thread id and url, so two downloads that each have a thread 0
		// keep separate progress.
		helper.getWritableDatabase().update("download_info", values, "thread_id=? and url=?", new String[] { "" + threadId, url });
	}
	
	/** 下载完成后删除进度库 */
	public final void clear(Context context) {
		// The helper is closed before the database is removed, so no open handle stays on the file
		// being deleted.
		helper.close();
		DatabaseHelper.removeDatabase(context);
	}
	
	public final void close() {
		helper.close();
	}
}
