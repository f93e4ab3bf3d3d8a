/*
 * Immutable value that TrackLookup hands to its listener once a lookup ends.
 */
package com.caldedex.lagukeroncong;

/**
 * A song's URL and the path of its downloaded copy, null when the lookup failed.
 */
public class LookupResult {
	public final String url;
	public final String path;

	public LookupResult(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
