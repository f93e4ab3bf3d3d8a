/*
 * Checks for a network on the calling thread, then downloads the URL to tempPath on the AsyncTask
 * pool through StreamDownloader, asking for audio and refusing HTML. Every outcome goes through
 * finish, which posts to the main looper, so the listener always runs there and gets onError first
 * when a lookup fails. cancel only sets a flag, which the download polls every 64 KiB and which
 * decides the result code.
 */
package com.caldedex.lagukeroncong;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Downloads a song that is not on the device to a temporary path, so that its tags can be read.
 */
public class TrackLookup {
	public interface DownloadListener {
		/** Called on the main thread; the result has no path when the lookup failed. */
		void onTrackResult(LookupResult result);

		/** Called on the main thread before onTrackResult when the lookup failed. */
		void onError(String url, int code);
	}

	public static final int ERROR_NO_NETWORK = -1;
	public static final int ERROR_CANCELLED = -2;
	public static final int ERROR_DOWNLOAD = -3;

	private final String url;
	private final String tempPath;
	private final DownloadListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	public TrackLookup(String url, String tempPath, DownloadListener listener) {
		this.url = url;
		this.tempPath = tempPath;
		this.listener = listener;
	}

	public void start() {
		if (!NetworkUtil.isAvailable()) {
			// Without a network no thread is used, but the result is still posted rather than
			// delivered inside start.
			finish(ERROR_NO_NETWORK);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(tempPath);

				// Missing parent directories would make writing the part file fail.
				file.getParentFile().mkdirs();
				try {
					StreamDownloader.download(url, file, "audio/*", Collections.singletonList("text/html"),
						new StreamDownloader.DownloadListener() {
							@Override
							public int getChunkSize() {
								return 65536;
							}

							@Override
							public boolean onProgress(long currentBytes) {
								return cancelled;
							}

							@Override
							public void setTotalBytes(long totalBytes) {
							}
						});
					// A cancel seen only after the copy finished still reports ERROR_CANCELLED
					// with no path.
					finish(cancelled ? ERROR_CANCELLED : 0);
				} catch (IOException e) {
					e.printStackTrace();
					// An error that follows a cancel is reported as ERROR_CANCELLED rather than
					// ERROR_DOWNLOAD.
					finish(cancelled ? ERROR_CANCELLED : ERROR_DOWNLOAD);
				}
			}
		});
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Hands the outcome to the listener on the main thread; code 0 is success.
	 */
	private void finish(final int code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (code != 0) {
					listener.onError(url, code);
				}
				listener.onTrackResult(new LookupResult(url, code == 0 ? tempPath : null));
			}
		});
	}
}
