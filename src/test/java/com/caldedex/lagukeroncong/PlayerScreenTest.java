/*
 * Runs the player activity Audioplayer_1612316421_18d7f8dfab through AppHost with a local
 * AudioServer and checks what the user sees and hears. It covers the built-in playlist on first
 * and later starts, tapping stream and download songs, and the song list's columns on phone and
 * tablet screens. Playback runs on Robolectric's shadow MediaPlayer, so media info is registered
 * for each source before anything plays.
 */
package com.caldedex.lagukeroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private final AudioServer server = new AudioServer();
	private final AppHost host = new AppHost();

	public PlayerScreenTest() throws Exception {
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Returns the text of one view in the row at position, or an empty string while that row has
	 * no view holder, so polling it in runUntil never throws.
	 */
	private static String text(Audioplayer_1612316421_18d7f8dfab player, int position, int id) {
		RecyclerView.ViewHolder holder =
			((RecyclerView)player.findViewById(R.id.song_list)).findViewHolderForAdapterPosition(position);

		return holder == null ? "" : ((TextView)holder.itemView.findViewById(id)).getText().toString();
	}

	private MediaPlayer playing(String source) {
		// Registers 1000 ms of media for source so the shadow player accepts it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService audio = host.service(AudioService.class);
		// Waits for AudioService to create its player and start playing, then checks that the
		// player was given exactly source.
		host.runUntil(() -> audio.player != null && audio.player.isPlaying());
		assertEquals(DataSource.toDataSource(source), shadowOf(audio.player).getDataSource());
		return audio.player;
	}

	@Test
	public void theFirstStartExpandsAndSavesTheBuiltInSongsAndTheNextLoadsThem() {
		ActivityController<Audioplayer_1612316421_18d7f8dfab> first = host.startPlayer();
		// The saved playlist file appearing marks the end of the first start's work.
		host.runUntil(() -> host.app.getFileStreamPath("lagu_keroncong.m3u").exists());
		assertEquals("Song One", text(first.get(), 0, R.id.song_title));
		assertEquals("READY", text(first.get(), 2, R.id.song_state));
		assertEquals("Lagu Keroncong", ((TextView)first.get().findViewById(R.id.playlist_title)).getText().toString());
		first.pause().stop().destroy();

		// On the second start the saved file is loaded, with exactly one PLAYLIST_LOADED
		// broadcast, and all three songs appear.
		List<Intent> loaded = host.record(Audioplayer_1612316413_7201e6bb04_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		Audioplayer_1612316421_18d7f8dfab second = host.startPlayer().get();
		assertEquals(1, loaded.size());
		assertEquals(3, ((RecyclerView)second.findViewById(R.id.song_list)).getAdapter().getItemCount());
		assertEquals("Song Three", text(second, 2, R.id.song_title));
	}

	@Test
	public void tappingAStreamSongPlaysItsUrl() throws Exception {
		String url = server.url("/stream/live.mp3");
		// A stream song is given to the player as its URL rather than as a cached file.
		host.savePlaylist(new AudioItem(url, "Live", "", "stream"));
		host.row(host.startPlayer().get(), 0).performClick();
		playing(url);
		Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
		assertEquals("Live", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Saved songs", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void tappingADownloadSongCachesItThenPlaysTheFileWithoutFetchingAgain() throws Exception {
		String url = server.url("/audio/song.mp3");
		host.savePlaylist(new AudioItem(url, "Song", "", "download"));
		Audioplayer_1612316421_18d7f8dfab player = host.startPlayer().get();
		// The path where the cached copy is expected, in the cache map's directory.
		String file = new File(new AudioCacheMap(1, null).getDirectory(), "song.mp3").getAbsolutePath();

		host.row(player, 0).performClick();
		MediaPlayer first = playing(file);
		host.runUntil(() -> text(player, 0, R.id.song_state).equals("DOWNLOADED"));
		first.stop();

		host.row(player, 0).performClick();
		MediaPlayer second = playing(file);
		// The second tap creates a new MediaPlayer for the same file, and the server has still
		// seen only one request.
		assertTrue(second != first);
		assertEquals(1, (int)server.requests.get("/audio/song.mp3"));
	}

	@Test
	public void aLargeLandscapeScreenGetsColumnsAndTheListDropsItsAdapterWhenGone() {
		ActivityController<Audioplayer_1612316421_18d7f8dfab> phone = host.startPlayer();
		RecyclerView phoneSongs = phone.get().findViewById(R.id.song_list);
		assertEquals(1, ((GridLayoutManager)phoneSongs.getLayoutManager()).getSpanCount());
		phone.pause().stop().destroy();
		// Destroying the activity detaches the adapter from the list.
		assertNull(phoneSongs.getAdapter());

		// Qualifiers for a large landscape screen, under which the list uses more than one column.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		RecyclerView tabletSongs = host.startPlayer().get().findViewById(R.id.song_list);
		int columns = ((GridLayoutManager)tabletSongs.getLayoutManager()).getSpanCount();
		assertTrue(columns > 1);
		// Detached and attached again, the list keeps its columns.
		ViewGroup parent = (ViewGroup)tabletSongs.getParent();
		parent.removeView(tabletSongs);
		parent.addView(tabletSongs);
		assertEquals(columns, ((GridLayoutManager)tabletSongs.getLayoutManager()).getSpanCount());
	}
}
