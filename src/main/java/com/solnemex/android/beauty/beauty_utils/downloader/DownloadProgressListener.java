/*
 * Callbacks for reporting a download's start failure, interruption, and running downloaded byte
 * count.
 */
package com.solnemex.android.beauty.beauty_utils.downloader;

public interface DownloadProgressListener {  
	
	/** 
	 * 获取文件大小之前的错误处理 
	 */  
	public void onDownloadStartError();  
	
	public void onDownloadingInterrupted();  

    public void onDownloadSize(long size);// 实时获知文件已经下载的数据长度  

}
