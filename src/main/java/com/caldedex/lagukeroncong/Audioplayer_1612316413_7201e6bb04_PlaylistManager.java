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
 * This service loads, expands and saves playlists on a background thread and
 * reports the results through local broadcasts. The current status is kept in
 * the service's shared preferences.
 * 
 * Calling startService() on this class with a LOAD intent loads the contents
 * of the specified playlist file. An EXPAND intent expands the currently-loaded
 * playlist and optionally saves it. A SAVE intent saves the currently-loaded
 * playlist. A CANCEL intent cancels running operations and stops the service.
 */
public class Audioplayer_1612316413_7201e6bb04_PlaylistManager extends IntentService
{
	public Audioplayer_1612316413_7201e6bb04_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread. Intents queue and are handled
		// one at a time, in arrival order, on that thread.
		super("Audioplayer_1612316413_7201e6bb04_PlaylistManager");
	}

	/** The action parameter that starts a playlist loading operation. */
	public final static String	ACTION_LOAD			= getPrefix() + "action.LOAD";

	/**
	 * This intent action expands the currently-loaded playlist and optionally
	 * saves it to disk.
	 */
	public final static String	ACTION_EXPAND		= getPrefix() + "action.EXPAND";

	/**
	 * This intent action saves the currently-loaded playlist to disk under the
	 * specified file name.
	 */
	public final static String	ACTION_SAVE			= getPrefix() + "action.SAVE";

	/**
	 * This intent action cancels running playlist manager operations and stops
	 * the service.
	 */
	public final static String	ACTION_CANCEL		= getPrefix() + "action.CANCEL";

	/** The parameter specifying a playlist's file name. */
	public final static String	EXTRA_FILENAME		= "com.caldedex.lagukeroncong.PlaylistManager.extra.FILENAME";

	/**
	 * An optional parameter that indicates whether a freshly-expanded play list
	 * should be saved after the expansion is complete.
	 */
	public final static String	EXTRA_SAVE_AFTER_EXPANDING	= "com.caldedex.lagukeroncong.PlaylistManager."
																		+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * An optional parameter, one day by default, that indicates how old (in
	 * milliseconds) the file's last-modified date can be before the loaded
	 * playlist counts as stale. Zero disables the check.
	 */
	public final static String	EXTRA_MAX_AGE_MILLISECS		= "com.caldedex.lagukeroncong.PlaylistManager."
																		+ "extra.MAX_AGE_MILLISECS";

	// Expansion parameters

	/**
	 * The resource ID of the string array containing the files that will
	 * correspond to the items in the expanded playlist.
	 */
	public final static String	EXTRA_FILES_RES_ID	= "com.caldedex.lagukeroncong.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource ID of the string array containing the titles associated with
	 * the files.
	 */
	public final static String	EXTRA_TITLES_RES_ID	= "com.caldedex.lagukeroncong.PlaylistManager."
																		+ "extra.TITLES_RES_ID";

	/** The resource ID of the string array containing the extra descriptions. */
	public final static String	EXTRA_DESCRIPTIONS_RES_ID	= "com.caldedex.lagukeroncong.PlaylistManager."
																		+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource ID of the string array containing the track type strings.
	 */
	public final static String	EXTRA_TRACK_TYPES_RES_ID	= "com.caldedex.lagukeroncong.PlaylistManager."
																		+ "extra.TRACK_TYPES_RES_ID";

	// Broadcast actions.

	/**
	 * The PlaylistManager broadcasts this intent when loading is complete. It
	 * carries the file name and the playlist id; the loaded playlist becomes
	 * the current playlist.
	 */
	public final static String	BROADCAST_PLAYLIST_LOADED	= getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * The PlaylistManager broadcasts this intent if no playlist was loaded. It
	 * carries the status and the file name.
	 */
	public final static String	BROADCAST_PLAYLIST_NOT_LOADED	= getPrefix()
																			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The PlaylistManager broadcasts this intent when expansion is complete. It
	 * carries the playlist id; the expanded playlist becomes the current
	 * playlist.
	 */
	public final static String	BROADCAST_PLAYLIST_EXPANDED	= getPrefix()
																			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The Playlistmanager broadcasts this intent with a playList filename when
	 * a new playlist has been saved to disk.
	 */
	public final static String	BROADCAST_PLAYLIST_SAVED	= getPrefix()
																			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * The PlaylistManager broadcasts this intent when loading, expansion or
	 * saving fails or is cancelled. The status parameter is always set; the
	 * file name and the playlist id are set where known.
	 */
	public final static String	BROADCAST_ERROR		= getPrefix() + "broadcast.ERROR";

	// Broadcast extras
	public final static String	EXTRA_PLAYLIST_ID	= "com.caldedex.lagukeroncong.PlaylistManager.extra.PLAYLIST_ID";

	public final static String	EXTRA_STATUS		= "com.caldedex.lagukeroncong.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate. Every broadcast goes through it, so they stay inside this process.
	 */
	private LocalBroadcastManager			mLocalBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * CANCELLED while the worker thread is inside load() or save(). The field is reused by both
	 * loading and saving.
	 */
	private volatile Playlist.PlaylistLoader	pl;

	/** Playlist expansion object of the current expansion */
	private volatile Playlist.PlaylistExpander	pExpander;

	/** Was a CANCEL intent received? */
	private volatile boolean			stopReceived;

	/**
	 * Volatile because onDestroy reads it on the main thread to decide whether a save is under
	 * way.
	 */
	private volatile PlaylistStatus		pStatus				= PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives the service, which stops itself once its queue is empty.
	 * Only the loaded and expanded broadcasts and callers of setCurrentPlaylist replace it.
	 */
	private static Playlist	pCurrent;

	/**
	 * The trailing dot is cut off to form the shared-preferences file name. readStatus and
	 * saveStatus must both cut it the same way, or they read and write different files.
	 */
	public static String getPrefix()
	{
		return "com.caldedex.lagukeroncong.Audioplayer_1612316413_7201e6bb04.PlaylistManager.";
	}

	/**
	 * Use this function to create a default LOAD intent with the given
	 * playlist.
	 * 
	 * @param context
	 *            is a Context, which could be an Activity or a Service.
	 * @param file
	 *            is a String specifying the filename of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String file)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1612316413_7201e6bb04_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, file);
		// A maximum age of zero turns off the staleness check, so a playlist of any age loads.
		// Without this extra, the one-day default in onHandleIntent would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This method loads the given playlist and returns the playlist's contents
	 * as a Playlist object. Loading happens synchronously. On return, the
	 * pStatus is set. If pStatus == pStatus.FRESH, the playlist is up-to-date.
	 * If pStatus == pStatus.STALE, the playlist's age is greater than
	 * maxAgeMilliSecs. Otherwise, there was some error.
	 * 
	 * @param file
	 *            The playlist's filename.
	 * @param maxAgeMilliSecs
	 *            The maximum age of the playlist, in milliseconds
	 * @return On success, returns the loaded playlist. On failure, returns
	 *         null.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		pl = new Playlist.PlaylistLoader();
		if (pl != null)
		{
			try
			{
				// The time is taken before load(), so time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				pl.load(Audioplayer_1612316413_7201e6bb04_PlaylistManager.this, file);
				// When loading is cancelled, the status stays as the caller set it; a broken file
				// ends in ERROR_LOADING. Either way null is returned.
				if (pl.isCancelled()) {
					// Loading was cancelled
				} else if (pl.isBroken()) {
					// Broken playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// A negative age means the file claims to be modified in the future, and it is
					// treated as stale. Example: with the one-day limit of 86400000 ms, a file
					// modified 25 hours ago has an age of 90000000 ms and is STALE.
					long age = now - pl.lastModified;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						// This playlist is too old. Ignore it.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = pl.buildPlaylist(Audioplayer_1612316413_7201e6bb04_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status stored in the service's shared preferences.
	 * 
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences prefs;
		String status;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read the SharedPreferences information for this service.
		prefs = context.getSharedPreferences(
				getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (null != prefs && prefs.contains("STATUS"))
		{
			status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist iPlaylist)
	{
		pCurrent = iPlaylist;
	}
	
	private void savePlaylist(Playlist pPlayList, String filename)
	{
		// Null or empty arguments end with ERROR_SAVING and an error broadcast that carries no
		// playlist id.
		if (pPlayList == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			pl = new Playlist.PlaylistLoader(pPlayList);

			if (pl == null)
				return;

			try
			{
				pl.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Sets the current status and stores it in the shared preferences.
	 * 
	 * @param pNewStatus
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus pNewStatus)
	{
		pStatus = pNewStatus;
		// The status is persisted, so other components can query it through readStatus without
		// binding to the service.
		saveStatus("STATUS", pNewStatus);
	}
	
	/**
	 * Sends a broadcast intent specifying that a playList has been saved.
	 * 
	 * @param filename
	 *            The file name of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * This method writes a status value to the PlaylistManager section of
	 * SharedPreferences using commit().
	 * 
	 * @param key
	 *            is a String with the name of the setting to store.
	 * @param value
	 *            is a PlaylistStatus prescribing the value to store. It is
	 *            converted internally to a string and back when reading it.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor edit;

		prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (null != prefs)
		{
			edit = prefs.edit();
			if (null != edit)
			{
				// Write to shared preferences.
				edit.putString(key, value.name());
				// commit() writes synchronously, so the new status is visible to readers as soon
				// as setStatus returns. Its result is ignored.
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends an error broadcast consisting of a BROADCAST_ERROR intent with
	 * addCategory(Intent.CATEGORY_DEFAULT), and a status extra containing the
	 * current status as a code string.
	 * 
	 * The file name and the playlist id are added when they are not null.
	 * 
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name. Receivers turn it back with PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, pStatus.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistID)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		mLocalBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return pCurrent;
	}

	/**
	 * @param context
	 *            The context to get the data from.
	 * @return true if the service is expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * @param context
	 *            The context to get the data from.
	 * @return true if the service is loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * @param context
	 *            The context to get the data from.
	 * @return true if the service is saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread. A loader in use for a save is left to finish, so the file is not
	 * cut short.
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * Cancel an unfinished load unless a save is in progress, and cancel
		 * an unfinished expansion.
		 */
		if (PlaylistStatus.SAVING != pStatus && pl != null)
			if (pl.isRunning() || pl.isPending())
				pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (pExpander != null)
			if (pExpander.isRunning() || pExpander.isPending())
				pExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. CANCEL is acted on in onStartCommand, because a queued intent
	 * here would wait behind the operation it is meant to stop.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (null == file || "".equals(file))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(file, maxAgeMilliSecs);

					// Report a cancellation if the service was stopped or
					// loading or expansion was cancelled
					if (stopReceived
							|| ((pl != null) && pl.isCancelled())
							|| ((pExpander != null && pExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
					else if (null != playlist)
						broadcastPlaylist(file, playlist);
					else
						broadcastPlaylistNotLoaded(file);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist, so a LOAD or setCurrentPlaylist must
				// come first.
				Playlist playlistBase = getCurrentPlaylist();
				if (null == playlistBase)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is taken before expansion, so error broadcasts can still carry it.
				String playlistID = playlistBase.id;
				// A missing resource extra gives 0. getStringArray then throws
				// Resources.NotFoundException.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving. A null name still passes here, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false) && (!"".equals(filename));

				/*
				 * Run the expansion and then check whether it was cancelled.
				 */
				Playlist playlist = null;
				if (stopReceived)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistBase.id);
					return;
				}
				else if (null != playlistBase)
				{
					Resources res = getResources();
					if (null != res)
					{
						// The expander takes only the id and title. The next lines copy the
						// remaining metadata so the expanded playlist keeps it.
						pExpander = new Playlist.PlaylistExpander(
								playlistBase.id, playlistBase.title);
						if (null != pExpander)
						{
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res
									.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							pExpander.description = playlistBase.description;
							pExpander.artwork = playlistBase.artwork;
							pExpander.category = playlistBase.category;
							pExpander.sortOrder = playlistBase.sortOrder;
							playlist = pExpander.addItems(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A CANCEL can arrive during addItems(), so this is checked after build().
				if (null != pExpander && pExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (null == playlist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which the broadcast below makes
					// current.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
						broadcastExpandedPlaylist(playlist);
					// The save runs after the broadcast, so the final stored status is SAVED or
					// ERROR_SAVING, not EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or file name ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Sends a broadcast intent consisting of a BROADCAST_PLAYLIST_LOADED
	 * intent with addCategory(Intent.CATEGORY_DEFAULT), carrying the file name
	 * and the playlist id. The loaded playlist becomes the current playlist.
	 * 
	 * @param playlist
	 *            The playlist just loaded.
	 */
	private void broadcastPlaylist(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before the broadcast is queued, so receivers calling
			// getCurrentPlaylist get it.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sends a broadcast intent consisting of a BROADCAST_PLAYLIST_NOT_LOADED
	 * intent with addCategory(Intent.CATEGORY_DEFAULT), carrying the status and
	 * the file name.
	 * 
	 * @param file
	 *            is the file name of the playlist that was not loaded.
	 */
	private void broadcastPlaylistNotLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, pStatus.name());
		intent.putExtra(EXTRA_FILENAME, file);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast intent consisting of a BROADCAST_PLAYLIST_EXPANDED
	 * intent with addCategory(Intent.CATEGORY_DEFAULT), carrying the playlist
	 * id. The expanded playlist becomes the current playlist.
	 * 
	 * @param playlist
	 *            The playlist just expanded.
	 */
	private void broadcastExpandedPlaylist(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. That lets CANCEL take
	 * effect while another intent is still being handled. The CANCEL intent is still passed to
	 * super and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A CANCEL intent cancels running operations and stops the service.
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This flag stays set for the rest of this service instance.
				stopReceived = true;
				if (pl != null)
					pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (pExpander != null)
					pExpander.cancel();

				// onDestroy also cancels any loader or expander that is still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
