/*
 * Checks the track info dialog shown by long-pressing a playlist row, using a local AudioServer
 * and four entries: a stream, a cached song, an uncached download and a missing URL. The
 * constructor saves the playlist before each test starts the player. tag registers Robolectric
 * metadata for a path, and info waits for the dialog whose message begins with "Title:".
 * server.requests counts fetches per path, so each test can prove whether a file was downloaded.
 */
package com.caldedex.lagukeroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final AudioServer server = new AudioServer();
	private final AppHost host = new AppHost();
	private final String cached = server.url("/audio/cached.mp3");
	private final String remote = server.url("/audio/remote.mp3");
	private final String missing = server.url("/missing.mp3");
	private final String stream = server.url("/stream/live.mp3");
	private Audioplayer_1612316421_18d7f8dfab player;

	/**
	 * JUnit builds a new instance for each test, so every test gets this playlist, with rows 0 to
	 * 3 in this order.
	 */
	public TrackInfoTest() throws Exception {
		host.savePlaylist(new AudioItem(stream, "Live", "", "stream"), new AudioItem(cached, "Cached", "", "download"),
			new AudioItem(remote, "Remote", "", "download"), new AudioItem(missing, "Missing", "", "download"));
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Metadata is keyed on this exact path string, so it only shows up when the retriever is given
	 * the same path.
	 */
	private static void tag(String path) {
		DataSource source = DataSource.toDataSource(path);

		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kusbini");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Keroncong Lama");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Keroncong");
	}

	/**
	 * Long-presses the song and runs until dialog 2 shows; returns its text.
	 */
	private String info(int position) {
		host.row(player, position).performLongClick();
		// Requiring the "Title:" prefix keeps any other latest dialog from ending the wait.
		host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Title:"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void aCachedSongShowsTheTagsOfItsFile() throws Exception {
		// The map and an empty file at its path are written to the app's private cache file before
		// the player starts, so the song is already cached.
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setFileName(cached, "cached.mp3");
		map.setCached(cached, true);
		File file = new File(map.getFilePath(cached));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		try (FileOutputStream out = host.app.openFileOutput("lagu_keroncong.cache", Context.MODE_PRIVATE)) {
			map.write(out);
		}
		tag(file.getAbsolutePath());
		player = host.startPlayer().get();
		// Waiting for hasFile makes the long-press read the local file, and the null request count
		// confirms nothing was fetched.
		host.runUntil(() -> host.service(AudioCacheService.class).hasFile(cached));

		String text = info(1);
		assertTrue(text, text.contains("Artist: Kusbini\nAlbum: Keroncong Lama\nGenre: Keroncong"));
		assertTrue(text.contains("Path: " + cached));
		assertEquals(null, server.requests.get("/audio/cached.mp3"));
	}

	@Test
	public void anUncachedSongIsDownloadedToReadItsTags() {
		player = host.startPlayer().get();
		// The tags are on the temp path, so the dialog can only show them if the song was
		// downloaded there first.
		tag(host.service(AudioCacheService.class).getTempPath(remote));

		String text = info(2);
		assertTrue(text, text.startsWith("Title: Remote\nArtist: Kusbini\nAlbum: Keroncong Lama"));
		assertEquals(1, (int)server.requests.get("/audio/remote.mp3"));
	}

	@Test
	public void aStreamSongShowsItsTitleAndPathOnly() {
		player = host.startPlayer().get();

		assertEquals("Title: Live\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + stream, info(0));
		assertEquals(null, server.requests.get("/stream/live.mp3"));
	}

	@Test
	public void aSongThatCannotBeFetchedToastsAndIsNotAskedForAgain() {
		player = host.startPlayer().get();

		host.row(player, 3).performLongClick();
		host.runUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertEquals(missing, player.failedUrl);
		// The second press must raise a second toast without a second request, because
		// player.failedUrl holds the URL that failed.
		host.row(player, 3).performLongClick();
		host.runUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(1, (int)server.requests.get("/missing.mp3"));
	}
}
