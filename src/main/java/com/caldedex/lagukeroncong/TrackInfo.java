/*
 * Reads artist, album and genre with MediaMetadataRetriever on the AsyncTask thread pool. The
 * result is posted back through a main-looper Handler, so the listener never runs on the worker. A
 * file without any of the three tags, or one the retriever cannot open, gives null.
 */
package com.caldedex.lagukeroncong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * A song's tags, read from its audio file.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;

	/**
	 * Reads the file's tags off the main thread and hands them to the listener on the main thread,
	 * null when the file has none.
	 */
	static void read(final String path, final TrackInfoListener listener) {
		// Created on the caller's thread but bound to the main looper, so read may be called from
		// any thread.
		final Handler handler = new Handler(Looper.getMainLooper());

		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final TrackInfo info = readTags(path);

				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTrackInfo(info);
					}
				});
			}
		});
	}

	private static TrackInfo readTags(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo info = new TrackInfo();

		try {
			retriever.setDataSource(path);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		} catch (RuntimeException e) {
			// Not a file that the retriever can read: no tags.
		} finally {
			try {
				// In finally so that the retriever is released even when setDataSource throws.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A file with other tags but none of these three also yields null.
		if (info.artist == null && info.album == null && info.genre == null) {
			return null;
		}
		return info;
	}
}
