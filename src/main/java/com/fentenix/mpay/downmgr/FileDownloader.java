/*
 * Downloads one url into a local file by byte ranges, resuming from progress stored through
 * DownloadDao. splitTasks must run first: for a new url it sizes the file and saves fresh tasks,
 * otherwise it reloads the saved ones. download then fetches each task's remaining range and
 * writes it at the matching offset. It saves progress after every buffer, lets DownloadManager
 * decide when a task ends, and returns the last status. clearTasks drops the stored progress
 * afterwards.
 */
package com.fentenix.mpay.downmgr;

import android.content.Context;

import com.fentenix.mpay.loader.PayPluginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileDownloader{

	private String filePath;//文件的保存路径
	private int threadCount;//下载的线程数量
	private List tasks;
	private DownloadDao dao;
	private String url;
	
	public FileDownloader(String url,String filePath,Context context){
		this.url=url;
		this.filePath=filePath;
		// With one thread the whole file is a single task, though splitTasks works for any count.
		this.threadCount=1;
		dao=new DownloadDao(context);
	}
	
	/**
	 * 生成下载的任务
	 * @param fileSize
	 */
	public final void splitTasks(int fileSize){
      if(dao.isFirst(this.url)){
          //创建本地文件
          try {
               File file=new File(this.filePath);
               if(!file.exists())  file.createNewFile();                  
               RandomAccessFile randOut=new RandomAccessFile(file,"rwd");
               // The file is sized up front so every task can seek to its own offset and write
               // there.
               randOut.setLength(fileSize);
               randOut.close();
          } catch (Exception e) {
          }
          
		  // Integer division; the last task takes the remainder. For 1000 bytes and 3 threads the
		  // range is 333, giving 0-332, 333-665 and 666-999.
		  int range=fileSize/threadCount;
		  tasks=new ArrayList();
		
		  for(int i=0;i<threadCount-1;i++){
			DownloadTask task=new DownloadTask(i,i*range,(i+1)*range-1,0,fileSize,this.url);
			tasks.add(task);
		  }
		  DownloadTask task1=new DownloadTask(threadCount-1,(threadCount-1)*range,fileSize-1,0,fileSize,this.url);
		  tasks.add(task1);
		  dao.saveTasks(tasks);
      }else{
    	  // The saved rows carry each task's completeSize, so download continues where it stopped.
    	  tasks=dao.getTasks(this.url);  
      }
	}
	
	/**
	 * 清除所有任务
	 */
	public final void clearTasks(){
		Context context=PayPluginManager.getInstance().context;
		dao.clear(context);
	}
	
	
	//执行下载
	public final int download() {			
	    int status = -1;
	    
		for (Iterator it = tasks.iterator(); it.hasNext();) {
	    	DownloadTask task=(DownloadTask) it.next();
	    	HttpURLConnection connection = null;
	    	RandomAccessFile outputStream=null;
	    	InputStream inputStream = null;
	    	try {
	    		// The stored url is passed through DownloadManager.selectUrl, and its result is
	    		// what gets requested.
	    		String usingUrl=DownloadManager.getInstance().selectUrl(task.getUrl());
	    	    URL url=new URL(usingUrl);
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("GET");
				//设置获取实体数据的范围
				connection.setRequestProperty("Range", "bytes="+(task.getStartPos()+task.getCompleteSize())+"-"+task.getEndPos());
				
				
				// Progress counts from startPos, so with startPos 0, completeSize 400 and endPos
				// 999 the request asks for bytes=400-999 and writing begins at offset 400.
				outputStream=new RandomAccessFile(this.filePath,"rwd");
				//设置本地文件从哪个位置开始写数据
				outputStream.seek(task.getStartPos()+task.getCompleteSize());
				
				inputStream=connection.getInputStream();
				//服务端忽略Range而返回整个文件时，从文件头重新写入
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// A 200 answer carries the whole body, so saved progress is discarded and
					// writing restarts at offset 0.
					task.setCompleteSize(0);
					outputStream.seek(0);
				}
				byte[]buffer=new byte[4096];
				int result;
				while(true){
					int count=inputStream.read(buffer);
					if (count==-1) {
						// end of stream keeps the previous status
						result = status;
						// If the stream ends before any onDownloadComplete result, the status left
						// by the previous task (initially -1) is kept.
						break;
					}
					outputStream.write(buffer,0,count);
					//把下载的进度存放到数据库中
					int completeSize=count+task.getCompleteSize();
					task.setCompleteSize(completeSize);
					// Progress is stored after every buffer of up to 4096 bytes, so a resume
					// restarts right after the last stored buffer.
					dao.updateProgress(task.getThreadId(),completeSize, task.getUrl());
			
				    // The return value decides whether reading goes on, and it becomes this task's
				    // status when the loop ends.
				    result = DownloadManager.getInstance().onDownloadComplete(task.getUrl(), completeSize, task.getFileSize());
				    // -2 means keep reading, anything else ends this task
				    if (result != -2) {
				    	break;
				    }
				}
				status = result;
			}
	    	catch (Exception e1) {	
				//找不到文件或无法连接到UP服务器
				if (e1 instanceof FileNotFoundException) {
		  	        // HttpURLConnection throws FileNotFoundException from getInputStream for a
		  	        // missing resource, which is reported as 6; a refused connection is 7 and
		  	        // anything else -1.
		  	        status = 6;
				} else if(e1 instanceof ConnectException) {
					status = 7;
				} else {
			    	status = -1;
			    }
			} finally{
				try {
					if (inputStream != null)
						inputStream.close();
					if (outputStream != null)
						outputStream.close();
					if (connection != null)
						connection.disconnect();
					dao.close();
				} catch (Exception e2){
					if (e2 instanceof FileNotFoundException) {
			  	        status = 6;
					} else if(e2 instanceof ConnectException) {
						status = 7;
					} else {
				     	status = -1;
				    }
				}
			}
	    }
		return status;		
	}

}
