package com.caldedex.lagukeroncong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, in the foreground, and broadcasts SAVED, ERROR or, when destroyed while working,
 * CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	private static final int NOTIFICATION_ID = 0x5ae;

	private volatile boolean stopped;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		String result = "ERROR";

		if (cache != null) {
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.write(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent bintent = new Intent("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast."
			+ (stopped ? "CANCELLED" : result));

		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
