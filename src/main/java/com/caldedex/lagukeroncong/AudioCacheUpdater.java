/*
 * Records a download finished for another playlist's cache without making that cache current. The
 * live registered map is preferred, so screens using it see the change at once. Otherwise the
 * saved file is loaded into a map that is written back but never registered.
 */
package com.caldedex.lagukeroncong;

import android.content.Intent;

import com.caldedex.lagukeroncong.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: KEY is cached and
 * DOWNLOADED at PATH in the map registered under AUDIO_CACHE_FILENAME, or in that file's map, and
 * the file is written back. Broadcasts SAVED, ERROR or, when destroyed while working, CANCELLED,
 * each with the extras it was started with.
 */
public class AudioCacheUpdater extends CacheFileService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(0x5af);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.caldedex.lagukeroncong.extra.KEY");
		String path = intent.getStringExtra("com.caldedex.lagukeroncong.extra.PATH");
		String result = "ERROR";

		// Any other action changes nothing and replies ERROR.
		if ("com.caldedex.lagukeroncong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				AudioCacheMap cache = AudioCacheService.findCache(fileName);

				if (cache == null) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try (InputStream in = openFileInput(fileName)) {
						cache.read(in);
					} catch (FileNotFoundException e) {
						// No file yet: the entry starts an empty map.
					}
				}
				// Only the last part of PATH is stored, since the map joins file names to its own
				// folder. Marking the key cached may evict another entry and delete its file when
				// the map is full.
				cache.setFileName(key, new File(path).getName());
				cache.setCached(key, true);
				cache.setState(key, CacheState.DOWNLOADED);
				try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
					cache.write(out);
				}
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.", result, intent);
	}
}
