/*
 * Holds process-wide download state in static fields: the current task's info, its start and end
 * times, and a queue that maps keys to task info. getDownloadTask must be called before
 * cancelIfInTaskList, because it lazily creates queueList.
 */
package com.lenovo.lsf.download.oper;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
* 下载管理
*/
public class DownLoadTask {
	/**
	 * 下载管理
	 */
	public static DownLoadTask downloadTask = null;
	public static DownloadTaskInfo downloadTaskInfo;
	/**
	 * the System startTime of Task
	 */
	public static long startTime = 0;
	/**
	 * the System endTime of Task
	 */
	public static long endTime = 0;

	/**
	 * 总下载队列
	 */
	public static Map<String, DownloadTaskInfo> queueList = null;

	public static DownLoadTask getDownloadTask() {
		if (downloadTask == null) {
			downloadTask = new DownLoadTask();
		}
		if (queueList == null) {
			queueList = new HashMap();
		}
		return downloadTask;
	}

	/**
	 * 如果任务列表中存在该任务取消
	 */

	public void cancelIfInTaskList(String queuekey) {

		// Marks the matching task as cancelled unless it already is, then drops it from the queue;
		// an unknown key leaves the queue unchanged.
		for (Map.Entry<String, DownloadTaskInfo> queueinfo : queueList
				.entrySet()) {
			if (queuekey.equals(queueinfo.getKey())) {
				if (queueinfo.getValue().isCancel()) {
					Log.i("queuegetkey", "已经取消:" + queueinfo.getValue().isCancel());
					queueList.remove(queueinfo.getKey());
				} else {

					queueinfo.getValue().setCancel(true);
					queueList.remove(queueinfo.getKey());
				}
				// 键唯一，移除后停止遍历以免并发修改
				break;
			}
		}
	}
}
