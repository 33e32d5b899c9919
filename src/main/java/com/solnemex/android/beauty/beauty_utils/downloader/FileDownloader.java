/*
 * Fetches a file over HTTP in one blocking call and writes it to disk, reporting to a
 * DownloadProgressListener. download records the length in fileSize, then copies the stream in 8
 * KB chunks until the end, or until exit() sets the shared volatile flag from another thread. The
 * started flag decides which error callback a failure gets, and the finally block always closes
 * the streams and the connection.
 */
package com.solnemex.android.beauty.beauty_utils.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solnemex.android.beauty.beauty_utils.Utils;

/**
 * Downloads one file into saveDir/fileName on the calling thread. Progress is reported on the
 * calling thread; the two error callbacks arrive on the main thread, since the listener touches
 * views there. After exit() the transfer stops and no callback follows.
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";

	private Context context;
	private String downloadUrl;
	private File saveFile;
	/**
	 * Volatile so that a flag set by exit() on another thread is seen by the copy loop.
	 */
	private volatile boolean exit;
	private int fileSize;

	/**
	 * threadNum is accepted for the callers; the file is fetched in one piece.
	 */
	public FileDownloader(Context context, String downloadUrl, File saveDir, String fileName, int threadNum) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.saveFile = new File(saveDir, fileName);
	}

	/** Total length in bytes, known before the first onDownloadSize. */
	public int getFileSize() {
		return fileSize;
	}

	public void exit() {
		exit = true;
	}

	/**
	 * Fetches the file. Calls onDownloadSize with the bytes written so far (the last call equals
	 * getFileSize()), onDownloadStartError when the length cannot be had, and
	 * onDownloadingInterrupted when the transfer fails. Returns the bytes written, or -1.
	 */
	public int download(final DownloadProgressListener listener) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		int downloaded = 0;
		boolean started = false;
		try {
			conn = (HttpURLConnection) new URL(Utils.serverUrl(context, downloadUrl)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// A missing or zero length fails here, before started is set, so the listener gets
			// onDownloadStartError and not onDownloadingInterrupted.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || conn.getContentLength() <= 0) {
				throw new IllegalStateException("HTTP " + conn.getResponseCode() + ", length " + conn.getContentLength());
			}
			fileSize = conn.getContentLength();
			started = true;
			saveFile.getParentFile().mkdirs();
			in = conn.getInputStream();
			out = new FileOutputStream(saveFile);
			byte[] buffer = new byte[8192];
			// Starting at 0 makes the first chunk report at once. After that, reports come at most
			// every 200 ms and only below the full size, so for a 100000-byte file the call with
			// 100000 comes only from the final report.
			long lastReport = 0;
			int len;
			while (!exit && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				downloaded += len;
				long now = System.currentTimeMillis();
				if (downloaded < fileSize && now - lastReport >= 200) {
					lastReport = now;
					listener.onDownloadSize(downloaded);
				}
			}
			// Closing here, before the checks, means the file is complete when success is
			// reported; setting out to null stops the finally block from closing it a second time.
			out.close();
			out = null;
			if (exit) {
				Log.i(TAG, "stopped: " + downloadUrl);
				return -1;
			}
			if (downloaded != fileSize) {
				throw new IllegalStateException("got " + downloaded + " of " + fileSize + " bytes");
			}
			listener.onDownloadSize(downloaded);
			return downloaded;
		} catch (Exception e) {
			Log.e(TAG, downloadUrl + ": " + e);
			// Once exit() has been called, a failure caused by the stop stays silent, matching the
			// rule that no callback follows exit().
			if (!exit) {
				final boolean interrupted = started;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (interrupted) {
							listener.onDownloadingInterrupted();
						} else {
							listener.onDownloadStartError();
						}
					}
				});
			}
			return -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// ignored
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
