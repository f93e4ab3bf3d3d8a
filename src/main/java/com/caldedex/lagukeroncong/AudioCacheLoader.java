package com.caldedex.lagukeroncong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService under
 * that name and broadcasts LOADED; FILE_NOT_FOUND, ERROR or, when destroyed while working,
 * CANCELLED otherwise. Each carries the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean stopped;

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");
		String result = "ERROR";

		try (InputStream in = openFileInput(fileName)) {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

			cache.read(in);
			if (!stopped) {
				AudioCacheService.registerCache(fileName, cache);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent bintent = new Intent("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast."
			+ (stopped ? "CANCELLED" : result));

		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
