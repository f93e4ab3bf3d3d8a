/*
 * Ties the screen to three services: the playlist manager, driven by start intents and answered
 * with local broadcasts; the audio cache service, both started and bound for its CacheController;
 * and AudioService, which plays. The playlist and cache receivers only refresh the header and the
 * song list, whose rows read download states from the controller. Track info passes through a
 * progress dialog (3) and a message dialog (2), and the message is kept in fields so dialog 2
 * survives recreation. Lookups and tag reads report back through the static listener classes,
 * which write into the page's fields.
 */
package com.caldedex.lagukeroncong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: loads the saved playlist, or expands the built-in one from string arrays and
 * saves it, and lists its songs. A tap plays a song, a long press shows its tags.
 */
public class Audioplayer_1612316421_18d7f8dfab extends Activity {
	/** A song played straight from its URL. */
	static final String TRACK_TYPE_STREAM = "stream";
	/** A song downloaded into the cache before it plays. */
	static final String TRACK_TYPE_DOWNLOAD = "download";

	/**
	 * Created on the main thread, so posted runnables run there, after the current call returns.
	 */
	final Handler handler = new Handler();
	/**
	 * The last URL whose lookup failed with a download or network error; its info is not looked up
	 * again.
	 */
	String failedUrl;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	/**
	 * Message of dialog 2, built by buildInfoText from the six fields above.
	 */
	String infoText;
	/**
	 * True while dialog 2 is meant to be on screen; it decides whether the fields are saved with
	 * the instance state.
	 */
	boolean showingTrackInfo;

