/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, reporting each outcome as a local broadcast. IntentService
 * runs queued intents one at a time on its worker thread through onHandleIntent. Cancel requests
 * are caught earlier, on the main thread, and flip the shared volatile flag and the live loader or
 * expander. The last loaded or expanded playlist sits in a static field that expand and save read,
 * so one of those must have set it first. Every status change is also written to
 * SharedPreferences, so other components can poll progress through readStatus and the is helpers.
 */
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

public class Audioplayer_1612316421_31529fb097_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from the main thread in onDestroy, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so cancel and onDestroy always reach the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request; the load and expand branches read it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives one service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Static field initializers below call this during class initialization to build the action
     * and broadcast names.
     */
    public static String getPrefix() {
        return "com.caldedex.lagukeroncong.Audioplayer_1612316421_31529fb097.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String PREFS_NAME = "com.caldedex.lagukeroncong.Audioplayer_1612316421_31529fb097.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a shorter prefix and are not built from getPrefix.
     */
    public static final String EXTRA_STATUS = "com.caldedex.lagukeroncong.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.caldedex.lagukeroncong.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.lagukeroncong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.caldedex.lagukeroncong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.lagukeroncong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    /**
     * One day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * The name is given to IntentService's worker thread.
	 */
	public Audioplayer_1612316421_31529fb097_PlaylistManager() {
		super("Audioplayer_1612316421_31529fb097_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because the context is only usable once the service is created; local
		// broadcasts reach only receivers in this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark a save in
		// progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}

		super.onDestroy();
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they are not queued behind running work
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel intent is still passed to super below and queued, but onHandleIntent does
            // nothing for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
	    		// turns the age check in loadPlaylist off.
	    		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    		
	    		// A null or empty name ends the request as ERROR_LOADING; broadcastError leaves
	    		// the filename extra off when it is null.
	    		if ((filename == null) || ("".equals(filename))) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    	    	return;    			
	    		}

	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		// An expander cancelled by an earlier expand request also counts, and the loaded
	    		// playlist is then dropped.
	    		if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    	    	return;    			
	    		}
	    		
	    		if (playlist != null) {
	                if (playlist != null) {
	                    Intent i = new Intent();
	                    i.setAction(BROADCAST_PLAYLIST_LOADED);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The static playlist is swapped before sending, so receivers calling
	                    // getCurrentPlaylist see the new one.
	                    currentPlaylist = playlist;
	                    i.putExtra(EXTRA_FILENAME, filename);
	                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcaster.sendBroadcast(i);
	                }
	                return;
	    		}
	    		else {
	                Intent i = new Intent();
	                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
	                // ERROR_LOADING, so receivers can tell why nothing loaded.
	                i.putExtra(EXTRA_STATUS, status.name());
	                i.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(i);
	                return;
	            }
			}
			else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// With no current playlist, control falls through to the error path below with
	    		// neither filename nor id.
	    		Playlist playlist = getCurrentPlaylist();
	    		
	            if (playlist != null) {
                    String playlistId = playlist.id;
                    
		    		String[] files = null;
		    		String[] titles = null;
		    		String[] descriptions = null;
		    		String[] trackTypes = null;

                    boolean saveAfterExpanding = false;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for 0 or any unknown id.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Resources resources;
                    Playlist expandedPlaylist = null;
	            	// A cancel that arrived before expansion starts skips reading resources
	            	// entirely.
	            	if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    	    	return;
                    }
           	        else if (playlist != null) {
                        resources = getResources();
		                if (resources != null) {
		                    // The constructor takes only id and title, so the other playlist
		                    // fields are copied over by hand below.
		                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                // The four arrays are passed as parallel lists of file, title,
                                // description and track type.
                                expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
	            	
		    		// The main thread may cancel the expander during addItems or build; a playlist
		    		// already built is then thrown away.
		    		if ((expander != null) && (expander.isCancelled())) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    	    	return;    			
		    		}
		    		
		    		if (expandedPlaylist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                
		                // AudioService is told before the static playlist is replaced and the
		                // broadcast is sent.
		                AudioService.onPlaylistExpanded(expandedPlaylist);

		    			if (expandedPlaylist != null) {
		                    Intent i = new Intent();
		                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    i.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = expandedPlaylist;
		                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcaster.sendBroadcast(i);
			    		}
		    			
		    			// Runs on the same worker thread, so status moves EXPANDED, SAVING, then
		    			// SAVED or ERROR_SAVING, with a second broadcast.
		    			if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
		                return;
		    		}
		    		
	                // Reached when getResources returned null or build produced no playlist.
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    	    	return;    			
	            }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
	        }
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and checks the playlist and filename itself.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				
				savePlaylist(playlist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handle in onStartCommand
			}
		}
	}

	/**
	 * The status name lets one broadcast cover every failure kind; receivers read EXTRA_STATUS to
	 * tell them apart.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Field first, then the stored copy, so this service and other components agree once commit
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread; its boolean result is ignored.
                editor.commit();
            }
        }
	}

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(STATUS_KEY))) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}

    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

        	try {
            	loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
		    	broadcastSaved(filename);
		    	return;
        	}
        	catch(IOException e) {
		    	// An IOException falls through to the ERROR_SAVING report below.
		    	e.printStackTrace();
        	}
		}

	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * Returns null on every failure path; the status it sets tells callers which one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
    	
		loader = new Playlist.PlaylistLoader();
    	if (loader == null) return result;
    	
    	try {
    		// Taken before loading, so age is measured from when the load started.
    		long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A broken file ends in ERROR_LOADING. A cancelled load returns null without changing
            // the status, so it stays LOADING.
            if (loader.isBroken()) setStatus(PlaylistStatus.ERROR_LOADING);
            if ((loader.isCancelled()) || (loader.isBroken())) return result;
        	
        	long age = now - loader.lastModified;
            // A maxAgeMillisecs of 0 or less skips the check. With one day, 86,400,000 ms, a file
            // modified two days earlier has age 172,800,000 and is STALE; a lastModified in the
            // future gives a negative age and is STALE too.
            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
            	setStatus(PlaylistStatus.STALE);
            }
            else {
                result = loader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }

        }
    	catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
    	catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return result;
	}

    /**
     * These helpers read the stored status, so they work from any context without a reference to
     * the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1612316421_31529fb097_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
    	// Zero disables the age check, so a load from this intent is never STALE.
    	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
}
