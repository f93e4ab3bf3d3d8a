/*
 * Holds one playlist entry's fixed fields; the player compares trackType with its stream and
 * download constants to decide how the entry plays.
 */
package com.caldedex.lagukeroncong;

/**
 * One song of a playlist. The path is a URL or a file.
 */
public class AudioItem {
	public final String path;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
