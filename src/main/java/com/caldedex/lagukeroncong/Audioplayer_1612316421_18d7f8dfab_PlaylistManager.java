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
 * Service class responsible for all of Playlist loading/expanding/saving.
 * 
 * <ul>
 * handles following intents:
 * <li> {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}, {@link #ACTION_CANCEL}</li>
 * </ul>
 * @see #onHandleIntent(Intent)
 */

public class Audioplayer_1612316421_18d7f8dfab_PlaylistManager extends IntentService {

	// Intent actions -->
 
	/**
	 * Intent action. Used when requesting this Service to load 
	 * a serialized Playlist <tt>i.e.</tt> filename of a Playlist file.
 	 * <li> {@link #EXTRA_FILENAME}, {@link #EXTRA_MAX_AGE_MILLISECS}</li>
	 * @see #onHandleIntent(Intent)
	 */
	private static final String ACTION_LOAD = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.action.LOAD";

	/**
	 * Intent action. Used when requesting this Service to expand the loaded
	 * Playlist with the file names, titles, descriptions and track types
	 * taken from string-array resources.
	 * When finished, a {@link #ACTION_PLAYLIST_EXPANDED} or {@link #ACTION_ERROR}
	 * Intent is broadcast.
 	 * <li> {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_SOUND_FILES_RES_ID}, etc.</li>
	 * @see #onHandleIntent(Intent)
	 */
	private static final String ACTION_EXPAND = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.action.EXPAND";

	/**
	 * Intent action. Used when requesting this Service to
	 * save the currently loaded Playlist into the file given as an {@link #EXTRA_FILENAME}.
	 * 
	 * @see #onHandleIntent(Intent)
	 */
	private static final String ACTION_SAVE = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.action.SAVE";

	/**
	 * Intent action. Used when requesting this Service to
	 * cancel whatever loading, expanding, or saving it's doing at the moment.
	 * 
	 * @see #onStartCommand(Intent, int, int)
	 */
	private static final String ACTION_CANCEL = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.action.CANCEL";

	
	// Broadcast actions -->
	
	private static final String ACTION_PLAYLIST_LOADED = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.broadcast.ERROR";
	
	
	// Intent.putExtra(...) constants for Intent action ACTION_LOAD

	/**
	 * Applications Intent uses EXTRA_MAX_AGE_MILLISECS to request a maximum age for
	 * the playlist in question. If the file's last modified time is older than the
	 * current system time minus the maximum age then load will fail with
	 * status {@link PlaylistStatus#STALE} 
	 * 
	 * @see #onHandleIntent(Intent)
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.lagukeroncong.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Intent.putExtra(...) constants for Intent action ACTION_EXPAND
	/**
	 * Resource id of the String[] of file names used for expanding.
	 * @see #onHandleIntent(Intent)
	 */
	private static final String EXTRA_SOUND_FILES_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Resource id of the String[] of titles used for expanding.
	 * @see #onHandleIntent(Intent)
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Resource id of the String[] of descriptions used for expanding.
	 * @see #onHandleIntent(Intent)
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Resource id of the String[] of track types used for expanding.
	 * @see #onHandleIntent(Intent)
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Name of the current {@link PlaylistStatus}, included in the
	 * {@link #ACTION_ERROR} and {@link #ACTION_PLAYLIST_NOT_LOADED} broadcasts.
	 * 
	 * @see #onHandleIntent(Intent)
	 */
	private static final String EXTRA_STATUS = "com.caldedex.lagukeroncong.PlaylistManager.extra.STATUS";

	/**
	 * Name of the file a Playlist is loaded from or saved to.
	 *  
	 * @see #onHandleIntent(Intent)
	 */
	public static final String EXTRA_FILENAME = "com.caldedex.lagukeroncong.PlaylistManager.extra.FILENAME";

	/**
	 * When a Playlist is loaded it is identified by it's playlistId. When it is loaded,
	 * we include the playlistId in the outgoing PLAYLIST_LOADED broadcast.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * Key of the status string in SharedPreferences 
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Boolean extra for ACTION_EXPAND. An empty EXTRA_FILENAME overrides it to false.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.lagukeroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * Convenience method for creating an Intent to load a given filename
	 * as a Playlist.
	 * 
	 * @param context Context in which to build the Intent
	 * @param filename Filename of the Playlist to be loaded
	 * @return Android Intent ready to submit to {@link Audioplayer_1612316421_18d7f8dfab_PlaylistManager}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so only this service receives it.
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1612316421_18d7f8dfab_PlaylistManager.class); // intent service
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check. When this extra is absent,
		// onHandleIntent uses one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Loads the Playlist from the given file and updates the status accordingly.
	 * <br/>&nbsp;
	 * @param filename of the Playlist to be loaded
	 * @param maxAgeMilliSecs - Playlist must not be older than T milliseconds
	 * 
	 * @see Playlist
	 * @return Playlist or null 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before load(), so time spent opening the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				// A cancelled load leaves the status as set by the caller, a broken file sets
				// ERROR_LOADING. onHandleIntent then reports either CANCELLED_LOADING or
				// PLAYLIST_NOT_LOADED.
				if (playlistLoader.isBroken()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled() || playlistLoader.isBroken()) { 
					return playlist;
				}
				
				long age = now - playlistLoader.lastModified;
				// A maxAgeMilliSecs of 0 or less skips this check. A file dated in the future
				// (negative age) counts as stale. Example: with the one-day default of 86400000
				// ms, a file modified 25 hours ago has age 90000000 and is STALE.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistLoader.buildPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only after FRESH has been stored.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first;
				// the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String _status = prefs.getString(PREF_STATUS, playlistStatus.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				playlistStatus = PlaylistStatus.valueOf(_status);
			}
		}
		
		return playlistStatus;
	}
	

	/**
	 * Every action string of this class begins with this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix() {
		return "com.caldedex.lagukeroncong.Audioplayer_1612316421_18d7f8dfab.PlaylistManager.";
	}
	
	/**
	 * Saves the given Playlist into the given file and broadcasts the result.
	 * 
	 * @see #onHandleIntent(Intent)
	 * @param loadedPlaylist Playlist to be saved
	 * @param filename to which the current Playlist is to be saved to
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		
		// An empty filename is rejected the same way as null. The error broadcast carries
		// ERROR_SAVING because the status is set first.
		if (loadedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// The SAVING status also keeps onDestroy from cancelling the loader while it writes.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(loadedPlaylist);
		if (playlistLoader == null) { 
			return; 
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance's broadcasts. The preference copy lets other components read
	 * the status through readStatus without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent(); 
		intent.setAction(ACTION_PLAYLIST_SAVED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		
		intent.putExtra(EXTRA_FILENAME, filename);
		 
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(); 
		intent.setAction(ACTION_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		
		// This reads the status field, so callers must call setStatus before broadcasting the
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The currently loaded Playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audioplayer_1612316421_18d7f8dfab_PlaylistManager() {
		super("Audioplayer_1612316421_18d7f8dfab_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Convenience method: is the stored status {@link PlaylistStatus#EXPANDING}?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * Convenience method: is status {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}?
	 * @see PlaylistStatus
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 	PlaylistStatus.LOADING == status || 
				PlaylistStatus.EXPANDING == status;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return 	PlaylistStatus.SAVING == status || 
				PlaylistStatus.EXPANDING == status;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1612316421_18d7f8dfab_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	@Override 
	public void onCreate() { 
		super.onCreate();
		
		// Obtained once here. All broadcast helpers rely on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override	
	public void onDestroy() {
		// we can only cancel loading if we are NOT in process of saving		
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// The expander is cancelled whatever the status, unlike the loader above.
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handle Actions:
	 * <ul>
	 * <li>ACTION_LOAD - load a Playlist from a file
	 * <li>ACTION_EXPAND - expand the loaded Playlist with the given string-array
	 * 			resources, optionally saving it afterwards
	 * <li>ACTION_SAVE - write the loaded Playlist into the given file
	 * <li>ACTION_CANCEL - handled in {@link #onStartCommand(Intent, int, int)}
	 *   
	 * <p/><strong>NOTE:</strong> When any of above actions is being processed,
	 * the service will not respond to another action till the current
	 * one is completed. Ofc client can interrupt this by sending an action
	 * ACTION_CANCEL.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}

		// Action will indicate intended operation to perform
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
			// for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day applies only when the sender omits the extra.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}	
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation is checked after loadPlaylist returns, because a cancelled loader only
			// makes it return early with null.
			if (cancelled 
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// PLAYLIST_LOADED
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
				return;
			}
			
			// PLAYLIST_NOT_LOADED
			broadcastPlaylistNotLoaded(filename);
			return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist _loadedPlaylist = getLoadedPlaylist();
			if (_loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = _loadedPlaylist.id;
			
			// resource ids of the string arrays used for expanding
			final int soundFilesResId = intent.getIntExtra(EXTRA_SOUND_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off. A null filename still reaches savePlaylist,
			// which reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, _loadedPlaylist.id);
				return;
			}
			else if (_loadedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) { 
						playlistExpander = new Playlist.PlaylistExpander(_loadedPlaylist.id,
								_loadedPlaylist.title);
						if (playlistExpander != null) {
							final String[] soundFiles = resources.getStringArray(soundFilesResId);

							final String[] titles = resources.getStringArray(titlesResId);
							
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander starts from id and title only, so the other metadata
							// is copied over from the loaded playlist.
							playlistExpander.description = _loadedPlaylist.description;
							playlistExpander.artwork = _loadedPlaylist.artwork;
							playlistExpander.category = _loadedPlaylist.category;
							playlistExpander.sortOrder = _loadedPlaylist.sortOrder;
							playlist = playlistExpander.addItems(soundFiles, titles, descriptions, trackTypes)
								.build();
						}
				}
			}
			
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				// PLAYLIST_EXPANDED
				if (playlist != null) {
					broadcastPlaylistExpanded(playlist);
				}

				// This saves the expanded playlist, not the one that was loaded before expanding.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return; 
			}

			// ERROR
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// take the loaded Playlist
			Playlist loadedPlaylist = getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(loadedPlaylist, filename);
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Besides broadcasting, this makes the expanded playlist the loaded one, so a later
	 * ACTION_SAVE writes it.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent(); 
		intent.setAction(ACTION_PLAYLIST_EXPANDED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		
		// keep this as the loaded playlist
		loadedPlaylist = playlist;
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent(); 
		intent.setAction(ACTION_PLAYLIST_LOADED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		
		// The static field outlives this service instance, so getLoadedPlaylist still returns it
		// after the service stops, while the process lives.
		loadedPlaylist = playlist;
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);		
	}	

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent(); 
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); 

		// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * set flag cancelled so we can interrupt current action 
	 */
	@Override	
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
		// is still inside onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// cancel  playlist loading if need be
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf(); // stop playlist manager
			}
		}
	
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
