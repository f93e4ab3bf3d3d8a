/*
 * Holds a playlist's header fields and its song list, and converts them to and from a line-based
 * text format. PlaylistLoader parses a file line by line into a new Playlist and writes one back
 * tag by tag. PlaylistExpander collects items from parallel arrays and copies them into a new
 * Playlist on build. Both keep a LoadState that another thread may set to CANCELLED, which is
 * checked between lines or items. Every text value passes through encode on save and decode on
 * load, so line breaks cannot split a record.
 */
package com.caldedex.lagukeroncong;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its songs in order. PlaylistLoader reads and writes it as M3U-like text in the
 * app's private files; PlaylistExpander builds it from string arrays.
 */
public class Playlist {
	private static final String HEADER = "#EXTM3U";
	private static final String ITEM = "#EXTINF:-1,";
	private static final String ID = "#X-ID:";
	private static final String TITLE = "#PLAYLIST:";
	private static final String DESCRIPTION = "#X-DESCRIPTION:";
	private static final String ARTWORK = "#X-ARTWORK:";
	private static final String CATEGORY = "#X-CATEGORY:";
	private static final String AUTHOR = "#X-AUTHOR:";
	private static final String SORT_ORDER = "#X-SORT-ORDER:";
	private static final String TRACK_TYPE = "#X-TYPE:";

