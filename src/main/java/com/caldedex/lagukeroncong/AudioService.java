/*
 * A started, never bound, service: each PLAY intent replaces the current MediaPlayer, and STOP or
 * a bad source ends the service, whose destroy releases the player and removes the notification.
 * The playlist arrives through static callbacks rather than intents, so every instance shares it,
 * and it is read only when a song starts.
 */
package com.caldedex.lagukeroncong;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one song at a time with MediaPlayer: the cached file when the cache has the song's URL,
 * else the URL itself. It keeps the playlist that the playlist manager hands it and names both in
 * its ongoing notification.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.caldedex.lagukeroncong.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.caldedex.lagukeroncong.AudioService.action.STOP";
	static final String EXTRA_URL = "com.caldedex.lagukeroncong.AudioService.extra.URL";
	static final String EXTRA_TITLE = "com.caldedex.lagukeroncong.AudioService.extra.TITLE";
	static final String EXTRA_CACHE_FILE = "com.caldedex.lagukeroncong.AudioService.extra.CACHE_FILE";

	private static final int NOTIFICATION_ID = 0x91a;
	private static final String CHANNEL_ID = "audio_player";

	/**
	 * Volatile so that a playlist set through the static callbacks from any thread is seen by
	 * play.
	 */
	private static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
		// restarting the service after it is killed.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE),
				intent.getStringExtra(EXTRA_CACHE_FILE));
		} else if (ACTION_STOP.equals(action)) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void play(String url, String title, String cacheFile) {
		AudioCacheMap cache = AudioCacheService.findCache(cacheFile);
		// The cached file is used only when the map marks the URL as cached; a missing map or an
		// uncached URL streams from the URL.
		String source = cache != null && cache.isCached(url) ? cache.getFilePath(url) : url;

		// The old player is released first so two songs never play at once.
		release();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			player.setDataSource(source);
			// Preparing asynchronously keeps the calling thread free; playback begins in the
			// prepared listener.
			player.prepareAsync();
		} catch (IOException e) {
			// On a bad source nothing plays, and the service stops before any notification is
			// posted.
			e.printStackTrace();
			stopSelf();
			return;
		}
		Playlist current = playlist;

		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(title)
			.setContentText(current != null ? current.title : null)
			.setOngoing(true)
			.build());
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
