/*
 * Handles each start intent by turning a saved cache file back into a live map that other
 * components can find through AudioCacheService. The map is built with no delete listener, and
 * reply always gets a result string, even when the file is missing or cannot be read.
 */
package com.caldedex.lagukeroncong;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService under
 * that name and broadcasts LOADED; FILE_NOT_FOUND, ERROR or, when destroyed while working,
 * CANCELLED otherwise. Each carries the extras it was started with.
 */
public class AudioCacheLoader extends CacheFileService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");
		String result = "ERROR";

		try (InputStream in = openFileInput(fileName)) {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

			cache.read(in);
			// A stop during the read leaves the map unregistered.
			if (!isStopped()) {
				AudioCacheService.registerCache(fileName, cache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
		}
		reply("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.", result, intent);
	}
}
