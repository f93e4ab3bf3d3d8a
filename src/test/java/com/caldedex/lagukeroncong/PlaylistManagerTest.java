/*
 * Exercises the playlist manager Audioplayer_1612316413_7201e6bb04_PlaylistManager and three other
 * copies through their intents: expanding the song resource arrays into a playlist, saving it to
 * an app-private m3u file, loading it back, and cancelling. Each test sends an action intent
 * through AppHost and waits for the matching broadcast. It then checks the broadcast's extras, the
 * status that readStatus reports, the files on disk and the static current playlist that expansion
 * starts from and loading replaces.
 */
package com.caldedex.lagukeroncong;

import static com.caldedex.lagukeroncong.Audioplayer_1612316413_7201e6bb04_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final AppHost host = new AppHost();

	/**
	 * Sets every header field, including a two-line description, so a save and load round trip
	 * shows which fields survive.
	 */
	private Playlist base() {
		Playlist base = new Playlist("base", "Base title");

		base.description = "Base\ndescription";
		base.artwork = "file:///art.png";
		base.category = "keroncong";
		base.sortOrder = 3;
		return base;
	}

	/**
	 * Builds an EXPAND intent for any manager copy, given its class and action prefix; the intent
	 * fills the playlist from the song resource arrays and saves it under file.
	 */
	private Intent expand(Class<?> manager, String prefix, String file) {
		Intent intent = new Intent(prefix + "action.EXPAND", null, host.app, manager);

		intent.putExtra(EXTRA_FILES_RES_ID, R.array.song_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.song_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.song_track_types);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return intent;
	}

	private Intent load(String file, long maxAge) {
		return createLoadIntent(host.app, file).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	private void write(String file, String text) throws Exception {
		// Writes text as the whole content of an app-private file, replacing any earlier content.
		try (FileOutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void expandSavesAndTheSavedFileLoadsBack() {
		List<Intent> expanded = host.record(BROADCAST_PLAYLIST_EXPANDED);
		// Expansion starts from this playlist, and the EXPANDED broadcast carries its id, base.
		setCurrentPlaylist(base());
		host.send(expand(Audioplayer_1612316413_7201e6bb04_PlaylistManager.class, getPrefix(), "list.m3u"),
			BROADCAST_PLAYLIST_SAVED);
		assertEquals("base", expanded.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
		assertTrue(host.app.getFileStreamPath("list.m3u").exists());
		Playlist saved = getCurrentPlaylist();

		// Clearing the current playlist first shows that the data checked below came from the
		// file.
		setCurrentPlaylist(null);
		Intent loaded = host.send(createLoadIntent(host.app, "list.m3u"), BROADCAST_PLAYLIST_LOADED);
		assertEquals("base", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist playlist = getCurrentPlaylist();
		// After a finished load the status is FRESH, and no load, save or expansion is reported as
		// running.
		assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
		assertFalse(isExpanding(host.app));
		assertFalse(isLoadingOrExpanding(host.app));
		assertFalse(isSavingOrExpanding(host.app));
		assertEquals("Base title", playlist.title);
		assertEquals("Base\ndescription", playlist.description);
		assertEquals("file:///art.png", playlist.artwork);
		assertEquals("keroncong", playlist.category);
		assertEquals(3, playlist.sortOrder);
		assertEquals(3, playlist.items.size());
		for (int i = 0; i < 3; i++) {
			AudioItem want = saved.items.get(i);
			AudioItem got = playlist.items.get(i);

			assertEquals(want.path, got.path);
			assertEquals(want.title, got.title);
			assertEquals(want.description, got.description);
			assertEquals(want.trackType, got.trackType);
		}
		// The second song's track type from the resource arrays is download.
		assertEquals("download", playlist.items.get(1).trackType);
	}

	@Test
	public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
		write("old.m3u", "#EXTM3U\n#X-ID:old\n");
		// A modified time of 1000 ms makes the file far older than the 60000 ms allowed.
		host.app.getFileStreamPath("old.m3u").setLastModified(1000);
		Intent stale = host.send(load("old.m3u", 60000), BROADCAST_PLAYLIST_NOT_LOADED);
		assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

		Intent missing = host.send(load("none.m3u", 0), BROADCAST_PLAYLIST_NOT_LOADED);
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

		write("broken.m3u", "#EXTM3U\n#EXTINF:-1,Song\nnot closed\n#X-SORT-ORDER:x\n");
		// A max age of 0 does not make a just-written file stale, since this file gets
		// ERROR_LOADING rather than STALE.
		Intent broken = host.send(load("broken.m3u", 0), BROADCAST_PLAYLIST_NOT_LOADED);
		// A failed load names the file it tried in the broadcast and clears the loading flag.
		assertEquals("broken.m3u", broken.getStringExtra(EXTRA_FILENAME));
		assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA_STATUS));
		assertFalse(isLoadingOrExpanding(host.app));

		// An empty file name is reported with BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED, and
		// the status is stored so that readStatus returns it.
		Intent unnamed = host.send(load("", 0), BROADCAST_ERROR);
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(host.app));
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndNeedsOneAndAName() {
		Intent save = new Intent(ACTION_SAVE, null, host.app, Audioplayer_1612316413_7201e6bb04_PlaylistManager.class);

		setCurrentPlaylist(base());
		// Each send uses a copy of save, so a file name added here is not carried into the later
		// sends.
		host.send(new Intent(save).putExtra(EXTRA_FILENAME, "saved.m3u"), BROADCAST_PLAYLIST_SAVED);
		assertTrue(host.app.getFileStreamPath("saved.m3u").exists());
		assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

		assertEquals("ERROR_SAVING", host.send(save, BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		setCurrentPlaylist(null);
		// Without a current playlist the save also fails with ERROR_SAVING, and no file is
		// created.
		assertEquals("ERROR_SAVING",
			host.send(new Intent(save).putExtra(EXTRA_FILENAME, "other.m3u"), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertFalse(host.app.getFileStreamPath("other.m3u").exists());
	}

	@Test
	public void cancelStopsARunningLoadOrExpansion() throws Exception {
		StringBuilder text = new StringBuilder("#EXTM3U\n");
		// 50000 entries make 100001 lines, enough that the cancel queued right after the load
		// arrives while the load is still running.
		for (int i = 0; i < 50000; i++) {
			text.append("#EXTINF:-1,Song ").append(i).append("\nhttp://host/").append(i).append(".mp3\n");
		}
		write("big.m3u", text.toString());
		Intent cancel = new Intent(ACTION_CANCEL, null, host.app, Audioplayer_1612316413_7201e6bb04_PlaylistManager.class);
		List<Intent> errors = host.record(BROADCAST_ERROR);

		host.app.startService(load("big.m3u", 0));
		host.app.startService(cancel);
		host.runUntil(() -> errors.size() == 1);
		assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));

		setCurrentPlaylist(base());
		host.app.startService(expand(Audioplayer_1612316413_7201e6bb04_PlaylistManager.class, getPrefix(), "x.m3u"));
		host.app.startService(cancel);
		host.runUntil(() -> errors.size() > 1);
		assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA_STATUS));
		assertFalse(host.app.getFileStreamPath("x.m3u").exists());
	}

	@Test
	public void theOtherThreeCopiesExpandSaveAndLoad() throws Exception {
		// Each copy keeps its own static playlist, set through its own method name, and expands
		// from it.
		Audioplayer_1612316421_18d7f8dfab_PlaylistManager.setLoadedPlaylist(base());
		Audioplayer_1612316421_31529fb097_PlaylistManager.setCurrentPlaylist(base());
		Audioplayer_1612316421_8d4a00ad11_PlaylistManager.setCurrentPlaylist(base());
		Class<?>[] managers = {Audioplayer_1612316421_18d7f8dfab_PlaylistManager.class,
			Audioplayer_1612316421_31529fb097_PlaylistManager.class, Audioplayer_1612316421_8d4a00ad11_PlaylistManager.class};
		write("broken.m3u", "#EXTM3U\n#EXTINF:-1,Song\n");
		// The copies expose their prefix under different method names, and every action and
		// broadcast name is the prefix plus a suffix such as action.LOAD.
		String[] prefixes = {Audioplayer_1612316421_18d7f8dfab_PlaylistManager.getActionPrefix(),
			Audioplayer_1612316421_31529fb097_PlaylistManager.getPrefix(),
			Audioplayer_1612316421_8d4a00ad11_PlaylistManager.getActionPrefix()};

		for (int i = 0; i < 3; i++) {
			String file = "copy" + i + ".m3u";

			host.send(expand(managers[i], prefixes[i], file), prefixes[i] + "broadcast.PLAYLIST_SAVED");
			Intent loaded = host.send(new Intent(prefixes[i] + "action.LOAD", null, host.app, managers[i])
				.putExtra(EXTRA_FILENAME, file).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L), prefixes[i] + "broadcast.PLAYLIST_LOADED");
			assertEquals("base", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
			// This broken.m3u has an EXTINF line with no path after it; loaded without a max age,
			// it fails with ERROR_LOADING.
			Intent broken = host.send(new Intent(prefixes[i] + "action.LOAD", null, host.app, managers[i])
				.putExtra(EXTRA_FILENAME, "broken.m3u"), prefixes[i] + "broadcast.PLAYLIST_NOT_LOADED");
			assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA_STATUS));
		}
		// The failed loads left each copy's playlist as loaded from its own file: three items, the
		// base artwork and the third song's title.
		assertEquals(3, Audioplayer_1612316421_18d7f8dfab_PlaylistManager.getLoadedPlaylist().items.size());
		assertEquals("file:///art.png", Audioplayer_1612316421_31529fb097_PlaylistManager.getCurrentPlaylist().artwork);
		assertEquals("Song Three", Audioplayer_1612316421_8d4a00ad11_PlaylistManager.getCurrentPlaylist().items.get(2).title);
	}
}
