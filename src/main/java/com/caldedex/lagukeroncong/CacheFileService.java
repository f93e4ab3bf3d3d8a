/*
 * Gives the cache file services one shared way to reply. The worker thread handles one start
 * intent, and reply then echoes that intent's extras in a local broadcast. The broadcast's action
 * ends in the result, or in CANCELLED once onDestroy has run.
 */
package com.caldedex.lagukeroncong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache file services share: each handles one intent at a time on a worker thread and
 * answers with a local broadcast that carries the extras it was started with, or CANCELLED when the
 * service was destroyed while working.
 */
abstract class CacheFileService extends IntentService {
	/**
	 * Volatile because onDestroy sets it on the main thread while the worker thread reads it in
	 * reply.
	 */
	private volatile boolean stopped;

	CacheFileService(String name) {
		super(name);
	}

	/**
	 * Services started with startForegroundService call this in onCreate.
	 */
	final void startForeground(int id) {
		startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	final boolean isStopped() {
		return stopped;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	/**
	 * Broadcasts prefix + result, or prefix + CANCELLED when destroyed meanwhile.
	 */
	final void reply(String prefix, String result, Intent intent) {
		Intent bintent = new Intent(prefix + (stopped ? "CANCELLED" : result));

		// A receiver's filter must list the default category to match this broadcast, as
		// AppHost.record's filter does.
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
