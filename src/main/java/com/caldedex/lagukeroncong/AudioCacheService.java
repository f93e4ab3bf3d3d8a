/*
 * Runs as an Android service that tracks downloaded audio files in an AudioCacheMap, starts
 * downloads, and persists or loads that map through helper services. Requests arrive as start
 * intents or direct calls through the binder. Results come back as local broadcasts from
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and each has its own
 * receiver that updates the current map and republishes an AudioCache broadcast. The shared state
 * is the current map with its file name, the in-progress URL set with its download counter, and
 * the change and save timestamps that decide whether a save is needed. A static registry keyed by
 * cache file name lets maps outlive a service instance and be handed over between services by
 * name.
 */
package com.caldedex.lagukeroncong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.caldedex.lagukeroncong.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Static, so it is shared by every instance of the service and survives onDestroy. It is
	 * created lazily by registerCache and stays null until the first registration, so every reader
	 * checks for null.
	 */
	static private Map<String, AudioCacheMap> cacheRegistry;

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set to the current time on every status change and after each load or merge.
	 * hasUnsavedChanges compares it with lastSavedTime.
	 */
	private long lastChangedTime;
	private long lastSavedTime;
	/**
	 * Time at which the last saver was started. The SAVED receiver copies it into lastSavedTime.
	 */
	private long savingTime;
	/**
	 * Incremented each time enqueueDownload shows the notification, as it hands a download to
	 * FileDownloader. Terminal broadcasts decrement it with a floor of zero; at zero the service
	 * saves if needed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Name of the persisted cache file that currentCache belongs to. Empty means no file has been
	 * chosen yet, and setCurrentFile then merges instead of saving first.
	 */
	private String currentFilename = "";
	/**
	 * Name of the file a saver is currently writing, or empty. startSaver uses it to avoid
	 * starting the same save twice. Saver broadcasts for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * Name of the file a loader is currently reading, or empty. loadFile uses it to avoid starting
	 * the same load twice.
	 */
	private String loadingFilename;
	private String pendingFilename = ""; // filename yang akan di-load sesudah save selesai
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fileName, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(fileName, filePath);
			} else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Built at construction so the service always has a map. onCreate attaches the status listener
	 * and replaces the map only if it is null or EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheState status) {
			lastChangedTime = System.currentTimeMillis();

			Intent bintent = new Intent();

			bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.STATUS_CHANGE");
			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			bintent.putExtra("com.caldedex.lagukeroncong.extra.STATUS", status.name());
			bintent.putExtra("com.caldedex.lagukeroncong.extra.FILE", fileName);
			broadcastManager.sendBroadcast(bintent);
			if (externalListener != null) {
				externalListener.onStatusChanged(fileName, status);
			}
		}
	};
	private CacheStatusListener externalListener;

	/**
	 * URLs whose download this service is following. It is created on first use and reset to null
	 * whenever it becomes empty, which is why isInProgress checks for null.
	 */
	private Set<String> inProgressUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call counts one more active download. Repeated calls reuse the same notification id, so
	 * there is one foreground notification however many downloads run.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name, and any other
	 * map replaces the previous entry.
	 */
	static public void registerCache(@Nullable String fileName, @Nullable AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	@Nullable
	static public AudioCacheMap findCache(@Nullable String fileName) {
		AudioCacheMap cache = null;

		if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
			cache = cacheRegistry.get(fileName);
		}
		return cache;
	}

	/**
	 * Records in private preferences that the named cache file no longer exists. loadAndMerge
	 * reads the same "notfound_" key and will not try to load that name again.
	 */
	private static void markNotFound(@NonNull Context context, @Nullable String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE);

			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();

				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is first registered under that name
	 * in the static registry. A second call for a name that is already being saved does nothing.
	 * savingTime is taken here, before the saver runs.
	 */
	private void startSaver(@Nullable String fileName, @Nullable AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFilename)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);

				registerCache(fileName, cache);
				saverIntent.putExtra("com.caldedex.lagukeroncong.extra.FILENAME", fileName);
				savingFilename = fileName;
				savingTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	/**
	 * With no registered map for the name, an empty map is created, registered and filled by an
	 * asynchronous load. When a registered map exists it is adopted and gets this service's
	 * listeners. If setCurrent is set and it is a different object, the outgoing map's entries are
	 * merged into it first. currentFilename is updated in both cases, and the loader receiver
	 * depends on that.
	 */
	private void switchCache(@Nullable String fileName, boolean setCurrent) {
		AudioCacheMap cache = findCache(fileName);

		if (cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.statusListener = statusListener;
			registerCache(fileName, currentCache);
			loadFile(fileName);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			if (setCurrent && currentCache != null) {
				if (cache != currentCache) {
					cache.merge(currentCache);
				}
			}
			currentCache = cache;
		}
		currentFilename = fileName;
	}

	/**
	 * Saves the current map under the current name only when something changed after the last
	 * completed save.
	 */
	private void persistIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, currentCache);
		}
	}

	private void broadcastAlreadyCached(
		@Nullable String fromUri,
		@Nullable String toPath
	) {
		Intent bintent = new Intent();

		bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.ALREADY_IN_CACHE");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(bintent);
	}

	/**
	 * Example: a change at 1000 ms, a save started at 1200 ms, another change at 1300 ms. Once
	 * SAVED arrives, lastSavedTime is 1200 and 1300 > 1200, so a further save is still required.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangedTime > lastSavedTime;
	}

	/**
	 * Built once and reused for every download notification. The builder keeps the values set on
	 * it, so content text and progress from one update stay on later builds until they are
	 * overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Always saves currentCache, even when the name given differs from currentFilename.
	 */
	private void saveCache(@Nullable String fileName) {
		startSaver(fileName, currentCache);
	}

	/**
	 * Adds the URL to the in-progress set, creating the set first if it was reset to null. Adding
	 * a URL twice leaves one entry.
	 */
	private void markInProgress(String fromUri) {
		if (inProgressUrls == null) {
			inProgressUrls = new android.support.v4.util.ArraySet<>();
		}
		inProgressUrls.add(fromUri);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Callers reach the service's public methods directly through this binder instead of
		// through start intents.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. The channel id must match the one
		// passed to getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = statusListener;
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.caldedex.lagukeroncong.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.ERROR");
			// Every broadcast the helpers and this service send carries CATEGORY_DEFAULT, and each
			// filter here declares the same category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting the name guarantees that the first startSaver call for any file goes
				// ahead.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		persistIfChanged();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals("com.caldedex.lagukeroncong.AudioCache.action.START")) {
			;
		} else if (action.equals("com.caldedex.lagukeroncong.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			if (!intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.ONLY_IF_CHANGED", false) ||
					hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.caldedex.lagukeroncong.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			loadFile(filename);
		} else if (action.equals("com.caldedex.lagukeroncong.AudioCache.action.SET_ITEM")) {
			;
		} else if (action.equals("com.caldedex.lagukeroncong.AudioCache.action.DOWNLOAD")) {
			enqueueDownload(intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI"),
				intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.caldedex.lagukeroncong.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	/**
	 * This accessor and the ones after it delegate to the current map. They return an empty
	 * string, false or an empty CacheItem once onDestroy has cleared that map.
	 */
	public final String getDefaultCacheDirectory() {
		String ret = "";

		if (currentCache != null) {
			ret = currentCache.getDirectory();
		}
		return ret;
	}

	public final String getTempPath(String url) {
		String ret = "";

		if (currentCache != null) {
			ret = currentCache.getTempPath(url);
		}
		return ret;
	}

	public final String getFilePath(String url) {
		String ret = "";

		if (currentCache != null) {
			ret = currentCache.getFilePath(url);
		}
		return ret;
	}

	public final boolean hasFile(@Nullable String url) {
		boolean ret = false;

		if (currentCache != null) {
			ret = currentCache.isCached(url);
		}
		return ret;
	}

	/**
	 * Unlike hasFile, true for any URL the map has an entry for, whatever its cached flag says.
	 */
	public final boolean isTracked(String url) {
		boolean ret = false;

		if (currentCache != null) {
			ret = currentCache.contains(url);
		}
		return ret;
	}

	public final CacheItem getCacheItem(String url) {
		CacheItem ret;

		if (currentCache != null) {
			ret = currentCache.getItem(url);
		} else {
			ret = CacheItem.empty();
		}
		return ret;
	}

	/**
	 * Acts only on a non-empty URL that is marked cached, and only when NetworkUtil reports the
	 * network available. It then returns true even if nothing was deleted, for example when the
	 * path is empty. An existing file is deleted in the background by FileDeleteTask. A missing
	 * file just clears the cached flag and resets the state to READY, and no DELETED broadcast is
	 * sent in that case.
	 */
	public final boolean deleteCache(final String fromUri) {
		boolean ret = false;

		if (currentCache != null && fromUri != null && fromUri.length() > 0 &&
				NetworkUtil.isAvailable() && currentCache.isCached(fromUri)) {
			final String path = currentCache.getFilePath(fromUri);
			// The callback runs later, so it updates the map that was current at call time, even
			// if setCurrentFile has switched maps in between.
			final AudioCacheMap cache = currentCache;

			if (path != null && path.length() > 0) {
				File file = new File(path);

				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean ok) {
							if (ok) {
								cache.setCached(fromUri, false);
								cache.setState(fromUri, CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					currentCache.setCached(fromUri, false);
					currentCache.setState(fromUri, CacheState.READY);
				}
			}
			ret = true;
		}
		return ret;
	}

	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when a download is already being followed, when the file is already cached and
	 * exists (an ALREADY_IN_CACHE broadcast is sent), or when a new download was handed to
	 * FileDownloader. Returns false for a null or empty URL, when there is no map, or when there
	 * is no network. Example: overwrite false and the URL marked cached but its file deleted gives
	 * ret false, so the file is downloaded again.
	 */
	public final boolean enqueueDownload(
		String fromUri,
		boolean overwrite,
		boolean autoplay,
		@Nullable PendingIntent autoplayIntent
	) {
		boolean ret = false;

		if (isInProgress(fromUri)) {
			ret = true;
		} else {
			if (currentCache != null && fromUri != null && fromUri.length() > 0) {
				if (overwrite || !currentCache.isCached(fromUri)) {
					ret = false;
				} else {
					final String file = currentCache.getFilePath(fromUri);
					File f = new File(file);

					if (f.exists()) {
						currentCache.setState(fromUri, CacheState.READY);
						broadcastAlreadyCached(fromUri, file);
						ret = true;
					} else {
						ret = false;
					}
				}
				if (!ret) {
					if (NetworkUtil.isAvailable()) {
						Notification notification = getNotificationBuilder().setContentText("").build();
						// The service goes to the foreground and bumps activeDownloads before the
						// download starts. Every terminal broadcast for a followed URL decrements
						// the counter once.
						showForegroundNotification(notification);
						currentCache.setState(fromUri, CacheState.QUEUED);
						new File(currentCache.getDirectory()).mkdirs();

						// The target file name is generated and stored in the entry first, so that
						// getFilePath on the next lines returns the download target.
						String file = currentCache.createFileName(fromUri);

						currentCache.setFileName(fromUri, file);

						Intent intent = new Intent(this, FileDownloader.class);

						intent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
						intent.putExtra("com.caldedex.lagukeroncong.extra.TO_PATH", currentCache.getFilePath(fromUri));
						intent.putExtra("com.caldedex.lagukeroncong.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY", autoplay);
						// The downloader echoes this name back in its broadcasts.
						// FileDownloaderReceiver compares it with currentFilename to decide
						// whether the result belongs to the current map.
						intent.putExtra("com.caldedex.lagukeroncong.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.caldedex.lagukeroncong.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.caldedex.lagukeroncong.extra.OVERWRITE", overwrite);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						// A response of type text/html is declared unacceptable for this download.
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.caldedex.lagukeroncong.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);
						startService(intent);
						// Marked only after the downloader is started. A second request for the
						// same URL then returns true at the top of this method and starts nothing.
						markInProgress(fromUri);
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Sends a cancel request only for entries in the QUEUED or DOWNLOADING state. The in-progress
	 * set and the counter are cleaned up when FileDownloader's CANCELLED broadcast comes back.
	 */
	public final void cancelDownload(String fromUri) {
		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			CacheState state = currentCache.getState(fromUri);

			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.caldedex.lagukeroncong.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);

				intent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
				intent.putExtra("com.caldedex.lagukeroncong.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.caldedex.lagukeroncong.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * When no file was current, the new map absorbs the current entries through switchCache with
	 * setCurrent true. Otherwise the outgoing map is registered and saved under its own name, and
	 * the switch happens without merging. A name equal to currentFilename does nothing.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache == null) {
				switchCache(fileName, true);
			} else {
				if (!fileName.equals(currentFilename)) {
					if (currentFilename == null || currentFilename.length() <= 0) {
						switchCache(fileName, true);
					} else {
						registerCache(currentFilename, currentCache);
						saveCache(currentFilename);
						switchCache(fileName, false);
					}
				}
			}
		}
	}

	final void broadcastLoaded(@Nullable String file) {
		Intent bintent = new Intent();

		bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.LOADED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.FILENAME", file);
		broadcastManager.sendBroadcast(bintent);
	}

	final void broadcastDownloaded(
		@Nullable String fromUri,
		@Nullable String toPath
	) {
		Intent bintent = new Intent();

		bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.DOWNLOADED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(bintent);
	}

	final void broadcastDeleted(
		@Nullable String fromUri,
		@Nullable String toPath
	) {
		Intent bintent = new Intent();

		bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.DELETED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(bintent);
	}

	final void broadcastCancelled(@Nullable String fileName) {
		Intent bintent = new Intent();

		bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.CANCELLED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(bintent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent bintent = new Intent();

		bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.FILE", "");
		broadcastManager.sendBroadcast(bintent);
	}

	final void broadcastErrorMessage(
		@Nullable String fromUri,
		@Nullable String message
	) {
		Intent bintent = new Intent();

		bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.ERROR_MESSAGE", message);
		bintent.putExtra("com.caldedex.lagukeroncong.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(bintent);
	}

	/**
	 * A second request for the name already being loaded starts no new loader. loadingFilename is
	 * cleared again by the loader receiver when the load ends.
	 */
	final void loadFile(@Nullable String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.caldedex.lagukeroncong.extra.FILENAME", fileName);
				loadingFilename = fileName;
				startService(intent);
				if (fileName.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}

	}

	/**
	 * Returns false for a null URL and when the set has been reset to null.
	 */
	final boolean isInProgress(String fromUri) {
		return inProgressUrls != null && fromUri != null && inProgressUrls.contains(fromUri);
	}

	/**
	 * Asks the loader to read another cache file so its entries can be folded into this service's
	 * map, after which that file is deleted. Names marked not found earlier and the current file
	 * name are skipped. The result arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
	 */
	public final void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;

			if (fileName.length() > 0) {
				SharedPreferences sharedPreferences = getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);

				if (sharedPreferences != null) {
					notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
				}
			}

			if (!notFound && !fileName.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.caldedex.lagukeroncong.extra.FILENAME", fileName);
				intent.putExtra("com.caldedex.lagukeroncong.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	public final void setItemState(@Nullable String fromUri, CacheState state) {
		if (currentCache != null) {
			currentCache.setState(fromUri, state);
		}
	}

	/**
	 * Unlike setItemState, it also passes a download id to the map's updateState.
	 */
	public final void updateItemState(@Nullable String fromUri, int downloadId, CacheState state) {
		if (currentCache != null) {
			currentCache.updateState(fromUri, downloadId, state);
		}
	}

	public final void setProgress(String fromUri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(fromUri, progress);
		}
	}

	/**
	 * Sets the entry's cached flag, the same flag deleteCache clears and a finished download sets.
	 */
	public final void setRetained(@Nullable String fromUri, boolean retained) {
		if (currentCache != null) {
			currentCache.setCached(fromUri, retained);
		}
	}

	/**
	 * Handles AudioCacheUpdater's replies for downloads that FileDownloaderReceiver forwarded
	 * because they belong to a cache file other than the current one. KEY holds the URL and PATH
	 * holds the downloaded file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.caldedex.lagukeroncong.extra.PATH");

					// Autoplay runs only on success, and only when the reply carries a
					// PendingIntent.
					if (intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent =
							intent.getParcelableExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY_INTENT");

						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								; // pendingIntent tidak tersedia lagi
							}
						}
					}
					// Only a URL this service was following releases a slot in the counter.
					// Another URL still gets a DOWNLOADED broadcast, but activeDownloads is not
					// touched.
					if (isInProgress(fromUri)) {
						if (inProgressUrls != null) {
							inProgressUrls.remove(fromUri);
							if (inProgressUrls.isEmpty()) {
								inProgressUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// The floor at zero absorbs decrements for downloads counted from
						// DOWNLOADING broadcasts without a matching enqueueDownload. Example:
						// counter 1, two terminal broadcasts give 0 and then -1, which is reset to
						// 0, and each time the service saves if needed and leaves the foreground.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					if (isInProgress(fromUri)) {
						if (inProgressUrls != null) {
							inProgressUrls.remove(fromUri);
							if (inProgressUrls.isEmpty()) {
								inProgressUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					if (isInProgress(fromUri)) {
						if (inProgressUrls != null) {
							inProgressUrls.remove(fromUri);
							if (inProgressUrls.isEmpty()) {
								inProgressUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's replies, both ordinary loads of the current file and merge-and-delete
	 * loads requested by loadAndMerge.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent) {
			String action = intent.getAction();

			if ("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {
					// Merge path: the map registered for the loaded name absorbs the current
					// entries, becomes the current map and is registered under the current name.
					// The loaded file is then deleted, marked not found and removed from the
					// registry under its old name. The change time is bumped so the merged result
					// is saved under the current name.
					if (intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.MERGE_AND_DELETE", false)) {
						// A merge load of the current file itself, or one whose name has no
						// registered map, falls through without changing anything.
						if (fileName != null && fileName.length() > 0 &&
								!fileName.equals(currentFilename)) {
							AudioCacheMap cache = findCache(fileName);

							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								if (cache != currentCache) {
									if (currentCache != null) {
										cache.merge(currentCache);
									}
								}
								currentCache = cache;
								registerCache(currentFilename, currentCache);

								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();

								if (file.exists()) {
									new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public final void onResult(boolean ok) {
												;
											}
										}).execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0) {
									if (cacheRegistry != null) {
										cacheRegistry.remove(fileName);
									}
								}
								lastChangedTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
								// The return skips the ordinary-load handling below.
								return;
							}
						}
					} else {
						// A load that finishes after setCurrentFile has moved to another file is
						// ignored. For the current file, switchCache with setCurrent true adopts
						// the registered map and, if it is a different object, merges the entries
						// gathered meanwhile into it.
						if (fileName.equals(currentFilename)) {
							switchCache(fileName, true);
							if (fileName.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

				// Only the load that is still outstanding is reported, so late replies for an
				// abandoned name stay silent.
				if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastCancelled(fileName);
					loadingFilename = "";
				}
			} else if ("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

				// A missing file in a merge load is marked so that loadAndMerge never asks for it
				// again. A missing file in an ordinary load is reported as an error.
				if (intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.caldedex.lagukeroncong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

				// A failed merge load is ignored, and the file is not marked, so a later
				// loadAndMerge tries again.
				if (intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.MERGE_AND_DELETE", false)) {
					;
				} else {
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's replies. Only the save still recorded in savingFilename is acted on.
	 * Each outcome clears that name so the next startSaver for it can run, and then starts any
	 * load waiting in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent) {
			String action = intent.getAction();

			if ("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFilename)) {
					// Stamped with the time the save started, so changes made while the saver ran
					// stay unsaved.
					lastSavedTime = savingTime;

					Intent bintent = new Intent();

					bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.SAVED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.caldedex.lagukeroncong.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(bintent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastCancelled(fileName);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader's broadcasts. A result is applied to the current map when it was
	 * started for the current cache file ("relevant") or when the map already has an entry for the
	 * URL. The in-progress set and the counter are released only for relevant or followed URLs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean relevant = false;
			// A missing name makes the broadcast not relevant, so it is applied only through the
			// contains check.
			String fileName = intent.getStringExtra("com.caldedex.lagukeroncong.extra.AUDIO_CACHE_FILENAME");

			if (fileName != null && fileName.equals(currentFilename)) {
				relevant = true;
			}
			if ("com.caldedex.lagukeroncong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					// A download can be followed from its DOWNLOADING broadcast even when
					// enqueueDownload did not start it. No counter slot is taken in that case, and
					// the floor at zero covers the later decrement.
					if (relevant || currentCache.contains(fromUri)) {
						String file = intent.getStringExtra("com.caldedex.lagukeroncong.extra.TO_PATH");

						currentCache.setState(fromUri, CacheState.DOWNLOADING);
						markInProgress(fromUri);

						Intent bintent = new Intent();

						bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.DOWNLOADING");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
						bintent.putExtra("com.caldedex.lagukeroncong.extra.TO_PATH", file);
						broadcastManager.sendBroadcast(bintent);
					}
				}
			}
			// The DOWNLOADING check above is a separate if, so a DOWNLOADING broadcast also passes
			// through this chain, which matches none of its branches.
			if ("com.caldedex.lagukeroncong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (relevant || currentCache.contains(fromUri)) {
						String file = intent.getStringExtra("com.caldedex.lagukeroncong.extra.TO_PATH");

						currentCache.setCached(fromUri, true);
						currentCache.setState(fromUri, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
								intent.getParcelableExtra("com.caldedex.lagukeroncong.extra.AUTOPLAY_INTENT");

							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									; // pendingIntent tidak tersedia lagi
								}
							}
						}
						// Computed before the URL is removed from the set, because isInProgress
						// would otherwise already report false.
						boolean removeFromQueue = (relevant || isInProgress(fromUri));

						if (inProgressUrls != null) {
							inProgressUrls.remove(fromUri);
							if (inProgressUrls.isEmpty()) {
								inProgressUrls = null;
							}
						}
						broadcastDownloaded(fromUri, file);
						if (removeFromQueue && --activeDownloads <= 0) {
							activeDownloads = 0;
							persistIfChanged();
							stopForeground(true);
						}
					}
					// A completion for another cache file is also forwarded, even when its URL
					// exists in the current map and was applied above. It is forwarded only when
					// the file name, URL and target path are all non-empty.
					if (!relevant) {
						String file = intent.getStringExtra("com.caldedex.lagukeroncong.extra.TO_PATH");

						// the download belongs to another cache file, so let the updater record it there
						if (fileName != null && !fileName.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								file != null && !file.isEmpty()) {
							Intent outIntent =
								new Intent("com.caldedex.lagukeroncong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								// Every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT,
								// is passed to the updater, so it can return them and autoplay can
								// run from the updater receiver.
								outIntent.putExtras(intent.getExtras());
							}
							outIntent.putExtra("com.caldedex.lagukeroncong.extra.AUDIO_CACHE_FILENAME", fileName);
							outIntent.putExtra("com.caldedex.lagukeroncong.extra.KEY", fromUri);
							outIntent.putExtra("com.caldedex.lagukeroncong.extra.PATH", file);
							ContextCompat.startForegroundService(AudioCacheService.this, outIntent);
						}
					}
				}
			} else if ("com.caldedex.lagukeroncong.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (relevant || currentCache.contains(fromUri)) {
						long progressBytes = intent.getLongExtra(
							"com.caldedex.lagukeroncong.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.caldedex.lagukeroncong.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.caldedex.lagukeroncong.extra.TO_PATH");
						String msg = "";

						if (path != null) {
							int slash = path.lastIndexOf('/');

							if (slash < 0) {
								slash = path.lastIndexOf('\\');
							}
							if (slash >= 0) {
								msg = path.substring(slash + 1);
							} else {
								msg = path;
							}
						}
						Notification notification = getNotificationBuilder()
							.setContentText(msg)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
						// Uses the foreground notification's id, so the progress replaces the
						// content of that notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.caldedex.lagukeroncong.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (relevant || currentCache.contains(fromUri)) {
						// The state changes to CANCELLED for any matching URL, but only relevant
						// or followed URLs release a counter slot.
						currentCache.setState(fromUri, CacheState.CANCELLED);
						if (relevant || isInProgress(fromUri)) {
							if (inProgressUrls != null) {
								inProgressUrls.remove(fromUri);
								if (inProgressUrls.isEmpty()) {
									inProgressUrls = null;
								}
							}
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								persistIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.caldedex.lagukeroncong.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (relevant || currentCache.contains(fromUri)) {
						currentCache.setState(fromUri, CacheState.ERROR);
						String errorMessage =
							intent.getStringExtra("com.caldedex.lagukeroncong.extra.ERROR_MESSAGE");
						// A non-empty message is republished in ERROR_MESSAGE, with the URL in FILE.
						// Without one, broadcastError sends an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent bintent = new Intent();

							bintent.setAction("com.caldedex.lagukeroncong.AudioCache.broadcast.ERROR");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra("com.caldedex.lagukeroncong.extra.ERROR_MESSAGE", errorMessage);
							bintent.putExtra("com.caldedex.lagukeroncong.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(bintent);
						} else {
							broadcastError();
						}
						if (relevant || isInProgress(fromUri)) {
							if (inProgressUrls != null) {
								inProgressUrls.remove(fromUri);
								if (inProgressUrls.isEmpty()) {
									inProgressUrls = null;
								}
							}
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								persistIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
}
