/*
 * Drives AudioCacheService and FileDownloader end to end against a local AudioServer, inside the
 * app that AppHost provides. Each test starts downloads through service methods or service intents
 * and lets host run until a recorded broadcast or a state appears. It then checks cache states,
 * files on disk, broadcast extras and how many requests the server saw. Broadcast and extra names
 * are built from the three prefix constants, and the server is closed after every test.
 */
package com.caldedex.lagukeroncong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.caldedex.lagukeroncong.CacheItem.CacheState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String CACHE = "com.caldedex.lagukeroncong.AudioCache.broadcast.";
	private static final String DOWNLOADER = "com.caldedex.lagukeroncong.FileDownloader.broadcast.";
	private static final String EXTRA = "com.caldedex.lagukeroncong.extra.";

	private final AudioServer server = new AudioServer();
	private final AppHost host = new AppHost();
	private final AudioCacheService service = host.service(AudioCacheService.class);
	/**
	 * Recording starts at construction, so these lists hold every DOWNLOADED and ERROR broadcast
	 * the test causes.
	 */
	private final List<Intent> downloaded = host.record(CACHE + "DOWNLOADED");
	private final List<Intent> errors = host.record(CACHE + "ERROR");

	public DownloadTest() throws Exception {
		service.setCurrentFile("downloads.cache");
		// Setting the current file produces one ERROR broadcast. Waiting for it and then clearing
		// the list leaves errors holding only what each test causes.
		host.runUntil(() -> !errors.isEmpty());
		errors.clear();
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void aDownloadShowsItsProgressAndEndsCachedAndAutoplayed() throws Exception {
		String url = server.url("/audio/song.mp3");
		NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> shown = new ArrayList<>();
		IntentFilter filter = new IntentFilter(DOWNLOADER + "PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the notification at the moment each PROGRESS broadcast arrives, so every entry
		// pairs the notification's text with the progress it showed then, for example "song.mp3
		// 3145728" at the end.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
					+ notification.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, filter);
		List<Intent> downloading = host.record(CACHE + "DOWNLOADING");
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), 0);

		assertTrue(service.enqueueDownload(url, false, true, autoplay));
		// The state is checked before host runs anything, so the item is QUEUED as soon as it is
		// enqueued.
		assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);
		host.runUntil(() -> !downloaded.isEmpty());
		assertEquals(1, downloading.size());
		// Exactly two progress reports come for the 3145728-byte body.
		assertEquals(2, shown.size());
		// The first report comes at the first read that reaches 2 MiB; a read may return less than its 16 KiB buffer.
		long first = Long.parseLong(shown.get(0).substring("song.mp3 ".length()));
		assertTrue(shown.get(0).startsWith("song.mp3 ") && first >= 2 * 1024 * 1024 && first < 2 * 1024 * 1024 + 16384);
		assertEquals("song.mp3 " + AudioServer.BODY.length, shown.get(1));
		File file = new File(downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
		// The DOWNLOADED broadcast carries the cached path, which lies directly in the default
		// cache directory.
		assertEquals(service.getDefaultCacheDirectory(), file.getParent());
		assertArrayEquals(AudioServer.BODY, Files.readAllBytes(file.toPath()));
		assertTrue(service.hasFile(url));
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
		// The autoplay PendingIntent has been sent as the app's first broadcast.
		assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCachedUrlIsNotFetchedAgainUnlessOverwritten() {
		String url = server.url("/audio/song.mp3");
		service.download(url);
		host.runUntil(() -> !downloaded.isEmpty());

		// A second DOWNLOAD for a cached URL is answered with ALREADY_IN_CACHE and the cached
		// path, and the server count stays at 1.
		Intent again = host.send(new Intent("com.caldedex.lagukeroncong.AudioCache.action.DOWNLOAD", null, host.app,
			AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url), CACHE + "ALREADY_IN_CACHE");
		assertEquals(service.getFilePath(url), again.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, (int)server.requests.get("/audio/song.mp3"));

		// OVERWRITE forces a fresh fetch even though the file is cached, which raises the count to
		// 2.
		host.app.startService(new Intent("com.caldedex.lagukeroncong.AudioCache.action.DOWNLOAD", null, host.app,
			AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
		host.runUntil(() -> downloaded.size() == 2);
		assertEquals(2, (int)server.requests.get("/audio/song.mp3"));
		// Only the download left the foreground; the cached answer did not hold it there.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCancelledDownloadLeavesNoFileAndLaterDownloadsGoOn() throws Exception {
		String url = server.url("/slow/song.mp3");
		String next = server.url("/audio/next.mp3");
		List<Intent> downloading = host.record(CACHE + "DOWNLOADING");

		// Finishing one fast download first makes the slow one the second DOWNLOADING broadcast,
		// so a count of 2 means the slow transfer has begun.
		service.download(server.url("/audio/first.mp3"));
		host.runUntil(() -> !downloaded.isEmpty());
		service.download(url);
		host.runUntil(() -> downloading.size() == 2);
		String path = service.getFilePath(url);
		service.cancelDownload(url);
		// The partial file, path plus .part, disappears once the cancel has been handled.
		host.runUntil(() -> !new File(path + ".part").exists());
		service.download(next);
		// Waits for next to leave QUEUED and DOWNLOADING in any way, so the assertions below can
		// tell a failed download from a finished one.
		host.runUntil(() -> service.getCacheItem(next).state != CacheState.QUEUED
			&& service.getCacheItem(next).state != CacheState.DOWNLOADING);
		assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(new File(path).exists());
		assertFalse(service.hasFile(url));
		// The cancel produced no ERROR broadcast.
		assertTrue(errors.isEmpty());
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(next).state);
		assertArrayEquals(AudioServer.BODY, Files.readAllBytes(new File(service.getFilePath(next)).toPath()));
	}

	@Test
	public void failuresEndInErrorWithTheirMessage() {
		String missing = server.url("/missing.mp3");
		String page = server.url("/page/song.mp3");

		service.download(missing);
		host.runUntil(() -> !errors.isEmpty());
		// A 404 answer ends in ERROR with the status code in its message, and no file is left
		// behind.
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheState.ERROR, service.getCacheItem(missing).state);
		assertFalse(new File(service.getFilePath(missing)).exists());

		service.download(page);
		host.runUntil(() -> errors.size() == 2);
		// A 200 answer carrying a web page is rejected because of its content type, which the
		// message names.
		assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheState.ERROR, service.getCacheItem(page).state);
		assertFalse(new File(service.getFilePath(page)).exists());

		// With no active network, download refuses at once: it returns false and does not track
		// the URL.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(server.url("/audio/song.mp3")));
		assertFalse(service.isTracked(server.url("/audio/song.mp3")));
	}

	@Test
	public void fileDownloaderAloneGuessesTheNameAndChecksItsExtras() throws Exception {
		File folder = host.app.getCacheDir();
		// Given a folder as TO_PATH, FileDownloader names the file after the URL's last path
		// segment, guess.mp3.
		Intent done = host.send(new Intent(host.app, FileDownloader.class)
			.putExtra(EXTRA + "FROM_URI", server.url("/audio/guess.mp3"))
			.putExtra(EXTRA + "TO_PATH", folder.getAbsolutePath()), DOWNLOADER + "DOWNLOADED");
		File file = new File(folder, "guess.mp3");
		assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AudioServer.BODY, Files.readAllBytes(file.toPath()));

		Intent error = host.send(new Intent(host.app, FileDownloader.class)
			.putExtra(EXTRA + "FROM_URI", server.url("/audio/guess.mp3")), DOWNLOADER + "ERROR");
		assertEquals("Invalid parameters", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

		// A cancel with no extras at all stops whatever is running.
		host.send(new Intent("com.caldedex.lagukeroncong.FileDownloader.action.CANCEL", null, host.app,
			FileDownloader.class), DOWNLOADER + "CANCELLED");
	}
}
