package com.caldedex.lagukeroncong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1612316421_8d4a00ad11_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
					"com.caldedex.lagukeroncong.Audioplayer_1612316421_8d4a00ad11";

	private static final String EXTRA_PREFIX =
					"com.caldedex.lagukeroncong.PlaylistManager.extra";

	private static final String SHARED_PREF_NAME =
					"com.caldedex.lagukeroncong.Audioplayer_1612316421_8d4a00ad11.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
					ACTION_PREFIX + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
					ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

	private static final String ERROR_BROADCAST_ACTION =
					ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR";

	private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
					ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
					ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
					ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
					ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
					EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
					EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
					EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
					EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
					EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
					EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
					EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a cancel request and checked by the worker after loading or before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1612316421_8d4a00ad11_PlaylistManager() {
		super(Audioplayer_1612316421_8d4a00ad11_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that starts this service to load a M3U-like playlist.
	 * @param context An application Context object
	 * @param filename The playlist file name
	 * @return The load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
						context, Audioplayer_1612316421_8d4a00ad11_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the default of one day in
		// onHandleIntent never applies to intents built here.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a saved M3U-like playlist file and returns it
	 * @param filename The playlist file name
	 * @param maxAge The maximum age of the playlist in milliseconds
	 * @return The playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore == null) {
			return null;
		}

		try {
			// The age is measured from before the file is opened.
			long dateNow = System.currentTimeMillis();

			playlistStore.load(this, filename);

			// A cancelled loader returns null and leaves the status as the caller set it; a
			// failed one returns null with ERROR_LOADING.
			if (playlistStore.isCancelled()) {
				playlist = null;

			} else if (playlistStore.isBroken()) {
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);

			} else {
				long actualAge = dateNow - playlistStore.lastModified;

				// The check applies only when maxAge is positive, and a timestamp in the future
				// counts as stale. For example, with maxAge 86,400,000 (one day), a file stamped
				// 25 hours ago has age 90,000,000 and is STALE.
				if (maxAge > 0L && (actualAge < 0L || actualAge > maxAge)) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);

				} else {
					playlist = playlistStore.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}

		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status from SharedPreferences, so it works without a running service. It returns
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
						context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Common prefix of every action and broadcast of this class, usable for matching received
	 * intents.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1612316421_8d4a00ad11_PlaylistManager.currentPlaylist =
						currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected the same way as a null one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves the current status in the SharedPreferences
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads the field set here, so setStatus must come before any
		// broadcastError for the broadcast to carry the new status.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Sends a local broadcast intent to any listening activity containing the filename
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves a status under the given key in the SharedPreferences object
	 * identified by SHARED_PREF_NAME
	 * @param key The key identifying the status
	 * @param value The status
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
						getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message locally so any listening activity can show it
	 * @param filename The playlist filename if any
	 * @param id The playlist id if any
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();

		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks if the playlist manager is expanding a XML playlist into a M3U-like one
	 * @return True if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist manager is currently loading or expanding a playlist
	 * @return True if doing either, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist manager is currently saving or expanding a playlist
	 * @return True if doing either, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never interrupted, but a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
						(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			Playlist playlist = null;

			// LOADING is stored before validation, so a bad filename moves from LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age is one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAge);

			// Cancellation takes precedence: a playlist read before the cancel is dropped, and
			// currentPlaylist keeps its old value.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else if (playlist != null) {
				if (playlist != null) {
					Intent result = new Intent();

					result.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
					result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when a load succeeds.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(result);
				}

			} else {
				Intent result = new Intent();

				result.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
				result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(result);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String[] trackFilenames = null;
			String[] trackTitles = null;
			String[] trackDescriptions = null;
			String[] trackTypes = null;
			Playlist playlist = null;
			// Expansion starts from the playlist last loaded. With none, it fails with
			// ERROR_EXPANDING.
			Playlist xmlPlaylist = currentPlaylist;

			if (xmlPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// All four resource ids must be supplied. The default 0 is not a valid resource id,
			// and getStringArray throws Resources.NotFoundException for it.
			int trackFileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. A null one passes this check, but savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Errors from expansion carry the playlist id instead of a filename.
				broadcastError(null, xmlPlaylist.id);
				return;

			} else if (xmlPlaylist != null) {
				Resources resources = getResources();

				if (resources != null) {
					playlistBuilder = new Playlist.PlaylistExpander(
									xmlPlaylist.id, xmlPlaylist.title);

					if (playlistBuilder != null) {
						trackFilenames = resources.getStringArray(trackFileNamesResId);
						trackTitles = resources.getStringArray(trackTitlesResId);
						trackDescriptions = resources.getStringArray(trackDescriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);

						playlistBuilder.author = xmlPlaylist.author;
						playlistBuilder.artwork = xmlPlaylist.artwork;
						playlistBuilder.description = xmlPlaylist.description;
						playlistBuilder.category = xmlPlaylist.category;

						playlist = playlistBuilder.addItems(trackFilenames, trackTitles,
										trackDescriptions, trackTypes).build();
					}
				}
			}

			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, xmlPlaylist.id);

			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist, which becomes currentPlaylist below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent result = new Intent();

					result.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;

					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(result);
				}

				if (saveAfterExpanding) {
					// The save happens only after the EXPANDED broadcast has been sent.
					savePlaylist(playlist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, xmlPlaylist.id);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whichever playlist was last loaded or expanded.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// We have already canceled the requests when the service entered onStartCommand()
		}
	}

	/**
	 * Cancels any running load or expansion as soon as a cancel request arrives,
	 * before the request is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach a load or expansion that is already running.
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
