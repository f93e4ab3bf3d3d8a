/*
 * A plain mutable record of one URL's cache entry. A new one is READY and not cached, with no file
 * name and with zero download id and progress.
 */
package com.caldedex.lagukeroncong;

/**
 * One audio URL's entry in an AudioCacheMap.
 */
public class CacheItem {
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public boolean cached;
	public CacheState state = CacheState.READY;
	public int downloadId;
	public int progress;

	/**
	 * The entry of a URL that no map tracks.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
