/*
 * Tracks, per audio URL, the download state, id, progress, file name and a cached flag, and keeps
 * the cached flags within a fixed size by least-recently-used eviction. Public methods lock on the
 * map itself, while listener calls and file deletion run after the lock is released. Reads through
 * getItem and item count as use and move the URL to the newest end; contains does not. write and
 * read round-trip both the entries and their use order.
 */
package com.caldedex.lagukeroncong;

import android.net.Uri;
import android.os.Environment;

import com.caldedex.lagukeroncong.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloaded audio, keyed by URL, in order of last use. At most size entries are cached: when
 * one more becomes cached, the least recently used cached entry's file is deleted.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String url, String filePath, boolean success);
	}

	/**
	 * With size 0, each new cached mark evicts an older cached entry if there is one, but never
	 * the entry being marked.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Marks the stream that write produces. */
	private static final int FORMAT = 0x41434d31;

	private final int size;
	/**
	 * The third constructor argument true orders entries by access, so iteration starts at the
	 * least recently used URL.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	CacheStatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(int size, DeleteListener listener) {
		this.size = size;
		this.deleteListener = listener;
	}

	/**
	 * The shared Music folder's sub-folder named after the app.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
			"LaguKeroncong").getAbsolutePath();
	}

	/**
	 * Creates and stores a blank entry for an unknown URL; the get also moves a known URL to the
	 * most recently used end.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);

		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public synchronized boolean contains(String url) {
		return items.containsKey(url);
	}

	/**
	 * An unknown URL yields CacheItem.empty() and is not added, unlike the setters, which create
	 * the entry.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);

		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheState getState(String url) {
		return getItem(url).state;
	}

	public synchronized boolean isCached(String url) {
		return getItem(url).cached;
	}

	/**
	 * Tells the status listener when the state changes.
	 */
	public void setState(String url, CacheState state) {
		// The listener is read under the lock but called outside it, and only on a real change, so
		// repeated calls with one state notify once.
		CacheStatusListener listener;

		synchronized (this) {
			CacheItem item = item(url);

			if (item.state == state) {
				return;
			}
			item.state = state;
			listener = statusListener;
		}
		if (listener != null) {
			listener.onStatusChanged(url, state);
		}
	}

	public void updateState(String url, int downloadId, CacheState state) {
		synchronized (this) {
			item(url).downloadId = downloadId;
		}
		setState(url, state);
	}

	public synchronized void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	public synchronized void setFileName(String url, String fileName) {
		item(url).fileName = fileName;
	}

	public void setCached(String url, boolean cached) {
		String evictedUrl = null;
		CacheItem evicted = null;

		synchronized (this) {
			CacheItem item = item(url);
			// Eviction is considered only on a false-to-true change; re-marking a cached entry or
			// clearing the flag never evicts.
			boolean added = cached && !item.cached;

			item.cached = cached;
			// Example with size 2: A then B are cached, A least recently used; marking C makes the
			// count 3, the loop meets A first and unmarks it. At most one entry goes per call.
			if (added && countCached() > size) {
				// The iteration starts at the least recently used entry.
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					if (entry.getValue().cached && !entry.getKey().equals(url)) {
						evictedUrl = entry.getKey();
						evicted = entry.getValue();
						evicted.cached = false;
						break;
					}
				}
			}
		}
		if (evicted != null) {
			evict(evictedUrl, evicted);
		}
	}

	private int countCached() {
		int count = 0;

		for (CacheItem item : items.values()) {
			if (item.cached) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Sets the entry back to READY, which notifies the status listener, then deletes its file in
	 * the background; the delete listener, if any, gets the URL, path and outcome.
	 */
	private void evict(final String url, CacheItem item) {
		final String path = new File(getDirectory(), item.fileName).getAbsolutePath();

		setState(url, CacheState.READY);
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public final void onResult(boolean ok) {
				if (deleteListener != null) {
					deleteListener.onDeleted(url, path, ok);
				}
			}
		}).execute(path);
	}

	/**
	 * The last path segment of the URL with every character that is unsafe in a file name
	 * replaced, numbered when another entry already has that name.
	 */
	public synchronized String createFileName(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		// Example: segment "a b.mp3" becomes "a_b.mp3", ".mp3" becomes "audio.mp3" and a missing
		// segment becomes "audio".
		String name = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");

		if (name.length() == 0 || name.startsWith(".")) {
			name = "audio" + name;
		}
		int dot = name.lastIndexOf('.');
		// Splitting only at a dot past the first character keeps the extension after the counter:
		// with "a_b.mp3" and "a_b-1.mp3" held by other URLs, the result is "a_b-2.mp3".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String candidate = name;

		for (int n = 1; isTaken(candidate, url); n++) {
			candidate = base + "-" + n + extension;
		}
		return candidate;
	}

	private boolean isTaken(String fileName, String url) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The folder and the entry's file name, or "" when it has none.
	 */
	public synchronized String getFilePath(String url) {
		String fileName = getItem(url).fileName;

		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), fileName).getAbsolutePath();
	}

	/**
	 * Where the URL's audio is written before it is whole.
	 */
	public synchronized String getTempPath(String url) {
		String fileName = getItem(url).fileName;

		if (fileName == null || fileName.length() == 0) {
			fileName = createFileName(url);
		}
		return new File(getDirectory(), fileName + ".tmp").getAbsolutePath();
	}

	/**
	 * Takes other's entries that this map lacks, and other's entry where only other's is cached.
	 */
	public void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;

		// Copying under other's lock and then working under this lock means the two locks are
		// never held together.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem own = items.get(entry.getKey());

				if (own == null || (!own.cached && entry.getValue().cached)) {
					// The CacheItem object itself is taken, so both maps then share it, and later
					// changes through either map show in both.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes every entry, least recently used first, so read restores the order.
	 */
	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);

		out.writeInt(FORMAT);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();

			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName == null ? "" : item.fileName);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeInt(item.downloadId);
			out.writeInt(item.progress);
		}
		out.flush();
	}

	/**
	 * Adds the entries that write wrote; anything else throws IOException.
	 */
	public synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);

		if (in.readInt() != FORMAT) {
			throw new IOException("Not an audio cache file");
		}
		// Entries are added without clearing the map: a URL already present is replaced, a zero or
		// negative count adds nothing, and a stream that ends early throws EOFException.
		for (int count = in.readInt(); count > 0; count--) {
			String url = in.readUTF();
			CacheItem item = new CacheItem();

			item.fileName = in.readUTF();
			item.cached = in.readBoolean();
			try {
				item.state = CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state", e);
			}
			item.downloadId = in.readInt();
			item.progress = in.readInt();
			items.put(url, item);
		}
	}
}
