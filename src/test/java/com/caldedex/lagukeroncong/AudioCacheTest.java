/*
 * Tests the cache service and AudioCacheMap under Robolectric: saving and loading cache files,
 * merging an old file, deletion, eviction by size, downloads recorded for another cache file,
 * error replies, and the map's own rules. Each test gets a fresh AppHost, so statics and receivers
 * start empty. The tests drive the services through that host and wait on the broadcasts the
 * services send.
 */
package com.caldedex.lagukeroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.caldedex.lagukeroncong.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String CACHE = "com.caldedex.lagukeroncong.AudioCache.";
	private static final String EXTRA = "com.caldedex.lagukeroncong.extra.";
	private static final String U1 = "http://host/one.mp3";
	private static final String U2 = "http://host/two.mp3";
	private static final String U3 = "http://host/three.mp3";

	/**
	 * Declared first because field initializers run in order, and the two fields below need the
	 * reset that the host does.
	 */
	private final AppHost host = new AppHost();
	private final AudioCacheService service = host.service(AudioCacheService.class);
	/**
	 * Recorded from construction, so that every ERROR broadcast of the test is kept.
	 */
	private final List<Intent> errors = host.record(CACHE + "broadcast.ERROR");

	private void open(String name) {
		service.setCurrentFile(name);
		// Opening a name that has no file yet gives an ERROR broadcast. Waiting for it lets the
		// load finish before the test changes the map, and clearing the list leaves only later
		// errors for the checks.
		host.runUntil(() -> !errors.isEmpty());
		errors.clear();
	}

	private void writeMap(String name, AudioCacheMap map) throws Exception {
		try (FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	private File cachedFile(AudioCacheMap map, String url, String name) throws Exception {
		// getFilePath depends on the file name, so the name is set before the path is taken.
		map.setFileName(url, name);
		File file = new File(map.getFilePath(url));
		file.getParentFile().mkdirs();
		// Creates an empty file, so that existence checks after delete or eviction are meaningful.
		new FileOutputStream(file).close();
		map.setCached(url, true);
		return file;
	}

	@Test
	public void saveCacheAndLoadCacheKeepEveryEntryAndSwitchingFilesSavesTheOld() throws Exception {
		open("a.cache");
		service.setItemState(U1, CacheState.DOWNLOADED);
		service.setRetained(U1, true);
		service.updateItemState(U2, 7, CacheState.QUEUED);
		service.setProgress(U2, 40);
		host.send(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class), CACHE + "broadcast.SAVED");
		// Changed after the save, so reading 40 back below proves the values came from the file.
		service.setProgress(U2, 99);
		// Dropping the registered map makes LOAD_CACHE read a.cache from storage.
		AudioCacheService.registerCache("a.cache", null);
		Intent loaded = host.send(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class),
			CACHE + "broadcast.LOADED");
		assertEquals("a.cache", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasFile(U1));
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(U1).state);
		assertEquals(7, service.getCacheItem(U2).downloadId);
		assertEquals(40, service.getCacheItem(U2).progress);
		assertEquals(CacheState.QUEUED, service.getCacheItem(U2).state);

		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setState(U3, CacheState.ERROR);
		writeMap("b.cache", other);
		List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
		// Switching files must first save a.cache, which the SAVED broadcast's FILENAME shows, and
		// then load b.cache, replacing the tracked entries.
		service.setCurrentFile("b.cache");
		host.runUntil(() -> !saved.isEmpty() && service.isTracked(U3));
		assertEquals("a.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.isTracked(U1));
	}

	@Test
	public void aChangeMadeWhileTheSaverRunsIsSavedLater() throws Exception {
		open("a.cache");
		service.setItemState(U1, CacheState.DOWNLOADED);
		List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
		AudioCacheSaver saver = host.service(AudioCacheSaver.class);
		// Drains pending main-looper work, so that the isIdle loop below sees only the saver's
		// reply.
		shadowOf(Looper.getMainLooper()).idle();
		// Called directly rather than through runUntil, so that the saver's start intent can be
		// fed to it by hand.
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
		saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		// The saver has written the file once its reply waits on the main looper.
		for (int i = 0; i < 5000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(1);
		}
		Thread.sleep(2);
		// This change lands after the saver wrote the file but before its SAVED reply is handled.
		service.setItemState(U2, CacheState.ERROR);
		host.runUntil(() -> !saved.isEmpty());

		// ONLY_IF_CHANGED must still start the saver, because the change above is newer than what
		// was written.
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
		assertNotNull(shadowOf(host.app).peekNextStartedService());
		host.runUntil(() -> saved.size() == 2);
		AudioCacheMap map = new AudioCacheMap(4, null);
		try (FileInputStream in = host.app.openFileInput("a.cache")) {
			map.read(in);
		}
		assertEquals(CacheState.ERROR, map.getState(U2));
	}

	@Test
	public void loadAndMergeTakesAnOldFileOnceAndMarksAMissingOne() throws Exception {
		open("current.cache");
		service.setRetained(U1, true);
		AudioCacheMap old = new AudioCacheMap(4, null);
		old.setState(U1, CacheState.ERROR);
		old.setCached(U3, true);
		writeMap("old.cache", old);
		List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");

		// The first merge runs the loader and then deletes old.cache. U3 comes only from the old
		// file, while U1 is also in the current one.
		service.loadAndMerge("old.cache");
		host.runUntil(() -> !loaded.isEmpty() && !host.app.getFileStreamPath("old.cache").exists());
		assertTrue(service.hasFile(U3));
		assertTrue(service.hasFile(U1));
		writeMap("old.cache", old);
		// A second merge of the same name starts no service, even though the file has been written
		// again.
		service.loadAndMerge("old.cache");
		assertNull(shadowOf(host.app).peekNextStartedService());

		service.loadAndMerge("gone.cache");
		// A missing file is recorded in the service's preferences as notfound_ followed by its
		// name, and a later merge of it is skipped.
		host.runUntil(() -> host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
			.contains("notfound_gone.cache"));
		service.loadAndMerge("gone.cache");
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void deleteRemovesACachedFile() throws Exception {
		open("current.cache");
		// findCache gives the map registered for the open file, so the test can place a file in it
		// directly.
		File file = cachedFile(AudioCacheService.findCache("current.cache"), U1, "one.mp3");
		Intent deleted = host.send(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
			.putExtra(EXTRA + "FROM_URI", U1), CACHE + "broadcast.DELETED");
		assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.hasFile(U1));
		assertEquals(CacheState.READY, service.getCacheItem(U1).state);
	}

	@Test
	public void aMapPastItsSizeEvictsItsLeastRecentlyUsedFile() throws Exception {
		AudioCacheMap map = new AudioCacheMap(2, null);
		AudioCacheService.registerCache("small.cache", map);
		service.setCurrentFile("small.cache");
		List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
		File one = cachedFile(map, U1, "one.mp3");
		File two = cachedFile(map, U2, "two.mp3");
		// Reading U1 makes it the most recently used, so U2 is the least recent when U3 becomes
		// the third cached entry in a map of size 2.
		service.getCacheItem(U1);
		File three = cachedFile(map, U3, "three.mp3");

		host.runUntil(() -> !deleted.isEmpty());
		assertEquals(U2, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(two.exists());
		assertTrue(one.exists() && three.exists());
		assertFalse(service.hasFile(U2));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		open("current.cache");
		Intent result = new Intent("com.caldedex.lagukeroncong.FileDownloader.broadcast.DOWNLOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Names a cache file other than the open one, so the result is recorded by the updater and
		// not in the service's current map.
		result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache");
		result.putExtra(EXTRA + "FROM_URI", U1);
		result.putExtra(EXTRA + "TO_PATH", "/music/one.mp3");
		List<Intent> updated = host.record("com.caldedex.lagukeroncong.AudioCacheUpdater.broadcast.SAVED");
		List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");

		LocalBroadcastManager.getInstance(host.app).sendBroadcast(result);
		host.runUntil(() -> !downloaded.isEmpty());
		assertEquals(U1, updated.get(0).getStringExtra(EXTRA + "KEY"));
		assertEquals("/music/one.mp3", downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isTracked(U1));
		AudioCacheMap other = new AudioCacheMap(4, null);
		try (FileInputStream in = host.app.openFileInput("other.cache")) {
			other.read(in);
		}
		// The updater marks U1 cached and DOWNLOADED in other.cache, with the file name taken from
		// the last segment of TO_PATH.
		assertTrue(other.isCached(U1));
		assertEquals(CacheState.DOWNLOADED, other.getState(U1));
		assertEquals("one.mp3", other.getItem(U1).fileName);
	}

	@Test
	public void theSaverAndLoaderReportAMissingMapAndACorruptFile() throws Exception {
		// No map is registered under nothing.cache, so the saver replies ERROR and creates no
		// file.
		Intent save = new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "nothing.cache");
		host.send(save, "com.caldedex.lagukeroncong.AudioCacheSaver.broadcast.ERROR");
		assertFalse(host.app.getFileStreamPath("nothing.cache").exists());

		try (FileOutputStream out = host.app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
			// Text that is not in the map's format makes the load fail with an ERROR broadcast.
			out.write("not a cache".getBytes("UTF-8"));
		}
		service.setCurrentFile("bad.cache");
		host.runUntil(() -> !errors.isEmpty());
		assertEquals("", errors.get(0).getStringExtra(EXTRA + "FILE"));
		assertFalse(service.isTracked(U1));
	}

	@Test
	public void mapRules() {
		AudioCacheMap map = new AudioCacheMap(1, null);
		// With size 1, caching U2 evicts U1, which then reads as not cached and READY.
		map.setCached(U1, true);
		map.setCached(U2, true);
		assertFalse(map.isCached(U1));
		assertTrue(map.isCached(U2));
		assertEquals(CacheState.READY, map.getState(U1));

		// createFileName: a safe name from the last segment, numbered past the names in use.
		assertEquals("a_b", map.createFileName("http://host/a%20b?.mp3"));
		map.setFileName(U1, map.createFileName(U1));
		// U1 already owns one.mp3, so asking again for U1 returns that name, while another URL
		// ending in one.mp3 gets one-1.mp3.
		assertEquals("one.mp3", map.createFileName(U1));
		assertEquals("one-1.mp3", map.createFileName("http://other/dir/one.mp3"));
		assertEquals("", map.getFilePath(U3));
		assertTrue(map.getFilePath(U1).endsWith("/one.mp3"));
		assertTrue(map.getTempPath(U1).startsWith(map.getDirectory()));

		// merge: other's entries that this map lacks, and other's where only other's is cached.
		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setState(U1, CacheState.ERROR);
		other.setCached(U3, true);
		AudioCacheMap mine = new AudioCacheMap(4, null);
		mine.setState(U1, CacheState.QUEUED);
		mine.setState(U2, CacheState.QUEUED);
		other.setState(U2, CacheState.DOWNLOADED);
		other.setCached(U2, true);
		mine.merge(other);
		// U1: neither side is cached, so mine keeps QUEUED. U2: only other is cached, so its
		// DOWNLOADED replaces QUEUED. U3: only other has it, so it is added.
		assertEquals(CacheState.QUEUED, mine.getState(U1));
		assertEquals(CacheState.DOWNLOADED, mine.getState(U2));
		assertTrue(mine.isCached(U3));
	}
}