	private Dialog infoDialog;
	private TrackLookup lookup;
	/**
	 * Null until the cache service is bound, and again after it disconnects.
	 */
	private CacheController cacheController;
	private String playlistFile;
	private String cacheFile;
	private TextView titleView;
	private TextView descriptionView;
	private ImageView artworkView;
	private final SongAdapter adapter = new SongAdapter();

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the bound service to be a CacheController; the current cache file
			// is set before the list redraws its download states.
			cacheController = (CacheController)((ServiceBinder<?>)binder).getService();
			cacheController.setCurrentFile(cacheFile);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheController = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// No saved playlist makes the built-in one; LOADED and EXPANDED both show whatever the
			// manager now holds as current.
			if (Audioplayer_1612316413_7201e6bb04_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandBasePlaylist();
			} else if (Audioplayer_1612316413_7201e6bb04_PlaylistManager.BROADCAST_ERROR.equals(action)) {
				Toast.makeText(Audioplayer_1612316421_18d7f8dfab.this, R.string.unable_to_load_playlist,
					Toast.LENGTH_LONG).show();
			} else {
				showPlaylist(Audioplayer_1612316413_7201e6bb04_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache event redraws all rows, since any song's state may have changed.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		titleView = findViewById(R.id.playlist_title);
		descriptionView = findViewById(R.id.playlist_description);
		artworkView = findViewById(R.id.playlist_artwork);
		RecyclerView songList = findViewById(R.id.song_list);
		songList.setLayoutManager(new ColumnGridLayoutManager(this,
			getResources().getInteger(R.integer.default_span_count)));
		songList.setAdapter(adapter);

		// Only a screen that was showing dialog 2 saved the fields; infoText is rebuilt here,
		// before the activity restores its managed dialogs, so the recreated dialog 2 gets its
		// message.
		if (savedInstanceState != null && savedInstanceState.getBoolean("showingTrackInfo")) {
			String[] values = savedInstanceState.getStringArray("info");

			infoTitle = values[0];
			infoArtist = values[1];
			infoAlbum = values[2];
			infoGenre = values[3];
			infoComment = values[4];
			infoPath = values[5];
			showingTrackInfo = true;
			buildInfoText(this);
		}

		// The playlist and cache file names share the built-in playlist id, with .m3u and .cache
		// endings.
		String playlistId = getString(R.string.base_playlist_id);
		playlistFile = playlistId + ".m3u";
		cacheFile = playlistId + ".cache";

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter();
		playlistFilter.addAction(Audioplayer_1612316413_7201e6bb04_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlistFilter.addAction(Audioplayer_1612316413_7201e6bb04_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlistFilter.addAction(Audioplayer_1612316413_7201e6bb04_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlistFilter.addAction(Audioplayer_1612316413_7201e6bb04_PlaylistManager.BROADCAST_ERROR);
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter();
		// Status broadcasts from the cache service; the receiver ignores which one arrived.
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "LOADED"}) {
			cacheFilter.addAction("com.caldedex.lagukeroncong.AudioCache.broadcast." + name);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		Intent cacheIntent = new Intent("com.caldedex.lagukeroncong.AudioCache.action.START", null, this,
			AudioCacheService.class);
		// Started as well as bound, so unbinding in onDestroy does not by itself destroy the cache
		// service.
		startService(cacheIntent);
		bindService(cacheIntent, connection, BIND_AUTO_CREATE);
		// The manager answers with one of the playlist broadcasts registered above, which is why
		// the receivers are registered first.
		startService(Audioplayer_1612316413_7201e6bb04_PlaylistManager.createLoadIntent(this, playlistFile));
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so it cannot report to a destroyed page.
		if (lookup != null) {
			lookup.cancel();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
		unbindService(connection);
		cacheController = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The six fields go in a fixed order that onCreate reads back by index.
		if (showingTrackInfo) {
			outState.putBoolean("showingTrackInfo", true);
			outState.putStringArray("info",
				new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath});
		}
	}

	/**
	 * The built-in playlist becomes current and the manager expands it from the string arrays and
	 * saves it.
	 */
	private void expandBasePlaylist() {
		Playlist base = new Playlist(getString(R.string.base_playlist_id), getString(R.string.base_playlist_title));

		base.description = getString(R.string.base_playlist_description);
		base.artwork = getString(R.string.base_playlist_artwork);
		// Set as current before the expand request, whose broadcast makes the receiver show the
		// current playlist.
		Audioplayer_1612316413_7201e6bb04_PlaylistManager.setCurrentPlaylist(base);

		Intent intent = new Intent(Audioplayer_1612316413_7201e6bb04_PlaylistManager.ACTION_EXPAND, null, this,
			Audioplayer_1612316413_7201e6bb04_PlaylistManager.class);
		intent.putExtra(Audioplayer_1612316413_7201e6bb04_PlaylistManager.EXTRA_FILES_RES_ID, R.array.song_files);
		intent.putExtra(Audioplayer_1612316413_7201e6bb04_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.song_titles);
		intent.putExtra(Audioplayer_1612316413_7201e6bb04_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
			R.array.song_descriptions);
		intent.putExtra(Audioplayer_1612316413_7201e6bb04_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
			R.array.song_track_types);
		intent.putExtra(Audioplayer_1612316413_7201e6bb04_PlaylistManager.EXTRA_FILENAME, playlistFile);
		intent.putExtra(Audioplayer_1612316413_7201e6bb04_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		// A null playlist leaves the screen as it was; otherwise the adapter takes the playlist's
		// own list.
		if (playlist != null) {
			titleView.setText(playlist.title);
			descriptionView.setText(playlist.description);
			Glide.with(this).load(playlist.artwork).into(artworkView);
			adapter.items = playlist.items;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A stream song, or one in the cache, plays at once; any other song is downloaded first and
	 * plays when the download is done.
	 */
	void play(AudioItem item) {
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);

		intent.putExtra(AudioService.EXTRA_URL, item.path);
		intent.putExtra(AudioService.EXTRA_TITLE, item.title);
		intent.putExtra(AudioService.EXTRA_CACHE_FILE, cacheFile);
		// Only a download song that the bound controller has no file for is downloaded first.
		// Without a bound controller the play intent goes to AudioService at once, which then
		// streams the URL unless the cache has it.
		if (TRACK_TYPE_DOWNLOAD.equals(item.trackType) && cacheController != null
				&& !cacheController.hasFile(item.path)) {
			// The URL's hash as request code keeps the pending intents of different songs apart,
			// and FLAG_UPDATE_CURRENT refreshes the extras of one already pending; two URLs with
			// equal hashes share one.
			cacheController.enqueueDownload(item.path, false, true,
				PendingIntent.getService(this, item.path.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			startService(intent);
		}
	}

	/**
	 * Shows dialog 3 while the song's tags are looked for, then dialog 2 with them.
	 */
	void showTrackInfo(AudioItem item) {
		showDialog(3);
		// Stream songs have no file to read, so their info is shown without tags; posting makes it
		// run after showDialog(3) returns.
		if (!TRACK_TYPE_DOWNLOAD.equals(item.trackType)) {
			handler.post(new ShowUntaggedInfo(this, item));
		} else if (cacheController != null && cacheController.hasFile(item.path)) {
			TrackInfo.read(cacheController.getFilePath(item.path), new InfoListener(this, item));
		} else if (item.path.equals(failedUrl)) {
			handler.post(new ShowInfoFailure(this));
		} else {
			// The lookup is given the URL's temp path; cancelling dialog 3 or destroying the page
			// cancels it.
			lookup = new TrackLookup(item.path, cacheController.getTempPath(item.path),
				new LookupListener(this, item));
			lookup.start();
		}
	}

	/**
	 * Reads the tags of the looked-up file, or reports that there is none.
	 */
	static void applyLookupResult(Audioplayer_1612316421_18d7f8dfab page, AudioItem item, LookupResult result) {
		// Cleared first, so cancelling dialog 3 afterwards no longer reaches the finished lookup.
		page.lookup = null;
		if (result.path != null) {
			TrackInfo.read(result.path, new InfoListener(page, item));
		} else {
			// A result without a path shows the failure toast on the main thread.
			page.handler.post(new ShowInfoFailure(page));
		}
	}

	/**
	 * Makes the text of dialog 2 from the info fields.
	 */
	static void buildInfoText(Audioplayer_1612316421_18d7f8dfab page) {
		// The order of the arguments must match the placeholders of the track_info string.
		page.infoText = page.getString(R.string.track_info, page.infoTitle, page.infoArtist, page.infoAlbum,
			page.infoGenre, page.infoComment, page.infoPath);
	}

	static void clearTrackInfo(Audioplayer_1612316421_18d7f8dfab page) {
		page.infoTitle = "";
		page.infoArtist = "";
		page.infoAlbum = "";
		page.infoGenre = "";
		page.infoComment = "";
		page.infoPath = "";
		page.infoText = "";
	}

	/**
	 * Removes the dialog 2 built for an earlier song, so that showDialog(2) builds it anew. Its
	 * dismissal no longer clears showingTrackInfo.
	 */
	static void removeInfoDialog(Audioplayer_1612316421_18d7f8dfab page) {
		if (page.infoDialog != null) {
			// Removing the dialog dismisses it; with the listener still attached, that dismissal
			// would clear the showingTrackInfo flag that InfoListener has just set.
			page.infoDialog.setOnDismissListener(null);
			page.infoDialog = null;
		}
		page.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The message is taken from infoText only when the dialog is created, so a new message
			// needs removeDialog(2) first.
			infoDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_title)
				.setMessage(infoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return infoDialog;
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);

			dialog.setMessage(getString(R.string.reading_track_info));
			// Backing out of dialog 3 cancels a running lookup only; tag reads and posted
			// runnables still run.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (lookup != null) {
						lookup.cancel();
						lookup = null;
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	final class SongAdapter extends RecyclerView.Adapter<SongHolder> {
		/**
		 * Empty until a playlist is shown, then the playlist's own list, which the adapter does
		 * not copy.
		 */
		List<AudioItem> items = Collections.emptyList();

		@Override
		public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song_row, parent, false));
		}

		@Override
		public void onBindViewHolder(SongHolder holder, int position) {
			AudioItem item = items.get(position);

			holder.item = item;
			holder.title.setText(item.title);
			// The state line shows only for download songs and only once the controller is bound;
			// the enum name is shown as is.
			if (TRACK_TYPE_DOWNLOAD.equals(item.trackType) && cacheController != null) {
				holder.state.setText(cacheController.getCacheItem(item.path).state.name());
				holder.state.setVisibility(View.VISIBLE);
			} else {
				holder.state.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	final class SongHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;
		/**
		 * Reset on each bind, so the click handlers act on the song now in the row, not on the one
		 * the holder was made for.
		 */
		AudioItem item;

		SongHolder(View view) {
			super(view);
			title = view.findViewById(R.id.song_title);
			state = view.findViewById(R.id.song_state);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(item);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showTrackInfo(item);
					return true;
				}
			});
		}
	}

	/**
	 * Forwards the lookup result for the captured item to the page and records failed URLs.
	 */
	static final class LookupListener implements TrackLookup.DownloadListener
	{
		final Audioplayer_1612316421_18d7f8dfab page;
		final AudioItem item;

		LookupListener(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
		{
			this.page = playlistpage;
			item = audioitem;
		}

		@Override
		public final void onTrackResult(LookupResult result)
		{
			Audioplayer_1612316421_18d7f8dfab.applyLookupResult(page, item, result);
		}

		@Override
		public final void onError(String url, int code)
		{
			// Only a failed download or no network records the URL. Other error codes are ignored.
			if (code == TrackLookup.ERROR_DOWNLOAD || code == TrackLookup.ERROR_NO_NETWORK)
				page.failedUrl = url;
		}
	}

	static final class InfoListener implements TrackInfoListener
	{
		final Audioplayer_1612316421_18d7f8dfab page;
		final AudioItem item;

		InfoListener(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
		{
			this.page = playlistpage;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
			page.removeDialog(3);
			Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(page);
			// Title and path come from the playlist entry, not the tags, and the comment is always
			// left empty.
			page.infoTitle = item.title;
			// Without track info, artist, album and genre become empty strings rather than null.
			if (null != trackinfo)
			{
				page.infoArtist = trackinfo.artist;
				page.infoAlbum = trackinfo.album;
				page.infoGenre = trackinfo.genre;
			} else
			{
				page.infoArtist = "";
				page.infoAlbum = "";
				page.infoGenre = "";
			}
			page.infoComment = "";
			page.infoPath = item.path;
			Audioplayer_1612316421_18d7f8dfab.buildInfoText(page);
			// The flag and the fields are set before showDialog(2) is called.
			page.showingTrackInfo = true;
			Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(page);
			page.showDialog(2);
		}
	}

	/**
	 * Fills the same fields as the track info listener, for the case with no track info.
	 */
	static final class ShowUntaggedInfo implements Runnable
	{
		final Audioplayer_1612316421_18d7f8dfab page;
		final AudioItem item;

		ShowUntaggedInfo(Audioplayer_1612316421_18d7f8dfab playlistpage, AudioItem audioitem)
		{
			this.page = playlistpage;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			page.removeDialog(3);
			Audioplayer_1612316421_18d7f8dfab.clearTrackInfo(page);
			// Here the old dialog 2 is removed before the flag is set, so this order does not rely
			// on its detached dismiss listener.
			Audioplayer_1612316421_18d7f8dfab.removeInfoDialog(page);
			page.infoTitle = item.title;
			// Artist, album, genre and comment are all blank here; only the title and path come from
			// the item.
			page.infoArtist = "";
			page.infoAlbum = "";
			page.infoGenre = "";
			page.infoComment = "";
			page.infoPath = item.path;
			Audioplayer_1612316421_18d7f8dfab.buildInfoText(page);
			page.showingTrackInfo = true;
			page.showDialog(2);
		}
	}

	static final class ShowInfoFailure implements Runnable
	{
		final Audioplayer_1612316421_18d7f8dfab page;

		ShowInfoFailure(Audioplayer_1612316421_18d7f8dfab playlistpage)
		{
			this.page = playlistpage;
		}

		@Override
		public final void run()
		{
			// Only the progress dialog is removed; the info fields and failedUrl stay as they
			// were.
			page.removeDialog(3);
			// The page serves as the Context.
			Toast.makeText(page, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