	public String id;
	public String title;
	public String description;
	public String artwork;
	public String category;
	public String author;
	public int sortOrder;
	public final List<AudioItem> items;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		// The list is wrapped, not copied, so load can keep adding items through its own reference
		// after the playlist exists.
		this.items = Collections.unmodifiableList(items);
	}

	public Playlist(String id, String title) {
		this(id, title, new ArrayList<AudioItem>());
	}

	/**
	 * Reads a playlist file with load, or writes one with save.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, BROKEN }

		/**
		 * Volatile so that a CANCELLED set from another thread is seen by the loop in load between
		 * lines.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** The loaded file's time of last change. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isBroken() {
			return state == LoadState.BROKEN;
		}

		/**
		 * A missing file throws FileNotFoundException. Content that is not a playlist ends in
		 * BROKEN, and a cancel between two lines ends the load as CANCELLED.
		 */
		public void load(Context context, String file) throws IOException {
			// Only PENDING moves to RUNNING, so a CANCELLED set beforehand stops the loop at its
			// first line.
			if (state == LoadState.PENDING) {
				state = LoadState.RUNNING;
			}
			// For a missing file this is 0, read just before openFileInput throws
			// FileNotFoundException.
			lastModified = context.getFileStreamPath(file).lastModified();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.openFileInput(file), StandardCharsets.UTF_8))) {
				// An empty file gives null here and so also ends as BROKEN.
				if (!HEADER.equals(reader.readLine())) {
					state = LoadState.BROKEN;
					return;
				}
				List<AudioItem> items = new ArrayList<>();
				// Fields go into a fresh playlist, and the loader's playlist is replaced only
				// after the whole file has parsed, so a broken or cancelled load keeps the
				// previous one.
				Playlist read = new Playlist(null, null, items);
				String itemTitle = null;
				String itemDescription = null;
				String itemType = null;
				// True between an item's title line and its path line; header tags are accepted
				// only while this is false, and item tags only while it is true.
				boolean inItem = false;
				String line;

				while ((line = reader.readLine()) != null) {
					if (state == LoadState.CANCELLED) {
						return;
					}
					// A new title line while an item is open starts that item over and drops the
					// earlier title, description and type.
					if (line.startsWith(ITEM)) {
						inItem = true;
						itemTitle = decode(line.substring(ITEM.length()));
						itemDescription = null;
						itemType = null;
					} else if (inItem && line.startsWith(DESCRIPTION)) {
						itemDescription = decode(line.substring(DESCRIPTION.length()));
					} else if (inItem && line.startsWith(TRACK_TYPE)) {
						itemType = decode(line.substring(TRACK_TYPE.length()));
					} else if (inItem && !line.startsWith("#")) {
						items.add(new AudioItem(decode(line), itemTitle, itemDescription, itemType));
						inItem = false;
					} else if (!inItem && line.startsWith(ID)) {
						read.id = decode(line.substring(ID.length()));
					} else if (!inItem && line.startsWith(TITLE)) {
						read.title = decode(line.substring(TITLE.length()));
					} else if (!inItem && line.startsWith(DESCRIPTION)) {
						read.description = decode(line.substring(DESCRIPTION.length()));
					} else if (!inItem && line.startsWith(ARTWORK)) {
						read.artwork = decode(line.substring(ARTWORK.length()));
					} else if (!inItem && line.startsWith(CATEGORY)) {
						read.category = decode(line.substring(CATEGORY.length()));
					} else if (!inItem && line.startsWith(AUTHOR)) {
						read.author = decode(line.substring(AUTHOR.length()));
					} else if (!inItem && line.startsWith(SORT_ORDER)) {
						try {
							// Not decoded, since save writes the number without encode. "12" reads
							// as 12, while " 12" or "x" marks the file BROKEN.
							read.sortOrder = Integer.parseInt(line.substring(SORT_ORDER.length()));
						} catch (NumberFormatException e) {
							state = LoadState.BROKEN;
							return;
						}
					} else if (line.length() > 0) {
						state = LoadState.BROKEN;
						return;
					}
				}
				// A file that ends after a title line but before its path is incomplete.
				if (inItem) {
					state = LoadState.BROKEN;
					return;
				}
				playlist = read;
				state = LoadState.DONE;
			}
		}

		/**
		 * The playlist that load read, or null when it read none.
		 */
		public Playlist buildPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the header tags first, skipping null fields but always writing the sort order.
		 * Each item follows as a title line, an optional description and type, and its path. The
		 * state stays RUNNING if writing throws.
		 */
		public void save(Context context, String file) throws IOException {
			state = LoadState.RUNNING;
			try (Writer writer = new OutputStreamWriter(
					context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				writer.write(HEADER + "\n");
				writeField(writer, ID, playlist.id);
				writeField(writer, TITLE, playlist.title);
				writeField(writer, DESCRIPTION, playlist.description);
				writeField(writer, ARTWORK, playlist.artwork);
				writeField(writer, CATEGORY, playlist.category);
				writeField(writer, AUTHOR, playlist.author);
				writer.write(SORT_ORDER + playlist.sortOrder + "\n");
				for (AudioItem item : playlist.items) {
					writer.write(ITEM + encode(item.title) + "\n");
					writeField(writer, DESCRIPTION, item.description);
					writeField(writer, TRACK_TYPE, item.trackType);
					writer.write(encode(item.path) + "\n");
				}
			}
			state = LoadState.DONE;
		}

		private static void writeField(Writer writer, String tag, String value) throws IOException {
			if (value != null) {
				writer.write(tag + encode(value) + "\n");
			}
		}
	}

	/**
	 * Builds a playlist from the string arrays of a built-in playlist.
	 */
	public static class PlaylistExpander {
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that cancel from another thread stops addItems before its next item.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		public String description;
		public String artwork;
		public String category;
		public String author;
		public int sortOrder;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * One item per file, with the title, description and type at the same index. Stops at
		 * the first item after cancel.
		 */
		public PlaylistExpander addItems(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// The other three arrays must be at least as long as files, or indexing them throws
			// ArrayIndexOutOfBoundsException. It returns this, so calls can chain into build.
			if (state == PlaylistLoader.LoadState.PENDING) {
				state = PlaylistLoader.LoadState.RUNNING;
			}
			for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			// Copying the items means later addItems calls do not change a playlist already built.
			Playlist playlist = new Playlist(id, title, new ArrayList<>(items));

			playlist.description = description;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.author = author;
			playlist.sortOrder = sortOrder;
			// A cancelled expander keeps CANCELLED, even though build still returns the items
			// added so far.
			if (state != PlaylistLoader.LoadState.CANCELLED) {
				state = PlaylistLoader.LoadState.DONE;
			}
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}
	}

	/** Keeps a value on one line: backslashes and line breaks are escaped. */
	private static String encode(String value) {
		// Backslashes go first, or the ones added for line breaks would be doubled. For example,
		// "a", a line break, then "b" becomes the four characters a\nb.
		return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Reverses encode: a backslash takes the next character, with n and r turned back into line
	 * breaks, so a\\b gives a\b. A lone backslash at the end is kept.
	 */
	private static String decode(String value) {
		StringBuilder out = new StringBuilder(value.length());

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
