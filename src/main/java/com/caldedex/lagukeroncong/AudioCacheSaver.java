/*
 * Persists a live cache map so that AudioCacheLoader can rebuild it later; the service runs in the
 * foreground while it writes.
 */
package com.caldedex.lagukeroncong;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, in the foreground, and broadcasts SAVED, ERROR or, when destroyed while working,
 * CANCELLED.
 */
public class AudioCacheSaver extends CacheFileService {
	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(0x5ae);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		String result = "ERROR";

		// With no map registered under the name, the file is left untouched and ERROR is sent;
		// openFileOutput in MODE_PRIVATE replaces any earlier contents.
		if (cache != null) {
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.write(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.", result, intent);
	}
}
